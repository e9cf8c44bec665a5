/*
 * Static helpers that read and write the default shared preferences, query the app's own contacts
 * table and the system contact lookup, tell builds apart by package name, and run a trial clock.
 * shouldRecordCallForNumber normalizes a number with stripPhoneNumber and then matches it by
 * equality against the number_stripped column, so stored numbers only match if they are kept in
 * that same stripped form. The trial clock saves its start time on the first call to
 * checkTrialTime and measures every later call from it, in a separate preferences file.
 */
package ca.evvavia.android.cvr;

import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import ca.evvavia.android.cilibs.StringUtils;
import ca.evvavia.android.cvr.data.CvrContentProvider;
import ca.evvavia.android.cvr.data.CvrSQLiteHelper;

import java.util.Date;

public class CvrUtils {
	
	private static final String LOG_TAG = "CvrUtils";
	private static final long NUMBER_OF_TRIAL_DAYS = 17L;
	/**
	 * Long literals keep the arithmetic in long. 17 days is 1,468,800,000 ms.
	 */
	private static final long ONE_DAY_IN_MS = 24L * 60L * 60L * 1000L;
	
	/**
	 * Returns true without any query while record_all_calls is on, which it is by default.
	 * Otherwise it returns true only if the contacts table has at least one row whose
	 * number_stripped equals the stripped number; a null cursor counts as no match.
	 */
	public static boolean shouldRecordCallForNumber(Context context, String number) {
		boolean recordCall = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean recordAllCalls = prefs.getBoolean("record_all_calls", true);
		if (!recordAllCalls) {
			String strippedNumber = stripPhoneNumber(number);
			String selectQuery = "number_stripped = ?";
			String[] selectArgs = { String.valueOf(strippedNumber) };
			Uri recordsUri = CvrContentProvider.UriForTable(CvrSQLiteHelper.CONTACTS);
			ContentResolver resolver = context.getContentResolver();
			Cursor cur = resolver.query(recordsUri, null, selectQuery , selectArgs, null);
			if (cur == null || cur.getCount() <= 0) {
				recordCall = false;
			}
			if (cur != null) {
				cur.close();
			}
		}
		return recordCall;
	}
	
	/**
	 * Passes a pattern for dashes, dots, plus signs, parentheses and whitespace to
	 * StringUtils.strip. It then drops one leading 0 or 1, so 15551234567 becomes 5551234567. A
	 * null or empty input returns null.
	 */
	public static String stripPhoneNumber(String number) {
		String stripped = null;
		if (number != null && number.length() != 0) {
			stripped = StringUtils.strip(number, "\\-|\\.|\\+|\\(|\\)|\\s+");
			if (stripped.charAt(0) == '0' || stripped.charAt(0) == '1') {
				stripped = stripped.substring(1);
			}
		}
		return stripped;
	}
	
	/**
	 * Looks the number up through the system PhoneLookup filter URI, which searches the device's
	 * contacts rather than the app's table. The finally block closes the cursor even on the early
	 * true return.
	 */
	public static boolean contactExists(Context context, String number) {
	    if (number != null) {
	        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	        String[] phoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
	        Log.i(LOG_TAG, "Number= "+ number + " Uri="+lookupUri);
	        Cursor cur = context.getContentResolver().query(lookupUri, phoneNumberProjection, null, null, null);
	        try {
	            if (cur != null && cur.moveToFirst()) {
	                return true;
	            }
	        } finally {
	            if (cur != null) {
	                cur.close();
	            }
	        }
	    }
	    return false;
	}
	

	/**
	 * Returns the display name of the first match, or null for a null or empty number or when no
	 * contact matches.
	 */
	public static String contactNameForNumber(Context context, String number) {
	    String name = null;
	    if (number != null && !number.equals("")) {
	        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	        String[] phoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
	        Log.d(LOG_TAG, "Number= "+ number + " Uri="+lookupUri);
	        Cursor cur = context.getContentResolver().query(lookupUri, phoneNumberProjection, null, null, null);
	        try {
	            if (cur != null && cur.moveToFirst()) {
	                name = cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME));
	            }
	        } finally {
	            if (cur != null) {
	                cur.close();
	            }
	        }
	    }
	    return name;
	}
	
	public static boolean recordingServiceOn(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Unset means on.
		return prefs.getBoolean("call_service", true);
	}
	
	public static boolean isUnlocked(Context context) {
		boolean unlocked = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stays false until setUnlockedPurchasePreference stores true under the same key.
		unlocked = prefs.getBoolean("SkTnwqr35tLa", false);
		return unlocked;
	}
	
	public static boolean isProApp(Context context) {
		// The three build checks compare exact package names. A package matching none of them
		// makes all three false.
		return context.getPackageName().equals("ca.evvavia.android.cvr");
	}
	
	public static boolean isFreeApp(Context context) {
		return context.getPackageName().equals("ca.evvavia.android.cvr.free");
	}
	
	public static boolean isLiteApp(Context context) {
		return context.getPackageName().equals("ca.evvavia.android.cvr.lite");
	}

	public static boolean trialIsValid(Context context) {
    	return checkTrialTime(context) > 0;
    }
    
    public static boolean trialIsExpired(Context context) {
    	return !trialIsValid(context);
    }

	/**
	 * Returns the milliseconds left in the trial; the value is zero or negative once it is over.
	 * The getLong default means the first call saves the current time and returns the full 17
	 * days. Example: started 2 days ago, it returns 15 days, or 1,296,000,000 ms.
	 */
	public static long checkTrialTime(Context context) {
		Date now = new Date();
    	long nowMs = now.getTime();
		SharedPreferences trialPrefs = context.getSharedPreferences("pref_group_trial", Context.MODE_PRIVATE);
		long firstTime = trialPrefs.getLong("IOSpnFeTPl", nowMs);
		Log.i(LOG_TAG, "INITIAL LAUNCH TIME = " + new Date(firstTime));
		// Each call writes the start time back unchanged and tells BackupManager that data
		// changed, which requests a backup pass.
		trialPrefs.edit().putLong("IOSpnFeTPl", firstTime).apply();
        BackupManager bm = new BackupManager(context);
        bm.dataChanged();
    	long diff = (firstTime + NUMBER_OF_TRIAL_DAYS * ONE_DAY_IN_MS) - nowMs;
    	return diff;	
	}
	

	public static void setUnlockedPurchasePreference(Context context, boolean unlocked) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("SkTnwqr35tLa", unlocked).apply();
	}

    public static void unlimitRecordingTime(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Stores "0", the duration that onPreferenceChange refuses for free builds that are not
    	// unlocked.
    	prefs.edit().putString("max_duration", "0").apply();
    }
    

    /**
     * These defaults are strings because the preferences they seed hold string values.
     */
    public static String getBestAudioSourceForCalls() {
    	return "4"; //voice call which normally records both sides
    }
    
    public static String getBestAudioSourceForVoice() {
    	return "1"; //microphone
    }
    
    public static String getBestOutputFormat() {
    	return "2"; //MPEG_4
    }
    
    public static String getBestAudioEncoder() {
		return "3"; //AAC
    }
    
	/**
	 * Free and lite builds get their own URL; the pro build and any other package fall through to
	 * app_url.
	 */
	public static String getApplicationUrlString(Context context) {
		String url;
		if (CvrUtils.isFreeApp(context)) {
			url = context.getString(R.string.app_url_free);
		}
		else if (CvrUtils.isLiteApp(context)) {
			url = context.getString(R.string.app_url_lite);
		}
		else {
			url = context.getString(R.string.app_url);
		}
		return url;

	}
	
	public static String getAppVersion() {
		return BuildConfig.VERSION_NAME;
	}
	
	public static String getAppName(Context context) {
		String appName = context.getString(R.string.app_name);
		if (CvrUtils.isFreeApp(context)) {
			// The suffix follows the same package checks as getApplicationUrlString.
			appName += " Free";
		}
		else if (CvrUtils.isLiteApp(context)) {
			appName += " Lite";
		}
		return appName;
	}
	

}

/*
 * Shows the settings screen from the preferences XML resource, labels the about entry with the app
 * name and version, and opens outside pages for the rate and more-apps entries. Edits to
 * max_duration and output_format pass through onPreferenceChange before the framework stores them.
 * When CvrUtils.isFreeApp is true and isUnlocked is false, a duration above 60000 or equal to 0 is
 * replaced by 60000 and the edit is rejected. Each handled output format also writes a matching
 * audio_encoder value into the default shared preferences, where other code can read it.
 */
package ca.evvavia.android.cvr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class CvrPreferenceFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	private static final String LOG_TAG = "PreferenceFragment";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, because the preferences exist only once this
		// resource is inflated.
		addPreferencesFromResource(R.xml.preferences);
		PreferenceManager manager = getPreferenceManager();
        // Registering this fragment lets onPreferenceChange check or react to each new value
        // before it is stored.
        manager.findPreference("max_duration").setOnPreferenceChangeListener(this);
        manager.findPreference("output_format").setOnPreferenceChangeListener(this);
        Preference aboutPreference = manager.findPreference("about_cvr");
        aboutPreference.setTitle(CvrUtils.getAppName(getActivity()));
        aboutPreference.setSummary(String.format("Version %s", CvrUtils.getAppVersion()));
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		Log.d(LOG_TAG, "Preference clicked: " + preference.getKey());
		if (preference.getKey().equals("rate")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The store page depends on the build: getApplicationUrlString picks the URL by
			// package name.
			i.setData(Uri.parse(CvrUtils.getApplicationUrlString(getActivity())));
			startActivity(i);
		}
		else if (preference.getKey().equals("more_apps")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(getResources().getString(R.string.ci_apps_url)));
			startActivity(i);
		}
		else if (preference.getKey().equals("max_duration")) {
			
		}
		// Returns true for every key, so each click counts as handled even where no branch acts.
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false tells the framework not to store newValue.
		boolean shouldUpdatePreference = true;
		if (preference.getKey().equals("max_duration")) {
			Log.i(LOG_TAG, "MAX  DURATION SET TO" + newValue + " [" + newValue.getClass().getName() + "]");
			try {
				// List values arrive as strings. A non-numeric value, or a host activity that is
				// not a CvrNavDrawer, throws here and is only logged, so the value is still
				// stored.
				int newMax = Integer.parseInt(newValue.toString());
				if(CvrUtils.isFreeApp(getActivity()) && !CvrUtils.isUnlocked(getActivity())) {
	    			// Example: 120000 is rejected, and 60000 is written and selected in the list;
	    			// 30000 passes. 0 is the value CvrUtils.unlimitRecordingTime stores.
	    			if (newMax > 60000 ||newMax ==  0) {
	    				// Writes 60000 directly, because returning false below stops the framework
	    				// from storing anything itself.
	    				setFreeAppMaxDuration();
	    				((ListPreference)preference).setValueIndex(1);
	    				((CvrNavDrawer)getActivity()).showBuyAlert(getResources().getString(R.string.duration_limited));
	    				shouldUpdatePreference = false;    				
	    			}
				}
			}
			catch(Exception e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());
			}
		}
		else if (preference.getKey().equals("output_format")) {
			// Format-to-encoder map: AMR_WB to AMR_WB, AMR_NB and THREE_GPP to AMR_NB, MPEG_4 to
			// AAC, DEFAULT to DEFAULT. Any other format leaves audio_encoder unchanged, and the
			// format itself is still stored.
			int format = Integer.parseInt(newValue.toString());
			if (format == MediaRecorder.OutputFormat.AMR_WB) {
				setAudioEncoding(MediaRecorder.AudioEncoder.AMR_WB);
				Log.e(LOG_TAG, "Setting encoder to AMR_WB");
			}
			else if (format == MediaRecorder.OutputFormat.AMR_NB) {
				setAudioEncoding(MediaRecorder.AudioEncoder.AMR_NB);
				Log.e(LOG_TAG, "Setting encoder to AMR_NB");
			}
			else if (format == MediaRecorder.OutputFormat.MPEG_4) {
				setAudioEncoding(MediaRecorder.AudioEncoder.AAC);
				Log.e(LOG_TAG, "Setting encoder to AAC");
			}
			else if (format == MediaRecorder.OutputFormat.THREE_GPP) {
				setAudioEncoding(MediaRecorder.AudioEncoder.AMR_NB);
				Log.e(LOG_TAG, "Setting encoder to AMR_NB");
			}
			else if (format == MediaRecorder.OutputFormat.DEFAULT) {
				setAudioEncoding(MediaRecorder.AudioEncoder.DEFAULT);
			}
		}
	    return shouldUpdatePreference;
	}
	
	private void setFreeAppMaxDuration() {
		int newMaxDuration = 60000;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		// Stored as a decimal string, the form that list preferences hold their values in.
		editor.putString("max_duration", String.format("%d", newMaxDuration));
		editor.apply();
	}
	
	private void setAudioEncoding(int audioEncoding) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("audio_encoder", String.format("%d", audioEncoding));
		// commit writes synchronously, so audio_encoder is on disk before the new format is
		// stored.
		editor.commit();
	}

}

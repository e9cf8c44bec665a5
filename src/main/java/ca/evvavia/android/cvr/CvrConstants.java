/*
 * Holds the shared constants for the app: filter modes, dialog ids, keys for shared preferences
 * and trial state, in-app product ids and a purchase request code. None of them are computed at
 * run time except that the day length is worked out from its factors.
 */
package ca.evvavia.android.cvr;

public class CvrConstants {

	/**
	 * Filter modes take the values 0 to 2 and are separate from the dialog ids that follow.
	 */
	public static final int FILTER_ALL = 0;
	public static final int FILTER_VOICE = 1;
	public static final int FILTER_CALL = 2;

	/**
	 * Dialog ids run from 3 to 19 and then 22 and 23; 20 and 21 are not defined here, and every id
	 * is different, so callers can tell the dialogs apart.
	 */
	public static final int DIALOG_RENAME = 3;
	public static final int DIALOG_DELETE = 4;
	public static final int DIALOG_SHARE = 5;
	public static final int DIALOG_DELETE_ALL = 6;
	public static final int DIALOG_FILTER = 7;
	public static final int DIALOG_SORT_ORDER = 8;
	public static final int DIALOG_WARN_SETTINGS = 9;
	public static final int DIALOG_CALL_SERVICE = 10;
	public static final int DIALOG_ADD_NUMBER = 11;
	public static final int DIALOG_ENTER_NUMBER = 12;
	public static final int DIALOG_SELECT_CONTACT = 13;
	public static final int DIALOG_CALL_LOG = 14;
	public static final int DIALOG_EDIT_NUMBER = 15;
	public static final int DIALOG_DELETE_NUMBER = 16;
	public static final int DIALOG_DELETE_CONTACTS = 17;
	public static final int DIALOG_GOPRO = 18;
	public static final int DIALOG_TRIAL_EXPIRED = 19;

	public static final int DIALOG_DELETE_MULTIPLE = 22;

	public static final int DIALOG_ZIP_MULTIPLE = 23;

	// OBFUSCATION
	public static final String BACKUP_PREFS_UNLOCKED = "YFTrBhkk7u";
	public static final String BACKUP_PREFS_FIRST_SEEN = "IOSpnFeTPl";

	// Preference names
	public static final String PREFS_FILTER = "preference_filter";
	/**
	 * These strings are the stored preference keys, so renaming one leaves values saved under the
	 * old key unread.
	 */
	public static final String PREFS_SORT = "preference_sort";
	public static final String PREFS_GOPRO_DIALOG_SHOWN = "preference_dialog_shown";
	public static final String PREFS_WARN_SETTINGS = "preference_warn_settings";
	public static final String PREFS_WARN_NO_RECORD_SERVICE = "preference_warn_no_recordings";
	public static final String PREFS_AUDIO_SOURCE_VOICE = "audio_source";
	public static final String PREFS_AUDIO_SOURCE_CALL = "audio_source_call";
	public static final String PREFS_AUDIO_CHANNELS = "audio_channels";
	public static final String PREFS_AUDIO_ENCODER = "audio_encoder";
	public static final String PREFS_OUTPUT_FORMAT = "output_format";
	public static final String PREFS_MAX_DURATION = "max_duration";
	public static final String PREFS_CALL_SERVICE = "call_service";
	public static final String PREFS_CHECK_CALL_SERVICE = "check_call_service";
	public static final String PREFS_RECORD_ALL = "record_all_calls";
	public static final String PREFS_RECORD_OTHERS = "record_others";
	public static final String PREFS_SERVICE_COUNTER = "service_counter";
	public static final String PREFS_HAS_SET_BEST_SETTINGS = "has_set_best_settings";
	public static final String PREFS_FIRST_RUN = "first_run";
	public static final String PREFS_ABOUT_CVR = "about_cvr";
	public static final String PREFS_TERMS_ACCEPTED = "terms_accepted";
	public static final String PREFS_LAST_NUMBER = "LAST_NUMBER";

	// Prefs for trial
	public static final String KEY_UNLOCK_PURCHASED = "SkTnwqr35tLa";
	public static final String KEY_TRIAL_PREFS = "trial_prefs";
	public static final String PREF_GROUP_TRIAL = "pref_group_trial";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000, which is worked out in int arithmetic and then widened; it
	 * fits well below the int limit of about 2.1 billion.
	 */
	public static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

	// Unlock SKUs
	public static final String SKU_UNLOCK = "unlock.cvr.pro";
	public static final String SKU_APPROVED = "";
	public static final String SKU_TEST = "cvr.test";

	// Request code for purchase request
	public static final int PURCHASE_REQUEST_CODE = 10114;

	public static final String LAUNCH_PURCHASE_FLOW = "launch_purchase_flow";

}

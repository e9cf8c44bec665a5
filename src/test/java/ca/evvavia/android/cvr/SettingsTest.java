/*
 * Drives the settings screen through Robolectric. setUp installs the app, opens the settings entry
 * from the navigation drawer and fills the preference ListView so its rows can be clicked by
 * position. tap turns a key into that position through KEYS, and pick then clicks an item in the
 * newest alert dialog. The tests read the default shared preferences after each pick and the
 * intents the store rows start.
 */
package ca.evvavia.android.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The order of KEYS must be the order of rows on screen, because tap clicks row i for KEYS[i].
     * If a preference is added or moved, this array has to change with it, or taps land on the
     * wrong row.
     */
    private static final String[] KEYS = { "max_duration", "output_format", "audio_source", "audio_source_call",
            "audio_channels", "call_service", "external_storage", "about_cvr", "rate", "more_apps" };

    private CvrNavDrawer main;
    private CvrPreferenceFragment settings;
    private ListView list;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppHost.install();
        main = AppHost.mainScreen();
        settings = (CvrPreferenceFragment) AppHost.choose(main, R.id.nav_settings);
        // android.R.id.list is the ListView that a preference fragment shows its rows in.
        list = (ListView) settings.getView().findViewById(android.R.id.list);
        // Builds the row views without a real layout pass; performItemClick needs them.
        shadowOf(list).populateItems();
        // The assertions below expect the values written by the dialogs to appear in these default
        // preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    /** A tap on the setting with this key. */
    private void tap(String key) {
        // A key that is not in KEYS clicks nothing, so a typo only shows up as a failed assertion
        // later on.
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                shadowOf(list).performItemClick(i);
                // Runs the work the click posted, so its dialog or started activity exists before
                // the next step.
                AppHost.idle();
            }
        }
    }

    /** Taps a list setting and picks the entry at index in its dialog. */
    private void pick(String key, int index) {
        tap(key);
        // The index is a position in the dialog's entry list, so it depends on the order of that
        // preference's entries.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        AppHost.idle();
    }

    @Test
    public void settingsRefuseLongDurationsAndStoreTheEncoder() {
        for (String key : KEYS) {
            // The key is passed as the message, so a failure names the missing preference.
            assertNotNull(key, settings.findPreference(key));
        }
        assertEquals("CVR Free", settings.findPreference("about_cvr").getTitle().toString());
        assertEquals("Version 3.1.0", settings.findPreference("about_cvr").getSummary().toString());

        pick("max_duration", 0);
        assertEquals("30000", prefs.getString("max_duration", null));
        // After entry 4, 60000 is stored and a new dialog opens with the duration_limited message;
        // that dialog is now the latest one, which is why the next assertion can read it.
        pick("max_duration", 4);
        assertEquals("60000", prefs.getString("max_duration", null));
        assertEquals(main.getString(R.string.duration_limited),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Entry 2 also leaves 60000 stored.
        pick("max_duration", 2);
        assertEquals("60000", prefs.getString("max_duration", null));

        // Choosing an output format also writes audio_encoder, which is a different key. Entries
        // 4, 1 and 2 give "2", "1" and "3", and the last pick leaves output_format at "2".
        pick("output_format", 4);
        assertEquals("2", prefs.getString("audio_encoder", null));
        pick("output_format", 1);
        assertEquals("1", prefs.getString("audio_encoder", null));
        pick("output_format", 2);
        assertEquals("3", prefs.getString("audio_encoder", null));
        assertEquals("2", prefs.getString("output_format", null));

        pick("audio_source_call", 0);
        assertEquals("1", prefs.getString("audio_source_call", null));
        tap("call_service");
        // The read uses true as its default, so the assertion passes only if the single tap
        // actually stored false.
        assertEquals(false, prefs.getBoolean("call_service", true));
    }

    @Test
    public void rateAndMoreAppsOpenTheStore() {
        tap("rate");
        // getNextStartedActivity takes the oldest started intent, so rate's intent is read before
        // more_apps adds its own.
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=ca.evvavia.android.cvr.free", rate.getDataString());
        tap("more_apps");
        assertEquals(main.getString(R.string.ci_apps_url), shadowOf(main).getNextStartedActivity().getDataString());
    }
}

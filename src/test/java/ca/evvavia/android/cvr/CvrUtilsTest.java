/*
 * Robolectric tests of CvrUtils against real preferences and the contacts table. They cover number
 * stripping, the record-all switch together with the stored number list, and the trial clock kept
 * in the pref_group_trial preferences.
 */
package ca.evvavia.android.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ca.evvavia.android.cvr.data.CvrController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The number rules that call recording rests on, and job 11, the trial rules. */
@RunWith(RobolectricTestRunner.class)
public class CvrUtilsTest {

    @Test
    public void stripPhoneNumberDropsPunctuationAndOneLeadingZeroOrOne() {
        assertEquals("5551234567", CvrUtils.stripPhoneNumber("(555) 123-4567"));
        assertEquals("5551234567", CvrUtils.stripPhoneNumber("+1 555.123.4567"));
        // Only one leading 0 goes, not two: "011 44 207" loses its spaces and its first zero,
        // leaving "1144207".
        assertEquals("1144207", CvrUtils.stripPhoneNumber("011 44 207"));
        assertNull(CvrUtils.stripPhoneNumber(""));
        assertNull(CvrUtils.stripPhoneNumber(null));
    }

    @Test
    public void shouldRecordCallForNumberFollowsRecordAllAndTheListedNumbers() {
        Context context = AppHost.app();
        // With nothing stored, record_all_calls counts as on, so any number is recorded.
        assertTrue(CvrUtils.shouldRecordCallForNumber(context, "555 999 0000"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("record_all_calls", false).commit();
        assertFalse(CvrUtils.shouldRecordCallForNumber(context, "555-123-4567"));
        new CvrController(context).addNumber("Ann", "1-555-123-4567");
        // The match is on stripped numbers. The stored "1-555-123-4567" and the dialled "(555) 123
        // 4567" compare equal, while the unlisted number does not.
        assertTrue(CvrUtils.shouldRecordCallForNumber(context, "(555) 123 4567"));
        assertFalse(CvrUtils.shouldRecordCallForNumber(context, "555 999 0000"));
        assertFalse(CvrUtils.shouldRecordCallForNumber(context, null));
    }

    @Test
    public void trialCountsSeventeenDaysFromTheStoredFirstLaunch() {
        Context context = AppHost.app();
        SharedPreferences trial = context.getSharedPreferences("pref_group_trial", Context.MODE_PRIVATE);
        long left = CvrUtils.checkTrialTime(context);
        long firstLaunch = trial.getLong("IOSpnFeTPl", 0);
        assertTrue(firstLaunch > 0);
        // The first call stores the launch time and returns the time left. Up to a second may pass
        // between storing and computing, hence the 1000 ms window just below 17 days.
        assertTrue(left > 17 * CvrConstants.MILLISECONDS_IN_DAY - 1000 && left <= 17 * CvrConstants.MILLISECONDS_IN_DAY);
        // A second call must leave the stored first launch untouched.
        CvrUtils.checkTrialTime(context);
        assertEquals(firstLaunch, trial.getLong("IOSpnFeTPl", 0));
        assertTrue(CvrUtils.trialIsValid(context));

        long now = System.currentTimeMillis();
        // One minute either side of the 17-day boundary: inside it the trial is valid and not
        // expired, outside it the reverse.
        trial.edit().putLong("IOSpnFeTPl", now - 17 * CvrConstants.MILLISECONDS_IN_DAY + 60000).commit();
        assertTrue(CvrUtils.trialIsValid(context));
        assertFalse(CvrUtils.trialIsExpired(context));
        trial.edit().putLong("IOSpnFeTPl", now - 17 * CvrConstants.MILLISECONDS_IN_DAY - 60000).commit();
        assertFalse(CvrUtils.trialIsValid(context));
        assertTrue(CvrUtils.trialIsExpired(context));
    }
}

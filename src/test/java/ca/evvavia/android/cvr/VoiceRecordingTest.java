/*
 * Checks voice recording from the main screen's record button against CvrRecordingService. One tap
 * starts recording through the service's binder and the next tap stops it; the test then reads the
 * stored rows and the latest toast. Short recordings must be cancelled rather than stored, a tap
 * made before the service connects must still take effect, and leaving the screen must remove
 * RecordingFragment's call-state listener. That listener is counted through the shadow
 * TelephonyManager.
 */
package ca.evvavia.android.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;

import ca.evvavia.android.cvr.data.CvrSQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;

/** Job 3, voice recording from the New recording screen's button. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingTest {

    @Test
    public void tapWaitTapStoresNumberedVoiceRowsAndDropsShortOnes() throws Exception {
        AppHost.install();
        AppHost.service();
        CvrNavDrawer main = AppHost.mainScreen();
        ImageButton record = (ImageButton) main.findViewById(R.id.btn_record);

        // Makes two 3 s recordings; they must be numbered 001 and 002 in the order they were
        // saved.
        for (int i = 0; i < 2; i++) {
            AppHost.tap(record);
            assertTrue(AppHost.service().mBinder.isRecording());
            AppHost.wait(Duration.ofSeconds(3));
            AppHost.tap(record);
        }
        assertEquals("Voice recording 002 saved", ShadowToast.getTextOfLatestToast());
        // A 1 s recording is cancelled, and the row count below stays at 2.
        AppHost.tap(record);
        AppHost.wait(Duration.ofSeconds(1));
        AppHost.tap(record);
        assertEquals(main.getString(R.string.recording_cancelled), ShadowToast.getTextOfLatestToast());

        // Rows are ordered by _id, so index 0 is the first recording saved.
        List<ContentValues> rows = AppHost.rows(CvrSQLiteHelper.RECORDINGS, "_id");
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("Voice recording 00" + (i + 1), rows.get(i).getAsString("title"));
            assertEquals(AudioObject.TYPE_VOICE, (int) rows.get(i).getAsInteger("type"));
            // Each recording was held for 3 s, so at least 3000 ms must be stored.
            assertTrue(rows.get(i).getAsLong("duration") >= 3000);
        }
    }

    @Test
    public void aTapBeforeTheServiceConnectsRecordsOnceItDoes() throws Exception {
        AppHost.install();
        AppHost.service();
        // The activity is built directly and clicked with performClick, with no idle in between.
        // The click therefore happens before pending main-looper work runs, and the test expects
        // recording to start only after idle.
        CvrNavDrawer main = Robolectric.buildActivity(CvrNavDrawer.class).create().start().resume().get();
        main.findViewById(R.id.btn_record).performClick();
        assertFalse(AppHost.service().mBinder.isRecording());
        AppHost.idle();
        // The screen must keep the early tap and act on it once idle has run.
        assertTrue(AppHost.service().mBinder.isRecording());
        AppHost.tap(main.findViewById(R.id.btn_record));
        assertFalse(AppHost.service().mBinder.isRecording());
    }

    @Test
    public void leavingTheScreenStopsItsCallStateListener() {
        AppHost.install();
        CvrNavDrawer main = AppHost.mainScreen();
        // Exactly one of RecordingFragment's listeners must be registered while the main screen is
        // showing.
        assertEquals(1, screenCallStateListeners());
        AppHost.choose(main, R.id.nav_recordings);
        assertEquals(0, screenCallStateListeners());
    }

    private static int screenCallStateListeners() {
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // getListenersForFlags is reached by reflection on the shadow; it returns the listeners
        // registered for LISTEN_CALL_STATE.
        Iterable<PhoneStateListener> listeners = ReflectionHelpers.callInstanceMethod(Shadow.extract(telephony),
                "getListenersForFlags", ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        int count = 0;
        for (PhoneStateListener listener : listeners) {
            // Only listener classes nested in RecordingFragment are counted, so listeners from any
            // other class do not change the result.
            if (listener.getClass().getEnclosingClass() == RecordingFragment.class) {
                count++;
            }
        }
        return count;
    }
}

/*
 * Drives CvrRecordingService's binder directly to check its limits. maxDurationFor stores a
 * max_duration string, records for 1 s and returns the cap the service set on its MediaRecorder.
 * The other tests cover the recorder's max-duration event, a start that cannot create its file,
 * and the 2 s minimum. setUp gives each test a freshly installed app and its service.
 */
package ca.evvavia.android.cvr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import ca.evvavia.android.cvr.AppHost;
import ca.evvavia.android.cvr.CvrUtils;
import ca.evvavia.android.cvr.data.CvrSQLiteHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The rules of the recording service: the free app's 60000 ms cap and the 2 s minimum. */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {

    /**
     * The tests read its mBinder and mediaRecorder fields directly.
     */
    private CvrRecordingService service;

    @Before
    public void setUp() {
        AppHost.install();
        service = AppHost.service();
    }

    private int maxDurationFor(String stored) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("max_duration", stored).commit();
        service.mBinder.startRecording(false);
        // The cap is read while recording, from the recorder the service has just configured.
        int max = shadowOf(service.mediaRecorder).getMaxDuration();
        AppHost.wait(Duration.ofSeconds(1));
        // The 1 s recording is below the 2 s minimum, so each probe is expected to leave no stored
        // row.
        service.mBinder.stopRecording();
        return max;
    }

    @Test
    public void lockedFreeAppCapsAtOneMinuteUntilUnlocked() throws Exception {
        // While the app is locked, "0" and "300000" both become 60000, and "30000" is kept because
        // it is under the cap. After unlocking, "0" reaches the recorder as 0, which MediaRecorder
        // treats as no limit.
        assertEquals(60000, maxDurationFor("0"));
        assertEquals(60000, maxDurationFor("300000"));
        assertEquals(30000, maxDurationFor("30000"));
        CvrUtils.setUnlockedPurchasePreference(service, true);
        assertEquals(0, maxDurationFor("0"));
    }

    @Test
    public void reachingTheCapStopsStoresAndTellsTheUser() throws Exception {
        service.mBinder.startRecording(false);
        AppHost.wait(Duration.ofSeconds(60));
        MediaRecorder recorder = service.mediaRecorder;
        // The max-duration event is sent by hand through the info listener that the service
        // registered on its recorder.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertFalse(service.mBinder.isRecording());
        // A recording stopped by the cap is stored, not dropped.
        assertEquals(1, AppHost.rows(CvrSQLiteHelper.RECORDINGS, null).size());
        // The listener registered on create has seen the idle phone, so the count is not a multiple
        // of 3 and the user is told by a toast.
        assertEquals("Maximum duration reached. Unlock the app for unlimited recordings.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStartWithNoFileToWriteLetsTheCpuSleep() throws Exception {
        // Recordings go to internal storage, where no file can be made: its folder is a plain file.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("external_storage", false).commit();
        File files = service.getFilesDir();
        // delete only removes an empty folder. If the folder had contents, the FileOutputStream
        // would throw and the test would fail here.
        files.delete();
        new FileOutputStream(files).close();
        service.mBinder.startRecording(false);
        assertFalse(service.mBinder.isRecording());
        // getLatestWakeLock gives null if no wake lock was ever made, so this line also needs the
        // service to have created one before its start failed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void recordingsShorterThanTwoSecondsAreDropped() throws Exception {
        service.mBinder.startRecording(false);
        // 1999 ms is dropped and 2000 ms is kept, so a recording of exactly 2 s counts.
        AppHost.wait(Duration.ofMillis(1999));
        service.mBinder.stopRecording();
        assertEquals(0, AppHost.rows(CvrSQLiteHelper.RECORDINGS, null).size());
        service.mBinder.startRecording(false);
        AppHost.wait(Duration.ofMillis(2000));
        service.mBinder.stopRecording();
        assertEquals(1, AppHost.rows(CvrSQLiteHelper.RECORDINGS, null).size());
    }
}

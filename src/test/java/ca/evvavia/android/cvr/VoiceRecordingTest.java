package ca.evvavia.android.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.ImageButton;

import ca.evvavia.android.cvr.data.CvrSQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

        for (int i = 0; i < 2; i++) {
            AppHost.tap(record);
            assertTrue(AppHost.service().mBinder.isRecording());
            AppHost.wait(Duration.ofSeconds(3));
            AppHost.tap(record);
        }
        assertEquals("Voice recording 002 saved", ShadowToast.getTextOfLatestToast());
        AppHost.tap(record);
        AppHost.wait(Duration.ofSeconds(1));
        AppHost.tap(record);
        assertEquals(main.getString(R.string.recording_cancelled), ShadowToast.getTextOfLatestToast());

        List<ContentValues> rows = AppHost.rows(CvrSQLiteHelper.RECORDINGS, "_id");
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("Voice recording 00" + (i + 1), rows.get(i).getAsString("title"));
            assertEquals(AudioObject.TYPE_VOICE, (int) rows.get(i).getAsInteger("type"));
            assertTrue(rows.get(i).getAsLong("duration") >= 3000);
        }
    }
}

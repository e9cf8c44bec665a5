/*
 * Robolectric tests of the cilibs helpers the app relies on, each asserting the behaviour the app
 * expects. They cover zipping files on a background task, named wake locks, a shared billing
 * helper counted by holders, bit arithmetic, the storage-state check, finding a running service,
 * and the Roboto text views. Files go under the app's files and cache directories, and
 * asynchronous work is awaited with AppHost.until.
 */
package ca.evvavia.android.cvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.TextView;

import ca.evvavia.android.cilibs.FileUtils;
import ca.evvavia.android.cilibs.MathUtils;
import ca.evvavia.android.cilibs.ServiceTools;
import ca.evvavia.android.cilibs.WakeLockManager;
import ca.evvavia.android.cilibs.billing.IabFactory;
import ca.evvavia.android.cilibs.billing.IabHelper;
import ca.evvavia.android.cilibs.util.zip.ZipFilesTask;
import ca.evvavia.android.cilibs.util.zip.ZipFilesTaskDelegate;
import ca.evvavia.android.cilibs.view.RobotoBoldTextView;
import ca.evvavia.android.cilibs.view.RobotoThinTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;

/** Job 12, the library parts the app uses. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static File file(String name, String text) throws IOException {
        // Creates missing parent directories so names such as "a/one.mp3" work. The text is
        // written in the platform default charset.
        File file = new File(AppHost.app().getFilesDir(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
        return file;
    }

    /** Zips the files and returns what the delegate was told: the archive, or "cancelled". */
    private static Object zip(File archive, File... files) {
        // A one-element array lets the anonymous delegate hand back its result. until then polls
        // it, so zip returns only after one of the two callbacks ran, or fails after 10 s.
        final Object[] told = { null };
        ZipFilesTask task = new ZipFilesTask();
        task.setOutputFile(archive);
        task.setDelegate(new ZipFilesTaskDelegate() {
            @Override
            public void zipFileTaskComplete(File result) {
                told[0] = result;
            }

            @Override
            public void zipFileTaskCancelled() {
                told[0] = "cancelled";
            }
        });
        task.execute(files);
        AppHost.until(() -> told[0] != null);
        return told[0];
    }

    @Test
    public void zipFilesTaskArchivesEachFileUnderItsNameAndTellsItsDelegate() throws IOException {
        File archive = new File(AppHost.app().getCacheDir(), "out.zip");
        // Entries are named by base name only: "a/one.mp3" is stored as "one.mp3", so the
        // directory part is dropped.
        assertEquals(archive, zip(archive, file("a/one.mp3", "first"), file("two.mp3", "second")));
        ZipFile zip = new ZipFile(archive);
        assertEquals(2, zip.size());
        InputStream in = zip.getInputStream(zip.getEntry("one.mp3"));
        assertArrayEquals("first".getBytes(), readAll(in));
        assertArrayEquals("second".getBytes(), readAll(zip.getInputStream(zip.getEntry("two.mp3"))));
        zip.close();

        // A missing input file makes the task report cancellation instead of completion. The
        // delegate then holds the marker string set in zip.
        assertEquals("cancelled", zip(new File(AppHost.app().getCacheDir(), "bad.zip"), new File("/no/such/file.mp3")));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Any buffer size works, since the loop keeps appending until read returns -1.
        byte[] buffer = new byte[64];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void wakeLockManagerAcquiresAndReleasesByName() {
        Context context = AppHost.app();
        WakeLockManager.acquireLock(context, PowerManager.PARTIAL_WAKE_LOCK, "cvr:test");
        // This is the lock created by the first acquire. The second acquire under the same name
        // must not require a second release, as one release below frees it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        WakeLockManager.acquireLock(context, PowerManager.PARTIAL_WAKE_LOCK, "cvr:test");
        assertTrue(lock.isHeld());
        // Locks are matched by name, so a release under another name leaves this lock held.
        WakeLockManager.releaseLock(context, PowerManager.PARTIAL_WAKE_LOCK, "cvr:other");
        assertTrue(lock.isHeld());
        WakeLockManager.releaseLock(context, PowerManager.PARTIAL_WAKE_LOCK, "cvr:test");
        assertFalse(lock.isHeld());
    }

    @Test
    public void iabFactorySharesOneHelperUntilItsLastHolderDisposes() {
        // Two gets return one shared helper. dispose returns true only when the last holder lets
        // go, and after that a get builds a new helper.
        IabHelper first = IabFactory.getSharedIabHelper(AppHost.app(), "");
        assertSame(first, IabFactory.getSharedIabHelper(AppHost.app(), ""));
        assertFalse(IabFactory.dispose());
        assertTrue(IabFactory.dispose());
        assertNotSame(first, IabFactory.getSharedIabHelper(AppHost.app(), ""));
        assertTrue(IabFactory.dispose());
    }

    @Test
    public void mathUtilsBitRules() {
        // Arguments are (bit, value): setBit(3, 1) sets bit 3 of 1, giving 9. Bit 33 wraps to bit
        // 1 (33 mod 32), so setBit(33, 0) gives 2.
        assertEquals(9, MathUtils.setBit(3, 1));
        assertEquals(2, MathUtils.setBit(33, 0));
        // clearBit(3, 15) removes 8 from binary 1111, leaving 7.
        assertEquals(7, MathUtils.clearBit(3, 15));
        assertTrue(MathUtils.isPowerOfTwo(8));
        assertFalse(MathUtils.isPowerOfTwo(6));
        assertFalse(MathUtils.isPowerOfTwo(0));
        // isBitSet(2, 4) checks bit 2 of binary 100. getBit(0, 1) returns bit 0 of 1, which is 1.
        assertTrue(MathUtils.isBitSet(2, 4));
        assertFalse(MathUtils.isBitSet(1, 4));
        assertEquals(1, MathUtils.getBit(3, 8));
        assertEquals(0, MathUtils.getBit(2, 8));
        assertEquals(1, MathUtils.getBit(0, 1));
    }

    @Test
    public void canWriteSDCardFollowsTheStorageState() {
        // Only mounted and checking count as writable. Every other listed state, read-only
        // included, must return false.
        String[] writable = { Environment.MEDIA_MOUNTED, Environment.MEDIA_CHECKING };
        String[] notWritable = { Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_REMOVED, Environment.MEDIA_UNMOUNTED, Environment.MEDIA_SHARED,
                Environment.MEDIA_NOFS, Environment.MEDIA_UNMOUNTABLE };
        for (String state : writable) {
            ShadowEnvironment.setExternalStorageState(state);
            assertTrue(state, FileUtils.canWriteSDCard(AppHost.app()));
        }
        for (String state : notWritable) {
            ShadowEnvironment.setExternalStorageState(state);
            assertFalse(state, FileUtils.canWriteSDCard(AppHost.app()));
        }
    }

    @Test
    public void serviceToolsFindsARunningServiceByItsFullName() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // The service is matched on its full class name; the simple name alone is not found.
        info.service = new ComponentName(AppHost.app(), "ca.evvavia.android.cvr.service.CvrRecordingService");
        ActivityManager manager = (ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(info));
        assertTrue(ServiceTools.isServiceRunning("ca.evvavia.android.cvr.service.CvrRecordingService", AppHost.app()));
        assertFalse(ServiceTools.isServiceRunning("CvrRecordingService", AppHost.app()));
    }

    @Test
    public void robotoTextViewsTakeTheirFaceFromTheirAssetAndTheThemesTextStyle() {
        RobotoBoldTextView boldView = new RobotoBoldTextView(AppHost.app());
        Typeface bold = boldView.getTypeface();
        // The shadow records each face's asset path as its family name. That is how the test tells
        // which font file each view loaded.
        assertEquals("font/roboto/Roboto-Bold.ttf", shadowOf(bold).getFontDescription().getFamilyName());
        Typeface thin = new RobotoThinTextView(AppHost.app()).getTypeface();
        assertEquals("font/roboto/Roboto-Thin.ttf", shadowOf(thin).getFontDescription().getFamilyName());
        assertEquals(Typeface.NORMAL, thin.getStyle());
        TextView plain = new TextView(AppHost.app());
        // The bold view must keep a plain TextView's default size and colours, so it changes only
        // the face.
        assertEquals(plain.getTextSize(), boldView.getTextSize(), 0);
        assertEquals(plain.getTextColors(), boldView.getTextColors());
    }
}

/*
 * Robolectric tests cover the recordings list: newest-first order, filtering, sorting and
 * playback. They also cover the row popup and long-press menus, renaming, sharing, deleting,
 * zipping and deleting several selected rows, dialogs kept across a rotation, and the floating
 * record button. setUp clears the static media player, stores three recordings as files and rows
 * in the recordings table, opens Recordings and waits for three rows. Helpers wait on adapter
 * counts and populate child views before reading rows, and take dialogs as the latest alert after
 * idling, since list loads and dialogs come after the actions that cause them. rotate replaces the
 * main field with the recreated activity, so helpers called afterwards act on the new screen.
 */
package ca.evvavia.android.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import ca.evvavia.android.cvr.data.CvrContentProvider;
import ca.evvavia.android.cvr.data.CvrSQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipFile;

/** Job 5, the recordings list. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListTest {

    private CvrNavDrawer main;
    private ListView list;

    /** A recording as the service stores it, with its file, playable by the media player. */
    private static File store(String title, int type, String date) throws IOException {
        // Spaces in the title become underscores in the file name, which the share, zip and delete
        // checks rely on.
        File file = new File(AppHost.app().getFilesDir(), title.replace(' ', '_') + ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        // The file only has to exist; its bytes are the title text.
        out.write(title.getBytes());
        out.close();
        // Registering the path with ShadowMediaPlayer lets playback prepare this file; the
        // duration, 65400 ms, matches the row's duration, and the second argument gives no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(65400, 0));
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("fielpath", file.getAbsolutePath());
        values.put("duration", 65400);
        values.put("type", type);
        values.put("modified_date", date);
        // Rows go in through the content resolver, and the long-press test relies on an open list
        // picking up a row inserted this way.
        AppHost.app().getContentResolver().insert(CvrContentProvider.UriForTable(CvrSQLiteHelper.RECORDINGS), values);
        return file;
    }

    @Before
    public void setUp() throws IOException {
        // mediaPlayer is a static field that outlives a test, so it is cleared before the screen
        // is built.
        MediaPlayingFragment.mediaPlayer = null;
        AppHost.install();
        // Two voice recordings and one call, each with a later modified_date than the one before,
        // so newest-first order reverses them.
        store("Voice recording 001", AudioObject.TYPE_VOICE, "2026-12-01 09:05:00");
        store("Call from Ann", AudioObject.TYPE_CALL, "2026-12-02 14:30:00");
        store("Voice recording 002", AudioObject.TYPE_VOICE, "2026-12-03 08:00:00");
        main = AppHost.mainScreen();
        AppHost.choose(main, R.id.nav_recordings);
        list = (ListView) main.findViewById(android.R.id.list);
        showsRows(3);
    }

    private void showsRows(final int count) {
        AppHost.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        shadowOf(list).populateItems();
    }

    private String title(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvPrimary)).getText().toString();
    }

    private AlertDialog menuDialog(int itemId) {
        shadowOf(main).clickMenuItem(itemId);
        AppHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void rowMenu(int position, int itemId) {
        AppHost.tap(list.getChildAt(position).findViewById(R.id.context_menu_button));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        AppHost.idle();
    }

    private void tapButton(AlertDialog dialog, int which) {
        AppHost.tap(dialog.getButton(which));
    }

    @Test
    public void listsNewestFirstFiltersAndSorts() {
        View row = list.getChildAt(0);
        assertEquals("Voice recording 002", title(0));
        // The secondary line is modified_date in month/day/year order on a 12-hour clock, and
        // 65400 ms shows as 01:05, one minute and five seconds.
        assertEquals("12/03/2026 08:00 AM", ((TextView) row.findViewById(R.id.tvSecondary)).getText().toString());
        assertEquals("01:05", ((TextView) row.findViewById(R.id.tvDuration)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Call from Ann", title(1));

        // Filter dialog positions are the CvrConstants FILTER values: calls leaves one row, voice
        // two, all three.
        shadowOf(menuDialog(R.id.menu_filter)).clickOnItem(CvrConstants.FILTER_CALL);
        showsRows(1);
        assertEquals("Call from Ann", title(0));
        shadowOf(menuDialog(R.id.menu_filter)).clickOnItem(CvrConstants.FILTER_VOICE);
        showsRows(2);
        assertEquals("Voice recording 002", title(0));
        shadowOf(menuDialog(R.id.menu_filter)).clickOnItem(CvrConstants.FILTER_ALL);
        showsRows(3);

        // Sort item 0 puts the oldest first; the wait reads the cursor's column 1, the title,
        // because the child views are stale until populated again.
        shadowOf(menuDialog(R.id.menu_sort_order)).clickOnItem(0);
        AppHost.until(() -> "Voice recording 001".equals(((android.database.Cursor) list.getAdapter().getItem(0)).getString(1)));
        shadowOf(list).populateItems();
        assertEquals("Voice recording 001", title(0));
    }

    @Test
    public void playPausesAndWarnsOnceForCalls() {
        ImageButton pausePlay = (ImageButton) main.findViewById(R.id.media_pause_play);
        // Clicking a row plays it in the media fragment and shows the pause icon; tapping that
        // button pauses it.
        shadowOf(list).performItemClick(0);
        AppHost.idle();
        assertEquals("Voice recording 002", ((TextView) main.findViewById(R.id.media_title)).getText().toString());
        assertTrue(MediaPlayingFragment.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause_button, shadowOf(pausePlay.getDrawable()).getCreatedFromResId());
        AppHost.tap(pausePlay);
        assertFalse(MediaPlayingFragment.mediaPlayer.isPlaying());

        // The first call played warns about the audio source while playback still starts; once the
        // warning is accepted, playing the call again shows no new dialog.
        shadowOf(list).performItemClick(1);
        AppHost.idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.change_audio_source), shadowOf(warning).getMessage().toString());
        assertTrue(MediaPlayingFragment.mediaPlayer.isPlaying());
        tapButton(warning, DialogInterface.BUTTON_POSITIVE);
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(list).performItemClick(1);
        AppHost.idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rowMenuRenamesSharesAndDeletes() {
        // Row 0 is renamed twice, first to an empty name and then to a real one, which the list
        // shows after it reloads.
        rowMenu(0, R.id.menu_rename);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("Voice recording 002", name.getText().toString());
        name.setText("");
        tapButton(rename, DialogInterface.BUTTON_POSITIVE);
        rowMenu(0, R.id.menu_rename);
        rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Meeting notes");
        tapButton(rename, DialogInterface.BUTTON_POSITIVE);
        AppHost.until(() -> {
            shadowOf(list).populateItems();
            return "Meeting notes".equals(title(0));
        });

        // Share wraps an inner intent in a chooser, and the inner intent's stream URI points at
        // the row's file.
        rowMenu(1, R.id.menu_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith("Call_from_Ann.mp3"));

        File file = new File(stream.getPath());
        // Deleting the call row also deletes its file, and the two rows left keep newest-first
        // order.
        rowMenu(1, R.id.menu_delete);
        tapButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        showsRows(2);
        assertFalse(file.exists());
        assertEquals("Voice recording 001", title(1));

        // Delete all empties both the list and the recordings table.
        tapButton(menuDialog(R.id.menu_delete_all), DialogInterface.BUTTON_POSITIVE);
        showsRows(0);
        assertEquals(0, AppHost.rows(CvrSQLiteHelper.RECORDINGS, null).size());
    }

    /** Opens a row's menu as a long press on the row's menu button does. */
    private AlertDialog longPressRowMenu(int position) {
        // A long press on the row's menu button opens a list dialog for that row: item 0 plays it
        // and item 2 renames it.
        list.getChildAt(position).findViewById(R.id.context_menu_button).performLongClick();
        AppHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theLongPressedRowMenuActsOnItsRow() throws IOException {
        shadowOf(longPressRowMenu(1)).clickOnItem(0);
        AppHost.idle();
        assertEquals("Call from Ann", ((TextView) main.findViewById(R.id.media_title)).getText().toString());

        // Oldest first, a recording that lands while the menu is open joins the end of the list.
        shadowOf(menuDialog(R.id.menu_sort_order)).clickOnItem(0);
        AppHost.until(() -> "Voice recording 001".equals(((android.database.Cursor) list.getAdapter().getItem(0)).getString(1)));
        shadowOf(list).populateItems();
        AlertDialog menu = longPressRowMenu(0);
        // The list reloads to four rows while the menu is open, yet the rename must open on the
        // row the menu was made for.
        store("Call from Bob", AudioObject.TYPE_CALL, "2026-12-04 10:00:00");
        showsRows(4);
        shadowOf(menu).clickOnItem(2);
        AppHost.idle();
        assertEquals("Voice recording 001", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    /** A long press on each of the rows, then a tap on the action bar's item. */
    private AlertDialog selectAndAct(int itemId, int... positions) {
        for (int position : positions) {
            // Checking rows enters multi-select; its action items are looked up from the window's
            // decor view rather than the fragment's layout.
            list.setItemChecked(position, true);
        }
        AppHost.idle();
        AppHost.tap(main.getWindow().getDecorView().findViewById(itemId));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Zips rows 0 and 2 under the typed name and returns the shared archive. */
    private File zipAs(String typed) throws IOException {
        // In newest-first order, rows 0 and 2 are the two voice recordings.
        return zipAs(selectAndAct(R.id.menu_action_send, 0, 2), typed);
    }

    private File zipAs(AlertDialog zip, String typed) throws IOException {
        ((EditText) shadowOf(zip).getView()).setText(typed);
        tapButton(zip, DialogInterface.BUTTON_POSITIVE);
        // The archive is written later, so the test waits until an activity start is queued.
        AppHost.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", share.getType());
        File archive = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        ZipFile zipFile = new ZipFile(archive);
        assertNotNull(zipFile.getEntry("Voice_recording_002.mp3"));
        assertNotNull(zipFile.getEntry("Voice_recording_001.mp3"));
        assertEquals(2, zipFile.size());
        zipFile.close();
        return archive;
    }

    @Test
    public void multiSelectZipsAndSendsTheChosen() throws IOException {
        // A typed name is used as given; a blank name gives a cvr- name stamped with date and
        // time.
        assertEquals("calls.zip", zipAs("calls.zip").getName());
        assertTrue(zipAs(" ").getName().matches("cvr-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.zip"));
    }

    @Test
    public void listDialogsKeepWhatTheyActOnAcrossARotation() throws IOException {
        menuDialog(R.id.menu_filter);
        // The filter dialog survives rotation and its choice still applies after returning to
        // Recordings: only the call row shows.
        shadowOf(rotate()).clickOnItem(CvrConstants.FILTER_CALL);
        // The recreated activity opens on New recording, so Recordings is chosen again and the
        // list looked up anew.
        AppHost.choose(main, R.id.nav_recordings);
        list = (ListView) main.findViewById(android.R.id.list);
        showsRows(1);
        shadowOf(menuDialog(R.id.menu_filter)).clickOnItem(CvrConstants.FILTER_ALL);
        showsRows(3);

        AlertDialog zip = selectAndAct(R.id.menu_action_send, 0, 2);
        AlertDialog turned = rotate();
        // After rotation the zip dialog is a new object, yet it still zips the two rows chosen
        // before, and typing calls gives calls.zip because .zip is added when missing.
        assertTrue(zip != turned);
        assertEquals("calls.zip", zipAs(turned, "calls").getName());
    }

    /** Turns the device: the activity, on New recording again, and its open dialog are made again. */
    private AlertDialog rotate() {
        main.recreate();
        AppHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's owner is the recreated activity, so main is taken from it.
        main = (CvrNavDrawer) dialog.getOwnerActivity();
        return dialog;
    }

    @Test
    public void multiSelectDeletesJustTheChosen() {
        // Deleting rows 0 and 2 leaves only the call, and the oldest voice recording's file is
        // gone from disk.
        tapButton(selectAndAct(R.id.menu_action_delete, 0, 2), DialogInterface.BUTTON_POSITIVE);
        showsRows(1);
        assertEquals("Call from Ann", title(0));
        assertFalse(new File(AppHost.app().getFilesDir(), "Voice_recording_001.mp3").exists());
    }

    @Test
    public void floatingButtonOpensNewRecordingAndRecords() throws Exception {
        // The service is brought up before the tap; the floating button both switches to New
        // recording and starts recording, and btn_record stops it.
        AppHost.service();
        AppHost.tap(main.findViewById(R.id.fab));
        assertTrue(main.getCurrentFragment() instanceof RecordingFragment);
        assertTrue(AppHost.service().mBinder.isRecording());
        AppHost.tap(main.findViewById(R.id.btn_record));
        assertFalse(AppHost.service().mBinder.isRecording());
    }
}

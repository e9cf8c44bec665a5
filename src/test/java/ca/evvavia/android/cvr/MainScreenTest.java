/*
 * Robolectric tests drive the main activity, CvrNavDrawer, through its navigation drawer, back
 * button, Share item and the dialog that asks to enable call recording. Each test gets the screen
 * from AppHost.mainScreen and picks drawer items with AppHost.choose. It then checks the current
 * fragment, started intents, toasts and default shared preferences. The call service test writes
 * its preference before each screen is made, because whether the dialog appears depends on that
 * value when the screen opens.
 */
package ca.evvavia.android.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2, main screen and drawer, and job 9, sharing the app from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void drawerItemsSwapFragmentsAndBackTwiceLeaves() {
        // The screen opens on the new recording fragment and has already written its first-run
        // settings, which the asserts below read back.
        CvrNavDrawer main = AppHost.mainScreen();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Titles are checked by index, so the order of the drawer menu is part of what this test
        // pins down; reordering the menu breaks it.
        String[] titles = { "New recording", "Recordings", "Numbers", "Share", "Settings" };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
        assertTrue(main.getCurrentFragment() instanceof RecordingFragment);
        // A true has_set_best_settings shows the first-run defaults were applied;
        // audio_source_call is stored as a string, so it is compared as one.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(prefs.getBoolean("has_set_best_settings", false));
        assertEquals("4", prefs.getString("audio_source_call", null));

        // Each choice replaces the current fragment; ending on New recording checks that the
        // screen can get back to where it started.
        AppHost.choose(main, R.id.nav_recordings);
        assertTrue(main.getCurrentFragment() instanceof RecordingListFragment);
        AppHost.choose(main, R.id.nav_contacts);
        assertTrue(main.getCurrentFragment() instanceof RecordNumbersFragment);
        AppHost.choose(main, R.id.nav_settings);
        assertTrue(main.getCurrentFragment() instanceof CvrPreferenceFragment);
        AppHost.choose(main, R.id.nav_new_recording);
        assertTrue(main.getCurrentFragment() instanceof RecordingFragment);

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // A one-element array lets the anonymous listener hand the latest drawer state back to the
        // test; -1 means no change was seen.
        final int[] state = { -1 };
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        // Opening without animation puts the drawer fully open at once, so the back press below
        // closes it instead of counting toward leaving.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // The drawer slides shut; Robolectric draws no frames, so its end is set here.
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
        // No toast yet: a back press that only closes the drawer must not count as the first of
        // the two presses that leave.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // With the drawer shut, the first back press only shows the press_back toast and the
        // second finishes the activity.
        drawer.closeDrawer(GravityCompat.START, false);
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_back), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void shareSendsTheFreeAppsStoreUrl() {
        CvrNavDrawer main = AppHost.mainScreen();
        // Share sends a plain text ACTION_SEND whose text ends with the free app's store URL, and
        // the current fragment stays New recording.
        AppHost.choose(main, R.id.nav_share);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("market://details?id=ca.evvavia.android.cvr.free"));
        assertTrue(main.getCurrentFragment() instanceof RecordingFragment);
    }

    @Test
    public void callServiceDialogEnablesOrTurnsBothOff() {
        // commit is synchronous, so call_service is already false when mainScreen reads it and the
        // enable dialog appears.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        prefs.edit().putBoolean("call_service", false).commit();
        CvrNavDrawer main = AppHost.mainScreen();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.enable_call_recordings), shadowOf(dialog).getTitle());
        // The positive button turns the call_service preference on.
        AppHost.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(prefs.getBoolean("call_service", false));

        // The second round resets the preference so the dialog shows again, this time to be
        // refused.
        prefs.edit().putBoolean("call_service", false).commit();
        AppHost.mainScreen();
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        // Refusing turns off both call_service and check_call_service, so a later screen shows no
        // dialog: the shown-dialog count must not change.
        assertFalse(prefs.getBoolean("call_service", true));
        assertFalse(prefs.getBoolean("check_call_service", true));
        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.mainScreen();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}

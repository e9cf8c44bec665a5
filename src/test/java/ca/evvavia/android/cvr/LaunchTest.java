/*
 * Robolectric tests of the first launch. The launcher activity shows the terms dialog. Accepting
 * stores terms_accepted and opens CvrNavDrawer on RecordingFragment. Declining finishes the splash
 * and stores nothing.
 */
package ca.evvavia.android.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 1, launch and terms. start() is also the app's start command: it launches the app as the
 * launcher does, prints what the screen shows, accepts the terms and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void start() {
        Activity splash = AppHost.launch();
        // The terms dialog is already the latest dialog when launch returns, so no extra idling is
        // needed to reach it.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Screen: " + splash.getClass().getSimpleName());
        System.out.println("Dialog: " + shadowOf(terms).getTitle());
        System.out.println("Buttons: [" + terms.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                + terms.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        AppHost.tap(terms.getButton(DialogInterface.BUTTON_POSITIVE));
        CvrNavDrawer main = (CvrNavDrawer) AppHost.follow(splash);
        System.out.println("Screen: " + main.getTitle() + " showing " + main.getCurrentFragment().getClass().getSimpleName());

        assertTrue(splash.isFinishing());
        assertTrue(main.getCurrentFragment() instanceof RecordingFragment);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("terms_accepted", false));
        // A second launch, with the flag now stored, goes straight on to CvrNavDrawer with no
        // terms step.
        Activity next = AppHost.launch();
        assertTrue(AppHost.follow(next) instanceof CvrNavDrawer);
    }

    @Test
    public void declineClosesAndStoresNothing() {
        Activity splash = AppHost.launch();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.terms_of_use), shadowOf(terms).getTitle());
        AppHost.tap(terms.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(splash.isFinishing());
        // No next activity: declining only finishes the splash.
        assertNull(AppHost.follow(splash));
        // contains rather than getBoolean: declining must not write the key at all, not even as
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(splash).contains("terms_accepted"));
    }
}

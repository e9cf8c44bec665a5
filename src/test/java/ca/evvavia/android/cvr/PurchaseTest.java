/*
 * Robolectric tests cover unlocking the full app through IabHelper and IabManager. A purchase that
 * is not paid fails and leaves the app locked, a paid one unlocks it, and the pro dialog offers
 * the full app after three voice recordings. IabHelper.markPaid sets whether the product counts as
 * paid, and tearDown sets it back so no test inherits another's purchase. AppHost.wait moves time
 * forward so that delayed dialogs have shown before they are read and counted.
 */
package ca.evvavia.android.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import ca.evvavia.android.cilibs.billing.IabHelper;
import ca.evvavia.android.cilibs.billing.IabManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 8, the unlock purchase, through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void tearDown() {
        // The paid flag goes back to false after every test, so each test starts from a locked app
        // unless it marks the product paid itself.
        IabHelper.markPaid("", false);
    }

    private static String latestMessage() {
        // Every purchase result below is read from the message of the latest alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The buy alert, as Settings shows it when the free app refuses an unlimited duration. */
    private static void buyFromTheAlert(CvrNavDrawer main) {
        main.showBuyAlert(main.getString(R.string.duration_limited));
        // The positive button of the buy alert is what starts the purchase.
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void unpaidPurchasesLeaveTheFreeAppLocked() {
        AppHost.install();
        CvrNavDrawer main = AppHost.mainScreen();
        // Billing setup is checked first, so a later purchase failure cannot come from billing not
        // being ready.
        assertTrue(IabManager.getBillingManager(main).isSetupFinished());
        assertFalse(CvrUtils.isUnlocked(main));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // While the app is locked, the toolbar carries the go-pro item.
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_gopro));

        // The toolbar item and the buy alert both end in a message that starts with
        // purchase_failed when the product is unpaid; startsWith allows extra text after it.
        shadowOf(main).clickMenuItem(R.id.menu_gopro);
        assertTrue(latestMessage().startsWith(main.getString(R.string.purchase_failed)));
        buyFromTheAlert(main);
        assertTrue(latestMessage().startsWith(main.getString(R.string.purchase_failed)));
        assertFalse(CvrUtils.isUnlocked(main));
    }

    @Test
    public void aPaidProductIsVerifiedAndUnlocks() {
        AppHost.install();
        // Marking the product paid before the screen opens makes the screen come up unlocked;
        // clearing the unlocked preference afterwards leaves the purchase itself to unlock it
        // again.
        IabHelper.markPaid("", true);
        CvrNavDrawer main = AppHost.mainScreen();
        assertTrue(CvrUtils.isUnlocked(main));
        CvrUtils.setUnlockedPurchasePreference(main, false);

        buyFromTheAlert(main);
        assertEquals(main.getString(R.string.unlock_successful), latestMessage());
        assertTrue(CvrUtils.isUnlocked(main));
        // A successful unlock also writes max_duration, read back here as the string "0".
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(main).getString("max_duration", null));
        // After a fragment switch the toolbar menu is read again, and once unlocked it has no
        // go-pro item.
        AppHost.choose(main, R.id.nav_recordings);
        assertNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_gopro));
    }

    @Test
    public void theProDialogShowsOnceAfterThreeRecordings() throws Exception {
        AppHost.install();
        // Three voice recordings through the service binder, each running two seconds, raise the
        // count the pro dialog waits for.
        for (int i = 0; i < 3; i++) {
            AppHost.service().mBinder.startRecording(false);
            AppHost.wait(Duration.ofSeconds(2));
            AppHost.service().mBinder.stopRecording();
        }
        AppHost.mainScreen();
        // The pro dialog appears after a delay, so four seconds pass before the latest alert is
        // read.
        AppHost.wait(Duration.ofSeconds(4));
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppHost.app().getString(R.string.get_full_app), shadowOf(pro).getTitle().toString());
        AppHost.tap(pro.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(latestMessage().startsWith(AppHost.app().getString(R.string.purchase_failed)));

        // Opening the screen again and waiting as long shows no new dialog, so the pro dialog is
        // offered only once.
        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.mainScreen();
        AppHost.wait(Duration.ofSeconds(4));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theProDialogWaitsWhileTheScreenIsAwayAndShowsWhenItIsBack() {
        AppHost.install();
        // The screen is set up and left idle for four seconds before voiceCounter reaches 3, so
        // the count arrives after the screen is already open.
        ActivityController<CvrNavDrawer> main = Robolectric.buildActivity(CvrNavDrawer.class).setup();
        AppHost.wait(Duration.ofSeconds(4));
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putInt("voiceCounter", 3).commit();
        int shown = ShadowDialog.getShownDialogs().size();

        // Pausing, saving state and stopping sends the activity to the background; no dialog may
        // appear while it is stopped, even after four seconds.
        main.pause().resume().pause().saveInstanceState(new Bundle()).stop();
        AppHost.wait(Duration.ofSeconds(4));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Once the activity is restarted and resumed, the pro dialog appears within four seconds.
        main.restart().resume();
        AppHost.wait(Duration.ofSeconds(4));
        assertEquals(AppHost.app().getString(R.string.get_full_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

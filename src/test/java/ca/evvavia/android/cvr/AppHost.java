package ca.evvavia.android.cvr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;



import ca.evvavia.android.cilibs.content.Table;
import ca.evvavia.android.cvr.data.CvrContentProvider;
import ca.evvavia.android.cvr.service.CvrRecordingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part, and no more: installs the app with its permissions granted, starts
 * activities the way the launcher and startActivity do, and serves CvrRecordingService to
 * startService and bindService.
 */
public class AppHost {

    /**
     * Kept across tests; service() rebuilds it when the Application no longer matches.
     */
    private static CvrRecordingService service;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void install() {
        // Animations end at once: Robolectric moves the clock for each frame they ask for.
        ValueAnimator.setDurationScale(0);
        // Granted on every install, so permission checks inside the app report granted.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as a tap on the app's icon does. */
    public static Activity launch() {
        // install runs on each launch, so every launch sees zero-length animations and the granted
        // permissions.
        install();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** The main screen, reached from the launcher once the terms were accepted. */
    public static CvrNavDrawer mainScreen() {
        // commit writes synchronously, so the flag is stored before the launched activity reads
        // it. follow then builds the CvrNavDrawer that activity asks for.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("terms_accepted", true).commit();
        CvrNavDrawer main = (CvrNavDrawer) follow(launch());
        idle();
        return main;
    }

    /** The rows of one of the app's tables, as its content provider serves them. */
    public static List<ContentValues> rows(Table table, String orderBy) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // A null projection returns every column. orderBy goes straight into the SQL, for example
        // "_id".
        Cursor cursor = app().getContentResolver().query(CvrContentProvider.UriForTable(table), null, null, null, orderBy);
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /** Starts the activity that the given one asked for last, or returns null. */
    public static Activity follow(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second follow on the same
        // activity gives null unless that activity started another.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            // The class comes from the intent's explicit component. setup() takes the activity
            // through create, start, resume and visible.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running recording service, created and started on first use and served to bindService. */
    public static CvrRecordingService service() {
        // Robolectric gives each test a fresh Application, so a service cached by an earlier test
        // is replaced. The binder from onBind is then registered, so bindService for this
        // component connects to this same instance.
        if (service == null || service.getApplication() != app()) {
            ServiceController<CvrRecordingService> controller = Robolectric.buildService(CvrRecordingService.class);
            // The first start uses startId 1; runStartedServices passes 2 for each queued intent.
            service = controller.create().startCommand(0, 1).get();
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), CvrRecordingService.class), service.onBind(new Intent()));
        }
        return service;
    }

    /** Runs what startService asked for since the last call. */
    public static void runStartedServices() {
        Intent intent;
        // Drains the queue of intents passed to startService. Intents for any other service are
        // dropped.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (CvrRecordingService.class.getName().equals(intent.getComponent().getClassName())) {
                service().onStartCommand(intent, 0, 2);
            }
        }
    }

    /** Lets the given time pass on the main thread. */
    public static void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** A user's tap on a view, and what the main thread does with it. */
    public static void tap(android.view.View view) {
        view.performClick();
        idle();
    }

    /** Picks a drawer item, as a tap on it does. */
    public static Fragment choose(CvrNavDrawer main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        return main.getCurrentFragment();
    }

    /** Lets the main thread and the app's background work (loaders, tasks) run until done holds. */
    public static void until(BooleanSupplier done) {
        // Uses real time, not the looper clock, because background threads run on their own. The
        // loop sleeps 10 ms between checks and fails with an AssertionError after 10 s. Each round
        // idles the main looper first, so results those threads posted are delivered before done
        // is checked.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

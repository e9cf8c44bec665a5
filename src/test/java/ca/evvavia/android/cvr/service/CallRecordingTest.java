/*
 * Simulates phone calls to check that a call is recorded from off-hook to idle and stored as a
 * call row. phone() delivers each state twice: first as the phone-state broadcast, and then as a
 * call state on the shadow TelephonyManager, where only listeners already registered see it.
 * callStates sends only the second kind. setUp turns call_service on before every test, and the
 * tests read the stored rows and LAST_NUMBER.
 */
package ca.evvavia.android.cvr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import ca.evvavia.android.cvr.AppHost;
import ca.evvavia.android.cvr.AudioObject;
import ca.evvavia.android.cvr.data.CvrController;
import ca.evvavia.android.cvr.data.CvrSQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;

/** Job 4, automatic call recording, driven by the phone's broadcasts and call states. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    @Before
    public void setUp() {
        AppHost.install();
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("call_service", true).commit();
    }

    /** The phone's part of a call that rings from number, is answered and hung up after 3 s. */
    static void incomingCall(String number) {
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, number);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.CALL_STATE_OFFHOOK, null);
        // The 3 s between off-hook and idle keeps the call above the 2 s minimum that
        // RecordingRulesTest checks.
        AppHost.wait(Duration.ofSeconds(3));
        phone(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE, null);
    }

    private static void phone(String extraState, int callState, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, extraState);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        // The call state is set only after the broadcast has been handled and
        // AppHost.runStartedServices has been called. That way, listeners registered while the
        // broadcast was handled also receive the state.
        AppHost.app().sendBroadcast(intent);
        AppHost.idle();
        AppHost.runStartedServices();
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow notifies each registered call-state listener with this state and number.
        shadowOf(telephony).setCallState(callState, number);
        AppHost.idle();
    }

    /** The phone's own call states, which reach the running service's listener and no broadcast. */
    private static void callStates(int... states) {
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        for (int state : states) {
            // Every state uses the same number and is followed by a 3 s wait, so the span from
            // off-hook to idle lasts 3 s.
            shadowOf(telephony).setCallState(state, "555-123-4567");
            AppHost.wait(Duration.ofSeconds(3));
        }
    }

    private static List<ContentValues> calls() {
        return AppHost.rows(CvrSQLiteHelper.RECORDINGS, "_id");
    }

    @Test
    public void offHookStartsTheServiceAndIdleStoresTheCall() {
        incomingCall("555-123-4567");
        List<ContentValues> rows = calls();
        assertEquals(1, rows.size());
        assertEquals("Call from 555-123-4567", rows.get(0).getAsString("title"));
        assertEquals(AudioObject.TYPE_CALL, (int) rows.get(0).getAsInteger("type"));
        assertEquals("555-123-4567",
                PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("LAST_NUMBER", null));
    }

    @Test
    public void withRecordAllOffOnlyListedNumbersAreRecorded() {
        // The service is started first, so it is already running when the calls arrive.
        AppHost.service();
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("record_all_calls", false).commit();
        // The listed form uses brackets and dashes. The test expects an unlisted number to be
        // skipped, while the same digits written with +1 and dots must match, so matching has to
        // ignore punctuation and that leading code.
        new CvrController(AppHost.app()).addNumber("Ann", "(555) 123-4567");
        incomingCall("555 999 0000");
        assertEquals(0, calls().size());
        incomingCall("+1 555.123.4567");
        List<ContentValues> rows = calls();
        assertEquals(1, rows.size());
        // The title keeps the number as received, not its listed form.
        assertEquals("Call from +1 555.123.4567", rows.get(0).getAsString("title"));
    }

    @Test
    public void aDestroyedServiceStoresItsRecordingAndRecordsNoMoreCalls() throws Exception {
        CvrRecordingService service = AppHost.service();
        // A recording started through the binder is stored as TYPE_VOICE, as the assertion below
        // shows.
        service.mBinder.startRecording(false);
        AppHost.wait(Duration.ofSeconds(3));
        // Calling onDestroy directly must store the recording in progress and release the wake
        // lock.
        service.onDestroy();
        assertEquals(1, calls().size());
        assertEquals(AudioObject.TYPE_VOICE, (int) calls().get(0).getAsInteger("type"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // No broadcast is sent here, so only listeners already registered see these states; the
        // destroyed service must not record this call.
        callStates(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, calls().size());
    }
}

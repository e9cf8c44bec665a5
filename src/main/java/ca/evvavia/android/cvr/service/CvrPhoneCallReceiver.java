/*
 * Handles call broadcasts by working out the call's direction and number, storing any non-empty
 * number under LAST_NUMBER in the default shared preferences, and starting CvrRecordingService
 * when recording should begin. Recording starts only when the call_service preference is on, the
 * broadcast's state extra is off-hook, and CvrUtils.shouldRecordCallForNumber agrees for the
 * number found in this same broadcast. The call mode passed to the service defaults to incoming
 * and becomes outgoing only for the new-outgoing-call action.
 */
package ca.evvavia.android.cvr.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import ca.evvavia.android.cvr.CvrUtils;
import ca.evvavia.android.cvr.R;

public class CvrPhoneCallReceiver extends BroadcastReceiver {

    final static String LOG_TAG = "CvrPhoneCallReceiver";
    SharedPreferences prefs = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Bundle bundle = intent.getExtras();

        // Preferences are reloaded on every broadcast, so a change to call_service applies from
        // the next call event.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean call_service = prefs.getBoolean("call_service", false);

        String state = bundle.getString(TelephonyManager.EXTRA_STATE);
        String callNumber = null;

        // Each broadcast gets a fresh receiver call, so any broadcast other than a new outgoing
        // call keeps this incoming default.
        CvrRecordingService.CallMode call_mode = CvrRecordingService.CallMode.mode_incoming;

        // An outgoing call delivers its number in EXTRA_PHONE_NUMBER rather than the
        // incoming-number extra.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            callNumber = bundle.getString(Intent.EXTRA_PHONE_NUMBER);
            call_mode = CvrRecordingService.CallMode.mode_outgoing;
            Log.i(LOG_TAG, "OUTGOING CALL REGISTERED");
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                callNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // A hidden or empty caller ID is replaced by the unknown_number text, so something
                // is always stored for a ringing call.
                if (callNumber == null || callNumber.equals("")) {
                    callNumber = context.getString(R.string.unknown_number);
                }
                call_mode = CvrRecordingService.CallMode.mode_incoming;
                Log.e(LOG_TAG, "INCOMING CALL RECEIVED" + " number = " + callNumber);
            }
        }

        Log.w(LOG_TAG, "[ACTION=" + intent.getAction() + "]--" + "[STATE=" + state + "]" + "[NUMBER=" + callNumber + "]");

        // callNumber is set only by the outgoing and ringing branches, so on other broadcasts
        // LAST_NUMBER keeps the number saved by an earlier one.
        if (callNumber != null && !callNumber.equals("")) {
            prefs.edit().putString("LAST_NUMBER", callNumber).commit();
            Log.i(LOG_TAG, "Putting last number = " + callNumber);
        }

        if (bundle != null) {
            if (call_service) {
                // Only the off-hook state starts a recording; ringing and idle broadcasts just log
                // and record the number.
                if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    if (CvrUtils.shouldRecordCallForNumber(context, callNumber)) {
                        startService(context, call_mode);
                    }
                }
            }
        }
    }

    /**
     * Sends an explicit intent to CvrRecordingService with the CallMode enum under the call_mode
     * extra and the autorecord action, so the service can tell automatic starts from other starts.
     */
    private void startService(Context context, CvrRecordingService.CallMode call_mode) {

        Log.w(LOG_TAG, "Phone is now off the hook: starting service in mode [" + call_mode + "]");
        Intent service = new Intent(context, CvrRecordingService.class);
        service.putExtra("call_mode", call_mode);
        service.setAction("ca.evvavia.android.cvr.service.autorecord");
        // start service
        context.startService(service);
    }
}

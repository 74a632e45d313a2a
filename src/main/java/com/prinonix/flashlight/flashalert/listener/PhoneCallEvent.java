/*
 * Receives phone-state broadcasts and, when the state is ringing, hands the call off to either
 * MyWorker or PhoneCallService. On API 31 and later it enqueues MyWorker through WorkManager. On
 * API 26 to 30 it starts PhoneCallService as a foreground service, and below that as a plain
 * service. Any other state stops the shared FlashController and stops PhoneCallService if it is
 * running.
 */
package com.prinonix.flashlight.flashalert.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import flash.FlashController;
import utils.AppPreferences;
import utils.ServiceUtils;

public class PhoneCallEvent extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences.getInstance(context);
        if (intent.getAction().equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // TelephonyManager.ACTION_PHONE_STATE_CHANGED is this same string, so this test passes
            // whenever the outer one does.
            if (intent.getAction().equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
                String stateString = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Broadcasts without EXTRA_STATE are ignored.
                if (stateString != null) {
                    if (stateString.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                        if (currentapiVersion >= Build.VERSION_CODES.S) {
                            // For API 31 and above, use WorkManager
                            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyWorker.class)
                                    .addTag("WORKER_TAG")
                                    .build();
                            // Each ringing broadcast enqueues a new request; the WORKER_TAG tag
                            // marks the requests but does not merge duplicates.
                            WorkManager.getInstance(context).enqueue(request);
                        } else if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
                            Intent serviceIntent = new Intent(context, PhoneCallService.class);
                            if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
                                // A service started this way must call startForeground soon after;
                                // PhoneCallService does so in onStartCommand on API 26 and later.
                                context.startForegroundService(serviceIntent);
                            } else {
                                context.startService(serviceIntent);
                            }
                        } else {
                            // For older versions, use the regular method
                            Intent serviceIntent = new Intent(context, PhoneCallService.class);
                            context.startService(serviceIntent);
                        }
                    } else {
                        // Any non-ringing state, such as off-hook or idle, stops the shared
                        // controller and then the service.
                        FlashController.getInstance(context).stopped = true;
                        if (ServiceUtils.isServiceRunning(PhoneCallService.class, context)) {
                            Log.d("PhoneCallEvent", "Service is running");
                            context.stopService(new Intent(context, PhoneCallService.class));
                        }
                    }
                }
            }
        }
    }
}

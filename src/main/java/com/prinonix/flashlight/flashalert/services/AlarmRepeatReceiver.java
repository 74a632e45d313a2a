/*
 * Restarts the repeat mechanism when the flash_alert preference is on, the intent's RepeatService
 * extra is true, NotificationService isn't running and repeat is enabled. A partial wake lock is
 * held for the duration of the check.
 */
package com.prinonix.flashlight.flashalert.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import helper.FlashAlertHelper;

import utils.ServiceUtils;
import utils.AppPreferences;

public class AlarmRepeatReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppPreferences.getInstance(context).preferences.getBoolean("flash_alert", false)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
            wl.acquire();

            Bundle extra = intent.getExtras();
            // A missing extras bundle or an absent or false RepeatService flag means only the wake
            // lock is taken and released.
            if (extra != null && extra.getBoolean("RepeatService", false)) {
                if (!ServiceUtils.isServiceRunning(NotificationService.class, context) && FlashAlertHelper.isRepeatEnabled(context)) {
                    FlashAlertHelper.startRepeat(context);
                }
            }

            wl.release();
        }

    }

}

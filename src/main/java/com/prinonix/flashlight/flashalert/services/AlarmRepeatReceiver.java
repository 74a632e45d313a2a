package com.prinonix.flashlight.flashalert.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import s5.FlashAlertHelper;

import w5.ServiceUtils;
import w5.AppPreferences;

public class AlarmRepeatReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing unless the flash_alert preference is on.
        if (AppPreferences.getInstance(context).prefs.getBoolean("flash_alert", false)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Partial wake lock keeps the CPU awake during the repeat check below.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
            wl.acquire();

            Bundle extra = intent.getExtras();
            // Only intents whose extras carry RepeatService=true are acted on.
            if (extra != null && extra.getBoolean("RepeatService", false)) {
                if (!ServiceUtils.isServiceRunning(NotificationService.class, context) && FlashAlertHelper.isRepeatEnabled(context)) {
                    FlashAlertHelper.startRepeat(context);
                }
            }

            wl.release();
        }

    }

}

/*
 * On any broadcast it receives, starts the repeat mechanism through FlashAlertHelper when repeat
 * is enabled and NotificationService isn't currently running; the intent's action and extras are
 * ignored.
 */
package com.prinonix.flashlight.flashalert.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import helper.FlashAlertHelper;

import utils.ServiceUtils;

public class SensorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!ServiceUtils.isServiceRunning(NotificationService.class, context) && FlashAlertHelper.isRepeatEnabled(context)) {
            FlashAlertHelper.startRepeat(context);

        }
    }

}

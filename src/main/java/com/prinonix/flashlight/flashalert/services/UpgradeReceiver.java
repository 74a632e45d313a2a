/*
 * For every received broadcast, regardless of action, calls FlashAlertHelper.startRepeat if repeat
 * is enabled and NotificationService is not running; otherwise does nothing.
 */
package com.prinonix.flashlight.flashalert.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import helper.FlashAlertHelper;

import utils.ServiceUtils;

public class UpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(!ServiceUtils.isServiceRunning(NotificationService.class, context) && FlashAlertHelper.isRepeatEnabled(context)) {
            FlashAlertHelper.startRepeat(context);
        }
    }

}

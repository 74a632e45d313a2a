package com.prinonix.flashlight.flashalert.listener;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import b1.b0_2;
import b1.l_2;
import b1.q_2;

import com.prinonix.flashlight.flashalert.MainScreenActivity;
import com.prinonix.flashlight.flashalert.R;
import com.prinonix.flashlight.flashalert.services.NotificationService;

import java.util.ArrayList;

import helper.FlashAlertHelper;
import utils.ServiceUtils;

/**
 * Posts the status notification, registers PhoneCallEvent, and starts the alert when it is enabled
 * and NotificationService is not running. The outer catch logs every failure, so a fault at any
 * step skips all later steps.
 */
public class AutoStart extends BroadcastReceiver  {
    public String channelId = "fl_chanel_01";
    public static SharedPreferences prefs;
    @Override
    @SuppressLint("WrongConstant")
    public void onReceive(Context context, Intent intent) {
        Log.d("AutoStart", "onReceive");
        try {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            // Reassigned on every broadcast, so the static field holds the preferences from the
            // most recent context.
            prefs = context.getSharedPreferences("data_app_flash", 0x0004);

            q_2 notification = new q_2(context, channelId);
            notification.p.icon = R.drawable.flash_2;
            notification.c("Touch for other options.");


            Intent intent_2 = new Intent(context, MainScreenActivity.class);
            ArrayList<Intent> backStack = new ArrayList<>();
            ComponentName target = new ComponentName(context, MainScreenActivity.class);
            // Always 0 here because the list is still empty. Each intent found is inserted at this
            // same index, pushing earlier ones back, so the last one found ends up first.
            int index = backStack.size();
            try {
                Intent temp = l_2.b(context, target);
                while (temp != null) {
                    backStack.add(index, temp);
                    target = temp.getComponent();
                    temp = l_2.b(context, target);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                throw new IllegalArgumentException(e);
            }
            // Attach our explicit intent at the top of the stack
            backStack.add(intent_2);
            if (backStack.isEmpty()) {
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
            }
            Intent[] intents = backStack.toArray(new Intent[0]);
            // Copied before flagging so the list entry itself is untouched. Only the root intent
            // gets the task flags, which a launch from outside an activity needs.
            intents[0] = new Intent(intents[0]).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            notification.g = b0_2.a(context,
                    0, intents, 0x8000000, null);

            notification.e(0x00000002, false);
            notification.e(0x00000010, true);
            // A missing key counts as enabled.
            if (prefs.getBoolean("flash_alert", true)) {
                notification.d(context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.is_enabled));
            } else {
                notification.d(context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.is_disabled));
            }
            if (currentapiVersion >= Build.VERSION_CODES.O) {
                if (currentapiVersion >= Build.VERSION_CODES.O) {
                    try {
                        CharSequence name = context.getString(R.string.app_name);
                        String description = context.getString(R.string.app_name);
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                        channel.setDescription(description);
                        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                        notificationManager.createNotificationChannel(channel);
                    } catch (Exception ignored) {}
                }
                notification.n = channelId;
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 100 means each broadcast replaces the earlier notification instead of
            // adding another.
            notificationManager.notify(100, notification.a());

            // A new PhoneCallEvent instance is registered on every broadcast.
            context.getApplicationContext().registerReceiver(new PhoneCallEvent(), new IntentFilter("android.intent.action.PHONE_STATE"));
            if (!ServiceUtils.isServiceRunning(NotificationService.class, context)) {
                if (FlashAlertHelper.isRepeatEnabled(context)) {
                    FlashAlertHelper.startRepeat(context);
                }
            }
        }catch (Exception e){
            Log.e("AutoStart", "onReceive failed", e);
        }
    }
}

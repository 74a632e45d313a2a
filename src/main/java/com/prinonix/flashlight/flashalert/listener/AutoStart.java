/*
 * Builds a notification whose title reflects the flash_alert preference and whose tap opens
 * MainScreenActivity above the parent activities declared for it, posts it, then sets up
 * call-state handling. On Android O and later the channel is created before notify, and the
 * builder is given the same channel id, so the two ids must stay equal. The preferences read here
 * go into the static prefs field, which is replaced on each broadcast.
 */
package com.prinonix.flashlight.flashalert.listener;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;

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
    /**
     * Used both for the builder and for the NotificationChannel; if the two differ, the
     * notification names a channel that was never created.
     */
    public String channelId = "fl_chanel_01";
    public static SharedPreferences prefs;
    @Override
    @SuppressLint("WrongConstant")
    public void onReceive(Context context, Intent intent) {
        Log.d("AutoStart", "onReceive");
        try {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            prefs = context.getSharedPreferences("data_app_flash", Context.MODE_MULTI_PROCESS);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setSmallIcon(R.drawable.flash_2);
            builder.setContentText("Touch for other options.");


            Intent mainIntent = new Intent(context, MainScreenActivity.class);
            ArrayList<Intent> backStack = new ArrayList<>();
            ComponentName target = new ComponentName(context, MainScreenActivity.class);
            // Always 0 here, so each parent found is inserted at the front. If
            // MainScreenActivity's parent is A and A's parent is B, the list becomes [B, A], and
            // after the add below [B, A, MainScreenActivity], with the root first.
            int index = backStack.size();
            try {
                Intent parent = NavUtils.getParentActivityIntent(context, target);
                // getParentActivityIntent returns null once an activity declares no parent, which
                // ends the walk.
                while (parent != null) {
                    backStack.add(index, parent);
                    target = parent.getComponent();
                    parent = NavUtils.getParentActivityIntent(context, target);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                // The outer catch receives this, so no notification is posted when the parent
                // metadata names a missing class.
                throw new IllegalArgumentException(e);
            }
            // Attach our explicit intent at the top of the stack
            backStack.add(mainIntent);
            if (backStack.isEmpty()) {
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
            }
            Intent[] intents = backStack.toArray(new Intent[0]);
            // Only the root intent gets the task flags, and it is copied into a new Intent so the
            // array entry is replaced rather than changed in place. A notification tap starts
            // outside any task, CLEAR_TASK drops an existing one, and TASK_ON_HOME sends Back from
            // the root to the home screen.
            intents[0] = new Intent(intents[0]).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across broadcasts,
            // updating its intents each time.
            builder.setContentIntent(PendingIntent.getActivities(context,
                    0, intents, PendingIntent.FLAG_UPDATE_CURRENT, null));

            builder.setOngoing(false);
            builder.setAutoCancel(true);
            // A missing key counts as enabled.
            if (prefs.getBoolean("flash_alert", true)) {
                builder.setContentTitle(context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.is_enabled));
            } else {
                builder.setContentTitle(context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.is_disabled));
            }
            if (currentapiVersion >= Build.VERSION_CODES.O) {
                if (currentapiVersion >= Build.VERSION_CODES.O) {
                    // Errors from channel creation are swallowed here, so the notification is
                    // still built and posted.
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
                builder.setChannelId(channelId);
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id of 100 replaces the earlier notification on each broadcast instead of
            // adding another.
            notificationManager.notify(100, builder.build());

            // Registered through the application context, since a manifest-declared receiver's own
            // context does not allow registerReceiver.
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

/*
 * Schedules and cancels a repeating wake-up alarm that broadcasts to AlarmRepeatReceiver, and asks
 * the system to rebind NotificationService whenever repeating starts. isRepeatEnabled is true only
 * when notification alerts are on and this package is an enabled notification listener.
 * startRepeat and cancelRepeat build the same PendingIntent, which lets cancel find the alarm that
 * start set.
 */
package helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;

import com.prinonix.flashlight.flashalert.services.AlarmRepeatReceiver;
import com.prinonix.flashlight.flashalert.services.NotificationService;

import utils.AppPreferences;

/** Keeps NotificationService bound: a repeating alarm asks AlarmRepeatReceiver to check it. */
public class FlashAlertHelper {
    public static boolean isRepeatEnabled(Context context) {
        return AppPreferences.getInstance(context).isNotificationEnabled()
                && NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static void startRepeat(Context context) {
        NotificationListenerService.requestRebind(new ComponentName(context, NotificationService.class));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires one interval after now. Inexact repeating lets the system batch
        // it, so the timing drifts. Starting again replaces the earlier alarm because the
        // PendingIntent matches.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, repeatIntent(context));
    }

    public static void cancelRepeat(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(repeatIntent(context));
    }

    private static PendingIntent repeatIntent(Context context) {
        // Request code 0 and an equal intent make every call return the same PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE meets the mutability flag
        // that newer Android versions require.
        Intent intent = new Intent(context, AlarmRepeatReceiver.class).putExtra("RepeatService", true);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

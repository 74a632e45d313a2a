/*
 * Listens for posted notifications and flashes the light when the posting package matches a stored
 * alert item, subject to ringer mode, a daily schedule window and a battery limit. onBind
 * registers the screen-off receiver and loads the static settingStore and alertItems.
 * onNotificationPosted reloads alertItems and calls triggerFlash for each match. triggerFlash
 * stops any running FlashController and starts a new one on its own thread. Screen off stops the
 * flash, and onDestroy and onTaskRemoved cancel the repeat alarm.
 */
package com.prinonix.flashlight.flashalert.services;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.prinonix.flashlight.flashalert.ui.model.ItemData;

import java.util.ArrayList;
import java.util.Calendar;

import flash.FlashController;

import helper.FlashAlertHelper;

import utils.AppPreferences;

public class NotificationService extends NotificationListenerService {
    /**
     * Watched packages, replaced in onBind and again on every posted notification.
     */
    public static ArrayList<ItemData> alertItems;
    /**
     * Set in onBind; triggerFlash dereferences it, so it relies on onBind having run successfully
     * first.
     */
    public static AppPreferences settingStore;
    /**
     * The currently running flash task, or null; it is stopped through its stopped flag, never
     * interrupted.
     */
    public FlashController flashTask;
    /**
     * On screen off, signals the current flash task to stop and drops the reference so the next
     * trigger starts fresh.
     */
    public BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("NotificationService", "Notification turn off flash by screen off!");
                if (flashTask != null) {
                    flashTask.stopped = true;
                    flashTask = null;
                }
            }
        }
    };

    @SuppressLint("WrongConstant")
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        alertItems = AppPreferences.getInstance(this.getApplicationContext()).loadAlertItems(this);

        try {
            // Screen-off-only mode ignores notifications while the screen is on. Any exception is
            // logged and the notification dropped.
            if (AppPreferences.getInstance(this).isNotificationEnabled() && (!AppPreferences.getInstance(this).isDisableScreenOn() || !((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn()) && alertItems != null && alertItems.size() != 0) {
                for (ItemData item : alertItems) {
                    // Matching ignores case; if several items share a package, triggerFlash runs
                    // once per match, each restarting the flash task.
                    if (sbn.getPackageName().equalsIgnoreCase(item.getPackageName())) {
                        triggerFlash();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("NotificationService", "notification not handled", e);
        }
    }


    public void triggerFlash() {

        int ringerMode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        boolean flashEnabled = true;
        // each quieter ringer mode also requires the checks of the louder ones
        switch (ringerMode) {
            // Example: in silent mode with silent and vibrate allowed but normal disabled, the
            // fall-through reaches the normal case and flashEnabled becomes false. Any other
            // ringer value leaves it true.
            case AudioManager.RINGER_MODE_SILENT:
                if (!settingStore.isSilentModeEnabled()) {
                    flashEnabled = false;
                    break;
                }
            case AudioManager.RINGER_MODE_VIBRATE:
                if (!settingStore.isVibrateModeEnabled()) {
                    flashEnabled = false;
                    break;
                }
            case AudioManager.RINGER_MODE_NORMAL:
                if (!settingStore.isNormalModeEnabled()) {
                    flashEnabled = false;
                    break;
                }
        }

        AppPreferences appPref = AppPreferences.getInstance(this);
        Calendar cal = Calendar.getInstance();
        // Time is encoded as HHMM, e.g. 21:05 becomes 2105, and compared with the start and end
        // settings as plain integers.
        int cur_hour = cal.get(Calendar.HOUR_OF_DAY) * 100;
        int cur_min = cal.get(Calendar.MINUTE);
        int cur_time = cur_hour + cur_min;

        int startTime = appPref.getStartTime();
        int endTime = appPref.getEndTime();
        // Example: window 2200 to 0600 makes end 3000; at 01:30, cur_time 130 is below 2200, so it
        // becomes 2530 and falls inside [2200, 3000). At 12:00 it becomes 3600, outside.
        if (endTime < startTime) {
            endTime += 2400;
        }
        if (cur_time < startTime) {
            cur_time += 2400;
        }

        // Flashing proceeds only outside the window or with the schedule off, so the window is a
        // quiet period; inside it nothing is logged.
        if (!(cur_time >= startTime && cur_time < endTime) || !appPref.isScheduleEnabled()) {
            // Flashes only if the ringer checks passed and, with the battery limit setting on,
            // the level allows it; otherwise logs below.
            if (flashEnabled) {
                // Fallback used when the battery intent can't be read or lacks level or scale.
                int batteryLevel = 50;
                try {
                    // With a null receiver this returns the sticky battery intent without
                    // registering anything; a null result throws here and is caught, leaving 50.
                    Intent batteryStatus = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    if (level != -1 && scale != -1) {
                        // Example: level 180 with scale 200 gives 90.
                        batteryLevel = (int) ((float) level / (float) scale * 100.0f);
                    }
                } catch (Exception ignored) {
                }
                // With battery mode on, must be strictly above the threshold.
                if (!settingStore.isBatteryLimitEnabled() || batteryLevel > settingStore.getBatteryThreshold()) {
                    // Stopping the previous task first keeps this service from running two flash
                    // tasks at once.
                    if (flashTask != null) {
                        flashTask.stopped = true;
                        flashTask = null;
                    }

                    int pattern = settingStore.getFlashMode();

                    settingStore.getFlashSetting();

                    // The pattern and interval come from settings; the return skips the log below.
                    flashTask = FlashController.create(this, pattern, settingStore.getFlashInterval(), false);
                    new Thread(flashTask).start();
                    return;
                }
            }
            // Reached when a ringer check failed or the battery is at or below the threshold.
            Log.d("NotificationService", "disabled because setting!");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            // Exceptions here are swallowed, so settingStore and alertItems may stay unset while
            // binding still succeeds.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenOffReceiver, filter);
            settingStore = AppPreferences.getInstance(this);
            alertItems = settingStore.loadAlertItems(this);
        } catch (Exception ignored) {
        }

        return super.onBind(intent);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    @Override
    public void onRebind(Intent intent) {
        // Re-registers the screen-off receiver on rebind but does not reload settings or alert
        // items.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Throws if the receiver was never registered; the exception is printed and teardown
            // continues.
            unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The repeat alarm is cancelled only when repeat is enabled, as in onTaskRemoved.
        if (FlashAlertHelper.isRepeatEnabled(this)) {
            FlashAlertHelper.cancelRepeat(this);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (FlashAlertHelper.isRepeatEnabled(this)) {
            FlashAlertHelper.cancelRepeat(this);
        }
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}

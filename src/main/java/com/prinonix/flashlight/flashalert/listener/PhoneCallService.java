/*
 * Started service that holds a call-state listener; PhoneCallEvent starts it on rings below API
 * 31. onCreate registers a screen-off receiver and a PhoneStateListener and reads the battery
 * level. onStartCommand promotes the service to the foreground on API 26 and later, and onDestroy
 * removes both registrations. On a ring, CallStateMonitor applies the same ringer-mode, schedule,
 * preference and battery checks as MyWorker.handleCallState and starts a FlashController on a new
 * thread.
 */
package com.prinonix.flashlight.flashalert.listener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.prinonix.flashlight.flashalert.MainScreenActivity;
import com.prinonix.flashlight.flashalert.R;

import java.util.Calendar;

import flash.FlashController;
import utils.AppPreferences;

public class PhoneCallService extends Service {

    public static final int defaultState = 0;

    public AudioManager audioManager;
    public AppPreferences settings;
    public Context context;
    /**
     * Controller started by the latest ring; the screen-off receiver and the next ring stop it and
     * clear this field.
     */
    public FlashController flashController;
    public int batteryLevel;

    // BroadcastReceiver to listen for screen off event
    public BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen is off, you can now stop blinking the flashlight.
                Log.d("PhoneCallService", "ACTION_SCREEN_OFF...-> off flash");
                if(flashController != null) {
                    flashController.stopped = true;
                    flashController = null;
                }
            }
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // Below API 26 the service stays a plain started service with no notification.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
            // Tạo Notification cho Foreground Service
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainScreenActivity.class), PendingIntent.FLAG_IMMUTABLE);

            // The channel id is the app_name string, matching the channel created below. On API 26
            // and later, a foreground notification must name an existing channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getResources().getString(R.string.app_name));
            builder.setSmallIcon(R.drawable.flash_2);
            builder.setContentTitle(getResources().getString(R.string.app_name));
            builder.setContentText("is Enabled");
            builder.setTicker("TICKER");
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();

            if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second one, so each
                // start command can run this again.
                NotificationChannel channel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("is Enabled");
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
            }

            // Bắt đầu Foreground Service
            startForeground(1, notification);
        }

        // When the system recreates the service, onStartCommand gets a null intent; this method
        // never reads the intent, so that case needs no handling.
        return START_STICKY; // Để Service được tái tạo nếu hệ thống dừng Service do thiếu tài nguyên
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    /**
     * Call-state handler registered in onCreate; it runs the same checks as
     * MyWorker.handleCallState, using this service's fields.
     */
    public class CallStateMonitor extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        try {
                            boolean check = false;
                            // check is true only when flash is enabled for the current ringer
                            // mode; other modes keep it false and block the flash.
                            switch (audioManager.getRingerMode()) {
                                case AudioManager.RINGER_MODE_SILENT:
                                    check = settings.isSilentModeEnabled();
                                    break;
                                case AudioManager.RINGER_MODE_VIBRATE:
                                    check = settings.isVibrateModeEnabled();
                                    break;
                                case AudioManager.RINGER_MODE_NORMAL:
                                    check = settings.isNormalModeEnabled();
                                    break;
                            }

                            Calendar time = Calendar.getInstance();
                            // Clock time as HHMM; 09:30 gives 930.
                            int now = (time.get(Calendar.HOUR_OF_DAY) * 100 + time.get(Calendar.MINUTE));
                            int start = settings.getStartTime();
                            int end = settings.getEndTime();
                            // Handles a window that crosses midnight. With start 2300 and end 700,
                            // end becomes 3100. At 06:00, now 600 becomes 3000, which is inside the
                            // window. When start equals end, the window is empty.
                            if (end < start) {
                                end += 2400;
                            }
                            if (now < start) {
                                now += 2400;
                            }
                            // Flash is suppressed only inside [start, end) with the schedule
                            // enabled; outside that window, or with the schedule off, the checks
                            // continue.
                            if (!(now >= start && now < end && settings.isScheduleEnabled())) {
                                if (settings.isFlashAlertEnabled()) {
                                    if (settings.preferences.getBoolean("call_phone", true)) {
                                        if (check) {
                                            // The current level, where it can be read.
                                            Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                                            if (battery != null && battery.getIntExtra("level", -1) != -1 && battery.getIntExtra("scale", -1) != -1) {
                                                // Level 80 of scale 100 gives 80. The earlier level
                                                // is kept when the battery intent or its extras are
                                                // missing.
                                                batteryLevel = (int) ((float) battery.getIntExtra("level", -1) / battery.getIntExtra("scale", -1) * 100.0f);
                                            }
                                            // With battery mode on, the level must be strictly
                                            // above the threshold.
                                            if (!settings.preferences.getBoolean("KEY_BATTERY_MODE", false) || (settings.preferences.getBoolean("KEY_BATTERY_MODE", false) && batteryLevel > settings.getBatteryThreshold())) {
                                                Log.d("PhoneCallService", "CALL_STATE_RINGING...");
                                                // Stops the previous ring's controller first so two
                                                // threads don't flash together.
                                                if (flashController != null) {
                                                    flashController.stopped = true;
                                                    flashController = null;
                                                }
                                                int flashMode = settings.getFlashMode();
                                                settings.getFlashSetting();
                                                flashController = FlashController.create(context, flashMode, 0, check);
                                                Thread th = new Thread(flashController);
                                                // A separate thread keeps the listener callback from
                                                // blocking while the flash runs.
                                                th.start();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        try {
                            // Off-hook stops the object returned by FlashController.getInstance,
                            // not this.flashController directly.
                            if (!(FlashController.getInstance(context).stopped)) {
                                FlashController.getInstance(context).stopped = true;
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Phone is idle
                        break;
                    default:
                        // Other states are only logged.
                        Log.d("PhoneCallService", "default...");
                        break;
                }
            } catch (Exception ignored) {
            }
        }

    }

    public CallStateMonitor monitor;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("PhoneCallService", "onCreate...");
        // Register the BroadcastReceiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Done before the try, so the receiver is registered even if later setup fails, and
        // onDestroy's unregister has a match. Screen-off is delivered only to receivers registered
        // at runtime.
        registerReceiver(screenOffReceiver, filter);

        // Assigned before the try, so monitor is non-null in onDestroy even when the setup below
        // fails.
        monitor = new CallStateMonitor();

        try {
            settings = AppPreferences.getInstance(this);
            // The listener uses this field for the battery query and for FlashController.create.
            context = this;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Fallback of 50 when the battery broadcast is unavailable. Each ring reads the level
            // again.
            int level = 50;
            try {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // A null receiver only returns the last sticky battery intent; if that is null,
                // getIntExtra throws and the level stays 50.
                Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
                int rawlevel = batteryStatus.getIntExtra("level", -1);
                int scale = batteryStatus.getIntExtra("scale", -1);
                if (rawlevel != -1 && scale != -1) {
                    level = (int) ((float) rawlevel / scale * 100.0f);
                }
            }catch (Exception ignored){}
            batteryLevel = level;

            Log.d("PhoneCallService", "CustomPhoneStateListener...");

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // The monitor was built on the main thread, so its callbacks arrive on the main
            // looper.
            telephonyManager.listen(monitor, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The call-state listener goes with the service, so stopped services leave none attached.
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(monitor, PhoneStateListener.LISTEN_NONE);
        // Unregister the BroadcastReceiver.
        try {
            // Throws IllegalArgumentException if the receiver isn't registered; the catch absorbs
            // it.
            unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}

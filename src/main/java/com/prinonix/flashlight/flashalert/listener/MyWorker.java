/*
 * Worker whose constructor posts setup to the main thread: it reads the battery level and
 * registers a call-state listener, a TelephonyCallback on API 31 and later or a PhoneStateListener
 * before that. Every call-state change goes to the static handleCallState. On a ring, that method
 * checks ringer mode, the schedule window, preference flags and battery, and may start a
 * FlashController on a new thread; on off-hook it stops the shared controller. doWork only
 * registers a screen-off receiver that stops the current controller, and onStopped unregisters it.
 * The public fields are written from main-thread callbacks and read by that handler.
 */
package com.prinonix.flashlight.flashalert.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

import flash.FlashController;
import utils.AppPreferences;

public class MyWorker extends Worker {

    public Context context;
    public AppPreferences settings;
    public AudioManager audioManager;
    public FlashController flashController;
    /**
     * Percent from 0 to 100. The constructor's runnable sets it to 50 when the battery broadcast
     * can't be read, and each ring refreshes it where the level is readable.
     */
    public int batteryLevel;

    public MyWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);

        context = appContext;
        settings = AppPreferences.getInstance(appContext);
        // Setup runs later on the main thread, so audioManager stays null until this runnable has
        // run; a ring handled before then throws inside handleCallState and is swallowed there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int level = 50;
                try {
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // With a null receiver this only returns the last sticky battery intent; if
                    // that is null, getIntExtra throws and the catch keeps 50.
                    Intent batteryStatus = appContext.getApplicationContext().registerReceiver(null, ifilter);
                    int rawlevel = batteryStatus.getIntExtra("level", -1);
                    int scale = batteryStatus.getIntExtra("scale", -1);
                    if (rawlevel != -1 && scale != -1) {
                        // Example: level 45 of scale 100 gives 45. Each ring reads the level
                        // again.
                        level = (int) ((float) rawlevel / scale * 100.0f);
                    }
                } catch (Exception ignored) {}
                batteryLevel = level;

                try {
                    audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Register TelephonyCallback for API 31+
                        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                        // The callback reaches this worker through WorkerCallAdapter and is
                        // invoked on the main executor.
                        telephonyManager.registerTelephonyCallback(
                                appContext.getMainExecutor(),
                                new TelephonyCallStateCallback(
                                        new WorkerCallAdapter(MyWorker.this)
                                )
                        );


                    } else {
                        // Use PhoneStateListener for older versions
                        phoneStateListener = new LegacyCallStateListener();
                        try {
                            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ignored) { }
            }
        });
    }

    // BroadcastReceiver to listen for screen off event
    public BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen is off, you can now stop blinking the flashlight.
                if(flashController != null) {
                    // Sets the controller's stopped flag and drops the reference, so the next ring
                    // builds a new controller.
                    flashController.stopped = true;
                    flashController = null;
                }
            }
        }
    };


    /**
     * Empty marker type. TelephonyCallStateCallback casts it to WorkerCallAdapter, so any other
     * implementation fails with ClassCastException on the first call-state change.
     */
    public interface CallStateCallback {
    }

    /**
     * Set only on the pre-API-31 path; null on API 31 and later.
     */
    public LegacyCallStateListener phoneStateListener ;

    public class LegacyCallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Both API paths end in the same static handler, so the ringing rules live in one
            // place.
            handleCallState(MyWorker.this, state);
        }
    }



    @Override
    public Result doWork() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // doWork only adds the screen-off receiver; ringing is handled by the listener registered
        // from the constructor.
        context.registerReceiver(screenOffReceiver, filter);
        return Result.success();
    }

    @Override
    public void onStopped() {
        // Called when the work is cancelled, perform any cleanup here.
        super.onStopped();
        // Unregister the BroadcastReceiver to avoid memory leaks.
        try {
            // Throws IllegalArgumentException when the receiver was never registered, for example
            // if doWork did not run; the catch absorbs it.
            context.unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Static, so both the TelephonyCallback and PhoneStateListener paths can pass in the worker
     * whose fields it reads and updates. Every failure is swallowed, so a missing manager or
     * setting just means no flash.
     */
    public static void handleCallState(MyWorker worker, int state) {
        try {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        boolean check = false;
                        // check ends true only when flash is enabled for the current ringer mode.
                        // Any other mode leaves it false, which also blocks the flash below.
                        switch (worker.audioManager.getRingerMode()) {
                            case AudioManager.RINGER_MODE_SILENT:
                                check = worker.settings.isSilentModeEnabled();
                                break;
                            case AudioManager.RINGER_MODE_VIBRATE:
                                check = worker.settings.isVibrateModeEnabled();
                                break;
                            case AudioManager.RINGER_MODE_NORMAL:
                                check = worker.settings.isNormalModeEnabled();
                                break;
                        }
                        Calendar time = Calendar.getInstance();
                        // Clock time as HHMM; for example, 14:05 gives 1405.
                        int now = (time.get(Calendar.HOUR_OF_DAY) * 100 + time.get(Calendar.MINUTE));
                        int start = worker.settings.getStartTime();
                        int end = worker.settings.getEndTime();
                        // Handles a window that crosses midnight. With start 2200 and end 600, end
                        // becomes 3000. At 01:30, now 130 becomes 2530, which is inside the window.
                        // When start equals end, the window is empty.
                        if (end < start) {
                            end += 2400;
                        }
                        if (now < start) {
                            now += 2400;
                        }
                        // Flash is skipped only when the schedule is enabled and now lies in
                        // [start, end). With the schedule off, the time doesn't matter.
                        if (!(now >= start && now < end && worker.settings.isScheduleEnabled())) {
                            if (worker.settings.isFlashAlertEnabled()) {
                                if (worker.settings.preferences.getBoolean("call_phone", true)) {
                                    if (check) {
                                        // The current level, where it can be read.
                                        Intent battery = worker.context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                                        if (battery != null && battery.getIntExtra("level", -1) != -1 && battery.getIntExtra("scale", -1) != -1) {
                                            // Leaves the earlier value when the battery intent or
                                            // its extras are missing.
                                            worker.batteryLevel = (int) ((float) battery.getIntExtra("level", -1) / battery.getIntExtra("scale", -1) * 100.0f);
                                        }
                                        // Passes whenever KEY_BATTERY_MODE is off. When it is on,
                                        // the level must exceed the threshold, so a threshold of
                                        // 20 with a level of 20 gives no flash.
                                        if (!worker.settings.preferences.getBoolean("KEY_BATTERY_MODE", false) || (worker.settings.preferences.getBoolean("KEY_BATTERY_MODE", false) && worker.batteryLevel > worker.settings.getBatteryThreshold())) {
                                            Log.d("MyWorker", "CALL_STATE_RINGING...");
                                            // Stops the controller from an earlier ring before
                                            // replacing it, so two controllers don't run at once.
                                            if (worker.flashController != null) {
                                                worker.flashController.stopped = true;
                                                worker.flashController = null;
                                            }
                                            int flashMode = worker.settings.getFlashMode();
                                            worker.settings.getFlashSetting();
                                            worker.flashController = FlashController.create(worker.context, flashMode, 0, check);
                                            // The controller runs on its own thread, so the
                                            // call-state callback returns at once.
                                            Thread th = new Thread(worker.flashController);
                                            th.start();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try {
                        // Off-hook stops the object returned by FlashController.getInstance, not
                        // worker.flashController directly.
                        if (!(FlashController.getInstance(worker.context).stopped)) {
                            FlashController.getInstance(worker.context).stopped = true;
                        }
                    } catch (Exception ignored) {}
                    break;
                // Idle changes nothing here; a running controller is left as it is.
                case TelephonyManager.CALL_STATE_IDLE:
                    // Phone is idle
                    break;
            }
        }catch (Exception ignored){}
    }


    public class TelephonyCallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        public CallStateCallback callback;

        public TelephonyCallStateCallback(CallStateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onCallStateChanged(int state) {
            // Cast back to WorkerCallAdapter to reach the worker.
            handleCallState(((WorkerCallAdapter) callback).worker, state);
        }
    }





}

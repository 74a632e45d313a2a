/*
 * Tests the incoming-call flash path on the emulated phone. A ringing broadcast makes the app
 * enqueue work tagged WORKER_TAG, which registers a TelephonyCallback; call-state changes on the
 * shadow TelephonyManager then start or stop a FlashController, whose blinking is seen through the
 * torch. The rules covered are the ringer-mode switches, the schedule window, the call switch and
 * the battery limit, all read from AppPreferences. WorkManager and androidx.startup singletons are
 * cleared around each test, and setting up InitializationProvider makes WorkManager initialize for
 * the current application.
 */
package com.prinonix.flashlight.flashalert;

import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static utils.AppPreferences.*;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.prinonix.flashlight.flashalert.listener.PhoneCallEvent;
import com.prinonix.flashlight.flashalert.listener.PhoneCallService;
import com.prinonix.flashlight.flashalert.services.AlarmRepeatReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;


import flash.FlashController;
import utils.AppPreferences;

public class CallAlertTest extends AppTestBase {
    private AppPreferences prefs;
    private ShadowTelephonyManager phone;

    @Before
    public void setUpCallAlerts() throws Exception {
        // Also run before each test, so a WorkManager left bound to an earlier test's application
        // is dropped before the provider initializes a new one.
        resetWorkManager();
        Robolectric.setupContentProvider(InitializationProvider.class); // as the app's process start does
        prefs = AppPreferences.getInstance(app);
        prefs.putBoolean(true, "call_phone");
        // Speed 1 is what the first test sees as a 100 ms on time; HomeTest shows slider value 3
        // saved as 300 ms.
        prefs.putInt(1, "KEY_SW_SPEED");
        phone = shadowOf(app.getSystemService(TelephonyManager.class));
    }

    @After
    public void resetWorkManager() throws Exception {
        // setDelegate(null) drops any delegate, and the two fields are nulled by reflection so
        // WorkManager.getInstance and the startup provider build fresh instances.
        WorkManagerImpl.setDelegate(null);
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[] {
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"), AppInitializer.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private void sendPhoneState(String state) {
        // The intent carries only EXTRA_STATE; the receiver's work runs when the main looper is
        // idled.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    private void setBattery(int level) {
        // Sticky, so any later read of the battery intent gets the newest level. With scale 100,
        // level is the percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
    }

    /** A ringing broadcast runs MyWorker through WorkManager; it registers its TelephonyCallback. */
    private void startWorker() throws Exception {
        sendPhoneState(TelephonyManager.EXTRA_STATE_RINGING);
        WorkManager work = WorkManager.getInstance(app);
        // The callback is waited for first, and then the work state.
        await(5000, () -> phone.getLastTelephonyCallback() != null);
        // Up to 250 rounds of 20 ms, about 5 s. get(0) takes the first work with the tag, and each
        // test calls startWorker at most once.
        for (int i = 0; work.getWorkInfosByTag("WORKER_TAG").get().get(0).getState() != WorkInfo.State.SUCCEEDED; i++) {
            assertTrue(i < 250);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(); // WorkManager starts the worker on the main thread
        }
    }

    private void awaitBlinking() throws Exception {
        // On, off, on again: a lit torch alone could be a steady light, and the off step shows it
        // blinks.
        await(2000, this::torch);
        await(2000, () -> !torch());
        await(2000, this::torch);
    }

    private void awaitStopped() throws Exception {
        // Both conditions are needed, because stopped can be set before the loop has switched the
        // torch off.
        await(2000, () -> FlashController.instance.stopped && !torch());
    }

    @Test
    public void ringingFlashesThroughWorkerUntilAnsweredIdleOrScreenOff() throws Exception {
        // The flash type is stored as JSON; id 2 is the type HomeTest's dialog labels Rhythm.
        prefs.putString("{\"id\":2}", "KEY_FLASH_TYPE");
        phone.setCallState(CALL_STATE_RINGING);
        startWorker();
        awaitBlinking();
        assertEquals(100, FlashController.instance.onDuration);
        assertEquals(2, FlashController.flashSetting);
        // Off-hook goes only through the telephony callback, with no broadcast, and ends the
        // flash.
        phone.setCallState(CALL_STATE_OFFHOOK);
        awaitStopped();
        phone.setCallState(CALL_STATE_RINGING);
        awaitBlinking();
        // Idle is sent as a broadcast instead, so both paths are shown to stop the flash.
        sendPhoneState(TelephonyManager.EXTRA_STATE_IDLE);
        awaitStopped();
        phone.setCallState(CALL_STATE_RINGING);
        awaitBlinking();
        // Screen off stops the flash as well, with the call still ringing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitStopped();
    }

    /** Whether a ringing call starts a flash now. */
    private boolean rings() throws Exception {
        // The earlier controller is stopped and dropped, so a null instance after the ring means
        // no flash was started.
        if (FlashController.instance != null) {
            FlashController.instance.stopped = true;
            FlashController.instance = null;
        }
        phone.setCallState(CALL_STATE_RINGING);
        // The instance is read right after setCallState, so the test relies on the callback
        // creating the controller during that call.
        if (FlashController.instance == null) {
            return false;
        }
        await(2000, () -> !FlashController.instance.stopped); // running, so that the next stop holds
        return true;
    }

    /** Rings with the schedule on from the time minutes a to minutes b from now. */
    private boolean ringsInWindow(int a, int b) throws Exception {
        // Example: at 10:00, ringsInWindow(60, 120) saves 1100 and 1200.
        prefs.putInt(hhmm(a), KEY_START_TIME);
        prefs.putInt(hhmm(b), KEY_END_TIME);
        return rings();
    }

    @Test
    public void ringingRules() throws Exception {
        setBattery(30);
        startWorker();
        AudioManager audio = app.getSystemService(AudioManager.class);
        String[] switches = {KEY_SILENT_MODE, KEY_VIBRATE_MODE, KEY_NORMAL_MODE};
        // The ringer modes run 0 silent, 1 vibrate, 2 normal, the same order as switches, so
        // switches[mode] is the current mode's switch.
        for (int mode = AudioManager.RINGER_MODE_SILENT; mode <= AudioManager.RINGER_MODE_NORMAL; mode++) {
            audio.setRingerMode(mode);
            for (int i = 0; i < 3; i++) {
                // Every switch but the current mode's is on, so the false that follows shows only
                // the current mode's switch is read.
                prefs.putBoolean(i != mode, switches[i]);
            }
            assertFalse(rings());
            prefs.putBoolean(true, switches[mode]);
            assertTrue(rings());
        }
        prefs.putBoolean(true, KEY_SCHEDULE);
        // The schedule window is a time without flashes: a window one to two hours ahead rings,
        // and the next one, which covers now, does not.
        assertTrue(ringsInWindow(60, 120));
        assertFalse(ringsInWindow(-1, 60));
        assertFalse(ringsInWindow(3, 2)); // crosses midnight: all day but the minute from now + 2
        prefs.putBoolean(false, KEY_SCHEDULE);
        prefs.putBoolean(false, "call_phone");
        // With the call switch off, there is no flash even though every other rule passes.
        assertFalse(rings());
        prefs.putBoolean(true, "call_phone");
        prefs.putBoolean(true, KEY_BATTERY_MODE);
        prefs.putInt(30, KEY_BATTERY_THRESHOLD);
        // With the battery at 30, threshold 30 blocks and 29 allows, so flashing needs the level
        // strictly above the threshold.
        assertFalse(rings());
        prefs.putInt(29, KEY_BATTERY_THRESHOLD);
        assertTrue(rings());
        setBattery(20);
        assertFalse(rings()); // the level at the ring counts, not the one when the worker started
    }

    @Test
    public void phoneCallServiceNotifiesAndFlashesWhileRinging() throws Exception {
        // The service is created and started with flags 0 and start id 1, after which it must have
        // a foreground notification.
        ServiceController<PhoneCallService> service = Robolectric.buildService(PhoneCallService.class).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        String appName = app.getString(R.string.app_name);
        // The foreground notification's channel is named after the app.
        assertEquals(appName, app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()).getName());
        assertEquals("is Enabled", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("TICKER", shown.tickerText.toString());
        phone.setCallState(CALL_STATE_RINGING);
        awaitBlinking();
        phone.setCallState(CALL_STATE_OFFHOOK);
        awaitStopped();
        prefs.putBoolean(true, KEY_BATTERY_MODE);
        prefs.putInt(29, KEY_BATTERY_THRESHOLD);
        setBattery(20);
        assertFalse(rings()); // read at the ring; at create there was no level (50)
        service.destroy();
        // Battery mode is turned off before the last ring, so its false cannot come from the
        // battery limit.
        prefs.putBoolean(false, KEY_BATTERY_MODE);
        assertFalse(rings()); // the call-state listener went with the service
    }

    @Test
    public void bootNotifiesRegistersCallsAndStartsNotificationAlerts() throws Exception {
        prefs.putBoolean(true, KEY_NOTIFICATION);
        grantListenerAccess();
        // Idling delivers the boot broadcast before anything is asserted.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The boot path posts its notification with id 100 on channel fl_chanel_01.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        assertEquals("fl_chanel_01", shown.getChannelId());
        assertEquals("Flash Alert is enabled", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending its content intent starts MainScreenActivity, which the shadow application
        // records.
        shown.contentIntent.send();
        assertEquals(MainScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exactly two PhoneCallEvent receivers are registered after boot.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof PhoneCallEvent).count());
        // The next scheduled alarm's PendingIntent targets AlarmRepeatReceiver with RepeatService
        // set to true.
        Intent repeat = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmRepeatReceiver.class.getName(), repeat.getComponent().getClassName());
        assertTrue(repeat.getBooleanExtra("RepeatService", false));
    }
}

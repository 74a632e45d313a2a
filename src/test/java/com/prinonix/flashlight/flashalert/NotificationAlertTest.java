/*
 * Robolectric tests of NotificationService and the receivers that keep it bound. The @Before setup
 * turns alerts on and grants listener access; chooseChatAndBind then picks the chat app through
 * SelectAppActivity's list and binds the service, so it must run before post, which reads
 * listener. post feeds one notification and reports whether it started a FlashController, alarm
 * reads the next scheduled alarm's intent, and restarts sends broadcasts and returns the rebind
 * request count, which adds up over a whole test.
 */
package com.prinonix.flashlight.flashalert;

import static org.junit.Assert.*;
import static android.media.AudioManager.*;
import static org.robolectric.Shadows.shadowOf;
import static utils.AppPreferences.*;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.os.*;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.*;

import com.prinonix.flashlight.flashalert.services.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.util.*;

import flash.FlashController;
import helper.FlashAlertHelper;
import utils.AppPreferences;

/** Notification alerts on with listener access; flashes of 100 ms, 2 cycles. */
public class NotificationAlertTest extends AppTestBase {
    private static final String CHAT = "com.example.chat";
    private AppPreferences prefs;
    private ServiceController<NotificationService> listener;

    @Before
    public void alertsOnWithAccess() {
        prefs = AppPreferences.getInstance(app);
        prefs.setNotificationEnabled(true);
        // Speed 1 is what gives the 100 ms onDuration that the first test asserts.
        prefs.putInt(1, "KEY_SW_SPEED");
        // Two cycles: a flash stops with position 2, as the first test awaits.
        prefs.putInt(2, KEY_FLASH_COUNT);
        grantListenerAccess();
    }

    private void chooseChatAndBind() throws Exception {
        ComponentName chat = new ComponentName(CHAT, CHAT + ".Main");
        addLauncherApp(chat);
        // The list is the first child of the content view and its adapter holds strings; clicking
        // the row equal to the class name com.example.chat.Main chooses the chat app.
        ListView list = (ListView) ((ViewGroup) start(SelectAppActivity.class, null).findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(((ArrayAdapter) list.getAdapter()).getPosition(chat.getClassName()));
        listener = Robolectric.buildService(NotificationService.class).create().bind();
    }

    /** True when pkg's notification starts a flash. */
    private boolean post(String pkg) {
        // Cleared first so a controller left from an earlier post cannot count as a new flash.
        listener.get().flashTask = null;
        listener.get().onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0));
        return listener.get().flashTask != null;
    }

    private Intent alarm() {
        // peekNextScheduledAlarm gives null when nothing is scheduled, which the last test asserts
        // after each cancel.
        var next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        return next == null ? null : shadowOf(next.operation).getSavedIntent();
    }

    /** The rebind requests after the broadcasts. */
    private int restarts(Intent... broadcasts) {
        for (Intent intent : broadcasts) {
            app.sendBroadcast(intent);
        }
        // Idling lets the queued receivers run before the count is read.
        ShadowLooper.idleMainLooper();
        // The count is never reset inside a test, so callers assert running totals such as 4 and
        // then 6.
        return ShadowNotificationListenerService.getRebindRequestCount();
    }

    @Test
    public void chosenAppsNotificationBlinksUntilDoneOrScreenOff() throws Exception {
        chooseChatAndBind();
        assertFalse(post("other"));
        assertTrue(post(CHAT));
        FlashController flash = listener.get().flashTask;
        assertEquals(100, flash.onDuration);
        await(2000, this::torch);
        await(2000, () -> flash.stopped && flash.position == 2 && !torch());
        // From here only the screen-off broadcast ends the blinking.
        prefs.putInt(0, KEY_FLASH_COUNT); // until stopped
        post(CHAT);
        await(2000, this::torch);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(2000, () -> flash.stopped && !torch());
    }

    private boolean ring(int mode) {
        app.getSystemService(AudioManager.class).setRingerMode(mode);
        return post(CHAT);
    }

    @Test
    public void ringerRulesAsWritten() throws Exception {
        chooseChatAndBind();
        assertTrue(ring(RINGER_MODE_SILENT));
        prefs.putBoolean(false, KEY_NORMAL_MODE);
        assertFalse(ring(RINGER_MODE_SILENT)); // a quieter mode also needs the louder ones
        assertFalse(ring(RINGER_MODE_NORMAL));
        prefs.putBoolean(true, KEY_NORMAL_MODE);
        prefs.putBoolean(false, KEY_SILENT_MODE);
        assertTrue(ring(RINGER_MODE_VIBRATE));
        assertFalse(ring(RINGER_MODE_SILENT));
        // With vibrate off a vibrate ring is refused, yet normal ringing still flashes, since it
        // needs only KEY_NORMAL_MODE.
        prefs.putBoolean(false, KEY_VIBRATE_MODE);
        assertFalse(ring(RINGER_MODE_VIBRATE));
        assertTrue(ring(RINGER_MODE_NORMAL));
    }

    @Test
    public void screenScheduleAndBatteryRules() throws Exception {
        chooseChatAndBind();
        prefs.putBoolean(true, "DisableScreenOn");
        var power = shadowOf(app.getSystemService(PowerManager.class));
        // With DisableScreenOn set, an interactive screen refuses the flash and a non-interactive
        // one allows it.
        power.setIsInteractive(true);
        assertFalse(post(CHAT));
        power.setIsInteractive(false);
        assertTrue(post(CHAT));
        prefs.putInt(hhmm(-60), KEY_START_TIME);
        prefs.putInt(hhmm(60), KEY_END_TIME);
        assertTrue(post(CHAT));
        // With the schedule on, a time inside the hhmm(-60) to hhmm(60) window refuses the flash;
        // moving the start to hhmm(30) allows it again.
        prefs.putBoolean(true, KEY_SCHEDULE);
        assertFalse(post(CHAT));
        prefs.putInt(hhmm(30), KEY_START_TIME);
        assertTrue(post(CHAT));
        // Level 10 of scale 50 is 20 %.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertTrue(post(CHAT)); // battery mode off: any level
        prefs.putBoolean(true, KEY_BATTERY_MODE);
        assertFalse(post(CHAT)); // 20 % is not above the threshold of 20
        // 20 % is above 19, so the flash is allowed.
        prefs.putInt(19, KEY_BATTERY_THRESHOLD);
        assertTrue(post(CHAT));
    }

    @Test
    public void homeAndBootStartTheRepeat() {
        launch();
        // Launching gives one rebind request and schedules an alarm for AlarmRepeatReceiver
        // carrying RepeatService true; a boot broadcast adds a second request.
        assertEquals(1, restarts());
        assertEquals(AlarmRepeatReceiver.class.getName(), alarm().getComponent().getClassName());
        assertTrue(alarm().getBooleanExtra("RepeatService", false));
        assertEquals(2, restarts(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    @Test
    public void receiversRestartOnlyWhileListenerDownAndRepeatOn() {
        FlashAlertHelper.startRepeat(app);
        Intent[] all = {alarm(), new Intent(Intent.ACTION_USER_PRESENT), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)};
        prefs.putBoolean(true, "flash_alert");
        // One request comes from startRepeat and one from each of the three broadcasts.
        assertEquals(1 + 3, restarts(all));
        var running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationService.class);
        var services = shadowOf(app.getSystemService(ActivityManager.class));
        services.setServices(List.of(running));
        // With NotificationService listed as running, no broadcast asks for a rebind.
        assertEquals(4, restarts(all));
        services.setServices(List.of());
        prefs.setNotificationEnabled(false);
        // With notifications disabled the total also stays at 4.
        assertEquals(4, restarts(all));
        prefs.setNotificationEnabled(true);
        prefs.putBoolean(false, "flash_alert");
        assertEquals(4 + 2, restarts(all)); // the alarm's needs flash_alert
    }

    @Test
    public void listenerDestroyOrTaskRemovalCancelsTheAlarm() {
        listener = Robolectric.buildService(NotificationService.class).create().bind();
        FlashAlertHelper.startRepeat(app);
        // Both task removal and destroy must cancel the alarm that startRepeat scheduled.
        listener.get().onTaskRemoved(null);
        assertNull(alarm());
        FlashAlertHelper.startRepeat(app);
        listener.destroy();
        assertNull(alarm());
    }
}

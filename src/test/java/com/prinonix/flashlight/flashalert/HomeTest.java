/*
 * Tests the home screen's alert rows, speed slider, flash-type dialog and test flash, and the
 * settings screens it opens, checking each change both in the views and in what AppPreferences
 * returns. Several tests relaunch or restart a screen to show that a value was saved and not only
 * shown. Rows that need access ask for it first: the call row requests READ_PHONE_STATE with code
 * 124, the notification row opens the listener settings screen, and the row's switch and
 * preference change only after the grant.
 */
package com.prinonix.flashlight.flashalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.prinonix.flashlight.flashalert.listener.PhoneCallEvent;
import com.prinonix.flashlight.flashalert.services.NotificationService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import flash.FlashController;
import utils.AppPreferences;

public class HomeTest extends AppTestBase {
    private boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AppPreferences settings() {
        return AppPreferences.getInstance(app);
    }

    /** Listener access as HomeFragment checks it: granted, and NotificationService runs. */
    private void grantAccessWithService() {
        // Both are needed: the secure setting naming NotificationService, and ActivityManager
        // listing it as running. The running entry matches by class name, as
        // ServiceUtils.isServiceRunning compares.
        grantListenerAccess();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
    }

    @Test
    public void callRowAsksForPhoneStateThenFlips() {
        activity = launch();
        tap(R.id.rlIncomingCall);
        // Before the grant, the tap only asks with code 124 and saves nothing.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(settings().preferences.getBoolean("call_phone", false));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(124, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(settings().preferences.getBoolean("call_phone", false) && checked(R.id.swInComingCall));
        // Alpha 1 marks the row as on and 0.6 as off.
        assertEquals(1f, activity.findViewById(R.id.rlIncomingCall).getAlpha(), 0f);
        // With notification alerts off by default, isFlashAlertEnabled here follows the call
        // switch.
        assertTrue(settings().isFlashAlertEnabled());
        tap(R.id.rlIncomingCall);
        assertFalse(settings().preferences.getBoolean("call_phone", true) || checked(R.id.swInComingCall));
        assertEquals(0.6f, activity.findViewById(R.id.rlIncomingCall).getAlpha(), 0f);
        assertFalse(settings().isFlashAlertEnabled());
        java.util.function.LongSupplier callReceivers = () -> shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof PhoneCallEvent).count();
        // The PhoneCallEvent count is taken before and after recreate and must be equal.
        long before = callReceivers.getAsLong();
        started.get(0).recreate();
        assertEquals(before, callReceivers.getAsLong()); // Home's receiver goes with its view
    }

    @Test
    public void notificationRowOpensListenerSettingsThenFlips() {
        activity = launch();
        tap(R.id.rlNotification);
        // The row starts the listener settings screen for a result, and access is checked again
        // when that result comes back.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", asked.getAction());
        grantAccessWithService();
        // RESULT_OK is delivered after access is granted, so the row turns on.
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, null);
        assertTrue(settings().isNotificationEnabled() && checked(R.id.swNotification));
        assertTrue(settings().isFlashAlertEnabled());
        tap(R.id.rlNotification);
        assertFalse(settings().isNotificationEnabled() || checked(R.id.swNotification));
    }

    @Test
    public void disableRowFlipsScreenOffOnly() {
        activity = launch();
        tap(R.id.rlDisableWhenUsePhone);
        assertTrue(settings().isDisableScreenOn() && checked(R.id.swDisableWhenUsePhone));
        tap(R.id.rlDisableWhenUsePhone);
        assertFalse(settings().isDisableScreenOn() || checked(R.id.swDisableWhenUsePhone));
    }

    @Test
    public void speedIsSavedShownAndStopsTheTestFlash() throws Exception {
        activity = launch();
        tap(R.id.tvTest);
        await(2000, this::torch);
        ((Slider) activity.findViewById(R.id.swSpeed)).setValue(3f);
        assertEquals("300 ms", text(R.id.tvSpeedDetail));
        assertEquals(300, settings().getFlashMode());
        await(2000, () -> FlashController.instance.stopped && !torch());
        // A new launch reads the saved speed back into both the label and the slider.
        activity = launch();
        assertEquals("300 ms", text(R.id.tvSpeedDetail));
        assertEquals(3f, ((Slider) activity.findViewById(R.id.swSpeed)).getValue(), 0f);
    }

    @Test
    public void flashTypeDialogSavesAndShowsTheChoice() {
        activity = launch();
        tap(R.id.rlFlashType);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.rvMode);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals("[Continuous, Rhythm]", texts(rows).toString());
        rows.getChildAt(1).performClick();
        dialog.findViewById(R.id.cardOk).performClick();
        assertFalse(dialog.isShowing());
        // Row 1, Rhythm, is saved as flash setting 2.
        assertEquals(2, settings().getFlashSetting());
        assertEquals("Rhythm", text(R.id.tvType));
        activity = launch();
        assertEquals("Rhythm", text(R.id.tvType));
    }

    @Test
    public void testFlashBlinksAndStopsThenAsksForRating() throws Exception {
        activity = launch();
        tap(R.id.tvTest);
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        await(2000, this::torch);
        await(2000, () -> !torch());
        tap(R.id.tvTest);
        await(2000, () -> FlashController.instance.stopped);
        // The second tap ends the test flash, and a rating dialog is then the latest dialog.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button saves false under show_rate_dialog_again in the default shared
        // preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_rate_dialog_again", true));
        tap(R.id.tvTest);
        await(2000, () -> !FlashController.instance.stopped);
        tap(R.id.tvStop);
        assertTrue(FlashController.instance.stopped);
        // tvStop stops the flash at once, and the latest dialog is still the earlier one, so no
        // new rating dialog was shown.
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsScreensSaveWhatTheAlertsRead() throws Exception {
        activity = launch();
        tap(R.id.flashSettings);
        FlashSettingActivity flash = start(FlashSettingActivity.class, shadowOf(activity).getNextStartedActivity());
        ((CompoundButton) flash.findViewById(R.id.swSilent)).toggle();
        assertFalse(settings().isSilentModeEnabled());
        flash = start(FlashSettingActivity.class, new Intent(app, FlashSettingActivity.class));
        assertFalse(((CompoundButton) flash.findViewById(R.id.swSilent)).isChecked());

        tap(R.id.advancedSetting);
        AdvancedSettingActivity advanced = start(AdvancedSettingActivity.class, shadowOf(activity).getNextStartedActivity());
        ((CompoundButton) advanced.findViewById(R.id.swSchedule)).toggle();
        ((CompoundButton) advanced.findViewById(R.id.swBattery)).toggle();
        ((SeekBar) advanced.findViewById(R.id.sbBattery)).setProgress(35);
        advanced.findViewById(R.id.tvStart).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:30 is saved as HHMM 730, the same form hhmm() builds, and shown as 07:30.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(settings().isScheduleEnabled() && settings().isBatteryLimitEnabled());
        assertEquals(35, settings().getBatteryThreshold());
        assertEquals(730, settings().getStartTime());
        advanced = start(AdvancedSettingActivity.class, new Intent(app, AdvancedSettingActivity.class));
        assertEquals("07:30", ((TextView) advanced.findViewById(R.id.tvStart)).getText().toString());
        assertEquals(35, ((SeekBar) advanced.findViewById(R.id.sbBattery)).getProgress());

        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
        addLauncherApp(chat);
        grantAccessWithService();
        tap(R.id.selectApp);
        // Opening app selection with access granted also turned notification alerts on.
        assertTrue(settings().isFlashAlertEnabled()); // it turned notification alerts on
        SelectAppActivity select = start(SelectAppActivity.class, shadowOf(activity).getNextStartedActivity());
        ListView apps = (ListView) ((android.view.ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        int row = 0;
        while (!((String) apps.getItemAtPosition(row)).contains("chat")) {
            row++;
        }
        // Clicking the row saves that package as the first alert item, and a new selection screen
        // shows the same row checked.
        apps.performItemClick(null, row, row);
        assertEquals("com.example.chat", settings().loadAlertItems(app).get(0).getPackageName());
        select = start(SelectAppActivity.class, new Intent(app, SelectAppActivity.class));
        apps = (ListView) ((android.view.ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(apps.isItemChecked(row));
    }

    @Test
    public void preferenceDefaults() {
        AppPreferences settings = settings();
        // On a cleared store, all three ringer switches are on; schedule, battery limit and
        // notifications are off; speed is 500 ms; flash type is 1; and no apps are selected.
        assertTrue(settings.isNormalModeEnabled() && settings.isVibrateModeEnabled() && settings.isSilentModeEnabled());
        assertFalse(settings.isScheduleEnabled() || settings.isBatteryLimitEnabled() || settings.isNotificationEnabled());
        assertTrue(settings.isFlashAlertEnabled());
        assertEquals(500, settings.getFlashMode());
        assertEquals(1, settings.getFlashSetting());
        assertTrue(settings.loadAlertItems(app).isEmpty());
        assertNotEquals(settings.getStartTime(), settings.getEndTime());
    }
}

/*
 * Tests the Flashlight screen as a user reaches it from the drawer: the torch button in Torch, SOS
 * and Music modes, the mode picker, the screen light, the camera button and the home-screen
 * shortcut. Modes are saved as JSON ids in KEY_FLASHLIGHT_MODE before the screen opens; 2 is SOS
 * and 3 is Music. Permission flows read the request code the activity asked with, grant through
 * the shadow application, and then call onRequestPermissionsResult with that code. The torch state
 * is read from the emulated camera "0".
 */
package com.prinonix.flashlight.flashalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import flash.FlashController;

public class FlashlightTest extends AppTestBase {
    /** Opens the Flashlight screen through the drawer, as a user does. */
    private void openFlashlight() {
        activity = launch();
        NavigationView navigation = activity.findViewById(R.id.navigation);
        // performIdentifierAction runs the drawer item's handler, and idling runs what that
        // handler posted.
        navigation.getMenu().performIdentifierAction(R.id.nav_flashlight, 0);
        ShadowLooper.idleMainLooper();
    }

    private int buttonImage() {
        // These tests tell the on and off images apart by the resource each drawable was created
        // from.
        return shadowOf(((ImageView) activity.findViewById(R.id.ivOnOff)).getDrawable()).getCreatedFromResId();
    }

    private void saveMode(int id) {
        utils.AppPreferences.getInstance(app).putString("{\"id\":" + id + "}", "KEY_FLASHLIGHT_MODE");
    }

    @Test
    public void torchModeTurnsOnThenOffWithInterstitial() {
        openFlashlight();
        tap(R.id.ivOnOff);
        assertTrue(torch());
        assertEquals(R.drawable.ic_light_on, buttonImage());
        assertEquals(R.drawable.bg_button_flashlight_on,
                shadowOf(activity.findViewById(R.id.llCamera_in).getBackground()).getCreatedFromResId());
        // Turning the torch on also starts the vibrator.
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        tap(R.id.ivOnOff);
        assertFalse(torch());
        assertEquals(R.drawable.ic_light_off, buttonImage());
        // Turning off goes through the interstitial path, seen only as a log line under the
        // AdsHelper tag.
        assertTrue(ShadowLog.getLogsForTag("AdsHelper").stream().anyMatch(l -> l.msg.contains("interstitial")));
    }

    @Test
    public void sosBlinksTenCyclesAndStopsOnTap() throws Exception {
        saveMode(2);
        openFlashlight();
        tap(R.id.ivOnOff);
        // Kept across taps, because the later tap that turns it on again is expected to rerun this
        // same controller.
        FlashController sos = FlashController.instance;
        await(2000, this::torch);
        await(2000, () -> !torch());
        tap(R.id.ivOnOff);
        await(2000, () -> sos.stopped && !torch());
        boolean[] called = {false};
        tap(R.id.ivOnOff);
        sos.onStopListener = () -> called[0] = true;
        // The listener is set after the tap, and waiting for !stopped confirms the new run began.
        await(2000, () -> !sos.stopped);
        Thread.sleep(9000);
        assertFalse(sos.stopped);
        // After 9 s the run has not ended; within 5 s more it stops on its own and calls the
        // listener, without a tap.
        await(5000, () -> sos.stopped && called[0]);
        assertFalse(torch());
    }

    @Test
    public void musicAsksForMicrophoneThenFollowsSound() throws Exception {
        saveMode(3);
        openFlashlight();
        tap(R.id.ivOnOff);
        // Without RECORD_AUDIO, the tap only asks with request code 126, and the button stays off.
        assertEquals(126, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(R.drawable.ic_light_off, buttonImage());
        short[] level = {8000};
        // level[0] stays writable from the test, so the loud and quiet phases below are switched
        // by changing it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, level[0]);
                return size;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting first and then delivering the result starts music mode, as the answer to the
        // real permission dialog would.
        activity.onRequestPermissionsResult(126, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(2000, this::torch);
        assertEquals(R.drawable.ic_light_on, buttonImage());
        level[0] = 0;
        await(2000, () -> !torch());
        level[0] = 8000;
        await(2000, this::torch);
        tap(R.id.ivOnOff);
        // 200 ms gives the sound thread several of its 50 ms rounds before the torch is checked.
        Thread.sleep(200);
        assertFalse(torch());
        // recreate() builds a new MainScreenActivity, and tapping in it must start music mode
        // again.
        activity = (MainScreenActivity) started.get(0).recreate().get();
        tap(R.id.ivOnOff);
        await(2000, this::torch);
        assertSame(activity, FlashController.context); // music mode works through the new screen
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void modePickerSavesAndAppliesTheChosenMode() throws Exception {
        openFlashlight();
        tap(R.id.ivOnOff);
        tap(R.id.selectMode);
        assertFalse(torch());
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.rvMode);
        // Measuring and laying out the list creates the row views that getChildAt and texts()
        // read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals("[Torch, SOS, Music]", texts(rows).toString());
        // Torch, row 0, is the checked mode by default.
        assertTrue(((android.widget.RadioButton) rows.getChildAt(0).findViewById(R.id.rbItem)).isChecked());
        // Row 1 is SOS, saved with id 2, as the next check reads.
        rows.getChildAt(1).performClick();
        dialog.findViewById(R.id.cardOk).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(utils.AppPreferences.getInstance(app).preferences.getString("KEY_FLASHLIGHT_MODE", "").contains("\"id\":2"));
        assertEquals("SOS", ((TextView) activity.findViewById(R.id.tvMode)).getText().toString());
        await(2000, () -> !FlashController.instance.stopped && torch()); // SOS runs on its own thread
    }

    @Test
    public void screenLightIsWhiteAtFullBrightness() {
        openFlashlight();
        tap(R.id.llScreen);
        Intent next = shadowOf(activity).getNextStartedActivity();
        ScreenActivity screen = start(ScreenActivity.class, next);
        // 1f is full brightness in the window's layout parameters.
        assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0f);
        View light = ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(android.graphics.Color.WHITE, ((android.graphics.drawable.ColorDrawable) light.getBackground()).getColor());
    }

    @Test
    public void cameraAsksThenOpensTheCameraApp() {
        openFlashlight();
        tap(R.id.llCamera);
        // The camera permission uses request code 125; once granted, the result handler starts
        // AdvanceImageCaptureActivity.
        assertEquals(125, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(125, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvanceImageCaptureActivity.class.getName(), next.getComponent().getClassName());
        // A second tap, with the permission now held, goes straight to the same activity, which in
        // turn starts the image-capture action.
        tap(R.id.llCamera);
        AdvanceImageCaptureActivity capture = start(AdvanceImageCaptureActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(capture).getNextStartedActivity().getAction());
    }

    @Test
    public void shortcutIsPinnedWhereSupported() {
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // When pinning is unsupported, a toast is shown instead of a pinned shortcut.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        openFlashlight();
        tap(R.id.llShortcut);
        assertEquals(activity.getString(R.string.shortcut_cannot_create), ShadowToast.getTextOfLatestToast());
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        tap(R.id.llShortcut);
        Intent intent = shortcuts.getPinnedShortcuts().get(0).getIntent();
        assertEquals("Flashlight", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
        assertEquals("OPEN_FLASHLIGHT", intent.getStringExtra("FLAG"));
        assertEquals(MainScreenActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void leavingTheScreenTurnsTheLightOff() {
        openFlashlight();
        tap(R.id.ivOnOff);
        assertTrue(torch());
        // Pausing and stopping, without destroy, already turn the torch off and reset the button.
        started.get(0).pause().stop();
        assertFalse(torch());
        assertEquals(R.drawable.ic_light_off, buttonImage());
    }
}

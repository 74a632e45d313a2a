/*
 * Base for the app's Robolectric tests. Before each test it clears the static fields the app keeps
 * across screens and gives the emulated CameraManager one camera "0" with a flash, its torch off.
 * After each test it marks any FlashController stopped, destroys every activity opened through
 * start(), waits for threads running code in the flash package, and clears the statics again.
 * Subclasses open screens with launch() or start(), drive them with tap(), read the torch with
 * torch(), and use await() to poll the main looper for work done on other threads.
 */
package com.prinonix.flashlight.flashalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.prinonix.flashlight.flashalert.services.NotificationService;
import com.prinonix.flashlight.flashalert.ui.flashlight.FlashlightFragment;
import com.prinonix.flashlight.flashalert.ui.home.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import flash.FlashController;
import utils.AppPreferences;

/** A phone with a flash camera "0"; the app's process-wide state is reset around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected CameraManager cameras;
    protected final List<ActivityController<?>> started = new ArrayList<>();
    protected MainScreenActivity activity;

    @Before
    public void setUpPhone() throws Exception {
        // Cleared before the test as well as after, so the first getInstance calls in this test
        // build fresh objects against this test's application.
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        cameras = app.getSystemService(CameraManager.class);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        // Starting with the torch off means torch() reads false until the app switches it on.
        cameras.setTorchMode("0", false);
    }

    @After
    public void tearDownActivities() throws Exception {
        if (FlashController.instance != null) {
            // Setting stopped is how these tests end a flash loop; doing it first lets that loop
            // finish before its thread is waited on below.
            FlashController.instance.stopped = true;
        }
        for (ActivityController<?> controller : started) {
            // Runs the rest of the lifecycle for each activity opened through start(), so what
            // they registered is torn down before the next test.
            controller.pause().stop().destroy();
        }
        // A flash thread still running would switch the next test's torch through the static context.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // A thread is waited on, up to 3 s each, when any frame of its stack is in a class
            // whose name starts with "flash."; one that does not end in that time is left running.
            if (Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("flash."))) {
                thread.getKey().join(3000);
            }
        }
        // Run again after teardown, since the destroyed screens and finished flash threads may
        // have set these fields during the test.
        resetStatics();
        // NotificationManagerCompat keeps the last listener list it read while the setting is null.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // Reading once with the empty string stored replaces that kept list, so the next test
        // starts without listener access.
        NotificationManagerCompat.getEnabledListenerPackages(app);
    }

    /**
     * AppPreferences.instance is cleared by reflection with setAccessible(true), while the other
     * three fields are assigned directly. Nulling them makes the next getInstance or screen build
     * new objects.
     */
    private static void resetStatics() throws Exception {
        Field preferences = AppPreferences.class.getDeclaredField("instance");
        preferences.setAccessible(true);
        preferences.set(null, null);
        FlashController.instance = null;
        FlashlightFragment.flashController = null;
        HomeFragment.flashRunnable = null;
    }

    /** Notification-listener access: the secure setting names NotificationService. */
    protected void grantListenerAccess() {
        // flattenToString gives the package/class form the setting holds. The whole value is
        // replaced, so NotificationService is the only entry.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
    }

    /** Installs a launchable activity of another package. */
    protected void addLauncherApp(ComponentName activity) throws Exception {
        // Both the activity and a MAIN/LAUNCHER filter are registered with the shadow package
        // manager, so launcher queries return this app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, launcher);
    }

    protected boolean torch() {
        return shadowOf(cameras).getTorchMode("0");
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is kept in
        // started so teardown can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    protected MainScreenActivity launch() {
        // Uses the app's own launch intent, so MainScreenActivity receives what the launcher would
        // send.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(MainScreenActivity.class, launcher);
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the messages the click posted before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /** HHMM of the time minutes from now, as the schedule saves it. */
    protected static int hhmm(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        // Example: at 23:50, hhmm(15) is 00:05 the next day and gives 5; at 09:07, hhmm(60) gives
        // 1007. The date is dropped, so times past midnight wrap.
        return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
    }

    /** Runs the main looper until cond holds, or fails after ms. */
    protected static void await(long ms, java.util.function.BooleanSupplier cond) throws InterruptedException {
        // cond is checked before the deadline, so a condition that already holds returns at once.
        // Each round sleeps 20 ms and then runs pending main-looper messages, so results posted
        // from other threads are delivered.
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The texts of the visible TextViews below view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, but the visibility of ancestors
        // above the starting view is not checked.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty texts are skipped, and the walk is depth-first in child order, so the list follows
        // layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}

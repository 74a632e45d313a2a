/*
 * Robolectric tests of how MainScreenActivity opens: a plain launch must show the alert controls
 * in its container, and an intent whose FLAG extra is OPEN_FLASHLIGHT must place
 * FlashlightFragment in the container with ivOnOff showing ic_light_on and torch() true.
 */
package com.prinonix.flashlight.flashalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.prinonix.flashlight.flashalert.ui.flashlight.FlashlightFragment;

import org.junit.Test;

import java.util.List;

public class MainScreenActivityTest extends AppTestBase {
    /** The start command of the README: prints what the Home screen shows. */
    @Test
    public void launcherIntentShowsHome() {
        activity = launch();
        List<String> shown = texts(activity.findViewById(R.id.container));
        // The printed list is the test's visible output; the assertions below check only three of
        // its texts.
        System.out.println("Home screen of " + activity.getTitle() + ": " + shown);
        assertTrue(shown.contains("Flash on incoming calls"));
        assertTrue(shown.contains("500 ms"));
        assertTrue(shown.contains("Test / Stop"));
    }

    @Test
    public void shortcutFlagShowsFlashlightWithLightOn() {
        Intent intent = new Intent(app, MainScreenActivity.class).putExtra("FLAG", "OPEN_FLASHLIGHT");
        activity = start(MainScreenActivity.class, intent);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FlashlightFragment);
        ImageView button = activity.findViewById(R.id.ivOnOff);
        // The shadow's getCreatedFromResId is compared because it records which resource the
        // drawable was built from.
        assertEquals(R.drawable.ic_light_on, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(torch());
    }
}

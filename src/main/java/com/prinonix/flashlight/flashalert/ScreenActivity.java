/*
 * Turns the phone screen into a light: a plain white view fills a full-screen window that is kept
 * awake and forced to maximum brightness. A tap anywhere closes it.
 */
package com.prinonix.flashlight.flashalert;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/** Screen light: full-screen white at full brightness. */
public class ScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The brightness override applies to this window only, so the system setting returns when
        // the activity ends.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(params);
        View light = new View(this);
        light.setBackgroundColor(Color.WHITE);
        light.setOnClickListener(v -> finish());
        setContentView(light);
    }
}

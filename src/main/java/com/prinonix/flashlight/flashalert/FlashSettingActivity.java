package com.prinonix.flashlight.flashalert;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import utils.AppPreferences;

/** Whether calls and notifications flash in normal, vibrate and silent ringer modes. */
public class FlashSettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_setting);
        AppPreferences settings = AppPreferences.getInstance(this);
        bindSwitch(this, R.id.swNormal, settings.isNormalModeEnabled(), AppPreferences.KEY_NORMAL_MODE);
        bindSwitch(this, R.id.swVibrate, settings.isVibrateModeEnabled(), AppPreferences.KEY_VIBRATE_MODE);
        bindSwitch(this, R.id.swSilent, settings.isSilentModeEnabled(), AppPreferences.KEY_SILENT_MODE);
    }

    /** Shows the saved value on the switch and saves each change under key. */
    static void bindSwitch(Activity activity, int id, boolean value, String key) {
        CompoundButton button = activity.findViewById(id);
        button.setChecked(value);
        button.setOnCheckedChangeListener((view, checked) -> AppPreferences.getInstance(activity).putBoolean(checked, key));
    }
}

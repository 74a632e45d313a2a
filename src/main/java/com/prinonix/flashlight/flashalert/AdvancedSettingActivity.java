/*
 * Binds the schedule and battery settings screen to AppPreferences: two switches through
 * FlashSettingActivity.bindSwitch, two time labels that open a 24-hour picker, and a slider for
 * the threshold. Each control first shows the stored value, and every change is written back at
 * once, so the screen has no save step.
 */
package com.prinonix.flashlight.flashalert;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import utils.AppPreferences;

/** The quiet schedule (on/off, start and end as HHMM) and battery mode (on/off, threshold in %). */
public class AdvancedSettingActivity extends AppCompatActivity {
    private AppPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setting);
        settings = AppPreferences.getInstance(this);
        FlashSettingActivity.bindSwitch(this, R.id.swSchedule, settings.isScheduleEnabled(), AppPreferences.KEY_SCHEDULE);
        FlashSettingActivity.bindSwitch(this, R.id.swBattery, settings.isBatteryLimitEnabled(), AppPreferences.KEY_BATTERY_MODE);
        bindTime(R.id.tvStart, settings.getStartTime(), AppPreferences.KEY_START_TIME);
        bindTime(R.id.tvEnd, settings.getEndTime(), AppPreferences.KEY_END_TIME);
        TextView batteryText = findViewById(R.id.tvBattery);
        SeekBar battery = findViewById(R.id.sbBattery);
        // The progress is set before the listener is attached, so showing the stored value (20 by
        // default) does not trigger a write.
        battery.setProgress(settings.getBatteryThreshold());
        batteryText.setText(settings.getBatteryThreshold() + " %");
        battery.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settings.putInt(progress, AppPreferences.KEY_BATTERY_THRESHOLD);
                batteryText.setText(progress + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The label shows the value passed in, but the picker opens at the stored value, falling back
     * to time, so it reflects picks made earlier while the screen stays open. A pick is stored as
     * hour*100+minute, so 21:45 becomes 2145.
     */
    private void bindTime(int id, int time, String key) {
        TextView text = findViewById(id);
        text.setText(format(time));
        text.setOnClickListener(v -> new TimePickerDialog(this, (picker, hour, minute) -> {
            settings.putInt(hour * 100 + minute, key);
            text.setText(format(hour * 100 + minute));
        }, settings.preferences.getInt(key, time) / 100, settings.preferences.getInt(key, time) % 100, true).show());
    }

    /**
     * Splits HHMM into hours and minutes: 600 gives "06:00" and 2200 gives "22:00"; Locale.US
     * keeps ASCII digits whatever the device language.
     */
    private static String format(int time) {
        return String.format(Locale.US, "%02d:%02d", time / 100, time % 100);
    }
}

package utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinonix.flashlight.flashalert.ui.model.ItemData;
import com.prinonix.flashlight.flashalert.ui.model.ItemType;

import java.util.ArrayList;

/**
 * The app's settings, kept in the "data_app_flash" file that HomeFragment and AutoStart also open
 * by hand. Times are HHMM integers; the flash period is KEY_SW_SPEED steps of 100 ms.
 */
public class AppPreferences {
    public static final String KEY_NOTIFICATION = "KEY_NOTIFICATION";
    public static final String KEY_NORMAL_MODE = "KEY_NORMAL_MODE";
    public static final String KEY_VIBRATE_MODE = "KEY_VIBRATE_MODE";
    public static final String KEY_SILENT_MODE = "KEY_SILENT_MODE";
    public static final String KEY_SCHEDULE = "KEY_SCHEDULE";
    public static final String KEY_START_TIME = "KEY_START_TIME";
    public static final String KEY_END_TIME = "KEY_END_TIME";
    public static final String KEY_BATTERY_MODE = "KEY_BATTERY_MODE";
    public static final String KEY_BATTERY_THRESHOLD = "KEY_BATTERY_THRESHOLD";
    public static final String KEY_FLASH_COUNT = "KEY_FLASH_COUNT";
    public static final String KEY_ALERT_APPS = "KEY_ALERT_APPS";

    private static AppPreferences instance;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    private AppPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("data_app_flash", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public void putInt(int value, String key) {
        editor.putInt(key, value).commit();
    }

    public void putString(String value, String key) {
        editor.putString(key, value).commit();
    }

    public void putBoolean(boolean value, String key) {
        editor.putBoolean(key, value).commit();
    }

    public boolean isNotificationEnabled() {
        return preferences.getBoolean(KEY_NOTIFICATION, false);
    }

    public void setNotificationEnabled(boolean value) {
        putBoolean(value, KEY_NOTIFICATION);
    }

    /** Notification alerts only while the screen is off. */
    public boolean isDisableScreenOn() {
        return preferences.getBoolean("DisableScreenOn", false);
    }

    public boolean isNormalModeEnabled() {
        return preferences.getBoolean(KEY_NORMAL_MODE, true);
    }

    public boolean isVibrateModeEnabled() {
        return preferences.getBoolean(KEY_VIBRATE_MODE, true);
    }

    public boolean isSilentModeEnabled() {
        return preferences.getBoolean(KEY_SILENT_MODE, true);
    }

    public boolean isScheduleEnabled() {
        return preferences.getBoolean(KEY_SCHEDULE, false);
    }

    public int getStartTime() {
        return preferences.getInt(KEY_START_TIME, 2200);
    }

    public int getEndTime() {
        return preferences.getInt(KEY_END_TIME, 600);
    }

    public boolean isBatteryLimitEnabled() {
        return preferences.getBoolean(KEY_BATTERY_MODE, false);
    }

    /** Battery level in percent at or below which battery mode stops the flash. */
    public int getBatteryThreshold() {
        return preferences.getInt(KEY_BATTERY_THRESHOLD, 20);
    }

    public boolean isFlashAlertEnabled() {
        return preferences.getBoolean("flash_alert", true);
    }

    /** The flash period in ms: the speed slider's step times 100. */
    public int getFlashMode() {
        return preferences.getInt("KEY_SW_SPEED", 5) * 100;
    }

    /** How many on/off cycles a notification flashes. */
    public int getFlashInterval() {
        return preferences.getInt(KEY_FLASH_COUNT, 5);
    }

    /** The id of the saved flash type: 1 continuous (the default), 2 rhythm. */
    public int getFlashSetting() {
        String json = preferences.getString("KEY_FLASH_TYPE", null);
        return json == null ? 1 : new Gson().fromJson(json, ItemType.class).getId();
    }

    /** The apps chosen in SelectAppActivity; empty when none is chosen. */
    public ArrayList<ItemData> loadAlertItems(Context context) {
        String json = preferences.getString(KEY_ALERT_APPS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<ItemData>>() { }.getType());
    }
}

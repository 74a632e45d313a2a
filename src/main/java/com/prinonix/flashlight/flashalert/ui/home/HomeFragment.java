/*
 * Drives the flash-alert home screen, where each toggle row pairs a Switch with a RelativeLayout
 * whose alpha shows its state (1 when on, 0.6 when off), and each change is written to shared
 * preferences. onCreateView wires the clicks, restores switches, speed and flash type from
 * storage, registers a phone-state receiver and asks for READ_PHONE_STATE; onClick then routes
 * taps to the toggles, the settings screens, the flash type dialog and the flash test. After each
 * call or notification toggle, the stored flash_alert flag is rewritten as the OR of the two. The
 * running flash test sits in a static field, and the slider, the stop button and onStop each stop
 * it by setting its stopped flag and dropping the reference.
 */
package com.prinonix.flashlight.flashalert.ui.home;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinonix.flashlight.flashalert.AdvancedSettingActivity;
import com.prinonix.flashlight.flashalert.FlashSettingActivity;
import com.prinonix.flashlight.flashalert.MainScreenActivity;
import com.prinonix.flashlight.flashalert.R;
import com.prinonix.flashlight.flashalert.SelectAppActivity;
import com.prinonix.flashlight.flashalert.listener.PhoneCallEvent;
import com.prinonix.flashlight.flashalert.services.NotificationService;
import com.prinonix.flashlight.flashalert.ui.model.ItemType;
import com.google.android.material.slider.Slider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import flash.FlashController;

import events.AlertEvent;

import rating.RateDialog;

import helper.FlashAlertHelper;

import adapter.ItemAdapter;

import listeners.TypeSelectListener;

import utils.AdsHelper;
import utils.AppPreferences;
import utils.ServiceUtils;

public class HomeFragment extends Fragment implements View.OnClickListener {
    public Switch incomingCallSwitch, notificationSwitch;
    public RelativeLayout incomingCallLayout, notificationLayout, disableWhenUsePhoneLayout;
    /**
     * Alpha given to a row whose option is off; rows that are on get 1f.
     */
    public float dimAlpha = 0.6f;
    /**
     * Static, so every HomeFragment instance shares the last AppPreferences fetched in
     * onCreateView.
     */
    public static AppPreferences settings;
    public Slider speedSlider;
    public TextView speedDetailText;
    /**
     * Editor over prefs, created in onCreateView; toggleIncomingCall and setFlashAlert need it set
     * before they run.
     */
    public SharedPreferences.Editor editor;
    public TextView typeText;
    public View stopView;


    /**
     * Private "data_app_flash" store that holds call_phone and flash_alert; it is separate from
     * the settings store.
     */
    public static SharedPreferences prefs;
    /**
     * Static handle to the flash test runner; stopping means setting stopped to true and then
     * nulling this field, so a later null check skips a second stop.
     */
    public static FlashController flashRunnable;
    public PhoneCallEvent phoneCallEvent;
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Every view lookup below must run on this freshly inflated layout before the row state is
        // restored further down.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        settings = AppPreferences.getInstance(getActivity());
        View flashSetting = view.findViewById(R.id.flashSettings);
        flashSetting.setOnClickListener(this);
        view.findViewById(R.id.advancedSetting).setOnClickListener(this);
        view.findViewById(R.id.selectApp).setOnClickListener(this);
        incomingCallSwitch = view.findViewById(R.id.swInComingCall);
        incomingCallLayout = view.findViewById(R.id.rlIncomingCall);
        incomingCallLayout.setOnClickListener(this);
        notificationSwitch = view.findViewById(R.id.swNotification);
        notificationLayout = view.findViewById(R.id.rlNotification);
        notificationLayout.setOnClickListener(this);

        disableWhenUsePhoneSwitch = view.findViewById(R.id.swDisableWhenUsePhone);
        disableWhenUsePhoneLayout = view.findViewById(R.id.rlDisableWhenUsePhone);
        disableWhenUsePhoneLayout.setOnClickListener(this);
        view.findViewById(R.id.tvTest).setOnClickListener(this);
        view.findViewById(R.id.tvStop).setOnClickListener(this);
        view.findViewById(R.id.rlFlashType).setOnClickListener(this);
        speedDetailText = view.findViewById(R.id.tvSpeedDetail);
        typeText = view.findViewById(R.id.tvType);
        stopView = view.findViewById(R.id.tvStop);
        speedSlider = view.findViewById(R.id.swSpeed);
        TextView text = view.findViewById(R.id.tvTestOn);
        text.setText(getString(R.string.test) + " / " + getString(R.string.stop));
        // Each slider step is 100 ms: a value of 5 is stored as 5 and shown as "500 ms".
        speedSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(
                    @NonNull Slider slider, float value, boolean fromUser
            ) {
                settings.putInt(((int) value), "KEY_SW_SPEED");
                String s = ((int) value) * 100 + " ms";
                speedDetailText.setText(s);
                // Any running test is stopped on a speed change, so the new speed only takes
                // effect on the next test.
                if (flashRunnable != null) {
                    flashRunnable.stopped = true;
                    flashRunnable = null;
                }
            }
        });
        // Setting the value fires the listener above, which writes the same value back and updates
        // the text; the next two lines set the text again from the stored value, with 5 (500 ms)
        // as the default.
        speedSlider.setValue(settings.preferences.getInt("KEY_SW_SPEED", 5));
        String s = settings.preferences.getInt("KEY_SW_SPEED", 5) * 100 + " ms";
        speedDetailText.setText(s);

        AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
        String flashTypeJson = appPreferences.preferences.getString("KEY_FLASH_TYPE", null);

        // With no saved type, tvType keeps its layout text; the saved JSON is read back as an
        // ItemType and only its name is shown.
        if (flashTypeJson != null) {
            Gson gson = new Gson();
            ItemType savedType = gson.fromJson(flashTypeJson, ItemType.class);
            typeText.setText(savedType.getName());
        }

        // Unregistered in onDestroyView, so each view holds one.
        phoneCallEvent = new PhoneCallEvent();
        getActivity().getApplicationContext().registerReceiver(phoneCallEvent,
                new IntentFilter("android.intent.action.PHONE_STATE"));

        // prefs and editor must be ready before isCallPhoneEnabled and setFlashAlert are called
        // below, since both read or write through them.
        prefs = getActivity().getSharedPreferences("data_app_flash",
                Context.MODE_PRIVATE);

        editor = prefs.edit();

        incomingCallSwitch.setChecked(isCallPhoneEnabled());


        if (isCallPhoneEnabled()) {
            incomingCallLayout.setAlpha(1f);
        } else {
            incomingCallLayout.setAlpha(dimAlpha);
        }


        notificationSwitch.setChecked(settings.isNotificationEnabled());
        if (settings.isNotificationEnabled()) {
            notificationLayout.setAlpha(1f);
        } else {
            notificationLayout.setAlpha(dimAlpha);
        }

        disableWhenUsePhoneSwitch.setChecked(settings.isDisableScreenOn());


        if (settings.isDisableScreenOn()) {
            disableWhenUsePhoneLayout.setAlpha(1f);
        } else {
            disableWhenUsePhoneLayout.setAlpha(dimAlpha);
        }

        // flash_alert is derived, not toggled: it is false only when both call and notification
        // alerts are off, e.g. call on and notification off gives true.
        if (!isCallPhoneEnabled() && !settings.isNotificationEnabled()) {
            setFlashAlert(false);
        } else {
            setFlashAlert(true);
        }


        // The repeat alert is only started from here when NotificationService is not running and
        // repeat is enabled.
        if (!ServiceUtils.isServiceRunning(NotificationService.class, getActivity())) {
            if (FlashAlertHelper.isRepeatEnabled(getActivity())) {
                FlashAlertHelper.startRepeat(getActivity());
            }
        }


        // This cast assumes the host activity is an AppCompatActivity; if there is no action bar,
        // the menu icon is skipped.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.round_menu_24);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Request code 124 is used both here and in the incoming-call row click, and the result is
        // ignored at this point.
        ServiceUtils.requestPermission(Manifest.permission.READ_PHONE_STATE, 124, getActivity());
        return view;
    }


    public Switch disableWhenUsePhoneSwitch;

    /**
     * Flips call_phone in prefs and mirrors the new state on the switch and the row alpha; it is
     * also reached from onEvent.
     */
    public final void toggleIncomingCall() {
        FirebaseAnalytics.getInstance(getContext()).logEvent("click_call", null);
        if (isCallPhoneEnabled()) {
            incomingCallSwitch.setChecked(false);
            incomingCallLayout.setAlpha(dimAlpha);
            editor.putBoolean("call_phone", false);
        } else {
            incomingCallSwitch.setChecked(true);
            incomingCallLayout.setAlpha(1f);
            editor.putBoolean("call_phone", true);
        }
        // The commit must happen before isCallPhoneEnabled is read again, so that flash_alert is
        // derived from the new value.
        editor.commit();
        if (!isCallPhoneEnabled() && !settings.isNotificationEnabled()) {
            setFlashAlert(false);
        } else {
            setFlashAlert(true);
        }
    }

    /**
     * Flips the notification setting through AppPreferences, updates the row, then recomputes
     * flash_alert the same way toggleIncomingCall does.
     */
    public final void toggleNotification() {
        FirebaseAnalytics.getInstance(getContext()).logEvent("click_Notification", null);

        if (settings.isNotificationEnabled()) {
            settings.setNotificationEnabled(false);
            notificationSwitch.setChecked(false);
            notificationLayout.setAlpha(dimAlpha);
        } else {
            settings.setNotificationEnabled(true);
            notificationSwitch.setChecked(true);
            notificationLayout.setAlpha(1f);
        }
        if (!isCallPhoneEnabled() && !settings.isNotificationEnabled()) {
            setFlashAlert(false);
        } else {
            setFlashAlert(true);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.rlFlashType:
                FirebaseAnalytics.getInstance(getActivity()).logEvent("click_FlashType", null);
                // Builds an untitled dialog with a transparent background, so only the
                // bottom_set_type_flash layout is visible.
                Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.bottom_set_type_flash);


                RecyclerView rcvMode=dialog.findViewById(R.id.rvMode);
                LinearLayoutManager manager=new LinearLayoutManager(getActivity());
                rcvMode.setLayoutManager(manager);
                // Two fixed modes, ids 1 (continuous) and 2 (rhythm), both start unchecked.
                ArrayList<ItemType> items=new ArrayList<>();

                ItemType itemType=new ItemType();
                itemType.setId(1);
                itemType.setName(getString(R.string.continous));
                itemType.setCheck(false);
                items.add(itemType);

                ItemType itemType2=new ItemType();
                itemType2.setId(2);
                itemType2.setCheck(false);
                itemType2.setName(getString(R.string.rhythm));
                items.add(itemType2);

                AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
                String flashTypeJson = appPreferences.preferences.getString("KEY_FLASH_TYPE", null);
                // The saved type is matched by id only, so at most one item is checked; with no
                // saved JSON, neither item is checked.
                if (flashTypeJson != null) {
                    Gson gson = new Gson();
                    ItemType savedType = gson.fromJson(flashTypeJson, ItemType.class);
                    for (ItemType it:items) {
                        if (it.getId()==savedType.getId()){
                            it.setCheck(true);
                            break;
                        }
                    }
                }
                ItemAdapter itemAdapter=new ItemAdapter(items);
                rcvMode.setAdapter(itemAdapter);


                CardView cardOk=dialog.findViewById(R.id.cardOk);
                // The adapter and the OK listener get the same list instance, along with this
                // fragment and the dialog.
                cardOk.setOnClickListener(new TypeSelectListener(this,items,dialog));


                dialog.show();
                break;
            case R.id.advancedSetting:
                FirebaseAnalytics.getInstance(getContext()).logEvent("click_advancedSetting", null);
                intent = new Intent(getActivity(), AdvancedSettingActivity.class);
                startActivity(intent);
                AdsHelper.showAd(getActivity(), null);
                break;
            case R.id.flashSettings:
                FirebaseAnalytics.getInstance(getContext()).logEvent("click_flashSettings", null);
                intent = new Intent(getActivity(), FlashSettingActivity.class);
                startActivity(intent);
                AdsHelper.showAd(getActivity(), null);
                break;

            case R.id.rlIncomingCall:
                // The call toggle only flips when requestPermission returns true; otherwise the
                // switch stays as it is.
                if (ServiceUtils.requestPermission(Manifest.permission.READ_PHONE_STATE, 124, getActivity())) {
                    toggleIncomingCall();
                }

                break;


            case R.id.rlNotification:
                // Without listener access, the user is sent to the system listener settings with
                // request code 200, and onActivityResult finishes the toggle.
                if (!isNotificationServiceEnabled()) {
                    intent = new Intent(
                            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivityForResult(intent, 200);
                    return;
                }
                toggleNotification();
                break;
            case R.id.selectApp:
                if (!isNotificationServiceEnabled()) {
                    intent = new Intent(
                            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivityForResult(intent, 200);
                    return;
                }
                FirebaseAnalytics.getInstance(getContext()).logEvent("click_selectApp", null);
                // This path only ever turns notification alerts on, and with them flash_alert.
                settings.setNotificationEnabled(true);
                setFlashAlert(true);
                notificationSwitch.setChecked(true);
                notificationLayout.setAlpha(1f);
                intent = new Intent(getActivity(), SelectAppActivity.class);
                startActivity(intent);
                AdsHelper.showAd(getActivity(), null);
                break;
            case R.id.rlDisableWhenUsePhone:
                FirebaseAnalytics.getInstance(getContext()).logEvent("click_DisableWhenUsePhone", null);
                // DisableScreenOn is written through settings.editor, not the prefs editor, and
                // does not change flash_alert.
                if (settings.isDisableScreenOn()) {
                    disableWhenUsePhoneSwitch.setChecked(false);
                    settings.editor.putBoolean("DisableScreenOn", false);
                    settings.editor.commit();
                    disableWhenUsePhoneLayout.setAlpha(dimAlpha);
                    return;
                }
                else {
                    disableWhenUsePhoneSwitch.setChecked(true);
                    settings.editor.putBoolean("DisableScreenOn", true);
                    settings.editor.commit();
                    disableWhenUsePhoneLayout.setAlpha(1f);
                }

                break;
            case R.id.tvTest:
                // A 100 ms vibration gives feedback; one-shot VibrationEffect is used from API 26
                // (O) on, and the older vibrate(long) call below that.
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    v.vibrate(100);
                } else {
                    v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                FirebaseAnalytics.getInstance(getActivity()).logEvent("click_test_on", null);
                // Speed in ms comes from prefs, with a default of 5 × 100 = 500 ms; the next check
                // on stopped picks whether to start this runner or stop it.
                flashRunnable = FlashController.create(getActivity(), prefs.getInt("KEY_SW_SPEED", 5) * 100, 0, false);
                // When the runner reports stopped, it is started on a new thread; otherwise the
                // tap acts as a stop and shows an ad first.
                if (flashRunnable.stopped) {
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("click_test_on", null);
                    new Thread(flashRunnable).start();
                } else {
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("click_test_off", null);
                    AdsHelper.showAd(getActivity(), new AdsHelper.AdCallback() {
                        @Override
                        public void onAdClosed() {
                            try {
                                // Once the ad closes, the rate dialog is shown unless
                                // show_rate_dialog_again is false; any exception is only printed.
                                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_rate_dialog_again", true)) {
                                    new RateDialog(getActivity(), false, MainScreenActivity.rateDialogConfig, MainScreenActivity.rateDialogOptions).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    if (flashRunnable != null) {
                        flashRunnable.stopped = true;
                        flashRunnable = null;
                    }
                }
                break;
            case R.id.tvStop:
                FirebaseAnalytics.getInstance(getActivity()).logEvent("click_test_off", null);
                // Stop uses the same pattern as elsewhere: set the flag, then drop the reference.
                if (flashRunnable != null) {
                    flashRunnable.stopped = true;
                    flashRunnable = null;
                }
                AdsHelper.showAd(getActivity(), null);
                break;


        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("HomeFragment","onActivityResult "+requestCode);

        // Code 200 comes back from the listener settings screen; if access is now granted, the
        // notification toggle is flipped from its current state.
        switch (requestCode) {
            case 200:
                if (isNotificationServiceEnabled()) {
                    toggleNotification();
                }
                break;
        }
    }

    /**
     * EventBus calls this only while registered, between onStart and onStop; code 400 flips the
     * incoming-call toggle and any other code is ignored.
     */
    @Subscribe
    public void onEvent(AlertEvent alertEvent){
        if (alertEvent.code == 400){
            toggleIncomingCall();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Leaving the screen stops any running flash test.
        if (flashRunnable != null) {
            flashRunnable.stopped = true;
            flashRunnable = null;

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView on the same application context.
        getActivity().getApplicationContext().unregisterReceiver(phoneCallEvent);
    }

    /**
     * True only when the secure setting lists NotificationService's flattened component name and
     * the service is also running.
     */
    public boolean isNotificationServiceEnabled() {
        ComponentName cn = new ComponentName(getActivity(), NotificationService.class);
        String flat = Settings.Secure.getString(getActivity().getContentResolver(), "enabled_notification_listeners");
        final boolean enabled = flat != null && flat.contains(cn.flattenToString());
        return enabled && ServiceUtils.isServiceRunning(NotificationService.class, getActivity());
    }

    /**
     * Reads call_phone from the private prefs store, which is false until set.
     */
    public boolean isCallPhoneEnabled() {
        return prefs.getBoolean("call_phone", false);
    }

    /**
     * Writes the derived flash_alert flag through the shared editor; any exception during the
     * write is swallowed.
     */
    public void setFlashAlert(boolean value) {
        try {
            editor.putBoolean("flash_alert", value);
            editor.commit();
        } catch (Exception e) {

        }
    }
}

/*
 * A flashlight screen that turns the camera light on or off in one of three saved modes: steady
 * torch, a looping SOS pattern, or a sound-driven pattern. A tap counter decides on or off, and
 * the mode is read from preferences as JSON each time. A bottom sheet changes the mode, and pinned
 * launcher shortcuts reopen the screen. Event-bus codes can toggle the light or open the camera.
 * Light work runs through the shared FlashController singleton and a static SoundFlashController,
 * so lifecycle callbacks must switch both off. Button visuals are updated on the UI thread through
 * postButtonState, which checks that the binding is still there.
 */
package com.prinonix.flashlight.flashalert.ui.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.prinonix.flashlight.flashalert.AdvanceImageCaptureActivity;
import com.prinonix.flashlight.flashalert.MainScreenActivity;
import com.prinonix.flashlight.flashalert.R;
import com.prinonix.flashlight.flashalert.ScreenActivity;
import com.prinonix.flashlight.flashalert.ui.model.ItemMode;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import adapters.ModeAdapter;

import bindings.FragmentFlashlightBinding;

import engine.Engine;

import events.ActionEvent;

import flash.FlashController;

import listeners.ModeConfirmClickListener;
import listeners.ModeDismissListener;

import provider.EngineProvider;

import utils.AdsHelper;
import utils.AppPreferences;
import utils.ServiceUtils;
import utils.SoundFlashController;

/**
 * Clicks from the mode card, shortcut, on/off button, camera and screen tiles all come to onClick,
 * which this fragment registers in onCreateView.
 */
public class FlashlightFragment extends Fragment
  implements View.OnClickListener
{
  /**
   * Static, so one instance outlives any single fragment object. Every branch that starts it first
   * calls stop on any existing instance.
   */
  public static SoundFlashController flashController;
  /**
   * Built by hand in onCreateView and set to null in onDestroyView. Code that can run later checks
   * it before touching views.
   */
  public FragmentFlashlightBinding binding;
  /**
   * Assigned in onCreateView, so the mode methods only work once the view exists.
   */
  public AppPreferences prefs;
  // An odd count means the light should be on
  public int tapCount = 6;

  /**
   * Stops whatever is running, then starts or stops the sound-driven controller depending on
   * whether tapCount is odd. If the shared FlashController is still marked as running, the work is
   * deferred to its onStopListener. Otherwise it runs here at once. Either way an odd count starts
   * the sound controller, and an even count turns the light off and shows the off state.
   */
  public final void toggleFlashlight()
  {
    // The stopped flag is the only test of whether a flash pattern is still running. False means
    // the SOS or another pattern thread may still be using the light.
    if (!FlashController.getInstance(getContext()).stopped)
    {
      if (flashController != null)
        flashController.stop();
      FlashController.getInstance(getContext()).stopped = true;
      // Continue once the running flash pattern has stopped
      FlashController.getInstance(getContext()).onStopListener = new FlashController.OnStopListener()
      {
        @Override
        public void onStopped()
        {
          if (FlashlightFragment.flashController != null)
            FlashlightFragment.flashController.stop();
          // The callback may not run on the UI thread, so button changes go through
          // postButtonState and not setButtonState.
          FlashlightFragment fragment = FlashlightFragment.this;
          if (fragment.tapCount % 2 == 1)
          {
            fragment.postButtonState(true);
            FragmentActivity activity = FlashlightFragment.this.getActivity();
            if (FlashlightFragment.flashController == null)
            {
              Engine engine = EngineProvider.engine;
              // The sound controller is static and shared by every instance of this fragment. It
              // is built lazily from the current engine and activity, and dropped with the view.
              FlashlightFragment.flashController = new SoundFlashController(engine, activity);
            }
            FlashlightFragment.flashController.start();
          }
          else
          {
            fragment.postButtonState(false);
            FlashController.getInstance(FlashlightFragment.this.getContext()).stopped = true;
            if (FlashlightFragment.flashController != null)
              FlashlightFragment.flashController.stop();
            FlashController controller = FlashController.getInstance(FlashlightFragment.this.getContext());
            try
            {
              // turnOff failures are swallowed, so the button still shows off even if the hardware
              // call threw.
              controller.turnOff();
            }
            catch (Exception ignored)
            {
            }
          }
        }
      };
    }
    else
    {
      // Nothing is running, so there is no wait: stop any sound controller and decide from the
      // parity straight away.
      if (flashController != null)
        flashController.stop();
      // Example: the first tap after creation lifts tapCount from 6 to 7, which is odd, so the
      // sound controller starts.
      if (this.tapCount % 2 == 1)
      {
        postButtonState(true);
        FragmentActivity activity = getActivity();
        if (flashController == null)
        {
          Engine engine = EngineProvider.engine;
          flashController = new SoundFlashController(engine, activity);
        }
        flashController.start();
      }
      else
      {
        postButtonState(false);
        FlashController.getInstance(getContext()).stopped = true;
        if (flashController != null)
          flashController.stop();
        FlashController controller = FlashController.getInstance(getContext());
        try
        {
          controller.turnOff();
        }
        catch (Exception ignored)
        {
        }
      }
    }
  }

  /**
   * Reads the saved mode and acts on its id, then updates the button. 1 is steady torch with a
   * short vibration, 2 runs the SOS loop on a new thread, and 3 needs microphone permission and
   * hands off to toggleFlashlight. Any other id, or no saved mode, returns without changing the
   * light or the button.
   */
  public final void applyFlashlightMode()
  {
    String savedMode = this.prefs.preferences.getString("KEY_FLASHLIGHT_MODE", null);
    if (savedMode != null)
    {
      // Only the id of the saved ItemMode JSON is used. Gson throws if the stored text is not
      // valid JSON.
      int modeId = new Gson().fromJson(savedMode, ItemMode.class).getId();
      if (modeId != 1)
      {
        if (modeId != 2)
        {
          if (modeId != 3)
            return;
          // Without RECORD_AUDIO the request is made with code 126 and nothing else happens. The
          // tap counter has already moved, so the light state and the counter can drift apart
          // until the next tap.
          if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED)
          {
            ActivityCompat.requestPermissions(getActivity(), new String[] { "android.permission.RECORD_AUDIO" }, 126);
            return;
          }
          toggleFlashlight();
          return;
        }
        // Any sound controller or running pattern is stopped before the SOS loop starts, so two
        // users never drive the light at once.
        if (flashController != null)
          flashController.stop();
        FlashController.getInstance(getContext()).stopped = true;
        if (this.tapCount % 2 == 1)
        {
          // Sets the shared static context first, because the settings read just below go through
          // FlashController.context.
          Context context = FlashController.context = getContext();
          if (FlashController.instance == null)
            FlashController.instance = new FlashController();
          // SOS pattern
          FlashController.loopCount = 10;
          FlashController sos = FlashController.instance;
          sos.onDuration = 500;
          sos.offDuration = 500;
          sos.position = 0;
          // Reads the stored manager_flash value, with 2 as the default, plus the flash setting.
          // These are static fields, so the new thread reads them from the class.
          FlashController.managerFlash = AppPreferences.getInstance(FlashController.context).preferences.getInt("manager_flash", 2);
          FlashController.isMotorola = Build.MODEL.contains("motorola");
          FlashController.flashSetting = AppPreferences.getInstance(FlashController.context).getFlashSetting();
          FlashController.prepare(context);
          // The singleton is the Runnable for the new thread, so the SOS loop runs off the UI
          // thread.
          new Thread(FlashController.instance).start();
          postButtonState(true);
          return;
        }
        // Even count in SOS mode: only the stopped flag is set. The thread is left to notice it,
        // and the shared postButtonState(false) below shows the off state.
        FlashController.getInstance(getContext()).stopped = true;
      }
      else
      {
        if (flashController != null)
          flashController.stop();
        FlashController.getInstance(getContext()).stopped = true;
        // Torch mode has no background work: odd turns the light on directly, and even turns it
        // off.
        if (this.tapCount % 2 == 1)
        {
          FlashController.getInstance(getContext()).turnOn();
          postButtonState(true);
          Vibrator vibrator = (Vibrator)getActivity().getSystemService("vibrator");
          // Before API 26 only the millisecond-length vibrate exists. From API 26 the same 100 ms
          // pulse is built as a one-shot VibrationEffect.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
          {
            vibrator.vibrate(100L);
            return;
          }
          vibrator.vibrate(VibrationEffect.createOneShot(100L, VibrationEffect.DEFAULT_AMPLITUDE));
          return;
        }
        Log.d("FlashlightFragment", "turn off...");
        FlashController controller = FlashController.getInstance(getContext());
        try
        {
          controller.turnOff();
        }
        catch (Exception ignored)
        {
        }
      }
      // Reached by an even count in torch or SOS mode. The odd paths return before this line.
      postButtonState(false);
    }
  }

  /**
   * Sets the mode caption and icon from the saved mode id. An unknown id or no saved mode leaves
   * the previous label in place.
   */
  public final void refreshModeLabel()
  {
    String savedMode = this.prefs.preferences.getString("KEY_FLASHLIGHT_MODE", null);
    if (savedMode != null)
    {
      int modeId = new Gson().fromJson(savedMode, ItemMode.class).getId();
      ImageView modeIcon;
      int image;
      if (modeId != 1)
      {
        if (modeId != 2)
        {
          if (modeId != 3)
            return;
          this.binding.tvMode.setText(getString(R.string.music));
          modeIcon = this.binding.ivMode;
          image = R.drawable.music_sign;
        }
        else
        {
          this.binding.tvMode.setText(getString(R.string.sos));
          modeIcon = this.binding.ivMode;
          image = R.drawable.sos;
        }
      }
      else
      {
        this.binding.tvMode.setText(getString(R.string.torch));
        modeIcon = this.binding.ivMode;
        image = R.drawable.flash_2;
      }
      // All three branches only pick the target view and drawable, so the image is set once here.
      modeIcon.setImageResource(image);
    }
  }

  /**
   * Handles every clickable view set up in onCreateView. Each branch logs a named analytics event
   * before acting, except the camera branch, which logs only once permission is held.
   */
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.ivOnOff:
      FirebaseAnalytics.getInstance(getContext()).logEvent("click_flashlight_OnOff", null);
      // The counter changes before applyFlashlightMode reads it, so its parity after this tap
      // decides on or off.
      this.tapCount += 1;
      applyFlashlightMode();
      // Example: starting from 6, the second tap makes it 8, so an interstitial shows. After
      // onStop resets it to 0, the eighth tap shows the next one.
      if (this.tapCount % 8 == 0)
        AdsHelper.showInterstitial(getActivity(), null);
      break;
    case R.id.llCamera:
      // requestPermission is given request code 125. The camera screen opens only when it returns
      // true.
      if (ServiceUtils.requestPermission("android.permission.CAMERA", 125, getActivity()))
      {
        FirebaseAnalytics.getInstance(getContext()).logEvent("click_flashlight_Camera", null);
        startActivity(new Intent(getActivity(), AdvanceImageCaptureActivity.class));
      }
      break;
    case R.id.llScreen:
      FirebaseAnalytics.getInstance(getContext()).logEvent("click_flashlight_Screen", null);
      startActivity(new Intent(getActivity(), ScreenActivity.class));
      break;
    case R.id.llShortcut:
    {
      FirebaseAnalytics.getInstance(getContext()).logEvent("click_flashlight_Shortcut", null);
      // Launchers that can't pin shortcuts get the Toast at the end of this case.
      if (ShortcutManagerCompat.isRequestPinShortcutSupported(getActivity()))
      {
        // The extra and the cleared task let MainScreenActivity open this screen fresh when the
        // shortcut is used.
        Intent intent = new Intent(getActivity(), MainScreenActivity.class);
        intent.putExtra("FLAG", "OPEN_FLASHLIGHT");
        intent.setAction("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Context shortcutContext = getActivity();
        Intent[] intents = { intent };
        CharSequence label = getString(R.string.flashlight);
        Context iconContext = getActivity();
        IconCompat icon = IconCompat.createWithResource(iconContext.getResources(), iconContext.getPackageName(),
            R.mipmap.ic_widget_flash);
        // Checks the label and intent array the way the compat shortcut builder does before
        // building. With a resource label and a one-element array these checks pass.
        if (TextUtils.isEmpty(label))
          throw new IllegalArgumentException("Shortcut must have a non-empty label");
        if (intents.length == 0)
          throw new IllegalArgumentException("Shortcut must have an intent");
        Context launcherContext = getActivity();
        int sdk = Build.VERSION.SDK_INT;
        // From API 26 the platform ShortcutManager pins the shortcut directly. A fixed id, so
        // pinning again reuses the same shortcut id.
        if (sdk >= Build.VERSION_CODES.O)
        {
          ShortcutManager shortcutManager = launcherContext.getSystemService(ShortcutManager.class);
          ShortcutInfo.Builder builder = new ShortcutInfo.Builder(shortcutContext, "#123").setShortLabel(label)
              .setIntents(intents);
          builder.setIcon(icon.toIcon(shortcutContext));
          if (!TextUtils.isEmpty(null))
            builder.setLongLabel(null);
          if (!TextUtils.isEmpty(null))
            builder.setDisabledMessage(null);
          builder.setRank(0);
          // Long-lived status is a builder call from API 29. Before that the same false value is
          // stored as an extra.
          if (sdk >= Build.VERSION_CODES.Q)
          {
            builder.setLongLived(false);
          }
          else
          {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean("extraLongLived", false);
            builder.setExtras(extras);
          }
          // A value of 0 excludes the shortcut from no surfaces.
          if (sdk >= Build.VERSION_CODES.TIRAMISU)
            builder.setExcludedFromSurfaces(0);
          // No success callback is passed, so the fragment is never told whether the user accepted
          // the pin.
          shortcutManager.requestPinShortcut(builder.build(), null);
          break;
        }
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(launcherContext))
          break;
        // Legacy launchers: install the shortcut through a broadcast
        Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // The legacy broadcast takes a single intent, so the last one in the array is used.
        installIntent.putExtra("android.intent.extra.shortcut.INTENT", intents[intents.length - 1])
            .putExtra("android.intent.extra.shortcut.NAME", label.toString());
        if (icon.mType == IconCompat.TYPE_RESOURCE)
        {
          // Refreshes the icon's stored resource id by looking its full name up again in the icon
          // package's resources.
          String fullName = shortcutContext.getResources().getResourceName(icon.getResId());
          if (fullName != null)
          {
            if (fullName.contains(":"))
            {
              // A full name looks like pkg:mipmap/ic_widget_flash. The part after the colon splits
              // into type mipmap and name ic_widget_flash, and the part before it is the package.
              String typeAndName = fullName.split(":", -1)[1];
              String resType = typeAndName.split("/", -1)[0];
              String resName = typeAndName.split("/", -1)[1];
              String resPackage = fullName.split(":", -1)[0];
              if ("0_resource_name_obfuscated".equals(resName))
              {
                Log.i("IconCompat", "Found obfuscated resource, not trying to update resource id for it");
              }
              else
              {
                String iconPackage = icon.getResPackage();
                Resources resources;
                // System icons resolve through the system resources. Other packages load theirs
                // through the PackageManager, and a lookup failure leaves resources null after
                // logging.
                if ("android".equals(iconPackage))
                {
                  resources = Resources.getSystem();
                }
                else
                {
                  PackageManager packageManager = shortcutContext.getPackageManager();
                  try
                  {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(iconPackage, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    if (applicationInfo != null)
                      resources = packageManager.getResourcesForApplication(applicationInfo);
                    else
                      resources = null;
                  }
                  catch (PackageManager.NameNotFoundException e)
                  {
                    Log.e("IconCompat", String.format("Unable to find pkg=%s for icon", iconPackage), e);
                    resources = null;
                  }
                }
                int identifier = resources.getIdentifier(resName, resType, resPackage);
                // The id is only overwritten when the lookup returns a different value, and the
                // change is logged.
                if (icon.mInt1 != identifier)
                {
                  Log.i("IconCompat", "Id has changed for " + iconPackage + " " + fullName);
                  icon.mInt1 = identifier;
                }
              }
            }
          }
        }
        int iconType = icon.mType;
        Bitmap bitmap;
        // A bitmap icon is sent as is. A resource icon is sent as a package-plus-id reference. The
        // adaptive bitmap icon, whose object is also a bitmap, is first converted with the
        // adaptive-icon legacy helper. Any other type cannot go into an intent shortcut and throws.
        if (iconType != IconCompat.TYPE_BITMAP)
        {
          if (iconType == IconCompat.TYPE_RESOURCE)
          {
            try
            {
              installIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                  Intent.ShortcutIconResource.fromContext(shortcutContext.createPackageContext(icon.getResPackage(), 0),
                  icon.mInt1));
            }
            catch (PackageManager.NameNotFoundException e)
            {
              throw new IllegalArgumentException("Can't find package " + shortcutContext.getResources().getResourceName(icon.getResId()), e);
            }
          }
          else
          {
            if (iconType != IconCompat.TYPE_ADAPTIVE_BITMAP)
              throw new IllegalArgumentException("Icon type not supported for intent shortcuts");
            bitmap = icon.getBitmap();
            installIntent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
          }
        }
        else
        {
          bitmap = icon.getBitmap();
          installIntent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
        }
        // Sent from the activity context. This path never shows the failure Toast.
        launcherContext.sendBroadcast(installIntent);
        break;
      }
      // Reached only when pinning is unsupported.
      Toast.makeText(getActivity(), getString(R.string.shortcut_cannot_create), Toast.LENGTH_LONG).show();
      break;
    }
    case R.id.selectMode:
    {
      FirebaseAnalytics.getInstance(getContext()).logEvent("click_flashlight_selectMode", null);
      // A fresh dialog is built on every tap, with no title and a transparent window so the
      // layout's own background shows.
      BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog.setContentView(R.layout.dialog_mode);
      AdsHelper.loadNativeAd(getActivity(), dialog.findViewById(R.id.my_template), false);
      RecyclerView rvMode = dialog.findViewById(R.id.rvMode);
      rvMode.setLayoutManager(new LinearLayoutManager(getActivity()));
      // The three modes use ids 1 to 3 to match the ids checked in applyFlashlightMode and
      // refreshModeLabel. All start unchecked.
      ArrayList<ItemMode> modes = new ArrayList<>();
      ItemMode torchMode = new ItemMode();
      torchMode.setId(1);
      torchMode.setName(getString(R.string.torch));
      torchMode.setCheck(false);
      torchMode.setImage(R.drawable.flash_2);
      modes.add(torchMode);
      ItemMode sosMode = new ItemMode();
      sosMode.setId(2);
      sosMode.setName(getString(R.string.sos));
      sosMode.setCheck(false);
      sosMode.setImage(R.drawable.sos);
      modes.add(sosMode);
      ItemMode musicMode = new ItemMode();
      musicMode.setId(3);
      musicMode.setName(getString(R.string.music));
      musicMode.setCheck(false);
      musicMode.setImage(R.drawable.music_sign);
      modes.add(musicMode);
      // Marks the saved mode as checked by matching ids, so the list opens with the current choice
      // selected.
      String savedMode = this.prefs.preferences.getString("KEY_FLASHLIGHT_MODE", null);
      if (savedMode != null)
      {
        ItemMode selected = new Gson().fromJson(savedMode, ItemMode.class);
        for (ItemMode mode : modes)
        {
          if (mode.getId() == selected.getId())
            mode.setCheck(true);
        }
      }
      rvMode.setAdapter(new ModeAdapter(modes));
      CardView cardOk = dialog.findViewById(R.id.cardOk);
      // Opening the picker turns the light off but leaves tapCount and the button image as they
      // are.
      Log.d("FlashlightFragment", "turnOffAllNotChangeState...");
      if (flashController != null)
        flashController.stop();
      FlashController.getInstance(getContext()).stopped = true;
      FlashController controller = FlashController.getInstance(getContext());
      try
      {
        controller.turnOff();
      }
      catch (Exception ignored)
      {
      }
      // The dismiss listener gets this fragment and the same list the adapter shows, so it can
      // read the user's check marks.
      dialog.setOnDismissListener(new ModeDismissListener(this, modes));
      cardOk.setOnClickListener(new ModeConfirmClickListener(this, dialog));
      dialog.show();
      break;
    }
    default:
      break;
    }
  }

  /**
   * Looks up each required child view and builds the binding, then wires listeners. It stores
   * torch as the default mode on first run and may simulate a tap when the host activity asks for
   * the light.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Set before any view work, because the default-mode write and the later mode reads rely on
    // it.
    this.prefs = AppPreferences.getInstance(getContext());
    View view = inflater.inflate(R.layout.fragment_flashlight, container, false);
    // Holds the id being looked up, so the exception at the end names the first view that was
    // missing.
    int missingId = R.id.ivMode;
    ImageView ivMode = ViewBindings.findChildViewById(view, R.id.ivMode);
    if (ivMode != null)
    {
      missingId = R.id.ivOnOff;
      ImageView ivOnOff = ViewBindings.findChildViewById(view, R.id.ivOnOff);
      if (ivOnOff != null)
      {
        missingId = R.id.ll_bottom;
        LinearLayout llBottom = ViewBindings.findChildViewById(view, R.id.ll_bottom);
        if (llBottom != null)
        {
          missingId = R.id.llCamera;
          LinearLayout llCamera = ViewBindings.findChildViewById(view, R.id.llCamera);
          if (llCamera != null)
          {
            missingId = R.id.llCamera_in;
            ImageView llCameraIn = ViewBindings.findChildViewById(view, R.id.llCamera_in);
            if (llCameraIn != null)
            {
              missingId = R.id.llScreen;
              LinearLayout llScreen = ViewBindings.findChildViewById(view, R.id.llScreen);
              if (llScreen != null)
              {
                missingId = R.id.llScreen_in;
                ImageView llScreenIn = ViewBindings.findChildViewById(view, R.id.llScreen_in);
                if (llScreenIn != null)
                {
                  missingId = R.id.llShortcut;
                  LinearLayout llShortcut = ViewBindings.findChildViewById(view, R.id.llShortcut);
                  if (llShortcut != null)
                  {
                    missingId = R.id.llShortcut_in;
                    ImageView llShortcutIn = ViewBindings.findChildViewById(view, R.id.llShortcut_in);
                    if (llShortcutIn != null)
                    {
                      missingId = R.id.selectMode;
                      CardView selectMode = ViewBindings.findChildViewById(view, R.id.selectMode);
                      if (selectMode != null)
                      {
                        missingId = R.id.selectMode_in;
                        LinearLayout selectModeIn = ViewBindings.findChildViewById(view, R.id.selectMode_in);
                        if (selectModeIn != null)
                        {
                          missingId = R.id.tvMode;
                          TextView tvMode = ViewBindings.findChildViewById(view, R.id.tvMode);
                          if (tvMode != null)
                          {
                            // The binding needs the root to be a RelativeLayout. Any other root
                            // type throws ClassCastException.
                            RelativeLayout root = (RelativeLayout)view;
                            this.binding = new FragmentFlashlightBinding(root, ivMode, ivOnOff, llBottom, llCamera,
                                llCameraIn, llScreen, llScreenIn, llShortcut, llShortcutIn, selectMode, selectModeIn, tvMode);
                            // Every view starts in the off look whatever the light is doing,
                            // matching the even tapCount.
                            setButtonState(false);
                            this.binding.selectMode.setOnClickListener(this);
                            this.binding.llShortcut.setOnClickListener(this);
                            this.binding.ivOnOff.setOnClickListener(this);
                            this.binding.llCamera.setOnClickListener(this);
                            this.binding.llScreen.setOnClickListener(this);
                            // First run has no saved mode, so torch (id 1) is stored as the
                            // default. This means the mode methods find a value from then on.
                            if (this.prefs.preferences.getString("KEY_FLASHLIGHT_MODE", null) == null)
                            {
                              ItemMode torchMode = new ItemMode();
                              torchMode.setId(1);
                              torchMode.setName(getString(R.string.torch));
                              torchMode.setCheck(true);
                              // putString takes the value first and the key second here.
                              this.prefs.putString(new Gson().toJson(torchMode), "KEY_FLASHLIGHT_MODE");
                            }
                            // Set when the app was opened to show the flashlight. The simulated
                            // tap goes through onClick, so the counter moves and the light turns
                            // on in the saved mode. The flag is then cleared so later view builds
                            // don't repeat it.
                            if (((MainScreenActivity)getActivity()).openFlashlightOnStart)
                            {
                              this.binding.ivOnOff.performClick();
                              ((MainScreenActivity)getActivity()).openFlashlightOnStart = false;
                            }
                            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
                            if (actionBar != null)
                            {
                              actionBar.setHomeAsUpIndicator(R.drawable.round_menu_24);
                              actionBar.setDisplayHomeAsUpEnabled(true);
                            }
                            return root;
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
    throw new NullPointerException(message);
  }

  /**
   * Delivered only between onStart registration and onStop unregistration. Code 200 toggles the
   * sound-driven light, code 300 opens the camera screen, and other codes are ignored.
   */
  @Subscribe
  public void onEvent(ActionEvent event)
  {
    int code = event.code;
    if (code == 200)
      toggleFlashlight();
    else if (code == 300)
      startActivity(new Intent(getActivity(), AdvanceImageCaptureActivity.class));
  }

  /**
   * Leaving the screen unregisters from the bus and shuts every light path down, so no pattern
   * keeps running in the background.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    EventBus.getDefault().unregister(this);
    Log.d("FlashlightFragment", "turnOffAll...");
    // Resetting to an even value means the next tap gives 1, which is odd, so the first tap after
    // returning always turns the light on.
    this.tapCount = 0;
    ((MainScreenActivity)getActivity()).openFlashlightOnStart = false;
    if (flashController != null)
      flashController.stop();
    FlashController.getInstance(getContext()).stopped = true;
    FlashController controller = FlashController.getInstance(getContext());
    try
    {
      controller.turnOff();
    }
    catch (Exception ignored)
    {
    }
    // onStop can run when the view is already gone, so the button is only reset if the binding and
    // its button exist.
    if ((this.binding != null) && (this.binding.ivOnOff != null))
      setButtonState(false);
  }

  /**
   * Sets the on/off icon and gives the mode card and three tiles the same on or off background. It
   * touches views directly, so it needs a live binding and the UI thread.
   */
  public final void setButtonState(boolean on)
  {
    LinearLayout modeBackground;
    int background;
    if (on)
    {
      this.binding.ivOnOff.setImageResource(R.drawable.ic_light_on);
      modeBackground = this.binding.selectModeIn;
      background = R.drawable.bg_button_flashlight_on;
    }
    else
    {
      this.binding.ivOnOff.setImageResource(R.drawable.ic_light_off);
      modeBackground = this.binding.selectModeIn;
      background = R.drawable.bg_button_flashlight_off;
    }
    modeBackground.setBackgroundResource(background);
    this.binding.llScreenIn.setBackgroundResource(background);
    this.binding.llCameraIn.setBackgroundResource(background);
    this.binding.llShortcutIn.setBackgroundResource(background);
  }

  /**
   * Passes the button state to the UI thread, so callers on flash threads or stop listeners can
   * report the state without touching views themselves.
   */
  public final void postButtonState(final boolean on)
  {
    Activity activity = getActivity();
    // Skipped when the fragment is detached or its activity is finishing and destroyed, because
    // there is no UI thread work to do for it.
    if ((activity != null) && (!activity.isDestroyed()))
      getActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          FlashlightFragment fragment = FlashlightFragment.this;
          // The view may be destroyed between posting and running, so the binding is checked at
          // run time and not when posting.
          FragmentFlashlightBinding currentBinding = fragment.binding;
          if ((currentBinding != null) && (currentBinding.ivOnOff != null))
            fragment.setButtonState(on);
        }
      });
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Clearing it makes the guards in postButtonState and onStop skip view updates until a new
    // view is created.
    this.binding = null;
    // It holds this activity (and onStop has stopped it); the next view builds its own.
    flashController = null;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Runs on every return to the screen, so the label shows a mode chosen in the picker or
    // elsewhere.
    refreshModeLabel();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Paired with the unregister in onStop, so events arrive only while the fragment is started.
    EventBus.getDefault().register(this);
  }
}

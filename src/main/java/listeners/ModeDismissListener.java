package listeners;

import android.content.DialogInterface;

import com.google.gson.Gson;
import com.prinonix.flashlight.flashalert.ui.flashlight.FlashlightFragment;
import com.prinonix.flashlight.flashalert.ui.model.ItemMode;

import java.util.List;

/**
 * The mode picker closed: saves the checked mode, shows it, and brings the light (turned off
 * while the picker was open) back in that mode when the button shows on.
 */
public class ModeDismissListener implements DialogInterface.OnDismissListener {
    private final FlashlightFragment fragment;
    private final List<ItemMode> modes;

    public ModeDismissListener(FlashlightFragment fragment, List<ItemMode> modes) {
        this.fragment = fragment;
        this.modes = modes;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        for (ItemMode mode : modes) {
            if (mode.isCheck()) {
                fragment.prefs.putString(new Gson().toJson(mode), "KEY_FLASHLIGHT_MODE");
            }
        }
        fragment.refreshModeLabel();
        if (fragment.tapCount % 2 == 1) {
            fragment.applyFlashlightMode();
        }
    }
}

/*
 * Reads the check flags on the list it was given and saves the checked ItemType as JSON under
 * KEY_FLASH_TYPE, which AppPreferences.getFlashSetting parses back for its id. It also sets the
 * fragment's type label.
 */
package listeners;

import android.app.Dialog;
import android.view.View;

import com.google.gson.Gson;
import com.prinonix.flashlight.flashalert.ui.home.HomeFragment;
import com.prinonix.flashlight.flashalert.ui.model.ItemType;

import java.util.List;

import utils.AppPreferences;

/** OK in the flash type dialog: saves the checked type, shows its name and closes the dialog. */
public class TypeSelectListener implements View.OnClickListener {
    private final HomeFragment fragment;
    private final List<ItemType> items;
    private final Dialog dialog;

    public TypeSelectListener(HomeFragment fragment, List<ItemType> items, Dialog dialog) {
        this.fragment = fragment;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // If several items are checked, each is saved in turn and the last one wins; if none is,
        // nothing is saved and the dialog still closes.
        for (ItemType item : items) {
            if (item.isCheck()) {
                AppPreferences.getInstance(view.getContext()).putString(new Gson().toJson(item), "KEY_FLASH_TYPE");
                fragment.typeText.setText(item.getName());
            }
        }
        dialog.dismiss();
    }
}

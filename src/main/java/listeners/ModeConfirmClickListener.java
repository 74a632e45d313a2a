package listeners;

import android.app.Dialog;
import android.view.View;

import com.prinonix.flashlight.flashalert.ui.flashlight.FlashlightFragment;

/** OK in the mode picker closes it; ModeDismissListener applies the choice. */
public class ModeConfirmClickListener implements View.OnClickListener {
    private final Dialog dialog;

    public ModeConfirmClickListener(FlashlightFragment fragment, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}

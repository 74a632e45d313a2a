package rating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.prinonix.flashlight.flashalert.R;

/**
 * Asks for a rating. Rating or "never" turns show_rate_dialog_again off in the default
 * preferences; rating also opens the app's store page (storeUri followed by the package name).
 * options holds the labels of the rate, later and never buttons.
 */
public class RateDialog {
    private final Activity activity;
    private final boolean force;
    private final String storeUri;
    private final int[] options;

    public RateDialog(Activity activity, boolean force, String storeUri, int[] options) {
        this.activity = activity;
        this.force = force;
        this.storeUri = storeUri;
        this.options = options;
    }

    public void show() {
        if (!force && !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_rate_dialog_again", true)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setPositiveButton(options[0], (dialog, which) -> {
                    neverAgain();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri + activity.getPackageName())));
                })
                .setNeutralButton(options[1], null)
                .setNegativeButton(options[2], (dialog, which) -> neverAgain())
                .show();
    }

    private void neverAgain() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_rate_dialog_again", false).apply();
    }
}

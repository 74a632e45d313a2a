/*
 * Holds typed references to the views of the flashlight screen so the fragment can reach them
 * without repeated lookups. Every field is final and set once from the constructor's matching
 * parameter. The class finds no views itself and only carries what it is given.
 */
package bindings;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/** The views of fragment_flashlight, bound by FlashlightFragment.onCreateView. */
public class FragmentFlashlightBinding {
    public final RelativeLayout root;
    public final ImageView ivMode;
    public final ImageView ivOnOff;
    public final LinearLayout llBottom;
    public final LinearLayout llCamera;
    public final ImageView llCameraIn;
    public final LinearLayout llScreen;
    public final ImageView llScreenIn;
    public final LinearLayout llShortcut;
    public final ImageView llShortcutIn;
    public final CardView selectMode;
    public final LinearLayout selectModeIn;
    public final TextView tvMode;

    /**
     * Many parameters share a view type, so swapped arguments still compile and would bind the
     * wrong view; keep the argument order matched to the field list.
     */
    public FragmentFlashlightBinding(RelativeLayout root, ImageView ivMode, ImageView ivOnOff, LinearLayout llBottom,
            LinearLayout llCamera, ImageView llCameraIn, LinearLayout llScreen, ImageView llScreenIn,
            LinearLayout llShortcut, ImageView llShortcutIn, CardView selectMode, LinearLayout selectModeIn,
            TextView tvMode) {
        this.root = root;
        this.ivMode = ivMode;
        this.ivOnOff = ivOnOff;
        this.llBottom = llBottom;
        this.llCamera = llCamera;
        this.llCameraIn = llCameraIn;
        this.llScreen = llScreen;
        this.llScreenIn = llScreenIn;
        this.llShortcut = llShortcut;
        this.llShortcutIn = llShortcutIn;
        this.selectMode = selectMode;
        this.selectModeIn = selectModeIn;
        this.tvMode = tvMode;
    }
}

// Stand-in: the parent-activity lookup that AutoStart calls by this short name. It hands on to
// androidx.core's NavUtils.
package b1;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NavUtils;

public class l_2 {
    /** The intent of the declared parent activity of component, or null when it has none. */
    public static Intent b(Context context, ComponentName component) throws PackageManager.NameNotFoundException {
        return NavUtils.getParentActivityIntent(context, component);
    }
}

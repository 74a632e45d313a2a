// Stand-in: the PendingIntent helper that AutoStart calls by this short name. It hands on to
// PendingIntent.getActivities.
package b1;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class b0_2 {
    public static PendingIntent a(Context context, int requestCode, Intent[] intents, int flags, Bundle options) {
        return PendingIntent.getActivities(context, requestCode, intents, flags, options);
    }
}

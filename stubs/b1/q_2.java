// Stand-in: the notification builder that AutoStart and PhoneCallService call by these short
// names. It hands on to androidx.core's NotificationCompat.Builder.
package b1;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class q_2 {
    private static final int MAX_LENGTH = 5 * 1024;
    private final Context context;
    /** Fields set directly on the notification: icon, tickerText and flags. */
    public final Notification p = new Notification();
    /** The content intent. */
    public PendingIntent g;
    /** The channel id. */
    public String n;
    private CharSequence title;
    private CharSequence text;

    public q_2(Context context, String channelId) {
        this.context = context;
        this.n = channelId;
    }

    /** Caps a text at 5120 characters, as the notification builder does. */
    public static CharSequence b(CharSequence value) {
        return value != null && value.length() > MAX_LENGTH ? value.subSequence(0, MAX_LENGTH) : value;
    }

    /** Content text. */
    public void c(CharSequence value) {
        text = b(value);
    }

    /** Content title. */
    public void d(CharSequence value) {
        title = b(value);
    }

    /** Sets or clears a Notification flag. */
    public void e(int flag, boolean on) {
        p.flags = on ? p.flags | flag : p.flags & ~flag;
    }

    /** Builds the notification. */
    public Notification a() {
        Notification notification = new NotificationCompat.Builder(context, n)
                .setSmallIcon(p.icon)
                .setTicker(p.tickerText)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(g)
                .build();
        notification.flags |= p.flags;
        return notification;
    }
}

package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** The service start and the VPN's notification channel. */
public final class r {
    public static final String CHANNEL_ID = "ZALNEBEX_VPN_SERVICE";

    private r() {
    }

    public static void l(Context context, Intent intent) {
        g5.h(context, intent);
    }

    public static void h() {
    }

    /** A quiet, low-importance channel. */
    public static NotificationChannel b() {
        return new NotificationChannel(CHANNEL_ID, "Колибри", NotificationManager.IMPORTANCE_LOW);
    }

    public static void s(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void t(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void u(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void i(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}

package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

public final class ie {
    private static final int NOTIFICATION_ID = 1;

    private ie() {
    }

    /** API 35. */
    public static void m(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    /** API 34. */
    public static void q(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    /** API 29. */
    public static void h(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}

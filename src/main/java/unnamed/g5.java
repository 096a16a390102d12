package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class g5 {
    private g5() {
    }

    /** Starts the service, in the foreground from API 26. */
    public static void h(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}

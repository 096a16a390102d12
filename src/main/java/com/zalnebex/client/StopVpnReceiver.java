/*
 * Turns restart and stop broadcasts into service intents for VpnService, each carrying the same
 * action string it received. A null action or any other action is ignored.
 */
package com.zalnebex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class StopVpnReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // The hash only narrows the choice to one case. The equals check then confirms the exact
        // action, since different strings can share a hash.
        switch (action.hashCode()) {
            case 1375622913: //com.zalnebex.client.RESTART_IMGUI_VPN
                if (action.equals("com.zalnebex.client.RESTART_IMGUI_VPN")) {
                    Intent vpnIntent = new Intent(context, VpnService.class)
                        .setAction("com.zalnebex.client.RESTART_IMGUI_VPN");

                    Intrinsics.checkNotNullExpressionValue(vpnIntent, "setAction(...)");
                    // From Android O on, a service started from the background has to be started
                    // as a foreground service, so startForegroundService is used there. Older
                    // versions use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(context, vpnIntent);
                    } else {
                        context.startService(vpnIntent);
                    }
                    return;
                }
                break;
            case 839778538: //com.zalnebex.client.STOP_IMGUI_VPN
                // Dispatched the same way as the restart case, with the stop action passed through
                // to VpnService.
                if (action.equals("com.zalnebex.client.STOP_IMGUI_VPN")) {
                    Intent vpnIntent = new Intent(context, VpnService.class)
                        .setAction("com.zalnebex.client.STOP_IMGUI_VPN");

                    Intrinsics.checkNotNullExpressionValue(vpnIntent, "setAction(...)");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(context, vpnIntent);
                    } else {
                        context.startService(vpnIntent);
                    }
                    return;
                }
                break;
        }
    }
}

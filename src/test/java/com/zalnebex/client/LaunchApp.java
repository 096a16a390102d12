package com.zalnebex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import provider.ProviderApiServer;

/**
 * The app's start outside the test suite: MainActivity launched as a launcher does, against the
 * provider API stand-in; it connects, then disconnects, printing the screen at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        ProviderApiServer api = ProviderApiServer.start(0);
        System.setProperty("zalnebex.api", "http://127.0.0.1:" + api.port());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            print(activity);
            activity.findViewById(R.id.connect_button).performClick();
            ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            System.out.println("(VPN consent granted)");
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
            ServiceController<VpnService> service =
                    VpnHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            VpnHost.await(MainActivity::imguiIsConnected);
            VpnHost.await(() -> true);
            print(activity);
            activity.findViewById(R.id.connect_button).performClick();
            VpnHost.deliverNext(service);
            VpnHost.await(() -> true);
            print(activity);
        } finally {
            api.stop();
        }
    }

    private static void print(MainActivity activity) {
        System.out.println("[" + activity.getTitle() + "]");
        System.out.println(((TextView) activity.findViewById(R.id.status_text)).getText());
        System.out.println("[ " + ((TextView) activity.findViewById(R.id.connect_button)).getText() + " ]");
        System.out.println();
    }
}

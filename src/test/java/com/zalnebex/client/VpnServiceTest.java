/*
 * Tests of VpnService's life cycle under Robolectric: connecting from MainActivity, disconnecting,
 * restarting from the notification, forwarding by StopVpnReceiver, choosing between the app's
 * config and the cached one, and turning package rules into tunnel apps. setUp points the provider
 * API at a port with nothing listening and clears MainActivity's default config. tearDown stops
 * every service that VpnHost started. The assertions read four things: the shared preferences, the
 * tunnel builder's recorded requests in ShadowTunBuilder.asked, ShadowLog under the tag
 * "Zalnebex", and the foreground notification.
 */
package com.zalnebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    @Before
    public void setUp() throws Exception {
        // No provider API here: a closed port on this machine.
        System.setProperty("zalnebex.api", "http://127.0.0.1:9");
        // Clears the static default config so that one test's config cannot leak into the next.
        // startRunning then falls back to DEFAULT_CONFIG.
        VpnHost.setDefaultConfig(null);
    }

    @After
    public void tearDown() {
        // JUnit runs this even after a failed test, so no service thread carries on into the next
        // test.
        VpnHost.stopAll();
    }

    @Test
    public void connectFromApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The prepare result has not been cleared yet in this test, so the click must ask for
        // consent through startActivityForResult; assertNotNull checks that it did.
        activity.findViewById(R.id.connect_button).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(consent);
        // Consent is now held, so the activity's check passes when the result arrives.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Robolectric does not create services from startService, so the intent the activity
        // queued is started by hand through VpnHost.start.
        VpnService service = VpnHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).get();
        VpnHost.awaitRunning(true);

        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("ZALNEBEX_VPN_SERVICE"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Колибри", notification.extras.getString(Notification.EXTRA_TITLE));
        // This is an exact prefix match, including the two spaces after the bullet.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("внутрь •  0.00 B/s"));
        // The order matters: VpnHost.restartFromNotification sends actions[1] and
        // receiverForwardsOnlyItsTwoActions sends actions[0].
        assertAction(notification.actions[0], "Остановить", VpnService.ACTION_STOP_VPN);
        assertAction(notification.actions[1], "Перезапуск", VpnService.ACTION_RESTART_VPN);

        // A missing cache reads as "", and new JSONObject("") throws, which fails the test.
        JSONObject cached = new JSONObject(VpnHost.prefs().getString("cached_config", ""));
        assertEquals("127.0.0.1:9090", cached.getJSONObject("experimental").getJSONObject("clash_api").getString("external_controller"));
        assertTrue(ShadowTunBuilder.asked.containsAll(List.of(
                "mtu 9000", "address 172.19.0.1/30", "dns 172.19.0.2", "route 0.0.0.0/0", "route ::/0")));
        // The service is running yet still reports connecting, and the activity's status text
        // below agrees with that.
        assertTrue(VpnHost.prefs().getBoolean("vpn_connecting", false));
        assertTrue(((TextView) activity.findViewById(R.id.status_text)).getText().toString().startsWith("Подключение…\nвнутрь: ↑ 0 Б"));
        assertEquals("Отключить", ((TextView) activity.findViewById(R.id.connect_button)).getText().toString());
    }

    /**
     * Each action must be a broadcast PendingIntent that reaches StopVpnReceiver with the given
     * action. The receiver, not the service, gets the tap, and receiverForwardsOnlyItsTwoActions
     * tests that it forwards it.
     */
    private static void assertAction(Notification.Action action, String title, String expectedAction) {
        assertEquals(title, action.title.toString());
        ShadowPendingIntent pending = shadowOf(action.actionIntent);
        assertTrue(pending.isBroadcast());
        assertEquals(StopVpnReceiver.class.getName(), pending.getSavedIntent().getComponent().getClassName());
        assertEquals(expectedAction, pending.getSavedIntent().getAction());
    }

    @Test
    public void disconnectFromApp() throws Exception {
        ServiceController<VpnService> controller = VpnHost.startRunning();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking while connected must send a stop intent. deliverNext idles the looper and hands
        // that intent to the running instance.
        activity.findViewById(R.id.connect_button).performClick();
        VpnHost.deliverNext(controller);

        // This message is written only by a BoxService that was running when closed, so it shows
        // that a started box was shut down.
        assertTrue(ShadowLog.getLogsForTag("Zalnebex").stream().anyMatch(log -> log.msg.contains("sing-box closed")));
        assertFalse(ShadowTunBuilder.lastTunnel.getFileDescriptor().valid());
        // The default is true, so a missing key fails the assertion.
        assertFalse(VpnHost.prefs().getBoolean("vpn_running", true));
        assertFalse(VpnHost.prefs().getBoolean("vpn_connecting", true));
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The activity updates on the main thread later, so the test polls with await instead of
        // asserting once.
        VpnHost.await(() -> "Выключено".contentEquals(((TextView) activity.findViewById(R.id.status_text)).getText()));
    }

    @Test
    public void restartFromNotification() throws Exception {
        ServiceController<VpnService> controller = VpnHost.startRunning();
        VpnHost.restartFromNotification(controller);

        // asked keeps duplicates, so two address entries mean the tunnel was opened twice: once at
        // start and once after the restart.
        assertEquals(2, ShadowTunBuilder.asked.stream().filter("address 172.19.0.1/30"::equals).count());
        // Exactly one close: the first box is closed before the restart and the second one is
        // still running.
        assertEquals(1, ShadowLog.getLogsForTag("Zalnebex").stream().filter(log -> log.msg.contains("sing-box closed")).count());
        assertFalse(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void receiverForwardsOnlyItsTwoActions() throws Exception {
        ServiceController<VpnService> controller = VpnHost.startRunning();
        shadowOf(controller.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        // A condition that is already true only idles the main looper once, which is enough for
        // the broadcast receiver to run.
        VpnHost.await(() -> true);
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VpnService.ACTION_STOP_VPN, forwarded.getAction());
        assertEquals(VpnService.class.getName(), forwarded.getComponent().getClassName());

        // Called directly with no action and with an unknown action; neither call may start the
        // service.
        StopVpnReceiver receiver = new StopVpnReceiver();
        receiver.onReceive(VpnHost.context(), new Intent());
        receiver.onReceive(VpnHost.context(), new Intent("com.zalnebex.client.OTHER"));
        // The stop intent was already taken above, so any queued intent here would have come from
        // the two direct calls.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void configComesFromTheAppElseTheCache() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        VpnHost.setDefaultConfig("{\"inbounds\": []}");
        // A config with an empty inbounds list and no cached_config yet: the test expects the
        // service to stop itself without a notification or a tunnel.
        ServiceController<VpnService> noConfig = VpnHost.start(new Intent(VpnHost.context(), VpnService.class));
        // The service works on its own thread, so the test polls until it calls stopSelf.
        VpnHost.await(() -> shadowOf(noConfig.get()).isStoppedBySelf());
        assertFalse(VpnHost.prefs().getBoolean("vpn_connecting", true));
        assertFalse(VpnHost.prefs().getBoolean("vpn_running", true));
        assertNull(shadowOf(noConfig.get()).getLastForegroundNotification());
        assertTrue(ShadowTunBuilder.asked.isEmpty());

        // commit() writes synchronously, so the next start reads the cached config, which has mtu
        // 1400.
        VpnHost.prefs().edit().putString("cached_config", VpnHost.DEFAULT_CONFIG.replace("9000", "1400")).commit();
        VpnHost.start(new Intent(VpnHost.context(), VpnService.class));
        VpnHost.awaitRunning(true);
        // The default config is still the one without a tun inbound, so "mtu 1400" shows that the
        // cached config was the one used.
        assertTrue(ShadowTunBuilder.asked.contains("mtu 1400"));
    }

    @Test
    public void packageRulesBecomeTheTunnelsApps() throws Exception {
        // Inserts two package_name rules: ["com.a", " "] and ["com.b", "com.a"].
        VpnHost.setDefaultConfig(VpnHost.DEFAULT_CONFIG.replace("\"outbounds\"",
                "\"route\": {\"rules\": [{\"package_name\": [\"com.a\", \" \"]}, {\"package_name\": [\"com.b\", \"com.a\"]}]}, \"outbounds\""));
        VpnHost.startRunning();
        JSONObject tun = new JSONObject(VpnHost.prefs().getString("cached_config", "")).getJSONArray("inbounds").getJSONObject(0);
        // The cached tun inbound gets the union of the rules in first-seen order, without the
        // repeated com.a and without the blank " ".
        assertEquals("[\"com.a\",\"com.b\"]", tun.getJSONArray("include_package").toString());
        // The tunnel also allows the app's own package besides the two from the rules.
        assertTrue(ShadowTunBuilder.asked.containsAll(List.of("allow com.a", "allow com.b", "allow com.zalnebex.client")));
        // Stops the first service so that the next start is the only one running.
        VpnHost.stopAll();

        // The prefix makes the text invalid JSON.
        String notJson = "not json " + VpnHost.DEFAULT_CONFIG;
        VpnHost.setDefaultConfig(notJson);
        ServiceController<VpnService> failed = VpnHost.start(new Intent(VpnHost.context(), VpnService.class));
        VpnHost.await(() -> shadowOf(failed.get()).isStoppedBySelf());
        // The unparsable text is still stored verbatim as cached_config, even though the start
        // fails.
        assertEquals(notJson, VpnHost.prefs().getString("cached_config", ""));
        assertFalse(VpnHost.prefs().getBoolean("vpn_connecting", true));
    }
}

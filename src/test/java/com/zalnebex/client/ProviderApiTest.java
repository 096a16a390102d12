package com.zalnebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import provider.ProviderApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProviderApiTest {
    @After
    public void tearDown() {
        VpnHost.stopAll();
    }

    @Test
    public void connectedThroughTheProviderApi() throws Exception {
        ProviderApiServer api = ProviderApiServer.start(0);
        try {
            System.setProperty("zalnebex.api", "http://127.0.0.1:" + api.port());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            VpnHost.startRunning();
            assertEquals("127.0.0.1", VpnHost.prefs().getString("external_ip", ""));
            VpnHost.await(() -> !VpnHost.prefs().getBoolean("vpn_connecting", true), 5000);
            assertTrue(MainActivity.imguiIsConnected());
            VpnHost.await(() -> ((TextView) activity.findViewById(R.id.status_text)).getText().toString().startsWith("Подключено\n"));
        } finally {
            api.stop();
        }
    }

    @Test
    public void statusOtherThanOneIsNotConnectedAndFailedIpFetchSavesNothing() throws Exception {
        AtomicReference<String> getip = new AtomicReference<>("404 127.0.0.1");
        AtomicReference<String> status = new AtomicReference<>("500 1");
        List<String> statusQueries = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api350/getip.php", exchange -> VpnHost.reply(exchange, getip.get()));
        server.createContext("/api350/status.php", exchange -> {
            statusQueries.add(exchange.getRequestURI().getQuery());
            VpnHost.reply(exchange, status.get());
        });
        server.start();
        try {
            System.setProperty("zalnebex.api", "http://127.0.0.1:" + server.getAddress().getPort());
            Settings.Secure.putString(VpnHost.context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
            VpnHost.startRunning();
            assertFalse(VpnHost.prefs().contains("external_ip"));

            getip.set("200 127.0.0.1");
            VpnHost.await(() -> statusQueries.size() >= 2);
            assertEquals("ip=127.0.0.1&device_id=device-42", statusQueries.get(0));
            assertFalse(MainActivity.imguiIsConnected());

            status.set("200 yes");
            int seen = statusQueries.size();
            VpnHost.await(() -> statusQueries.size() >= seen + 2);
            assertFalse(MainActivity.imguiIsConnected());
            assertTrue(VpnHost.prefs().getBoolean("vpn_connecting", false));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutTheServerTheFallbackConnectsAfter20Seconds() throws Exception {
        System.setProperty("zalnebex.api", "http://127.0.0.1:9");
        VpnHost.startRunning();
        long start = System.currentTimeMillis();
        VpnHost.await(MainActivity::imguiIsConnected, 30000);
        assertTrue(System.currentTimeMillis() - start >= 18000);
        assertFalse(VpnHost.prefs().getBoolean("vpn_connecting", true));
    }
}

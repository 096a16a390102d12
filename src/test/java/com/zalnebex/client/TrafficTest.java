package com.zalnebex.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** sing-box's Clash API is played by a server on 127.0.0.1:9090 that answers with the test's JSON. */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {
    private final Queue<String> answers = new ArrayDeque<>();
    private final AtomicInteger polls = new AtomicInteger();
    private HttpServer clashApi;

    @Before
    public void setUp() throws Exception {
        System.setProperty("zalnebex.api", "http://127.0.0.1:9");
        clashApi = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9090), 0);
        clashApi.createContext("/connections", exchange -> {
            String answer;
            synchronized (answers) {
                answer = answers.isEmpty() ? "200 {\"connections\": []}" : answers.remove();
            }
            VpnHost.reply(exchange, answer);
            polls.incrementAndGet();
        });
        clashApi.start();
    }

    @After
    public void tearDown() {
        VpnHost.stopAll();
        clashApi.stop(0);
    }

    private void answer(String... bodies) {
        synchronized (answers) {
            answers.addAll(List.of(bodies));
        }
    }

    @Test
    public void totalsSpeedsAndScreen() throws Exception {
        answer("200 {\"connections\": [{\"Uplink\": 200, \"Downlink\": 3072, \"Outbound\": \"proxy\"},"
                + " {\"Uplink\": 20, \"Downlink\": 4611686018427387904, \"Outbound\": \"direct\"}]}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VpnHost.startRunning();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        VpnHost.await(() -> text(notifications).contains("PB/s"), 5000);
        assertEquals("внутрь •  100 B/s ↑  1.50 KB/s ↓\nпрямо •  10.0 B/s ↑  2048 PB/s ↓", text(notifications));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Подключение…\nвнутрь: ↑ 200 Б ↓ 3072 Б\nпрямо: ↑ 20 Б ↓ 4611686018427387904 Б",
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
    }

    private static String text(NotificationManager notifications) {
        return shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void entryShapesDirectNamesAndFailedPolls() throws Exception {
        answer("200 {\"connections\": ["
                        + "{\"ID\": \"t\", \"UplinkTotal\": 5000, \"DownlinkTotal\": 100, \"Outbound\": \"Direct-Out\"},"
                        + "{\"id\": \"l\", \"upload\": 7, \"download\": 8, \"chains\": [\"proxy\", \"DIRECT\"]},"
                        + "{\"Uplink\": 1, \"Downlink\": 2, \"ChainList\": [\"freedom\"]},"
                        + "{\"Uplink\": 30, \"Downlink\": 40, \"OutboundType\": \"direct_out\"},"
                        + "{\"Uplink\": 300, \"Downlink\": 400, \"outbound\": \"DirectOut\"},"
                        + "{\"Uplink\": 1000, \"Downlink\": 2000, \"OutboundType\": \"vless\", \"chains\": [\"directly\"]}]}",
                "200 {\"connections\": ["
                        + "{\"ID\": \"t\", \"UplinkTotal\": 8000, \"DownlinkTotal\": 50, \"Outbound\": \"direct\"},"
                        + "{\"id\": \"l\", \"upload\": 10, \"download\": 8, \"outbound\": \"direct\"}]}",
                "500 {\"connections\": [{\"Uplink\": 9, \"Downlink\": 9}]}",
                "200 not json",
                "200 {\"connections\": [{\"Uplink\": 1, \"Downlink\": 1}]}");
        VpnHost.startRunning();
        VpnHost.await(() -> polls.get() >= 5);
        VpnService service = MainActivity.lastVpnServiceRef.get();
        assertEquals(List.of(5000L + 7 + 1 + 30 + 300 + 3000 + 3, 100L + 8 + 2 + 40 + 400, 1001L, 2001L),
                List.of(service.getDirectUpTotal(), service.getDirectDownTotal(), service.getProxyUpTotal(), service.getProxyDownTotal()));

        VpnHost.stopAll();
        int afterStop = polls.get();
        Thread.sleep(2500);
        assertEquals(afterStop, polls.get(), 1);
    }

    @Test
    public void restartLeavesOnePollingThread() throws Exception {
        ServiceController<VpnService> controller = VpnHost.startRunning();
        VpnHost.restartFromNotification(controller);
        Thread.sleep(1000);
        int before = polls.get();
        Thread.sleep(3000);
        assertEquals(3, polls.get() - before, 1);
    }
}

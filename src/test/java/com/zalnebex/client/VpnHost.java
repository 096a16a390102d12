/*
 * Robolectric helpers that let the VpnService tests drive the service the way the system would,
 * then poll until its background threads have finished. start builds and starts a service and
 * records its controller in started. Later calls such as deliverNext, restartFromNotification and
 * stopAll send further commands to those same instances, because Robolectric does not route
 * startService calls to a running service. Completion is judged from the shared preferences file
 * and the main looper, which await drains on every round. Tests must call setDefaultConfig before
 * starting a service, and stopAll after each test so that the static lists are empty for the next
 * one.
 */
package com.zalnebex.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/** Test helper: drives VpnService as the system does, and waits on its threads. */
final class VpnHost {
    /**
     * Static, so it outlives a single test; only stopAll empties it. Every controller that start
     * builds is added here, so that tearDown can stop it even when the test failed partway.
     */
    static final List<ServiceController<VpnService>> started = new ArrayList<>();
    /**
     * The tests build variants of this config with String.replace, for example "9000" to "1400"
     * for the MTU and "\"outbounds\"" to insert a route section. Each of those substrings must
     * therefore occur exactly once; "9090" in the controller address does not contain "9000".
     */
    static final String DEFAULT_CONFIG = "{\"inbounds\": [{\"type\": \"tun\", \"address\": [\"172.19.0.1/30\"],"
            + " \"mtu\": 9000, \"auto_route\": true}], \"outbounds\": [{\"type\": \"direct\", \"tag\": \"direct\"}],"
            + " \"experimental\": {\"clash_api\": {\"external_controller\": \"127.0.0.1:9090\"}}}";

    private VpnHost() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The tests read the service's state from this file: the keys vpn_running, vpn_connecting
        // and cached_config.
        return context().getSharedPreferences("zalnebex", Context.MODE_PRIVATE);
    }

    /** Sets what MainActivity holds as its default config (null: not created in this process). */
    static void setDefaultConfig(String config) throws Exception {
        // Reflection on a static field, which is why set takes null as the instance. If the field
        // is renamed, getDeclaredField throws NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("defaultConfig");
        field.setAccessible(true);
        field.set(null, config);
    }

    static ServiceController<VpnService> start(Intent intent) {
        // create() runs onCreate before any command arrives. The controller is recorded before
        // startCommand, so it is still stopped in tearDown if onStartCommand throws.
        ServiceController<VpnService> controller = Robolectric.buildService(VpnService.class, intent).create();
        started.add(controller);
        // The arguments are flags 0 and startId 1; deliverNext uses 2 and stopAll uses 9, so each
        // kind of delivery has its own start id.
        controller.startCommand(0, 1);
        return controller;
    }

    /** Hands the next intent the app sent to VpnService on to the same service instance. */
    static void deliverNext(ServiceController<VpnService> controller) {
        // Idling first runs queued main-thread work, such as a click handler or a receiver that
        // calls startService, so the intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest intent not yet taken and removes it from the shadow's queue.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        controller.withIntent(intent).startCommand(0, 2);
    }

    /** Starts the service with consent held, as the tile or the app does, and waits until it runs. */
    static ServiceController<VpnService> startRunning() throws Exception {
        // With a null prepare result, VpnService.prepare reports that consent is already held, so
        // no consent activity is started.
        ShadowVpnService.setPrepareResult(null);
        // A config the test has already set is kept; DEFAULT_CONFIG only fills the gap left by
        // setUp clearing the field to null.
        if (MainActivity.imguiGetDefaultConfigForAndroid() == null) {
            setDefaultConfig(DEFAULT_CONFIG);
        }
        ServiceController<VpnService> controller = start(new Intent(context(), VpnService.class));
        awaitRunning(true);
        return controller;
    }

    /** Taps the notification's Restart, hands it on to the service, and waits until it runs again. */
    static void restartFromNotification(ServiceController<VpnService> controller) throws Exception {
        // actions[1] is Restart, as connectFromApp asserts. send() broadcasts to StopVpnReceiver,
        // which forwards the intent through startService; deliverNext then hands it to this
        // instance.
        shadowOf(controller.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        deliverNext(controller);
        awaitRunning(true);
    }

    /** A test server's answer, written "CODE BODY". */
    static void reply(HttpExchange exchange, String answer) throws IOException {
        // The answer "200 ok" gives status 200 and body "ok". Character 4 is taken as the
        // separator, so an answer shorter than four characters throws. The answer "404 " gives a
        // zero-length body, which sendResponseHeaders treats as a chunked body of any length.
        byte[] body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The default wait is 10 seconds.
        await(condition, 10000);
    }

    static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each round runs posted main-thread work, such as UI updates, while the service's own
            // threads progress in real time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that turns true just at
            // the deadline still passes. fail throws AssertionError.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void awaitRunning(boolean running) throws InterruptedException {
        // The default is the opposite of the wanted value, so a missing key never satisfies the
        // wait. For example, awaitRunning(true) reads false until the service writes true.
        await(() -> prefs().getBoolean("vpn_running", !running) == running);
    }

    /** Stops every service a test started, so that none of their threads outlives the test. */
    static void stopAll() {
        for (ServiceController<VpnService> controller : started) {
            // The intent names no component, but the controller hands it straight to this
            // instance.
            controller.withIntent(new Intent(VpnService.ACTION_STOP_VPN)).startCommand(0, 9);
        }
        started.clear();
        // asked is static and the tests count its entries, so it must start empty in each test.
        ShadowTunBuilder.asked.clear();
    }
}

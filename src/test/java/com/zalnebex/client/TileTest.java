package com.zalnebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TileTest {
    private ZalnebexTileService service;
    private Application app;

    @Before
    public void setUp() {
        service = Robolectric.buildService(ZalnebexTileService.class).create().get();
        app = RuntimeEnvironment.getApplication();
    }

    private void prefs(boolean config, boolean connecting, boolean running) {
        VpnHost.prefs().edit().putString("cached_config", config ? VpnHost.DEFAULT_CONFIG : "")
                .putBoolean("vpn_connecting", connecting).putBoolean("vpn_running", running).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTile(int state, String subtitle) {
        Tile tile = service.getQsTile();
        assertEquals(state, tile.getState());
        assertEquals(subtitle, tile.getSubtitle());
        assertEquals("Колибри", tile.getLabel());
        assertNotNull(tile.getIcon());
    }

    @Test
    public void paintsTheFourStatesWhenListeningStarts() {
        Object[][] cases = {
            {false, false, false, Tile.STATE_INACTIVE, "Нет конфигурации"},
            {true, true, true, Tile.STATE_ACTIVE, "Подключение…"},
            {true, false, true, Tile.STATE_ACTIVE, "Подключено"},
            {true, false, false, Tile.STATE_INACTIVE, "Выключено"},
        };
        for (Object[] c : cases) {
            prefs((boolean) c[0], (boolean) c[1], (boolean) c[2]);
            service.onStartListening();
            assertTile((int) c[3], (String) c[4]);
            service.onStopListening();
        }
    }

    @Test
    public void repaintsOnFlagChangesAndEveryTwoSecondsOnlyWhileListening() {
        service.onStartListening();
        VpnHost.prefs().edit().putString("cached_config", VpnHost.DEFAULT_CONFIG).apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertTile(Tile.STATE_INACTIVE, "Нет конфигурации");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTile(Tile.STATE_INACTIVE, "Выключено");
        VpnHost.prefs().edit().putBoolean("vpn_connecting", true).apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertTile(Tile.STATE_ACTIVE, "Подключение…");

        service.onStopListening();
        prefs(true, false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTile(Tile.STATE_ACTIVE, "Подключение…");
    }

    @Test
    public void tapStopsOrStartsOrOpensTheApp() {
        prefs(true, false, true);
        service.onClick();
        assertEquals(VpnService.ACTION_STOP_VPN, shadowOf(app).getNextStartedService().getAction());

        prefs(true, false, false);
        ShadowVpnService.setPrepareResult(null);
        service.onClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VpnService.class.getName(), start.getComponent().getClassName());
        assertNull(start.getAction());

        ShadowVpnService.setPrepareResult(new Intent());
        service.onClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("start_vpn", false));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        prefs(false, false, false);
        service.onClick();
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.hasExtra("start_vpn"));
    }
}

/*
 * Drives a Quick Settings tile from two VPN flags and a cached config string kept in the
 * "zalnebex" preferences. While the tile is listening, it refreshes whenever either flag changes,
 * and it also polls every two seconds through a main-thread Handler. onStopListening removes both
 * the listener and the polling. A tap stops the VPN if it is running, starts it if a config is
 * cached, and otherwise opens MainActivity.
 */
package com.zalnebex.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Quick Settings tile that shows the VPN state stored in the "zalnebex" preferences and starts or
 * stops the VPN on tap.
 */
public final class ZalnebexTileService extends TileService {
    public static final Companion Companion = new Companion(null);

    private static final long UPDATE_INTERVAL_MS = 2000;

    /**
     * The pending polling task; it is null whenever polling is stopped, so stopping twice does
     * nothing.
     */
    private Runnable updateRunnable;
    private boolean lastVpnRunning = false;
    private boolean lastVpnConnecting = false;
    private static final String TAG = "ZalnebexTileService";
    private static final String PREFS_NAME = "zalnebex";
    private static final String PREF_CACHED_CONFIG = "cached_config";
    private static final String PREF_VPN_RUNNING = "vpn_running";
    private static final String PREF_VPN_CONNECTING = "vpn_connecting";
    /**
     * Bound to the main looper, so polled refreshes run on the same main thread that delivers the
     * preference callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    public static void runPeriodicUpdate(ZalnebexTileService service) {
        tickPeriodicUpdate(service);
    }

    /**
     * The listener is kept in a field because SharedPreferences holds listeners only weakly, and
     * the same instance must later be passed to unregister.
     */
    public ZalnebexTileService() {
        this.preferenceChangeListener = (prefs, key) ->
            onPreferenceChanged(this, prefs, key)
        ;
    }

    private static final void onPreferenceChanged(ZalnebexTileService service, SharedPreferences prefs, String key) {
        Intrinsics.checkNotNullParameter(service, "service");
        // Only the running and connecting keys trigger a refresh. A change to the cached config,
        // or a null key, is ignored. The hash comparison is confirmed by equals before acting.
        if (key != null) {
            int hashCode = key.hashCode();
            if (hashCode != -695883037) {
                if (hashCode == 535974260 && key.equals(PREF_VPN_RUNNING)) {
                    service.updateTileState();
                }
            } else if (key.equals(PREF_VPN_CONNECTING)) {
                service.updateTileState();
            }
        }
    }

    /**
     * Any earlier task is cancelled first, so only one polling loop exists. The first tick comes
     * after 2000 ms because onStartListening has already refreshed once.
     */
    private final void startPeriodicUpdates() {
        stopPeriodicUpdates();
        this.updateRunnable = () -> runPeriodicUpdate(this);
        this.handler.postDelayed(this.updateRunnable, UPDATE_INTERVAL_MS);
    }

    /**
     * Each tick refreshes the tile and then re-posts the same runnable. This forms a loop that
     * ends only when stopPeriodicUpdates removes the pending callback.
     */
    private static final void tickPeriodicUpdate(ZalnebexTileService service) {
        Intrinsics.checkNotNullParameter(service, "service");
        service.updateTileState();
        Runnable runnable = service.updateRunnable;
        Intrinsics.checkNotNull(runnable);
        service.handler.postDelayed(runnable, UPDATE_INTERVAL_MS);
    }

    /**
     * VpnService.prepare returns an intent while the user has not yet granted VPN consent. In that
     * case MainActivity is opened with the start_vpn extra; otherwise VpnService is started
     * directly. Any exception is caught and ignored.
     */
    private final void startVpn() {
        try {
            Intent prepareIntent = android.net.VpnService.prepare(this);
            if (prepareIntent != null) {
                Intent vpnIntent = new Intent(this, MainActivity.class);
                vpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                vpnIntent.putExtra("start_vpn", true);
                // Also collapses the Quick Settings panel so the opened activity is visible.
                startActivityAndCollapse(vpnIntent);
            } else {
                ContextCompat.startForegroundService(this, new Intent(this, VpnService.class));
            }
        } catch (Exception e) {
        }
    }

    private final void stopPeriodicUpdates() {
        Runnable runnable = this.updateRunnable;
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
            this.updateRunnable = null;
        }
    }

    /**
     * Stopping is done by starting the service with the stop action, the same intent
     * StopVpnReceiver builds.
     */
    private final void stopVpn() {
        try {
            Intent vpnIntent = new Intent(this, VpnService.class);
            vpnIntent.setAction("com.zalnebex.client.STOP_IMGUI_VPN");
            ContextCompat.startForegroundService(this, vpnIntent);
        } catch (Exception e) {
        }
    }

    private final void updateTileState() {
        try {
            // Quick Settings tiles exist only from Android N on, so older versions skip the update
            // entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                boolean vpnRunning = prefs.getBoolean(PREF_VPN_RUNNING, false);
                boolean vpnConnecting = prefs.getBoolean(PREF_VPN_CONNECTING, false);
                String cachedConfig = prefs.getString(PREF_CACHED_CONFIG, "");
                boolean hasConfig = cachedConfig != null && cachedConfig.length() > 0;
                // getQsTile can return null while the tile is not bound; nothing is drawn then.
                Tile tile = getQsTile();
                if (tile == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tile.setIcon(Icon.createWithResource(this, R.drawable.note));
                }
                // The branches are checked in order. With no config and both flags false, the tile
                // shows the first, inactive state. Otherwise connecting wins over running: for
                // example, running=true with connecting=true shows the connecting subtitle. A
                // cached config with both flags false falls through to the last, inactive branch.
                if (!hasConfig && !vpnRunning && !vpnConnecting) {
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.setLabel("Колибри");
                    // Subtitles exist only from Android Q on, so older versions show only the
                    // label and the state.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        tile.setSubtitle("Нет конфигурации");
                    }
                } else if (vpnConnecting) {
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.setLabel("Колибри");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        tile.setSubtitle("Подключение…");
                    }
                } else if (vpnRunning) {
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.setLabel("Колибри");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        tile.setSubtitle("Подключено");
                    }
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.setLabel("Колибри");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        tile.setSubtitle("Выключено");
                    }
                }
                // Changes made on the Tile object are shown only once updateTile pushes them.
                tile.updateTile();
                if (vpnRunning != this.lastVpnRunning || vpnConnecting != this.lastVpnConnecting) {
                    this.lastVpnRunning = vpnRunning;
                    this.lastVpnConnecting = vpnConnecting;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the same preferences as updateTileState. A running VPN is stopped even when no config
     * is cached. With no config and nothing running, the app is opened instead of starting the
     * VPN.
     */
    @Override
    public void onClick() {
        super.onClick();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean vpnRunning = prefs.getBoolean(PREF_VPN_RUNNING, false);
        String cachedConfig = prefs.getString(PREF_CACHED_CONFIG, "");
        boolean hasConfig = cachedConfig != null && cachedConfig.length() > 0;
        if (hasConfig || vpnRunning) {
            if (vpnRunning) {
                stopVpn();
            } else {
                startVpn();
            }
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityAndCollapse(intent);
        }
    }

    /**
     * Refreshes right away so the tile is current when the panel opens. It then listens and polls
     * until onStopListening undoes both.
     */
    @Override
    public void onStartListening() {
        super.onStartListening();
        updateTileState();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this.preferenceChangeListener);
        startPeriodicUpdates();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(this.preferenceChangeListener);
        stopPeriodicUpdates();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

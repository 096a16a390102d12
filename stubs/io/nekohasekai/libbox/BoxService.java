/*
 * Stand-in for sing-box's libbox (io.nekohasekai.libbox), a whole proxy engine with Android-only
 * native code that cannot be had here: only the members VpnService uses.
 */
package io.nekohasekai.libbox;

public final class BoxService {
    private final TunOptions tunOptions;
    private final PlatformInterface platform;
    private boolean running;

    BoxService(TunOptions tunOptions, PlatformInterface platform) {
        this.tunOptions = tunOptions;
        this.platform = platform;
    }

    /** Opens the tunnel through the platform; as sing-box does, fails when it gives no descriptor. */
    public void start() throws Exception {
        // This stub only opens the tunnel and logs; libbox's start runs the whole configured
        // engine.
        if (tunOptions != null && platform.openTun(tunOptions) == 0) {
            throw new Exception("start service: open tun: no file descriptor");
        }
        running = true;
        platform.writeLog("[INFO] sing-box started");
    }

    public void close() {
        if (running) {
            running = false;
            platform.writeLog("[INFO] sing-box closed");
        }
    }
}

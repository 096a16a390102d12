/*
 * Stand-in for sing-box's libbox (io.nekohasekai.libbox), a whole proxy engine with Android-only
 * native code that cannot be had here: only the members VpnService uses.
 */
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
    public static final int InterfaceTypeWIFI = 0;
    public static final int InterfaceTypeCellular = 1;
    public static final int InterfaceTypeEthernet = 2;
    public static final int InterfaceTypeOther = 3;

    static SetupOptions setupOptions;
    static boolean memoryLimit;

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    public static void setMemoryLimit(boolean enabled) {
        memoryLimit = enabled;
    }

    /** Reads the config's first "tun" inbound; a config with none runs without a tunnel. */
    public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
        // Only inbounds are read here, so any parsable JSON is accepted, whereas libbox decodes
        // and checks the whole config.
        JSONArray inbounds = new JSONObject(configContent).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                return new BoxService(new TunOptions(inbound), platform);
            }
        }
        return new BoxService(null, platform);
    }
}

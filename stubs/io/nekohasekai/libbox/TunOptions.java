/*
 * Stand-in for sing-box's libbox (io.nekohasekai.libbox), a whole proxy engine with Android-only
 * native code that cannot be had here: only the members VpnService uses.
 */
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The options of a "tun" inbound, as handed to PlatformInterface.openTun. */
public final class TunOptions {
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteRange = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteRange = new ArrayList<>();
    private final List<String> includePackage;
    private final List<String> excludePackage;
    private final int mtu;
    private final boolean autoRoute;

    TunOptions(JSONObject inbound) {
        for (String prefix : strings(inbound, "address", "inet4_address", "inet6_address")) {
            split(prefix, inet4Address, inet6Address);
        }
        for (String prefix : strings(inbound, "route_address", "inet4_route_address", "inet6_route_address")) {
            split(prefix, inet4RouteRange, inet6RouteRange);
        }
        includePackage = strings(inbound, "include_package");
        excludePackage = strings(inbound, "exclude_package");
        mtu = inbound.optInt("mtu", 9000);
        autoRoute = inbound.optBoolean("auto_route", false);
    }

    /** Each key may hold one string or an array of them. */
    private static List<String> strings(JSONObject inbound, String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            JSONArray array = inbound.optJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.optString(i));
                }
            } else if (inbound.has(key)) {
                values.add(inbound.optString(key));
            }
        }
        return values;
    }

    private static void split(String prefix, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
        int slash = prefix.indexOf('/');
        String address = slash < 0 ? prefix : prefix.substring(0, slash);
        boolean v6 = address.contains(":");
        int length = slash < 0 ? (v6 ? 128 : 32) : Integer.parseInt(prefix.substring(slash + 1));
        (v6 ? inet6 : inet4).add(new RoutePrefix(address, length));
    }

    public int getMtu() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return prefixes(inet4RouteRange);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return prefixes(inet6RouteRange);
    }

    public StringIterator getIncludePackage() {
        return strings(includePackage);
    }

    public StringIterator getExcludePackage() {
        return strings(excludePackage);
    }

    /** The DNS server sits at the address after the tunnel's own, inside its prefix. */
    public StringBox getDnsServerAddress() throws Exception {
        List<RoutePrefix> own = inet4Address.isEmpty() ? inet6Address : inet4Address;
        if (own.isEmpty()) {
            throw new Exception("tun: no address");
        }
        byte[] bytes = InetAddress.getByName(own.get(0).address()).getAddress();
        for (int i = bytes.length - 1; i >= 0 && ++bytes[i] == 0; i--) {
        }
        return new StringBox(InetAddress.getByAddress(bytes).getHostAddress());
    }

    private static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
        Iterator<RoutePrefix> iterator = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public RoutePrefix next() {
                return iterator.next();
            }
        };
    }

    private static StringIterator strings(List<String> list) {
        Iterator<String> iterator = list.iterator();
        return new StringIterator() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public int len() {
                return list.size();
            }

            public String next() {
                return iterator.next();
            }
        };
    }
}

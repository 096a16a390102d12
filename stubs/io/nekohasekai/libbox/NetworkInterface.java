/*
 * Stand-in for sing-box's libbox (io.nekohasekai.libbox), a whole proxy engine with Android-only
 * native code that cannot be had here: only the members VpnService uses.
 */
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public int type;
    public int flags;
    public boolean metered;
    public StringIterator addresses;
    public StringIterator dnsServer;
}

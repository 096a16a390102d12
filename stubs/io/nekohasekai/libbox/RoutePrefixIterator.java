/*
 * Stand-in for sing-box's libbox (io.nekohasekai.libbox), a whole proxy engine with Android-only
 * native code that cannot be had here: only the members VpnService uses.
 */
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}

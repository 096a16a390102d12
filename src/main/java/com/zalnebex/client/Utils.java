/*
 * Singleton exposing two native methods that return strings from native code.
 */
package com.zalnebex.client;

public final class Utils {
    public static final Utils INSTANCE = new Utils();

    public final native String imguiGetTheme();

    public final native String imguiGetToken();

    private Utils() {
    }
}

package com.zalnebex.client;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zalnebex.client";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 350;
    public static final String VERSION_NAME = "3.5.0";
}

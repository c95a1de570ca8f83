package com.renlarix.sdk.vast;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.renlarix.sdk.vast";
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_VERSION = "1.6.0";
}

package com.renlarix.sdk.mraid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.renlarix.sdk.mraid";
  public static final String LIBRARY_VERSION = "1.10.0";
  public static final String BUILD_TYPE = "release";
}

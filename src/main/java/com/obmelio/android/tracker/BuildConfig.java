package com.obmelio.android.tracker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obmelio.android.tracker";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 212;
  public static final String VERSION_NAME = "1.0.212";
  // Fields from build type: release
  public static final String CUSTOM_IP = "0";
  public static final int CUSTOM_PORT = 0;
  public static final boolean IS_CUSTOM_BUILD = false;
}

package com.pritatix.mediaplay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pritatix.mediaplay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zhengshi15";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.09";
  public static final boolean LOG_DEBUG = false;
}

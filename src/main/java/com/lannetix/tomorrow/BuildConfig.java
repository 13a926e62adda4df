package com.lannetix.tomorrow;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lannetix.tomorrow";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 175;
  public static final String VERSION_NAME = "1.3.1";
}

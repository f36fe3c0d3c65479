package com.garvavex.velkro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvavex.velkro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.6";
  public static final String AUTHORITY = "com.garvavex.velkro.fileprovider";
}

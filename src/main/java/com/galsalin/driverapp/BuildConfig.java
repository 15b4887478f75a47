package com.galsalin.driverapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galsalin.driverapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zoomFlavour";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "10.6.5";
}

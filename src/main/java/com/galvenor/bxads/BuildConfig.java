package com.galvenor.bxads;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvenor.bxads";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean LOG_ADS_LISTENERS = false;
  public static final boolean LOG_ANALYTICS = false;
  public static final boolean LOG_BXADS = false;
  public static final boolean LOG_CONSENT = false;
  public static final boolean LOG_LANGUAJE = false;
  public static final boolean LOG_MASTER = false;
  public static final boolean LOG_OTHER = false;
  public static final boolean LOG_PROMOTIONS = false;
  public static final boolean LOG_RATE = false;
  public static final boolean LOG_SERVER = false;
  public static final boolean LOG_XPROM = false;
  public static final boolean TEST_MODE = false;
}

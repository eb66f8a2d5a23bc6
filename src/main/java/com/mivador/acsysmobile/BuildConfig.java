package com.mivador.acsysmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mivador.acsysmobileble";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "acsysmobileble";
  public static final int VERSION_CODE = 2019071618;
  public static final String VERSION_NAME = "1.0";
}

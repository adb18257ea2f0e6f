package com.velvivex.toddlercare;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /**
   * version of ToddlerCare
   */
  public static final String VERSION_NAME = "12.20.0";
  public static final int VERSION_CODE = 123;
  /**
   * product flavor map name for server
   */
  public static final String FLAVOR_server = "publish";
  /**
   * product flavor map name for map
   */
  public static final String FLAVOR_map = "nomap";
  /**
   * product flavor map name for push
   */
  public static final String FLAVOR_push = "jpush";
  /**
   * product flavor map name for market
   */
  public static final String FLAVOR_store = "official";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvivex.toddlercare";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "publishJpushNomapOfficial";
}

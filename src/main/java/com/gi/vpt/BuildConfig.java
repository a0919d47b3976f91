package com.gi.vpt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gi.vpt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "3.36";
}

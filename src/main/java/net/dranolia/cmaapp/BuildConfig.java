package net.dranolia.cmaapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "";
  public static final String APPLICATION_ID = "com.relianceco.cma.allen";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_SHA = "c16aecb9";
  public static final String BUILD_TIME = "2019-03-12T03:38Z";
  public static final int VERSION_CODE = 907100000;
  public static final String VERSION_NAME = "7.10.0";
}

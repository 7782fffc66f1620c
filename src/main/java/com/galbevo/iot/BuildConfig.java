package com.galbevo.iot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galbevo.iot";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "common";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "2.5.6.56.201.70f5ca4";
  public static final String URL_USER_POLICY = "https://www.iotvendor.example/apps/android/user_policy.html";
  public static final String URL_PRIVACY_POLICY = "https://www.iotvendor.example/apps/android/app_privacy_policy.html";
  public static final int POLICY_VERSION = 1;
  public static final boolean SPLASH_ENABLED = false;
}

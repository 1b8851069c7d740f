package com.nornetec.pcmark.android.benchmark;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nornetec.pcmark.android.benchmark";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.4061";
  public static final int VERSION_CODE = 4061;
}

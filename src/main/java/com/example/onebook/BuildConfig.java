package com.example.onebook;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.example.onebook";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 218;

  public static final String VERSION_NAME = "2.1.8";
}

package com.galnerex.tvlauncher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tripgzio.webapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.15.0";
  public static final String API_URL = "https://api.orbiton.example";
  public static final String SERVER_URL = "https://tv.orbiton.example";
}

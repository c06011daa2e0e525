package ru.obvato.nativeapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.obvato.nativeapp";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "1.0v beta";
  public static final String MYMAX_PROFILE_SYNC_URL = "https://profile-sync.example";
  public static final String MAX_SERVER_URL = "wss://chat.example/ws";
  public static final String MYMAX_UPDATE_FEED_URL = "https://updates.example/updates/";
}

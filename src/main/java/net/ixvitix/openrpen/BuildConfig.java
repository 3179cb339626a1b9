package net.ixvitix.openrpen;

public final class BuildConfig {
  public static final String APPLICATION_ID = "net.ixvitix.openrpen";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "orpentouch_1.1.7";
  public static final int NATIVE_API = 11;
  public static final String ONLINE_ORIGINS = "[\"https://cn.service.example\",\"https://service.example\",\"https://v6.service.example:2053\"]";
  public static final String ONLINE_ORIGIN = "https://cn.service.example";
  public static final String UPDATE_PATH = "/przone/android-updates/channel.json";
}

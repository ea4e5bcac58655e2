package top.tormelor.kuaidui;

/**
 * Automatic field for use when needing information for the
 * build that is not otherwise included in the Android build
 * environment.
 */
public final class BuildConfig {
  public static final String API_BASE = "https://api.example";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.8.5";
  public static final int VERSION_CODE = 50;
  public static final String APPLICATION_ID = "com.study.shouhuan.kuaidui";
  public static final String BUILD_TYPE = "release";
}

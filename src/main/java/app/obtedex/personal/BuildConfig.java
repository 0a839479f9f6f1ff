package app.obtedex.personal;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.obtedex.personal";
  public static final String BUILD_TYPE = "release";
  public static final boolean INSPECTION = false;
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.1.3";
}

package zalnorix.dynamed.activity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zalnorix.dynamed.activity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "2.0.1";
  public static final boolean EXCLUDE_AUTH = false;
}

package jp.co.welrirel.printsystem.sharpdeskmobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.welrirel.printsystem.sharpdeskmobile_int";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "International";
  public static final int VERSION_CODE = 467;
  public static final String VERSION_NAME = "2.4.4";
  public static final String appReleaseCount = "18";
}

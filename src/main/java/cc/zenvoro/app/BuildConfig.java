package cc.zenvoro.app;

/**
 * 构建配置。
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cc.zenvoro.app";
  public static final String BUILD_TYPE = "release";
  // 版本号
  public static final int VERSION_CODE = 17;
  // 版本名
  public static final String VERSION_NAME = "1.1.6";
}

package games.teatime.trivia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "games.teatime.trivia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app";
  public static final int VERSION_CODE = 26542568;
  public static final String VERSION_NAME = "1.0.7";
  public static final String CODEPUSH_KEY = "";
}

package ae.allatra.alyameen;

public final class BuildConfig {
  public static final Boolean DEV = Boolean.parseBoolean("false");
}

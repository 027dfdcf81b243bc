package app.lanleren.opengym;

public final class BuildConfig {

    public static final String APPLICATION_ID = "app.lanleren.opengym.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "play";
    public static final String VERSION_NAME = "2.4.0";
    public static final int VERSION_CODE = 204;
    public static final String CHANNEL = "play";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}

// Game tuning and feature flags
public final class GameConfig {

// runtime flags
    public static boolean soundOn = false;
    public static boolean musicOn = false;
    public static int lastLevel = 0;
    public static boolean perspectiveOn = false;
    public static boolean highQuality = false;
    public static boolean testMode = false;

// pool and cache sizes
    public static final int quadCacheSize = testMode ? 650 : 10;
    public static final int spriteBatchSize = testMode ? 500 : 10;
    public static final int modelPoolSize = testMode ? 560 : 20;
    /**
     * The appearance pool is empty in normal mode.
     */
    public static final int appearancePoolSize = testMode ? 800 : 0;

}

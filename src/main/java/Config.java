/**
 * Holds global settings as mutable statics; startLane and trackHeight are computed once at class
 * initialization, so startLane takes maxRacers (12) and trackHeight takes 240 - 30 - 20 = 190.
 */
public final class Config
{
    public static int maxRacers            = 12;
    public static boolean debugMode        = false;
    public static boolean loadCarMeshes    = true;

    public static int difficulty           = 1;
    public static int startLane            = maxRacers;
    public static boolean drawWholeModel   = false;

    public static int playerIndex          = 2;
    public static int startMode            = 0;

    public static int hudHeight            = 30;
    public static int screenWidth          = 320;
    public static int trackHeight          = 240 - hudHeight - 20;
}

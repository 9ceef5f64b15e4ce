/**
 * The career's progress as RaceLevel reports it: which tracks are unlocked and where the career
 * stands. A track's flags read locked as enabledFlags and visibleFlags (its challenge, through
 * drawOrder) true and hiddenFlags false; resetSettings leaves only the first career track open.
 */
public class SceneManager extends GameLogic
{
    public static boolean pending;
    /** The career's current track is GameScreen.zoneSlots[stageGroup][stageIndex]. */
    public static int stageIndex;
    public static int stageGroup;
    /** Grid slots that swap the player with opponents 1 and 2 (modes 2 and 3/5). */
    public static int[] raceGrid = { 1, 2 };
    public static int[] trackGrid = { 1, 2 };

    /** True while track still waits to be unlocked, so a replayed race does not advance the career again. */
    public static boolean isUnlocked(int track)
    {
        return GameScreen.enabledFlags[track];
    }

    public static void setStage(int track, boolean locked)
    {
        GameScreen.enabledFlags[track] = locked;
    }

    public static void setSlot(int challenge, boolean locked)
    {
        GameScreen.visibleFlags[challenge] = locked;
    }

    public static void setRace(int track, boolean locked)
    {
        GameScreen.hiddenFlags[track] = !locked;
    }

    /** Prepares the screen after the last career win: the menu opens on the given entry. */
    public static void setupScene(int entry, int a, int b, int c)
    {
        selection = entry;
    }
}

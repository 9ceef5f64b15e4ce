/**
 * The career's progress as RaceLevel reports it: which tracks are unlocked and where the career
 * stands: lockedTracks, lockedChallenges (a track's challenge, through unlockSlots) and
 * unlockedTracks; resetSettings leaves only the first career track open.
 */
public class SceneManager extends GameLogic
{
    /**
     * While true, the results show the dialogIds[3] line; leaving the results or any front-end
     * screen clears it.
     */
    public static boolean pending;
    /** The career's current track is GameScreen.stageTracks[stageGroup][stageIndex]. */
    public static int stageIndex;
    public static int stageGroup;
    /** Grid slots that swap the player with opponents 1 and 2 (modes 2 and 3/5). */
    public static int[] raceGrid = { 1, 2 };
    public static int[] trackGrid = { 1, 2 };

    /** True while track still waits to be unlocked, so a replayed race does not advance the career again. */
    public static boolean isLocked(int track)
    {
        return GameScreen.lockedTracks[track];
    }

    public static void setStage(int track, boolean locked)
    {
        // true keeps the track closed; isLocked reads the same table.
        GameScreen.lockedTracks[track] = locked;
    }

    public static void setSlot(int challenge, boolean locked)
    {
        GameScreen.lockedChallenges[challenge] = locked;
    }

    public static void setRace(int track, boolean locked)
    {
        // unlockedTracks stores the opposite sense, true for an open track.
        GameScreen.unlockedTracks[track] = !locked;
    }

    /** Prepares the screen after the last career win: the menu opens on the given entry. */
    public static void setupScene(int entry, int a, int b, int c)
    {
        selection = entry;
    }
}

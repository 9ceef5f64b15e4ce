/*
 * Runs the front-end screens as a small state machine whose screen number sits in state. setState
 * and open switch screens and hold Engine in its state 10, update turns one key press per call
 * into a selection move, change, choose or back, and paint draws whichever screen state names. The
 * statics selection, singleTrack and singleMode persist across calls and screens. Every race is
 * launched through startRace, which writes RaceLevel's settings before Engine.instance.openRace.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The front end that Engine runs in its state 10: the main menu, the challenge list, the single
 * race setup, the pause menu a race opens, the results and the end of the career. Labels come from
 * the text file; menuIds label the pause menu and dialogIds the results.
 */
public class GameLogic
{
    public static int playerCount = GameScreen.modelNames.length;

    // 0 main menu, 1 challenges, 2 single race, 200 pause, 300 results, 400 career complete.
    private static int state;
    /**
     * Index of the highlighted entry on the current screen; update keeps it in 0..itemCount()-1 by
     * wrapping, and SceneManager.setupScene also writes it.
     */
    protected static int selection;
    /**
     * Track for the single race; change only ever leaves it on an unlocked track.
     */
    private static int singleTrack;
    /**
     * Toggles between 3 and 5; paint labels 3 with text 155 and 5 with text 156.
     */
    private static int singleMode = 3;

    /**
     * Text ids of the main menu entries; entry i runs chooseMain's case i, and the last falls to
     * its default.
     */
    private static final int[] MAIN_ITEMS = { 141, 142, 143, 144, 145, 146, 147 };
    /** The challenge list groups its entries by kind, three stages each: rival, checkpoint, elimination. */
    private static final int[] CHALLENGE_MODES = { 1, 0, 2 };

    /** Back to the main menu's first entry with the career pointer rebuilt from the unlocked tracks. */
    public static void reset()
    {
        selection = 0;
        // If no track is unlocked, the career pointer stays on group 0, entry 0.
        SceneManager.stageGroup = SceneManager.stageIndex = 0;
        // Groups and entries are scanned in order and each unlocked track overwrites the pointer,
        // so it ends on the last unlocked track.
        for (int g = 0; g < GameScreen.stageTracks.length; g++)
        {
            for (int i = 0; i < GameScreen.stageTracks[g].length; i++)
            {
                if (!SceneManager.isLocked(GameScreen.stageTracks[g][i]))
                {
                    SceneManager.stageGroup = g;
                    SceneManager.stageIndex = i;
                }
            }
        }
        // The single race starts on the first career track, whether or not it is locked.
        singleTrack = GameScreen.stageTracks[0][0];
    }

    /** Shows a front-end screen; Engine stays in its state 10 while any of them is up. */
    public static void setState(int newState)
    {
        state = newState;
        Engine.gameState = 10;
        // Key presses still waiting are cleared so they are not read again by the new screen's
        // update.
        Engine.clearKeys();
        // Only the results (300) and career complete (400) screens reach this, and the demo never
        // saves.
        if (newState >= 300 && !DemoMenu.isDemoMode())
            Engine.saveSettings(0);
    }

    /** Silences the race; the pause menu or the results that follow open on their first entry. */
    public static void stop()
    {
        GameScreen.runCommand(1);
        selection = 0;
    }

    private static void open(int newState)
    {
        // Unlike setState, open also puts the cursor back on the first entry.
        selection = 0;
        setState(newState);
    }

    private static int itemCount()
    {
        switch (state)
        {
            case 0: return MAIN_ITEMS.length;
            case 1: return GameScreen.unlockSlots.length;
            case 2: return 3;
            case 200: return GameScreen.menuIds.length;
            // Career results have three entries: race again, next career race, main menu; other
            // race types drop the middle one.
            case 300: return RaceLevel.gameType == 0 ? 3 : 2;
            default: return 1;
        }
    }

    public static void update()
    {
        final int count = itemCount();

        // The else-if chain acts on at most one key per call. Adding count - 1 wraps upward, e.g.
        // from 0 of 7 entries: (0 + 7 - 1) % 7 = 6.
        if (Engine.consumeKeyPressed(1))
            selection = (selection + count - 1) % count;
        else if (Engine.consumeKeyPressed(2))
            selection = (selection + 1) % count;
        else if (Engine.consumeKeyPressed(4))
            change(-1);
        else if (Engine.consumeKeyPressed(8))
            change(1);
        else if (Engine.consumeKeyPressed(16 | 64))
            choose();
        else if (Engine.consumeKeyPressed(128))
            back();
    }

    /** Left and right step the car, the track and the mode where the entry holds one. */
    private static void change(int step)
    {
        // There are maxPlayers + 1 cars; adding that count keeps the sum non-negative, e.g.
        // maxPlayers 5, car 0, step -1: (0 - 1 + 6) % 6 = 5.
        if (state == 0 && selection == 3)
            RaceLevel.selectedCar = (RaceLevel.selectedCar + step + RaceLevel.maxPlayers + 1) % (RaceLevel.maxPlayers + 1);
        else if (state == 2 && selection == 0)
        {
            // The do-while steps at least once and keeps stepping past locked tracks, so at least
            // one track must be unlocked for it to end.
            do
                singleTrack = (singleTrack + step + GameScreen.lockedTracks.length) % GameScreen.lockedTracks.length;
            while (SceneManager.isLocked(singleTrack));
        }
        else if (state == 2 && selection == 1)
            singleMode = singleMode == 3 ? 5 : 3;
    }

    private static void choose()
    {
        switch (state)
        {
            case 0:
                chooseMain();
                break;
            case 1:
                // Each challenge kind has three stages: selection 4 gives mode CHALLENGE_MODES[1]
                // = 0 and stage 1; a locked entry (-1) does nothing.
                final int track = challengeTrack(selection);
                if (track != -1)
                    startRace(track, CHALLENGE_MODES[selection / 3], 3, selection % 3);
                break;
            case 2:
                // Entries 0 and 1 step forward on confirm, as a right press would.
                if (selection == 2)
                    startRace(singleTrack, singleMode, 1, 0);
                else
                    change(1);
                break;
            case 200:
                // Pause entry 0 resumes the race, entry 1 restarts it, and any other entry returns
                // to the main menu.
                if (selection == 0)
                {
                    Engine.clearKeys();
                    Engine.gameState = 100;
                }
                else if (selection == 1)
                    Engine.instance.openRace();
                else
                    open(0);
                break;
            case 300:
                // Leaving the results clears the pending notice that paintResults shows as its
                // last line.
                SceneManager.pending = false;
                if (selection == 0)
                    Engine.instance.openRace();
                else if (selection == 1 && RaceLevel.gameType == 0)
                    startCareer();
                else
                    open(0);
                break;
            default:
                open(0);
                break;
        }
    }

    private static void chooseMain()
    {
        switch (selection)
        {
            case 0:
                startCareer();
                break;
            case 1:
                open(1);
                break;
            case 2:
                open(2);
                break;
            case 3:
                change(1);
                break;
            case 4:
                Engine.soundOn = !Engine.soundOn;
                if (!Engine.soundOn)
                    GameScreen.runCommand(1);
                break;
            case 5:
                // The demo never saves, so it leaves the full game's record store alone.
                if (!DemoMenu.isDemoMode())
                    Engine.resetSettings();
                reset();
                // reset puts the cursor on 0, so it is put back on this entry.
                selection = 5;
                break;
            default:
                // The demo leaves through its closing message; the full game through the exit screen.
                if (DemoMenu.isDemoMode())
                {
                    DemoMenu.showMessage(true);
                    Engine.gameState = 30;
                }
                else
                    Engine.gameState = 200;
                break;
        }
    }

    private static void back()
    {
        // Back on the pause menu acts as choosing entry 0; on the main menu it does nothing.
        if (state == 200)
        {
            selection = 0;
            choose();
        }
        else if (state != 0)
        {
            SceneManager.pending = false;
            open(0);
        }
    }

    /** The track whose career win opened challenge index, or -1 while it is locked. */
    private static int challengeTrack(int index)
    {
        for (int t = 0; t < GameScreen.unlockSlots.length; t++)
        {
            // The first track whose slot matches wins; a locked challenge yields -1 no matter
            // which track matches.
            if (GameScreen.unlockSlots[t] == index && !GameScreen.lockedChallenges[index])
                return t;
        }
        return -1;
    }

    private static void startCareer()
    {
        // Career races always use mode 3, game type 0 and stage 0.
        startRace(GameScreen.stageTracks[SceneManager.stageGroup][SceneManager.stageIndex], 3, 0, 0);
    }

    private static void startRace(int track, int mode, int type, int stage)
    {
        RaceLevel.currentTrack = track;
        RaceLevel.raceMode = mode;
        RaceLevel.gameType = type;
        RaceLevel.stageNumber = stage;
        // Each new race puts the player on grid slot 0 and drops any cars kept from a replay.
        RaceLevel.playerGridSlot = 0;
        RaceLevel.replayCars = null;
        Engine.instance.openRace();
    }

    private static String text(int id)
    {
        return Engine.texts[id];
    }

    public static void paint(Graphics g)
    {
        Engine.fillBackground(g, 0x7E7D7B);
        g.setColor(0x4A4A4A);
        // Dark bars across the top 30 and bottom 30 pixels frame the 320 by 240 screen.
        g.fillRect(0, 0, 320, 30);
        g.fillRect(0, 210, 320, 30);

        switch (state)
        {
            case 0:
                final String[] main = new String[MAIN_ITEMS.length];
                for (int i = 0; i < main.length; i++)
                    main[i] = text(MAIN_ITEMS[i]);
                // The career entry shows the current career track number, 1-based.
                main[0] += " " + text(150) + " " + (GameScreen.stageTracks[SceneManager.stageGroup][SceneManager.stageIndex] + 1);
                main[3] += " " + (RaceLevel.selectedCar + 1);
                main[4] += " " + text(Engine.soundOn ? 148 : 149);
                paintList(g, 165, main, null);
                break;
            case 1:
                final String[] challenges = new String[GameScreen.unlockSlots.length];
                final boolean[] open = new boolean[challenges.length];
                for (int i = 0; i < challenges.length; i++)
                {
                    // Label is text 71, the stage 1..3 and the kind's name: i = 4 gives stage 2
                    // and text(151 + 0).
                    challenges[i] = text(71) + (i % 3 + 1) + " " + text(151 + CHALLENGE_MODES[i / 3]);
                    open[i] = challengeTrack(i) != -1;
                }
                paintList(g, 142, challenges, open);
                break;
            case 2:
                paintList(g, 143, new String[] { text(150) + " " + (singleTrack + 1),
                    text(154) + " " + text(singleMode == 3 ? 155 : 156), text(157) }, null);
                // Best time and best speed recorded for the chosen track, drawn below the list.
                FontRenderer.drawString(1, g, text(163) + " " + RaceLevel.formatLapTime(GameScreen.bestTimes[singleTrack], true)
                    + "  " + text(162) + " " + GameScreen.bestSpeeds[singleTrack] + text(117), 160, 190, 17);
                break;
            case 200:
                final String[] pause = new String[GameScreen.menuIds.length];
                for (int i = 0; i < pause.length; i++)
                    pause[i] = text(GameScreen.menuIds[i]);
                paintList(g, 158, pause, null);
                break;
            case 300:
                paintResults(g);
                break;
            default:
                FontRenderer.drawString(2, g, text(159), 160, 15, 3);
                FontRenderer.drawWrapped(1, g, text(160), 160, 120, 300, 3);
                break;
        }

        Engine.drawButtons(g, 2);
    }

    private static void paintResults(Graphics g)
    {
        final String header;
        // Challenges and failed races get text 72 or 73; other finished races get a placing text,
        // 92 plus finishPosition.
        if (RaceLevel.gameType == 3 || RaceLevel.raceFailed)
            header = text(RaceLevel.raceFailed ? 73 : 72);
        else
            header = text(92 + RaceLevel.finishPosition);
        FontRenderer.drawString(2, g, header, 160, 15, 3);

        final String[] lines = {
            text(163) + " " + RaceLevel.formatLapTime(RaceLevel.finishTime, true),
            text(164) + " " + RaceLevel.formatLapTime(RaceLevel.bestLap, true),
            text(161) + " " + RaceLevel.topSpeedReached + text(117),
            text(162) + " " + RaceLevel.averageSpeed + text(117),
            SceneManager.pending ? text(GameScreen.dialogIds[3]) : "" };
        for (int i = 0; i < lines.length; i++)
            FontRenderer.drawString(1, g, lines[i], 160, 40 + i * (FontRenderer.lineHeight[1] + 4), 17);

        final String[] items = new String[itemCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = text(GameScreen.dialogIds[i == 1 && items.length == 2 ? 2 : i]);
        paintItems(g, items, null, 150);
    }

    /** A title in the top bar and the entries below it; locked entries, where open is given, are greyed. */
    private static void paintList(Graphics g, int titleId, String[] items, boolean[] open)
    {
        FontRenderer.drawString(2, g, text(titleId), 160, 15, 3);
        // Centres the list on y 120: with 7 entries and a step of 24 the first row sits at 120 -
        // 84 = 36.
        paintItems(g, items, open, 120 - items.length * step(items) / 2);
    }

    /** Rows are a line and 6 pixels apart, closer where that would not fit between the bars. */
    private static int step(String[] items)
    {
        // The 176 / count cap keeps all rows within 176 pixels, e.g. 9 entries get at most 19
        // pixels each.
        return Math.min(FontRenderer.lineHeight[2] + 6, 176 / items.length);
    }

    private static void paintItems(Graphics g, String[] items, boolean[] open, int top)
    {
        final int step = step(items);
        for (int i = 0; i < items.length; i++)
        {
            final int y = top + i * step;
            // The selected row gets its own colour; where open is given, locked rows take a darker
            // grey than the rest.
            g.setColor(i == selection ? 0xB22221 : (open != null && !open[i] ? 0x5A5A5A : 0x6B6B6B));
            // Each box starts 2 pixels above its text and is step - 2 tall, leaving a 2-pixel gap
            // between rows.
            g.fillRect(40, y - 2, 240, step - 2);
            FontRenderer.drawString(2, g, items[i], 160, y, 17);
        }
    }
}

/*
 * Drives the front end by key presses while Engine's loop runs: career and challenge races, the
 * car choice, pause and quit, the sound setting, results and the saved settings record. The
 * helpers read GameLogic's private screen state by reflection, step the cursor down to a menu
 * entry, wait for a race's lights to go out, and force a win by rewriting lap counts. Every test
 * starts from reset settings and GameLogic state 0 on one shared booted MIDlet, so tests that
 * change static fields such as selectedCar or soundEnabled set them back before they end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The front end as a player drives it, with Engine's loop running. */
public class FrontEndTest extends GameHarness
{
    @BeforeClass
    public static void start() throws Exception
    {
        boot();
        // UP then FIRE answers yes to the sound question before the title appears.
        press(UP);
        press(FIRE);
        waitFor("title", () -> Engine.gameState == 2);
        press(FIRE);
        waitFor("menu", () -> Engine.gameState == 10);
    }

    @Before
    public void freshProgress() throws Exception
    {
        // Settings and GameLogic are reset and state 0 is set, so each test starts at the main
        // menu with fresh progress; the wait lets the loop reach that menu before keys are sent.
        Engine.resetSettings();
        GameLogic.reset();
        GameLogic.setState(0);
        waitFor("menu", () -> screen() == 0);
    }

    static int screen() throws Exception
    {
        Field f = GameLogic.class.getDeclaredField("state");
        f.setAccessible(true);
        // Outside gameState 10 this gives -1, so a wait on a menu screen cannot match while a race
        // or another state is showing.
        return Engine.gameState == 10 ? f.getInt(null) : -1;
    }

    static void select(int entry) throws Exception
    {
        // Presses DOWN until GameLogic.selection equals the entry, then picks it with FIRE; each
        // press waits out a tick, so selection is read after the loop has moved it.
        while (GameLogic.selection != entry)
            press(DOWN);
        press(FIRE);
    }

    /** Waits for the lights to go out in the race just started. */
    static RaceLevel racing() throws Exception
    {
        waitFor("race", () -> Engine.gameState == 100);
        final RaceLevel race = RaceLevel.instance;
        // The countdown timer is forced to -59 before the wait; phase 0 is the phase in which the
        // race runs, as the challenge test checks.
        race.timer = -59;
        waitFor("lights out", () -> race.phase == 0);
        return race;
    }

    /** Puts the player a lap ahead of everyone past the finish, so the next tick ends the race as a win. */
    static void win(RaceLevel race)
    {
        // The loop starts at 1, so cars[0] keeps its lap; the player is set through playerCar
        // below.
        for (int i = 1; i < race.cars.length; i++)
            race.cars[i].lap = 0;
        // With laps 3, the player reads lap 4 while every other car reads 0, so the next tick
        // finishes the race with the player first.
        race.playerCar.lap = race.laps + 1;
    }

    @Test
    public void aCareerWinUnlocksTheNextTrackShowsResultsAndGoesOn() throws Exception
    {
        // Career entry 0 starts gameType 0 on track 5, the first career track.
        select(0);
        final RaceLevel race = racing();
        assertEquals(0, RaceLevel.gameType);
        assertEquals(5, RaceLevel.currentTrack);
        win(race);
        waitFor("results", () -> screen() == 300);
        assertEquals(1, RaceLevel.finishPosition);
        assertTrue(SceneManager.pending);
        // A win opens the next track, 1, and the challenge slot that unlockSlots maps to it, and
        // leaves pending set for the results screen.
        assertFalse("track 1 comes after track 5", GameScreen.lockedTracks[1]);
        assertTrue(GameScreen.unlockedTracks[1]);
        assertFalse("its challenge opens too", GameScreen.lockedChallenges[GameScreen.unlockSlots[1]]);
        assertTrue("the best time is kept", GameScreen.bestTimes[5] >= 0);

        RecordStore rs = RecordStore.openRecordStore("dirt", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        // The settings record is 98 bytes with lockedTracks from byte 14, so track 1's flag sits
        // at byte 15 and reads 0 once unlocked.
        assertEquals(98, record.length);
        assertEquals("lockedTracks[1] saved as unlocked", 0, record[14 + 1]);

        // Results entry 1 races the next track, and starting that race clears pending.
        select(1);
        racing();
        assertEquals(1, RaceLevel.currentTrack);
        assertFalse(SceneManager.pending);
    }

    @Test
    public void eachChallengeOpensAndStartsFromTheListInItsKindAndStage() throws Exception
    {
        // Entry 1 opens the challenge list (screen 1); challenge 0 starts locked, so FIRE on it
        // leaves screen 1 showing.
        select(1);
        waitFor("challenges", () -> screen() == 1);
        select(0);
        assertEquals("challenge 0 is locked", 1, screen());
        for (int i = 0; i < GameScreen.unlockSlots.length; i++)
        {
            // setSlot(i, false) lets challenge i start, where the locked challenge above did not.
            SceneManager.setSlot(i, false);
            select(i);
            final RaceLevel race = racing();
            assertEquals(3, RaceLevel.gameType);
            // The mode follows i / 3 and the stage i % 3; for example, challenge 4 gives raceMode
            // 0 and stage 1.
            assertEquals("rival, checkpoint, elimination: challenge " + i, new int[] { 1, 0, 2 }[i / 3], RaceLevel.raceMode);
            assertEquals(i % 3, RaceLevel.stageNumber);
            assertEquals("on the track whose win opens it", i, GameScreen.unlockSlots[RaceLevel.currentTrack]);
            // Five more ticks must pass with the race still running; on a track without flag 0x10
            // the car must also still be short of endSegment.
            final int tick = Engine.tickCount;
            waitFor("ticks", () -> Engine.tickCount > tick + 5);
            assertEquals("challenge " + i + " still racing", 0, race.phase);
            if ((GameScreen.trackFlags[RaceLevel.currentTrack] & 0x10) == 0)
                assertTrue("before the finish", race.playerCar.trackIndex < Renderer.instance.endSegment);
            // SOFT_RIGHT pauses (screen 200), and entry 2 then entry 1 return to the challenge
            // list for the next i.
            press(SOFT_RIGHT);
            waitFor("pause menu", () -> screen() == 200);
            select(2);
            select(1);
            waitFor("challenges", () -> screen() == 1);
        }
    }

    @Test
    public void theCarEntryPicksTheRacingCar() throws Exception
    {
        RaceLevel.selectedCar = 0;
        // Entry 3 steps selectedCar from 0 to 1; two LEFT presses then wrap below 0 to 7, the last
        // car.
        select(3);
        assertEquals(1, RaceLevel.selectedCar);
        press(LEFT);
        press(LEFT);
        assertEquals("steps round to the last car", 7, RaceLevel.selectedCar);
        select(0);
        assertEquals(7, racing().playerCar.carIndex);
        // Put back to 0 so later races use the default car.
        RaceLevel.selectedCar = 0;
    }

    @Test
    public void aRaceCanBePausedResumedAndQuit() throws Exception
    {
        // Entry 2 twice starts a race of gameType 1.
        select(2);
        select(2);
        racing();
        assertEquals(1, RaceLevel.gameType);
        press(SOFT_RIGHT);
        waitFor("pause menu", () -> screen() == 200);
        // FIRE picks the pause menu's first entry, which resumes the race.
        press(FIRE);
        waitFor("race again", () -> Engine.gameState == 100);
        press(SOFT_RIGHT);
        waitFor("pause menu", () -> screen() == 200);
        // Pause entry 2 quits to the main menu.
        select(2);
        waitFor("menu", () -> screen() == 0);
    }

    @Test
    public void winningTheLastCareerTrackCompletesTheCareer() throws Exception
    {
        // Every stage of the eight tracks is set open before the reset, which leaves the career on
        // its last track, 6, so one win completes it (screen 400).
        for (int t = 0; t < 8; t++)
            SceneManager.setStage(t, false);
        GameLogic.reset();
        assertEquals(6, GameScreen.stageTracks[SceneManager.stageGroup][SceneManager.stageIndex]);
        select(0);
        win(racing());
        waitFor("career complete", () -> screen() == 400);
        press(FIRE);
        waitFor("menu", () -> screen() == 0);
    }

    @Test
    public void aSoundOnAnswerAtTheStartHoldsAfterTheMenuTurnedSoundOff() throws Exception
    {
        Engine.soundOn = true;
        // Entry 4 turns sound off, which is then saved and read back below.
        select(4);
        waitFor("sound off", () -> !Engine.soundOn);
        // The MIDlet starts again: it reads the saved settings and asks the start question.
        Method load = Engine.class.getDeclaredMethod("loadSettings", int.class);
        // loadSettings and showMenu are private, so they are called by reflection to replay a
        // restart without a new MIDlet.
        load.setAccessible(true);
        load.invoke(null, 0);
        Method ask = Engine.class.getDeclaredMethod("showMenu");
        ask.setAccessible(true);
        ask.invoke(Engine.instance);
        // UP and FIRE answer yes, and that answer must win over the saved off setting: the title
        // tune plays and soundOn holds at the menu.
        press(UP);
        press(FIRE);
        waitFor("title", () -> Engine.gameState == 2);
        waitFor("the title's tune", () -> playing());
        press(FIRE);
        waitFor("menu", () -> Engine.gameState == 10);
        assertTrue(Engine.soundOn);
    }

    @Test
    public void resultsLeftWithBackShowNoUnlockAfterTheNextRace() throws Exception
    {
        select(0);
        win(racing());
        waitFor("results", () -> screen() == 300);
        assertTrue(SceneManager.pending);
        // Leaving the results with SOFT_RIGHT goes straight to the menu while pending is still set
        // from the win.
        press(SOFT_RIGHT);
        waitFor("menu", () -> screen() == 0);
        select(2);
        select(2);
        win(racing());
        waitFor("results", () -> screen() == 300);
        // The next win, from entry 2 twice, must show pending false, so the earlier unlock is not
        // shown again.
        assertFalse(SceneManager.pending);
    }

    @Test
    public void resetProgressLeavesOnlyTheFirstCareerTrackOpen() throws Exception
    {
        // Stage and race 1 are opened and saved so that entry 5 has progress and a store to erase;
        // the wait ends once track 1 is locked again.
        SceneManager.setStage(1, false);
        SceneManager.setRace(1, false);
        Engine.saveSettings(0);
        select(5);
        waitFor("reset", () -> SceneManager.isLocked(1));
        for (int t = 0; t < 8; t++)
            assertEquals("track " + t, t != 5, SceneManager.isLocked(t));
        assertEquals(5, GameScreen.stageTracks[SceneManager.stageGroup][SceneManager.stageIndex]);
        // listRecordStores gives null when no store exists, so null counts as zero stores.
        assertEquals("the store is gone", 0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
    }

    @Test
    public void theSettingsRecordReadsBackWhatWasSaved() throws Exception
    {
        SceneManager.setStage(2, false);
        GameScreen.bestTimes[2] = 1234;
        Engine.soundEnabled = false;
        // The first save adds the record and the second replaces it; both return true, and the
        // load must give the second save's 999.
        assertTrue("first save adds the record", Engine.saveSettings(0));
        GameScreen.bestTimes[2] = 999;
        assertTrue("a later save replaces it", Engine.saveSettings(0));

        // Each field is moved away from its saved value, so the load has to set every one of them
        // back.
        GameScreen.lockedTracks[2] = true;
        GameScreen.bestTimes[2] = -1;
        Engine.soundEnabled = true;
        Method load = Engine.class.getDeclaredMethod("loadSettings", int.class);
        load.setAccessible(true);
        load.invoke(null, 0);
        assertFalse(GameScreen.lockedTracks[2]);
        assertEquals(999, GameScreen.bestTimes[2]);
        assertFalse(Engine.soundEnabled);
        // soundEnabled is put back on for later tests.
        Engine.soundEnabled = true;
    }
}

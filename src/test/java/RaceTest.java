/*
 * Runs races tick by tick from the test thread: Engine's loop is paused after boot, and each
 * race.update() call does one tick's work. A race is opened through Engine.openRace once track,
 * mode and gameType are set, then updated past phase 1, the start. Tests then move cars, hold keys
 * through Engine.keysHeld, and check laps, speed, walls, collisions, AI input, the end of a
 * point-to-point race and the ranking. Held keys and Counter.count are static, so they are cleared
 * after every test so they do not carry into the next race.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Races on the 3D track, with Engine's loop paused so that each tick is driven from here. */
public class RaceTest extends GameHarness
{
    static RaceLevel race;

    @BeforeClass
    public static void start() throws Exception
    {
        boot();
        waitFor("sound question", () -> Engine.gameState == 6);
        // Pausing stops Engine's own updates; the 200 ms sleep lets a tick already running end
        // before the tests call update themselves.
        Engine.paused = true;
        Thread.sleep(200);
    }

    @After
    public void release()
    {
        Engine.keysHeld = 0;
        Counter.count = 0;
    }

    /** Loads a race as the front end does, and runs the lights out. */
    static void load(int track, int mode) throws Exception
    {
        // These fields are set before openRace; updates then run until phase leaves 1, so each
        // test starts with the race under way.
        RaceLevel.currentTrack = track;
        RaceLevel.raceMode = mode;
        RaceLevel.gameType = 1;
        Engine.instance.openRace();
        race = RaceLevel.instance;
        while (race.phase == 1)
            race.update();
    }

    static void ticks(int n)
    {
        for (int i = 0; i < n; i++)
            race.update();
    }

    @Test
    public void throttleDrivesAcrossSegmentsAndAFullLapCounts() throws Exception
    {
        load(5, 3);
        final Car player = race.playerCar;
        final int lap = player.lap;
        // keysHeld 1 is the throttle here; within 90 ticks the car builds speed and crosses the
        // line once.
        Engine.keysHeld = 1;
        ticks(90);
        assertTrue(player.forwardSpeed > 10f);
        assertEquals("crossing the line from the grid starts lap 1", lap + 1, player.lap);
        assertTrue(player.segment > 0 && player.segment < 20);
        assertTrue(race.displaySpeed > 0);
        // The player's own racing line keeps it on the road for the rest of the lap.
        Counter.count = 5;
        // At most 2000 updates, stopping as soon as the lap changes, so a car that leaves the road
        // fails the assertion instead of hanging.
        for (int i = 0; i < 2000 && player.lap == lap + 1; i++)
            race.update();
        assertEquals(lap + 2, player.lap);
        assertTrue(player.lapTimes[0] > 0);
    }

    @Test
    public void aWallPushesTheCarBackOntoTheRoadAndSlowsIt() throws Exception
    {
        load(5, 3);
        final Car car = race.playerCar;
        final TrackSegment seg = Renderer.instance.segments[car.segment];
        // Turned 1.2 rad off the segment's direction, wrapped into 0 to 2π, and moving at 30, the
        // car meets a wall within ten updates.
        car.steerAngle = car.bodyHeading = MathUtils.wrapRange(seg.direction + 1.2f, 0f, 6.2831855f);
        car.forwardSpeed = 30f;
        car.setState(1);
        car.driveState = 2;
        int flags = 0;
        for (int i = 0; i < 10; i++)
        {
            car.onUpdate();
            // The flags are OR-ed over all ten updates, since a contact may show in only one of
            // them.
            flags |= car.contactFlags;
        }
        assertTrue("slowed: " + car.forwardSpeed, car.forwardSpeed < 27f);
        assertEquals("the right wall sets flag 2, whose sparks are drawn at the right corners", 2, flags & 3);
        final TrackSegment now = Renderer.instance.segments[car.segment];
        final float[] l = new float[2], r = new float[2];
        now.sampleCorner(9, l);
        now.sampleCorner(6, r);
        // across projects the car onto the line from corner 9 (l) to corner 6 (r): 0 at l and 1 at
        // r, with 0.05 of slack on each side.
        final float across = ((car.worldX - l[0]) * (r[0] - l[0]) + (car.worldZ - l[1]) * (r[1] - l[1])) / ((r[0] - l[0]) * (r[0] - l[0]) + (r[1] - l[1]) * (r[1] - l[1]));
        assertTrue("between the walls: " + across, across > -0.05f && across < 1.05f);
    }

    @Test
    public void backingOverTheLineDoesNotPassACheckpointStage() throws Exception
    {
        load(5, 0);
        final Car player = race.playerCar;
        // keysHeld 2 backs up; the next loop stops once segment is in 1 to 195, and the check
        // after it needs more than 190, so the car must have wrapped back behind the line.
        Engine.keysHeld = 2;
        // Each update is a tick of Engine's loop, so the stage clock runs at its real rate.
        for (int i = 0; i < 400 && (player.segment == 0 || player.segment > 195); i++, Engine.tickCount++)
            race.update();
        assertTrue("backed behind the line: " + player.segment, player.segment > 190);
        Engine.keysHeld = 1;
        for (int i = 0; i < 400 && player.segment != 2; i++, Engine.tickCount++)
            race.update();
        // Driving forward to segment 2 crosses the line again, yet the lap stays 1 and the stage
        // keeps running.
        assertEquals("the stage goes on", 0, race.phase);
        assertEquals(1, player.lap);
        assertEquals(2, player.segment);
    }

    @Test
    public void aCarDrivingDownADescentStaysOnTheRoad() throws Exception
    {
        load(5, 3);
        final Car player = race.playerCar;
        Engine.keysHeld = 1;
        Counter.count = 5;
        float highest = 0f;
        for (int i = 0; i < 700; i++)
        {
            race.update();
            // Only segments with curvature above 90 count; there, the car's height above
            // groundHeight must stay under 2.
            if (Renderer.instance.segments[player.segment].curvature > 90f)
                highest = Math.max(highest, player.worldY - player.groundHeight);
        }
        assertTrue("above the road: " + highest, highest < 2f);
    }

    @Test
    public void anAiCarFinishesALapByItself() throws Exception
    {
        load(2, 3);
        final Car ai = race.cars[1];
        final int lap = ai.lap;
        // With no keys held, the AI car must cross the line twice within 3000 updates.
        for (int i = 0; i < 3000 && ai.lap < lap + 2; i++)
            race.update();
        assertEquals(lap + 2, ai.lap);
    }

    @Test
    public void anAiCarFacingAwayFromItsLineBrakesOnlyAtSpeed() throws Exception
    {
        load(5, 3);
        final Car ai = race.cars[1];
        ai.placeAt(40, 0);
        ai.steerAngle = ai.bodyHeading = MathUtils.wrapRange(Renderer.instance.segments[40].direction + 0.8f, 0f, 6.2831855f);
        ai.forwardSpeed = 10f;
        // At segment 40 facing 0.8 rad off the road, bit 2 of the input stays clear at speed 10
        // and is set at 30.
        assertEquals("slow enough to make the turn", 0, ai.chooseInput() & 2);
        ai.forwardSpeed = 30f;
        assertEquals("the line bends inside its turning circle", 2, ai.chooseInput() & 2);
    }

    @Test
    public void overlappingCarsArePushedApart() throws Exception
    {
        load(5, 3);
        final Car a = race.playerCar, b = race.cars[1];
        b.placeAt(a.segment, 0);
        // Both cars sit at the same spot, so resolveCollision must report the overlap, push them
        // apart and set a bit in 0xC0.
        a.placeAt(a.segment, 0);
        final float before = Math.abs(a.worldX - b.worldX) + Math.abs(a.worldZ - b.worldZ);
        assertTrue(a.resolveCollision(b));
        final float after = Math.abs(a.worldX - b.worldX) + Math.abs(a.worldZ - b.worldZ);
        assertTrue(after > before);
        assertTrue((a.contactFlags & 0xC0) != 0);
    }

    @Test
    public void aPointToPointRaceEndsAtTheEndSegment() throws Exception
    {
        load(4, 3);
        assertEquals("track 4 has no circuit flag", 0, GameScreen.trackFlags[4] & 0x10);
        assertTrue(Renderer.instance.endSegment > Renderer.instance.startSegment);
        // Starting two segments before endSegment, the race reaches phase 3 within 300 updates
        // once trackIndex reaches endSegment.
        race.playerCar.placeAt(Renderer.instance.endSegment - 2, 0);
        Counter.count = 5;
        for (int i = 0; i < 300 && race.phase == 0; i++)
            race.update();
        assertEquals(3, race.phase);
        assertTrue(race.playerCar.trackIndex >= Renderer.instance.endSegment);
    }

    @Test
    public void positionsRankByLapThenSegment() throws Exception
    {
        load(5, 3);
        final Car[] c = race.cars;
        c[0].placeAt(40, 0);
        c[1].placeAt(60, 0);
        c[2].placeAt(20, 0);
        c[3].placeAt(80, 0);
        for (int i = 0; i < 4; i++)
            c[i].lap = 1;
        c[2].lap = 2;
        // One update ranks the cars: car 2 on lap 2 comes first despite being on segment 20, and
        // the rest, all on lap 1, follow by segment: 80, 60, 40.
        race.update();
        assertEquals(1, c[2].position);
        assertEquals(2, c[3].position);
        assertEquals(3, c[1].position);
        assertEquals(4, c[0].position);
    }
}

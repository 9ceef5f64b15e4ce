import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;

/**
 * Builds the 3D track of a level, owns the cars' models and the chase camera, and draws the race
 * view through RenderQueue and M3G.
 */
public final class Renderer
{
    /**
     * Set by the constructor and cleared by dispose; the static helpers below go through it.
     */
    public static Renderer instance;
    public static Car playerCar;
    /** The camera; it also projects world points to the screen for the 2D effects. */
    public static RenderJob viewTransform;
    /** Image for the smoke puffs; none ships, so puffs are drawn as grey dots. */
    public static Object skidTexture;

    /**
     * Set once loadTrack has run RenderQueue.init, so dispose shuts the queue down only once.
     */
    private static boolean queueReady;

    // Core graphics3D helpers for rendering modes
    public static Graphics3D        graphics3D;
    public static Group             sceneRoot;
    public static Background        clearDepthBg;
    public static Background        clearColorBg;
    public static Background        clearAllBg;
    /**
     * Read only when each Background is first created.
     */
    public static int               clearColor = 0x000220D2;

    public static int renderFlags = 0;
    static {
        graphics3D = Graphics3D.getInstance();
        graphics3D.setDepthRange(0.0f, 1.0f);
        sceneRoot = new Group();
        // highQuality adds 0x2 to the hints that every bindTarget and flushAppearances call
        // receives.
        if (GameConfig.highQuality) renderFlags |= 0x2;
        graphics3D.resetLights();
    }

// clear graphics3D camera and lights
    public static void resetCamera() {
        graphics3D.setCamera(null, null);
        graphics3D.resetLights();
    }

// bind target and render job inside a pass
    public static void renderWith(Graphics g, RenderJob job) {
        // Every renderWith must be paired with endFrame, which releases the target.
        graphics3D.bindTarget(g, true, renderFlags);
        graphics3D.setViewport(RenderQueue.viewX, RenderQueue.viewY, RenderQueue.viewWidth, RenderQueue.viewHeight);
        job.apply(graphics3D);
    }

    /**
     * Mode 1 clears depth only, mode 2 clears colour only, and mode 3 clears both. Mode 0 and
     * unknown values clear nothing. Each Background is created lazily, and the first call fixes
     * its colour, so later changes to clearColor are ignored.
     */
    public static void clear(int mode) {
        switch (mode) {
            case 1:
                if (clearDepthBg == null) {
                    clearDepthBg = new Background();
                    clearDepthBg.setColorClearEnable(false);
                }
                graphics3D.clear(clearDepthBg);
                break;
            case 2:
                if (clearColorBg == null) {
                    clearColorBg = new Background();
                    clearColorBg.setDepthClearEnable(false);
                    clearColorBg.setColor(clearColor);
                }
                graphics3D.clear(clearColorBg);
                break;
            case 3:
                if (clearAllBg == null) {
                    clearAllBg = new Background();
                    clearAllBg.setColor(clearColor);
                }
                graphics3D.clear(clearAllBg);
                break;
            case 0:
                break;
        }
    }

    public static void renderScene() {
        graphics3D.render(sceneRoot, null);
    }

    public static void releaseTarget() {
        graphics3D.releaseTarget();
    }

    public TrackSegment[] segments;
    public int segmentCount;
    public int startSegment;
    public int endSegment;
    /** [0] is the camera's current shake, [1] the next one; a landing writes [1]. */
    public float[] impactLevels = new float[2];
    public AppearanceHelper appearance;
    public PooledModel[] carModels = new PooledModel[GameScreen.modelNames.length];

    private final AppearanceHelper roadAppearance = new AppearanceHelper();
    private boolean ready;
    private int visibleFrom;

    // Smoke puffs: x, y, z, dx, dy, dz and age, in a ring.
    private final float[][] puffs = new float[16][7];
    private int nextPuff;

    public Renderer()
    {
        instance = this;
        viewTransform = new RenderJob();
        // The race view starts 30 pixels down and is 320 by 190.
        RenderQueue.setViewport(viewTransform, 0, 30, 320, 190);
        appearance = new AppearanceHelper();
        appearance.setMode(AppearanceHelper.MODE_DECAL);
        appearance.setRenderFlags(AppearanceHelper.CULL_NONE);
    }

    /** Degrees, as RaceLevel's tables take them, folded into 0..359. */
    public static int wrapDegrees(int degrees)
    {
        // Adding 360 after the remainder lifts negative values, e.g. -90 becomes 270.
        return (degrees % 360 + 360) % 360;
    }

    /** Ages the smoke puffs once a tick. */
    public static void flush()
    {
        for (int i = 0; i < instance.puffs.length; i++)
        {
            float[] p = instance.puffs[i];
            // Age counts down from the 8 that addSkidMark sets; each tick the puff moves by its
            // velocity until the age reaches 0.
            if (p[6] > 0f)
            {
                p[0] += p[3];
                p[1] += p[4];
                p[2] += p[5];
                p[6]--;
            }
        }
    }

    /** Puts the player back on segment seg, under cover of the fade. */
    public static void switchScene(int seg)
    {
        // The car is placed first because resetTrack reads its segment to set the road window and
        // the camera.
        playerCar.placeAt(seg, 0);
        instance.resetTrack();
    }

    public static void dispose()
    {
        if (queueReady)
            RenderQueue.shutdown();
        queueReady = false;
        instance = null;
        playerCar = null;
    }

    public final int nextSegment(int i)
    {
        // segmentCount must be above 0; the last segment wraps to 0, and prevSegment adds
        // segmentCount so that 0 wraps back to the last.
        return (i + 1) % segmentCount;
    }

    public final int prevSegment(int i)
    {
        return (i + segmentCount - 1) % segmentCount;
    }

    public final void loadTrack(int trackId)
    {
        final RaceLevel level = RaceLevel.instance;

        RaceLevel.backgroundIndex = GameScreen.levelMap[trackId];
        // Segment i spans cross-sections i and i + 1, so there is one segment fewer than
        // cross-sections.
        segmentCount = level.segmentCount - 1;
        segments = new TrackSegment[segmentCount];
        for (int i = 0; i < segmentCount; i++)
            segments[i] = new TrackSegment(level, i);

        // A circuit starts and ends at the line on segment 0; a point-to-point race runs from just
        // after the line to just before it.
        if ((GameScreen.trackFlags[trackId] & 0x10) != 0)
            startSegment = endSegment = 0;
        else
        {
            startSegment = 2;
            endSegment = segmentCount - 4;
        }

        RenderQueue.init(8);
        queueReady = true;
    }

    private void loadModel(int carIndex) throws Exception
    {
        // Cars that share a model load it only once.
        if (carModels[carIndex] == null)
        {
            PooledModel model = PooledModel.obtain();
            model.load(GameScreen.modelNames[carIndex]);
            // The model has no quad cache slot to give back on release.
            model.meshIndex = -1;
            carModels[carIndex] = model;
        }
    }

    public final Car createCar(int carIndex, boolean isPlayer) throws Exception
    {
        loadModel(carIndex);
        Car car = new Car(null, carIndex);
        if (isPlayer)
            playerCar = car;
        return car;
    }

    /** Loads the model of a car that races only as a recorded ghost. */
    public final void addRacerSlot(int carIndex) throws Exception
    {
        loadModel(carIndex);
    }

    public final void finishLoad()
    {
        PooledModel.collectAppearances();
        // Appearances are gathered once, so this must run after every createCar and addRacerSlot.
        PooledModel.flushAppearances(renderFlags, 0, 0);
        ready = true;
    }

    public final boolean isReady()
    {
        return ready;
    }

    public final void resetTrack()
    {
        // The camera shake and the puffs are cleared before the road window and the camera are set
        // again.
        impactLevels[0] = impactLevels[1] = 0f;
        for (int i = 0; i < puffs.length; i++)
            puffs[i][6] = 0f;
        updateRoad();
        updateCars();
    }

    public final void releaseTrack()
    {
        ready = false;
        for (int i = 0; i < carModels.length; i++)
        {
            // Emptying the slot makes a later loadModel load the model again.
            if (carModels[i] != null)
                carModels[i].release();
            carModels[i] = null;
        }
        segments = null;
        dispose();
    }

    /** The road is drawn from two segments behind the player to 12 ahead. */
    public final void updateRoad()
    {
        // Wraps below 0, e.g. segment 0 of 50 gives 48.
        visibleFrom = prevSegment(prevSegment(playerCar.segment));
    }

    public final boolean canRender(int seg, int ahead, boolean all)
    {
        // Counts the distance from visibleFrom modulo the lap; ahead + 2 covers the two segments
        // behind. With visibleFrom 48 of 50, segment 5 is 7 away and drawn for ahead 12.
        return all || (seg - visibleFrom + segmentCount) % segmentCount <= ahead + 2;
    }

    /** Moves the chase camera behind the player and publishes where it looks for the 2D parts. */
    public final void updateCars()
    {
        RaceLevel.instance.updateThrottle();

        // Heading 0 looks along -Z and π/2 along +X, as TrackSegment.direction does.
        final float dx = MathUtils.sin(playerCar.bodyHeading), dz = -MathUtils.cos(playerCar.bodyHeading);
        // Each tick the next shake becomes current and the one after it is minus half of it, so a
        // landing of 8 gives 8, -4, 2, -1 and so on.
        impactLevels[0] = impactLevels[1];
        impactLevels[1] = -impactLevels[1] / 2f;

        // The camera sits 70 units behind and 30 above the car and looks at a point 30 ahead and 5
        // up.
        final float camX = playerCar.worldX - dx * 70f, camZ = playerCar.worldZ - dz * 70f;
        viewTransform.translateView(camX, playerCar.worldY + 30f + impactLevels[0], camZ, 0);
        viewTransform.setTarget(playerCar.worldX + dx * 30f, playerCar.worldY + 5f, playerCar.worldZ + dz * 30f);

        RaceLevel.instance.cameraX = (int) camX;
        // RaceLevel's flat map calls the ground axis y, which is world z here.
        RaceLevel.instance.cameraY = (int) camZ;
        RaceLevel.instance.cameraIndex = playerCar.segment;
        // 57.29578 is degrees per radian.
        RaceLevel.instance.heading = wrapDegrees((int) (playerCar.bodyHeading * 57.29578f));
    }

    /** Once the lights are out, cars still waiting on the grid (state 0) are handed to their drivers. */
    public final void updatePhase(int phase)
    {
        RaceLevel.instance.updateEffects();
        // During phase 1 the loop does not run, so grid cars keep waiting.
        for (int i = 0; phase != 1 && i < RaceLevel.instance.cars.length; i++)
        {
            if (RaceLevel.instance.cars[i].state == 0)
                RaceLevel.instance.cars[i].setState(4);
        }
    }

    public final void addSkidMark(float x, float y, float z, float dx, float dy, float dz, Object texture)
    {
        float[] p = puffs[nextPuff];
        // A ring of 16, so each new puff overwrites the oldest one.
        nextPuff = (nextPuff + 1) % puffs.length;
        p[0] = x;
        p[1] = y;
        p[2] = z;
        p[3] = dx;
        p[4] = dy;
        p[5] = dz;
        p[6] = 8f;
    }

    /** Draws the visible road. */
    public final void render()
    {
        for (int i = 0; i < segmentCount; i++)
        {
            if (canRender(i, 12, false))
                graphics3D.render(segments[i].road, QuadCache.stripShape, roadAppearance.appearance, null);
        }
    }

    public final void draw(Graphics g)
    {
        RaceLevel.instance.drawSky(g);

        // The sky is drawn first, the 3D pass next, then the 2D puffs and the weather on top of
        // it.
        RenderQueue.draw(g, viewTransform);
        RenderQueue.clearBuffers(1);
        render();
        for (int i = 0; i < RaceLevel.instance.cars.length; i++)
            RaceLevel.instance.cars[i].render();
        RenderQueue.flush(-1);
        RenderQueue.endFrame();

        final float[] point = new float[4];
        g.setColor(0xB0B0B0);
        for (int i = 0; i < puffs.length; i++)
        {
            if (puffs[i][6] > 0f)
            {
                System.arraycopy(puffs[i], 0, point, 0, 3);
                point[3] = 1f;
                viewTransform.projectToScreen(point);
                // A puff behind the camera has w below 0 and would show mirrored.
                if (point[3] > 0f)
                    g.fillRect((int) point[0] - 1, (int) point[1] - 1, 3, 3);
            }
        }

        RaceLevel.drawWeather(g);
    }
}

/*
 * Wraps the renderer and its caches behind static calls and keeps a four-slot ring of queued
 * quads, each slot with its own cache buffer, transform holder, appearance helper and group
 * number. init sizes QuadCache, SpriteBatch and both pools from GameConfig before allocate
 * acquires the ring's buffers, and shutdown tears things down in the reverse direction. enqueue
 * writes at tail, and flush renders the slots between head and tail, optionally only those of one
 * group.
 */
import javax.microedition.lcdui.Graphics;

// Central render queue facade orchestrating cache frames and renderer targets
public final class RenderQueue {

    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth  = 320;
    public static int viewHeight = 240;

    public static int[]      bufferHandles;
    public static int[]      stateHandles;
    public static int[]      groups;
    public static TransformHolder[]    items;
    public static AppearanceHelper[]     params;
    /**
     * head and tail index the ring; equal values mean nothing is pending.
     */
    public static int       head;
    public static int       tail;

// init render queue subsystems
    public static void init(int capacity) {
        // QuadCache must be sized before allocate, which acquires four of its buffers.
        QuadCache.allocate(GameConfig.quadCacheSize);
        SpriteBatch.allocate(GameConfig.spriteBatchSize, capacity);
        PooledModel.initPool(GameConfig.modelPoolSize);
        Pool.initPool(GameConfig.appearancePoolSize);
        allocate();
    }

// shutdown render queue
    public static void shutdown() {
        // The camera is reset and the ring freed before the caches that own its buffers are
        // released.
        Renderer.resetCamera();
        free();
        QuadCache.releaseAll();
        SpriteBatch.releaseAll();
        PooledModel.releasePool();
        Pool.clearPool();
    }

// bind target and render job inside a pass
    public static void draw(Graphics g, RenderJob job) {
        Renderer.renderWith(g, job);
    }

    public static void clearBuffers(int mode) {
        Renderer.clear(mode);
    }

    public static void renderFrame() {
        Renderer.renderScene();
    }

    public static void endFrame() {
        Renderer.releaseTarget();
    }

// push viewport region and callback
    public static void setViewport(RenderJob job, int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth  = w;
        viewHeight = h;
        job.updatePerspective();
    }

// create pooled quad buffers
    private static void allocate() {
        bufferHandles = new int[4];
        stateHandles  = new int[4];
        groups = new int[4];
        items = new TransformHolder[4];
        params = new AppearanceHelper[4];
        for (int i = 0; i < 4; i++) {
            bufferHandles[i] = QuadCache.acquire();
            stateHandles[i]  = QuadCache.getMinIndex();
            items[i] = TransformHolder.create();
            // The default color follows whichever background index is set at the time init runs.
            QuadCache.getBuffer(bufferHandles[i]).setDefaultColor(GameScreen.buttonColors[RaceLevel.backgroundIndex]);
        }
        head = 0;
        tail = 0;
    }

    private static void free() {
        for (int i = 0; i < 4; i++) {
            items[i] = null;
            params[i] = null;
        }
        bufferHandles = null;
        stateHandles  = null;
        groups = null;
        items = null;
        params = null;
    }

// queue a quad for rendering
    public static int enqueue(PooledModel part, int meshIndex, short[] positions, TransformHolder transform,
                              AppearanceHelper params, int group) {
        // Returns -1 without touching the ring when transform or params is missing; otherwise it
        // returns the slot used.
        if (transform == null || params == null) return -1;
        int offset = tail;
        RenderQueue.items[tail].copyFrom(transform);
        RenderQueue.params[tail] = params;
        groups[tail] = group;
        if (++tail >= 4) tail = 0;
        // Head is pushed forward so that head and tail are not left equal, which flush would read
        // as empty.
        if (tail == head)
            if (++head >= 4) head = 0;
        QuadCache.setQuad(bufferHandles[offset], part, meshIndex, positions);
        return offset;
    }

// flush queued quads for a group id (-1 = all)
    public static void flush(int filter) {
        if (head == tail) return;
        // When head is before tail the entries form one run. Otherwise the ring wraps and is
        // walked as head through 3 and then 0 through tail-1; for example, head 2 and tail 1 visit
        // slots 2, 3 and 0. A filter of -1 matches every group.
        if (head < tail) {
            for (int i = head; i < tail; i++) {
                if (filter == -1 || filter == groups[i])
                    QuadCache.render(bufferHandles[i], stateHandles[i], params[i], items[i]);
            }
        } else {
            for (int i = head; i < 4; i++) {
                if (filter == -1 || filter == groups[i])
                    QuadCache.render(bufferHandles[i], stateHandles[i], params[i], items[i]);
            }
            for (int i = 0; i < tail; i++) {
                if (filter == -1 || filter == groups[i])
                    QuadCache.render(bufferHandles[i], stateHandles[i], params[i], items[i]);
            }
        }
    }

}

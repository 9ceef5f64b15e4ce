/*
 * Each run method repeats one rendering call 30 times inside a Profiler section, but only when
 * enabled is true, Engine.shouldSkipStress returns false and the shared frameCounter has reached
 * 500. enabled is a constant false, so as written every method returns at its first check. The
 * labels that were stressed are kept in seenLabels and seenObjects.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class StressTest
{
    public static final boolean enabled = false;
    public static int frameCounter = 0;

    public static Hashtable seenLabels = new Hashtable();

    public static Hashtable seenObjects = new Hashtable();

    public static void runRenderableStress(PooledModel renderable, TransformHolder transform, String label)
    {
        if (!enabled) { return; }
        if (Engine.shouldSkipStress()) { return; }
        // frameCounter is shared by all six methods, so calls to any of them count toward 500; the
        // pre-increment lets the 500th call run, and every call after it runs too.
        if (++frameCounter < 500) { return; }

        // Profiler.begin does nothing unless Profiler.enabled is also true, so no timings are kept
        // otherwise.
        Profiler.begin(label);

        for (int i = 0; i < 30; ++i)
        {
            renderable.renderPart(transform, null);
        }

        Profiler.end();
        // The label is both key and value, so seenLabels works as a set and a repeated label
        // leaves one entry.
        seenLabels.put(label, label);
    }

    public static void runBackgroundStress(Graphics graphics)
    {
        if (!enabled) { return; }
        if (Engine.shouldSkipStress()) { return; }
        if (++frameCounter < 500) { return; }

        Profiler.begin("bg");

        for (int i = 0; i < 30; ++i)
        {
            RaceLevel.instance.drawSky(graphics);
        }

        Profiler.end();
    }

    public static void runEffectsStress()
    {
        if (!enabled) { return; }
        if (Engine.shouldSkipStress()) { return; }
        if (++frameCounter < 500) { return; }

        Profiler.begin("crlz");

        for (int i = 0; i < 30; ++i)
        {
            RenderQueue.clearBuffers(1);
        }

        Profiler.end();
    }

    public static void runEngineStress()
    {
        if (!enabled) { return; }
        if (Engine.shouldSkipStress()) { return; }
        if (++frameCounter < 500) { return; }

        Profiler.begin("eng");

        for (int i = 0; i < 30; ++i)
        {
            RenderQueue.renderFrame();
        }

        Profiler.end();
    }

    public static void runObjectStress(Object renderNode, TransformHolder matrix, String label)
    {
        if (!enabled) { return; }
        if (Engine.shouldSkipStress()) { return; }
        if (++frameCounter < 500) { return; }

        Profiler.begin(label);

        for (int i = 0; i < 30; ++i)
        {
            PooledModel.renderNode(renderNode, matrix);
        }

        Profiler.end();
        seenObjects.put(label, label);
    }

    public static void runS3dStress()
    {
        if (!enabled) { return; }
        if (Engine.shouldSkipStress()) { return; }
        if (++frameCounter < 500) { return; }

        Profiler.begin("s3d");

        for (int i = 0; i < 30; ++i)
        {
            Renderer.instance.render();
        }

        Profiler.end();
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;

// Core graphics3D helpers for rendering modes
public final class Renderer2 {

    public static Graphics3D        graphics3D;
    public static Group             sceneRoot;
    public static Background        clearColorBg;
    public static Background        clearDepthBg;
    public static Background        clearAllBg;
    public static int               clearColor = 0x000220D2;

    public static int renderFlags = 0;
    static {
        graphics3D = Graphics3D.getInstance();
        graphics3D.setDepthRange(0.0f, 1.0f);
        sceneRoot = new Group();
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
                if (clearColorBg == null) {
                    clearColorBg = new Background();
                    clearColorBg.setColorClearEnable(false);
                }
                graphics3D.clear(clearColorBg);
                break;
            case 2:
                if (clearDepthBg == null) {
                    clearDepthBg = new Background();
                    clearDepthBg.setDepthClearEnable(false);
                    clearDepthBg.setColor(clearColor);
                }
                graphics3D.clear(clearDepthBg);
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

}

// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private float alphaThreshold, depthOffsetFactor, depthOffsetUnits;
    private boolean colorWrite = true, alphaWrite = true, depthTest = true, depthWrite = true;

    /**
     * Any int is stored here, unlike M3G, which throws IllegalArgumentException for a mode that is
     * not one of its blending constants.
     */
    public void setBlending(int mode) { blending = mode; }

    public int getBlending() { return blending; }

    /**
     * No range check in this stub, unlike M3G, which throws IllegalArgumentException for a
     * threshold outside 0 to 1.
     */
    public void setAlphaThreshold(float threshold) { alphaThreshold = threshold; }

    public float getAlphaThreshold() { return alphaThreshold; }

    public void setColorWriteEnable(boolean enable) { colorWrite = enable; }

    public boolean isColorWriteEnabled() { return colorWrite; }

    public void setAlphaWriteEnable(boolean enable) { alphaWrite = enable; }

    public boolean isAlphaWriteEnabled() { return alphaWrite; }

    public void setDepthTestEnable(boolean enable) { depthTest = enable; }

    public boolean isDepthTestEnabled() { return depthTest; }

    public void setDepthWriteEnable(boolean enable) { depthWrite = enable; }

    public boolean isDepthWriteEnabled() { return depthWrite; }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }

    public float getDepthOffsetFactor() { return depthOffsetFactor; }

    public float getDepthOffsetUnits() { return depthOffsetUnits; }
}

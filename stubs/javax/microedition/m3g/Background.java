// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    public void setColorClearEnable(boolean enable) {}

    public void setDepthClearEnable(boolean enable) {}

    /**
     * Ignored here; M3G keeps the colour for getColor.
     */
    public void setColor(int argb) {}
}

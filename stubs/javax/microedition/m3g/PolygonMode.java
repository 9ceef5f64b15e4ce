// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    /**
     * These setters keep nothing, unlike M3G.
     */
    public void setCulling(int mode) {}

    public void setWinding(int mode) {}

    public void setShading(int mode) {}

    public void setPerspectiveCorrectionEnable(boolean enable) {}
}

// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    /**
     * Ignored here; M3G stores this projection.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {}
}

// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public void setCompositingMode(CompositingMode mode) { compositingMode = mode; }

    public CompositingMode getCompositingMode() { return compositingMode; }

    public void setPolygonMode(PolygonMode mode) { polygonMode = mode; }

    public PolygonMode getPolygonMode() { return polygonMode; }

    /**
     * Always null, unlike M3G, which returns the texture that was set.
     */
    public Texture2D getTexture(int index) { return null; }
}

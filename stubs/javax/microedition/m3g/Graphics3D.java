// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    public static Graphics3D getInstance() { return instance; }

    public void setDepthRange(float near, float far) {}

    public void resetLights() {}

    public void setCamera(Camera camera, Transform transform) {}

    /**
     * Never throws, unlike M3G when already bound.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {}

    public void setViewport(int x, int y, int width, int height) {}

    public void clear(Background background) {}

    public void releaseTarget() {}

    public void render(Node node, Transform transform) {}

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {}
}

// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private final int width;

    /**
     * Format is ignored here; M3G rejects invalid ones.
     */
    public Image2D(int format, Object image) { width = ((Image) image).getWidth(); }

    public int getWidth() { return width; }
}

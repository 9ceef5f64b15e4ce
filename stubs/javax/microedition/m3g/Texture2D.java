// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_REPLACE = 228;
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;

    private Image2D image;

    /**
     * Unlike M3G, no null or size check.
     */
    public Texture2D(Image2D image) { this.image = image; }

    public void setBlending(int func) {}

    public void setFiltering(int levelFilter, int imageFilter) {}

    public Image2D getImage() { return image; }

    public void setImage(Image2D image) { this.image = image; }
}

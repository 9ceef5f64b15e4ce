/*
 * Configures one M3G Appearance from small integer codes. Six CompositingMode objects are built
 * once in the static initializer and shared by all helpers, and setMode points the appearance at
 * one of them and clears dirty. setAlphaThreshold first calls ensureMutableCompositing, which
 * swaps in a private copy so the change does not reach the shared object; dirty records that this
 * copy is in place. setRenderFlags splits a flag word into bit groups and applies them to a
 * PolygonMode that each helper creates on first use.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;

public final class AppearanceHelper
{
    /**
     * Codes for setMode; any other value prints an error and leaves the compositing mode as it
     * was.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALPHA = 1;
    public static final int MODE_DECAL = 2;
    public static final int MODE_NO_DEPTH = 3;
    public static final int MODE_ADDITIVE = 4;
    public static final int MODE_ALPHA_TEST = 5;

    /**
     * Bits for setRenderFlags, read in groups: 0x3 chooses culling (1, 2 or 3), 0xc winding, 0x30
     * shading and 0xf0 perspective correction; FLAT_SHADING lies inside both the shading and the
     * perspective masks.
     */
    public static final int RENDER_FRONT = 1;
    public static final int RENDER_BACK = 2;
    public static final int CULL_NONE = 3;
    public static final int RENDER_CCW = 4;
    public static final int FLAT_SHADING = 0x10;
    public static final int PERSPECTIVE_CORRECT = 0x40;

    /**
     * Shared by every instance through setMode, so they must only be changed after
     * ensureMutableCompositing has put a private copy in their place.
     */
    public static CompositingMode defaultMode;
    public static CompositingMode alphaMode;
    public static CompositingMode additiveMode;
    public static CompositingMode decalMode;
    public static CompositingMode noDepthMode;
    public static CompositingMode alphaTestMode;

    public Appearance appearance = new Appearance();
    public PolygonMode polygonMode;
    /**
     * True while the appearance holds this helper's private compositing copy; false after setMode,
     * when the current mode may be one of the shared ones.
     */
    public boolean dirty;

    static
    {
        defaultMode = new CompositingMode();
        defaultMode.setBlending(CompositingMode.REPLACE);

        alphaMode = new CompositingMode();
        alphaMode.setBlending(CompositingMode.ALPHA);
        alphaMode.setAlphaThreshold(1.0f);
        alphaMode.setColorWriteEnable(true);
        alphaMode.setAlphaWriteEnable(false);
        alphaMode.setDepthTestEnable(true);
        alphaMode.setDepthWriteEnable(true);

        alphaTestMode = new CompositingMode();
        alphaTestMode.setBlending(CompositingMode.ALPHA_ADD);
        alphaTestMode.setAlphaThreshold(0.5f);
        alphaTestMode.setColorWriteEnable(true);
        alphaTestMode.setAlphaWriteEnable(false);
        alphaTestMode.setDepthTestEnable(true);
        alphaTestMode.setDepthWriteEnable(true);

        additiveMode = new CompositingMode();
        additiveMode.setBlending(CompositingMode.ALPHA_ADD);
        additiveMode.setAlphaThreshold(1.0f);
        additiveMode.setColorWriteEnable(true);
        additiveMode.setAlphaWriteEnable(false);
        additiveMode.setDepthTestEnable(true);
        additiveMode.setDepthWriteEnable(true);

        decalMode = new CompositingMode();
        decalMode.setBlending(CompositingMode.ALPHA);
        decalMode.setAlphaThreshold(1.0f);
        decalMode.setColorWriteEnable(true);
        decalMode.setAlphaWriteEnable(false);
        decalMode.setDepthTestEnable(true);
        decalMode.setDepthWriteEnable(true);
        // Besides alpha blending, the decal applies a depth offset of factor 1 and 5 units, which
        // shifts its depth values against geometry drawn at the same place.
        decalMode.setDepthOffset(1.0f, 5.0f);

        // Only depth test and depth write are set; blending and the other settings keep the
        // CompositingMode defaults.
        noDepthMode = new CompositingMode();
        noDepthMode.setDepthTestEnable(false);
        noDepthMode.setDepthWriteEnable(false);
    }

    public AppearanceHelper()
    {
        this.setMode(0);
    }

    public final void setMode(int mode)
    {
        switch (mode)
        {
            case MODE_DEFAULT:
            {
                appearance.setCompositingMode(defaultMode);
                break;
            }

            case MODE_ALPHA:
            {
                appearance.setCompositingMode(alphaMode);
                break;
            }

            case MODE_ALPHA_TEST:
            {
                appearance.setCompositingMode(alphaTestMode);
                break;
            }

            case MODE_ADDITIVE:
            {
                appearance.setCompositingMode(additiveMode);
                break;
            }

            case MODE_DECAL:
            {
                appearance.setCompositingMode(decalMode);
                break;
            }

            case MODE_NO_DEPTH:
            {
                appearance.setCompositingMode(noDepthMode);
                break;
            }

            default:
            {
                System.err.println("S3dAppearance.setMode has unknown mode '" + mode + '\'');
                break;
            }
        }

        // Clearing dirty makes the next setAlphaThreshold copy whatever mode is now set; after an
        // unknown code that is the previous mode, possibly an earlier private copy.
        this.dirty = false;
    }

    // Replaces the shared compositing mode with a private copy before it is changed
    private void ensureMutableCompositing()
    {
        // Copies only once between setMode calls; later changes edit the same private copy.
        if (!this.dirty)
        {
            CompositingMode copy = new CompositingMode();
            CompositingMode source = appearance.getCompositingMode();

            copy.setAlphaThreshold(source.getAlphaThreshold());
            copy.setBlending(source.getBlending());
            copy.setDepthOffset(source.getDepthOffsetFactor(),
                    source.getDepthOffsetUnits());
            copy.setAlphaWriteEnable(source.isAlphaWriteEnabled());
            copy.setColorWriteEnable(source.isColorWriteEnabled());
            copy.setDepthTestEnable(source.isDepthTestEnabled());
            copy.setDepthWriteEnable(source.isDepthWriteEnabled());

            appearance.setCompositingMode(copy);
            this.dirty = true;
        }
    }

    private void ensurePolygonMode()
    {
        // One PolygonMode per helper, created on the first flag call and reused; each polygon
        // setter below calls this first.
        if (this.polygonMode == null)
        {
            this.polygonMode = new PolygonMode();
            appearance.setPolygonMode(this.polygonMode);
        }
    }

    /**
     * Takes a 0–255 value and stores it as 0.0–1.0: 128 becomes 128 / 255 ≈ 0.502, and
     * out-of-range input is clamped first, so 300 gives 1.0 and -5 gives 0.
     */
    public final void setAlphaThreshold(int threshold)
    {
        this.ensureMutableCompositing();

        threshold = MathUtil.clamp(threshold, 0, 255);
        appearance.getCompositingMode().setAlphaThreshold(threshold / 255.0f);
    }

    private void setCullMode(int options)
    {
        this.ensurePolygonMode();

        // From setRenderFlags, options is 1, 2 or 3, so the default branch is only reached by
        // other values. RENDER_FRONT culls back faces and RENDER_BACK culls front faces.
        switch (options)
        {
            case RENDER_FRONT:
            {
                polygonMode.setCulling(PolygonMode.CULL_BACK);
                return;
            }

            case RENDER_BACK:
            {
                polygonMode.setCulling(PolygonMode.CULL_FRONT);
                return;
            }

            case CULL_NONE:
            {
                polygonMode.setCulling(PolygonMode.CULL_NONE);
                return;
            }

            default:
            {
                System.err.println("S3dAppearance.setCullMode has unknown mode '" + options + '\'');
                return;
            }
        }
    }

    private void setWinding(int options)
    {
        this.ensurePolygonMode();

        // options is flags & 0xc: only 4 selects counter-clockwise, while 8 or 12 select
        // clockwise.
        if (options == RENDER_CCW)
        {
            polygonMode.setWinding(PolygonMode.WINDING_CCW);
        }
        else
        {
            polygonMode.setWinding(PolygonMode.WINDING_CW);
        }
    }

    private void setShading(int options)
    {
        this.ensurePolygonMode();

        // options is flags & 0x30: only 0x10 selects flat shading; 0x20 and 0x30 select smooth.
        if (options == FLAT_SHADING)
        {
            polygonMode.setShading(PolygonMode.SHADE_FLAT);
        }
        else
        {
            polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
        }
    }

    private void setPerspectiveCorrection(int options)
    {
        this.ensurePolygonMode();

        // With 0x40 set, correction still follows the global GameConfig.perspectiveOn, so it is on
        // only if that is true as well.
        if ((options & PERSPECTIVE_CORRECT) != 0)
        {
            polygonMode.setPerspectiveCorrectionEnable(GameConfig.perspectiveOn);
        }
        else
        {
            polygonMode.setPerspectiveCorrectionEnable(false);
        }
    }

    /**
     * A group whose bits are all zero is skipped and keeps its earlier setting. For flags 0x15,
     * cull gets 1 (back faces culled), winding gets 4 (counter-clockwise), shading gets 0x10
     * (flat), and perspective gets 0x10, which lacks the 0x40 bit and so turns correction off.
     */
    public final void setRenderFlags(int flags)
    {
        if ((flags & 0x3) != 0)
        {
            this.setCullMode(flags & 0x3);
        }

        if ((flags & 0xc) != 0)
        {
            this.setWinding(flags & 0xc);
        }

        if ((flags & 0x30) != 0)
        {
            this.setShading(flags & 0x30);
        }

        if ((flags & 0xf0) != 0)
        {
            this.setPerspectiveCorrection(flags & 0xf0);
        }
    }
}

import javax.microedition.m3g.Transform;

public final class TransformHolder
{
    public Transform transform = new Transform();
    /**
     * One shared 16-float scratch buffer, so addTranslation must not run at the same time on more
     * than one thread.
     */
    private static float[] temp = new float[] { 0,0,0, 0,0,0, 0,0,0, 0,0,0, 0,0,0, 0 };

    private TransformHolder()
    {
    }

    public final void reset()
    {
        transform.setIdentity();
    }

    public final void copyFrom(TransformHolder other)
    {
        transform.set(other.transform);
    }

    public static TransformHolder create()
    {
        return new TransformHolder();
    }

    public static void resetTransform(TransformHolder a)
    {
	a.transform.setIdentity();
    }

    public static void copy(TransformHolder a, TransformHolder b)
    {
        a.transform.set(b.transform);
    }

    public static void translate(TransformHolder a, float dx, float dy, float dz)
    {
        a.transform.postTranslate(dx, dy, dz);
    }

    /**
     * Passes angle and the axis (x, y, z) on to postRotate as floats; an all-zero axis is
     * only valid with a zero angle.
     */
    public static void rotate(TransformHolder a, float angle, int x, int y, int z)
    {
        a.transform.postRotate(angle, (float)x, (float)y, (float)z);
    }

    public static void scale(TransformHolder a, float sx, float sy, float sz)
    {
        a.transform.postScale(sx, sy, sz);
    }

    // Adds to the translation column of the 4x4 matrix
    public static void addTranslation(TransformHolder a, float dx, float dy, float dz)
    {
        a.transform.get(temp);

        temp[3] += dx;
        temp[7] += dy;
        temp[11] += dz;

        a.transform.set(temp);
    }
}

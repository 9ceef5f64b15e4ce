/**
 * Provides 2D vector helpers on float[2] arrays, changing the first argument in place unless an
 * out array is given. segmentIntersect solves for the positions ta and tb along both segments. It
 * returns true only when both lie in 0..1, and writes the point at ta into out. pointSegmentDistSq
 * writes to the shared scratch arrays tmpA and tmpB. It returns -1 when the point projects before
 * start and -2 at or past end; otherwise it returns the squared perpendicular distance. lerp and
 * moveToward blend by s, with 0 keeping v and 1 reaching w.
 */
public final class VectorMath
{
    public static float[] tmpA = new float[2];
    public static float[] tmpB = new float[2];

    public static float dot(float[] v, float[] w)
    {
        return v[0] * w[0] + v[1] * w[1];
    }

    public static void scale(float[] v, float s)
    {
        v[0] *= s;
        v[1] *= s;
    }

    public static void divide(float[] v, float s)
    {
        float inv = 1.0F / s;
        v[0] *= inv;
        v[1] *= inv;
    }

    public static float length(float[] v)
    {
        return MathUtils.sqrt(v[0] * v[0] + v[1] * v[1]);
    }

    public static float lengthSquared(float[] v)
    {
        return v[0] * v[0] + v[1] * v[1];
    }

    public static void negate(float[] v)
    {
        v[0] = -v[0];
        v[1] = -v[1];
    }

    public static void add(float[] v, float[] w)
    {
        v[0] += w[0];
        v[1] += w[1];
    }

    public static void subtract(float[] v, float[] w)
    {
        v[0] -= w[0];
        v[1] -= w[1];
    }

    public static void difference(float[] out, float[] v, float[] w)
    {
        out[0] = v[0] - w[0];
        out[1] = v[1] - w[1];
    }

    public static void copy(float[] src, float[] dst)
    {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static float distance(float[] p, float[] q)
    {
        return MathUtils.sqrt(distanceSquared(p, q));
    }

    private static float distanceSquared(float[] p, float[] q)
    {
        float dx = q[0] - p[0];
        float dy = q[1] - p[1];
        return dx * dx + dy * dy;
    }

    public static boolean segmentIntersect(float[] p1, float[] p2, float[] p3, float[] p4, float[] out)
    {
        float numA = (p1[1] - p3[1]) * (p4[0] - p3[0]) - (p1[0] - p3[0]) * (p4[1] - p3[1]);
        float numB = (p1[1] - p3[1]) * (p2[0] - p1[0]) - (p1[0] - p3[0]) * (p2[1] - p1[1]);
        float denom = (p2[0] - p1[0]) * (p4[1] - p3[1]) - (p2[1] - p1[1]) * (p4[0] - p3[0]);

        float ta = numA / denom;
        float tb = numB / denom;

        if (!(ta >= 0.0F && ta <= 1.0F && tb >= 0.0F && tb <= 1.0F))
            return false;

        if (MathUtils.verbose)
        {
            System.out.println("v3_LineIntersectionXZ:");
            Vector3.print("va", p1);
            Vector3.print("vb", p2);
            Vector3.print("vc", p3);
            Vector3.print("vd", p4);
            MathUtils.printFloat("rn", numA);
            MathUtils.printFloat("sn", numB);
            MathUtils.printFloat("r", ta);
            MathUtils.printFloat("s", tb);
        }

        if (out != null)
        {
            out[0] = p1[0] + ta * (p2[0] - p1[0]);
            out[1] = p1[1] + ta * (p2[1] - p1[1]);
        }

        return true;
    }

    public static float pointSegmentDistSq(float[] start, float[] end, float[] point)
    {
        tmpA[0] = point[0] - start[0];
        tmpA[1] = point[1] - start[1];
        tmpB[0] = end[0] - start[0];
        tmpB[1] = end[1] - start[1];

        float proj = dot(tmpA, tmpB);

        if (proj < 0.0F)
            return -1.0F;

        float len = lengthSquared(tmpB);

        if (proj >= len)
            return -2.0F;

        float t = proj / len;
        float dx = point[0] - (start[0] + tmpB[0] * t);
        float dy = point[1] - (start[1] + tmpB[1] * t);

        return dx * dx + dy * dy;
    }

    public static void moveToward(float[] v, float[] w, float s)
    {
        v[0] += (w[0] - v[0]) * s;
        v[1] += (w[1] - v[1]) * s;
    }

    public static void lerp(float[] v, float[] w, float s, float[] out)
    {
        out[0] = v[0] + (w[0] - v[0]) * s;
        out[1] = v[1] + (w[1] - v[1]) * s;
    }
}

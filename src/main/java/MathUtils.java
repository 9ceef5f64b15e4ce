/**
 * Float helpers for the 3D car code; angles are in radians unless noted.
 */
public final class MathUtils
{
    // When true, VectorMath.segmentIntersect prints its inputs and results.
    public static final boolean verbose = false;

    public static float sqrt(float v)
    {
        return (float) Math.sqrt(v);
    }

    public static float sin(float a)
    {
        return (float) Math.sin(a);
    }

    public static float cos(float a)
    {
        return (float) Math.cos(a);
    }

    /** Dot products and ratios can overshoot [-1, 1] a little, so the input is clamped. */
    public static float acos(float v)
    {
        v = v < -1f ? -1f : (v > 1f ? 1f : v);
        // The sine part is never negative, so the result lies in [0, π].
        return atan2(v, sqrt(1f - v * v));
    }

    /**
     * Angle of the vector whose cosine part is cosPart and sine part sinPart, in [0, 2π); 0 for the
     * zero vector. CLDC 1.1 has no Math.atan2, so the angle of the smaller over the larger part is
     * halved twice (atan t = 2 atan(t / (1 + sqrt(1 + t²)))) and summed as a series.
     */
    public static float atan2(float cosPart, float sinPart)
    {
        final float ax = abs(cosPart), ay = abs(sinPart);
        if (ax == 0f && ay == 0f)
            return 0f;
        // Smaller over larger keeps t in [0, 1].
        double t = min(ax, ay) / (double) max(ax, ay);
        // After two halvings t is at most tan(π/16), about 0.2, where the series to t⁹ is enough;
        // the factor 4 undoes the halvings.
        t = t / (1.0 + Math.sqrt(1.0 + t * t));
        t = t / (1.0 + Math.sqrt(1.0 + t * t));
        final double t2 = t * t;
        double a = 4.0 * t * (1.0 - t2 * (1.0 / 3 - t2 * (1.0 / 5 - t2 * (1.0 / 7 - t2 / 9))));
        // These steps unfold the first-quadrant angle into the right quadrant; a negative sine
        // part becomes 2π - a after the wrap.
        if (ay > ax) a = Math.PI / 2 - a;
        if (cosPart < 0f) a = Math.PI - a;
        return wrapRange((float) (sinPart < 0f ? -a : a), 0f, 6.2831855f);
    }

    public static float abs(float v)
    {
        return v < 0f ? -v : v;
    }

    public static float min(float a, float b)
    {
        return a < b ? a : b;
    }

    public static float max(float a, float b)
    {
        return a > b ? a : b;
    }

    /** Linear map without clamping; the input range may run either way, e.g. 80 in 90..70 to 0..10 gives 5. */
    public static float mapRange(float v, float inA, float inB, float outA, float outB)
    {
        return outA + (outB - outA) * (v - inA) / (inB - inA);
    }

    /** Moves cur toward target by at most maxStep, without overshooting. */
    public static float approach(float cur, float target, float maxStep)
    {
        if (cur < target) return min(cur + maxStep, target);
        return max(cur - maxStep, target);
    }

    /** Turns cur toward target the shorter way round by at most maxStep; the result is in [0, 2π). */
    public static float moveAngleTowards(float cur, float target, float maxStep)
    {
        // Wrapping the difference into [-π, π) makes the turn take the shorter way round.
        float diff = wrapRange(target - cur, -3.1415927f, 3.1415927f);
        return wrapRange(cur + (abs(diff) <= maxStep ? diff : (diff > 0f ? maxStep : -maxStep)), 0f, 6.2831855f);
    }

    /** Folds v into the half-open range [min, max). */
    public static float wrapRange(float v, float min, float max)
    {
        // max must be greater than min, or the loops never end; each pass shifts by one range.
        float range = max - min;
        while (v < min) v += range;
        while (v >= max) v -= range;
        return v;
    }

    public static void printFloat(String label, float v)
    {
        System.out.println(label + " = " + formatFloat(v));
    }

    public static String formatFloat(float v)
    {
        return String.valueOf(v);
    }
}

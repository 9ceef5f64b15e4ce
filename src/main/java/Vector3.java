/**
 * Static helpers on float arrays holding x, y and z. Most operations write their result into the
 * first argument or a given array rather than returning a new one. distanceToSegment works on the
 * XZ plane and, outside line mode, reuses the shared toPoint and segment arrays, so their contents
 * change on each such call.
 */
public final class Vector3 {

    /**
     * Scratch vectors overwritten by every segment-mode call of distanceToSegment.
     */
    public static float[] toPoint;
    public static float[] segment;

    static {
        toPoint = new float[3];
        segment = new float[3];
    }

    public static void normalize(final float[] vector) {
        final float length;
        // A zero-length vector is left unchanged instead of dividing by zero.
        if ((length = MathUtils.sqrt(vector[0] * vector[0] +
            vector[1] * vector[1] + vector[2] * vector[2])) == 0.0) {
            return;
        }
        // One reciprocal replaces three divisions.
        final float inverse = 1.0f / length;
        vector[0] *= inverse;
        vector[1] *= inverse;
        vector[2] *= inverse;
    }

    private static float distance(final float[] from, final float[] to) {
        return MathUtils.sqrt(squaredLength(from, to));
    }

    public static float squaredDistance(final float[] from,
                                        final float[] to) {
        final float dx = to[0] - from[0];
        final float dy = to[1] - from[1];
        final float dz = to[2] - from[2];
        return dx * dx + dy * dy + dz * dz;
    }

    private static float squaredLength(final float[] from,
                                       final float[] to) {
        final float dx = to[0] - from[0];
        final float dy = to[1] - from[1];
        final float dz = to[2] - from[2];
        return dx * dx + dy * dy + dz * dz;
    }

    private static float dot(final float[] left, final float[] right) {
        return left[0] * right[0] + left[1] *
               right[1] + left[2] * right[2];
    }

    /**
     * result must be a different array from both inputs, because result[0] is stored before
     * result[1] and result[2] read the inputs again.
     */
    public static void cross(final float[] left, final float[] right,
                             final float[] result) {
        result[0] = left[1] * right[2] - left[2] * right[1];
        result[1] = left[2] * right[0] - left[0] * right[2];
        result[2] = left[0] * right[1] - left[1] * right[0];
    }

    public static void copy(final float[] source, final float[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
    }

    public static void add(final float[] vector, final float[] other) {
        vector[0] += other[0];
        vector[1] += other[1];
        vector[2] += other[2];
    }

    public static void subtract(final float[] vector, final float[] other) {
        vector[0] -= other[0];
        vector[1] -= other[1];
        vector[2] -= other[2];
    }

    public static void scale(final float[] vector, final float factor) {
        vector[0] *= factor;
        vector[1] *= factor;
        vector[2] *= factor;
    }

    /**
     * Moves each component the given fraction toward target: 0 leaves it, 1 reaches target, 0.5
     * lands halfway.
     */
    public static void lerp(final float[] vector, final float[] target,
                            final float amount) {
        vector[0] += (target[0] - vector[0]) * amount;
        vector[1] += (target[1] - vector[1]) * amount;
        vector[2] += (target[2] - vector[2]) * amount;
    }

    // Distance on the XZ plane from the point to the line (asLine) or to
    // the segment; -1 means before the start, -2 past the end.
    public static float distanceToSegment(final float[] start,
                                          final float[] end,
                                          final float[] point,
                                          final boolean asLine) {
        // Line mode projects onto the infinite line with no range check, so any t is accepted.
        if (asLine) {
            final float dx = end[0] - start[0];
            final float dz = end[2] - start[2];
            final float t = ((point[0] - start[0]) * dx +
                             (point[2] - start[2]) * dz) / (dx * dx + dz * dz);
            final float offsetX = point[0] - (start[0] + t * dx);
            final float offsetZ = point[2] - (start[2] + t * dz);
            return MathUtils.sqrt(offsetX * offsetX + offsetZ * offsetZ);
        }
        toPoint[0] = point[0] - start[0];
        toPoint[1] = 0.0f;
        toPoint[2] = point[2] - start[2];
        segment[0] = end[0] - start[0];
        segment[1] = 0.0f;
        segment[2] = end[2] - start[2];
        final float projection = dot(toPoint, segment);
        final float segmentSquared = dot(segment, segment);
        // Sign tests on the projection decide the range before dividing: negative lies before
        // start, and a projection at or past the squared length lies at or past end, which also
        // covers a zero-length segment.
        if (projection < 0.0f) {
            return -1.0f;
        }
        if (segmentSquared <= projection) {
            return -2.0f;
        }
        // Example: start (0,0,0), end (10,0,0), point (5,0,3): projection 50, squared length 100,
        // t 0.5, nearest (5,0,0), distance 3; point (12,0,3) gives 120 and returns -2.
        final float t = projection / segmentSquared;
        return distance(new float[]{point[0], 0.0f, point[2]}, new float[]{
                            start[0] + t * segment[0],
                            0.0f,
                            start[2] + t * segment[2],
                        });
    }

    public static void print(final String label, final float[] vector) {
        // Needs at least two components; the third is printed only when present.
        System.out.println(label + " = " + MathUtils.formatFloat(vector[0]) +
                           ", " + MathUtils.formatFloat(vector[1]) +
                           (vector.length > 2 ? ", " + MathUtils.formatFloat(vector[2]) : ""));
    }
}

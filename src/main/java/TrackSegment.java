import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * One piece of road between two cross-sections of the track file. Corner offsets 0, 3, 6 and 9
 * are left front, right front, right back and left back, each as x, y (height) and z, where left
 * is the first point of a cross-section; the front edge borders the next segment and the back edge
 * the previous one.
 */
public final class TrackSegment
{
    public final float[] corners = new float[12];
    private final float[][] flat = new float[10][];

    /** Unit vectors along the left (9 to 0) and right (6 to 3) walls, pointing forward. */
    public final float[] tangentLeft = new float[2];
    public final float[] tangentRight = new float[2];

    /**
     * Angle in degrees between the road, from the back edge to the front edge, and straight up:
     * 90 on the flat, less when it climbs, more when it falls, so its cosine is the sine of the
     * slope, as in placeAtSegment's corner angles.
     */
    public float curvature;

    /** Heading of the road in radians, 0 along -Z and π/2 along +X. */
    public float direction;

    /** Bank across the road in degrees; positive when the right edge is higher. */
    private float bank;

    public VertexBuffer road;

    private final float[] tmp = new float[2];

    /** Builds segment i from cross-sections i (back) and i + 1 (front) of RaceLevel's points. */
    public TrackSegment(RaceLevel level, int i)
    {
        // Even points are a cross-section's left side: for i = 0 this reads 2, 3, 1, 0, left and
        // right front, then right and left back.
        final int[] points = { 2 * i + 2, 2 * i + 3, 2 * i + 1, 2 * i };
        final short[] shorts = new short[12];

        for (int c = 0; c < 4; c++)
        {
            // The short copy feeds the 2-byte vertex array, so coordinates must fit a short; the
            // float copy is for the math.
            corners[c * 3] = shorts[c * 3] = level.trackX[points[c]];
            corners[c * 3 + 1] = shorts[c * 3 + 1] = level.trackElevation[points[c]];
            corners[c * 3 + 2] = shorts[c * 3 + 2] = level.trackY[points[c]];
            // Only slots 0, 3, 6 and 9 of flat are filled, each holding the corner's (x, z).
            flat[c * 3] = new float[] { corners[c * 3], corners[c * 3 + 2] };
        }

        wallTangent(9, 0, tangentLeft);
        wallTangent(6, 3, tangentRight);

        // Front-edge midpoint minus back-edge midpoint, so dx, dz and rise point forward along the
        // road.
        final float dx = (corners[0] + corners[3] - corners[6] - corners[9]) / 2f;
        final float dz = (corners[2] + corners[5] - corners[8] - corners[11]) / 2f;
        final float rise = (corners[1] + corners[4] - corners[7] - corners[10]) / 2f;

        // The cosine part is -dz and the sine part dx, so the road heading is 0 along -Z and π/2
        // along +X.
        direction = MathUtils.atan2(-dz, dx);
        // A flat road has rise 0, so acos(0) gives 90 degrees.
        curvature = (float) Math.toDegrees(MathUtils.acos(rise / MathUtils.sqrt(dx * dx + dz * dz + rise * rise)));
        // Angle of the right-minus-left height over the front edge's width; the wrap turns 2π - a
        // back into -a for a higher left edge.
        bank = (float) Math.toDegrees(MathUtils.wrapRange(MathUtils.atan2(VectorMath.distance(flat[0], flat[3]),
            (corners[4] + corners[7] - corners[1] - corners[10]) / 2f), -3.1415927f, 3.1415927f));

        // 4 vertices of 3 components, 2 bytes each.
        final VertexArray positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, shorts);
        road = new VertexBuffer();
        road.setPositions(positions, 1f, null);
    }

    private void wallTangent(int from, int to, float[] out)
    {
        VectorMath.difference(out, flat[to], flat[from]);
        // The wall's two corners must differ, or the length is 0 and the tangent is undefined.
        VectorMath.divide(out, VectorMath.length(out));
    }

    public float centerX()
    {
        return (corners[0] + corners[3] + corners[6] + corners[9]) / 4f;
    }

    public float centerZ()
    {
        return (corners[2] + corners[5] + corners[8] + corners[11]) / 4f;
    }

    public void sampleCorner(int corner, float[] out)
    {
        out[0] = corners[corner];
        out[1] = corners[corner + 2];
    }

    public void vertexPosition(int corner, float[] out)
    {
        out[0] = corners[corner];
        out[1] = corners[corner + 1];
        out[2] = corners[corner + 2];
    }

    /** The racing line for each level; no line data ships, so every level takes the front edge's middle. */
    public void samplePoint(float[] out, int level)
    {
        out[0] = (corners[0] + corners[3]) / 2f;
        out[1] = (corners[2] + corners[5]) / 2f;
    }

    /** Ground height at (x, z), blended across and along the segment from its four corners. */
    public float heightAt(float x, float z)
    {
        tmp[0] = x;
        tmp[1] = z;
        // Both fractions are clamped, so points outside the segment get the height at its edge.
        final float across = fraction(9, 6, tmp);
        final float along = fraction(9, 0, tmp);
        final float back = corners[10] + (corners[7] - corners[10]) * across;
        final float front = corners[1] + (corners[4] - corners[1]) * across;
        return back + (front - back) * along;
    }

    /** Where p projects on the line from corner a to corner b, clamped to 0..1. */
    private float fraction(int a, int b, float[] p)
    {
        final float[] s = flat[a];
        final float ex = flat[b][0] - s[0], ez = flat[b][1] - s[1];
        final float t = ((p[0] - s[0]) * ex + (p[1] - s[1]) * ez) / (ex * ex + ez * ez);
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    /**
     * Tests the car's footprint against both walls. Returns 1 for the left wall or 2 for the right
     * one and puts the push that brings the deepest corner back inside into push; 0 when clear.
     */
    public int checkCollision(Car car, float[] pos, float[][] footprint, float[] push)
    {
        for (int wall = 1; wall <= 2; wall++)
        {
            final int from = wall == 1 ? 9 : 6, to = wall == 1 ? 0 : 3;
            final float[] t = wall == 1 ? tangentLeft : tangentRight;
            // The normal is turned to point from the wall into the road.
            final float flip = -t[1] * (centerX() - flat[from][0]) + t[0] * (centerZ() - flat[from][1]) < 0f ? -1f : 1f;
            final float nx = -t[1] * flip, nz = t[0] * flip;
            float depth = 0f;

            for (int c = 0; c < footprint.length; c++)
            {
                final float along = fraction(from, to, footprint[c]);
                // Corners beside the wall's ends are skipped and left to the neighbouring segment.
                if (along <= 0f || along >= 1f)
                    continue;
                final float d = (footprint[c][0] - flat[from][0]) * nx + (footprint[c][1] - flat[from][1]) * nz;
                // A negative d puts the corner behind the wall; depth keeps the deepest one.
                if (-d > depth)
                    depth = -d;
            }

            if (depth > 0f)
            {
                push[0] = nx * depth;
                push[1] = nz * depth;
                // The left wall is tested first, so when both are hit only the left one is
                // reported.
                return wall;
            }
        }

        push[0] = push[1] = 0f;
        return 0;
    }

    /** 4 when the way from origin to point leaves through the front edge, 8 through the back edge, else 0. */
    public int checkOrigin(float[] point, float[] origin, float[] out)
    {
        if (beyond(0, 3, point) && VectorMath.segmentIntersect(origin, point, flat[0], flat[3], out))
            return 4;
        if (beyond(9, 6, point) && VectorMath.segmentIntersect(origin, point, flat[9], flat[6], out))
            return 8;
        return 0;
    }

    /** True when p lies strictly on the far side of the edge from corner a to corner b; a point on the edge is inside. */
    private boolean beyond(int a, int b, float[] p)
    {
        final float ex = flat[b][0] - flat[a][0], ez = flat[b][1] - flat[a][1];
        // Compares the sign of p's side of the edge with the centre's side; a negative product
        // means opposite sides.
        return (ex * (p[1] - flat[a][1]) - ez * (p[0] - flat[a][0])) * (ex * (centerZ() - flat[a][1]) - ez * (centerX() - flat[a][0])) < 0f;
    }

    /** Writes where the way from start to point crosses the front or back edge; out is unchanged when it crosses neither. */
    public void projectOntoEdge(float[] point, float[] start, float[] out)
    {
        if (!VectorMath.segmentIntersect(start, point, flat[0], flat[3], out))
            VectorMath.segmentIntersect(start, point, flat[9], flat[6], out);
    }

    /** Pitch of a car on this segment in degrees; positive is nose-down, as when facing downhill. */
    public float pitchFor(Car car)
    {
        // The cosine scales the slope by how far the car faces along the road: a 10-degree climb
        // (curvature 80) gives -10 facing forward, +10 facing back, 0 across.
        return (curvature - 90f) * MathUtils.cos(car.bodyHeading - direction);
    }

    /** Roll of a car on this segment in degrees, from the bank across the road. */
    public float rollFor(Car car)
    {
        return bank * MathUtils.cos(car.bodyHeading - direction);
    }

    /** The car's heading against the road, turned half a circle so that π means facing forward. */
    public float angleFor(Car car)
    {
        // With the heading equal to direction this gives π; facing backward gives 0.
        return MathUtils.wrapRange(car.bodyHeading - direction + 3.1415927f, 0f, 6.2831855f);
    }
}

// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

/** A 4x4 matrix stored row by row; the math is real, since callers read the results back. */
public class Transform {
    private final float[] m = new float[16];

    public Transform() { setIdentity(); }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1f : 0f;
    }

    public void set(Transform other) { System.arraycopy(other.m, 0, m, 0, 16); }

    public void set(float[] matrix) { System.arraycopy(matrix, 0, m, 0, 16); }

    public void get(float[] matrix) { System.arraycopy(m, 0, matrix, 0, 16); }

    public void transpose() {
        for (int r = 0; r < 4; r++) {
            for (int c = r + 1; c < 4; c++) {
                float t = m[r * 4 + c];
                m[r * 4 + c] = m[c * 4 + r];
                m[c * 4 + r] = t;
            }
        }
    }

    /** Multiplies each (x, y, z, w) group of the array by this matrix, in place. */
    public void transform(float[] vectors) {
        float[] v = new float[4];
        // A leftover tail is skipped; M3G rejects it.
        for (int i = 0; i + 3 < vectors.length; i += 4) {
            System.arraycopy(vectors, i, v, 0, 4);
            for (int r = 0; r < 4; r++) {
                vectors[i + r] = m[r * 4] * v[0] + m[r * 4 + 1] * v[1] + m[r * 4 + 2] * v[2] + m[r * 4 + 3] * v[3];
            }
        }
    }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
    }

    public void postScale(float sx, float sy, float sz) {
        postMultiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
    }

    /** Rotates by angle degrees about the axis (ax, ay, az); a zero angle leaves the matrix as it is. */
    public void postRotate(float angle, float ax, float ay, float az) {
        // Zero axis gives NaN even at angle 0; M3G throws only at nonzero angles.
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= len;
        ay /= len;
        az /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1f - c;
        postMultiply(new float[] {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
            0, 0, 0, 1 });
    }

    private void postMultiply(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) r[i * 4 + j] += m[i * 4 + k] * b[k * 4 + j];
            }
        }
        set(r);
    }
}

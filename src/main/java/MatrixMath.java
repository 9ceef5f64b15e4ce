public final class MatrixMath
{
    /** Sets a row-major 4x4 matrix to the identity. */
    public static void identity(float[] m)
    {
        // Indices 0, 5, 10 and 15, the ones divisible by 5, are the diagonal.
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1f : 0f;
    }
}

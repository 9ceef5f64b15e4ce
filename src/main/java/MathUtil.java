/**
 * Small integer helpers: max, clamp, and mapRange, which clamps value into the input range before
 * scaling it linearly to the output range and returns inLow (not outLow) when that range is empty;
 * wrap shifts a value by whole periods of max - min + 1 into [min, max], so wrap(12, 0, 9) gives
 * 2.
 */
public final class MathUtil
{
    public static int max(int a, int b)
    {
        return a > b ? a : b;
    }

    public static int mapRange(int value, int inLow, int inHigh, int outLow, int outHigh)
    {
        if (value < inLow) { value = inLow; }
        if (value > inHigh) { value = inHigh; }
        if (inLow == inHigh) { return inLow; }

        return outLow + (outHigh - outLow) * (value - inLow) / (inHigh - inLow);
    }

    public static int wrap(int value, int min, int max)
    {
        int range = max - min + 1;

        while (value < min)
        {
            value += range;
        }

        while (value > max)
        {
            value -= range;
        }

        return value;
    }

    public static int clamp(int value, int min, int max)
    {
        if (value < min) { return min; }
        if (value > max) { return max; }

        return value;
    }
}

import java.util.Random;

// Small random helpers for game logic
public final class RandomUtil {

    public static Random rng = new Random();

// random in (-n,n), sign follows the raw value
    public static int nextBounded(int n) {
        if (n == 0) return 0;
        // The remainder takes the sign of nextInt, so the result can be negative. A negative n
        // gives the same range.
        return rng.nextInt() % n;
    }

// random in [0,n) with abs guard
    private static int nextBoundedAbs(int n) {
        if (n == 0) return 0;
        // Math.abs keeps the result non-negative, because the remainder is already smaller than n
        // in magnitude.
        return Math.abs(rng.nextInt() % n);
    }

// random in inclusive range
    public static int nextInRange(int min, int max) {
        // The span includes both ends. For min 2 and max 5 the span is 4, so the result is 2 to 5.
        // When max equals min-1 the span is 0 and min is returned.
        int span = 1 + (max - min);
        int v = nextBoundedAbs(span);
        return v + min;
    }

}

/*
 * Gathers named timing statistics in a Hashtable while enabled is true; when it is false every
 * public call returns at once. begin stores the start time and makes the name the current section,
 * and end measures from that start and records count, sum, total, minimum, maximum and zero-length
 * runs. Only one section is current at a time, so a nested begin replaces it and end closes just
 * the inner one; end needs a begin first, since a null currentSection makes the Hashtable lookup
 * throw.
 */
import java.util.Hashtable;

public final class Profiler
{
    public static boolean enabled = false;

    public static Hashtable timings = new Hashtable();
    public static String currentSection;

    private static Timing getTimings(String name)
    {
        Timing result = (Timing)timings.get(name);

        if (result == null)
        {
            result = new Timing();
            timings.put(name, result);
        }

        return result;
    }

    public static void begin(String name)
    {
        if (!enabled)
        {
            return;
        }

        Timing current = getTimings(name);
        current.start = System.currentTimeMillis();
        currentSection = name;
    }

    public static void end()
    {
        if (!enabled)
        {
            return;
        }

        long endTime = System.currentTimeMillis();
        Timing current = getTimings(currentSection);
        record(currentSection, endTime - current.start);
    }

    private static void record(String name, long time)
    {
        if (!enabled)
        {
            return;
        }

        Timing current = getTimings(name);

        current.count += 1;
        current.sum += time;

        if (time == 0) { current.zeroCount += 1; }
        if (time < current.min) { current.min = time; }
        if (time > current.max) { current.max = time; }

        current.total += time;
    }

    private static final class Timing
    {
        public long min;
        public long max;
        public long total;
        public long count;
        public long zeroCount;
        public long start;
        public long sum;

        public Timing()
        {
            // min and max start at the opposite extremes so the first recorded time sets both.
            this.min = Long.MAX_VALUE;
            this.max = Long.MIN_VALUE;
            this.total = 0;
            this.count = 0;
            this.zeroCount = 0;
        }
    }
}

/**
 * Holds one mutable default, a racer count of 3.
 */
public final class Defaults
{
    public static int racerCount = 3;
}

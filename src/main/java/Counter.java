/**
 * Holds one shared static int counter that starts at zero.
 */
public final class Counter
{
	public static int count = 0;
}

/*
 * Keeps a static array of Pool objects that initPool fills and clearPool drops; every construction
 * increments instanceCount, and the public constructor also creates and discards an M3G Group.
 */
import javax.microedition.m3g.Group;

public final class Pool
{
    private static Pool[] pool;
    private static short instanceCount = 0;

    public Object item;

    public static void clearPool()
    {
        Pool.pool = null;
    }

    public static void initPool(int size)
    {
        pool = new Pool[size];

        for (int i = 0; i < Pool.pool.length; ++i)
        {
            pool[i] = new Pool(-1);
        }
    }

    public Pool()
    {
        this(0);

        new Group();
    }

    private Pool(int marker)
    {
        ++instanceCount;
    }
}

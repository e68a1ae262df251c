package ji.pool;

/**
 * A request to a pool: the key of the objects it can share, and how to make a new one.
 */
public interface KeyFactory
{
    Object getKey();

    Object createObject() throws Exception;
}

package app.util;

/**
 * A boolean flag shared between threads, such as the cancel flag of a decoder. A flag made
 * thread-safe is read and written under its own lock.
 */
public class ArrayUtil
{
    private final boolean threadSafe;
    private boolean value;

    public ArrayUtil(boolean threadSafe)
    {
        this(threadSafe, false);
    }

    public ArrayUtil(boolean threadSafe, boolean value)
    {
        this.threadSafe = threadSafe;
        this.value = value;
    }

    public boolean get()
    {
        if (threadSafe)
        {
            synchronized (this)
            {
                return value;
            }
        }
        return value;
    }

    public void set(boolean b)
    {
        if (threadSafe)
        {
            synchronized (this)
            {
                value = b;
            }
        }
        else
        {
            value = b;
        }
    }
}

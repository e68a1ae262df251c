package app.util;

/**
 * Something that runs until it is stopped, such as a cache's sweeping thread.
 */
public interface Stoppable
{
    void stop();
}

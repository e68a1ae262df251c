package app.util;

/**
 * An entry of a timeout cache that is told when its time has run out.
 */
public interface ExpiryHandler
{
    void expire();
}

package ji.v1event;

/**
 * A component whose pointer is followed by a MouseTracker.
 */
public interface MouseHost
{
}

package ji.v1event;

/**
 * A part of the viewer that reports to, or listens to, a view.
 */
public interface ChangeListener
{
}

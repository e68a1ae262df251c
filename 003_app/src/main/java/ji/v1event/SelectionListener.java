package ji.v1event;

/**
 * Marks the object a document panel lays its toolbars out for (the applet); the standalone
 * viewer passes none.
 */
public interface SelectionListener
{
}

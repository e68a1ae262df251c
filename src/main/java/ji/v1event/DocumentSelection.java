package ji.v1event;

/**
 * The controller a document view reports its selection to.
 */
public interface DocumentSelection
{
}

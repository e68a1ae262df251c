package ji.persistence;

/**
 * A reader that builds the nodes of a persistent document from parse events; DocumentIO is one.
 */
public interface XmlEventHandler
{
}

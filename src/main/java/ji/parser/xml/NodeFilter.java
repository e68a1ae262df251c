package ji.parser.xml;

/**
 * Decides which parsed nodes a document keeps.
 */
public interface NodeFilter
{
    /** False drops the node, once it has been read, from the node it belongs to. */
    public boolean accept(XmlNode node);
}

package ji.parser.xml;

import java.util.Hashtable;

/**
 * Receives the events of XmlParser: the document's start and end, each element's start with its
 * attributes, its text and its end.
 */
public interface XmlParseListener
{
    public void startDocument() throws Exception;

    public void endDocument() throws Exception;

    public void startElement(String tag, Hashtable attributes) throws Exception;

    public void endElement(String tag) throws Exception;

    /** Text of the element last started; text that is only white space is not reported. */
    public void addText(String text) throws Exception;
}

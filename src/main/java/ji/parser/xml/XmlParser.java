/*
 * Turns the platform SAX parser's callbacks into XmlParseListener calls; parse builds a
 * non-validating parser and feeds it one XmlParser per call. Character chunks collect in the text
 * buffer and are flushed before each start and end tag. Listener exceptions are wrapped in
 * SAXException to pass through the parser, then unwrapped in parse.
 */
package ji.parser.xml;

import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document with the platform's SAX parser and reports it to an XmlParseListener.
 * No DTD or other external entity is read: the documents name DTDs they do not ship.
 */
public class XmlParser extends DefaultHandler
{
    private XmlParseListener listener;
    private StringBuffer text = new StringBuffer();

    private XmlParser(XmlParseListener listener)
    {
        this.listener = listener;
    }

    /**
     * Parses the document, rethrowing what the listener throws; a malformed document throws a
     * SAXException.
     */
    public static void parse(XmlParseListener listener, Reader reader) throws Exception
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespace handling, qName is the tag exactly as written, prefix included, and
        // that is what the listener receives.
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        SAXParser parser = factory.newSAXParser();
        try
        {
            parser.parse(new InputSource(reader), new XmlParser(listener));
        }
        catch(SAXException e)
        {
            // Gives the caller the listener's own exception; a SAXException wrapping nothing, as
            // from malformed input, is rethrown unchanged.
            if(e.getException() != null)
            {
                throw e.getException();
            }
            throw e;
        }
    }

    public InputSource resolveEntity(String publicId, String systemId)
    {
        return new InputSource(new StringReader(""));
    }

    public void startDocument() throws SAXException
    {
        try
        {
            listener.startDocument();
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }

    public void endDocument() throws SAXException
    {
        try
        {
            listener.endDocument();
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
    {
        // Flushing first reports a parent's text before its child starts: for "<a>x<b/>y</a>",
        // addText("x") comes before startElement("b"), and "y" comes before endElement("a").
        flushText();
        Hashtable table = new Hashtable();
        for(int i = 0; i < attrs.getLength(); i++)
        {
            table.put(attrs.getQName(i), attrs.getValue(i));
        }
        try
        {
            listener.startElement(qName, table);
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        flushText();
        try
        {
            listener.endElement(qName);
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }

    /** Text comes in pieces; it is reported whole, at the next tag. */
    public void characters(char[] ch, int start, int length)
    {
        text.append(ch, start, length);
    }

    private void flushText() throws SAXException
    {
        String s = text.toString();
        // The buffer is emptied before the listener runs, so a throwing listener leaves no stale
        // text behind.
        text.setLength(0);
        // Only text that is all white space is dropped; other text keeps its leading and trailing
        // spaces.
        if(s.trim().length() > 0)
        {
            try
            {
                listener.addText(s);
            }
            catch(Exception e)
            {
                throw wrap(e);
            }
        }
    }

    private static SAXException wrap(Exception e)
    {
        // A SAXException passes through as it is, so it is never wrapped twice.
        return e instanceof SAXException ? (SAXException)e : new SAXException(e);
    }
}

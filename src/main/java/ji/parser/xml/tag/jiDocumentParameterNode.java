package ji.parser.xml.tag;

/**
 * The parameters of a document, written into an exported specification.
 */
public class jiDocumentParameterNode extends jiParameterList
{
    public jiDocumentParameterNode()
    {
        super("parameters");
    }

    /** Adds a parameter with a name and a value child. */
    public void addParameter(String name, String value) throws Exception
    {
        jiParameter parameter = new jiParameter();
        parameter.setName(name);
        parameter.setValue(value);
        addChild(parameter);
    }

    public String toXml()
    {
        return toString();
    }
}

package ji.parser.xml.tag;

import ji.parser.xml.XmlNode;

/** An argument of a message. */
public class jiMessageArg extends XmlNode
{
    public jiMessageArg()
    {
        super("messageArg");
    }
}

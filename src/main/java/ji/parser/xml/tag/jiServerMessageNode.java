package ji.parser.xml.tag;

import ji.parser.xml.XmlNode;

/** The text a server gave with a message. */
public class jiServerMessageNode extends XmlNode
{
    public jiServerMessageNode()
    {
        super("servermessage");
    }
}

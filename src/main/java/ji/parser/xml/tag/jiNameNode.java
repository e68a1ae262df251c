package ji.parser.xml.tag;

import ji.parser.xml.XmlNode;

/** The name child of a parameter. */
public class jiNameNode extends XmlNode
{
    public jiNameNode()
    {
        super("name");
    }
}

package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** A value child; an encrypt attribute of "true" makes it encrypt its text. */
public class jiValueNode extends jiXMLDataNode
{
    public jiValueNode()
    {
        super("value");
    }
}

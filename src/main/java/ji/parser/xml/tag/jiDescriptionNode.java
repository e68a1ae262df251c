package ji.parser.xml.tag;

import ji.parser.xml.XmlNode;

/** The description child of a parameter or validation. */
public class jiDescriptionNode extends XmlNode
{
    public jiDescriptionNode()
    {
        super("description");
    }
}

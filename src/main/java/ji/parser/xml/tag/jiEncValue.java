package ji.parser.xml.tag;

import ji.parser.xml.type.jiEncryptedNode;

/** A value child that always encrypts its text. */
public class jiEncValue extends jiEncryptedNode
{
    public jiEncValue()
    {
        super("value");
    }
}

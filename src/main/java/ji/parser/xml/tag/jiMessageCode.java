package ji.parser.xml.tag;

import ji.parser.xml.XmlNode;

/** The numeric code of a message. */
public class jiMessageCode extends XmlNode
{
    public jiMessageCode()
    {
        super("messageCode");
    }

    public void setCode(int code)
    {
        setText(Integer.toString(code));
    }
}

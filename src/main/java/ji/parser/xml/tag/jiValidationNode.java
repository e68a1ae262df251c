/*
 * Holds a validation rule as typed value, description and message-code children, and answers
 * lookups against its value children.
 */
package ji.parser.xml.tag;

import java.util.List;

import ji.parser.xml.XmlNode;

public class jiValidationNode extends XmlNode
{
	private static final Object[][] childClasses =
    {
        {
            "value",
            new jiValidationValueNode().getClass()
        },
        {
            "description",
            new jiDescriptionNode().getClass()
        },
        {
            "messageCode",
            new jiMessageCode().getClass()
        }
    };
	
	public jiValidationNode()
	{
		this("validation");
	}
	
	public jiValidationNode(String tagname)
	{
		super(tagname);
		setChildClasses(childClasses);
		setMultiple(true);
	}
	
	public String getType()
	{
		return getAttribute("type");
	}
	
	public boolean hasType(String value)
	{
		String attr = getType();
		return attr == null ? false : attr.equals(value);
	}
	
	public int getMessageCode()
	{
		int code = -1;
		// Gives -1 when there is no usable messageCode child.
		code = getChildInt("messageCode", code);
		return code;
	}
	
	/**
	 * Returns -1 when value is null or there are no value children, -2 when none matches, and
	 * otherwise the matching child's i18n attribute; e.g. children a and b with value c give -2.
	 */
	public int getI18nIndex(String value)
	{
		int i18n = -1;
		int len = 0;
		if(value != null)
		{
			XmlNode node = null;
			List nodes = getChildren("value");
			len = nodes.size();
			for(int i = 0; i < len; i++)
			{
				i18n = -2; //if we don't find anything, then flag it
				node = (XmlNode)nodes.get(i);
				if(value.equals(node.getContent()))
				{
					i18n = node.getIntAttribute("i18n");
					break;
				}
			}
		}
		return i18n;
	}
	
	/**
	 * Substring test: true when value contains any child's text, so "abc" matches a child "b".
	 */
	public boolean matchesAnyValue(String value)
	{
		boolean result = false;
		int len = 0;
		if(value != null)
		{
			List nodes = getChildren("value");
			len = nodes.size();
			for(int i = 0; i < len; i++)
			{
				if(value.indexOf(((XmlNode)nodes.get(i)).getContent()) != -1)
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	@Override
	public synchronized void addChild(XmlNode child)
	{
		// Only children added after type becomes "or" are marked alternative.
		if("or".equals(getAttribute("type")))
		{
			child.setAlternative(true);
		}
		super.addChild(child);
	}
}

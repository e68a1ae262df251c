/*
 * A value node whose label comes from its label attribute, or otherwise from its translation.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

public class jiValidationValueNode extends jiTranslatableNode
{
	
	public jiValidationValueNode()
	{
		super("value");
		
		setMultiple(true);
	}
	
	public void setIntAttribute(String name, int value)
	{
		setAttribute(name, Integer.toString(value));
	}
	
	@Override
	public void setAttribute(String attribute, String attributeValue)
	{
		super.setAttribute(attribute, attributeValue);
		// Any value for dynamic, even "false", also sets the scoped cdyn attribute to true.
		if("dynamic".equals(attribute))
		{
			setScopedAttribute(3, "cdyn", "true");
		}
	}
	
	public String getText()
	{
		return getContent();
	}
	
	public void setLabel(String label)
	{
		setAttribute("label", label);
	}
	
	public String getLabel(String lang)
	{
		if(hasAttribute("label"))
		{
			return getAttribute("label");
		}
		return getTranslated(lang);
	}
}

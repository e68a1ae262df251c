/*
 * Holds a named parameter as name, value and description children, with name and value falling
 * back to attributes of the same name. The multiple attribute switches it between a single value
 * that setValue replaces and a list that setValue extends. setAttribute keeps that switch in step
 * with the inherited flag.
 */
package ji.parser.xml.tag;

import ji.parser.xml.XmlNode;
import ji.parser.xml.type.jiSelectiveMultiChildNode;

public class jiParameter extends jiSelectiveMultiChildNode
{
    private static final long serialVersionUID = -975785897617613101L;
	private static final Object[][] childClasses =
    {
        {
            "name",
            new jiNameNode().getClass()
        },
        {
            "value",
            new jiValueNode().getClass()
        },
        {
            "description",
            new jiDescriptionNode().getClass()
        }
    };
    
    /**
     * Whether this parameter accepts more than one value.
     */
    private boolean multiple;
    
    //construction =============================================================
    
    public jiParameter()
    {
        super(null, "parameter");
        setChildClasses(childClasses);
        // The inherited flag and this class's multiple field are separate. The node starts with
        // the inherited flag on but the field off, so setValue replaces a single value until a
        // multiple attribute of true arrives.
        setMultiple(true);
        multiple = false;
    }
    
    @Override
    public synchronized void addChild(XmlNode child)
    {
        // Only value children are marked, and only while multiple is on; children added earlier
        // keep their setting.
        if(multiple
        && "value".equals(child.getTagName()))
        {
            child.setMultiple(true);
        }

        super.addChild(child);
    }
    
    @Override
    public void setAttribute(String attributeName, String attributeValue)
    {
        // Both flags follow the value before it is stored. Only "true" in any letter case turns
        // them on; other text or null turns them off.
        if("multiple".equals(attributeName))
        {
            //the "multiple" attribute switches acceptance of multiple children on or off
            if(new Boolean(attributeValue).booleanValue())
            {
                setMultiple(true);
                multiple = true;
            }
            else
            {
                setMultiple(false);
                multiple = false;
            }
        }

        super.setAttribute(attributeName, attributeValue);
    }

    @Override
    public boolean removeAttribute(String name)
    {
        // Clears only the inherited flag; the multiple field keeps its last value.
        if("multiple".equals(name))
        {
            setMultiple(false);
        }

        return super.removeAttribute(name);
    }

    /**
     * Returns whether this parameter is marked for display.
     *
     * @return boolean - true if the "display" flag is set; otherwise, false.
     */
    public boolean isDisplayed()
    {
        return getBooleanAttribute("display");
    }
    
    public String getName()
    {
    	// A name child wins; the attribute is read only when no name child text is found.
    	String name = getChildText("name");
    	if(name == null)
    	{
    		name = getAttribute("name");
    	}
    	return name;
    }
    
    public void setName(String name) throws Exception
    {
        setChildText("name", name);
    }
    
    public String getValue()
    {
        String value = getChildText("value");
        if(value == null)
        {
        	value = getAttribute("value");
        }
        return value;
    }
    
    /**
     * Reads only the value child, not the value attribute that getValue falls back to.
     */
    public int getIntValue(int defaultValue)
    {
        return getChildInt("value", defaultValue);
    }
    
    public void setValue(String value)
    throws Exception
    {
        // With multiple on, this appends a further value child; otherwise it sets the text of the
        // single value child.
        if(multiple)
        {
            addValue(value);
        }
        else
        {
            setChildText("value", value);
        }
    }
    
    public void addValue(String value)
    throws Exception
    {
        // Throws unless multiple was turned on through the multiple attribute.
        if(multiple)
        {
            jiValueNode valueNode = new jiValueNode();
            valueNode.setText(value);
            addChild(valueNode);
        }
        else
        {
            throw new Exception("parameter: node not configured to accept multiple values.");
        }
    }
    
	public boolean equals(Object obj)
	{
		// Adds a name check on top of the inherited comparison; on either side the name may come
		// from a child or an attribute.
		boolean result = super.equals(obj);
		if(result && obj instanceof jiParameter)
		{
			String name = getName();
			String otherName = ((jiParameter)obj).getName();
			result = valuesEqual(name, otherName);
		}
		return result;
	}
}

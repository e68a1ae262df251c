package ji.parser.xml.tag;

import java.util.Iterator;
import java.util.List;

import ji.parser.xml.XmlNode;
import app.util.OrderedProperties;

/**
 *
 * An XML node holding a list of parameter nodes, with a name-to-value map
 * of those parameters built on demand.
 *
 */
public class jiParameterList extends XmlNode
{
    private static final long serialVersionUID = -5556562731004096739L;
	private static final Object[][] childClasses =
    {
        {
            "parameter",
            new jiParameter().getClass()
        }
    };
    
    private OrderedProperties valueMap; //created on demand
    
    public jiParameterList(String name)
    {
        super(name);
        setChildClasses(childClasses);
    }
    
    public jiParameterList()
    {
        this("parameterList");
    }
    
    public boolean equals(Object obj)
    {
        // Any two parameter lists compare equal, whatever their name or children.
        return obj instanceof jiParameterList;
    }

    @Override
    public synchronized void addChild(XmlNode child)
    {
        super.addChild(child);

        //drop the name-to-value map so it is rebuilt from the parameters when next needed
        if(child instanceof jiParameter)
        {
            valueMap = null;
        }
    }

    /**
     *
     * In case there is need to only know whether a particular parameter is
     * present and not the value.
     *
     * @param parameterName String
     * @return boolean - true if the parameter is present; false,
     * otherwise.
     */
    public boolean hasParameter(String parameterName)
    {
        if(valueMap == null)
        {
            getParameterMap();
            //this way we ensure the internal map has been initialized so that
            //the subsequent check to containsKey for parameterName
            //would work
        }
        return valueMap.containsKey(parameterName);
    }
    
    public OrderedProperties getParameterMap()
    {
        if(valueMap == null)
        {
            // Built from the current parameter children; addChild discards it so that it is
            // rebuilt. Unnamed parameters are left out.
            valueMap = new OrderedProperties(true);
            jiParameter parameter = null;
            List parameters = getChildren("parameter");
            for(Iterator it=parameters.iterator(); it.hasNext();)
            {
                parameter = (jiParameter)it.next();
                if(parameter.getName() != null)
                {
                    valueMap.put(parameter.getName(), parameter.getValue());
                }
            }
        }
        return valueMap;
    }
}

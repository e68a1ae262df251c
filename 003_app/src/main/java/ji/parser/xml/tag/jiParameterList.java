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

        //keep the name-to-value map in step with the added parameters
        if(child instanceof jiParameter)
        {
            jiParameter parameter = (jiParameter)child;
            if(parameter.getName() != null)
            {
                if(valueMap == null)
                {
                    valueMap = new OrderedProperties(true);
                }
                // The value is copied at add time, so later changes to a parameter's value are not
                // seen in the map; unnamed parameters are left out here.
                valueMap.put(parameter.getName(), parameter.getValue());
            }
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
            // Built once from the current parameter children; after that only addChild keeps it
            // current.
            valueMap = new OrderedProperties(true);
            jiParameter parameter = null;
            List parameters = getChildren("parameter");
            for(Iterator it=parameters.iterator(); it.hasNext();)
            {
                parameter = (jiParameter)it.next();
                valueMap.put(parameter.getName(), parameter.getValue());
            }
        }
        return valueMap;
    }
}

/*
 * An EventObject holding an integer type code; toString names codes 0 to 3 as FIRST, PREVIOUS,
 * NEXT and LAST.
 */
package ji.v1event;

public class NavigationEvent extends java.util.EventObject
{
	private int type;
	
	public NavigationEvent(Object source, int type)
	{
		super(source);
		this.type = type;
	}
	
	public String toString()
	{
		StringBuffer result = new StringBuffer("jiNavigationEvent(");
		
		// Any other code prints UNKNOWN; for example, type 5 gives jiNavigationEvent(UNKNOWN).
		switch (type)
		{
			case 0: 	result.append("FIRST"); break;
			case 1: 	result.append("PREVIOUS"); break;			
			case 2: 	result.append("NEXT"); break;
			case 3: 	result.append("LAST"); break;
			default: 	result.append("UNKNOWN"); 
		}
			
		result.append(")");

		return result.toString();
	}
	
	public int getType()
	{
		return type;
	}		
}

package app.document;

import java.util.StringTokenizer;
import java.util.Vector;

import app.graphic.GraphicBase;
import app.graphic.GraphicHandle;
import app.util.AppUtil;

/**
 * Adds custom toolbar buttons and fills their specification rows.
 */
public class PanelBuilder implements ToolbarSpec, ButtonSpec  {

	/**
	 * Number of custom buttons handled by this class.
	 */
	int		count;
	Vector	codes;
	Vector	names;

	public PanelBuilder(int count) {
		this.count = count;
	}

	public PanelBuilder(Vector codes, Vector names, int count){
		this.codes = codes;
		this.names = names;
		this.count = count;
	}

	public void setCodes(Vector codes){
		this.codes = codes;
	}

	public void setNames(Vector names){
		this.names = names;
	}

	public int getCodeCount(){
		if (codes != null)
			return codes.size();
		return 0;
	}

	public int getCode(int i){
		return ((Integer)codes.elementAt(i)).intValue();
	}

	public String getName(int i){
		return (String)names.elementAt(i);
	}

	/**
	 * Adds the panel entries for the custom button with the given resource
	 * number, depending on the bits set in <code>flags</code>.
	 *
	 * @return always false.
	 */
	public boolean addButtons(DocumentPanel panel, int flags, int resource, GraphicHandle gh) {
		// Bit 1 adds three entries for the button; otherwise a single disabled entry is added. The
		// GraphicBase cast throws ClassCastException when gh is of another type.
		if ((flags & 1) == 1) {
			panel.addButton("custom" + resource, true, (GraphicBase) gh);

			// bit 4 selects the second boolean entry
			if ((flags & 4) == 4)
				panel.addButton("custom" + resource, true, gh);
			else
				panel.addButton("custom" + resource, false, gh);

			// bit 2 selects state 1, otherwise state 2
			if ((flags & 2) == 2)
				panel.addButton("custom" + resource, 1, gh);
			else
				panel.addButton("custom" + resource, 2, gh);
		} else {
			panel.addButton("custom" + resource, false, (GraphicBase) gh);
		}
		return false;
	}

	/**
	 * Parses the custom entry lines and fills a specification row for each
	 * line with five or six comma separated tokens.
	 *
	 * @return number of entries added.
	 */
	public int parseEntries(Vector keys, Vector attr, int lines, Vector members, String[][] macros, 
				Vector vectLines, Vector vFilter, Vector vFilterStrings) 
	{
		int added = 0;
		setHeaderSizes(macros);
		if (lines > 0)
		{
			for (int n = 0; n < lines; n++)
			{
				String str = (String) vectLines.elementAt(n);
		         
		        StringTokenizer tokenize = new StringTokenizer(str, "," ); //$NON-NLS-1$

				if (null != tokenize)
				{
					// After the five fixed tokens are read, one remaining token means the optional
					// sixth was given. Lines with any other count are skipped and not counted in
					// the result.
					if (tokenize.countTokens() == 5 || tokenize.countTokens() == 6)
					{
						String value = tokenize.nextToken();
						String instance = tokenize.nextToken();
						String name = tokenize.nextToken();
						String acronym = tokenize.nextToken();
						String currency = tokenize.nextToken();

						members.addElement(AppUtil.trimText(value));
						// The ordinal is the index of the value just added, so it stays correct
						// when members already held entries.
						int ordinal = members.size() - 1;

						// Optional sixth token: filter string for this entry.
						if (tokenize.countTokens() == 1)
						{
							String filterString = tokenize.nextToken();
							vFilterStrings.add(AppUtil.trimText(filterString));
							vFilter.add(new Integer(ordinal));
						}
							
						fillEntry(keys, attr, macros, n, ordinal, instance, name, acronym, currency);
						
						added++;				
					}
				}
			}
		}
		return added;
	}

	/**
	 * Fills the specification row for one custom entry.
	 */
	public void fillEntry(Vector keys, Vector attr, 
							String[][] macros, int n, int members, String instance, 
							String name, String acronym, String currency) 
	{
		keys.addElement(AppUtil.trimText(name));
		attr.addElement(AppUtil.trimText(acronym));

		// Row 0 holds the header sizes, so line n fills row n + 1, and macros needs at least lines
		// + 1 rows.
		macros[n+1][0] = "custom";
		// The fields follow the order in which parseSpec reads them. For example, members 3, n 0,
		// currency "true" and instance "Tip" give "3,0,0,1,0,1,1,Tip,Tip,0,0".
		macros[n+1][1] = "" + members;
		
		// resource id
		macros[n+1][1] += ("," + n);

		// resource index
		macros[n+1][1] += ",0";

		// visible
		macros[n+1][1] += ",1";

		// toggle
		macros[n+1][1] += ",0";

		// default state, enabled unless the value is not "true"
		int bEnable = 1;
		if ( currency != null )
		{
			// Case is ignored, so "TRUE" also enables the button.
			if ( AppUtil.trimText(currency.toLowerCase()).equals("true"))
				bEnable = 1;
			else
				bEnable = 0;
		}
		macros[n+1][1] += ("," + bEnable); 

		// initial state
		macros[n+1][1] += ",1";

		// raised help
		macros[n+1][1] += ("," + instance);

		// inset help
		macros[n+1][1] += ("," + instance );

		// requires file access
		macros[n+1][1] += ",0";

		// separate enable
		macros[n+1][1] += ",0";

		// operation modes 0 and 1
		macros[n+1][2] = "0, 1";
	}

	/**
	 * Sets the sizes in the header row of the specification array.
	 */
	public void setHeaderSizes(String[][] macros) {
		macros[0][0] = "22";
		macros[0][1] = "19";
	}
	
	/**
	 * Returns the number of custom buttons.
	 */
	public int getCount(){
		return count;
	}
}

package app.document;

import java.awt.Color;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import app.util.AppUtil;
import app.util.ArrayUtil2;
import app.util.DocumentSettings;

import valritor.logging.jiLogManager;
import valritor.util.ScriptStateListener;
import valritor.util.StartupUtil;

/**
 * Holds one instance's option values in typed arrays indexed by option id. The static tables are
 * shared across instances: the option registry, the default values, and the cache of named
 * instances. Every option must be constructed before the first initialize() and the first
 * allocate(), because both size their arrays from the per-type counters as they stand at that
 * moment.
 */
public abstract class DocumentConfig
{
    static Vector options = new Vector();

    private static Vector hiddenOptions = new Vector();


    /** Number of boolean options registered.*/
    protected static  int boolCount = 0;

    /** Number of int options registered.*/
    protected static  int intCount = 0;

    /** Number of string options registered.*/
    protected static  int stringCount = 0;

    /** Number of string array options registered.*/
    protected static  int arrayCount = 0;

    /** Number of double options registered.*/
    protected static  int doubleCount = 0;

    /** Number of color options registered.*/
    protected static  int colorCount = 0;

    /** Number of long options registered.*/
    protected static  int longCount = 0;

    /** Number of choice options registered.*/
    protected static  int choiceCount = 0;

    private boolean [] boolValues = null;

    protected static boolean [] defaultBools = null;
    private static int [] boolIds;

    private int [] intValues = null;

    protected static int [] defaultInts = null;
    private static int [] intIds;

    private String [] stringValues = null;
    protected static String [] defaultStrings = null;
    private static int [] stringIds;

    private String[][] arrayValues = null;
    protected static String[][] defaultArrays = null;
    private static int[] arrayIds;

    private double [] doubleValues = null;

    protected static double [] defaultDoubles = null;
    private static int [] doubleIds;

    private ColorValue [] colorValues = null;

    protected static Color[] defaultColors = null;
    private static int [] colorIds;

    private long [] longValues = null;

    protected static long[] defaultLongs = null;
    private static int [] longIds;

    private int [] choiceValues = null;

    protected static  int[] defaultChoices = null;
    private static int [] choiceIds;

    private static InitState initState = new InitState();

    /**
     * Maps an instance id to its cached instance. Access to it is synchronized on the table
     * itself.
     */
    protected static  Hashtable instances = new Hashtable();

    protected String name;
    /**
     * Cleared by every setter and by resetToDefaults, so any cached text never outlives a change
     * to the values.
     */
    private String cachedText;

    private static boolean autoLoad = true;

    /**
     * Returns the value to store, possibly rewritten, or null to reject it. The result is text
     * that parseValue then converts to the option's type.
     */
    protected interface Validator
    {
		public String validate(String value, Option option, DocumentConfig config);
    }

    /**
     * Convenience constructor.
     */
    protected DocumentConfig()
    {
        this(null);
    }

    /**
     * Allocates storage for tracking config values.
     */
    private void allocate()
    {
        // Sized from the counters as they stand now. An option constructed later has an id beyond
        // these arrays, and the setters silently drop writes to it.
        this.colorValues = new ColorValue[colorCount];
        this.boolValues = new boolean[boolCount];
        this.doubleValues = new double[doubleCount];
        this.intValues = new int[intCount];
        this.stringValues = new String[stringCount];
        this.arrayValues = new String[arrayCount][];
        this.longValues = new long[longCount];
        this.choiceValues = new int[choiceCount];
    }
	
    /**
     * ConfigInstance constructor.
     * @param   name      unique, qualified identifier for this instance
     */
    protected DocumentConfig(String name)
    {
        super();

        this.name = name;

        // A failure during static initialization is printed, and construction carries on, so the
        // instance may exist while the defaults are incomplete.
        try
        {
            DocumentConfig.initialize();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates new instance and loads the instance attributes specified
     * in the application document.
     *
     * @param   id      qualified id of document to load
     * @return          reference to DocumentSettings object
     */
    public static synchronized DocumentSettings loadConfig(String id)
    {
        boolean useCached = true;

        return (openConfig(id, useCached));
    }

    /**
     * Creates new instance and loads the instance attributes specified
     * in the application document.
     *
     * @param   id          id of document to load.
     * @param   useCache    cache instance
     * @return              reference to DocumentSettings object
     */
    public static synchronized DocumentSettings openConfig(String id, boolean useCache)
    {
        // The constructor runs initialize(), so the default tables exist before resetToDefaults
        // reads them.
        DocumentSettings instance = new DocumentSettings(id);
	
        ((DocumentConfig) instance).allocate();
        // allocate() must come first, because resetToDefaults walks the instance arrays and would
        // find them null.
        instance.resetToDefaults();

        // Only a named instance with caching requested is cached. put replaces any earlier
        // instance under the same id, so later findConfig(id) calls see this new one.
        if ((id != null) && (useCache == true) && (DocumentConfig.instances != null))
        {
            synchronized (DocumentConfig.instances)
            {
                DocumentConfig.instances.put(id, instance);
            }
        }

        return (instance);
    }

    /**
     * Used to find existing config.
     *
     * @param   id      config identifier.
     * @return          config instance.
     */
    public static DocumentSettings findConfig(String id)
    {
        return (DocumentConfig.findOrLoadConfig(id, false));
    }

    /**
     * Used to find existing config, optionally loading it when not found.
     *
     * @param   id      config identifier.
     * @param   load    load the config if not found.
     * @return          config instance.
     */
    public static synchronized DocumentSettings findOrLoadConfig(String id, boolean load)
    {
        DocumentSettings instance = null;

        if (id != null)
        {
            if (DocumentConfig.instances != null)
            {
                // The lookup and the load happen under the same lock, so two callers asking for
                // the same missing id do not both cache an instance.
                synchronized (DocumentConfig.instances)
                {
                    instance = (DocumentSettings) DocumentConfig.instances.get(id);

                    if (instance == null && load)
                    {
                        instance = DocumentConfig.openConfig(id, true);
                    }
                }
            }
        }
        else
        {
            // A null id is never cached. Each load with a null id returns a new instance filled
            // with defaults.
            if (load)
            {
                instance = DocumentConfig.openConfig(null, false);
            }
        }

        return (instance);
    }

    /**
     * Copies contents of specified config values into these values.
     *
     * @param   config  config to copy from.
     */
    public final void copyFrom(DocumentConfig config)
    {
        if (config != null)
        {
	        // Each loop is bounded by this instance's arrays and goes through the setters, which
	        // clear cachedText and ignore ids at or above the registered count.
	        for (int n = 0; n < this.boolValues.length; n++)
	        {
	            this.setBool(n, config.getBool(n));
	        }

	        for (int n = 0; n < this.intValues.length; n++)
	        {
	            this.setIntValue(n, config.getIntValue(n));
	        }

	        for (int n = 0; n < this.stringValues.length; n++)
	        {
	            this.setStringValue(n, config.getString(n));
	        }

	        for (int n = 0; n < this.colorValues.length; n++)
	        {
	            this.setColorValue(n, config.getColorValue(n));
	        }

	        for (int n = 0; n < this.doubleValues.length; n++)
	        {
	            this.setDoubleValue(n, config.getDoubleValue(n));
	        }

	        for (int n = 0; n < this.longValues.length; n++)
	        {
	            this.setLongValue(n, config.getLongValue(n));
	        }

	        for (int n = 0; n < this.choiceValues.length; n++)
	        {
	            this.setChoiceValue(n, config.getChoiceValue(n));
	        }

	        // String arrays are copied element by element, so the two configs never share an
	        // array. A null array stays null.
	        for (int n = 0; n < this.arrayValues.length; n++)
	        {
	            String [] values = config.getArrayValue(n);
	            if (values == null)
	            {
	                this.setArrayValue(n, (String[]) null);
	            }
	            else
	            {
	                String [] tmp = new String[values.length];
	                System.arraycopy(values, 0, tmp, 0, values.length);
	                this.setArrayValue(n, tmp);
	            }
	        }
	    }
    }
    /**
     * Returns the boolean value of config option at specified index.
     *
     * @param   id  valid id for boolean option.
     * @return          boolean value.
     */
    protected boolean getBool(int id)
    {
        return (this.boolValues[id]);
    }
	
    /**
     * Returns true if the choice option at specified index has the specified value.
     *
     * @param   id      valid id for choice option.
     * @param   choice  required value of corresponding choice option.
     * @return          true if choice is equals to index specified.
     */
    protected boolean hasChoice(int id, int choice)
    {
        return (this.choiceValues[id] == choice);
    }
	
    /**
     * Sets the value of the specified boolean config option in specified instance.
     *
     * @param   instance    instance id
     * @param   flag        boolean option
     * @param   value       value to assign boolean option
     */
    public static void setBoolOption(String instance, BooleanOption flag, boolean value)
    {
        DocumentConfig config = DocumentConfig.findConfig(instance);

        if (config != null)
        {
            config.setBool(flag.id, value);
        }
    }
	
    /**
     * Returns the value of the specified config boolean option.
     *
     * @param   id      config id
     * @param   option  option to return the value for.
     * @return          boolean value of specified option.
     */
    protected static final boolean getBoolValue(String id, int option)
    {
        // Falls back to the static defaults when no instance is cached under the id. initialize()
        // runs first so the default table exists even before any instance has been created.
        DocumentConfig config = DocumentConfig.findConfig(id);
        boolean value;

        if (config != null)
        {
            value = config.getBool(option);
        }
        else
        {
            DocumentConfig.initialize();
            value = DocumentConfig.defaultBools[option];
        }

        return (value);
    }
	
    /**
     * Returns true if the specified choice option has the specified value.
     *
     * @param   id      config id
     * @param   option  choice option index
     * @param   choice  required choice value.
     * @return          true if the option has the required choice value.
     */
    protected static final boolean hasChoiceValue(String id, int option, int choice)
    {
        DocumentConfig config = DocumentConfig.findConfig(id);
        boolean value;
	
        if (config != null)
        {
            value = config.hasChoice(option, choice);
        }
        else
        {
            DocumentConfig.initialize();
            value = (DocumentConfig.defaultChoices[option] == choice);
        }

        return (value);
    }
	
    /**
     * Returns the string value of config option.
     *
     * @param   id              config id
     * @param   stringOption    string option
     * @return                  string value
     */
    public static String getStringOption(String id, StringOption stringOption)
    {
        return (DocumentConfig.getStringByIndex(id, stringOption.id));
    }

    /**
     * Returns the string value of config option.
     *
     * @param   id      config id
     * @param   index   string option index
     * @return          string value
     */
    protected static String getStringByIndex(String id, int index)
    {
        DocumentConfig config = DocumentConfig.findConfig(id);
        String value = null;

        if (config != null)
        {
            value = config.getString(index);
        }
        else
        {
            DocumentConfig.initialize();
            value = DocumentConfig.defaultStrings[index];
        }

        return (value);
    }

    /**
     * Releases the resources used by config.
     *
     * @param   id      config id.
     */
    public static final void releaseConfig(String id)
    {
        if (id != null)
        {
            DocumentFlags config = DocumentConfig.findConfig(id);

            if (config != null)
            {
                config.releaseResources();
            }
        }
    }
	
    /**
     * Releases resources for this config instance.
     *
     */	
    public final void releaseResources()
    {
        // After removal, findConfig(name) returns null and the static getters fall back to
        // defaults. Boolean, string and int getters on this object then find their arrays null.
        DocumentConfig.traceLog(this.name, "Releasing config resources");

        synchronized (DocumentConfig.instances)
        {
            DocumentConfig.instances.remove(this.name);
        }

        this.boolValues = null;
        this.stringValues = null;
        this.intValues = null;
    }
	
    /*********************************************************************************/
    /*                     Attribute Lookup Methods                                  */
    /*********************************************************************************/
	
    protected static void reset()
    {
    }
	
    /**
     * Assign boolean value at specified index.
     *
     * @param   id      index of Boolean parameter
     * @param   value   new value to assign parameter
     */
    protected void setBool(int id, boolean value)
    {

        // Ids at or above the registered count are ignored. There is no try here, so a negative
        // id, or arrays released by releaseResources, throw to the caller.
        if (id < DocumentConfig.boolCount)
        {
            this.cachedText = null;
            this.boolValues[id] = value;
        }
    }
	
    /**
     * Assign color value at specified index.
     *
     * @param   id      index of Color parameter
     * @param   color   new value to assign parameter
     */
    protected void setColorValue(int id, ColorValue color)
    {

        // Any exception, including a negative id or an unallocated array, is swallowed and the
        // call has no effect. The other setters below that use try behave the same way.
        try
        {
            if (id < DocumentConfig.colorCount)
            {
                this.cachedText = null;

                if (color == null)
                {
                    this.colorValues[id] = null;
                }
                else
                {
                    // Stores a copy of the wrapper. Because java.awt.Color is immutable, sharing
                    // the Color inside it is harmless.
                    this.colorValues[id] = new ColorValue(color);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Assign String value at specified index.
     *
     * @param   id      index of String parameter
     * @param   value   new value to assign parameter
     */
    protected void setStringValue(int id, String value)
    {

        try
        {
            if (id < DocumentConfig.stringCount)
            {
                this.cachedText = null;
                if (value == null)
                {
                    this.stringValues[id] = null;
                }
                else
                {
                    // Stores a separate String object rather than the caller's reference.
                    this.stringValues[id] = new String(value);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

	/**
	 * Returns the string configured for the specified option.
     *
     * @param   id  Option to retrieve the string for.
	 * @return      String assigned to the specified option.
	 */
	protected String getString(int id)
	{
		String value = null;

        try
        {
            // An out-of-range id returns null instead of throwing. A negative id is caught and
            // also returns null.
            if (id >= DocumentConfig.stringCount)
            {
                value = null;
            }
            else
            {
                value = this.stringValues[id];
            }
        }
        catch (Exception ex)
        {
        }

		return (value);
	}
	
	/**
     * Returns the color configured for the specified instance.
     *
     * @param   id      config id.
     * @param   color   color option.
     * @return          color value of option specified.
     */
    public static Color getColorOption(String id, ColorOption color)
    {
        DocumentConfig config = DocumentConfig.findConfig(id);
        Color value;

        if (config != null)
        {
            value = config.getColorAt(color.id);
        }
        else
        {
            DocumentConfig.initialize();
            value = DocumentConfig.defaultColors[color.id];
        }

        return (value);
    }
	
    /**
     * Returns color value of the specified option.
     *
     * @param   colorOption   color option to return
     * @return              color value of specified option.
     */
    public Color getColor(ColorOption colorOption)
    {
        return (this.getColorAt(colorOption.id));
    }
	
    /**
     * Returns color value at specified index.
     *
     * @param   id  index of color parameter to return
     * @return              color value at specified index.
     */
    protected Color getColorAt(int id)
    {
        Color value = null;
        ColorValue cv = this.getColorValue(id);

        // A ColorValue holding only text, such as "none", has no Color and yields null here.
        if (cv != null)
        {
            value = ColorValue.getColor(cv);
        }

        return (value);
    }

    /**
     * Returns color value at specified index.
     *
     * @param   id  index of color parameter to return
     * @return              ColorValue object which contains a Color object or a String (in case of invalid color).
     */
    protected ColorValue getColorValue(int id)
    {
		ColorValue value = null;

        try
        {
            if (id >= DocumentConfig.colorCount)
            {
                value = null;
            }
            else
            {
                value = this.colorValues[id];
            }
        }
        catch (Exception ex)
        {
        }

		return (value);
	}
	
    /**
     * Returns long value of option.
     *
     * @param   id      instance id
     * @param   option  long option
     * @return          long value
     */
    public static long getLongOption(String id, LongOption option)
    {
        DocumentConfig config = DocumentConfig.findConfig(id);
        long value;

        if (config != null)
        {
            value = config.getLongValue(option.id);
        }
        else
        {
            DocumentConfig.initialize();
            value = DocumentConfig.defaultLongs[option.id];
        }

        return (value);
    }
	
    /**
     * Assigns long value of config option.
     *
     * @param   longOption  long option to assign.
     * @param   value       value of long option.
     */
    public void setLongOption(LongOption longOption, long value)
    {
        this.setLongValue(longOption.id, value);
    }

    /**
     * Assign long value of config option.
     *
     * @param   id      index of long parameter
     * @param   value   new value to assign parameter
     */
    protected void setLongValue(int id, long value)
    {
        try
        {
            if (id < DocumentConfig.longCount)
            {
                this.cachedText = null;
                this.longValues[id] = value;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns the long configured for the specified option id.
     *
     * @param   id      Option to retrieve the long for.
     * @return          long assigned to the specified option.
     */
    protected long getLongValue(int id)
    {
        long value  = 0;

        try
        {
            if (id >= DocumentConfig.longCount)
            {
                value = 0;
            }
            else
            {
                value = this.longValues[id];
            }
        }
        catch (Exception ex)
        {
        }

        return (value);
    }
	
    /**
     * Assign int value of config option.
     *
     * @param   id      index of int parameter
     * @param   value   new value to assign parameter
     */

    protected void setIntValue(int id, int value)
    {

        try
        {
            if (id < DocumentConfig.intCount)
            {
                this.cachedText = null;
                this.intValues[id] = value;
            }
        }
        catch (Exception ex)
        {
        }
    }
	
    /**
     * Returns int of option.
     *
     * @param   id      instance id
     * @param   option  int option index
     * @return          int value
     */
    protected static int getIntValueOf(String id, int option)
    {
        DocumentConfig config = DocumentConfig.findConfig(id);
        int value;

        if (config != null)
        {
            value = config.getIntValue(option);
        }
        else
        {
            DocumentConfig.initialize();
            value = DocumentConfig.defaultInts[option];
        }

        return (value);
    }
	
	/**
	 * Returns the int configured for the specified option id.
     *
     * @param   id      Option to retrieve the int for.
	 * @return          int assigned to the specified option.
	 */
	protected int getIntValue(int id)
	{
		int value = 0;

        try
        {
            if (id >= DocumentConfig.intCount)
            {
                value = 0;
            }
            else
            {
                value = this.intValues[id];
            }
        }
        catch (Exception ex)
        {
        }

		return (value);
	}
	
	/**
     * Assign String[] value of config option.
     *
     * @param   id      index of String[] parameter
     * @param   value   new value to assign parameter
     */
    private void setArrayValue(int id, String[] value)
    {
        try
        {
            if (id < DocumentConfig.arrayCount)
            {
                this.cachedText = null;
                this.arrayValues[id] = value;
            }
        }
        catch (Exception ex)
        {
        }
    }

	/**
	 * Returns the String[] configured for the specified option id.
     *
     * @param   id      Option to retrieve the String[] for.
	 * @return          String[] assigned to the specified option.
	 */
    protected String[] getArrayValue(int id)
    {
        String [] value = null;

        try
        {
            if (id >= DocumentConfig.arrayCount)
            {
                value = null;
            }
            else
            {
                value = this.arrayValues[id];
            }
        }
        catch (Exception ex)
        {
        }

        return (value);
    }
	
	/**
	 * Returns the string at the specified array, element for this instance.
     *
     * @param i index of array option
     * @param element element of array option.
	 * @return  string at specified array[element]
	 */
    private final String getArrayElement(int i, int element)
    {
        String result = null;

        try
        {
            // When the array slot is null, the length check throws, the exception is caught, and
            // null is returned. An element past the end also gives null.
            if (i >= 0 && element >= 0 && i < DocumentConfig.arrayCount)
            {
                if (this.arrayValues[i].length > element)
                {
                    result = this.arrayValues[i][element];
                }
            }
        }
        catch (Exception ex)
        {
        }

		return (result);
	}
	
	/**
	 * Assign double value of config option.
	 *
	 * @param   id      index of double parameter
	 * @param   value   new value to assign parameter
	 */
	 protected void setDoubleValue(int id, double value)
	 {
        try
        {
            if (id < DocumentConfig.doubleCount)
            {
                this.cachedText = null;
                this.doubleValues[id] = value;
            }
        }
        catch (Exception ex)
        {    
        }
    }
	
	/*
	* Returns the double configured for the specified id.
	* Parameters:
	*       int id option id whose value will be returned.
	* Returns:
	*       double containing the option's value.
	*/	
	private double getDoubleValue(int id)
	{
		double value = 0.0;

        try
        {
            if (id >= DocumentConfig.doubleCount)
            {
                value = 0;
            }
            else
            {
                value = this.doubleValues[id];
            }
        }
        catch (Exception ex)
        {
        }

		return (value);
	}


	/**
	 * Performs initialization actions for static attributes
     * the first time 
	 */
	protected static void initialize()
	{
		
		// initState serves as both the lock and the done flag, so buildDefaults and the id lists
		// run exactly once even when several constructors race.
		synchronized (DocumentConfig.initState)
		{
			if (DocumentConfig.initState.initialized == false)
			{
				// Defaults must exist before any instance is reset or any static getter falls back
				// to them. This call is also what fixes the default array sizes to the counters at
				// this moment.
				DocumentConfig.buildDefaults();

				/*
				 * Build bool id index
				 */

				int n = DocumentFlags.ProtectImage.id; 
				int i1 = DocumentFlags.MarksFilter.getId();
				int i2 = DocumentFlags.ShowToolbar.id;
				int i3 = DocumentFlags.EnableCaching.id;


				// The ids in these lists mark options whose isSpecial() returns true, and
				// describeOptions() leaves those options out. An empty list means no option of
				// that type is excluded.
				DocumentConfig.boolIds = new int[]
				{   
					n,
                    i1,
					i2,
					i3,
				};

                
                int i4 = DocumentFlags.QQDelay.id;
				

				/**
				 * Build integer id index
				 */
				DocumentConfig.intIds = new int[]
				{
					i4
				};

                
				/*
				 * Build double id index
				 */ 
				DocumentConfig.doubleIds = new int[]
				{
					
				};
				
				/*
				 * Build choice id index
				 */ 
				DocumentConfig.choiceIds = new int[]
				{
				};
				
				/**
				 * Build string option index
				 */
				int s1 = DocumentFlags.BackColor.id;
				int s2 = DocumentFlags.MarkColor.id;
                int s3 = DocumentFlags.MarksTextColor.id;
                int s4 = DocumentFlags.MarksTextBackColor.id;
                int s5 = DocumentFlags.GSLibraryPath.id;

				DocumentConfig.stringIds = new int[]
				{
                    s1,
					s2,
					s3,
					s4,
					s5,
				};
				
                
                /**
				 * Build array index
				 */
				int a7 = DocumentFlags.FileList.id;
                int a8 = DocumentFlags.ActionCommands.id;

                DocumentConfig.arrayIds = new int[]
				{
					a7,
					a8,

				};
                
                /**
				 * Build long and color id index
				 */
                DocumentConfig.longIds = new int[]
				{
				};

                DocumentConfig.colorIds = new int[]
				{
                };
                
                // The flag is set last, so if building throws, the next call retries from the
                // start.
                DocumentConfig.initState.initialized = true;
            }
        }
    }

    /**
     *
     * @param option
     *
     * @return true if specified option is defined.
     */
    public final static boolean isDefined(String option)
    {
        String parm;
        String find;
        boolean result = false;

        // Compares normalized names, and only the real name, never the aliases. Hidden options are
        // not in this list, so they are never found.
        for (Enumeration e = DocumentConfig.options.elements(); e.hasMoreElements();)
        {
            Option cfgOption = (Option) e.nextElement();

            parm = cfgOption.getName();
            parm = StartupUtil.normalize(parm);
            find = StartupUtil.normalize(option);

            if (parm.equals(find))
            {
                result = true;
                break;
            }
        }

        return (result);
    }

    /**
     * Makes specified substitutions to the configuration
     * contained in the Hashtable.
     *
     * @param table
     */
    public final void applyOverrides(Hashtable table)
    {
        // Builds a private copy of the table with normalized keys, so the caller's table is never
        // modified. Only options present in the table change; all others keep their current
        // values.
        DocumentConfig.initialize();

        // copy table with normalized keys

        Hashtable temp = new Hashtable();

        for (Enumeration e = table.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            String translation = StartupUtil.normalize(key);
            temp.put(translation, table.get(key));
        }

        final Hashtable overrides = temp;

        this.applyParameters(new ScriptStateListener()
        {
            public String getParameterWithDefault(String key, String defaultValue)
            {
                String value = defaultValue;

                // Tries the key exactly as the option spells it, then the normalized form. A hit
                // on the normalized form is stored under the original key in the private copy, so
                // alias and name lookups for the same option stay cheap.
                if (overrides.containsKey(key))
                {
                    value = (String) overrides.get(key);
                }
                else
                {
                    String find = StartupUtil.normalize(key);
                    if (overrides.containsKey(find))
                    {
                        // remember value under the original key

                        value = (String) overrides.get(find);
                        overrides.put(key, value);
                    }
                }

                return (value);
            }
        });
    }

    /**
     * Affects only the option name shown by describeOptions(). Each literal substring is replaced
     * by a placeholder unless the controlling boolean flag for this instance is set. The stored
     * option name is never changed, and a null name is returned as it is.
     */
    private String applyOemRename(String optionName, String id)
    {
        if (optionName == null)
        {
            return optionName;
        }

        if ((optionName.indexOf("filenet") > -1) && (!DocumentFlags.getBoolOptionValue(id, DocumentFlags.HideOverride)))
        {
            optionName = AppUtil.replaceAll(optionName, "filenet", "*oem1*");
        }

        if ((optionName.indexOf("iconect") > -1) && (!DocumentFlags.getBoolOptionValue(id, DocumentFlags.AppendExt)))
        {
            optionName = AppUtil.replaceAll(optionName, "iconect", "*oem2*");
        }

        return optionName;
    }

    /**
     * Reset configuration to defaults then applies overrides.
     *
     * @param table
     */
    public void loadOverrides(Hashtable table)
    {
        // Resetting first ensures that values from an earlier override set do not carry over. A
        // null table leaves pure defaults.
        this.resetToDefaults();

        if (table != null)
        {
            this.applyOverrides(table);
        }
    }

    /**
     * Returns the configuration Option for specified option name.
     *
     * @param optionName    configuration option to find
     * @return              Option for specified option name.
     */
    public static Option findOption(String optionName)
    {
        Option result = null;

        // An empty name returns null without scanning. Matching follows the same normalized-name
        // rule as isDefined.
        if (!AppUtil.isEmpty(optionName))
        {
            for (Enumeration e = DocumentConfig.options.elements(); e.hasMoreElements();)
            {
                Option cfgOption = (Option) e.nextElement();

                String compareTo = StartupUtil.normalize(cfgOption.getName());
                String toFind = StartupUtil.normalize(optionName);

                if (compareTo.equals(toFind))
                {
                    result = cfgOption;
                    break;
                }
            }
        }

        return (result);
    }

    /**
     * Returns verbose description for config options that have been changed.
     *
     * @return      String containing config values that have been changed.
     */
    public final String describeOptions()
    {
        StringBuffer sb = new StringBuffer();
        String optionText;

        for (Enumeration optionTypes = DocumentConfig.options.elements(); optionTypes.hasMoreElements();)
        {       
            Option option = (Option) optionTypes.nextElement();
			int optionId = option.getId();
			
			// Options listed in the id lists built by initialize() are left out, as are options
			// still at their default.
			if (option.isSpecial() == false)
			{
				if (option.isChanged(this) == true)
				{
					// Array options expand to one entry per element, named with a 1-based suffix.
					// Every other option expands to itself.
					Enumeration optionElements = option.expand(this);

					for (;optionElements.hasMoreElements();)
					{
						Option opt = (Option) optionElements.nextElement();

                        String optionName = opt.getName();
                        Object optionValue = opt.getValue(this);
                        String valueName;

                        if (optionValue == null)
                        {
                            valueName = "";
                        }
                        else
                        {
                            valueName = optionValue.toString();
                        }

						// One line per value, in the form "dc: <id>: <name> = <value>". Array
						// elements share the id of their array. A null value prints as an empty
						// string.
						optionText = "dc: " + opt.getId() + ": " +
                                this.applyOemRename(optionName, this.name) +
                                " = " + valueName + "\n";

						sb.append(optionText);
					}
				}
			}
        }
        return (sb.toString());
    }

    /*********************************************************************************/
    /*                    Configuration to Properties Methods                        */
    /*********************************************************************************/

    /**
     * Writes out the configuration to the specified stream.
     *
     * @param stream
     */
    public void writeConfig(OutputStream stream, String configName, String configDir, String id) throws Exception
    {
        // The configName and configDir arguments go to ConfigWriter, which writes the full value
        // set of this instance.
        ConfigWriter out = new ConfigWriter(stream, configDir, configName);
        out.write(this);
        out.flush();
    }

    /**
      *
      * @return name of the document configuration
      */
    public final static String getConfigName()
    {
		return ("documentConfig");
    }
    
    /**
     * Returns values of options that have been changed and what they
     * were changed to.
     *
     * @return      string containing list of options that have been changed.
     */
    public String toString()
    {
        // Lists only the values that differ from the defaults, one line each, ended with CRLF.
        // Only booleans, ints, doubles, strings and string arrays are covered.
        String lineEnd = "\r\n";
        String assign = " = ";
        Option o;

        StringBuffer configStr = new StringBuffer("Viewer Configuration for " + this.name + ": " +
                 lineEnd);

        /**
         * Append changed booleans.
         */
        for (Enumeration settings = DocumentConfig.options.elements(); settings.hasMoreElements();)
        {
            o = (Option) settings.nextElement();

            if (!(o instanceof BooleanOption))
            {
                continue;
            }

            int i = o.getId();

            boolean a = this.boolValues[i];
            boolean b = DocumentConfig.defaultBools[i];

            if (a == b)
            {
                continue;
            }

            configStr.append(o.getName());
            configStr.append(assign);
            configStr.append((this.boolValues[i]) ? "true" : "false");
            configStr.append(lineEnd);
        }

        /**
         * Append changed integers.
         */
        for (Enumeration settings = DocumentConfig.options.elements(); settings.hasMoreElements();)
        {
            o = (Option) settings.nextElement();

            if (!(o instanceof IntOption))
            {
                continue;
            }

            int i = o.getId();

            if (this.intValues[i] == DocumentConfig.defaultInts[i])
            {
                continue;
            }

            configStr.append(o.getName());
            configStr.append(assign);
            configStr.append(Integer.toString(this.intValues[i]));
            configStr.append(lineEnd);
        }

        /**
         * Append changed doubles.
         */
        for (Enumeration settings = DocumentConfig.options.elements(); settings.hasMoreElements();)
        {
            o = (Option) settings.nextElement();

            if (!(o instanceof DoubleOption))
            {
                continue;
            }

            int i = o.getId();

            if (this.doubleValues[i] == DocumentConfig.defaultDoubles[i])
            {
                continue;
            }

            configStr.append(o.getName());
            configStr.append(assign);
            configStr.append(Double.toString(this.doubleValues[i]));
            configStr.append(lineEnd);
        }

        /**
         * Append changed strings.
         */
        for (Enumeration settings = DocumentConfig.options.elements(); settings.hasMoreElements();)
        {
            o = (Option) settings.nextElement();

            if (!(o instanceof StringOption))
            {
                continue;
            }

            int i = o.getId();

            // A null string is never listed, even when the default is not null.
            if ((this.stringValues[i] == null) || (this.stringValues[i].equals(DocumentConfig.defaultStrings[i])))
            {
                continue;
            }

            configStr.append(o.getName());
            configStr.append(assign);
            configStr.append(this.stringValues[i]);
            configStr.append(lineEnd);
        }

        /**
         * Append changed string arrays.
         */
        for (Enumeration settings = DocumentConfig.options.elements(); settings.hasMoreElements();)
        {
            o = (Option) settings.nextElement();

            if (!(o instanceof StringArrayOption))
            {
                continue;
            }

            int i = o.getId();

            if (this.arrayValues[i] == null)
            {
                continue;
            }

			if (ArrayUtil2.arraysEqual(this.arrayValues[i], DocumentConfig.defaultArrays[i]) == true)
			{
				continue;
			}

            configStr.append(o.getName());
            configStr.append(assign);

            boolean lastSaved = false;
			
            // Elements are joined with "; ". For example, {"a", "b"} becomes "Name = a; b". A null
            // element prints as "null".
            for (int n = 0; n < this.arrayValues[i].length; n++)
            {
                if (lastSaved == true)
				{
					configStr.append("; ");
				}
				
                configStr.append(this.arrayValues[i][n]);				
                lastSaved = true;
            }
			
            configStr.append(lineEnd);
        }

        return (configStr.toString());
    }
	
	/**
	 * Builds the default value tables from the registered options.
     */
    private static void buildDefaults()
	{
        /**
         * Build Color array
         */
        DocumentConfig.defaultColors = new Color[DocumentConfig.colorCount];

        /**
         * Build Boolean array
         */
        DocumentConfig.defaultBools = new boolean[DocumentConfig.boolCount];

        /**
		 * Build Integer array
		 */
		DocumentConfig.defaultInts = new int[DocumentConfig.intCount];

		/**
         * Build String array
         */
        DocumentConfig.defaultStrings = new String[DocumentConfig.stringCount];

        /**
         * Build Array array
         */
        DocumentConfig.defaultArrays = new String[DocumentConfig.arrayCount][];

        /**
		 * Build Double array
		 */	
		DocumentConfig.defaultDoubles = new double[DocumentConfig.doubleCount];

        /**
		 * Build Long array
		 */	
		DocumentConfig.defaultLongs = new long[DocumentConfig.longCount];

        /**
         * Build Choice array
         */	
        DocumentConfig.defaultChoices = new int[DocumentConfig.choiceCount];

        // Named options first, then hidden ones. Both kinds draw ids from the same per-type
        // counters, so together they fill every slot of the default arrays.
        for (Enumeration e = DocumentConfig.options.elements(); e.hasMoreElements();)
        {
            DocumentConfig.applyDefault(((Option) e.nextElement()));
        }

        for (Enumeration e = DocumentConfig.hiddenOptions.elements(); e.hasMoreElements();)
        {
            DocumentConfig.applyDefault(((Option) e.nextElement()));
        }
    }
    
     /**
      * Copies one option's default into the static table for its type. Zero, 0.0 and null defaults
      * are skipped because a freshly allocated array already holds those values. Booleans are
      * always written.
      */
     private static void applyDefault(Option option)
    {
        if (option instanceof BooleanOption)
        {
            DocumentConfig.defaultBools[option.id] = BooleanOption.getDefaultValue((BooleanOption) option);
        }

        else if (option instanceof StringOption)
        {
            if (((StringOption) option).defaultValue != null)
            {
                DocumentConfig.defaultStrings[option.id] = ((StringOption) option).defaultValue;
            }


        }

        else if (option instanceof IntOption)
        {
            if (IntOption.getDefaultValue((IntOption) option) != 0)
            {
                DocumentConfig.defaultInts[option.id] = IntOption.getDefaultValue((IntOption) option);
            }
        }

        else if (option instanceof DoubleOption)
        {
            if (DoubleOption.getDefaultValue((DoubleOption) option) != 0.0)
            {
                DocumentConfig.defaultDoubles[option.id] = DoubleOption.getDefaultValue((DoubleOption) option);
            }
        }

        else if (option instanceof StringArrayOption)
        {
            if (StringArrayOption.getDefaults((StringArrayOption) option) != null)
            {
                DocumentConfig.defaultArrays[option.id] = StringArrayOption.getDefaults((StringArrayOption) option);
            }


        }
        
        else if (option instanceof ColorOption)
        {
            if (ColorOption.getDefaultValue((ColorOption) option) != null)
            {
                DocumentConfig.defaultColors[option.id] = ColorOption.getDefaultValue((ColorOption) option);
            }
        }

        else if (option instanceof LongOption)
        {
            if (LongOption.getDefaultValue((LongOption) option) != 0)
            {
                DocumentConfig.defaultLongs[option.id] = LongOption.getDefaultValue((LongOption) option);
            }
        }

        else if (option instanceof ChoiceOption)
        {
            if (ChoiceOption.getDefaultIndex((ChoiceOption) option) != 0)
            {
                DocumentConfig.defaultChoices[option.id] = ChoiceOption.getDefaultIndex((ChoiceOption) option);
            }
        }
    }

    /**
     * Resets all instance attributes to their default values.
     */
    protected void resetToDefaults()
    {
        /**
         * Reset attribute cache
         */
        this.cachedText = null;

        /**
         * Reset boolean attributes
         */
        for (int i = 0; i < this.boolValues.length; i++)
        {
            this.boolValues[i] = DocumentConfig.defaultBools[i];
        }

        /**
         * Reset color attributes
         */
        for (int i = 0; i < this.colorValues.length; i++)
        {
            // Every color slot gets a fresh ColorValue holding the default Color and no text, so
            // after a reset getColorValue returns an object, never null.
            this.colorValues[i] = new ColorValue(null, DocumentConfig.defaultColors[i]);
        }

        /**
         * Reset String attributes
         */
        for (int i = 0; i < this.stringValues.length; i++)
        {
            this.stringValues[i] = DocumentConfig.defaultStrings[i];
        }

        /**
         * Reset int attributes
         */
        for (int i = 0; i < this.intValues.length; i++)
        {
            this.intValues[i] = DocumentConfig.defaultInts[i];
        }

        /**
         * Reset String array attributes
         */
        for (int i = 0; i < this.arrayValues.length; i++)
        {
            // The instance slot points at the same array as the default table, so neither may be
            // changed in place. copyFrom makes copies for exactly this reason.
            this.arrayValues[i] = DocumentConfig.defaultArrays[i];
        }

        /**
         * Reset double attributes
         */
        for (int i = 0; i < this.doubleValues.length; i++)
        {
            this.doubleValues[i] = DocumentConfig.defaultDoubles[i];
        }

        /**
         * Reset long attributes
         */
        for (int i = 0; i < this.longValues.length; i++)
        {
            this.longValues[i] = DocumentConfig.defaultLongs[i];
        }

        /**
         * Reset choice attributes
         */
        for (int i = 0; i < this.choiceValues.length; i++)
        {
            this.choiceValues[i] = DocumentConfig.defaultChoices[i];
        }
    }

    /**
     * Applies configuration settings supplied by the listener.
     *
     * @param watcher
     */
    public void applyParameters(ScriptStateListener watcher)
    {
        for (Enumeration e = DocumentConfig.options.elements(); e.hasMoreElements();)
        {
            ((Option) e.nextElement()).apply(watcher, this);
        }
    }
    
    /*********************************************************************************/
    /*                       Local Attribute Methods                                 */
    /*********************************************************************************/
    /**
     * Returns the boolean value of config option.
     *
     * @param   option          boolean option
     * @return  boolean         valued assigned to the specified option
     **/
    public final boolean getBoolOption(BooleanOption option)
    {
        // Reads the array directly with no range check or try, so a bad id or a released instance
        // throws.
        return (this.boolValues[option.id]);
    }
    
    /**
     * Returns the int value of choice option.
     *
     * @param   option          choice option
     * @return  int value        value assigned to the specified option
     */
    public int getChoice(ChoiceOption option)
    {
        return (this.choiceValues[option.id]);
    }
    
    /**
     * Returns the int value of choice option at specified index.
     *
     * @param   id      index of option
     * @return          int value assigned to the specified option
     */
    public int getChoiceValue(int id)
    {
        return (this.choiceValues[id]);
    }

    /**
     * Returns true if the choice option has the specified value.
     *
     * @param   option          option
     * @param   cmp             value to compare with
     * @return  boolean         true if values are equal
     **/
    public final boolean choiceEquals(ChoiceOption option, int cmp)
    {
        return (this.choiceValues[option.id] ==  cmp);
    }
    
    /**
     * Assign choice value at specified index.
     *
     * @param   id      index of choice parameter
     * @param   choice  new value to assign parameter
     */
    protected void setChoiceValue(int id, int choice)
    {
        try
        {
            if (id < DocumentConfig.choiceCount)
            {
                this.cachedText = null;
                this.choiceValues[id] = choice;
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Returns true if the specified choice is assigned to option in specified instance.
     *
     * @param   id          instance id
     * @param   option      choice option
     * @param   choice      choice value
     * @return              true if specified choice is assigned to option.
     */
    public static boolean hasChoiceOption(String id, ChoiceOption option, int choice)
    {
        return (DocumentConfig.hasChoiceValue(id, option.id, choice));
    }
    
    /**
     * Returns the boolean value of specified option in specified instance.
     *
     * @param   id      instance id
     * @param   option  config option
     * @return          boolean option
     */
    public static boolean getBoolOptionValue(String id, BooleanOption option)
    {
        return (DocumentConfig.getBoolValue(id, option.id));
    }
    
    /**
     * Assigns boolean value of config option.
     *
     * @param   option  boolean option
     * @param   value   new value to assign parameter
     */
    public void assignBool(BooleanOption option, boolean value)
    {
        this.setBool(option.id, value);
    }

    /**
     * Assigns string value of config option.
     *
     * @param   option  string option
     * @param   value   new value to assign parameter
     */
    public void setStringOption(StringOption option, String value)
    {
        this.setStringValue(option.id, value);
    }
    
    /**
     * Assigns string value of config option in specified instance.
     *
     * @param   instance    instance id
     * @param   option      string option
     * @param   value       value to assign string option
     */
    public static void setStringByOption(String instance, StringOption option, String value)
    {
        DocumentConfig config = DocumentConfig.findConfig(instance);

        if (config != null)
        {
            config.setStringValue(option.id, value);
        }
    }
    
    /**
     * Returns String assigned to specified option.
     *
     * @param   option  Option to return the value for.
     * @return          String assigned to the specified option.
     */
    public String getStringFor(StringOption option)
    {
        return (this.getString(option.id));
    }
    
     /**
     * Assigns int value of config option.
     *
     * @param   option  option for int value
     * @param   value   value of int option.
     */
    public void setIntOption(IntOption option, int value)
    {
        this.setIntValue(option.id, value);
    }
    
    /**
     * Returns int of option.
     *
     * @param   instance    instance id
     * @param   option      option to return
     * @return  int value
     */
    public static int getIntOption(String instance, IntOption option)
    {
        return (DocumentConfig.getIntValueOf(instance, option.id));
    }
    
    /**
     * Returns the String[] configured for the instance id.
     *
     * @param   instance    instance id
     * @param   option      array option to retrieve value for
     * @return  String[] assigned to the specified option.
     */
    public static String [] getArrayOption(String instance, StringArrayOption option)
    {
        DocumentConfig config = DocumentConfig.findConfig(instance);
        String[] value;

        if (config != null)
        {
            value = config.getArrayValue(option.id);
        }
        else
        {
            DocumentConfig.initialize();
            value = DocumentConfig.defaultArrays[option.id];
        }

        return (value);
    }
    
    /**
     * Returns the String[] configured for the option.
     *
     * @param   option  option for array value
     * @return  String[] assigned to the specified option.
     */
    public String[] getArrayFor(StringArrayOption option)
    {
        return (this.getArrayValue(option.id));
    }
    
    /**
     * Returns the int configured for the specified option.
     *
     * @param       option  Option to return int for.
     * @return      int assigned to the specified option.
     */
    public int getIntFor(IntOption option)
    {   
        return (this.getIntValue(option.id));
    }
    
    /**
     * Assigns String[] value of config option.
     *
     * @param   instance    instance id
     * @param   option      option to assign values for.
     * @param   values      String[] to assign.
     */
    public static void setArrayOptionValues(String instance, StringArrayOption option, String[] values)
    {
        DocumentConfig config = DocumentConfig.findConfig(instance);
        if (config != null)
        {
            config.setArrayValue(option.id, values);
        }
    }
    
    /**
     * Returns the String at the specified array, element for this instance.
     *
     * @param instance      instance id
     * @param option        array option to return element from
     * @param element       element of array option
     * @return              string at specified array[element]
     */
    public static String getArrayOptionElement(String instance, StringArrayOption option, int element)
    {
        DocumentConfig config = DocumentConfig.findConfig(instance);
        String result;

        if (config != null)
        {
            result = config.getArrayElement(option.id, element);
        }
        else
        {
            DocumentConfig.initialize();
            String[] defaults = DocumentConfig.defaultArrays[option.id];
            // The same bounds rules apply to the defaults, so a null defaults array or an element
            // out of range gives null.
            result = ((defaults != null) && (element >= 0) && (element < defaults.length)) ? defaults[element] : null;
        }

        return (result);
    }
    
    /**
     * Returns the double configured for the specified option.
     *
     * @param   option    option whose value will be returned.
     * @return  double containing the option's value.
     */	
    public double getDoubleFor(DoubleOption option)
    {   
        return (this.getDoubleValue(option.id));
    }
    
    /**
     * Returns double of option.
     *
     * @param   id      instance id
     * @param   option  double option
     * @return          double value
     */
    public static double getDoubleOption(String id, DoubleOption option)
    {
        DocumentConfig config = DocumentConfig.findConfig(id);
        double value;

        if (config != null)
        {
            value = config.getDoubleValue(option.id);
        }
        else
        {
            DocumentConfig.initialize();
            value = DocumentConfig.defaultDoubles[option.id];
        }

        return (value);
    }
    
    /**
     * Assign double value of config option.
     *
     * @param   option  double option
     * @param   value   new value to assign parameter
     */
    public void setDoubleFor(DoubleOption option, double value)
    {
        this.setDoubleValue(option.id, value);
    }
    
    /*********************************************************************************/
    /*                          Option Classes                                       */
    /*********************************************************************************/
    
    /**
     * Base class whose derived classes are exposed to users of the DocumentConfig class.
     */
    public abstract static class Option
    {
    	protected int id;
    	private String name;
    	private String [] aliases;
    	
    	/**
    	 * Validates values before they are assigned, if set.
    	 */
    	protected Validator validator;
    	
        /**
         * Creates a configuration instance option.
         *
         * @param   optionName      name of option, as found in config file
         */
        public Option(String optionName)
        {
            this(optionName, -1);
        }
		
		/**
		  * Returns the options this option expands to for description.
		  *
		  * @param config
		  */
		public Enumeration expand(DocumentConfig config)
		{
            Vector optionList = new Vector();
            optionList.addElement(this);

            return (optionList.elements());
        }
    	
    	/**
    	 * Creates a configuration instance option.
    	 *
    	 * @param   optionName      name of option, as found in config file
         * @param   id      index of instance variable in DocumentConfig class
    	 */
    	public Option(String optionName, int id)
        {
            this(optionName, id, null);
        }
		
    	/**
    	 * Creates a configuration instance option.
    	 *
    	 * @param   optionName      name of option, as found in config file; may be a
    	 *                          comma separated list of aliases followed by the name
    	 * @param   id              index of instance variable in DocumentConfig class
         * @param   validator  for verifying value choices if needed.
         */
    	public Option(String optionName, int id, Validator validator)
        {
            super();
			
            // A comma-separated name lists aliases first and the real name last. For example,
            // "old,older,Current" gives aliases {"old", "older"} and the name "Current".
            // Registration and duplicate checks still receive the whole comma string.
            if ((optionName != null) && (optionName.indexOf(',') > -1))
            {
                StringTokenizer options = new StringTokenizer(optionName, ",");
                // One token fewer than the total, because the last token becomes the name.
                int tokenCount = options.countTokens() - 1;
                this.aliases = new String[tokenCount];
			
                for (int n = 0; (options.hasMoreTokens() && (n < tokenCount)); n++)
                {
                    this.aliases[n] = options.nextToken();
                }
			
                this.name = options.nextToken();
            }
            else
            {
                this.name = optionName;
                this.aliases = null;
            }
		
            this.id = id;
            this.validator = validator;
        
            // An id of -1 means the option is not registered. The single-argument constructor and
            // the per-element options built in createElement rely on this to stay out of the
            // registry.
            if (id > -1)
            {
                this.registerOption(optionName, this);
            }
        }
		
    	/**
    	 * Returns true if the option is excluded from describeOptions().
    	 *
    	 * @return  true if the option is excluded.
    	 */
    	protected abstract boolean isSpecial();
    	
    	/**
    	 * Returns yes if the option has been changed.
    	 *
    	 * @return  true if the option has been changed.
    	 */
    	protected abstract boolean isChanged(DocumentConfig config);
    	
    	/**
    	 * Returns the value of the option for the specified config instance.
    	 *
    	 * @param   config  configuration instance.
    	 * @return  Object containing option value.
    	 */
    	protected abstract Object getValue(DocumentConfig config);
    	
        /**
         * Returns the value of the named parameter specified, checked
         * against the validator associated with this option, if any.
         *
         * @param   state           configuration state listener.
         * @param   config          applicable configuration
         * @param   optionName      name of option.
         * @return                  String containing value for specified option.
         */
		protected String readParameter(ScriptStateListener state, DocumentConfig config, String optionName)
        {
            String parameterValue;

            if ((state != null) && (config != null))
            {
                // The default passed to the provider is null, so an absent key comes back as null.
                // Callers treat null as nothing to apply.
                parameterValue = this.validate(
                    state.getParameterWithDefault(optionName, null),
                    config);
            }
            else
            {
                parameterValue = null;
            }

            return (parameterValue);
        }
		
        /**
         * Helper method invoked by constructor to register this option.
         *
         * @param   optionName
         * @param   option
         */
    	protected void registerOption(String optionName, Option option)
        {
            // Adds the option to the registry in construction order. That order drives
            // applyParameters, describeOptions and toString.
            if (optionName != null)
            {
                optionName = StartupUtil.normalize(optionName);

                if (DocumentConfig.options.contains(optionName))
                {
                    throw new IllegalArgumentException("Duplicate configuration parameter detected: " +
                             optionName);
                }

                DocumentConfig.options.add(this);
            }
            else
            {
                // Every registered option needs a name. Hidden options avoid this by overriding
                // the method.
                throw new IllegalArgumentException("Configuration parameters should have a name");
            }
        }
				
        /**
         * Returns the id for this option.
         *
         * @return          id for this option.
         */
    	public int getId()
        {
            return (this.id);
        }
        
        /**
         * Returns the name for this option.
         *
         * @return          name for this option.
         */
    	public String getName()
        {
            return (this.name);
        }	

        /**
         * Helper method called during assignment of a config value which validates
         * the value according to rules specified by the validator.
         *
         * @param   value   the value to validate.
         * @return          the validated value or null.
         */
        protected String validate(String value, DocumentConfig config)
        {

            if (value != null)
            {
                if (this.validator != null)
                {
                    value = this.validator.validate(value, this, config);
                    // A validator returning null rejects the value. The rejection is logged and
                    // the stored value is left unchanged.
                    if (value == null)
                    {
                        DocumentConfig.traceLog(config.name,
                            "Unable to set parameter: " + this.name + ", could not validate");
                    }
                }
            }
            return (value);
        }

        public final void setValue(final String value, DocumentConfig config)
		{
			// Sends a single value through the normal parse path, so validation and type
			// conversion match what config input would get. Every key the option asks for receives
			// this same value.
			this.apply(
				new ScriptStateListener()
				{
					public String getParameterWithDefault(String parameter, String defaultValue)
					{
                        return (value);
					}
				}, 
				config);
		}
    	
        /*********************************************************************************/
        /*                       Option Assignment Methods                               */
        /*********************************************************************************/
		
        /**
         * Assigns value of this option by reading its value, and the values
         * of its aliases, from the configuration state passed in.
         *
         * @param   state           configuration parameter provider
         * @param   config          current configuration
         */
    	public final void apply(ScriptStateListener state, DocumentConfig config)
		{
			// Aliases are applied before the name, so when both are present the value under the
			// real name is written last and wins. A key that is absent yields null, which leaves
			// the stored value unchanged.
			if (this.hasAliases())
			{
				String[] aliases = this.getAliases();
				for (int n = 0; n < aliases.length; n++)
				{
					this.parseValue(state, config, aliases[n]);
				}
			}
			
			this.parseValue(state, config, this.getName());
		}
		
        /**
         * Applies built-in default value to instance cache.
         *
         * @param   state           parameter provider (unused)
         * @param   config          current configuration
         */
    	public final void applyDefault(ScriptStateListener state, DocumentConfig config)
        {
            this.setDefault(config);
        }
        
        
        /*********************************************************************************/
        /*                            Option Helpers                                     */
        /*********************************************************************************/
        
        /**
         * Called by Option.apply to assign the value of the option according
         * to how its value is derived.
         *
         * @param   state           parameter provider
         * @param   config          configuration to write value to
         * @param   optionName      name of option
         */
    	protected abstract void parseValue(ScriptStateListener state,   DocumentConfig config, String optionName);
		
		
		
        /**
         * Called by Option.applyDefault to assign default value of option.
         *
         * @param   config          configuration to write value to
         */
    	protected abstract void setDefault(DocumentConfig config);
		
        /**
         * Return alias array for this option if there is one,
         * otherwise null.
         * 
         * @return      String array if present, otherwise null.
         */
    	private String[] getAliases()
        {
            return (this.aliases);
        }
	
        /**
         * Returns true if this option has aliases,
         *
         * @return      true if this option has aliases.
         */
    	private boolean hasAliases()
        {
            return (this.aliases != null);
        }
		
        /**
         * Returns the value of this option as text, or null.
         */
        public String valueToString(DocumentConfig config)
        {
            String text = null;
            Object value = this.getValue(config);

            if (value != null)
            {
                text = value.toString();
            }
            return (text);
        }
    }

    /**
     * Marker for options that are not read from configuration.
     */
    private interface Hidden
    {
    }
	
    /**
     * Base class for options whose value is an array of elements.
     */
    public abstract static class ArrayOptionBase extends Option
    {

        /**
         * Creates a configuration instance option.
         *
         * @param   optionName      name of option, as found in config file
         * @param   id      index of instance variable in DocumentConfig class
         */
        public ArrayOptionBase(String optionName, int id)
        {
            super(optionName, id, null);
        }

        /**
         * Helper method invoked by constructor to register this option.
         *
         * @param   optionName
         * @param   option
         */
        protected void registerOption(String optionName, Option option)
        {
            if (optionName != null)
            {
                // Array options are registered under their name plus "<>", which keeps them
                // distinct from a scalar option of the same base name.
                super.registerOption(optionName + "<>", option);
            }
            else
            {
                throw new IllegalArgumentException("Configuration parameters should have a name");
            }
        }

        /**
		  * Expands into one option per array element.
		  *
		  * @param   config
		  * @return  enumeration of element options
		  */
        public Enumeration expand(DocumentConfig config)
        {
            Object value = this.getValue(config);
            Vector result = new Vector();

            // Each element of the current array becomes one option. A null array expands to
            // nothing.
            if (value instanceof Object[])
            {
                Object[] elements = (Object[]) value;

                for (int n = 0; n < elements.length; n++)
                {
                    Option option = this.createElement(n);
                    result.addElement(option);
                }
            }

            return (result.elements());
        }

         protected abstract Option createElement(final int index);

        /**
         * Array options have no single text form.
         */
        public String valueToString(DocumentConfig config)
        {
            return (null);
        }
    }

    /**
     * Option whose value is used as a string.
     */
    public static class StringOption extends Option
    {
        protected String defaultValue = null;

        /**
         * Creates an instance configuration option that treats the value
         * it applies as a string.
         *
         * @param   optionName      name of option, as found in config file
         */
        protected StringOption(String optionName)
        {
            this(optionName, (String) null);
        }
        
        /**
         * Creates an instance configuration option that treats the value
         * it applies as a string checked by the validator.
         *
         * @param   optionName      name of option, as found in config file
         * @param   validator       valid values for this option, if needed.
         */
        protected StringOption(String optionName, Validator validator)
        {
            // Ids are handed out by post-incrementing the per-type counter, so each type's ids run
            // 0, 1, 2 and so on in construction order. They index the matching value and default
            // arrays directly.
            super(optionName, DocumentConfig.stringCount++, validator);
        }

        /**
         * Creates an instance configuration option that treats the value
         * it applies as a string.
         *
         * @param   optionName      name of option, as found in config file
         * @param   defaultValue           default value for this option.
         */
        protected StringOption(String optionName, String defaultValue)
        {
            this(optionName, defaultValue, null);
        }
        
        /**
         * Creates an instance configuration option that treats the value
         * it applies as a string checked by the validator.
         *
         * @param   optionName      name of option, as found in config file
         * @param   defaultValue           default value for this option.
         * @param   validator       valid values for this option, if needed.
         */
        protected StringOption(String optionName, String defaultValue, Validator validator)
        {
            // The delegated constructor registers the option and takes its id before the default
            // is stored. The default is read later, by buildDefaults.
            this(optionName, validator);
            this.defaultValue = defaultValue;
        }
        
        /*********************************************************************************/
        /*                       Option Assignment Methods                               */
        /*********************************************************************************/
		
        /**
         * Reads the value of the configuration value and writes the value
         * to the configuration.
         *
         * @param   state           configuration parameter provider
         * @param   config          current configuration
         * @param   optionName      name of option
         */
		protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
			String parameter = this.readParameter(state, config, optionName);
			
			if (parameter != null)
			{
				config.setStringValue(this.id, parameter);
            }
        }

        public String getDefault()
        {
            String result = null;

            if (this.defaultValue != null)
            {
                result = this.defaultValue;
            }

            return result;
        }

        public String getDefaultText()
        {
            String result = null;

            if (this.defaultValue != null)
            {
                result = this.defaultValue;
            }

            return result;
        }
		
        /**
         * Applies default value to configuration.
         *
         * @param   config        current configuration
         */
    	protected void setDefault(DocumentConfig config)
		{
			config.setStringValue(this.getId(), this.defaultValue);
		}

        /**
         * Returns true if the option is excluded from describeOptions().
         *
         * @return  true if the option is excluded.
         */
    	protected boolean isSpecial()
		{
			boolean result = false;
			
			for (int n = 0; n < DocumentConfig.getStringIdList().length; n++)
			{
				if (DocumentConfig.getStringIdList()[n] == this.id)
				{
					result = true;
					break;
				}
			}

			return (result);
		}
    	
        /**
         * Returns yes if the option has been changed.
         *
         * @return  true if the option has been changed.
         */
		protected boolean isChanged(DocumentConfig config)
		{
			boolean changed;
			
			if ((DocumentConfig.getStringValues(config)[this.id] == null) ? (DocumentConfig.defaultStrings[this.id] == null) : DocumentConfig.getStringValues(config)[this.id].equals(DocumentConfig.defaultStrings[this.id]))
			{
				changed = false;
			}
			else
			{
				changed = true;
			}
		
			return (changed);
		}
    	
        /**
         * Returns the String configured for the specified config instance.
         *
         * @param   config  configuration instance.
         * @return  Object containing option value.
         */
		protected Object getValue(DocumentConfig config)
		{
	  		Object value = DocumentConfig.getStringValues(config)[this.id];
	   		return (value);
		}
    }

    /**
     * Option whose value is a color.
     */
    public static final class ColorOption extends Option
    {
		private Color defaultValue = null;
		
        /**
         * Creates an instance configuration option that treats the value
         * it applies as a color.
         *
         * @param   optionName      name of option, as found in config file
         * @param   defaultValue    default color
         */
		protected ColorOption(String optionName, Color defaultValue)
        {
            this(optionName, defaultValue, null);
        }
        
        /**
         * Creates an instance configuration option that treats the value
         * it applies as a color checked by the validator.
         *
         * @param   optionName      name of option, as found in config file
         * @param   defaultValue    default color
         * @param   validator       valid values for this option, if needed.
         */
		protected ColorOption(String optionName, Color defaultValue, Validator validator)
        {
            super(optionName, DocumentConfig.colorCount++, validator);
			this.defaultValue = defaultValue;
        }

        /*********************************************************************************/
        /*                       Option Assignment Methods                               */
        /*********************************************************************************/
		
        /**
         * Reads the value of the configuration value and writes the value
         * to the configuration.
         *
         * @param   state           configuration parameter provider
         * @param   config          current configuration
         * @param   optionName      name of option
         */
        protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
			String parameter = this.readParameter(state, config, optionName);
			
			if (parameter != null)
			{
				// Text that does not parse as a color is accepted only if it normalizes to "none".
				// That case is stored as text with no Color.
				Color value = StartupUtil.parseColor(
					parameter, (Color) null);
					
				if (value == null)
				{
					parameter = StartupUtil.normalize(parameter);
					
					if (parameter.equals("none"))
					{
						config.setColorValue(
                            this.id,
                            new ColorValue(parameter, null));
                    }
					else
					{
						// Any other unparseable text is logged, and the stored color is left as it
						// was.
						jiLogManager.logText(
                            config.name,
							"Value passed to " + 
								optionName + 
								" is invalid. Using default.");
                    }
				}
				else
				{
					config.setColorValue(
                        this.id,
                        new ColorValue(null, value));
                }
			}
        }
        
        /**
         * Applies default value to configuration.
         *
         * @param   config        current configuration
         */
    	protected void setDefault(DocumentConfig config)
		{
			config.setColorValue(
                this.id,
				new ColorValue(
                    null,
					this.defaultValue));
		}

        /**
         * Returns true if the option is excluded from describeOptions().
         *
         * @return  true if the option is excluded.
         */
    	protected boolean isSpecial()
		{
			boolean result = false;
			
			for (int n = 0; n < DocumentConfig.getColorIdList().length; n++)
			{
				if (DocumentConfig.getColorIdList()[n] == this.id)
				{
					result = true;
					break;
				}
			}

			return (result);
		}
    	
        /**
         * Returns yes if the option has been changed.
         *
         * @return  true if the option has been changed.
         */
		protected boolean isChanged(DocumentConfig config)
		{
			boolean changed;
			
			if ((ColorValue.getColor(DocumentConfig.getColorValues(config)[this.id]) == null) ? (DocumentConfig.defaultColors[this.id] == null) : ColorValue.getColor(DocumentConfig.getColorValues(config)[this.id]).equals(DocumentConfig.defaultColors[this.id]))
			{
				changed = false;
			}
			else
			{
				changed = true;
			}
		
			return (changed);
		}
    	
        /**
         * Returns the color text configured for the specified config instance.
         *
         * @param   config  configuration instance.
         * @return  Object containing option value.
         */
		protected Object getValue(DocumentConfig config)
		{
	  		ColorValue colorValue = DocumentConfig.getColorValues(config)[this.id];

            Object value;
            
            // Text takes priority. Otherwise the Color is printed as "r,g,b"; for example, new
            // Color(255, 0, 128) gives "255,0,128". With neither present the result is null.
            if (ColorValue.getText(colorValue) != null)
            {
                value = ColorValue.getText(colorValue);
            }
            else if (ColorValue.getColor(colorValue) != null)
            {
  	       		value = ColorValue.getColor(colorValue).getRed() + "," + 
                    ColorValue.getColor(colorValue).getGreen() + "," + 
                    ColorValue.getColor(colorValue).getBlue();
            }
            else
            {
            	value = null;
            }
   	
            return (value);
		}
		
		static Color getDefaultValue(ColorOption option)
        {
            return (option.defaultValue);
        }
    }

    /**
     * Option whose value is read from numbered parameters into a string array.
     */
    public static final class StringArrayOption extends ArrayOptionBase
    {
		private String[] defaults = null;
		
        /**
         * Creates an instance configuration option that treats the value
         * it applies as a string array.
         *
         * @param   optionName      name of option, as found in config file
         */
		protected StringArrayOption(String optionName)
        {
            super(optionName, DocumentConfig.arrayCount++);
        }
		
        /**
         * Reads the numbered values of the configuration and writes the
         * resulting array to the configuration.
         *
         * @param   state           configuration parameter provider
         * @param   config          current configuration
         * @param   optionName      name of option
         */
		protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
            // Reads NAME1, NAME2, and so on in two passes. The first pass counts consecutive
            // numbered values and stops at the first missing one, so a gap ends the list. For
            // example, NAME1="a" and NAME3="c" with no NAME2 gives a length of 1. The second pass
            // reads the same keys again and fills the array.
            String[] result = null;
            String endMarker = optionName;
            boolean nLinesAvailable = true;
			int lineCount = 0;
            String parameter = null;
			
			try
			{
				while (nLinesAvailable == true)
				{
					parameter = this.readParameter(state, config, optionName + (lineCount + 1));
						
					if (parameter == null)
					{
						nLinesAvailable = false;
					}
					else
					{
						lineCount++;
					}
				}
			}
			catch (Exception ex)
			{
			}
			
			if (lineCount > 0)
			{	
				result = new String[lineCount]; 
			
				int offset = 0;
				nLinesAvailable = true;
			
				try
				{
                    while (nLinesAvailable == true)
                    {
                        parameter = this.readParameter(state, config, optionName + (offset + 1));
							
                        if (parameter == null)
                        {
                            nLinesAvailable = false;
                        }
                        else if (parameter.length() > 0)
                        {
                            // Example: NAME1="a" and NAME2="" with NAME3 absent produce {"a",
                            // null}, because an empty value still counts as an entry.
                            result[offset] = parameter;
                            offset++;
                        }
                        else
                        {
                           /**
                             * Empty line is stored as null.
                             */
                            result[offset] = null;
                            offset++;
                        }
                    }
				}
				catch (Exception ex)
				{
				}
            }
			
			// No numbered values found means the option's own defaults, which may be null. Unlike
			// the other option types, this method always writes a value, so an array option
			// missing from the input is reset rather than left as it was.
			if ((result == null) && (this.defaults != null))
			{
				result = this.defaults;
			}

            // The stored array is the one built here, or the shared defaults array itself; it is
            // not copied.
            DocumentConfig.setArrayValueOf(config, this.id, result);
        }

        protected Option createElement(final int index)
        {
            // The element options are built with an id of -1, so they are never registered. Their
            // getId() reports the parent array's id.
            Option option = new Option(this.getName() + (index + 1))
            {
                public int getId()
                {
                    return (StringArrayOption.this.id);
                }

                protected boolean isSpecial()
                {
                    return (StringArrayOption.this.isSpecial());
                }

                protected boolean isChanged(DocumentConfig config)
                {
                    return (StringArrayOption.this.isChanged(config));
                }

                protected Object getValue(DocumentConfig config)
                {
                    String[] value = config.getArrayValue(StringArrayOption.this.id);
                    // Reads the live array on every call, so an element option created for one
                    // array length must not outlive a change to the array.
                    return (value[index]);
                }

                protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
                {
                }

                protected void setDefault(DocumentConfig config)
                {
                }
            };

            return (option);
        }
        
        /**
         * Applies default value to configuration.
         *
         * @param   config        current configuration
         */
    	protected void setDefault(DocumentConfig config)
		{
            DocumentConfig.setArrayValueOf(config, this.getId(), this.defaults);
        }

        /**
         * Returns true if the option is excluded from describeOptions().
         *
         * @return  true if the option is excluded.
         */
    	protected boolean isSpecial()
		{
			boolean result = false;
			
			for (int n = 0; n < DocumentConfig.getArrayIdList().length; n++)
			{
				if (DocumentConfig.getArrayIdList()[n] == this.id)
				{
					result = true;
					break;
				}
			}

			return (result);
		}
    	
        /**
         * Returns yes if the option has been changed.
         *
         * @return  true if the option has been changed.
         */
    	protected boolean isChanged(DocumentConfig config)
		{
			boolean changed;
			
			if (ArrayUtil2.arraysEqual(
                DocumentConfig.getArrayValues(config)[this.id],
				DocumentConfig.defaultArrays[this.id]) == true)
			{	
				changed = false;
			}
			else
			{
				changed = true;
			}
		
			return (changed);
		}
    	
        /**
         * Returns the String[] configured for the specified config instance.
         *
         * @param   config  configuration instance.
         * @return  Object containing option value.
         */
		protected Object getValue(DocumentConfig config)
		{
	  		Object value = DocumentConfig.getArrayValues(config)[this.id];
	   		return (value);
		}
		
		static String[] getDefaults(StringArrayOption option)
        {
            return (option.defaults);
        }
    }

    /**
     * Option whose value is a boolean.
     */
    public static class BooleanOption extends Option
    {
		private boolean defaultValue = false;
		
        /**
         * Creates an instance configuration option that treats the value
         * it applies as a boolean.
         *
         * @param   optionName      name of option, as found in config file
         */
		protected BooleanOption(String optionName)
        {
            super(optionName, DocumentConfig.boolCount++);
        }
		
        /**
         * Creates an instance configuration option that treats the value
         * it applies as a boolean.
         *
         * @param   optionName      name of option, as found in config file
         * @param   defaultValue    default value for this option.
         */
		protected BooleanOption(String optionName, boolean defaultValue)
        {
            this(optionName);
			this.defaultValue = defaultValue;
        }
        
        /**
         * Creates an instance configuration option that treats the value
         * it applies as a boolean checked by the validator.
         *
         * @param   optionName      name of option, as found in config file
         * @param   defaultValue    default value for this option.
         * @param   validator       valid values for this option, if needed.
         */
		protected BooleanOption(String optionName, boolean defaultValue, Validator validator)
        {
            super(optionName, DocumentConfig.boolCount++, validator);
            this.defaultValue = defaultValue;
        }

        /*********************************************************************************/
        /*                       Option Assignment Methods                               */
        /*********************************************************************************/
		
        /**
         * Reads the value of the configuration value and writes the value
         * to the configuration.
         *
         * @param   state           configuration parameter provider
         * @param   config          current configuration
         * @param   optionName      name of option
         */
        protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
			String parameter = this.readParameter(state, config, optionName);
			
			if (parameter != null)
			{
                boolean value = AppUtil.parseBooleanOrDefault(
					parameter, this.defaultValue);
					
				config.setBool(this.id, value);
            }
        }
		
        /**
         * Applies default value to configuration.
         *
         * @param   config        current configuration
         */
    	protected void setDefault(DocumentConfig config)
		{
			config.setBool(this.getId(), this.defaultValue);
		}

        /**
         * Returns true if the option is excluded from describeOptions().
         *
         * @return  true if the option is excluded.
         */
    	protected boolean isSpecial()
		{
			boolean result = false;
			
			for (int n = 0; n < DocumentConfig.getBoolIdList().length; n++)
			{
				if (DocumentConfig.getBoolIdList()[n] == this.id)
				{
					result = true;
					break;
				}
			}
		
			return (result);
		}
    	
        /**
         * Returns yes if the option has been changed.
         *
         * @return  true if the option has been changed.
         */
		protected boolean isChanged(DocumentConfig config)
		{
			boolean changed;
			
			if (DocumentConfig.getBoolValues(config)[this.id] == DocumentConfig.defaultBools[this.id])
			{
				changed = false;
			}
			else
			{
				changed = true;
			}
		
			return (changed);
		}
    	
        /**
         * Returns the boolean configured for the specified config instance.
         *
         * @param   config  configuration instance.
         * @return  Object containing option value.
         */
		protected Object getValue(DocumentConfig config)
		{
	  		boolean value = DocumentConfig.getBoolValues(config)[this.id];
	   		return (new Boolean(value));
		}
		
		static boolean getDefaultValue(BooleanOption option)
		{
			return (option.defaultValue);
		}
	}
	
	/**
	 * Option whose value is one of a list of choices, stored as the choice index.
	 */
    public static class ChoiceOption extends Option
	{
		private int defaultIndex;
		private String[] choices;
		
        /**
         * Creates an instance configuration option that treats the value
         * it applies as one from among the specified choices.
         *
         * @param   optionName  name of the configuration option.
         * @param   selections  array of allowed values.
         * @param   defaultIdx  index of default value.
         */
		protected ChoiceOption(String optionName, String [] selections, int defaultIdx)
        {
            // Every choice option carries a ChoiceValidator, so by the time parseValue runs, the
            // text has already been converted to an index string.
            super(optionName, DocumentConfig.choiceCount++, new DocumentConfig.ChoiceOption.ChoiceValidator());
            this.choices = selections;
			this.defaultIndex = defaultIdx;
        }
		
        /**
         * Reads the value of the configuration value and writes the value
         * to the configuration.
         *
         * @param   state           configuration parameter provider
         * @param   config          current configuration
         * @param   optionName      name of option
         */
        protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
			String parameter = this.readParameter(state, config, optionName);
			
			if (parameter != null)
			{
				// The validator has already turned the text into a decimal index, so this parse
				// normally succeeds.
				int value = AppUtil.toInt(
					parameter, this.defaultIndex);
					
				config.setChoiceValue(this.id, value);
            }
        }
		
        /**
         * Applies default value to configuration.
         *
         * @param   config    current configuration
         */
    	protected void setDefault(DocumentConfig config)
		{
			config.setChoiceValue(this.getId(), this.defaultIndex);
		}

        /**
         * Returns true if the option is excluded from describeOptions().
         *
         * @return  true if the option is excluded.
         */
    	protected boolean isSpecial()
		{
			boolean result = false;
			
			for (int n = 0; n < DocumentConfig.getChoiceIdList().length; n++)
			{
				if (DocumentConfig.getChoiceIdList()[n] == this.id)
				{
					result = true;
					break;
				}
			}
		
			return (result);
		}
    	
        /**
         * Returns yes if the option has been changed.
         *
         * @return  true if the option has been changed.
         */
		protected boolean isChanged(DocumentConfig config)
		{
			boolean changed;
			
			if (DocumentConfig.getChoiceValues(config)[this.id] == DocumentConfig.defaultChoices[this.id])
			{
				changed = false;
			}
			else
			{
				changed = true;
			}
		
			return (changed);
		}
		
        /**
         * Returns the first name of the selected choice.
         *
         * @param   config  configuration instance.
         * @return  Object containing option value.
         */
		protected Object getValue(DocumentConfig config)
		{
            	// The stored value is an index into the choices array and must be within its
            	// bounds.
            	int listChoice = DocumentConfig.getChoiceValues(config)[this.id];
            	
            	String choiceText = this.choices[listChoice];
            	int locComma = -1;
            	
            	if (choiceText != null)
            	{
            		// Only the first comma-separated name of a choice is shown. For example,
            		// "fit,fitwidth" shows as "fit".
            		locComma = choiceText.indexOf(',');
            	}
            	
            	if (locComma > -1)
            	{
            		choiceText = choiceText.substring(0, locComma);
            	}

  	   		return (choiceText);
		}
		
		/**
		 * Maps a choice name or alias to the index of the matching choice.
		 */
		static class ChoiceValidator implements Validator
		{
			/**
			 * Converts a choice name, or any comma-separated alias of it, into the index of that
			 * choice, returned as text. For example, with choices {"a,b", "c"}, a value that
			 * normalizes to b returns "0". An empty or unmatched value returns the default index.
			 * This validator never rejects a value.
			 */
			public String validate(String value, Option option, DocumentConfig config)
			{
				String result = null;
				
				if (option instanceof ChoiceOption)
				{
					ChoiceOption chOption = (ChoiceOption) option;
					int selection = 0;
					
                    String definedValue = getChoices(chOption)[ChoiceOption.getDefaultIndex(chOption)];
					
					boolean found = false;
					boolean aliased = false;
					
					if (AppUtil.isEmpty(value) == false)
					{
						value = StartupUtil.normalize(value);
						
						for (int n = 0; n < getChoices(chOption).length; n++)
						{
                            String entry = StartupUtil.normalize(getChoices(chOption)[n]);
                            // Choices and input are both normalized before comparison, so matching
                            // follows StartupUtil.normalize's rules on both sides.
                            StringTokenizer tokens = new StringTokenizer(entry, ",");
							String firstToken = null;
							String token;
                            boolean invalid = false;
							
							while (tokens.hasMoreTokens() == true)
							{
								token = tokens.nextToken();
								
								if (firstToken == null)
								{
									firstToken = token;
								}
								
								if (token.equals(value) == true)
								{
									selection = n;
									aliased = true;
									found = true;
									
									break;
								}
							}
							
							// The first matching choice wins. Later entries are not checked.
							if (aliased == true)
							{
								definedValue = firstToken;
								break;
							}
						}
					}
					
					if (found == false)
					{
						selection = ChoiceOption.getDefaultIndex(chOption);
					}
					
					result = selection + "";
				}
				
				return (result);
			}
		}
		
		static int getDefaultIndex(ChoiceOption option)
        {
            return (option.defaultIndex);
        }
		
		static String[] getChoices(ChoiceOption option)
        {
            return (option.choices);
        }
	}
	
    /**
     * Class used to represent long configuration parameters within DocumentConfig.
     */
    public static class LongOption extends Option
	{
		private long defaultValue = 0;

        /**
         * Creates an instance configuration option that handles parsing
         * and assignment of a long parameter.
         *
         * @param   optionName      name of option, as specified in configuration
         */
		protected LongOption(String optionName)
        {
            super(optionName, DocumentConfig.longCount++);
        }
		
        /**
         * Creates an instance configuration option that handles parsing
         * and assignment of a long parameter.
         *
         * @param   optionName      name of option, as specified in configuration
         * @param   defaultValue    default value if value not specified, or invalid
         */
		protected LongOption(String optionName, long defaultValue)
        {
            this(optionName);
            this.defaultValue = defaultValue;
        }
        
        /*********************************************************************************/
        /*                       Option Assignment Methods                               */
        /*********************************************************************************/
		
        /**
         * Reads the value of the configuration value and writes the value
         * to the configuration.
         *
         * @param   state           configuration parameter provider
         * @param   config          current configuration
         * @param   optionName      name of option
         */
        protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
			String parameter = this.readParameter(state, config, optionName);
			
			if (parameter != null)
			{
                long value = AppUtil.parseLong(
					parameter, this.defaultValue);
					
				config.setLongValue(this.id, value);
            }
        }
        
        /**
         * Applies default value to configuration.
         *
         * @param   config        current configuration
         */
    	protected void setDefault(DocumentConfig config)
		{
			config.setLongValue(this.getId(), this.defaultValue);
		}

        /**
         * Returns true if the option is excluded from describeOptions().
         *
         * @return  true if the option is excluded.
         */
    	protected boolean isSpecial()
		{
			boolean result = false;
			
			for (int n = 0; n < DocumentConfig.getLongIdList().length; n++)
			{
				if (DocumentConfig.getLongIdList()[n] == this.id)
				{
					result = true;
					break;
				}
			}
		
			return (result);
		}
    	
        /**
         * Returns yes if the option has been changed.
         *
         * @return  true if the option has been changed.
         */
		protected boolean isChanged(DocumentConfig config)
		{
			boolean changed;
			
			if (DocumentConfig.getLongValues(config)[this.id] == DocumentConfig.defaultLongs[this.id])
			{
				changed = false;
			}
			else
			{
				changed = true;
			}
		
			return (changed);
		}
    	
        /**
         * Returns the long configured for the specified config instance.
         *
         * @param   config  configuration instance.
         * @return  Object containing option value.
         */
		protected Object getValue(DocumentConfig config)
		{
	  		long value = DocumentConfig.getLongValues(config)[this.id];
	   		return (new Long(value));
		}
		
		static long getDefaultValue(LongOption option)
        {
            return (option.defaultValue);
        }
    }
	
    /**
     * Class used to represent int configuration parameters within DocumentConfig.
     */
    public static class IntOption extends Option
	{
		private int defaultValue = 0;
		
        /**
         * Creates an instance configuration option that treats the value
         * it applies as an integer.
         *
         * @param   optionName      name of option, as found in config file
         */
		protected IntOption(String optionName)
        {
            this(optionName, (Validator) null);
        }
        
        /**
         * Creates an instance configuration option that handles parsing
         * and assignment of an int parameter.
         *
         * @param   optionName      name of option, as specified in configuration
         * @param   validator           valid values for this option.
         */
		protected IntOption(String optionName, Validator validator)
        {
            super(optionName, DocumentConfig.intCount++, validator);
        }
		
        /**
         * Creates an instance configuration option that handles parsing
         * and assignment of an int parameter.
         *
         * @param   optionName      name of option, as specified in configuration
         * @param   defaultValue    default value if value not specified, or invalid
         */
		protected IntOption(String optionName, int defaultValue)
        {
            this(optionName, (Validator) null);
            this.defaultValue = defaultValue;
        }
        
        /**
         * Creates an instance configuration option that handles parsing
         * and assignment of an int parameter.
         *
         * @param   optionName      name of option, as specified in configuration
         * @param   defaultValue    default value if value not specified, or invalid
         * @param   validator           valid values for this option.
         */
		protected IntOption(String optionName, int defaultValue, Validator validator)
        {
            this(optionName, validator);
            this.defaultValue = defaultValue;
        }
        
        /*********************************************************************************/
        /*                       Option Assignment Methods                               */
        /*********************************************************************************/
		
        /**
         * Reads the value of the configuration value and writes the value
         * to the configuration.
         *
         * @param   state           configuration parameter provider
         * @param   config          current configuration
         * @param   optionName      name of option
         */
        protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
            String parameter = this.readParameter(state, config, optionName);
			
            if (parameter != null)
            {
                int value = AppUtil.toInt(
                    parameter, this.defaultValue);

                config.setIntValue(this.id, value);
            }
        }
		
        public int getDefault()
        {
            return (this.defaultValue);
        }

        /**
         * Applies default value to configuration.
         *
         * @param   config        current configuration
         */
    	protected void setDefault(DocumentConfig config)
		{
			config.setIntValue(this.getId(), this.defaultValue);
		}

        /**
         * Returns true if the option is excluded from describeOptions().
         *
         * @return  true if the option is excluded.
         */
    	protected boolean isSpecial()
		{
			boolean result = false;
			
			for (int n = 0; n < DocumentConfig.getIntIdList().length; n++)
			{
				if (DocumentConfig.getIntIdList()[n] == this.id)
				{
					result = true;
					break;
				}
			}
		
			return (result);
		}
    	
        /**
         * Returns yes if the option has been changed.
         *
         * @return  true if the option has been changed.
         */
		protected boolean isChanged(DocumentConfig config)
		{
			boolean changed;
			
			if (DocumentConfig.getIntValues(config)[this.id] == DocumentConfig.defaultInts[this.id])
			{
				changed = false;
			}
			else
			{
				changed = true;
			}
		
			return (changed);
		}
    	
        /**
         * Returns the integer configured for the specified config instance.
         *
         * @param   config  configuration instance.
         * @return  Object containing option value.
         */
		protected Object getValue(DocumentConfig config)
		{
	  		int value = DocumentConfig.getIntValues(config)[this.id];
	   		return (new Integer(value));
		}
		
		static int getDefaultValue(IntOption option)
        {
            return (option.defaultValue);
        }
    }

    /**
     * Class used to represent double configuration parameters within DocumentConfig.
     */
    public static class DoubleOption extends Option
	{
		private double defaultValue = 0.0;
		
        /**
         * Creates an instance configuration option that handles parsing
         * and assignment of a double parameter.
         *
         * @param   optionName      name of option, as specified in configuration
         */
		protected DoubleOption(String optionName)
        {
            super(optionName, DocumentConfig.doubleCount++);
        }
		
        /**
         * Creates an instance configuration option that handles parsing
         * and assignment of a double parameter.
         *
         * @param   optionName      name of option, as specified in configuration
         * @param   defaultValue    default value if value not specified, or invalid
         */
		protected DoubleOption(String optionName, double defaultValue)
        {
            this(optionName);
            this.defaultValue = defaultValue;
        }
        
        /*********************************************************************************/
        /*                       Option Assignment Methods                               */
        /*********************************************************************************/
		
        /**
         * Reads the value of the configuration value and writes the value
         * to the configuration.
         *
         * @param   state           configuration parameter provider
         * @param   config          current configuration
         * @param   optionName      name of option
         */
        protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
			String parameter = this.readParameter(state, config, optionName);
			
			if (parameter != null)
			{
                double value = AppUtil.parseDouble(
					parameter, this.defaultValue);
					
				config.setDoubleValue(this.id, value);
            }
        }
        
        /**
         * Applies default value to configuration.
         *
         * @param   config        current configuration
         */
    	protected void setDefault(DocumentConfig config)
		{
			config.setDoubleValue(this.getId(), this.defaultValue);
		}

        /**
         * Returns true if the option is excluded from describeOptions().
         *
         * @return  true if the option is excluded.
         */
    	protected boolean isSpecial()
		{
			boolean result = false;
			
			for (int n = 0; n < DocumentConfig.getDoubleIdList().length; n++)
			{
				if (DocumentConfig.getDoubleIdList()[n] == this.id)
				{
					result = true;
					break;
				}
			}
		
			return (result);
		}
    	
        /**
         * Returns yes if the option has been changed.
         *
         * @return  true if the option has been changed.
         */
		protected boolean isChanged(DocumentConfig config)
		{
			boolean changed;
			
			if (DocumentConfig.getDoubleValues(config)[this.id] == DocumentConfig.defaultDoubles[this.id])
			{
				changed = false;
			}
			else
			{
				changed = true;
			}
		
			return (changed);
		}
    	
        /**
         * Returns the double configured for the specified config instance.
         *
         * @param   config  configuration instance.
         * @return  Object containing option value.
         */
		protected Object getValue(DocumentConfig config)
		{
	  		double value = DocumentConfig.getDoubleValues(config)[this.id];
	   		return (new Double(value));
		}
		
		static double getDefaultValue(DoubleOption option)
        {
            return (option.defaultValue);
        }
    }

    /**
     * Hidden options have no name and are kept out of the registry. They still receive ids and
     * defaults through buildDefaults, but applyParameters, describeOptions, toString, findOption
     * and isDefined never see them.
     */
    public static class HiddenIntOption extends IntOption implements Hidden
	{
		private int hiddenValue = 0;
		
        protected HiddenIntOption()
        {
            super(null);
        }
		
        protected HiddenIntOption(int intValue)
        {
            super(null, intValue);
        }
		
        protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
			// Hidden options get values only through the setters, never from parameters.
			throw new IllegalArgumentException("Hidden configuration options cannot be parsed.");
        }
		
        /**
         * Registers this option as a hidden option.
         *
         * @param   optionName
         * @param   option
         */
        protected void registerOption(String optionName, Option option)
        {
            // Replaces the base registration, which would throw on a null name, with an append to
            // the hidden list.
            DocumentConfig.getHiddenOptions().addElement(option);
        }
    }
	
    public static class HiddenStringOption extends StringOption implements Hidden
	{
		private String hiddenValue = null;
		
        protected HiddenStringOption()
        {
            super(null);
        }

        protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
			throw new IllegalArgumentException("Hidden configuration options cannot be parsed.");
        }
		
        /**
         * Registers this option as a hidden option.
         *
         * @param   optionName
         * @param   option
         */
        protected void registerOption(String optionName, Option option)
        {
            DocumentConfig.getHiddenOptions().addElement(option);
        }
    }

    public static class HiddenBooleanOption extends BooleanOption implements Hidden
	{
        protected HiddenBooleanOption()
        {
            super(null);
        }

        protected HiddenBooleanOption(boolean defaultValue)
        {
            super(null, defaultValue);
        }

        protected void parseValue(ScriptStateListener state, DocumentConfig config, String optionName)
		{
			throw new IllegalArgumentException(optionName + ": Hidden configuration options cannot be parsed.");
        }
		
        /**
         * Registers this option as a hidden option.
         *
         * @param   optionName
         * @param   option
         */
        protected void registerOption(String optionName, Option option)
        {
            DocumentConfig.getHiddenOptions().addElement(option);
        }
    }

 /**
	 * Used internally to init static attributes.
	 */
	protected static  class InitState
	{
		/**
		 * Read and written only while holding the lock on initState.
		 */
		public boolean initialized;
		
		public InitState()
		{
			
		}
	}

    protected static final void traceLog(String id, String message)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE) == true)
        {
            jiLogManager.logText(id, message);
        }
    }

    static Vector getHiddenOptions()
    {
        return (DocumentConfig.hiddenOptions);
    }

    static int[] getBoolIdList()
    {
        return (DocumentConfig.boolIds);
    }

    static boolean[] getBoolValues(DocumentConfig config)
    {
        return (config.boolValues);
    }
    
    static int[] getIntIdList()
    {
        return (DocumentConfig.intIds);
    }

    static int[] getIntValues(DocumentConfig config)
    {
        return (config.intValues);
    }

    static int[] getDoubleIdList()
    {
        return (DocumentConfig.doubleIds);
    }

    static double[] getDoubleValues(DocumentConfig config)
    {
        return (config.doubleValues);
    }
    
    static int[] getChoiceIdList()
    {
        return (DocumentConfig.choiceIds);
    }

    static int[] getChoiceValues(DocumentConfig config)
    {
        return (config.choiceValues);
    }

    static int[] getStringIdList()
    {
        return (DocumentConfig.stringIds);
    }

    static String[] getStringValues(DocumentConfig config)
    {
        return (config.stringValues);
    }
	
	static int[] getColorIdList()
    {
        return (DocumentConfig.colorIds);
    }

    static ColorValue[] getColorValues(DocumentConfig config)
    {
        return (config.colorValues);
    }

    static int [] getLongIdList()
    {
        return (DocumentConfig.longIds);
    }

    static long [] getLongValues(DocumentConfig config)
    {
        return (config.longValues);
    }

    static void setArrayValueOf(DocumentConfig config, int id, String [] value)
    {
        config.setArrayValue(id, value);
    }

    static int [] getArrayIdList()
    {
        return (DocumentConfig.arrayIds);
    }

    static String [][] getArrayValues(DocumentConfig config)
    {
        return (config.arrayValues);
    }

    /**
     * Holds either a parsed Color or the raw text that was accepted in its place, currently only
     * "none". The fields are final, so an instance never changes once built.
     */
    public static class ColorValue
    {
        private final String text;
        private final Color color;

        public ColorValue(String text, Color color)
        {
            this.color = color;
            this.text = text;
        }

        public ColorValue(ColorValue that)
        {
            this.color = that.color;
            this.text = that.text;
        }

        /**
         * Expects a non-null argument. Use getColorAt, which checks for null first.
         */
        static Color getColor(ColorValue colorValue)
        {
            return (colorValue.color);
        }

        static String getText(ColorValue colorValue)
        {
            return (colorValue.text);
        }
    }
}

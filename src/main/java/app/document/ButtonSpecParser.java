package app.document;

import java.awt.Dimension;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import app.graphic.ToolbarItem;
import app.util.AppUtil;

import valritor.logging.jiLogManager;

/**
 * Parses the string representation of buttons into class instances.
 */
public final class ButtonSpecParser
{
    /**
     * Parses spec strings from the given entry arrays into a corresponding
     * array of <code>ToolbarItem</code>s. Custom entries come first.
     * 
     * @param   spec specification array, with header rows in first two rows.
     * @param   builderSpec custom specification array, with one header row,
     *          may be null.
     * @param   microSize receives the size from the first header row, may be
     *          null.
     * @param   miniSize receives the size from the second header row, may be
     *          null.
     * @param   filter lower case names of buttons to hide, may be null.
     * @param   file name passed to the exception handler
     * @return  Array of newly created and populated <code>ToolbarItem</code>s.
     */
    public static final ToolbarItem[] parseSpecs(String[][] spec,
        String[][] builderSpec, Dimension microSize, Dimension miniSize,
        Vector filter, String file)
    {
        final int LINE_HEADER_ROWS = 2;
        ToolbarItem[] items = null;
        // The spec array must have both header rows, or lines goes negative.
        int lines = spec.length - LINE_HEADER_ROWS;
        int customCount = 0;
        int line = 0;
        try {
            if ( builderSpec != null )
                customCount = Math.max(builderSpec.length - 1, 0);
            // Custom items fill the first customCount slots, and spec rows follow, shifted by
            // customCount.
            items = new ToolbarItem[lines + customCount];

            if (microSize != null) {
                microSize.width = AppUtil.toInt(spec[0][0], 0);
                microSize.height = AppUtil.toInt(spec[0][1], 0);
            }
            if (miniSize != null) {
                miniSize.width = AppUtil.toInt(spec[1][0], 0);
                miniSize.height = AppUtil.toInt(spec[1][1], 0);
            }

            // parse string specs for each line into instances of item
            if ( builderSpec != null )
            {
                for (line = 0; line < customCount; line++) {
                    items[line] = parseSpec(builderSpec, line, 1, filter, file);
                }
            }
            for (line = 0; line < lines; line++) {
                items[line + customCount] =
                    parseSpec(spec, line, LINE_HEADER_ROWS, filter, file);
            }
        }
        catch (Exception e) {
        	// A failure here stops parsing. Items already parsed are kept and later slots stay
        	// null, or null is returned if allocation failed.
        	e.printStackTrace();
        }
        return items;
    }

    /**
     * Parses a spec string from an entry array onto an instance of
     * <code>ToolbarItem</code>.
     * 
     * @param   spec entry string array
     * @param   index corresponding row for this entry
     * @param   height offset row in the array
     * @param   filter lower case names of buttons to hide, may be null
     * @param   file name passed to the exception handler
     * @return  The newly created and populated <code>ToolbarItem</code>.
     */
    public static final ToolbarItem parseSpec(String[][] spec, int index,
        int height, Vector filter, String file)
    {
        final int LINE_ITEMID = 0;
        final int LINE_PARMS = 1;
        final int LINE_MODE = 2;
        ToolbarItem item = null;
        StringTokenizer tokens = null;
        int count = 0;
        int ordinal = 0;
        try {
            item = new ToolbarItem();
            item.itemId = spec[index + height][LINE_ITEMID];
            if ( item.itemId != null )
            {
                // Locale.ENGLISH keeps the lower-casing independent of the default locale, so the
                // prefix checks and filter lookups match.
                item.itemId = item.itemId.toLowerCase(Locale.ENGLISH);
                // The prefixes are checked independently, and each one sets only its own flag.
                if (item.itemId.startsWith("springy")) {
                    item.springy = true;
                }
                if (item.itemId.startsWith("custom")) {
                    item.custom = true;
                }
                if (item.itemId.startsWith("disabled")) {
                    item.alwaysDisabled = true;
                }
                tokens =
                    new StringTokenizer(spec[index + height][LINE_PARMS], ",");
                if ( tokens != null && tokens.countTokens() > 0)
                {
                    // Eleven tokens are read in a fixed order. With fewer, nextToken throws, the
                    // outer handler logs it, and the item is returned without its remaining fields
                    // or modes.
                    item.customId =
                        AppUtil.toInt(tokens.nextToken(), 1);
                    // Custom buttons carry their number in the id.
                    if (item.custom) {
                        // For example, itemId "custom" with first token 3 becomes "custom3".
                        item.itemId =
                            item.itemId + ("" + item.customId);
                        item.itemId =
                            item.itemId.toLowerCase(Locale.ENGLISH);
                    }
                    item.resourceId =
                        AppUtil.toInt(tokens.nextToken(), 1);
                    item.resourceIndex =
                        AppUtil.toInt(tokens.nextToken(), 1);
                    item.setVisible (
                        AppUtil.toInt(tokens.nextToken(), 0) != 0);

                    item.toggle =
                        AppUtil.toInt(tokens.nextToken(), 0) != 0;
                    item.defaultState =
                        AppUtil.toInt(tokens.nextToken(), 0) != 0;
                    boolean initState =
                        AppUtil.toInt(tokens.nextToken(), 0) != 0;
                    // A stored nonzero value maps to state 2, and zero or an unparsed value maps
                    // to state 1.
                    if ( initState )
                        item.initState = 2;
                    else
                        item.initState = 1;


                    String help =
                        AppUtil.trimText(tokens.nextToken());
                    // "-" derives the raised help from the id, such as "helpcustom3". For inset
                    // help, "-" leaves the field unset.
                    if (help.equals("-")) {
                        item.helpRaised = "help" + item.itemId;
                    } else {
                        item.helpRaised = help;
                    }
                    help = AppUtil.trimText(tokens.nextToken());
                    if (!help.equals("-")) {
                        item.helpInset = help;
                    }
                    
                    item.requiresFileAccess =
                        AppUtil.toInt(tokens.nextToken(), 0) != 0;

                    item.separateEnable =
                        AppUtil.toInt(tokens.nextToken(), 0) != 0;
                        
                    try {
                        // An optional twelfth token names the button. Only named buttons can be
                        // hidden by the filter, which must hold lower-case names.
                        if ( tokens.hasMoreTokens() )
                            item.friendlyName = AppUtil.trimText(tokens.nextToken());
                    }
                    catch(Exception e)                        
                    {
                    }
                    
                    if ( filter != null )
                    {
                        if ( item.friendlyName != null )
                        {
                            String name = item.friendlyName;

                            if (filter.contains(name.toLowerCase(Locale.ENGLISH)) == true)
                            {
                                // filtered buttons are hidden
                                item.setVisible(false);
                            }
                        }
                    }
                }
                tokens =
                    new StringTokenizer(spec[index + height][LINE_MODE], ",");
                if (tokens != null) {
                    count = tokens.countTokens();
                    while (count > 0) {
                        ordinal = AppUtil.toInt(tokens.nextToken(), 0);
                        // Each mode number indexes operModes. A number outside its bounds throws
                        // and ends parsing, and modes already set are kept.
                        item.operModes[ordinal] = true;
                        count--;
                    }
                }
            }
        }
        catch (Exception e) {
			jiLogManager.handleException(file, e);
        }
        return item;
    }

}

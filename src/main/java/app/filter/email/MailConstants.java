package app.filter.email;

import java.util.StringTokenizer;

import app.util.AppUtil;

public class MailConstants
{
	public static final Object ENCODING_8BIT = "8bit";
    /**
     * HEADER_NAMES, HEADER_REQUIRED and HEADER_LABEL_IDS are parallel by index, so reorder or
     * extend all three together. HeaderTableBuilder matches "DATE" and "Attachments" literally and
     * labels its rows from HEADER_LABEL_IDS.
     */
    public static final String [] HEADER_NAMES =
    {
        "FROM",
        "DATE",
        "TO",
        "CC",
        "BCC",
        "Subject",
        "Attachments"
    };
    public static final boolean [] HEADER_REQUIRED =
    {
        true,
        true,
        true,
        false,
        false,
        true,
        false
    };
    
    public static final int [] HEADER_LABEL_IDS =
    {
        1315,
        1317,
        1316,
        1318,
        1672,
        1319,
        1359
    };
    
    /** Byte order marks used for detecting various character encodings. **/
    static public final byte [] BOM_UTF8 = new byte[]{ (byte)-17, (byte)-69, (byte)-65 };
    static public final byte [] BOM_UTF16BE = new byte[]{ (byte)-2, (byte)-1 };
    static public final byte [] BOM_UTF16LE = new byte[]{ (byte)-1, (byte)-2 };
    static public final byte [] BOM_UTF32BE = new byte[]{ (byte)0, (byte)0, (byte)-2, (byte)-1 };
    static public final byte [] BOM_UTF32LE = new byte[]{ (byte)-1, (byte)-2, (byte)0, (byte)0 };
    
    /**
     * Entry i of BOMS maps to CHARSETS[i]. CHARSETS has one more entry than BOMS, a null at index
     * BOMS.length.
     */
    static public final byte [][] BOMS = new byte[][]{ BOM_UTF8, BOM_UTF32BE, BOM_UTF32LE, BOM_UTF16BE, BOM_UTF16LE };
    /**
     * Character encodings corresponding (in order) to the entries in the
     * <code>BOMS</code> array.
     */
    static public final String [] CHARSETS = new String[]{ "UTF-8", "UTF-32BE", "UTF-32LE", "UTF-16BE", "UTF-16LE", null };

    /**
     * Parses the preferred order of message content types from the provided source.
     * If the preferred order is not explicitly defined then it will be derived
     * from the docFlags. 
     * @param sDocFlags A string encoding the runtime flag settings.
     * @return An array of identifiers representing the order of preference from
     * high to low.
     */
    public static String [] parseHeaderOrder( String sDocFlags )
    {
        String result[];
        String sOrder = app.document.DocumentFlags.getStringOption( sDocFlags, app.document.DocumentFlags.BODY_ORDER );
        boolean htmlFirst = app.document.DocumentFlags.getBoolOptionValue( sDocFlags, app.document.DocumentFlags.HTML_FIRST );
        
        // A non-empty BODY_ORDER wins; HTML_FIRST only chooses between the two default orders.
        if( !AppUtil.isBlank( sOrder ))
        {
            // Explicitly defined
            result = splitList( sOrder );
        }
        else
        {

	        if( htmlFirst )
	        {
	            result = MailConstants.splitList( "html,rtfhtml,plain,rtf" );
	        }
	        else
	        {
	            result = MailConstants.splitList( "rtfhtml,html,rtf,plain" );
	        }
        }
        
        return( result );
    }
    
    /**
     * Empty items are skipped and spaces are kept. "html,,rtf" gives {"html", "rtf"}, and "html,
     * rtf" gives {"html", " rtf"}.
     */
    private static String[] splitList( String list )
    {
        StringTokenizer tokens = new StringTokenizer( list, "," );
        String result[] = new String[ tokens.countTokens() ];
        int next = 0;
        while( tokens.hasMoreTokens() )
        {
            result[next++] = tokens.nextToken();
        }
        
        return( result );
    }

}

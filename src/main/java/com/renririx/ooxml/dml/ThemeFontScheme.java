package com.renririx.ooxml.dml;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Theme fonts (major and minor) and the theme's line, fill and effect style lists.
 */

public class ThemeFontScheme {

    protected String majorLatinFont ;
    protected String minorLatinFont ;
    protected String majorHAnsiFont;
    protected String minorHAnsiFont;
    protected String majorBidiFont;
    protected String minorBidiFont;
    // script tag, key is script, font is value.
    protected final HashMap scriptFonts = new HashMap();

    protected final ArrayList lineStyles = new ArrayList( 3 );
    protected final ArrayList fillStyles = new ArrayList( 3 );
    protected final ArrayList effectStyles = new ArrayList( 3 );

    public String getFontForScript( String key ) {
        return (String) scriptFonts.get( key );
    }

    /**
     * Matching ignores case, and the Ascii names map to the Latin fonts. name must not be null.
     * Unknown names give null.
     */
    public String getFontByName( String name ) {

        if ( name.equalsIgnoreCase( "majorAscii" ))
            return majorLatinFont;

        if ( name.equalsIgnoreCase( "majorHAnsi" ))
            return majorHAnsiFont;

        if ( name.equalsIgnoreCase( "majorBidi" ))
            return majorBidiFont;

        if ( name.equalsIgnoreCase( "minorAscii" ))
            return minorLatinFont;

        if ( name.equalsIgnoreCase( "minorHAnsi" ))
            return minorHAnsiFont;

        if ( name.equalsIgnoreCase( "minorBidi" ))
            return minorBidiFont;

        return null;
    }

    /**
     * Returns lineStyle based on the 1-based index
     */
    public LineStyle getLineStyle( int index ) {

        // Index 1 is the first entry. 0, negatives and indexes past the list give null.
        if ( index > 0 && index <= lineStyles.size() )
            return (LineStyle)lineStyles.get( index - 1 );

        return null;
    }

    /**
     * Returns the fill style for the index; indexes above 1000 refer to effect styles
     */
    public FillBase getFillStyle( int index ) {

        // 1 to 999 index the fill list and 1001 upward the effect list, so 1001 is the first
        // effect style. 1000 and non-positive indexes give null.
        if ( index <= 0  || index == 1000)
            return null;

        if ( index >= 1 && index <= 999 && ( index <= fillStyles.size() ) ) {
            return (FillBase)fillStyles.get( index - 1 );
        }
        else if ( index > 1000 && ( index - 1001 < effectStyles.size() ) ) {
            return (FillBase) effectStyles.get( index - 1001 );
        }

        return null;
    }
}

/*
 * Holder for the styling of one text run: AWT font and color, underline and strikethrough flags,
 * rise and length, defaulting to off and zero.
 */
package com.lowagie.text.pdf;

import java.awt.Color;
import java.awt.Font;

public class ZTextRunAttributes {

    public ZTextRunAttributes() {
    }
    
    protected Font font;
    protected Color color;
    protected boolean underline = false;
    protected boolean strikethrough = false;
    protected int rise = 0;
    /** Number of characters the run covers. */
    protected int length = 0;
    


}

/*
 * Reads one border line, from a side or diagonal element, into fields inherited from TextStyle:
 * fontId holds the side code, fontName the color, spacing the width and size the dash code. The
 * line comes from an ln child, else an lnRef child, else the element itself, and LineStyle decodes
 * it.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.flowmodel.TextStyle;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;

/**
 * Border line parsed from a side element (top, right, left, bottom or a diagonal)
 */
public class LineBorder extends TextStyle {

    public LineBorder( XmlElement e, PresentationContext context ) {

       parseBorder( e, context );
    }

   public LineBorder() {}

   private boolean parseBorder( XmlElement e, PresentationContext context ) {

       if ( e == null )
           return false;

       XmlElement border, style = null;
       String val = null;

       // Side codes are left 0, right 1, top 2, bottom 3, lnBlToTr 7 and lnTlToBr 8; any other
       // name leaves fontId unchanged.
       if ( e.getLocalName().equals("top") )
           fontId = 2;
       else if ( e.getLocalName().equals("right") )
           fontId = 1;
       else if ( e.getLocalName().equals("left") )
           fontId = 0;
       else if ( e.getLocalName().equals("bottom") )
           fontId = 3;
       else if ( e.getLocalName().equals("lnBlToTr") )
           fontId = 7;
       else if ( e.getLocalName().equals("lnTlToBr") )
           fontId = 8;

       border = null;
       LineStyle lineStyle = null;
       border = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "ln" );
       if ( border == null ) {

           border = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "lnRef" );
           if ( border == null )
               border = e;
       }

       if ( border != null )
           lineStyle = new LineStyle( border );

       // An invisible line clears the color and the width and sets dash code 3.
       if ( lineStyle.isVisible() == false ) {
           fontName = null;
           spacing = 0.0f;
           size = 3;
       }
       else {
           spacing = lineStyle.getWidth();
           if ( lineStyle.getColor() != null )
               fontName = ColorUtil.toHex( lineStyle.getColor() );
           else {
               //check for a:schemeClr
               lineStyle.parseColor( border );
               // When there is no direct color, the scheme color name is used as the key into the
               // presentation's getFontForScript lookup; without a context this step is skipped.
               if ( lineStyle.getSchemeColor() != null && ( context != null ) )
                   fontName = context.getPresentation().getFontForScript(lineStyle.getSchemeColor());
           }

           style = border.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "prstDash" );
           // Dash codes are dash 1, dot 2 and 0 for any other prstDash value; with no prstDash,
           // size keeps its current value.
           if ( style != null && style.hasAttribute( null , "val" ))  {
               val = style.getAttribute( null, "val" , true ) ;
               if ( val.equals( "dash" ) )
                   size = 1;
               else if ( val.equals( "dot" ) )
                   size = 2;
               else
                   size = 0;
           }
       }

       return true;
   }
}

/*
 * Builds a connector shape from its XML element by finding the nvCxnSpPr and spPr children and
 * handing them, with any style child and the constant 6, to ShapeBuilder.parse.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.pml.SlidePart;
import com.renririx.xml.XmlElement;

public class ConnectionShape extends ShapeBuilder{

    /**
     * The boolean result of parse is discarded, so an object is built even when the children are
     * missing; isLocked is stored after parsing.
     */
    public ConnectionShape( XmlElement e, SlidePart slide, boolean isLocked ) {

         parse( e, slide );
         this.locked = isLocked;
    }

    public boolean parse( XmlElement e, SlidePart slide ) {

        if ( e != null && slide != null )  {
            XmlElement id = e.getChild( null, "nvCxnSpPr");
            XmlElement spPr = e.getChild( null, "spPr" );
            if ( id != null && spPr != null ) {
                super.parse(spPr, id, e.getChild( null, "style" ), 6, slide );
                return true;
            }

            return false;
        }

        this.context.getStream().log( 1, "ConnectionShape.java parse(XmlElement, SlideTemplate ):  XmlElement Is Null" );
      return false;
    }
}

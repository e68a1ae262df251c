/*
 * Holds a text body's layout settings read from a bodyPr element: vertical anchor code, four
 * insets in points, the wrap flag and the autofit mode with its two ratios. Every field starts at
 * a default, and parse overwrites only what the element specifies. Calling parse on a clone of a
 * master's properties therefore layers a shape's own settings over the master's. clone gives an
 * independent copy because every field is a primitive.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

/**
 * parse the bodyPr
 */
public class BodyProperties implements Cloneable{

    /**
     * Anchor codes are 0 top, 1 ctr, 2 b and 3 just; parse sets any other anchor value back to 0.
     */
    private int anchor = 0 ; // default "t"
    /**
     * Insets are kept in points; parse divides EMU attribute values by 12700, so bIns="45720"
     * gives 3.6.
     */
    private float bottomInset = 3.6f;
    private float topInset = 3.6f;
    private float leftInset = 7.2f;
    private float rightInset = 7.2f;
    /**
     * Autofit codes are 0 noAutofit, 1 normAutofit and 2 spAutoFit.
     */
    private int autofit = 0; //default noAutofit
    /**
     * Both ratios come from normAutofit attributes divided by 100000, so fontScale="62500" becomes
     * 0.625.
     */
    private float fontScale = 1.0f;
    private float lineSpacingReduction = 0.0f;
    private boolean wrap = true;

    public boolean isWrap() {
        return wrap;
    }

    public void parse( XmlElement e ) {

        if ( e.hasAttribute( null , "anchor" ) ) {
            String textAnchor = e.getAttribute( null , "anchor" , false );
            if ( textAnchor.equalsIgnoreCase( "ctr" ) )
                this.anchor = 1;
            else if ( textAnchor.equalsIgnoreCase( "b" ) ) {
                this.anchor = 2;
            }
            else if ( textAnchor.equalsIgnoreCase("just") ) {
                this.anchor = 3;
            }
            else
                anchor = 0;
        }

        if ( e.hasAttribute( null , "bIns" ) )
            bottomInset = e.getIntAttribute( null , "bIns", 0 )/ 12700.0f;

        if ( e.hasAttribute( null , "lIns" ) )
            leftInset = e.getIntAttribute( null , "lIns", 0 ) / 12700.0f;

        if ( e.hasAttribute( null , "rIns" ) )
            rightInset = e.getIntAttribute( null , "rIns", 0 ) / 12700.0f;

        if ( e.hasAttribute( null , "tIns" ) )
            topInset = e.getIntAttribute( null , "tIns", 0 ) / 12700.0f;

        // Only "none" changes wrap, and only to false; any other value keeps the current flag,
        // which may have come from a cloned master.
        if ( e.hasAttribute( null , "wrap" ) ) {
            String wraps = e.getAttribute( null , "wrap" , true );
            if ( wraps.equalsIgnoreCase( "none" ) )
                wrap  = false;
        }

        XmlElement noAutofit = null;
        XmlElement normAutofit = null ;
        XmlElement spAutoFit = null ;

        // The three autofit children are checked in this order and only the first one found
        // counts; when none is present, autofit keeps its prior value.
        if ( ( noAutofit = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "noAutofit" ) ) != null ) { // <a:noAutofit/>
            autofit = 0; // no resizing is needed
        }
        else if ( ( normAutofit = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "normAutofit" ) ) !=null ) { //<normAutofit fontScale=""  lnSpcReduction=""  />
            autofit = 1; // resize using normAutofit
            if ( normAutofit.hasAttribute( null, "fontScale" ) )
                fontScale = normAutofit.getIntAttribute( null, "fontScale", 0 ) / 100000.0f;

            if ( normAutofit.hasAttribute( null, "lnSpcReduction" ) )
                lineSpacingReduction = normAutofit.getIntAttribute( null, "lnSpcReduction", 0 ) / 100000.0f;
        }
        else if ( ( spAutoFit = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "spAutoFit" ) ) != null ) { // <a:spAutoFit/>
            this.autofit = 2;
        }
    }

    public float getLeftInset() { return this.leftInset; }

    public float getTopInset() { return this.topInset; }

    public float getRightInset() { return this.rightInset; }

    public float getBottomInset() { return this.bottomInset; }

    public int getAutofit() { return this.autofit; }
    public float getFontScale() { return this.fontScale; }
    public float getLineSpacingReduction() { return this.lineSpacingReduction; }

    public int getAnchor() {  return anchor; }

    public void setAnchor( int value ) { anchor = value; }

    @Override
    public Object clone() {

        BodyProperties obj = null;
        // super.clone copies all fields; because the class implements Cloneable the catch is not
        // reached, so null is not returned in practice.
        try {
            obj = (BodyProperties) super.clone();
        }
        catch ( CloneNotSupportedException e ) {}

        return obj;
    }
}

package com.peldevo.dli;

import com.peldevo.dli.support.ASFixed;

/***********************************************************************
 * This class is a bridge between the ASFixedRect and the PDFL C
 * struct ASFixedRect.  A rectangle is represented as a pair of points
 * that describe the lower-left and  upper-right corners of the
 * rectangle.
 *
 ***********************************************************************/

public class ASFixedRect implements ASRectI
    {
    /** the left coordinate */
    public ASFixed left;
    /** the top coordinate */
    public ASFixed top;
    /** the right coordinate */
    public ASFixed right;
    /** the bottom coordainte */
    public ASFixed bottom;

    /***********************************************************************
     * Converts this into a human readable form.
     *
     *  @return a nicely formated string
     *
     ***********************************************************************/
    public String toString()
        {
        StringBuffer retVal;

        // The capacity of 20 is only a starting size; the buffer grows for longer text.
        retVal = new StringBuffer( 20 );
        // Fields print in the order left, right, top, bottom, not declaration order, and every
        // field must be set or this throws NullPointerException.
        retVal.append( "left=" + left.intValue() );
        retVal.append( ",right=" + right.intValue() );
        retVal.append( ",top=" + top.intValue() );
        retVal.append( ",bottom=" + bottom.intValue() );
        return ( retVal.toString() );
        }

    /**
     * There are int and float overloads of each setter; an int argument picks this one, and a
     * double argument matches neither without a cast.
     */
    public void setBottom( int b )
        {
        this.bottom = new ASFixed( b );
        }

    public void setLeft( int l )
        {
        this.left = new ASFixed( l );
        }

    public void setRight( int r )
        {
        this.right = new ASFixed( r );
        }

    public void setTop( int t )
        {
        this.top = new ASFixed( t );
        }

    /*******************************************************************************
     *
     *  Relaeases internal resources.
     *
     *****/
    public void releaseResources()
        {
        // Afterwards every getter and toString throw NullPointerException until all four fields
        // are set again.
        left = null;
        right = null;
        top = null;
        bottom = null;
        }

    /**
     * The Int getters return intValue only, so any fraction is dropped.
     */
    public int getBottomInt()
        {
        return ( bottom.intValue() );
        }

    public int getLeftInt()
        {
        return ( left.intValue() );
        }

    public int getRightInt()
        {
        return ( right.intValue() );
        }

    public int getTopInt()
        {
        return ( top.intValue() );
        }

    /**
     * Despite the name, the IntFloat getters return floatValue, so fractions are kept.
     */
    public float getBottomIntFloat()
        {
        return ( bottom.floatValue() );
        }

    public float getLeftIntFloat()
        {
        return ( left.floatValue() );
        }

    public float getRightIntFloat()
        {
        return ( right.floatValue() );
        }

    public float getTopIntFloat()
        {
        return ( top.floatValue() );
        }

    public void setBottom( float bot )
        {
        this.bottom = new ASFixed( bot );
        }

    public void setLeft( float l )
        {
        this.left = new ASFixed( l );
        }

    public void setRight( float r )
        {
        this.right = new ASFixed( r );
        }

    public void setTop( float t )
        {
        this.top = new ASFixed( t );
        }
    }

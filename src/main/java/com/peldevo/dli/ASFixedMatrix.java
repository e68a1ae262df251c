package com.peldevo.dli;

import com.peldevo.dli.support.ASFixed;

/***********************************************************************
 * This class is a bridge between the ASFixedMatrix
 *  structure and java land.
 *
 ***********************************************************************/

public class ASFixedMatrix implements ASMatrixI
    {
    /**
     * All six fields start null and toString dereferences every one, so it throws
     * NullPointerException until each has been set.
     */
    public ASFixed a;
    public ASFixed b;
    public ASFixed c;
    public ASFixed d;
    public ASFixed h;
    public ASFixed v;

    /***********************************************************************
     * Converts this into a human readable form.
     *
     *  @return a nicely formated string
     *
     ***********************************************************************/
    public String toString()
        {
        // The initial capacity of 100 is only a starting size; the buffer grows if the text is
        // longer.
        StringBuffer retVal;

        retVal = new StringBuffer( 100 );
        // The first line prints each value with intValue and the second, after the newline, with
        // floatValue, so fractions appear only on the second line.
        retVal.append( "a=" + a.intValue() + ",b=" + b.intValue() + ",c=" + c
                .intValue() + ",d=" + d.intValue() + ",h=" + h.intValue() +
                ",v=" + v.intValue() );
        retVal.append( "\na=" + a.floatValue() + ",b=" + b.floatValue() + ",c="
                       + c.floatValue() + ",d=" + d.floatValue() + ",h=" + h
                       .floatValue() + ",v=" + v.floatValue() );

        return ( retVal.toString() );
        }

    /*******************************************************************************
     * Set the a parameter
     *
     *****/
    public void setA( double a )
        {
        // Each setter replaces the field with a new ASFixed, so an ASFixed read from this matrix
        // earlier is not changed.
        this.a = new ASFixed( a );
        }

    /*******************************************************************************
     * Set the b parameter
     *
     *****/
    public void setB( double b )
        {
        this.b = new ASFixed( b );
        }

    /*******************************************************************************
     * Set the c parameter
     *
     *****/
    public void setC( double c )
        {
        this.c = new ASFixed( c );
        }

    /*******************************************************************************
     * Set the d parameter
     *
     *****/
    public void setD( double d )
        {
        this.d = new ASFixed( d );
        }

    /*******************************************************************************
     * Set the h parameter
     *
     *****/
    public void setTX( double h )
        {
        // setTX and setTY write h and v; these are the same method names ASRealMatrix uses for its
        // tx and ty fields.
        this.h = new ASFixed( h );
        }

    /*******************************************************************************
     * Set the v parameter
     *
     *****/
    public void setTY( double v )
        {
        this.v = new ASFixed( v );
        }

    }

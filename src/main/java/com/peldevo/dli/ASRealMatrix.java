package com.peldevo.dli;

/***********************************************************************
 * This class is a bridge between the ASProcs ASRealMatrix structure
 *  and java land.
 *
 ***********************************************************************/

public class ASRealMatrix implements ASMatrixI
    {
    /** the horizontal scaling value */
    public float a;

    /** the horizontal value to add to "skew" the values */
    public float b;

    /** the vertical scaling value */
    public float c;

    /** the vertical value to add to "skew" the values */
    public float d;

    /** the horizontal translation value */
    public float tx;

    /** the vertical translation value */
    public float ty;

    /*******************************************************************************
     * Set the a parameter
     *
     *****/
    public void setA( double a )
        {
        // Narrowing to float keeps about seven significant digits, e.g. 0.1 is stored as
        // 0.100000001490116..., and a value beyond float range becomes infinity. Fields default to
        // 0.0f, so an unset value reads as zero, not null.
        this.a = ( float )a;
        }

    /*******************************************************************************
     * Set the b parameter
     *
     *****/
    public void setB( double b )
        {
        this.b = ( float )b;
        }

    /*******************************************************************************
     * Set the c parameter
     *
     *****/
    public void setC( double c )
        {
        this.c = ( float )c;
        }

    /*******************************************************************************
     * Set the d parameter
     *
     *****/
    public void setD( double d )
        {
        this.d = ( float )d;
        }

    /*******************************************************************************
     * Set the tx parameter
     *
     *****/
    public void setTX( double h )
        {
        // The value goes into tx; the parameter keeps the name h used by ASFixedMatrix.setTX.
        this.tx = ( float )h;
        }

    /*******************************************************************************
     * Set the ty parameter
     *
     *****/
    public void setTY( double v )
        {
        this.ty = ( float )v;
        }

    }

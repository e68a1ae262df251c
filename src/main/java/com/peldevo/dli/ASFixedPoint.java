package com.peldevo.dli;

import com.peldevo.dli.support.ASFixed;

 /*****************************************************************************
 * This holder represents the C ASFixedPoint structure.
 *
 *  The PDF coordinate system measures units in points, 1/72nd of an
 * inch by default. The default orientation has the origin of the coordinate
 * system at the lower-left corner of the page, with x increasing to the right
 * and y increasing toward the top.
 *
 *****************************************************************************/

public class ASFixedPoint
    {
    /** the horizontal location, in points */
    public ASFixed h;
    /** the vertical location, in points */
    public ASFixed v;

    /**
     * Leaves h and v null, so toString throws NullPointerException until both are set.
     */
    public ASFixedPoint()
        {
        }

    public String toString()
        {
        // Only the integer values are printed, e.g. "72:144", so any fractional part does not
        // show.
        return ( ""+h.intValue() + ":" + v.intValue() );
        }
    }

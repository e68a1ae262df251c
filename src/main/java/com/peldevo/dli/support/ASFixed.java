package com.peldevo.dli.support;

/** ASFixed represents a 32 bit signed fixed point value. The number of bits
 *  after the point is 16.
 */
public class ASFixed {
    /** Zero value */
    public static final ASFixed zero = new ASFixed(0);
    /** Ten value */
    public static final ASFixed ten = new ASFixed(10);
    /** One value */
    public static final ASFixed one = new ASFixed(1);
    /** One half value */
    public static final ASFixed half = new ASFixed(0x8000, false);

    /** This does not round the real value to the nearest integer. */
    public static final int ROUND_NONE = 0;
    /** This rounds the real value to the nearest interger also known as round half up. */
    public static final int ROUND_HALF = 1;

    /** The raw fixed point value. */
    int value;

    /** Constructs an ASFixed instance with the given value. */
    public ASFixed(int val) {
        // Whole number to 16.16 fixed point, e.g. 3 becomes raw 196608; values outside
        // -32768..32767 overflow.
        value = val << 16;
    }

    /** Constructs an ASFixed instance with the given value and
     *  whether it is intended to be fixed or whole.
     */
    public ASFixed(int val, boolean fixed) {
        if (!fixed) {
            value =  val;
        } else {
            value = val << 16;
        }
    }

    /** Constuct from a rawlong value */
    public ASFixed(long val) {
        // Takes a raw value, not a whole number; only the low 32 bits are kept.
        value = (int)val;
    }

    /** Constructs an ASFixed instance from a double. */
    public ASFixed(double it) {
        // Adds 0.5 before the int cast truncates, e.g. 1.5 gives raw 98304.
        value = (int)((it*one.fixedValue())+0.5);
    }

    /** Returns the truncated integer portion of the value. */
    public int intValue() {
        // The arithmetic shift floors, so raw -1.5 gives -2.
        return value >> 16;
    }

    /** Returns the integer value according to the rounding parameter.
     *  The rounding constants are ROUND_HALF and ROUND_NONE.
     */
    public int intValue(int rounding) {
        if ( rounding == ROUND_HALF ) {
            // Adding 0x8000 before the shift rounds half up, e.g. 2.5 gives 3 and -2.5 gives -2.
            return ( value+half.value ) >> 16;
        } else {
            return value >> 16;
        }
    }

    /** Returns the raw fixed value. */
    public int fixedValue() {
        return value;
    }

    /** Returns the value as a float. */
    public float floatValue() {
        // Rounded to two decimal places, e.g. raw 98304 gives 1.5.
        return (float) (Math.floor((double)(value)/65536.0*100.0+0.5)/100.0);
    }
}

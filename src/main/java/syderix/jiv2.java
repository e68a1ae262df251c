/*
 * Holds four public constants: three ints and one boolean.
 */
package syderix;

public class jiv2 {
    public static final int v1 = 4;
    public static final int v2 = 0;
    public static final int v3 = 48;
    public static final boolean e = true;
}

/*
 * Public compile-time constants: three ints and one boolean flag.
 */
package drasarel.j2k.decoder;

public class jiJpeg2000v2 {

    /**
     * Callers inline these values, so changing one means recompiling its users.
     */
    public final static int v1 = 4;

    public final static int v2 = 0;

    public final static int v3 = 48;

    public final static boolean e = false;
}

/*
 * Holds three public integer constants and one boolean flag as static fields.
 */
package garrarel.pdf;

public class jiPDFv2 {

    
    public static final int v1 = 0x00000004;
    public static final int v2 = 0x00000000;
    public static final int v3= 0x00000030;
   
    public static final boolean e  = true;
    
}

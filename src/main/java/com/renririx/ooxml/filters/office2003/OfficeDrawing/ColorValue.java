/*
 * Holds a colour as three signed bytes plus a fourth byte, built either from a packed int or from
 * separate components, and keeps hex text for them. hexBuilder holds the red, green and blue hex,
 * and hexString holds that text followed by the fourth byte's hex. toColor turns the components
 * into an opaque Color, and toString rebuilds the RGB hex from the current fields.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.awt.Color;

import com.renririx.util.ByteUtils;

public class ColorValue {
    public byte red;   // byte integer
    public byte green; // byte integer
    public byte blue;  // byte integer
    public byte alpha;  // byte integer
    public String hexBuilder;
    public String hexString;

    /**
     * A byteOrder of 0 takes red, green and blue from bytes 0, 1 and 2; a byteOrder of 1 swaps red
     * and blue (bytes 2 and 0). In both cases byte 3 goes to alpha. Any other byteOrder leaves the
     * bytes at zero and both strings null. A swallowed exception leaves the fields filled only up
     * to the failing step.
     */
    public ColorValue(int value, int byteOrder){
        byte[] byteValue = ByteUtils.toBytes(value);
        try{
            if (byteOrder == 0){
                this.red = byteValue[0];
                this.hexBuilder = ByteUtils.toHexString(this.red);
                this.green = byteValue[1];
                this.hexBuilder = this.hexBuilder + ByteUtils.toHexString(this.green);
                this.blue = byteValue[2];
                this.hexBuilder = this.hexBuilder + ByteUtils.toHexString(this.blue);
                this.hexString = hexBuilder;
                this.alpha = byteValue[3];
                this.hexString = hexString + ByteUtils.toHexString(this.alpha);
            }else if (byteOrder == 1){
                this.red =byteValue[2];
                this.hexBuilder = ByteUtils.toHexString(this.red);
                this.green = byteValue[1];
                this.hexBuilder = this.hexBuilder + ByteUtils.toHexString(this.green);
                this.blue = byteValue[0];
                this.hexBuilder = this.hexBuilder + ByteUtils.toHexString(this.blue);
                this.hexString = hexBuilder;
                this.alpha = byteValue[3];
                this.hexString = hexString + ByteUtils.toHexString(this.alpha);
            }

        }catch (Exception ex){

        }
    }

    /**
     * Uses the same hex layout as the int constructor, with the fourth byte fixed at 0.
     */
    public ColorValue(byte red, byte green, byte blue){
        try{
            this.red = red;
            this.hexBuilder = ByteUtils.toHexString(this.red);
            this.green = green;
            this.hexBuilder = this.hexBuilder + ByteUtils.toHexString(this.green);
            this.blue = blue;
            this.hexBuilder = this.hexBuilder + ByteUtils.toHexString(this.blue);
            this.hexString = hexBuilder;
            this.alpha = 0;
            this.hexString = hexString + ByteUtils.toHexString(this.alpha);

        }catch (Exception ex){

        }
    }
    public Color toColor(){
        // Java bytes are signed, so negative values get 256 added to land in 0 to 255; for
        // example, byte -56 becomes 200.
        return new Color(this.red < 0 ? 256 + this.red : this.red,
                         this.green < 0 ? 256 + this.green : this.green,
                         this.blue < 0 ? 256 + this.blue : this.blue,
                         255); // alpha holds the colour's flag byte (0 for plain RGB), not its opacity
    }

    @Override
    public String toString(){
        try{
           // Overwrites the stored hexBuilder with text from the current fields, while hexString
           // stays as it was.
           this.hexBuilder = ByteUtils.toHexString(this.red);
           this.hexBuilder = this.hexBuilder + ByteUtils.toHexString(this.green);
           this.hexBuilder = this.hexBuilder + ByteUtils.toHexString(this.blue);
           return hexBuilder;
        }catch (Exception ex){
            return "";
        }
    }


}

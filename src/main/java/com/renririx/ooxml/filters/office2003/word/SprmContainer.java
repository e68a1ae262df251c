/*
 * Splits a grpprl byte array into Sprm objects, each a 2-byte opcode followed by its operand, and
 * keeps them in order in sprms. Parsing stops at the first sprm that would run past the array, or
 * when fewer than three bytes remain, and keeps the sprms read so far.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.util.ByteUtils;
import java.util.ArrayList;

public class SprmContainer {
    public ArrayList sprms = new ArrayList();

    public SprmContainer() {

    }

    public SprmContainer(byte[] grpprl) {
        if (grpprl.length != 0) {
            int ofs = 0;
            boolean fCont = true;

            while (fCont) {
                if ((ofs + 2) < grpprl.length) {
                    char insert = ByteUtils.readChar(grpprl, ofs);

                    // The hook runs before this sprm is parsed, from inside the constructor, so an
                    // override sees subclass fields before their initializers have run.
                    if (insert == 18992) {
                        onMarkerSprm();
                    }
                    // the top three bits of the opcode select the operand size
                    short size = (short) Sprm.spraSize((byte) (insert >> 13));
                    int extra = 0;
                    // 255 marks a variable-length operand whose size is stored in the data. 50709
                    // uses a 1-byte count, 54790 and 54792 use a 2-byte count minus one, and all
                    // others use an unsigned 1-byte count.
                    if (size == 255) {
                        switch (insert) {
                            case 50709:
                                extra = 1;
                                size = (short) (grpprl[ofs + 2] & 0xff);
                                if (size == 0xff) {
                                    byte cbGrpprlRgTxsp = grpprl[ofs + 3];
                                    size = (short) ((cbGrpprlRgTxsp * 4) + (grpprl[ofs + 3 + (cbGrpprlRgTxsp * 2)] * 3) -1);
                                }
                                break;
                            case 54790:
                            case 54792:
                                extra = 2;
                                size = (short)(ByteUtils.readShort(grpprl, ofs + 2) -1);
                                break;
                            default:
                                extra = 1;
                                size = (short) grpprl[ofs + 2];
                                if (size < 0) {
                                    size = (short) (256 + size);
                                }
                                break;
                        }
                    }
                    byte[] op = null;
                    // A 1-byte count of 5 gives 2 + 1 + 5 = 8 bytes, and a 2-byte count of 10
                    // gives 2 + 2 + 9 = 13.
                    op = new byte[2 + extra + size];
                    if (grpprl.length >= ofs + op.length) {
                        System.arraycopy(grpprl, ofs, op, 0, op.length);
                    
                        sprms.add(new Sprm(op));
                        ofs += op.length;
                    } else {
                        fCont = false;
                    }
                } else {
                    fCont = false;
                }
            }
        }
    }

    /**
     * Empty hook for subclasses to override.
     */
    protected void onMarkerSprm() {
    }

}

/*
 * Parses a fixed-layout record body made of four header bytes, a 16-bit flag word decoded into
 * eight single-bit booleans, a discarded 16-bit word, four data bytes, a size, an index, a start
 * offset and six single-byte values. It finishes with the reader at the end of the body so the
 * next record reads from the right place.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class PropertyRecord extends ShapeRecord2 {
    public int dataSize;
    public byte[] data;
    public int extra;
    public byte valueA;
    public byte valueB;
    public int valueC;
    public int valueD;
    public byte valueE;
    public byte[] header;
    public int flags;
    public boolean hasBit1;
    public boolean hasBit4;
    public boolean hasBit16;
    public boolean hasBit64;
    public boolean hasBit256;
    public boolean hasBit1024;
    public boolean hasBit4096;
    public boolean hasBit16384;
    public int index;
    public int startOffset;

    public PropertyRecord(LittleEndianReader is, Long headerSize, Long payloadSize, Long typeCode, Long instance) {
        super(is, headerSize.longValue(), payloadSize.longValue(), typeCode.longValue(), instance.longValue());
        this.header = this.reader.readBytes(4);
        this.flags = this.reader.readShort();
        this.hasBit1 = ByteUtils.isFlagSet(this.flags, 1);
        this.hasBit4 = ByteUtils.isFlagSet(this.flags, 4);
        this.hasBit16 = ByteUtils.isFlagSet(this.flags, 16);
        this.hasBit64 = ByteUtils.isFlagSet(this.flags, 64);
        this.hasBit256 = ByteUtils.isFlagSet(this.flags, 256);
        this.hasBit1024 = ByteUtils.isFlagSet(this.flags, 1024);
        this.hasBit4096 = ByteUtils.isFlagSet(this.flags, 4096);
        this.hasBit16384 = ByteUtils.isFlagSet(this.flags, 16384);
        // These two bytes are read only to step over them; removing the read would shift every
        // later field.
        this.reader.readShort();
        this.data = this.reader.readBytes(4);
        this.dataSize = this.reader.readInt();
        this.index = this.reader.readShort();
        this.startOffset = this.reader.readUnsignedShort();
        this.extra = this.reader.readByte();
        this.valueA = this.reader.readByte();
        this.valueB = this.reader.readByte();
        // valueC and valueD are int fields but, like their neighbours, each holds a single byte.
        this.valueC = this.reader.readByte();
        this.valueD = this.reader.readByte();
        this.valueE = this.reader.readByte();
        // skip whatever is left of the record
        if (this.reader.getPosition() != this.bodyOffset + this.bodySize) {
            this.reader.seek(this.bodyOffset + this.bodySize, 0);
        }
    }
}

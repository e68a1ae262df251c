package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.TextUtils;

public class PptStringRecord extends ShapeRecord2 {
    public String text = "";

    public PptStringRecord(LittleEndianReader is, Long headerSize, Long payloadSize, Long typeCode, Long instance) {
        super(is, headerSize.longValue(), payloadSize.longValue(), typeCode.longValue(), instance.longValue());
        this.text = TextUtils.bytesToString(this.reader.readBytes(64));
        if (this.text.indexOf("\u0000") >= 0)
            this.text = this.text.substring(0, this.text.indexOf("\u0000"));
        this.reader.readByte();
        this.reader.readByte();
        this.reader.readByte();
        this.reader.readByte();
    }
}

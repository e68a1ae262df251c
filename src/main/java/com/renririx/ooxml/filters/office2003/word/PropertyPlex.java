/*
 * Reads a table of n+1 character positions followed by n fixed-size elements from lcb bytes at
 * bStart, and looks up an element by exact position. recordType chooses how elements are read: 0
 * reads 2-byte shorts, and 1, 2, 3 and 7 build record objects of dataSize bytes. Any other type,
 * or a dataSize of 0 or less for a non-zero type, leaves elements empty.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;
import java.util.ArrayList;

public class PropertyPlex {
    public ArrayList positions;
    public ArrayList elements;

    public PropertyPlex(int recordType, int dataSize, StreamReader reader, long bStart, long lcb)
    {
        reader.seek(bStart, 0);

        LittleEndianReader r = new LittleEndianReader(reader);


        int rgPageDesc = 0;

        // number of elements; the position array holds one entry more
        int iMac = 0;
        if (dataSize > 0) {
            // Each element costs its 4-byte position plus dataSize, and one extra position closes
            // the table; lcb 28 with dataSize 8 gives n = 2, so 3 positions and 2 elements.
            iMac = (int) (lcb - 4) / (4 + dataSize);
        } else {
            iMac = (int) (lcb - 4) / 4;
        }
        positions = new ArrayList();
        for (int i = 0; i < iMac + 1; i++) {
            positions.add(new Integer(r.readInt()));
        }
        elements = new ArrayList();
        if (recordType == 0) {
            elements = new ArrayList();
            for (int i = 0; i < iMac; i++) {
                elements.add(new Short(r.readShort()));
            }
        } else if (dataSize > 0) {
            for (int i = 0; i < iMac; i++)
            {
                switch (recordType)
                {
                    case 1:
                        elements.add(new FormatFlags(r, dataSize));
                        break;
                    case 2:
                        elements.add(new StyleRefEntry(r, dataSize));
                        break;
                    case 3:
                        elements.add(new RangePair(r, new Integer(dataSize)));
                        break;
                    case 7:
                        elements.add(new FormattedRange(r, new Integer(dataSize)));
                        break;
                }
            }
        }

    }

    /**
     * Returns the element whose start position equals cp exactly, with the first match winning. A
     * cp inside a range, or the final position, which has no element, gives null.
     */
    public final Object findElement(int cp)
    {
        int ct = -1;
        for (int i = 0; i < positions.size(); i++) {
            Integer pos = (Integer) positions.get(i);
            if (pos.intValue() == cp) {
                ct = i;
                break;
            }
        }
        if (ct >= 0 && ct < elements.size()) {
            return elements.get(ct);
        } else {
            return null;
        }
        
    }

}

package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StorageReader;
import com.renririx.structuredstorage.reader.StreamReader;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class PptDocument {
    public StreamReader summaryStream;
    public StreamReader documentStream;
    public StreamReader currentUserStream;
    public StreamReader picturesStream;
    public SlideHeaderAtom currentUser;
    public RecordLocator pictureLocator;
    StorageReader storage;
    public TextRulerAtom persistChain;
    Hashtable persistOffsets = new Hashtable();
    public PPDrawingContainer documentContainer;
    public ArrayList sectionList = new ArrayList();
    public ArrayList otherShapes = new ArrayList();
    public Hashtable shapesById = new Hashtable();
    public ArrayList mainSlides = new ArrayList();
    public ArrayList frames = new ArrayList();
    public ArrayList shapeRecords = new ArrayList();
    public ArrayList slideRecords = new ArrayList();
    public Hashtable textById = new Hashtable();
    public ArrayList extraLists = new ArrayList();
    public ArrayList slideBlocks = new ArrayList();
    public ArrayList noteBlocks = new ArrayList();

    public PptDocument(StorageReader reader) {
        this.storage = reader;
        loadCurrentUser();
        loadPictures();
        this.documentStream = this.storage.openStream("PowerPoint Document");
        readSummaryInfo();
        if (this.currentUser != null) {
            this.documentStream.seek(this.currentUser.recordSize, 0);
            this.persistChain = (TextRulerAtom) ShapeRecord2.readRecord(this.documentStream);
        }
        buildPersistMap();
        loadDrawing();
        loadSlideShapes();
        linkShapeRecords();
        linkTextRecords();
        linkSlides();
    }

    private void linkSlides() {
    }

    private void linkTextRecords() {
        for (int i = 0; i < this.documentContainer.findChildrenOfClass(ProgBinaryTagContainer.class).size(); i++) {
            ProgBinaryTagContainer prog = (ProgBinaryTagContainer) this.documentContainer.findChildrenOfClass(ProgBinaryTagContainer.class).get(i);
            for (int j = 0; j < prog.findChildrenOfClass(TextContainer.class).size(); j++) {
                TextContainer txt = (TextContainer) prog.findChildrenOfClass(TextContainer.class).get(j);
                HeadersFootersAtom headersFooters = (HeadersFootersAtom) txt.findChildOfClass(HeadersFootersAtom.class);
                if (headersFooters != null) {
                    txt.tagData = (BinaryTagDataBlob) lookupPersistObject(BinaryTagDataBlob.class, headersFooters.slideNumberId);
                    this.textById.put(new Integer(headersFooters.headerFooterFlags), txt);
                }
            }
        }
    }

    private void linkShapeRecords() {
        for (int i = 0; i < this.documentContainer.type0Items.size(); i++) {
            RecordInfo slideInfo = (RecordInfo) this.documentContainer.type0Items.get(i);
            SlideContainer slide = (SlideContainer) lookupPersistObject(SlideContainer.class, slideInfo.persistId);
            if (slide == null) {
                continue;
            }
            slide.info = slideInfo;
            this.shapeRecords.add(slide);
        }
        for (int i2 = 0; i2 < this.documentContainer.type2Items.size(); i2++) {
            RecordInfo shapeInfo = (RecordInfo) this.documentContainer.type2Items.get(i2);
            SlideContainer shape = (SlideContainer) lookupPersistObject(SlideContainer.class, shapeInfo.persistId);
            if (shape == null) {
                continue;
            }
            shape.info = shapeInfo;
            this.slideRecords.add(shape);
        }
    }

    private void loadSlideShapes() {
        for (int i = 0; i < this.documentContainer.type1Items.size(); i++) {
            RecordInfo shapeInfo = (RecordInfo) this.documentContainer.type1Items.get(i);
            SlideContainer shape = (SlideContainer) lookupPersistObject(SlideContainer.class, shapeInfo.persistId);
            if (shape == null) {
                continue;
            }
            shape.info = shapeInfo;
            if (shape instanceof SectionProperties) {
                this.sectionList.add((SectionProperties) shape);
            } else {
                this.otherShapes.add(shape);
            }
            this.shapesById.put(new Long(shape.info.id), shape);
        }
        SlideContainer slide = (SlideContainer) lookupPersistObject(SlideContainer.class, ((DocumentAtomContainer) this.documentContainer.findChildOfClass(DocumentAtomContainer.class)).firstSlideNumber);
        if (slide != null) {
            this.mainSlides.add(slide);
        }
        SlideContainer frame = (SlideContainer) lookupPersistObject(SlideContainer.class, ((DocumentAtomContainer) this.documentContainer.findChildOfClass(DocumentAtomContainer.class)).slideSizeType);
        if (frame != null) {
            this.frames.add(frame);
        }
    }

    private void loadDrawing() {
        try {
            this.documentContainer = (PPDrawingContainer) lookupPersistObject(PPDrawingContainer.class, this.persistChain.documentPersistId);
        } catch (Exception e) {
        }
    }

    // the requested class is not used; the record type is read from the stream
    private Object lookupPersistObject(Class clazz, int id) {
        if (!this.persistOffsets.containsKey(new Integer(id))) {
            return null;
        }
        int offset = ((Integer) this.persistOffsets.get(new Integer(id))).intValue();
        this.documentStream.seek((long) offset, 0);
        return ShapeRecord2.readRecord(this.documentStream);
    }

    private void buildPersistMap() {
        ArrayList dirs = collectPersistBlocks();
        for (int i = 0; i < dirs.size(); i++) {
            PersistDirectoryBlock persistDir = (PersistDirectoryBlock) dirs.get(i);
            for (int j = 0; j < persistDir.entries.size(); j++) {
                PersistDirectoryEntry entry = (PersistDirectoryEntry) persistDir.entries.get(j);
                int persistId = entry.persistId;
                for (int off = 0; off < entry.offsets.size(); off++) {
                    Integer persistOffset = (Integer) entry.offsets.get(off);
                    this.persistOffsets.put(new Integer(persistId), persistOffset);
                    persistId++;
                }
            }
        }
    }

    private ArrayList collectPersistBlocks() {
        TextRulerAtom currentRecord = this.persistChain;
        ArrayList persistDirs = new ArrayList();
        while (currentRecord != null) {
            this.documentStream.seek(currentRecord.persistDirectoryOffset, 0);
            persistDirs.add(0, (PersistDirectoryBlock) ShapeRecord2.readRecord(this.documentStream));
            this.documentStream.seek(currentRecord.previousEditOffset, 0);
            if (currentRecord.previousEditOffset != 0) {
                currentRecord = (TextRulerAtom) ShapeRecord2.readRecord(this.documentStream);
            } else {
                currentRecord = null;
            }
        }
        return persistDirs;
    }

    private void readSummaryInfo() {
        try {
            this.summaryStream = this.storage.openStream("\u0005DocumentSummaryInformation");
            if (null != this.summaryStream) {
                parseSummaryInformation();
            }
        } catch (Exception e) {
        }
    }

    private void parseSummaryInformation() {
        LittleEndianReader stream = new LittleEndianReader(this.summaryStream);
        int byteOrder = stream.readShort();
        int osType = stream.readUnsignedShort();
        int cpuType = stream.readInt();
        byte[] classGuidBytes = new byte[16];
        stream.readBytes(16);
        int sectionCount = (int) stream.readUnsignedInt();
        byte[] guidBytes1 = new byte[16];
        stream.readBytes(16);
        int sectionOffset1 = (int) stream.readUnsignedInt();
        int sectionOffset2 = 0;
        if (sectionCount > 1) {
            byte[] guidBytes2 = new byte[16];
            stream.readBytes(16);
            sectionOffset2 = (int) stream.readUnsignedInt();
        }
        int localeId = (int) stream.readUnsignedInt();
        int propertyCount = (int) stream.readUnsignedInt();
        Hashtable propertyOffsetMap = new Hashtable();
        for (int pi = 0; pi < propertyCount; pi++) {
            int typeId = (int) stream.readUnsignedInt();
            int type = (int) stream.readUnsignedInt();
            propertyOffsetMap.put(new Integer(typeId), new Integer(type));
        }
        if (sectionOffset2 > 0) {
            stream.seek((long) sectionOffset2, 0);
            int size = (int) stream.readUnsignedInt();
            int numEntries = (int) stream.readUnsignedInt();
            Hashtable propertyNamesMap = new Hashtable();
            for (int ni = 0; ni < numEntries; ni++) {
                int propertyName = (int) stream.readUnsignedInt();
                int codePage = (int) stream.readUnsignedInt();
                propertyNamesMap.put(new Integer(propertyName), new Integer(codePage));
            }
        }
        // values are read only to step over them
        Enumeration enum1 = propertyOffsetMap.keys();
        while (enum1.hasMoreElements()) {
            int sumOffset;
            Integer prop = (Integer) enum1.nextElement();
            stream.seek((long) (((Integer) propertyOffsetMap.get(prop)).intValue() + sectionOffset1), 0);
            short type2 = stream.readShort();
            int pad = stream.readShort();
            switch (type2) {
                case 2:
                    short integerProperty = stream.readShort();
                    break;
                case 3:
                    sumOffset = stream.readInt();
                    if (prop.intValue() == 23) {
                        break;
                    }
                    break;
                case 4:
                    int floatProperty = (int) stream.readFloat();
                    break;
                case 5:
                    double doubleProperty = stream.readDouble();
                    break;
                case 7:
                    double dateProperty = stream.readDouble();
                    break;
                case 8:
                case 30:
                    int stringLength = stream.readInt();
                    if (stringLength < 0 || stringLength > this.summaryStream.getLength() - stream.getPosition()) {
                        break;
                    }
                    try {
                        String stringProperty = new String(stream.readBytes(stringLength), "US-ASCII");
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 10:
                    int error = (int) stream.readUnsignedInt();
                    break;
                case 11:
                    stream.readBoolean();
                    break;
                case 14:
                    int status = stream.readShort();
                    sumOffset = stream.readByte();
                    int decimals = stream.readByte();
                    sumOffset = stream.readInt();
                    long decimalProperty = stream.readInt64();
                    break;
                case 16:
                    byte byteProperty = stream.readByte();
                    break;
                case 17:
                    byte unsigned = stream.readByte();
                    break;
                case 18:
                    int unsigned2 = stream.readUnsignedShort();
                    break;
                case 19:
                case 23:
                    int unsignedLong = (int) stream.readUnsignedInt();
                    break;
                case 20:
                    long long1 = stream.readInt64();
                    break;
                case 21:
                    stream.readUInt64();
                    break;
                case 22:
                    long unsignedInt = stream.readInt();
                    break;
                case 31:
                    stream.readUnicodeString();
                    break;
                case 64:
                    int lower = stream.readInt();
                    int hi = stream.readInt();
                    break;
            }
        }
    }

    private void loadPictures() {
        if (this.storage.getEntryPaths().contains("\\Pictures")) {
            try {
                this.picturesStream = this.storage.openStream("Pictures");
                this.pictureLocator = new RecordLocator(new LittleEndianReader(this.picturesStream), new Long(this.picturesStream.getLength()), new Long(0L), new Long(0L), new Long(0L));
            } catch (Exception e) {
            }
        }
    }

    private void loadCurrentUser() {
        try {
            this.currentUserStream = this.storage.openStream("Current User");
            ShapeRecord2 record = ShapeRecord2.readRecord(this.currentUserStream);
            if (record instanceof SlideHeaderAtom) {
                this.currentUser = (SlideHeaderAtom) record;
                return;
            }
            this.currentUserStream.setPosition(0L);
            byte[] data = new byte[((int) this.currentUserStream.getLength())];
            this.currentUserStream.read(data);
            new String(data, "UTF-8").replaceAll("\u0000", "");
        } catch (Exception e) {
        }
    }

    public SlideContainer getRecordById(long id) {
        return (SlideContainer) this.shapesById.get(new Long(id));
    }
}

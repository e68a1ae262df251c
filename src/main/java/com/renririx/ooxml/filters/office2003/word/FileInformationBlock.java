/*
 * Decodes a fixed file header from a little-endian reader, one read per field in file order, so
 * adding, removing or resizing any read shifts every later value. The leading part fills flags,
 * counts and plain ints and steps over bytes it does not keep. Offset/length pairs then follow in
 * blocks, each gated by a higher nFib, and because the thresholds rise the blocks stack. A trailer
 * is read after the last block taken. setNamedFields then copies selected raw values into the
 * named fields at the end of the class.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class FileInformationBlock {

  /**
   * Read first and kept as is; nothing here checks it against an expected value.
   */
  public char magic;
  /**
   * Widened from readChar, so 0 to 65535; it alone decides how many pair blocks the constructor
   * reads.
   */
  public int nFib;
  public char encrypted;

  /**
   * langId and lidFE are read as signed shorts, so values above 0x7FFF appear negative.
   */
  public short langId;
  /* flags */
  public boolean flagBit0;
  public boolean flagBit1;
  public boolean flagBit2;
  public boolean flagBit3;
  /**
   * Bits 4 to 7 of the first flags value shifted down, so always 0 to 15. Bits 0 to 3 and 8 to 15
   * each get a boolean, so every bit of the 16-bit value lands in exactly one field.
   */
  public char flagNibble;
  public boolean flagBit8;
  /**
   * Copied into usesTable1 by setNamedFields.
   */
  public boolean flagBit9;
  public boolean flagBit10;
  public boolean flagBit11;
  public boolean flagBit12;
  public boolean flagBit13;
  public boolean flagBit14;
  public boolean flagBit15;

  /**
   * charAfterFlags, intAfterFlags and byteAfterFlags are kept as read; no named field copies them.
   */
  public char charAfterFlags;
  public int intAfterFlags;

  public byte byteAfterFlags;

  /* second flags byte */
  public boolean flags2Bit0;
  /**
   * flags2Bit0 to flags2Bit4 keep bits 0 to 4 of the second flags byte; bits 5 to 7 are not stored
   * anywhere.
   */
  public boolean flags2Bit1;
  public boolean flags2Bit2;
  public boolean flags2Bit3;
  public boolean flags2Bit4;

  /**
   * Both are overwritten in setNamedFields with secondHeaderInt and thirdHeaderInt, so after
   * construction they do not hold the values read at their own position.
   */
  public int ccpText;
  public int ccpFtn;

  /**
   * charAfterCounts, charAfterLidFE, firstHeaderInt and eighthHeaderInt are kept as read;
   * setNamedFields uses none of them.
   */
  public char charAfterCounts;

  public short lidFE;
  public char charAfterLidFE;
  public int firstHeaderInt;

  /**
   * setNamedFields turns secondHeaderInt through sixthHeaderInt into ccpText, ccpFtn, ccpHdd,
   * ccpAtn and ccpEdn, and seventhHeaderInt into mainTextLength.
   */
  public int secondHeaderInt;
  public int thirdHeaderInt;
  public int fourthHeaderInt;

  public int fifthHeaderInt;
  public int sixthHeaderInt;

  public int seventhHeaderInt;

  public int eighthHeaderInt;

  public char charBeforePairs;

  /**
   * Offset/length pairs, all longs. The number in each name counts pair slots, with fcMin/fcMac as
   * slot 0 and fcPageTable/lcbPageTable as slot 12. A missing number marks a slot the constructor
   * reads and drops. Any pair whose block nFib does not reach stays 0.
   */
  public long fcMin;
  public long fcMac;

  public long fcEntry1;
  public long lcbEntry1;
  public long fcEntry2;
  public long lcbEntry2;
  public long fcEntry3;
  public long lcbEntry3;
  public long fcEntry4;
  public long lcbEntry4;
  public long fcEntry5;
  public long lcbEntry5;
  public long fcEntry6;
  public long lcbEntry6;
  public long fcEntry7;
  public long lcbEntry7;
  public long fcEntry8;
  public long lcbEntry8;
  public long fcEntry9;
  public long lcbEntry9;
  public long fcEntry10;
  public long lcbEntry10;
  public long fcEntry11;
  public long lcbEntry11;
  /**
   * Read directly by ChainedSector.readSectors, which rejects negative values or values above
   * Integer.MAX_VALUE before casting them to int.
   */
  public long fcPageTable;
  public long lcbPageTable;
  public long fcEntry13;
  public long lcbEntry13;
  public long fcEntry14;
  public long lcbEntry14;
  public long fcEntry15;
  public long lcbEntry15;
  public long fcEntry16;
  public long lcbEntry16;
  public long fcEntry17;
  public long lcbEntry17;
  public long fcEntry18;
  public long lcbEntry18;
  public long fcEntry19;
  public long lcbEntry19;
  public long fcEntry20;
  public long lcbEntry20;
  public long fcEntry21;
  public long lcbEntry21;
  public long fcEntry22;
  public long lcbEntry22;
  public long fcEntry23;
  public long lcbEntry23;
  public long fcEntry24;
  public long lcbEntry24;
  public long fcEntry26;
  public long lcbEntry26;
  public long fcEntry27;
  public long lcbEntry27;
  public long fcEntry28;
  public long lcbEntry28;
  public long fcEntry29;
  public long lcbEntry29;
  public long fcEntry30;
  public long lcbEntry30;
  public long fcEntry31;
  public long lcbEntry31;
  public long fcEntry32;
  public long lcbEntry32;
  public long fcEntry33;
  public long lcbEntry33;
  public long fcEntry34;
  public long lcbEntry34;
  public long fcEntry35;
  public long lcbEntry35;
  public long fcEntry36;
  public long lcbEntry36;
  public long fcEntry37;
  public long lcbEntry37;
  public long fcEntry40;
  public long lcbEntry40;
  public long fcEntry41;
  public long lcbEntry41;
  public long fcEntry42;
  public long lcbEntry42;
  public long fcEntry43;
  public long lcbEntry43;
  public long fcEntry44;
  public long lcbEntry44;
  public long fcEntry45;
  public long lcbEntry45;
  public long fcEntry46;
  public long lcbEntry46;
  public long fcEntry47;
  public long lcbEntry47;
  public long fcEntry48;
  public long lcbEntry48;
  public long fcEntry50;
  public long lcbEntry50;
  public long fcEntry51;
  public long lcbEntry51;
  public long fcEntry52;
  public long lcbEntry52;
  public long fcEntry53;
  public long lcbEntry53;
  public long fcEntry54;
  public long lcbEntry54;
  public long fcEntry55;
  public long lcbEntry55;
  public long fcEntry56;
  public long lcbEntry56;
  public long fcEntry57;
  public long lcbEntry57;
  public long fcEntry58;
  public long lcbEntry58;
  public long fcEntry59;
  public long lcbEntry59;
  public long fcEntry60;
  public long lcbEntry60;
  public long fcEntry61;
  public long lcbEntry61;
  public long fcEntry62;
  public long lcbEntry62;
  public long fcEntry63;
  public long lcbEntry63;
  public long fcEntry64;
  public long lcbEntry64;
  public long fcEntry65;
  public long lcbEntry65;
  public long fcEntry66;
  public long lcbEntry66;
  public long fcEntry67;
  public long lcbEntry67;
  public long fcEntry68;
  public long lcbEntry68;
  public long fcEntry69;
  public long lcbEntry69;
  public long fcEntry70;
  public long lcbEntry70;
  public long fcEntry71;
  public long lcbEntry71;
  public long fcEntry72;
  public long lcbEntry72;
  public long fcEntry73;
  public long lcbEntry73;
  public long fcEntry74;
  public long lcbEntry74;
  public long fcEntry75;
  public long lcbEntry75;
  public long fcEntry76;
  public long lcbEntry76;
  public long fcEntry77;
  public long lcbEntry77;
  public long fcEntry78;
  public long lcbEntry78;
  public long fcEntry79;
  public long lcbEntry79;
  public long fcEntry80;
  public long lcbEntry80;
  public long fcEntry81;
  public long lcbEntry81;
  public long fcEntry82;
  public long lcbEntry82;
  public long fcEntry83;
  public long lcbEntry83;
  public long fcEntry84;
  public long lcbEntry84;
  public long fcEntry85;
  public long lcbEntry85;
  public long fcEntry86;
  public long lcbEntry86;
  public long fcEntry87;
  public long lcbEntry87;
  public long fcEntry88;
  public long lcbEntry88;
  public long fcEntry89;
  public long lcbEntry89;
  public long fcEntry90;
  public long lcbEntry90;
  public long fcEntry91;
  public long lcbEntry91;
  public long fcEntry92;
  public long lcbEntry92;

  public long fcEntry93;
  public long lcbEntry93;
  public long fcEntry94;
  public long lcbEntry94;
  public long fcEntry95;
  public long lcbEntry95;
  public long fcEntry96;
  public long lcbEntry96;
  public long fcEntry97;
  public long lcbEntry97;
  public long fcEntry98;
  public long lcbEntry98;
  public long fcEntry99;
  public long lcbEntry99;
  public long fcEntry100;
  public long lcbEntry100;
  public long fcEntry101;
  public long lcbEntry101;
  public long fcEntry102;
  public long lcbEntry102;
  public long fcEntry103;
  public long lcbEntry103;
  public long fcEntry104;
  public long lcbEntry104;
  public long fcEntry105;
  public long lcbEntry105;
  public long fcEntry106;
  public long lcbEntry106;
  public long fcEntry107;
  public long lcbEntry107;

  public long fcEntry109;
  public long lcbEntry109;
  public long fcEntry110;
  public long lcbEntry110;
  public long fcEntry111;
  public long lcbEntry111;
  public long fcEntry112;
  public long lcbEntry112;
  public long fcEntry113;
  public long lcbEntry113;
  public long fcEntry114;
  public long lcbEntry114;
  public long fcEntry115;
  public long lcbEntry115;
  public long fcEntry116;
  public long lcbEntry116;
  public long fcEntry117;
  public long lcbEntry117;
  public long fcEntry118;
  public long lcbEntry118;
  public long fcEntry119;
  public long lcbEntry119;
  public long fcEntry120;
  public long lcbEntry120;
  public long fcEntry121;
  public long lcbEntry121;
  public long fcEntry122;
  public long lcbEntry122;
  public long fcEntry123;
  public long lcbEntry123;
  public long fcEntry124;
  public long lcbEntry124;
  public long fcEntry125;
  public long lcbEntry125;
  public long fcEntry126;
  public long lcbEntry126;
  public long fcEntry127;
  public long lcbEntry127;
  public long fcEntry128;
  public long lcbEntry128;
  public long fcEntry129;
  public long lcbEntry129;
  public long fcEntry130;
  public long lcbEntry130;
  public long fcEntry132;
  public long lcbEntry132;
  public long fcEntry133;
  public long lcbEntry133;
  public long fcEntry134;
  public long lcbEntry134;
  public long fcEntry135;
  public long lcbEntry135;

  public long fcEntry136;
  public long lcbEntry136;
  public long fcEntry137;
  public long lcbEntry137;
  public long fcEntry138;
  public long lcbEntry138;
  public long fcEntry139;
  public long lcbEntry139;
  public long fcEntry140;
  public long lcbEntry140;
  public long fcEntry141;
  public long lcbEntry141;
  public long fcEntry142;
  public long lcbEntry142;
  public long fcEntry143;
  public long lcbEntry143;
  public long fcEntry144;
  public long lcbEntry144;
  public long fcEntry146;
  public long lcbEntry146;
  public long fcEntry147;
  public long lcbEntry147;
  public long fcEntry148;
  public long lcbEntry148;
  public long fcEntry149;
  public long lcbEntry149;
  public long fcEntry150;
  public long lcbEntry150;
  public long fcEntry151;
  public long lcbEntry151;
  public long fcEntry152;
  public long lcbEntry152;
  public long fcEntry153;
  public long lcbEntry153;
  public long fcEntry154;
  public long lcbEntry154;
  public long fcEntry155;
  public long lcbEntry155;
  public long fcEntry156;
  public long lcbEntry156;
  public long fcEntry157;
  public long lcbEntry157;
  public long fcEntry158;
  public long lcbEntry158;
  public long fcEntry159;
  public long lcbEntry159;
  public long fcEntry160;
  public long lcbEntry160;
  public long fcEntry161;
  public long lcbEntry161;
  public long fcEntry162;
  public long lcbEntry162;
  public long fcEntry163;
  public long lcbEntry163;

  public long fcEntry164;
  public long lcbEntry164;
  public long fcEntry165;
  public long lcbEntry165;
  public long fcEntry166;
  public long lcbEntry166;
  public long fcEntry167;
  public long lcbEntry167;
  public long fcEntry168;
  public long lcbEntry168;
  public long fcEntry169;
  public long lcbEntry169;
  public long fcEntry170;
  public long lcbEntry170;
  public long fcEntry174;
  public long lcbEntry174;
  public long fcEntry175;
  public long lcbEntry175;
  public long fcEntry176;
  public long lcbEntry176;
  public long fcEntry177;
  public long lcbEntry177;
  public long fcEntry181;
  public long lcbEntry181;
  public long fcEntry182;
  public long lcbEntry182;

  /**
   * trailerInt and trailerChar are set only when trailerFlag is nonzero; otherwise both stay 0.
   */
  public int trailerInt;

  public char trailerChar;
  public char trailerFlag;


  /* named fields: the values above under the names the readers use */
  public boolean usesTable1;
  public int nFibNew;
  public int ccpHdd, ccpAtn, ccpEdn;
  /**
   * Each length repeats a header count; textboxLength and mainLength both take ccpText.
   */
  public int mainLength, footnoteLength, headerLength, commentLength, endnoteLength, textboxLength, mainTextLength;
  public int stylesTableOffset, stylesTableLength;
  public int listBlockTableOffset, listBlockTableLength;
  public int listNamesOffset, listNamesLength;
  public int listOverrideOffset, listOverrideLength;
  public int footnoteRefOffset, footnoteRefLength, footnoteTextOffset, footnoteTextLength;
  public int endnotePlexOffset, endnotePlexLength, endnoteTextPlexOffset, endnoteTextPlexLength;
  public int fieldPlexOffset, fieldPlexLength;
  public int headerPlexOffset, headerPlexLength, headerTextPlexOffset, headerTextPlexLength;
  public int commentPlexOffset, commentPlexLength, annotationPlexOffset, annotationPlexLength;
  public int fibInfoOffset, fibInfoLength;
  /**
   * plcfBaseOffset and plcfBaseDelta are copies of ccpText and ccpFtn, which are header values,
   * not slot offsets.
   */
  public int plcfOffset, plcfSize, plcfBaseOffset, plcfBaseDelta;
  public int sectorTableOffset, sectorTableSize;
  public int tableRowOffset, tableRowSize, tableDefinitionOffset, tableDefinitionSize;
  public int drawingOffset, drawingSize;
  /**
   * The only named pair kept as long; every other named offset and length is narrowed to int.
   */
  public long fcClx, lcbClx;

  /**
   * Starts at r's current position and leaves r just past the last value read. Calls to readBytes
   * or readLong whose results are dropped only advance r, keeping each later read at its place.
   */
  public FileInformationBlock(LittleEndianReader r) {
    magic = r.readChar();
    nFib = r.readChar();
    // Steps over the two bytes between nFib and encrypted.
    r.readBytes(2);

    encrypted = r.readChar();

    langId = r.readShort();

    // Example: flags 0x0235 sets flagBit0 and flagBit2, yields flagNibble 3 from bits 4 and 5, and
    // sets flagBit9, which later becomes usesTable1.
    char flags = r.readChar();
    flagBit0 = ByteUtils.isFlagSet(flags, 0x01);
    flagBit1 = ByteUtils.isFlagSet(flags, 0x02);
    flagBit2 = ByteUtils.isFlagSet(flags, 0x04);
    flagBit3 = ByteUtils.isFlagSet(flags, 0x08);
    flagNibble = (char) ((flags & 0xf0) >> 4);

    flagBit8 = ByteUtils.isFlagSet(flags, 0x0100);
    flagBit9 = ByteUtils.isFlagSet(flags, 0x0200);
    flagBit10 = ByteUtils.isFlagSet(flags, 0x0400);
    flagBit11 = ByteUtils.isFlagSet(flags, 0x0800);
    flagBit12 = ByteUtils.isFlagSet(flags, 0x1000);
    flagBit13 = ByteUtils.isFlagSet(flags, 0x2000);
    flagBit14 = ByteUtils.isFlagSet(flags, 0x4000);
    flagBit15 = ByteUtils.isFlagSet(flags, 0x8000);

    charAfterFlags = r.readChar();
    intAfterFlags = r.readInt();
    byteAfterFlags = r.readByte();

    byte flags2 = r.readByte();
    flags2Bit0 = ByteUtils.isFlagSet(flags2, 0x01);
    flags2Bit1 = ByteUtils.isFlagSet(flags2, 0x02);
    flags2Bit2 = ByteUtils.isFlagSet(flags2, 0x04);
    flags2Bit3 = ByteUtils.isFlagSet(flags2, 0x08);
    flags2Bit4 = ByteUtils.isFlagSet(flags2, 0x10);

    // This skip and the later skips of 26, 8, 4 and 44 bytes step over values no field keeps; each
    // count fixes where the next value is read.
    r.readBytes(4);

    // These reads advance r past two header values; setNamedFields replaces both results.
    ccpText = r.readInt();
    ccpFtn = r.readInt();

    charAfterCounts = r.readChar();

    r.readBytes(26);

    lidFE = r.readShort();

    charAfterLidFE = r.readChar();

    firstHeaderInt = r.readInt();

    r.readBytes(8);

    // Eight skipped bytes separate firstHeaderInt from this value, and four separate
    // fourthHeaderInt from fifthHeaderInt. Changing either skip misaligns every count that
    // setNamedFields copies.
    secondHeaderInt = r.readInt();
    thirdHeaderInt = r.readInt();
    fourthHeaderInt = r.readInt();

    r.readBytes(4);

    fifthHeaderInt = r.readInt();

    sixthHeaderInt = r.readInt();

    seventhHeaderInt = r.readInt();
    eighthHeaderInt = r.readInt();

    r.readBytes(44);
    // The last value before the pair blocks. When nFib is below 0xC1 no pair is read, and
    // trailerFlag is read right after this value.
    charBeforePairs = r.readChar();

    // offset/length pairs; each newer nFib appends more of them
    if (nFib >= 0xC1) {
      // For nFib 0xC1 (193) or higher this block reads fcMin/fcMac plus slots 1 to 92, with slots
      // 25, 38, 39 and 49 dropped. Every pair that setNamedFields or ChainedSector uses lies in
      // this block, so below 0xC1 all named offsets and lengths stay 0.
      fcMin = r.readLong();
      fcMac = r.readLong();

      fcEntry1 = r.readLong();
      lcbEntry1 = r.readLong();
      fcEntry2 = r.readLong();
      lcbEntry2 = r.readLong();
      fcEntry3 = r.readLong();
      lcbEntry3 = r.readLong();
      fcEntry4 = r.readLong();
      lcbEntry4 = r.readLong();
      fcEntry5 = r.readLong();
      lcbEntry5 = r.readLong();
      fcEntry6 = r.readLong();
      lcbEntry6 = r.readLong();
      fcEntry7 = r.readLong();
      lcbEntry7 = r.readLong();
      fcEntry8 = r.readLong();
      lcbEntry8 = r.readLong();
      fcEntry9 = r.readLong();
      lcbEntry9 = r.readLong();
      fcEntry10 = r.readLong();
      lcbEntry10 = r.readLong();
      fcEntry11 = r.readLong();
      lcbEntry11 = r.readLong();

      // Slot 12, kept only under its own name; setNamedFields copies nothing from it.
      fcPageTable = r.readLong();
      lcbPageTable = r.readLong();

      fcEntry13 = r.readLong();
      lcbEntry13 = r.readLong();
      fcEntry14 = r.readLong();
      lcbEntry14 = r.readLong();
      fcEntry15 = r.readLong();
      lcbEntry15 = r.readLong();
      fcEntry16 = r.readLong();
      lcbEntry16 = r.readLong();
      fcEntry17 = r.readLong();
      lcbEntry17 = r.readLong();
      fcEntry18 = r.readLong();
      lcbEntry18 = r.readLong();
      fcEntry19 = r.readLong();
      lcbEntry19 = r.readLong();
      fcEntry20 = r.readLong();
      lcbEntry20 = r.readLong();
      fcEntry21 = r.readLong();
      lcbEntry21 = r.readLong();
      fcEntry22 = r.readLong();
      lcbEntry22 = r.readLong();
      fcEntry23 = r.readLong();
      lcbEntry23 = r.readLong();
      fcEntry24 = r.readLong();
      lcbEntry24 = r.readLong();

      // Slot 25, read and dropped so that slot 26 is read at its position.
      r.readLong();
      r.readLong();

      fcEntry26 = r.readLong();
      lcbEntry26 = r.readLong();

      fcEntry27 = r.readLong();
      lcbEntry27 = r.readLong();
      fcEntry28 = r.readLong();
      lcbEntry28 = r.readLong();

      fcEntry29 = r.readLong();
      lcbEntry29 = r.readLong();

      fcEntry30 = r.readLong();
      lcbEntry30 = r.readLong();

      fcEntry31 = r.readLong();
      lcbEntry31 = r.readLong();
      fcEntry32 = r.readLong();
      lcbEntry32 = r.readLong();

      fcEntry33 = r.readLong();
      lcbEntry33 = r.readLong();

      fcEntry34 = r.readLong();
      lcbEntry34 = r.readLong();

      fcEntry35 = r.readLong();
      lcbEntry35 = r.readLong();

      fcEntry36 = r.readLong();
      lcbEntry36 = r.readLong();

      fcEntry37 = r.readLong();
      lcbEntry37 = r.readLong();

      // Slots 38 and 39, read and dropped.
      r.readLong();
      r.readLong();
      r.readLong();
      r.readLong();

      fcEntry40 = r.readLong();
      lcbEntry40 = r.readLong();

      fcEntry41 = r.readLong();
      lcbEntry41 = r.readLong();

      fcEntry42 = r.readLong();
      lcbEntry42 = r.readLong();

      fcEntry43 = r.readLong();
      lcbEntry43 = r.readLong();

      fcEntry44 = r.readLong();
      lcbEntry44 = r.readLong();

      fcEntry45 = r.readLong();
      lcbEntry45 = r.readLong();

      fcEntry46 = r.readLong();
      lcbEntry46 = r.readLong();

      fcEntry47 = r.readLong();
      lcbEntry47 = r.readLong();

      fcEntry48 = r.readLong();
      lcbEntry48 = r.readLong();

      // Slot 49, read and dropped.
      r.readLong();
      r.readLong();

      fcEntry50 = r.readLong();
      lcbEntry50 = r.readLong();

      fcEntry51 = r.readLong();
      lcbEntry51 = r.readLong();

      fcEntry52 = r.readLong();
      lcbEntry52 = r.readLong();

      fcEntry53 = r.readLong();
      lcbEntry53 = r.readLong();

      fcEntry54 = r.readLong();
      lcbEntry54 = r.readLong();

      fcEntry55 = r.readLong();
      lcbEntry55 = r.readLong();

      fcEntry56 = r.readLong();
      lcbEntry56 = r.readLong();

      fcEntry57 = r.readLong();
      lcbEntry57 = r.readLong();

      fcEntry58 = r.readLong();
      lcbEntry58 = r.readLong();

      fcEntry59 = r.readLong();
      lcbEntry59 = r.readLong();

      fcEntry60 = r.readLong();
      lcbEntry60 = r.readLong();

      fcEntry61 = r.readLong();
      lcbEntry61 = r.readLong();

      fcEntry62 = r.readLong();
      lcbEntry62 = r.readLong();

      fcEntry63 = r.readLong();
      lcbEntry63 = r.readLong();

      fcEntry64 = r.readLong();
      lcbEntry64 = r.readLong();

      fcEntry65 = r.readLong();
      lcbEntry65 = r.readLong();

      fcEntry66 = r.readLong();
      lcbEntry66 = r.readLong();

      fcEntry67 = r.readLong();
      lcbEntry67 = r.readLong();

      fcEntry68 = r.readLong();
      lcbEntry68 = r.readLong();

      fcEntry69 = r.readLong();
      lcbEntry69 = r.readLong();

      fcEntry70 = r.readLong();
      lcbEntry70 = r.readLong();

      fcEntry71 = r.readLong();
      lcbEntry71 = r.readLong();

      fcEntry72 = r.readLong();
      lcbEntry72 = r.readLong();

      fcEntry73 = r.readLong();
      lcbEntry73 = r.readLong();

      fcEntry74 = r.readLong();
      lcbEntry74 = r.readLong();

      fcEntry75 = r.readLong();
      lcbEntry75 = r.readLong();

      fcEntry76 = r.readLong();
      lcbEntry76 = r.readLong();

      fcEntry77 = r.readLong();
      lcbEntry77 = r.readLong();

      fcEntry78 = r.readLong();
      lcbEntry78 = r.readLong();

      fcEntry79 = r.readLong();
      lcbEntry79 = r.readLong();

      fcEntry80 = r.readLong();
      lcbEntry80 = r.readLong();

      fcEntry81 = r.readLong();
      lcbEntry81 = r.readLong();

      fcEntry82 = r.readLong();
      lcbEntry82 = r.readLong();

      fcEntry83 = r.readLong();
      lcbEntry83 = r.readLong();

      fcEntry84 = r.readLong();
      lcbEntry84 = r.readLong();

      fcEntry85 = r.readLong();
      lcbEntry85 = r.readLong();

      fcEntry86 = r.readLong();
      lcbEntry86 = r.readLong();

      fcEntry87 = r.readLong();
      lcbEntry87 = r.readLong();

      fcEntry88 = r.readLong();
      lcbEntry88 = r.readLong();

      fcEntry89 = r.readLong();
      lcbEntry89 = r.readLong();

      fcEntry90 = r.readLong();
      lcbEntry90 = r.readLong();

      fcEntry91 = r.readLong();
      lcbEntry91 = r.readLong();

      fcEntry92 = r.readLong();
      lcbEntry92 = r.readLong();
    }

    // Slots 93 to 107 (15 pairs) for nFib 0xD9 (217) or higher. The blocks are separate if
    // statements with rising thresholds. nFib 0x101, for example, runs the 0xC1, 0xD9 and 0x101
    // blocks and leaves slot 136 onward at 0.
    if (nFib >= 0xD9) {
      fcEntry93 = r.readLong();
      lcbEntry93 = r.readLong();

      fcEntry94 = r.readLong();
      lcbEntry94 = r.readLong();

      fcEntry95 = r.readLong();
      lcbEntry95 = r.readLong();

      fcEntry96 = r.readLong();
      lcbEntry96 = r.readLong();

      fcEntry97 = r.readLong();
      lcbEntry97 = r.readLong();

      fcEntry98 = r.readLong();
      lcbEntry98 = r.readLong();

      fcEntry99 = r.readLong();
      lcbEntry99 = r.readLong();

      fcEntry100 = r.readLong();
      lcbEntry100 = r.readLong();

      fcEntry101 = r.readLong();
      lcbEntry101 = r.readLong();

      fcEntry102 = r.readLong();
      lcbEntry102 = r.readLong();

      fcEntry103 = r.readLong();
      lcbEntry103 = r.readLong();

      fcEntry104 = r.readLong();
      lcbEntry104 = r.readLong();

      fcEntry105 = r.readLong();
      lcbEntry105 = r.readLong();

      fcEntry106 = r.readLong();
      lcbEntry106 = r.readLong();

      fcEntry107 = r.readLong();
      lcbEntry107 = r.readLong();
    }

    // For nFib 0x101 (257) or higher this block reads slots 108 to 135, 28 pairs; the first pair
    // read here is slot 108, which is dropped.
    if (nFib >= 0x101) {
      r.readLong();
      r.readLong();

      fcEntry109 = r.readLong();
      lcbEntry109 = r.readLong();

      fcEntry110 = r.readLong();
      lcbEntry110 = r.readLong();

      fcEntry111 = r.readLong();
      lcbEntry111 = r.readLong();

      fcEntry112 = r.readLong();
      lcbEntry112 = r.readLong();

      fcEntry113 = r.readLong();
      lcbEntry113 = r.readLong();

      fcEntry114 = r.readLong();
      lcbEntry114 = r.readLong();

      fcEntry115 = r.readLong();
      lcbEntry115 = r.readLong();

      fcEntry116 = r.readLong();
      lcbEntry116 = r.readLong();

      fcEntry117 = r.readLong();
      lcbEntry117 = r.readLong();

      fcEntry118 = r.readLong();
      lcbEntry118 = r.readLong();

      fcEntry119 = r.readLong();
      lcbEntry119 = r.readLong();

      fcEntry120 = r.readLong();
      lcbEntry120 = r.readLong();

      fcEntry121 = r.readLong();
      lcbEntry121 = r.readLong();

      fcEntry122 = r.readLong();
      lcbEntry122 = r.readLong();

      fcEntry123 = r.readLong();
      lcbEntry123 = r.readLong();

      fcEntry124 = r.readLong();
      lcbEntry124 = r.readLong();

      fcEntry125 = r.readLong();
      lcbEntry125 = r.readLong();

      fcEntry126 = r.readLong();
      lcbEntry126 = r.readLong();

      fcEntry127 = r.readLong();
      lcbEntry127 = r.readLong();

      fcEntry128 = r.readLong();
      lcbEntry128 = r.readLong();

      fcEntry129 = r.readLong();
      lcbEntry129 = r.readLong();

      fcEntry130 = r.readLong();
      lcbEntry130 = r.readLong();

      // Slot 131, read and dropped.
      r.readLong();
      r.readLong();

      fcEntry132 = r.readLong();
      lcbEntry132 = r.readLong();

      fcEntry133 = r.readLong();
      lcbEntry133 = r.readLong();

      fcEntry134 = r.readLong();
      lcbEntry134 = r.readLong();

      fcEntry135 = r.readLong();
      lcbEntry135 = r.readLong();
    }

    // For nFib 0x10C (268) or higher this block reads slots 136 to 163, 28 pairs, with slot 145
    // dropped.
    if (nFib >= 0x10C) {

      fcEntry136 = r.readLong();
      lcbEntry136 = r.readLong();

      fcEntry137 = r.readLong();
      lcbEntry137 = r.readLong();

      fcEntry138 = r.readLong();
      lcbEntry138 = r.readLong();

      fcEntry139 = r.readLong();
      lcbEntry139 = r.readLong();

      fcEntry140 = r.readLong();
      lcbEntry140 = r.readLong();

      fcEntry141 = r.readLong();
      lcbEntry141 = r.readLong();

      fcEntry142 = r.readLong();
      lcbEntry142 = r.readLong();

      fcEntry143 = r.readLong();
      lcbEntry143 = r.readLong();

      fcEntry144 = r.readLong();
      lcbEntry144 = r.readLong();

      r.readLong();
      r.readLong();

      fcEntry146 = r.readLong();
      lcbEntry146 = r.readLong();

      fcEntry147 = r.readLong();
      lcbEntry147 = r.readLong();

      fcEntry148 = r.readLong();
      lcbEntry148 = r.readLong();

      fcEntry149 = r.readLong();
      lcbEntry149 = r.readLong();

      fcEntry150 = r.readLong();
      lcbEntry150 = r.readLong();

      fcEntry151 = r.readLong();
      lcbEntry151 = r.readLong();

      fcEntry152 = r.readLong();
      lcbEntry152 = r.readLong();

      fcEntry153 = r.readLong();
      lcbEntry153 = r.readLong();

      fcEntry154 = r.readLong();
      lcbEntry154 = r.readLong();

      fcEntry155 = r.readLong();
      lcbEntry155 = r.readLong();

      fcEntry156 = r.readLong();
      lcbEntry156 = r.readLong();

      fcEntry157 = r.readLong();
      lcbEntry157 = r.readLong();

      fcEntry158 = r.readLong();
      lcbEntry158 = r.readLong();

      fcEntry159 = r.readLong();
      lcbEntry159 = r.readLong();

      fcEntry160 = r.readLong();
      lcbEntry160 = r.readLong();

      fcEntry161 = r.readLong();
      lcbEntry161 = r.readLong();

      fcEntry162 = r.readLong();
      lcbEntry162 = r.readLong();

      fcEntry163 = r.readLong();
      lcbEntry163 = r.readLong();

    }

    // For nFib 0x112 (274) or higher this block reads slots 164 to 182, 19 pairs, with 171 to 173
    // and 178 to 180 dropped.
    if (nFib >= 0x112) {
      fcEntry164 = r.readLong();
      lcbEntry164 = r.readLong();

      fcEntry165 = r.readLong();
      lcbEntry165 = r.readLong();

      fcEntry166 = r.readLong();
      lcbEntry166 = r.readLong();

      fcEntry167 = r.readLong();
      lcbEntry167 = r.readLong();

      fcEntry168 = r.readLong();
      lcbEntry168 = r.readLong();

      fcEntry169 = r.readLong();
      lcbEntry169 = r.readLong();

      fcEntry170 = r.readLong();
      lcbEntry170 = r.readLong();

      // Slots 171 to 173, read and dropped.
      r.readLong();
      r.readLong();

      r.readLong();
      r.readLong();

      r.readLong();
      r.readLong();

      fcEntry174 = r.readLong();
      lcbEntry174 = r.readLong();

      fcEntry175 = r.readLong();
      lcbEntry175 = r.readLong();

      fcEntry176 = r.readLong();
      lcbEntry176 = r.readLong();

      fcEntry177 = r.readLong();
      lcbEntry177 = r.readLong();

      // Slots 178 to 180, read and dropped.
      r.readLong();
      r.readLong();

      r.readLong();
      r.readLong();

      r.readLong();
      r.readLong();

      fcEntry181 = r.readLong();
      lcbEntry181 = r.readLong();

      fcEntry182 = r.readLong();
      lcbEntry182 = r.readLong();
    }

    // Read right after the last block that nFib allowed, so its position moves with nFib. With
    // nFib 0xD9 it follows slot 107; with 0x112 or higher it follows slot 182.
    trailerFlag = r.readChar();

    // Zero ends the header. Nonzero reads two more values, the first widened from char into
    // trailerInt, so both lie in 0 to 65535.
    if (trailerFlag != 0) {
      trailerInt = r.readChar();
      trailerChar = r.readChar();
    }

    // Must stay last, since it copies values the reads above have just filled.
    setNamedFields();
  }

  /**
   * Copies raw values into the named fields and reads nothing from the stream. Each (int) cast
   * keeps only the low 32 bits of the long, so a length of 0x100000005 becomes 5.
   */
  private void setNamedFields() {
    // flagBit9 is mask 0x0200 of the first flags value.
    usesTable1 = flagBit9;
    // 0 unless trailerFlag was nonzero.
    nFibNew = trailerInt;
    // the text counts are those of the FibRgLw block; the reserved base fields are not counts
    ccpText = secondHeaderInt;
    // Example: header values 1000, 50, 20, 7 and 3 in secondHeaderInt through sixthHeaderInt give
    // ccpText 1000, ccpFtn 50, ccpHdd 20, ccpAtn 7 and ccpEdn 3.
    ccpFtn = thirdHeaderInt;
    ccpHdd = fourthHeaderInt;
    ccpAtn = fifthHeaderInt;
    ccpEdn = sixthHeaderInt;
    mainLength = ccpText;
    footnoteLength = ccpFtn;
    headerLength = ccpHdd;
    commentLength = ccpAtn;
    endnoteLength = ccpEdn;
    textboxLength = ccpText;
    // mainTextLength is the only named field taken from seventhHeaderInt.
    mainTextLength = seventhHeaderInt;
    // the header stories follow the main text and the footnotes
    plcfBaseOffset = ccpText;
    // With ccpText 1000 and ccpFtn 50 these become 1000 and 50; they are counts copied from the
    // header, not slot offsets.
    plcfBaseDelta = ccpFtn;
    // section descriptors, header story table, character and paragraph property pages
    fieldPlexOffset = (int) fcEntry6;
    fieldPlexLength = (int) lcbEntry6;
    // Slots 11 and 13 feed plcf and sectorTable; slot 12 between them is the page table, which
    // gets no named field here.
    plcfOffset = (int) fcEntry11;
    plcfSize = (int) lcbEntry11;
    sectorTableOffset = (int) fcEntry13;
    sectorTableSize = (int) lcbEntry13;
    // font table, bookmark names and the bookmark first and last tables
    listBlockTableOffset = (int) fcEntry15;
    // Slot 15; slots 16 to 20 are read by the constructor but get no named field.
    listBlockTableLength = (int) lcbEntry15;
    listNamesOffset = (int) fcEntry21;
    listNamesLength = (int) lcbEntry21;
    // Slots 22 and 23 sit right after listNames at slot 21.
    headerPlexOffset = (int) fcEntry22;
    headerPlexLength = (int) lcbEntry22;
    headerTextPlexOffset = (int) fcEntry23;
    headerTextPlexLength = (int) lcbEntry23;
    // document properties, piece table
    fibInfoOffset = (int) fcEntry31;
    // fibInfo takes slot 31, stylesTable slot 32 and the clx pair slot 33, although the lines here
    // list them out of slot order.
    fibInfoLength = (int) lcbEntry31;
    fcClx = fcEntry33;
    lcbClx = lcbEntry33;
    // associated strings, shape anchors of the main and header stories
    stylesTableOffset = (int) fcEntry32;
    stylesTableLength = (int) lcbEntry32;
    // Slots 40 and 41, read in the 0xC1 block right after the dropped slots 38 and 39.
    footnoteRefOffset = (int) fcEntry40;
    footnoteRefLength = (int) lcbEntry40;
    footnoteTextOffset = (int) fcEntry41;
    footnoteTextLength = (int) lcbEntry41;
    // footnote and endnote references
    commentPlexOffset = (int) fcEntry2;
    // commentPlex comes from slot 2. Line order in this method does not matter, since each line
    // only reads fields the constructor has already filled.
    commentPlexLength = (int) lcbEntry2;
    annotationPlexOffset = (int) fcEntry46;
    annotationPlexLength = (int) lcbEntry46;
    // drawings, text box break tables, list definitions and overrides, list names
    drawingOffset = (int) fcEntry50;
    // Slot 50 follows the dropped slot 49.
    drawingSize = (int) lcbEntry50;
    endnotePlexOffset = (int) fcEntry75;
    endnotePlexLength = (int) lcbEntry75;
    // Slots 75 and 76; the table pairs below take slots 73 and 74, just before them.
    endnoteTextPlexOffset = (int) fcEntry76;
    endnoteTextPlexLength = (int) lcbEntry76;
    tableRowOffset = (int) fcEntry73;
    tableRowSize = (int) lcbEntry73;
    tableDefinitionOffset = (int) fcEntry74;
    tableDefinitionSize = (int) lcbEntry74;
    // Slot 91, one before the last slot of the 0xC1 block.
    listOverrideOffset = (int) fcEntry91;
    listOverrideLength = (int) lcbEntry91;
  }
}

/*
 * Parses 512-byte sectors of the data stream. Each sector's last byte counts its entries. The
 * sector starts with count plus one four-byte ids, then holds one byte per entry that points at a
 * length-prefixed name. readSectors finds the page table through the FileInformationBlock and
 * builds one ChainedSector per page number. It shares one scratch buffer because the constructor
 * copies everything it keeps.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;
import com.renririx.structuredstorage.reader.StreamReader;
import com.renririx.util.ByteUtils;

public class ChainedSector extends SectorChain {

  public ToggleFlagRecord[] entries;

  public byte[] nameLengths;

  public ChainedSector(StreamReader dataReader, int offset, byte[] sector) {
    this.mode = Mode.NORMAL;

    dataReader.read(sector, 0, 512, offset);

    this.sectorCount = sector[511];
    // The count is a signed byte, so negatives and 102 to 127 are rejected: ids and position bytes
    // need (n+1)*4+n bytes, and n=101 gives 509.
    if (this.sectorCount < 0 || (this.sectorCount + 1) * 4 + this.sectorCount > 512)
      throw new IllegalArgumentException("Invalid sector entry count: " + this.sectorCount);
    this.sectorIds = new int[this.sectorCount + 1];

    for (int s = 0, pos = 0; s < this.sectorIds.length; s++, pos += 4)
      this.sectorIds[s] = ByteUtils.readInt(sector, pos);

    this.nameLengths = new byte[this.sectorCount];
    this.entries = new ToggleFlagRecord[this.sectorCount];

    int nameOffset = this.sectorIds.length * 4;

    for (int n = 0; n < this.nameLengths.length; n++) {
      byte[] w = new byte[2];
      w[0] = sector[nameOffset];
      w[1] = (byte) 0;

      // position of the entry in 2-byte units; zero means the entry has no data
      char len = ByteUtils.readChar(w, 0);
      this.nameLengths[n] = sector[nameOffset++];

      if (len != 0) {
        // The byte at the position is read signed and gives the name length, and the name starts
        // right after it. For example, a position value of 10 puts the length byte at 20 and the
        // name at 21.
        int nameLength = sector[len * 2];
        if (nameLength < 0 || len * 2 + 1 + nameLength > 512)
          throw new IllegalArgumentException("Invalid sector entry length: " + nameLength);
        byte[] name = new byte[nameLength];
        System.arraycopy(sector, len * 2 + 1, name, 0, name.length);
        this.entries[n] = new ToggleFlagRecord(name);
      } else {
        this.entries[n] = new ToggleFlagRecord();
      }
    }
  }

  public static ArrayList readSectors(FileInformationBlock fib, StreamReader dataReader, StreamReader tableReader) {
    byte[] sector = new byte[512];
    ArrayList chains = new ArrayList();

    if (fib.lcbPageTable < 0 || fib.lcbPageTable > Integer.MAX_VALUE
        || fib.fcPageTable < 0 || fib.fcPageTable > Integer.MAX_VALUE)
      throw new IllegalArgumentException("Invalid page table location");

    byte[] table = new byte[(int) fib.lcbPageTable];
    tableReader.read(table, 0, table.length, (int) fib.fcPageTable);

    // the page numbers follow the leading 4-byte values of the table
    int sectorCount = ((int) fib.lcbPageTable - 4) / 8 + 1, i = sectorCount * 4;

    // With n page numbers the table holds n+1 leading values, 8n+4 bytes in all. lcbPageTable 28
    // gives 4 leading values and i=16, so pages are read at 16, 20 and 24. Below 8 bytes the list
    // stays empty.
    while (true) {
      if (i >= 0 && i <= table.length - 4) {
        int pageNumber = ByteUtils.readInt(table, i);
        if (pageNumber < 0 || pageNumber > Integer.MAX_VALUE / 512)
          throw new IllegalArgumentException("Invalid page number: " + pageNumber);
        int sectorOffset = pageNumber * 512;
        chains.add(new ChainedSector(dataReader, sectorOffset, sector));
        i += 4;
        continue;
      }
      break;
    }

    return chains;
  }

}

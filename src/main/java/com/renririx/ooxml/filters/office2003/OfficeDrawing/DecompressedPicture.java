package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

/**
     * Information about an image
     *
     *
     */
    public class DecompressedPicture extends ShapeRecord2 {

        public byte[] header; // 16 bytes
        public byte[] reserved; // 16 bytes, read when the picture has a second id
        public int uncompressedSize; // The size of the raw picture data after decompression.
        public Rectangle bounds; // The rectangle bounds of the picture.
        public Point origin; // The location of the 0,0 origin.
        public int dataSize; // Number of bytes in data
        public int compressionType; // 0 means the data is deflate-compressed
        public boolean compressed;
        public byte[] data; // The stored data; inflated when compressionType is 0.

        public DecompressedPicture(LittleEndianReader reader, Long location,
                                   Long sizeLong, Long typeLong, Long instanceLong) {
            super(reader, location, sizeLong, typeLong, instanceLong);
            this.header = stream.readBytes(16);
            // an odd instance (0x3D5, 0x217, 0x543) has a second 16-byte id
            this.reserved = (this.instance & 1) == 1 ? stream.readBytes(16) : new byte[16];
            this.uncompressedSize = stream.readInt();
            this.bounds = new Rectangle(stream.readInt(), stream.readInt(),
                                        stream.readInt(), stream.readInt());
            this.origin = new Point(stream.readInt(), stream.readInt());
            this.dataSize = stream.readInt();
            // one byte each: the compression (0 deflate) and the filter
            this.compressionType = stream.readUnsignedByte();
            this.compressed = ByteUtils.toBoolean(stream.readUnsignedByte());
            int dataLen = Math.max(0, this.dataSize);
            long headerLen = (this.instance & 1) == 1 ? 66 : 50;
            if (dataLen > this.bodySize - headerLen) {
                dataLen = (int)Math.max(0L, this.bodySize - headerLen);
            }
            this.data = stream.readBytes(dataLen);

        }

        public final byte[] buildWmfData(int width, int height) {
            int x0 = width * 4 / 3;
            int y0 = height * 4 / 3;

            byte[] placeableHeader = new byte[]
                                     {(byte)( 0xD7), (byte)0xCD, (byte)0xC6, (byte)0x9A, // magic number
                                     (byte)0x00, (byte)0x00, // handle; value is irrelevant
                                     (byte)0x00, (byte)0x00, // x-coordinate of top-left corner; value is irrelevant
                                     (byte)0x00, (byte)0x00, // y-coordinate of top-left corner; value is irrelevant
                                     ByteUtils.lowByte(x0), ByteUtils.highByte(x0), // x-coordinate of bottom-right corner
                                     ByteUtils.lowByte(y0), ByteUtils.highByte(y0), // y-coordinate of bottom-right corner
                                     (byte)0x60, (byte)0x00, // units per inch (96)
                                     (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, // reserved
                                     (byte)0x00, (byte)0x00, // checksum, filled in by writeChecksum
                                     };
            writeChecksum(placeableHeader);
            if (compressionType == 0x00) {
                // The last two bytes of the stored data are left out of the inflater input.
                int compressedLen = data.length - 2;
                int uncompressedLen = Math.max(0, uncompressedSize);
                InflaterInputStream iis = new InflaterInputStream(new
                    ByteArrayInputStream(data, 0, compressedLen));
                ByteArrayOutputStream wmfData = new ByteArrayOutputStream();
                wmfData.write(placeableHeader, 0, 22);
                int numRead = 0;
                try {
                    final int BLOCK_SIZE = 1000;
                    byte[] block = new byte[BLOCK_SIZE];
                    while (numRead < uncompressedLen) {
                        int readAmount = BLOCK_SIZE;
                        if (numRead + BLOCK_SIZE > uncompressedLen) {
                            readAmount = uncompressedLen - numRead;
                        }
                        int iisRead = iis.read(block, 0, readAmount);
                        if (iisRead < 0) {
                            break;
                        }
                        wmfData.write(block, 0, iisRead);
                        numRead += iisRead;
                    }
                } catch (IOException e) {
                    return null;
                } finally {
                    try {
                        iis.close();
                    } catch (IOException e) {
                    }
                }
                return wmfData.toByteArray();
            } else {
                // Otherwise the stored data is returned unchanged.
                return data;
            }
        }

        /**
         * XORs the first ten 16-bit words of the header and stores the
         * result in bytes 20 and 21.
         */
        private void writeChecksum(byte[] wmfData) {
            short checksum = 0;
            for (int i = 0; i < 20; i += 2) {
                checksum ^= ByteUtils.readShort(new byte[] {wmfData[i], wmfData[i + 1]}, 0);
            }
            wmfData[20] = (byte)(checksum & 0x00FF);
            wmfData[21] = (byte)((checksum & 0xFF00) >> 8);
        }

        public boolean isDrawable() {
            byte[] newdata = inflateData();
            byte wmfRecordType = newdata[2];
            return (wmfRecordType != (byte)0x09);
        }

        public byte[] inflateData() {
            if (compressionType == 0x00) {
                // The last two bytes of the stored data are left out of the inflater input.
                int compressedLen = data.length - 2;
                int uncompressedLen = Math.max(0, uncompressedSize);
                InflaterInputStream iis = new InflaterInputStream(new
                    ByteArrayInputStream(data, 0, compressedLen));
                ByteArrayOutputStream wmfData = new ByteArrayOutputStream();
                int numRead = 0;
                try {
                    final int BLOCK_SIZE = 1000;
                    byte[] block = new byte[BLOCK_SIZE];
                    while (numRead < uncompressedLen) {
                        int readAmount = BLOCK_SIZE;
                        if (numRead + BLOCK_SIZE > uncompressedLen) {
                            readAmount = uncompressedLen - numRead;
                        }
                        int iisRead = iis.read(block, 0, readAmount);
                        if (iisRead < 0) {
                            break;
                        }
                        wmfData.write(block, 0, iisRead);
                        numRead += iisRead;
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        iis.close();
                    } catch (IOException e) {
                    }
                }
                return wmfData.toByteArray();
            } else {
                // Otherwise the stored data is returned unchanged.
                return data;
            }
        }

    }

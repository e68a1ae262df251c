/*
 * Converts byte streams to and from a framed format whose leading bytes form a header that decides
 * how the rest of the stream is handled. On the write side, EncodingOutputStream feeds bytes to a
 * StreamHeader until the header is complete. It then rebinds its target through checksum, scramble
 * and unpack layers, so later bytes pass through them, and closing flushes those layers and
 * compares checksums. On the read side, StreamReader and DecodingInputStream parse the header the
 * same way and wrap the source with gzip, scramble and checksum input layers. pack and packNamed
 * run the write side over a whole array, and the scramble layers share one lazily built static
 * table.
 */
package valritor.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import valritor.logging.jiLogManager;
import valritor.zip.ZipArchive;

public class StreamCodec {
    /**
     * Encodes a whole array with no name, so zipMode forces header mode 2: the body is scrambled
     * and the header length comes from its first four bytes.
     */
    public final static byte[] pack(byte[] buffer, CodecSettings c,
                                    String logLabel) throws PackException {
        return encode(buffer, null, true, c, logLabel);
    }
    /**
     * A name ending in .jar or .zip forces header mode 1 with flag byte 2, which neither scrambles
     * nor unpacks. Any other name, or null, leaves mode and flags to be read from the header bytes
     * themselves.
     */
    public final static byte[] packNamed(byte[] b, String name, CodecSettings c,
                                         String logLabel) throws PackException {
        return encode(b, name, false, c, logLabel);
    }
    /**
     * The name doubles as the label used in corruption messages. Header bytes are consumed by the
     * parser, so only the body, after the chosen layers, ends up in the returned array.
     */
    private final static byte[] encode(byte[] b, String name, boolean zipMode, CodecSettings c,
                                       String logLabel) throws PackException {
        // MAX_SIZE is only an initial capacity for bos and, as bufSize, for the buffers inside the
        // unpack and scramble layers. Each of these grows past it, so larger inputs still pack.
        final int MAX_SIZE = 100 * 1024;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(MAX_SIZE);
        EncodingOutputStream pos = new EncodingOutputStream(bos,name,name,MAX_SIZE,zipMode);
        try {
            pos.write(b);
            // close is what makes the buffering layers emit their output and what runs the
            // checksum comparison, so the returned array is incomplete without it. A mismatch
            // arrives as the IOException caught below.
            pos.close();
        } catch (IOException x) {
            // The failure is logged under logLabel and replaced by a PackException that carries no
            // message.
            jiLogManager.logText(logLabel, x.getMessage());
            throw new PackException();
        }
        // A null settings object skips reporting. Otherwise crc receives the header's
        // compressedSize field and size its originalSize field; both are -1 if the input ended
        // before the header length was reached.
        if (c != null) {
            c.crc = pos.getCrc();
            c.size = pos.getSize();
        }
        return bos.toByteArray();
    }
    /**
     * Built once by buildTable and then read by every ScrambleBuffer. Entry x holds 255 - x, the
     * bitwise complement, so 0x00 maps to 0xFF and 0x10 to 0xEF, and applying the table twice
     * gives back the original byte.
     */
    private static byte[] reverseTable = null;
    private static final void buildTable() {
        if (reverseTable == null) {
            byte[] table = new byte[256];
            for (int x = 0; x < 256; x++) {
                table[x] = (byte)(255 - x);
            }
            // The field is assigned only after all 256 entries are filled.
            reverseTable = table;
        }
    }
    /**
     * Scramble code calls this before each use of getTable, which returns null until the table has
     * been built.
     */
    static void init() {
        buildTable();
    }
    static byte[] getTable() {
        return reverseTable;
    }
    /**
     * UnpackOutputStream calls this with debugMode true, so an IOException from gunzipping ends
     * its close instead of passing the bytes through.
     */
    static byte[] unpack(byte[] b, boolean debugMode) throws IOException {
        return tryDecompress(b,debugMode);
    }
    /**
     * Input that ZipArchive.gunzipTo rejects comes back unchanged, so uncompressed data passes through.
     * With debugMode only an IOException is rethrown; any other exception still falls back to the
     * raw bytes.
     */
    private static final byte[] tryDecompress(byte[] b, boolean debugMode) throws IOException {
        try {
            return ZipArchive.gunzipTo(b, null);
        } catch (Exception x) {
            if (debugMode && x instanceof IOException) {
                throw ((IOException)x);
            }
            // The stack trace still goes to standard error even though the caller gets the raw
            // bytes back.
            x.printStackTrace();
            return b;
        }
    }

    /**
     * Reads a header from source on the first decodeTo call and then copies the decoded body to a
     * sink. The optional name fixes the header's mode and flags before parsing starts.
     */
    public static class StreamReader {
        private InputStream source;
        private StreamHeader header;
        private String name;
        public StreamReader(InputStream in) {
            header = null;
            source = in;
            name = null;
        }
        public StreamReader(InputStream in, String name) {
            this(in);
            this.name = name;
        }

        private void readHeader() throws IOException {
            if (header == null) {
                int b;
                boolean headerDone;
                int mode = -1;
                int flags = -1;
                // A .jar or .zip name forces mode 1 with flags 2, which neither scrambles nor
                // gunzips. Any other name forces mode 4 with flags 1, so the header halves are
                // swapped and the body is gunzipped. Without a name both stay -1 and are read from
                // the header.
                if (name != null) {
                    if (name.endsWith(".jar") || name.endsWith(".zip")) {
                        flags = 2;
                        mode = 1;
                    } else {
                        mode = 4;
                        flags = 1;
                    }
                }
                header = new StreamHeader(mode, flags);
                // Reads one byte per call until feedByte reports the header complete, so source is
                // left exactly at the first body byte.
                do {
                    b = source.read();
                    headerDone = header.feedByte(b);
                } while (headerDone == false);
            }
        }
        /**
         * b is both the scrambler's initial capacity and the copy chunk size. The layers run
         * source, checksum, gzip, scramble, so the checksum sums the stored bytes after the
         * header, before any decoding.
         */
        public boolean decodeTo(OutputStream out, int b) throws IOException {
            readHeader();
            ChecksumInputStream cin = new ChecksumInputStream(source);
            InputStream in = cin;
            if (header.isGzipped()) {
                in = new GZIPInputStream(in);
            }
            if (header.isScrambled()) {
                in = new ScrambleInputStream(in, b);
            }
            // A b of 0 makes every read return 0, so nothing is copied; a negative b fails with an
            // exception.
            byte[] buff = new byte[b];
            int read = 0;
            // The loop stops at the first read that returns 0 or -1.
            while ((read = in.read(buff))>0) {
                out.write(buff,0,read);
            }
            // A header checksum of 0 turns the check off. Any other value, including the -1 kept
            // when the header is too short to hold a checksum, must equal the sum gathered by cin.
            if (header.checksum != 0) {
                if (cin.getChecksum() != header.checksum) {
                    throw new IOException("Corrupt file");
                }
            }
            // Every failure is reported by exception, so a normal return is always true.
            return true;
        }
    }
    /**
     * Parses the header lazily on the first read or getChecksum call. It then replaces the
     * protected in field with the decoding layers, so the inherited read methods pull data through
     * them.
     */
    public static class DecodingInputStream extends FilterInputStream {
        private boolean hasHeader;
        private int bufferSize;
        private StreamHeader header;
        private ChecksumInputStream checksum;
        private boolean headerRead;
        public DecodingInputStream(InputStream in, boolean hasHeader,
                                   int bufferSize) {
            super(in);
            header = null;
            headerRead = false;
            this.hasHeader = hasHeader;
            this.bufferSize = bufferSize;
        }
        public int read() throws IOException {
            readHeader();
            return super.read();
        }

        private boolean readHeader() throws IOException {
            if (!headerRead) {
                if (header == null) {
                    int forceCompression = -1;
                    // hasHeader forces mode 2, a scrambled body whose header length sits in the
                    // first four bytes; otherwise mode and flags come from the header bytes.
                    if (hasHeader) forceCompression = 2;
                    header = new StreamHeader(forceCompression,-1);
                }
                int next = 0;
                // End of input stops the loop with headerRead still false. Each later read repeats
                // the attempt and feeds bytes into the same partly filled header.
                while (!headerRead && next != -1) {
                    next = super.read();
                    if (next != -1) {
                        headerRead = header.feedByte(next);
                    }
                }
                if (headerRead) {
                    // Here gzip sits next to the source and the checksum layer is outermost, so
                    // any sum it gathers covers decoded bytes, the opposite of StreamReader's
                    // order.
                    if (header.isGzipped()) {
                        in = new GZIPInputStream(in);
                    }
                    if (header.isScrambled()) {
                        in = new ScrambleInputStream(in, bufferSize);
                    }
                    // Only a positive header checksum adds the counting layer; 0 and -1 leave it
                    // out.
                    if (header.checksum > 0) {
                        checksum = new ChecksumInputStream(in);
                        in = checksum;
                    }
                }
            }
            return headerRead;
        }
        public int read(byte[] buff, int off, int len) throws IOException {
            readHeader();
            return super.read(buff,off,len);
        }
        public void close() throws IOException {
            super.close();
        }
        /**
         * Returns the header's crc field, which is set only when the mode came from the header
         * bytes, and -1 while the header is incomplete. Calling it may consume header bytes from
         * the stream.
         */
        public int getChecksum() throws IOException {
            int chk = -1;
            if (readHeader()) {
                chk = header.crc;
            }
            return chk;
        }
    }
    /**
     * Strips the header from what it is given and forwards only the body, through layers chosen by
     * the header. Every byte goes through write(int), because FilterOutputStream's array writes
     * call it once per byte.
     */
    public static class EncodingOutputStream extends FilterOutputStream {
        private StreamHeader header;
        private boolean headerWritten;
        private ChecksumOutputStream checksumOut;
        private String name;
        private String label;
        private int bufSize;
        private boolean zipMode;
        public EncodingOutputStream(OutputStream out, String label,
                                    String name, int bufSize, boolean zipMode) {
            super(out);
            header = null;
            headerWritten = false;
            checksumOut = null;
            this.label = label;
            this.name = name;
            this.bufSize = bufSize;
            this.zipMode = zipMode;
        }
        /**
         * Defaults zipMode to false; the next constructor also defaults bufSize to 1024.
         */
        public EncodingOutputStream(OutputStream out, String label,
                                    String name, int bufSize) {
            this(out,label,name,bufSize,false);
        }
        public EncodingOutputStream(OutputStream out, String label,
                                    String name) {
            this(out,label,name,1024);
        }
        public void write(int b) throws IOException {
            if (header == null) {
                int forceCompression = -1;
                int forceEncryption = -1;
                // Archive names get the same forcing as in StreamReader: mode 1 with flags 2.
                // zipMode is checked only for other names; it forces mode 2 and leaves the flags
                // to the header.
                if (name != null && (name.endsWith(".jar") || name.endsWith(".zip"))) {
                    forceEncryption = 2;
                    forceCompression = 1;
                } else if (zipMode) {
                    forceCompression = 2;
                }
                header = new StreamHeader(forceCompression, forceEncryption);
            }
            if (!headerWritten) {
                // Header bytes stop at the parser and never reach out. Once the header is
                // complete, the layers are stacked so later bytes pass the checksum, then
                // scramble, then unpack, before reaching the original target.
                if (header.feedByte(b)) {
                    headerWritten = true;
                    if (header.isGzipped()) {
                        out = new UnpackOutputStream(out, bufSize);
                    }
                    if (header.isScrambled()) {
                        out = new ScrambleOutputStream(out, bufSize);
                    }
                    // Any checksum other than -1 attaches a counter, though close compares only
                    // when the header value is positive.
                    if (header.checksum != -1) {
                        checksumOut = new ChecksumOutputStream(out);
                        out = checksumOut;
                    }
                }
            } else super.write(b);
        }
        public void close() throws IOException {
            // Closing first makes the scramble and unpack layers emit their buffered data and
            // closes the target. The comparison then uses the sum gathered while writing.
            super.close();
            if (checksumOut != null && headerWritten && header.checksum > 0) {
                int checked = checksumOut.getChecksum();
                if (header.checksum != checked) {
                    String code;
                    // The code reflects the highest of mode bits 4, 2 and 1 that is set: mode 6
                    // gives #1, mode 3 gives #2, mode 1 gives #3 and mode 0 gives #4.
                    if ((header.mode & 4) == 4) {
                        code = "#1";
                    } else if ((header.mode & 2) == 2) {
                        code = "#2";
                    } else if ((header.mode & 1) == 1) {
                        code = "#3";
                    } else {
                        code = "#4";
                    }
                    throw new IOException(label+" is corrupted ("+code+"/"+header.checksum+"/"+checked+").");
                }
            }
        }
        /**
         * Both return header fields, which are meaningful only after the header was fully written.
         * getCrc gives compressedSize, not a computed checksum.
         */
        public final int getCrc() {
            return header.compressedSize;
        }
        public final int getSize() {
            return header.originalSize;
        }
    }
    /**
     * Incremental header parser, fed one byte at a time. After any swap, bytes 0-3 hold the header
     * length, 4 the version, 5 the flags, 6-9 and 10-13 the two sizes, 14-17 the checksum and
     * 18-21 the name length, all big-endian. When no mode is given, the name, a four-byte crc and
     * a mode byte follow.
     */
    private static class StreamHeader {
        int headerLength;
        byte versionByte;
        byte flagByte;
        int compressedSize;
        int originalSize;
        int checksum;
        int nameLength;
        String name;
        int crc;
        int extraLength;
        boolean explicitMode;
        int mode;
        int reserved;
        byte[] intBuf;
        byte[] buffer;
        int bytesSeen;
        boolean swapped;
        int pending;
        byte[] nameBytes;
        int nameIndex;
        /**
         * A mode other than -1 is fixed and skips the name-section parsing. Flags other than -1
         * override the flag byte that would otherwise be read from the header.
         */
        StreamHeader(int mode, int flags) {
            headerLength = -1;
            versionByte = (byte)127;
            flagByte = (byte)-1;
            compressedSize = -1;
            originalSize = -1;
            checksum = -1;
            nameLength = -1;
            name = null;
            crc = -1;
            extraLength = -1;
            explicitMode = false;
            this.mode = -1;
            reserved = 0;
            intBuf = new byte[4];
            bytesSeen = 0;
            swapped = false;
            pending = -1;
            nameBytes = null;
            nameIndex = 0;
            if (mode != -1) {
                this.mode = mode;
                explicitMode = true;
            }
            if (flags != -1) {
                flagByte = (byte)flags;
            }
        }
        /**
         * Mode bit 2 marks a scrambled body, so modes 2, 3, 6 and 7 qualify.
         */
        public boolean isScrambled() {
            return (mode & 2) == 2;
        }
        /**
         * Flag bit 1 marks gzip, and mode 0 with a zero flag byte does too. Flags forced to 2
         * therefore rule it out, while flags forced to 1 turn it on whatever the mode.
         */
        public boolean isGzipped() {
            return ((flagByte & 1) == 1) || (mode == 0 && flagByte == 0);
        }
        /**
         * Stores b at bytesSeen and returns true on the byte that brings the count to
         * headerLength, once the fixed fields are decoded. A bad header length or name length
         * throws IOException.
         */
        boolean feedByte(int b) throws IOException {
            if (buffer == null) {
                buffer = new byte[64];
            }
            // Growth happens only when the buffer is full and the header is known to be longer.
            // With headerLength 100, the 64-byte buffer becomes min(100, 128) = 100 bytes.
            if (bytesSeen >= buffer.length && headerLength > buffer.length) {
                byte[] temp = buffer;
                buffer = new byte[(int)Math.min((long)headerLength, 2L * temp.length)];
                System.arraycopy(temp,0,buffer,0,temp.length);
            }
            buffer[bytesSeen] = (byte)b;
            // With a known mode, the header length is read from bytes 0-3. For swapped modes this
            // happens on every call after the swap; for the others it happens once, when the
            // fourth byte arrives.
            if (mode != -1) {
                boolean step1 = false;
                if (mode == 0 || (mode & 4) == 4) {
                    if (needsSwap()) {
                        if (swapped) {
                            step1 = true;
                        }
                    }
                } else {
                    if (headerLength == -1 && bytesSeen >= 3) {
                        step1 = true;
                    }
                }
                if (step1) {
                    headerLength = readIntAt(buffer, 0);
                    // A length no larger than the bytes already seen is rejected. For a swapped
                    // mode given up front it must exceed 19; for an unswapped one it must exceed
                    // 3.
                    if (headerLength <= bytesSeen) {
                        throw new IOException("Corrupt header");
                    }
                    // A shorter header trims the buffer to exactly headerLength bytes.
                    if (headerLength < buffer.length) {
                        byte[] temp = buffer;
                        buffer = new byte[headerLength];
                        System.arraycopy(temp,0,buffer,0,headerLength);
                    }
                }
            }
            boolean headerDone = false;
            // Without a fixed mode, the mode byte comes after the name. The name section is
            // therefore parsed here first, and the header length waits until the mode byte is
            // stored.
            if (!explicitMode) {
                if (mode == -1 && bytesSeen > 20) {
                    // On the 22nd byte, bytes 18-21 give the name length.
                    if (bytesSeen == 21) {
                        nameLength = readIntAt(buffer, 18);
                        // The name must fit the 64-byte buffer after offset 22, so it can be at
                        // most 42 bytes; the buffer grows to hold the crc, the mode byte and
                        // the byte after it, which is stored before the header length is read.
                        if (nameLength > buffer.length - 22) {
                            throw new IOException("Corrupt header");
                        }
                        if (nameLength > buffer.length - 28) {
                            byte[] temp = buffer;
                            buffer = new byte[28 + nameLength];
                            System.arraycopy(temp,0,buffer,0,temp.length);
                        }
                    } else if (nameLength > 0 && 
                               name == null) {
                        // Name bytes are copied one per call as they arrive, then decoded with the
                        // platform default charset once nameLength of them are in.
                        if (nameBytes == null) {
                            nameBytes = new byte[nameLength];
                        }
                        nameBytes[nameIndex++] = (byte)b;
                        if (nameIndex == nameLength) {
                            name = new String(nameBytes);
                            nameBytes = null;
                        }
                    } else if (nameLength > -1 && 
                               bytesSeen == 25+nameLength) {
                        // With nameLength 5, the crc spans bytes 27-30 and is read when byte 30
                        // arrives; the mode byte follows at 31.
                        crc = readIntAt(buffer, 22+nameLength);
                    } else if (nameLength > -1 && 
                               bytesSeen == 26+nameLength) {
                        if (mode == -1) {
                            // Once mode is set, the outer guard stops further name-section
                            // parsing, and the swap and length logic take over on later bytes.
                            mode = buffer[26+nameLength];
                        }
                    }
                }
            }
            // Runs once, as soon as 19 bytes are stored in a swapping mode, so the fields in bytes
            // 0-17 are read in their restored order.
            if (bytesSeen > 17 && needsSwap() && !swapped) {
                swapHalves(buffer);
                swapped = true;
            }
            bytesSeen++;
            if (headerLength > 0) {
                // Decoding waits for the final byte. Flags forced in the constructor are kept, and
                // a header of 17 bytes or fewer has no checksum field, so checksum stays -1.
                if (bytesSeen == headerLength) {
                    versionByte = buffer[4];
                    if (flagByte == -1) {
                        flagByte = buffer[5];
                    }
                    compressedSize = readIntAt(buffer, 6);
                    originalSize   = readIntAt(buffer, 10);

                    if (headerLength > 17) {
                        checksum = readIntAt(buffer,14);
                        // In a fixed mode the name section was skipped, so the name length and
                        // name are read here from the finished buffer, bounded by its size.
                        if (nameLength == -1) {
                            nameLength = readIntAt(buffer,18);
                            if (nameLength > 0) {
                                if (nameLength > buffer.length - 22) {
                                    throw new IOException("Corrupt header");
                                }
                                nameBytes = new byte[nameLength];
                                for (int x = 0; x < nameLength; x++) {
                                    nameBytes[x] = buffer[22+x];
                                }
                                name = new String(nameBytes);
                                nameBytes = null;
                            }
                        }
                    }
                    headerDone = true;
                }
            }
            return headerDone;
        }
        /**
         * Mode 0, and any mode with bit 4 set, store the first 18 bytes as two exchanged 9-byte
         * halves; an unknown mode never swaps.
         */
        private boolean needsSwap() {
            if (mode != -1) {
                if (mode == 0) return true;
                if ((mode & 4) == 4) return true;
            }
            return false;
        }
        /**
         * Exchanges bytes 0-8 with bytes 9-17 in place and leaves the rest untouched.
         */
        private void swapHalves(byte[] buff) {
            byte[] temp1 = new byte[9];
            byte[] temp2 = new byte[9];
            System.arraycopy(buff,0,temp1,0,9);
            System.arraycopy(buff,9,temp2,0,9);
            System.arraycopy(temp2,0,buff,0,9);
            System.arraycopy(temp1,0,buff,9,9);
        }
        /**
         * Returns -1 when the buffer has fewer than offset + 4 bytes, so a trimmed buffer yields
         * -1 fields rather than an exception.
         */
        private int readIntAt(byte[] buff, int offset) {
            int val = -1;
            if (buff.length >= offset + 4) {
                intBuf[0] = buff[offset];
                intBuf[1] = buff[offset+1];
                intBuf[2] = buff[offset+2];
                intBuf[3] = buff[offset+3];
                val = bytesToInt(intBuf);
            }
            return val;
        }
        // Big-endian conversion of four bytes to an int
        private static final int bytesToInt(byte[] byteArray) {
            // For example, bytes 00 00 01 02 give 258.
            return ((byteArray[0] & 0xff) << 24) + ((byteArray[1] & 0xff) << 16)
                    + ((byteArray[2] & 0xff) << 8) + (byteArray[3] & 0xff);
        }
    }
    /**
     * Collects everything written and, on close, passes it to ZipArchive.gunzipTo through unpack with
     * debugMode on. An IOException from decoding reaches the caller; other failures write the
     * bytes unchanged.
     */
    private static class UnpackOutputStream extends FilterOutputStream {
        ByteArrayOutputStream bout;
        public UnpackOutputStream(OutputStream os, int bufSize) {
            super(os);
            bout = new ByteArrayOutputStream(bufSize);
        }
        public void write(int b) throws IOException {
            bout.write(b);
        }
        public void write(byte[] b) throws IOException {
            write(b,0,b.length);
        }
        public void write(byte[] b, int off, int len) throws IOException {
            bout.write(b,0,len);
        }
        public void close() throws IOException {
            // Decoding happens once, on the whole buffered body, and the result is written before
            // the target is flushed and closed.
            byte[] b = bout.toByteArray();
            b = StreamCodec.unpack(b,true);
            out.write(b);
            super.close();
        }
    }
    /**
     * Buffers the whole body and writes it scrambled only on close, so nothing reaches the target
     * before then.
     */
    private static class ScrambleOutputStream extends FilterOutputStream {
        private ScrambleBuffer scrambler;
        public ScrambleOutputStream(OutputStream os, int bufSize) {
            super(os);
            scrambler = new ScrambleBuffer(bufSize);
        }
        public void write(int b) throws IOException {
            ScrambleBuffer.feedByte(scrambler,b);
        }
        public void write(byte[] b) throws IOException {
            write(b,0,b.length);
        }
        public void write(byte[] b, int off, int len) throws IOException {
            ScrambleBuffer.feedBytes(scrambler, b, 0, len);
        }
        public void close() throws IOException {
            byte[] temp = ScrambleBuffer.finish(scrambler);
            out.write(temp);
            super.close();
        }
    }
    /**
     * The first read drains the underlying stream to its end and runs all of it through scramble.
     * Later reads serve the result from memory.
     */
    private static class ScrambleInputStream extends FilterInputStream {
        private ScrambleBuffer scrambler;
        private byte[] decoded;
        private int position;
        private byte[] chunk;
        protected ScrambleInputStream(InputStream in, int buffSize) {
            super(in);
            scrambler = new ScrambleBuffer(buffSize);
            decoded = null;
            position = 0;
            chunk = new byte[buffSize];
        }
        public int read(byte[] buff, int off, int len) throws IOException {
            // Argument checks follow the InputStream contract, and a zero length returns 0 without
            // draining the source.
            if (buff == null) {
                throw new NullPointerException();
            } else if (len < 0 || off < 0 || off+len > buff.length) {
                throw new ArrayIndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            if (decoded == null) {
                int dr = -1;
                while ((dr = in.read(chunk)) != -1) {
                    ScrambleBuffer.feedBytes(scrambler,chunk,0,dr);
                }
                decoded = ScrambleBuffer.finish(scrambler);
            }
            // Copies at most what remains: with 10 decoded bytes, position 8 and len 5, two bytes
            // are copied and the next call returns -1.
            if (position >= decoded.length) return -1;
            int avi = len;
            if (decoded.length-position < len) {
                avi = decoded.length-position;
            }
            System.arraycopy(decoded,position,buff,off,avi);
            position += avi;
            return avi;
        }
        /**
         * The single-byte path drains the source one byte at a time and returns each decoded byte
         * as 0-255, keeping -1 for the end.
         */
        public int read() throws IOException {
            if (decoded == null) {
                int dr = -1;
                while ((dr = super.read()) != -1) {
                    ScrambleBuffer.feedByte(scrambler,dr);
                }
                decoded = ScrambleBuffer.finish(scrambler);
            }
            if (position >= decoded.length) return -1;
            return decoded[position++] & 0xff;
        }
    }
    private static class ScrambleBuffer {
        private ByteArrayOutputStream buffer;
        ScrambleBuffer(int buffSize) {
            this.buffer = new ByteArrayOutputStream(buffSize);
        }
        private final void writeByte(int b) {
            buffer.write(b);
        }
        private final void writeBytes(byte[] b, int off, int len) {
            buffer.write(b,off,len);
        }
        /**
         * toByteArray gives scramble a fresh copy, which scramble rewrites in place, so the
         * collected bytes stay as written.
         */
        private final byte[] getScrambled() {
            return scramble(buffer.toByteArray(),0);
        }
        // Exchanges nibbles within each byte pair, then reverses the order and maps each byte through the inverted table
        private static final byte[] scramble(byte[] b, int offset) {
            int length = b.length - offset;
            byte[] result = new byte[length];
            // Example: 0x12, 0x34 become 0x24, 0x13 after the nibble step, and reversing and
            // complementing then gives 0xEC, 0xDB. A final unpaired byte skips the nibble step.
            for (int x = 0; x < length; x += 2) {
                if (x + 1 < length) {
                    int first = b[x+offset] & 0xff;
                    int second = b[x+1+offset] & 0xff;
                    int firstLow = first & 0xf;
                    int firstHigh = (first & 0xf0) >>> 4;
                    int secondLow = second & 0xf;
                    int secondHigh = (second & 0xf0) >>> 4;
                    b[x+offset] = (byte)(secondLow + (firstLow << 4));
                    b[x+1+offset] = (byte)(secondHigh + (firstHigh << 4));
                }
            }
            // Builds the table on first use, so getTable below does not return null.
            StreamCodec.init();
            for (int x = 0; x < length; x++) {
                result[length - x - 1] = StreamCodec.getTable()[b[x+offset] & 0xff];
            }
            return result;
        }
        static void feedByte(ScrambleBuffer sb, int b) {
            sb.writeByte(b);
        }
        static void feedBytes(ScrambleBuffer sb, byte[] b, int off, int len) {
            sb.writeBytes(b,off,len);
        }
        static byte[] finish(ScrambleBuffer sb) {
            return  sb.getScrambled();
        }
    }
    /**
     * Adds each byte read, as a signed value, into an int that wraps on overflow; for example,
     * bytes 0x01 and 0xFF sum to 0.
     */
    private static class ChecksumInputStream extends FilterInputStream {
        private int checksum = 0;
        protected ChecksumInputStream(InputStream in) {
            super(in);
        }
        /**
         * Sending the one-argument read through the three-argument one keeps every array read
         * counted.
         */
        public int read(byte[] b) throws IOException {
            return read(b,0,b.length);
        }
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b,off,len);
            for (int x = 0; x < read; x++) {
                checksum += b[x+off];
            }
            return read;
        }
        public int read() throws IOException {
            int b = super.read();
            // The byte cast makes a read of 255 add -1, matching the signed array path.
            if (b != -1) checksum += (byte)b;
            return b;
        }
        public final int getChecksum() {
            return checksum;
        }
    }
    /**
     * Sums each byte written as a signed value, in the same way as ChecksumInputStream, wrapping
     * on int overflow.
     */
    private static class ChecksumOutputStream extends FilterOutputStream {
        private int checksum = 0;
        public ChecksumOutputStream(OutputStream out) {
            super(out);
        }
        public void write(int b) throws IOException {
            checksum += (byte)b;
            super.write(b);
        }
        public void write(byte[] b) throws IOException {
            write(b,0,b.length);
        }
        public void write(byte[] b, int off, int len) throws IOException {
            for (int x = 0; x < len; x++) {
                checksum += b[x+off];
            }
            super.write(b,off,len);
        }
        public final int getChecksum() {
            return checksum;
        }
    }
}

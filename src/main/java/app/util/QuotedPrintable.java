package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * QuotedPrintable implements a subset of the MIME and email quoted printable
 * specs: streams for encoding and decoding, plus helpers working on
 * UTF-8 strings.
 */
public class QuotedPrintable {

    /**
     * put takes a block or a single byte; every write of a CodecOutputStream goes to
     * one of them.
     */
    private abstract static interface ByteSink {
        public void put( byte[] buf, int offset, int len ) throws IOException;
        public void put( int b ) throws IOException;
    }

    public static CodecOutputStream newDecodingStream( OutputStream o,
        String encoding) {

        // With header set, HeaderDecoder reads '_' as a space and does not use the encoding
        // argument.
        return new CodecOutputStream( o, encoding, false, -1, true);
    }


    public static CodecOutputStream newDecodingStreamWithFlag( OutputStream o, boolean strict,
        String encoding)
    {
        // This is body decoding, with the strict flag handed on to the hex converter.
        return new CodecOutputStream( o, encoding, /*encode=*/false,
                /*defaultLineLength=*/-1, /*header=*/false, strict);
    }

    public static CodecOutputStream newPlainDecodingStream( OutputStream o,
        String encoding) {

        return newStream(o, encoding, false, -1);
    }

    public static CodecOutputStream newEncodingStream(
        OutputStream o, int lineLength )
    {
        // A lineLength of -1 turns soft line breaks off.
        return newStream(o, null, true, lineLength);
    }

    private static CodecOutputStream newStream(
            OutputStream os, String encoding, boolean encode,
            int lineLength )
    {        
        return new CodecOutputStream(os, encoding, encode, lineLength, false);
    }


    // /////////////////////////////////////////////////////////////////////////

    /**
     * QP encode a <b>UTF-8</b> string (yes, these methods will only support UTF-8
     * <b>ONLY</b>.
     *
     * @param buf 		The <b>UTF-8</b> string to encode.
     * @return  		The encoded <b>ASCII</b> String.
     * @throws IOException 	Throws if encoding is not recognized.
     **/
    public final static String encodeQuotedPrintable(String buf)
        throws IOException {

        ByteArrayOutputStream o2 = new ByteArrayOutputStream();

        // With -1 there are no soft breaks, each LF becomes CRLF and CRs are dropped. The encoder
        // writes straight into o2, so nothing needs flushing before toByteArray.
        CodecOutputStream oe = QuotedPrintable.newEncodingStream(o2, -1);

        oe.write(buf.getBytes("utf-8"));  // To byte[]

        byte[] buffer = o2.toByteArray();

        // The encoded output is ASCII only, so reading it as UTF-8 gives the same characters.
        String out = new String(buffer, "utf-8");

        return out;
    }
    // /////////////////////////////////////////////////////////////////////////


    public final static String encodeQuotedPrintableHeader(String buf)
        throws IOException {

        ByteArrayOutputStream o2 = new ByteArrayOutputStream();
        CodecOutputStream oe = newEncodingStream(o2, -1);
        // Header mode can only be set after construction, because asking the constructor for a
        // header encoder throws. In this mode CR and LF are escaped as "=0D" and "=0A" instead of
        // becoming line breaks.
        oe.setHeaderMode(true);

        oe.write(buf.getBytes("utf-8"));

        byte[] buffer = o2.toByteArray();

        String out = new String(buffer, "utf-8");

        return out;
    }

    // /////////////////////////////////////////////////////////////////////////

    /**
     * QP decode a <b>UTF-8</b> string (yes, these methods will only support UTF-8
     * <b>ONLY</b>.
     *
     * @param buf 		The <b>UTF-8</b> string to decode.
     * @return  		The decoded String.
     * @throws IOException 	Throws if encoding is not recognized.
     **/
    public final static String decodeQuotedPrintable(String buf)
        throws IOException {

        ByteArrayOutputStream o2 = new ByteArrayOutputStream();

        CodecOutputStream os = QuotedPrintable.newPlainDecodingStream(o2, "utf-8");

        os.write(buf.getBytes("utf-8"));  // To byte[]

        byte[] buffer = o2.toByteArray();

        String out = new String(buffer, "utf-8");

        return out;
    }


    // /////////////////////////////////////////////////////////////////////////
    // CodecOUtputStream
    // /////////////////////////////////////////////////////////////////////////

    public static class CodecOutputStream extends PassThroughOutputStream {

        private ByteSink sink; // QpEncoder or QpDecoder.

        private boolean encode; // true or encoding; false for decoding.

        private boolean headerMode = false;

        CodecOutputStream(OutputStream os, String charset, boolean encode_,
                int lineLength, boolean header) {
            this(os, charset, encode_, lineLength, header, false);
        }

        CodecOutputStream( OutputStream os, String charset, boolean encode_,
                int lineLength, boolean header,
                final boolean strict ) {
            super(os);

            encode = encode_;

            if (encode) {
                if (header) {
                    throw
                        new IllegalArgumentException(
                            "Q encoding encoder not yet supported");
                } else {
                    sink = new QpEncoder(os, lineLength);
                }
            } else {
                if (header) {
                    sink = new HeaderDecoder(os, charset);
                } else {
                    sink = new QpDecoder( os,/*strict*/strict,
                            /*headerDecode*/ charset );
                }
            }

            passThrough = false;
        }

        public void setHeaderMode( boolean b ) {
            headerMode = b;
        }

        static boolean isHeaderMode(CodecOutputStream os) {
            return os.headerMode;
        }

        public void write(byte[] data, int off, int len) throws IOException {

            if( passThrough ) {
                out.write(data, off, len);                
            } else if( encode ) {
                sink.put(data, off, len);
            } else {
                sink.put(data, off, len);
            }

        }

        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        public void write(int b) throws IOException {
            if( passThrough ) {
                super.write(b);
            } else if( encode ) {
                sink.put(b);
            } else {
                sink.put(b);
            }
        }


        private class QpEncoder implements ByteSink {
            
            public final char[] hexDigits = {
	    //	0    1    2    3    4    5    6    7
		'0', '1', '2', '3', '4', '5', '6', '7',
	    //	8    9    A    B    C    D    E    F
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

            private int maxLineLength = 76;
    
            private int lineLength = 0;
    
            private int lastByte;

            private OutputStream out;

            QpEncoder(OutputStream out, int maxLineLength) {
                this.out = out;
                this.maxLineLength = maxLineLength;
            }

            public void put(int c) throws IOException {
                encodeByte(c);
            }

            public void encodeByte(int cint) throws IOException {

                // The byte is signed, so values 128 to 255 are negative and fail every range test
                // below; they are always escaped. For example, 0xC3 becomes "=C3".
                byte c = toByte(cint);

                // '=' (61) sits outside both plain ranges, so it is always escaped, as "=3D".
                if (
                    (c >= 33 && c <= 60)
                    || (c >= 62 && c <= 126)
                    || (c == 9 || c == 32) // tab, space
                    )
                {
                    // printable chars except '=', plus tab and space

                    // soft break if needed
                    if (maxLineLength != -1
                        && lineLength >= (maxLineLength - 1)) {

                        // With the default of 76, a plain byte that would land in column 76 starts
                        // a new line instead, leaving room for the soft break's '='. A
                        // maxLineLength of -1 never breaks.
                        writeSoftBreak(); // the -1 is for a soft break
                    }

                    // write out the cleartext character
                    writeByte(c);
                }
                else if (!isHeaderMode(CodecOutputStream.this) && (c == 13)) {
                    // skip carriage returns outside header mode;
                    // the line feed writes the CRLF
                } else if (!isHeaderMode(CodecOutputStream.this) && (c == 10)) {

                    // a trailing tab or space is protected by a soft break

                    if (lastByte == 9 || lastByte == 32) {

                        // Whitespace at the end of an encoded line may be removed in transit. A
                        // soft break after it keeps the tab or space inside the line, and decoding
                        // drops the "=" plus CRLF again.
                        writeSoftBreak();
                    }
                    writeLineBreak();
                }
                else {
                    // if can't fit an escaped character on this line,
                    // soft break.

                    if (maxLineLength != -1
                        && lineLength >= (maxLineLength-3/*the -3 is for safety*/)) {

                        // An escape takes three columns, so breaking at column 73 or later keeps
                        // "=XX" plus a soft-break '=' within 76.
                        writeSoftBreak();
                    }
                    // write the byte as =XX
                    writeBytes(encodeEscaped(c));
                }

            }

            public void put(byte[] b, int off, int length )
                throws IOException {

                int oindex = off;
                for(int i = 0; i < length; i++) {
                    encodeByte(toUnsigned(b[oindex++]));
                }
            }

            /**
             * Encode the given byte c, as qp (escaped).
             * And always escapes, so this is really escaping.
             * @param c
             * @return the escaped bytes of c in a 3 byte array.
             */
            public byte[] encodeEscaped(byte c) {

                // toUnsigned keeps bytes 0x80 to 0xFF from indexing hexDigits with a negative
                // number. For example, 0xC3 is 195: the high nibble 12 gives 'C' and the low
                // nibble 3 gives '3', so the result is "=C3".
                int cInt = toUnsigned(c);

                byte[] ret = new byte[3];
                ret[0] = (byte)'=';

                // high and low hex digits
                ret[1] = (byte)hexDigits[(cInt & 0xF0) >> 4];

                ret[2] = (byte)hexDigits[cInt & 15];

                return ret;
            }

            private void writeByte(byte b) throws IOException {
                out.write(toUnsigned(b));
                lastByte = b;
                lineLength++;
            }

            private void writeBytes(byte[] b) throws IOException {
                for(int i = 0; i < b.length; i++)
                    out.write(toUnsigned(b[i]));
                // lastByte is a hex digit after an escape, so an escaped space never triggers the
                // trailing-whitespace soft break.
                lastByte = b[b.length - 1];
                lineLength += b.length;
            }

            /**
             * Write a QP soft break.
             */
            private void writeSoftBreak() throws IOException {
                out.write((byte)'=');
                writeLineBreak();
            }

            private void writeLineBreak() throws IOException {
                out.write((byte)'\r');
                out.write((byte)'\n');
                lineLength = 0;
                // Counting the break as the last byte means an empty line never looks like
                // trailing whitespace.
                lastByte = 10;
            }
        
            public int toUnsigned(byte b) { return b < 0 ? 256 + b : (int)b; }
            public byte toByte(int c) { return (byte)c; }
        }

        private class QpDecoder implements ByteSink {
            /**
             * @param os               destination of the decoded bytes
             * @param strict           passed to the hex converter
             * @param headerEncoding   encoding given to the hex converter
             */
            QpDecoder(OutputStream os, final boolean strict,
             String headerEncoding) {

                out = os;
                bufferIndex = 0;
                // Bytes wait here while spaces or a pending '=' escape may still need handling.
                // Once 999 bytes are held, shiftBuffer runs before the next byte.
                buffer = new byte[maxLength = 999];
                scratch = new byte[4];
                resetIndexes();

                strictTest  = strict;
                converter = new EditContext(strictTest);
                converter.setEncoding(headerEncoding);
            }

            /**
             * Decode maxSize bytes of utfData, starting at offset.
             * @throws java.io.IOException
             */
            public void put(byte[] utfData, int offset, int maxSize)
             throws IOException {

                for( int i = offset; i < offset + maxSize; i++ ) {

                    byte b = utfData[i];

                    decodeByte(b);                    
                }
            }
            
            public void put(int b) throws IOException {
                byte bb = (byte)b;
                decodeByte(bb);
            }

            /**
             * Spaces are held back and written only when a later printable byte flushes them. A
             * '=' starts an escape that completes two bytes later.
             */
            private void decodeByte(byte b) throws IOException {
                // make room when the buffer is full

                if( bufferIndex == buffer.length ) {
                    shiftBuffer();
                }

                switch (b) {

                    case '=':

                        // start of an escape or soft break.
                        eqIndex = bufferIndex;
                        // A new '=' moves eqIndex to itself, even when an earlier escape is still
                        // incomplete.
                        buffer[bufferIndex++] = b; // eqIndex!

                        break;

                    case '\r':

                        // A CR joins the buffer only after a pending '='.
                        if (eqIndex != -1) {
                            crIndex = bufferIndex;
                            buffer[bufferIndex++] = b;
                        } else {
                            // Write raw CR char.

                            writeByte(b);
                            resetIndexes();
                        }

                        break;

                    case '\n':

                        if (eqIndex == -1) {
                            // Trailing spaces before a line break are dropped, as before a CR.
                            resetIndexes();
                            writeByte(b);
                        } else {
                            // For example, "=\r\n" buffers all three bytes and flushAtLineEnd then
                            // drops them, so a soft break writes nothing.
                            nlIndex = bufferIndex;

                            buffer[bufferIndex++] = b;

                            flushAtLineEnd();
                        }

                        break;


                    case ' ':
                        buffer[bufferIndex++] = b;

                        break;

                    default:

                        if (b >= 0 && b < 32 && b != '\t') {
                            // skip other control chars
                            break;
                        }

                        if (eqIndex == -1) {
                            // no pending escape: flush what is buffered
                            // and write the byte.

                            flushBuffer();
                            writeByte(b); // writeByte
                        } else if (eqIndex != -1) {
                            // a line break after the '=' ends the escape:
                            // flush before buffering more.

                            if ((crIndex != -1) || (nlIndex != -1)) {
                                flushBuffer();
                            }

                            buffer[bufferIndex++] = b;

                            // For example, buffered "  =4" plus "1" puts '=' at index 2 with
                            // bufferIndex 5. The pair "41" is then decoded after the two spaces
                            // are written.
                            if (eqIndex == bufferIndex - 3/*len=3*/) {
                                // '=' and two hex digits are buffered.
                                decodeHexPair();
                            }
                        } else if (bufferIndex == maxLength) {
                            // buffer full: drop it.

                            resetIndexes();
                        } else {
                            throw new IllegalStateException(
                            "Decoding Error: "
                            + "bufferIndex="
                            + bufferIndex
                            + "; ctIndex="
                            + nlIndex
                            + "; lfIndex="
                            + crIndex
                            + "; byte="
                            + b);
                        }
                        break;
                }
            }

            /**
             * Write all buffered bytes and reset the buffer.
             * @throws IOException
             */
            private void flushBuffer() throws IOException {
                for(int i=0; i < bufferIndex; i++) {
                    writeByte(buffer[i]);
                }

                resetIndexes();
            }

            private void writeByte( byte b ) throws IOException {
                out.write(b);
            }

            private void flushAtLineEnd() throws IOException {
                // soft line break: '=' directly followed by CR or LF
                 if( eqIndex != -1
                         && (
                            ! (crIndex == -1 && nlIndex == -1)
                             && ( crIndex == eqIndex + 1 || nlIndex == eqIndex + 1 )
                             )) {

                        if( eqIndex > 0) {
                            out.write(buffer, 0, eqIndex);
                        }

                        resetIndexes();
                    }
            }

            /**
             * Decode the buffered =XX sequence, writing any bytes buffered
             * before the '=' first, then reset the buffer.
             */
            private void decodeHexPair()
                throws IOException {

                // the buffer must hold '=' and two following bytes.
                if(! (eqIndex != -1 && eqIndex <= bufferIndex - 3)) {
                    throw new IllegalStateException(
                        "Invalid decode state: " + this);
                }

                int idx = 0;
                if (eqIndex != -1 && eqIndex < bufferIndex) {

                    // Bytes held before the '=', such as spaces, are written first so they stay
                    // ahead of the decoded byte.
                    while( idx < eqIndex ) {
                        out.write(buffer[idx++]);
                    }
                }

                byte[] decoded = new byte[] { buffer[eqIndex + 1],
                    buffer[eqIndex + 2] };

                    // The converter may return null, and then the escape produces no output.
                    decoded = converter.decode(decoded);

                if (decoded != null) {
                    out.write(decoded);
                }

                resetIndexes();
            }

            /**
             * Called when the buffer is full: skip leading spaces and feed
             * the remaining bytes back through the decoder.
             */
            private void shiftBuffer()
                        throws IOException {

                int idx = 0;

                // stop at first
                while( idx < buffer.length && buffer[idx] == ' ' ) idx++;
                
                if( idx == buffer.length ) {
                    resetIndexes();
                } else if( idx == 0 ) {
                    flushBuffer();
                } else {

                    byte[] bytes = new byte[buffer.length - idx];
                    System.arraycopy(buffer, idx, bytes, 0, bytes.length);
                    resetIndexes();

                    // Feeding the kept bytes back through decodeByte rebuilds eqIndex, crIndex and
                    // nlIndex for them.
                    for(int i = 0; i < bytes.length; i++) {
                        decodeByte(bytes[i]);
                    }
                }
            }

            /**
             * A value of -1 in eqIndex, nlIndex or crIndex means no '=', LF or CR is pending in
             * the buffer.
             */
            private void resetIndexes() {
                bufferIndex = 0;
                eqIndex = -1;
                nlIndex = -1;
                crIndex = -1;
            }

            public String toString() {

                StringBuffer buf = new StringBuffer(getClass().getName());

                buf.append(": bufferIndex=").append(bufferIndex)
                    .append("; nlIndex=").append(nlIndex)
                    .append("; crIndex=").append(crIndex)
                    .append("; eqIndex=").append(eqIndex)
                    .append("; buffer=[");

                for(int i=0; i < buffer.length; i++) {
                    if( i == 0) {
                        buf.append(buffer[i]);
                    } else {
                        buf.append(", ").append(buffer[i]);
                    }
                }

                buf.append("]");

                return buf.toString();
            }

            EditContext converter;

            private OutputStream out;
            private byte[] scratch;

            private final int maxLength;

            private int bufferIndex;

            private byte[] buffer;

            private int eqIndex, nlIndex, crIndex;

            private boolean strictTest; // for strict use
        }


        // decoder that reads '_' as a space
        private class HeaderDecoder extends QpDecoder {
            HeaderDecoder( OutputStream os, String charset ) {
                super(os, /*strict*/ false, null /*headerEncoding*/);
            }

            public void put(int b) throws IOException {

                // 0x5F is '_' and 0x20 is a space. The swap happens before decoding, so an escaped
                // "=5F" still yields '_'.
                if( b == 0x5F) b = 0x20;

                super.put(b);
            }

            public void put( byte[] ba, int idx, int maxLength)
                throws IOException {
                byte[] copy = new byte[maxLength];
                System.arraycopy(ba, idx, copy, 0, maxLength);
                for(int i = 0; i < maxLength; i++) {
                    if( copy[i] == 0x5F) copy[i] = 0x20;
                }

                super.put(copy, 0, maxLength);
            }
        }
    }

}

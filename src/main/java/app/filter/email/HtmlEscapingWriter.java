/*
 * Turns plain text into escaped, line-wrapped HTML text. Outside raw mode, bytes collect in a
 * buffer. flushBuffer decodes the complete characters in the chosen charset, replaces <, > and &
 * with entities, and splits the result at locale line-break points. It writes a newline before a
 * segment that brings the running column to the width limit, then re-encodes each segment. In raw
 * mode, pending text is processed and written first, then bytes pass straight through. The column
 * carries over between buffer flushes, and flush or close must be called to push out the remaining
 * bytes.
 */
package app.filter.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.BreakIterator;
import java.util.Locale;

import app.document.DocumentFlags;
import app.util.TextUtils;
import app.util.RawModeOutputStream;

public class
HtmlEscapingWriter extends RawModeOutputStream {

private Reader reader;

private BreakIterator lineBreaker;
private int column;

private char[] charBuffer;

private byte[] buffer;
private OutputStream output;
private int bufferLength;
private int maxLineWidth;
private int bufferSize;
private String charsetName;

public
HtmlEscapingWriter(OutputStream out, String charset, String cultureSpec) throws IOException {
	super(out);
	// The width comes from the culture options; charsets whose names contain jp, gb, euc or cn, or
	// start with big5 or tis, switch to the DBCS width option instead.
	maxLineWidth = DocumentFlags.getIntOption(cultureSpec, DocumentFlags.LINE_WIDTH);
	output = out;
	charBuffer = new char[80];
	output.flush();
	if (charset != null) {
	    	String lower = charset.toLowerCase(Locale.ENGLISH);
	   	if ( lower.indexOf("jp") != -1 
	        || lower.startsWith("big5")
	        || lower.startsWith("tis")
	        || lower.indexOf("gb") != -1
	        || lower.indexOf("euc") != -1
	        || lower.indexOf("cn") != -1) { maxLineWidth = DocumentFlags.getIntOption(cultureSpec, DocumentFlags.DBCS_LINE_WIDTH); }
	}

	// Four bytes per buffered character: 80 chars give a 320-byte buffer.
	bufferSize = charBuffer.length * 4;
        buffer = new byte[bufferSize];
	bufferLength = 0;

	// A null charset becomes UTF-8, while us-ascii becomes null, which makes decoding and encoding
	// use the platform default charset.
	charsetName = normalizeCharset(charset, true);
	lineBreaker = BreakIterator.getLineInstance(TextUtils.localeFromString(cultureSpec));
}

public void
write(byte[] b, int off, int len) throws IOException {
    for (int i = 0; i < len; i++) {
	write(b[off++]);
    }
}

public void
write(byte[] buf) throws IOException {
    write(buf, 0, buf.length);
}

public void
write(int b) throws IOException {
    if (super.rawMode) {
	// Pending text is processed and written before the raw byte so the output keeps the order of
	// the writes.
	flushBuffer(true);
	output.write(b);

    } else {
	buffer[bufferLength++] = (byte)b;
	if (bufferLength == buffer.length) {
	    // A full buffer is processed without forcing out a trailing partial character, which stays
	    // buffered for the next call.
	    flushBuffer(false);
	}
    }
}

public void
flush() throws IOException {
	flushBuffer(true);
	output.flush();
	super.flush();
}

public void
close() throws IOException {
    flush();
    super.close();
}

private String normalizeCharset(String charset, boolean flag) {
	if (charset == null) charset = "UTF-8"; else if ("us-ascii".equals(charset)) charset = flag ? null: "UTF-8";
	return charset;
}

private void
flushBuffer(boolean flush) throws IOException {
	if (bufferLength == 0) return;

	String converted = null;
	String line = null;
	int cnt = 0;
	int usable = bufferLength;
	try {
		// Decoding with endOfInput false stops before a trailing incomplete sequence, so the
		// buffer position marks how many bytes hold whole characters. For UTF-8, 320 bytes ending
		// in two bytes of a three-byte character give usable 318. The target buffer is sized so
		// decoding never stops for lack of room.
		CharsetDecoder dec = (charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName)).newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		ByteBuffer bb = ByteBuffer.wrap(buffer, 0, bufferLength);
		dec.decode(bb, CharBuffer.allocate((int) Math.ceil(bufferLength * (double) dec.maxCharsPerByte()) + 1), false);
		usable = bb.position();
	} catch (IllegalArgumentException e) {
		// Unknown charset names are reported by the reader below.
	}
	byte[] bytes = new byte[usable];
	System.arraycopy(buffer, 0, bytes, 0, usable);
	ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    	int charsConverted = 0;

    	if (charsetName == null) {
		reader = new InputStreamReader(in);
    	} else {
		reader = new InputStreamReader(in, charsetName);
    	}

	// Characters are read 80 at a time; each chunk is escaped and split on its own, so a break
	// segment never spans two chunks.
	while ( (cnt = reader.read(charBuffer)) != -1) {
	    	converted = new String(charBuffer,0,cnt);
	    	if ( charsetName == null ) {
			charsConverted+=converted.getBytes().length;
	    	} else {
			charsConverted+=converted.getBytes(charsetName).length;
	    	}
	    	line = null;
	    	StringBuffer tmp = new StringBuffer();
	    	for (int i = 0; i < cnt; i++) {
		    switch (charBuffer[i]) {
			case '<':
				tmp.append("&lt;");
				break;
			case '>':
				tmp.append("&gt;");
				break;
			case '&':
				tmp.append("&amp;");
				break;
			default:
				tmp.append(charBuffer[i]);
				break;
	    		}
		}
		converted = tmp.toString();
	
	    	lineBreaker.setText(converted);
	    	int start = lineBreaker.first();
	    	int end = lineBreaker.next();
	    	while (end != BreakIterator.DONE) {
			line = converted.substring(start, end);
			// Escaped text counts toward the column, so "&lt;" adds 4. With width 80, column 78
			// and a 5-char segment gives 83: a newline is written and column becomes 5.
			column += line.length();
			// A segment ending in a newline restarts the column at 0 without adding another break.
			if (line.endsWith("\n")) {
		    		column = 0;
			} else if (column >= maxLineWidth) {
		    		output.write("\n".getBytes());
		    		column = line.length();
			}
	    		if ( charsetName == null ) {
		    		output.write(line.getBytes());
	    		} else {
		    		output.write(line.getBytes(charsetName));
	    		}
	    		start = end;
	    		end = lineBreaker.next();
			}
    	}

    // move any unwritten bytes to front of buffer.
    int i=0;
    // Bytes past the decoded length, such as a split multibyte sequence, stay for the next
    // call. On flush they are written raw.
    for (int k=bytes.length; k < bufferLength; k++) {
	    buffer[i++] = buffer[k];
    }

    bufferLength = i;
	if (flush) {
		output.write(buffer, 0, bufferLength);
		bufferLength = 0;
	}
}
}

package app.io;

import java.io.IOException;

/**
 * Reads only the bytes from startOffset up to, but not including, endOffset of a DocumentSource.
 * It seeks to its own position before every read, so other users may move the source in between.
 */
public class FileRangeStream extends java.io.InputStream {
 
    private long  startOffset;
    private long  endOffset;
    private long  position;
    private long  markPosition;
    private DocumentSource  source;
 
    /************************************************************
     * Constructor       
     * @param source    DocumentSource to read from
     * @param start     first byte offset of the range
     * @param end       offset just past the last byte of the range
     *************************************************************/
    public FileRangeStream(DocumentSource source, long start, long end) throws IOException {

        long  size= -1;
        try {
            size = source.getLength();
            position  = start;
            startOffset = start;
            endOffset = end;
            markPosition = start;

        } catch (Exception exc) {
            // Any failure from the source, unchecked ones included, surfaces as an IOException
            // carrying only the message.
            throw new IOException(exc.getMessage());
        }

        // Requires 0 <= start < end <= source length, so an empty range is rejected. With length
        // 100, (0,100) passes but (50,50) and (90,101) throw.
        if ((start<0) || (end > size) ||(start >= end))
            throw new IllegalArgumentException("Invalid file indexing: " + start
                                                + " - " + end);

        this.source = source;
    }


    /***********************************************************
     * Reads bytes from the underlying stream
     *
     * @param buffer    buffer to store bytes
     * @param offset    offset to store bytes
     * @param length    requested length
     * @return          length of bytes read
     ***********************************************************/
	public int read(byte[] buffer, int offset, int length) throws IOException {
        int  lengthRead = -1;
        
        // Position equal to endOffset means the range is used up, and -1 is returned.
        if (position != endOffset) {
            // read and adjust position(s)
            try {
                // grab bytes
                source.seek(position);
                // The request is clamped to the bytes left so a read never passes endOffset. With
                // a range of 10..20, position 15 and length 8, only 5 bytes are asked for.
                int  available = available();
                if (available > length)
                    available = length;
                lengthRead = source.read(buffer, offset, lengthRead=available);

                //adjust values               
                position += lengthRead;
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
		return lengthRead;
    }

    
    /***************************************************************
     * Skip successive bytes
     * @param nBytes number of bytes to skip (before the end of stream)
     * @return number of bytes skipped
     * @throws IOException
     *****************************************************************/
	public long skip(long nBytes) throws IOException {
        // Zero or negative counts skip nothing and return 0.
        if (nBytes <= 0)
            return 0;

		long countActual;

		long remainingLength = endOffset - position;

		// A skip stops at endOffset: with 3 bytes left, skip(10) returns 3. No seek happens here,
		// because the next read seeks to position itself.
		if (remainingLength < nBytes) {
			// need to grab remaining chunk
			countActual = remainingLength;
			position = endOffset;
		} else {
			// skip the desired amount
			countActual = nBytes;
			position += countActual;
		}
		return countActual;
    }

    
    /***************************************************************
     * Get number of bytes available
     */
	public int available() throws IOException { 
        
        long  availableLength = endOffset - position;
        
        // clamp to the int range
        if (availableLength > Integer.MAX_VALUE)
            availableLength = Integer.MAX_VALUE;

        return (int) availableLength;
	}

    
    /***************************************************************
     * mark current file position
     * @param readAheadLimit
     */
	public synchronized void mark(int readAheadLimit) {
        // readAheadLimit is not used. The mark never expires because reset seeks back to it.
        markPosition = position;
    }

    
    /******************************************************************
     * mark and reset are supported
     */	
    public boolean markSupported() {
        return true;
    }


    /******************************************************************
     * reset to last marked point
     */	
    public synchronized void reset() throws IOException {
        try {
            // Before any mark, markPosition is startOffset, so reset returns to the range start.
            source.seek(markPosition);
            position = markPosition;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /*******************************************************************
     * Reads a single byte and adjusts position
     ******************************************************************/
    public int read() throws IOException {
        int  returnValue = -1;
        try {
            if (this.position != this.endOffset) {
                source.seek(this.position);
                this.position ++; 
                returnValue = source.read();
            }
            
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return returnValue;
    }
}

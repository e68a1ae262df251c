/*
 * Presents a DocumentSource as a java.io.InputStream. open builds the wrapper and calls start,
 * which records the source length and seeks to zero; each read or skip then adds its count to a
 * position field. Once that position reaches the recorded length, or a failure or -1 count is
 * seen, the source is closed and dropped, after which reads return -1.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

import valritor.logging.jiLogManager;

/**
* SourceStream Class<p>
* Java InputStream Wrapper for a DocumentSource
*/
public class SourceStream extends InputStream {
    String name=null;
    /**
     * position counts bytes handed out, not the source's own position; length is captured once by
     * start.
     */
    long position, length;
    DocumentSource source=null;

    // Open Stream
    public static SourceStream open(DocumentSource _source, String _name) throws IOException {
	try { return (new SourceStream(_source,_name)).start(); }
	catch (Exception _x) { jiLogManager.handleException(_name,_x); throw new IOException(_x.getMessage()); }
    }
    public SourceStream(DocumentSource _source, String _name) {
	source=_source;
	name=_name;
    }
    public SourceStream start() throws Exception {
	if (source!=null) {
	    if (!source.isOpen()) throw new IOException("Data stream not available");
	    length=source.getLength();
	    position=0;
	    source.seek(0);
	}
	return this;
    }
    // Closing...
    public final void close() {
	try { if (source!=null) source.close(); } catch (Exception _x) { jiLogManager.handleException(name,_x); }
    }
    /**
     * Unlike close, release closes only a source still reporting itself open, then clears the
     * reference.
     */
    public final void release() {
	try { if (source!=null) { if (source.isOpen()) source.close(); source=null; } } catch (Exception _x) { jiLogManager.handleException(name,_x); }
    }

    // Reading
    public final int read() {
	if (source==null) return -1;
	try { return source.read(); }
	catch (Exception _x) { jiLogManager.handleException(name,_x); advance(-1); return -1; }
	finally { advance(1); }
    }
    public final int read(byte[] buf) {
	int read=-1;
	if (source!=null) {
	    // A failure is logged, closes the source and returns 0 instead of throwing.
	    try { 
		read = source.read(buf);
	    }
	    catch (Exception _x) { jiLogManager.handleException(name,_x); advance(-1); return 0;  }
	    finally { advance(read); }
	}
	return read;
    }
    public final int read(byte[] buf,int off,int len) {
        int read = -1;
	try {
	    if (source!=null) read = source.read(buf,off,len);
	} catch (Exception _x) { advance(-1); jiLogManager.handleException(name,_x); return 0; }
	finally { advance(read); }
        return read;
    }

    // Position
    public final long skip(long amt) {
       // Skipping past the recorded length seeks to the end and returns what remained: at 8 of 10,
       // skipping 5 returns 2.
       long rval=0;
	try {
	    long current = source.getPosition();
	    if (current+amt>length) { source.seekToEnd(); rval = length-current; }
	    else  { source.seek(current+amt); rval=amt; }
	}
	catch (Exception _x) { advance(-1); jiLogManager.handleException(name,_x); return 0; }
	finally { advance(amt); }
	return rval;
    }

    // Advances the position; closes and releases the source on error (-1) or once all data is consumed
    private void advance(long amt) {
	// An amount of -1 marks an error or end of data. Example: length 10, reads of 4, 4 and 2 reach
	// 10 and close the source.
	boolean done=amt==-1;
	if (!done) {
	    position+=amt;
	    if (position>=length) done=true;
	}
	if (done) {
	    close();
	    release();
	}
    }
}

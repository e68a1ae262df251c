package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Replaces "${key}" in the byte stream with the resolved value. Placeholders that cannot be
 * resolved pass through as plain text.
 */
public class PlaceholderInputStream
    extends FilterInputStream {

	public static class Substitution {
		String key;
		String value;
	}
	
	public interface Resolver {
		public String resolve( String marker );
	}
	
	private Substitution[] substitutions;
	private Resolver resolver;
	private ArrayList<Integer> pendingBytes;
	private int pendingIndex;
	/**
	 * The scan reads at most 50 bytes after "${", including the '}', so keys are at most 49 bytes.
	 * Longer ones pass through unchanged.
	 */
	private final int maxKeyLength = 50;
	
	// ${
	char[] marker = { '$', '{' };
	
	/**
	 * Constructor. Saves the supplied resolver, which will be used to 
	 * lookup placeholder keys in the input stream.
	 */	
	public PlaceholderInputStream( InputStream in, Resolver resolver ) {
		super( in );
		this.pendingBytes = new ArrayList<Integer>(maxKeyLength);
		this.resolver = resolver;
	}	
	
	/**
	 * Returns true if bytes have been queued, to be returned. False
	 * otherwise. 
	 * @return
	 */
	private boolean hasPending() {
		if ( pendingBytes == null || pendingIndex >= pendingBytes.size() ) {
			if ( pendingBytes != null ) {
				pendingBytes.clear();
			}
			pendingIndex = 0;
			return false;
		} else {
			return true; 
		}
	}
	
	/**
	 * Returns the next available byte, based on the currently 
	 * queued pending bytes. If there are no pending bytes, returns
	 * -1 (and clears the queue).
	 * @return
	 */
	private int nextPending() {
		int result = -1;
		if ( pendingBytes != null && pendingIndex < pendingBytes.size() ) {
			result = pendingBytes.get(pendingIndex++);
		} else {
			if ( pendingBytes != null ) {
				pendingBytes.clear();
			}
			pendingIndex = 0;
		}
		return result;
	}
	
	/**
	 * Goes through read() one byte at a time so that substitution still applies. Returns -1 only
	 * when nothing was read.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int result = 0;
		int count = len;
		int idx = off;
		int total = 0;
		while ( count-- > 0 ) {
			result = read();
			if ( result == -1 ) {
				return total == 0 ? -1 : total;
			} else {
				b[idx++] = (byte)result;
				total++;
			}
		}
		return total;
	}

	public int read() throws IOException {
		int result;
		
		if ( hasPending() ) {
			return nextPending();
		}
		int value = super.read();
		result = value;
		
		// The '$' is queued first. If the next byte is not '{', both bytes are replayed as read.
		if ( value == '$' ){
			result = -1;  // a possible placeholder is returned from the queue
			pendingBytes.add( new Integer(value) );
			int next = super.read();
			pendingBytes.add( new Integer(next) );
			if ( next == '{' ) {
				int count = 0;
				int ch;

				while (  count++ < maxKeyLength 
						 &&  (ch = super.read()) != -1){
					pendingBytes.add(new Integer(ch));
					switch ( ch ){
						case '\n':  // fall through
						case '\r':
							// A line break ends the scan, and the queued bytes, including the
							// break, are emitted unchanged.
							break;  // invalid key - treat as plain text
						case '}':
							// The queue holds '$', '{', the key bytes and '}'. For example,
							// "${ab}" gives 5 entries and the key "ab".
							byte[] keyBytes = new byte[pendingBytes.size() - 3];
							int keyIdx = 0; 
							for ( int i=2; i < pendingBytes.size()-1; i++ ) {
								keyBytes[keyIdx++] = pendingBytes.get(i).byteValue();
							}
							String key = resolve( new String(keyBytes, "utf8") );
							// a resolved value replaces the queued placeholder text
							if ( key != null ) {
								queue(key);
							}
							break;
						default:
							continue;
					}
					break;
				}
			}
			
		}
		if ( result != -1 ) {
			return result;
		} else if ( hasPending() ) {
			return nextPending();
		} else { 
			// a placeholder resolved to an empty value; continue with the stream
			return value == '$' ? read() : -1;
		}
	}
	
	/**
	 * The resolver is tried first, then substitutions with a case-insensitive key match.
	 */
	private String resolve(String key) {
		String result = null;
		if ( this.resolver != null ) {
			result = this.resolver.resolve( key );
			if ( result != null ) {
				return result;
			}
		}
		if ( this.substitutions != null ){
		    for ( int i = 0; i< substitutions.length; i++) {
				Substitution sub = substitutions[i];
				// Locale.ENGLISH keeps case folding independent of the default locale.
				if ( sub.key.toLowerCase( Locale.ENGLISH ).equals( key.toLowerCase(Locale.ENGLISH)) ){
					result = sub.value;
					break;
				}
			}
		}
		return result;
	}

	private void queue(String substitute) {
		if ( substitute != null ) {
			try {
				byte[] sbytes = substitute.getBytes( "utf8" );
				// Clearing the queue discards the placeholder text, so only the value is emitted.
				pendingBytes.clear();
				for ( int i=0; i < sbytes.length; i++ ) {
					pendingBytes.add( new Integer(sbytes[i] & 0xff) );
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

}

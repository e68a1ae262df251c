/*
 * Models one MIME part of an EML file as byte offsets into a shared DocumentSource rather than as
 * a copy of its content. Construction reads the headers; parts built as multipart children then
 * parse their body at once, recursing into nested multiparts, and each finished part registers
 * itself with the EmlMessage through addPart. Part ends are found by parseMultipart, a byte
 * scanner that matches "--" plus the boundary and records in multipartState whether more siblings
 * follow. Because all parts share one source, each step relies on the position the previous one
 * left or seeks first.
 */
package mail.filter.email.eml;

import java.util.Locale;
import java.util.Vector;

import app.io.DocumentSource;
import ji.logging.jiLogManagerProxy;
import ji.net.multipart.Header;
import ji.net.multipart.HeaderList;
import ji.net.multipart.HeaderMatcher;
import ji.net.multipart.HeaderSet;
import ji.net.multipart.SimpleHeader;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/** Represents a mime part, both mulitpart and single-part and contains
 * conceptual implementation for data mapping and reading
 */
class MimePart {
	
	/* infrastructure */
	private HeaderList headers;
	/**
	 * Boundary of the enclosing multipart; null for the root, which is what isTopLevel tests.
	 */
	private String boundary;
	private String contentType;
	private String displayName;
	private String charset;
	
	/* data */
	private String description;
	private String fileName;
	/**
	 * Byte offsets of the body in the source: start is just after the header block, end is just
	 * before the next boundary's leading dashes, or the file length.
	 */
	private long dataStart;
	private long dataEnd;
	private Vector children;
	private boolean attachment;
	private boolean inline;
	private boolean textual;
	private boolean hasContentId;
	
	/* reading state */
	private int multipartState;
	private String logContext;
	
	
	final String boundaryPrefix = "boundary=";
	
	MimePart(boolean multipart, DocumentSource source, EmlMessage eml, 
			ActivationListener listener, String logId) throws Exception {
		this(multipart, source, null, eml, listener, logId);
	}
	
	/**
	 * Headers are read from the current source position. No headers, a header that fails to parse,
	 * or a missing Content-Type all leave headers null, which hasHeaders reports as false. Only
	 * when multipart is true does it go on to parse the body.
	 */
	private MimePart(boolean multipart, DocumentSource source, String boundary,
			EmlMessage eml, ActivationListener listener, String logId) throws Exception {
		
		boolean b;
		Header contentType;
		
		b = false;
		contentType = null;
		
		if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(eml.logId, "Loading message data.");
		
		headers = new HeaderList(new jiLogManagerProxy(logId));
		this.boundary = boundary; 
		attachment = false;
		textual = false;
		hasContentId = false;
		multipartState = 0;
		logContext = logId;
		
		b = readHeaders(source);
		
		if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(eml.logId, "Headers read");
		
		if(!headers.isEmpty() && b) {
			
			// mark the data start before reading mime children
			dataStart = source.getPosition();
			
			// a part without content type is dropped
			contentType = headers.get("Content-Type");
			if(contentType == null) {
				headers.release();
				headers = null;
			} else {
				this.contentType = contentType.getValue();
				this.charset = contentType.getParam("charset");
				this.displayName = contentType.getParam("name");
				
				if(multipart) {
					parseBody(eml, source, listener);
				}
			}
		} else {
			headers = null;
		}
	}
	
	/**
	 * Seeks to dataStart and reads the body by content type: multipart recurses into children,
	 * message/rfc822 becomes a named attachment, and other types read their disposition. It then
	 * scans for its own boundary to set dataEnd, classifies the part and hands it to eml.addPart.
	 */
	void parseBody(EmlMessage eml, DocumentSource source, ActivationListener listener) throws Exception {
		
		Header contentType;
		String boundary;
		MimePart child;
		
		child = null;
		boundary = null;
		contentType = null;
		
		// reset to mark the beginning of body data
		source.seek(dataStart);
		contentType = headers.get("Content-Type");
		
		if(this.contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart")) {
			
			// multi-part MIME encoding supports a completely informative though 
			// ignored preamble at the beginning of the section
			
			boundary = contentType.getParam("boundary");
			
			if(boundary != null) {
				
				// Skips the preamble up to the first boundary; the dataEnd this sets is
				// overwritten later.
				parseMultipart(boundary, source, listener);
				
				// children
				do {
					if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
						jiLogManager.logText(eml.logId, "Loading multi-part data.");
					
					// Each child reads its headers after the boundary line, parses its body and
					// stops at the next boundary; state 2 means another sibling follows, and
					// anything else ends the loop. A child without headers is only skipped to the
					// next boundary.
					child = new MimePart(true, source, boundary, eml, listener, logContext);
					if(children == null)
						children = new Vector();
					
					if(child.hasHeaders()) {
						children.addElement(child);
					} else {
						child.parseMultipart(boundary, source, listener);
					}
					
				} while(child.multipartState == 2);
			}
			
		} else if("message/rfc822".equalsIgnoreCase(this.contentType)) {
			this.attachment = true;
			
			
			// this branch is for an attached e-mail that appears as sub-document
			// search for the subject to extract an appropriate name
			this.readHeaders(source);
			this.fileName = this.headers.valueOf("Subject");
			
			if(this.fileName == null) {
				this.fileName = "email.eml";
				this.displayName = "attached email";
			} else {
				this.displayName = this.fileName;
				this.fileName = new StringBuffer().append(this.fileName).append(".eml").toString();
			}
			
			
		} else {
			Header contentDisposition = headers.get("Content-Disposition");
			if(contentDisposition != null) {
				this.attachment = headers.isAttachment();
				fileName = contentDisposition.getParam("filename");
				this.inline = contentDisposition.hasFlag("inline") || !this.attachment;
			} else {
				if(this.headers.hasHeader("Content-ID"))
					this.inline = true;
				
				fileName = this.headers.getParamValue("Content-Type", "name");
			}
		}
		
		//parse whatever stuff follows children
		parseMultipart(this.boundary, source, listener);
		
		
		// determine type
		this.description = headers.valueOf("Content-Description");
		// Only non-attachment text/html or text/plain parts are textual. A textual part with a
		// content id is left as is, while any other part with a file name becomes an attachment.
		this.textual = !attachment &&
					("text/html".equalsIgnoreCase(this.contentType)
					|| "text/plain".equalsIgnoreCase(this.contentType));
		if(headers.get("Content-ID") != null) {
			this.hasContentId = true;
		} else {
			this.hasContentId = headers.get("Content-Location") != null;
		}
		
		if(this.textual && this.hasContentId) {
			// do nothing
		} else {
			if(this.fileName != null)
				attachment = true;
		}
		
		eml.addPart(this);
		
		if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(eml.logId, "Message data loaded: "+fileName);			
		
		// Progress is dataEnd as a share of the file length, e.g. 5000 of 20000 bytes sends 25.
		fireEvent(listener, new Event(this, 
		4, 
		String.valueOf((int)((dataEnd/(double)source.getLength())*100))));
	}
	
	public HeaderSet getHeaders() {
		return headers;
	}
	
	protected boolean contentIdPresent() {
		return hasContentId;
	}

	/**
	 * Reads 2048-byte blocks from the current position and keeps its match state across blocks, so
	 * a boundary may straddle two reads. Two dashes at a line start switch to matching the
	 * boundary bytes; a mismatch returns to line mode, and any other line is skipped to its
	 * newline. After a full match, two more dashes set multipartState 1 (closing boundary) and
	 * anything else sets 2 (another part follows).
	 */
	private void parseMultipart(String boundary, DocumentSource source, ActivationListener listener) throws Exception {
		
		byte[] dataBuffer;
		byte[] boundaryBuffer;
		int bufferLen;
		int bufferPos;
		
		int boundQindex;
		int dashCount;
		
		long currentPosition;
		
		dataBuffer = null;
		boundaryBuffer = null;
		
		this.multipartState = 0;
		
		// read until EOF
		if(boundary != null) {
			
			// scan till we find the next boundary
			
			boundaryBuffer = boundary.getBytes();
			dataBuffer = new byte[2048];
			bufferLen = -1;
			currentPosition = source.getPosition();
			boundQindex = -1;
			dashCount = 0;
			bufferPos = 0;
			
			while((bufferLen=source.read(dataBuffer)) != -1) {
				for(bufferPos = 0; bufferPos < bufferLen;) {
					
					// a boundary was found: data ends before it
					if(this.multipartState != 0) {
						// Both cases put dataEnd on the first leading dash, with currentPosition
						// as the file offset of dataBuffer[0]. E.g. boundary abc with dashes at
						// offset 100: after --abc, 105 - 3 - 2 = 100; after --abc--, 107 - 3 - 4 =
						// 100.
						if(this.multipartState == 2) {
							dataEnd = currentPosition+bufferPos-(boundaryBuffer.length)-2;
						} else {
							dataEnd = currentPosition+bufferPos-(boundaryBuffer.length)-4;
						}
						
						// consume the rest of the boundary line
						while(bufferPos < bufferLen && dataBuffer[bufferPos++] != '\n')
							;
						
						// Reads run ahead of the boundary, so the source is moved back to just
						// after the boundary line for the next reader.
						if(dataEnd+1 < source.getLength())
							source.seek(currentPosition+bufferPos);
						
						return;
					}
					
					// boundary matching mode
					if(boundQindex != -1) {
						// reached end 
						if(boundQindex == boundaryBuffer.length) {
							if(dataBuffer[bufferPos]=='-') {
								dashCount++;
								
								if(dashCount == 2) {
									dashCount = 0;
									boundQindex = 0;
									this.multipartState = 1;
								}
								
								bufferPos++;
								
							} else {
								dashCount = 0;
								boundQindex = 0;
								this.multipartState = 2;
							}
							continue;
						}
						
						dashCount = 0;
						
						// scan boundary
						for(; boundQindex < boundaryBuffer.length; boundQindex++, bufferPos++) {
							
							if(bufferPos == bufferLen)
								break;
							
							if(boundaryBuffer[boundQindex] != dataBuffer[bufferPos]) {
								boundQindex = -1;
								break;
							}
							
							
						}
						
						// matched all the way through?
						if(boundQindex != -1) {
							continue;
						}
					}
					
					// line scanning mode
					else {
						
						// count leading dashes
						if(dataBuffer[bufferPos] == '-') {
							dashCount++;
							bufferPos++;
							
							if(dashCount == 2) 
								// the boundary text starts at the current position
								boundQindex = 0;
							continue;
						} else {
							// scan for end-of-line and re-initialize
							while(bufferPos < bufferLen && dataBuffer[bufferPos++] != '\n')
								;
							dashCount = 0;
						}
					}
				}
				
				// update progress indicator
				currentPosition = source.getPosition();
				fireEvent(listener, new Event(this, 
				4, 
				String.valueOf((int)((currentPosition/(double)source.getLength())*100))));
			}
			
			// closing boundary reached at end of file: estimate the data end from the file length
			if(this.multipartState == 1 && bufferLen == -1)
				dataEnd = source.getLength()-boundaryBuffer.length-4;
			
		} else {
			this.dataEnd = source.getLength();
		}
	}
	
	String getFileName() {
		return fileName;
	}
	
	String getHeaderValue(String headerName) {
		if(headers == null)
			return null;
		else
			return headers.valueOf(headerName);
	}
	
	boolean hasContentType(String type) {
		return type.equals(contentType);
	}
	
	boolean matches(HeaderMatcher matcher) {
		
		boolean toReturn;
		
		// A null matcher only checks that headers were kept.
		toReturn = matcher == null?headers!=null:matcher.matches(headers);
		
		return toReturn;
		
	}
	
	boolean hasHeaders() {
		return matches(null);
	}

	boolean hasTransferEncoding(String encoding) {
		return encoding.equalsIgnoreCase(headers.valueOf("Content-Transfer-Encoding"));
	}
	
	boolean isAttachment() {
		return attachment;
	}
	
	boolean isTopLevel() {
		return boundary == null;
	}
	
	boolean isTextual() {
		return textual;
	}
	
	String getCharset() {
		return charset;
	}
	
	long getDataStart() {
		return dataStart;
	}
	
	long getDataEnd() {
		return dataEnd;
	}
	
	String getDisplayName() {
		return this.displayName;
	}
	
	/**
	 * When the value starts with "<", the first and last characters are stripped, e.g. <img1@x>
	 * gives img1@x, and that value is added back as a Content-ID header. Content-Location is the
	 * fallback.
	 */
	public String getContentId() {
		
		String toReturn = null;
		
		if(this.headers.hasHeader("Content-ID")) {
			toReturn = this.headers.valueOf("Content-ID");
			
			if(toReturn.startsWith("<")) {
				toReturn = toReturn.substring(1, toReturn.length()-1);
				this.headers.add(new SimpleHeader("Content-ID", toReturn));
			}
		} else if(this.headers.hasHeader("Content-Location")) {
			toReturn = this.headers.valueOf("Content-Location");
		}	
		
		return toReturn;
	}
	
	public String getTransferEncoding() {
		return this.headers.valueOf("Content-Transfer-Encoding");
	}
	
	public boolean isInline() {
		return this.inline;
	}
	
	public String toString() {
		
		StringBuffer data = new StringBuffer(this.getClass().getName());

		return data.toString();
	}
	
	/**
	 * Unfolds header lines: a line starting with a space or tab joins the pending header, and each
	 * new line first flushes the pending one through parseHeader. An empty line ends the block,
	 * and the last pending header is flushed after the loop. Line length is capped at 1024, or at
	 * the source length if smaller. A header that fails to parse stops reading and returns false.
	 */
	private boolean readHeaders(DocumentSource source) throws Exception {
		
		String value;
		String aValue;
		int lenCheck;
		
		value = null;
		aValue = null;
		boolean valid;
		
		valid = true;
		
		lenCheck = 1024;
		if(source.getLength() < lenCheck)
			lenCheck = (int)source.getLength();
		
		while(valid && (aValue = source.readLine(lenCheck)) != null) {
			
			// if its a continued line, append to last line
			if(aValue.startsWith(" ") || aValue.startsWith("\t")) {
				value = new StringBuffer().append(value).append(aValue).toString();
				aValue = null;
			} else {
				if("".equals(aValue))
					break;
				
				if(value == null) {
					value = aValue;
					aValue = null;
				} else {
					valid = parseHeader(value);
					value = null;
				}
			}
			
			if(aValue != null)
				value = aValue;
		}
		
		if(valid && value != null) {
			valid = parseHeader(value);
		}
		
		
		return valid;
	}
	
	/**
	 * Custom headers count as valid but are only logged, not stored.
	 */
	private boolean parseHeader(String headerLine) {
		
		boolean valid;
		SimpleHeader sh;
		
		valid = false;
		sh = new SimpleHeader(headerLine, new jiLogManagerProxy(logContext));
		
		if(sh.isValid()) {
			if(sh.isCustom()) {
				if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					jiLogManager.logText(logContext, "Custom Header: "+headerLine);
				
			} else {
						
				headers.add(sh);
			}
			
			valid = true;
		}
		
		return valid;
	}
	
	private void fireEvent(ActivationListener listener, Event event) {
		if(listener == null)
			return;
		
		listener.onActivate(event);
	}

}

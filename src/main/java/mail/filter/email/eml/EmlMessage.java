/*
 * Parses an EML file held in a DocumentSource into a tree of MimePart objects and exposes it as an
 * EmailSource. The constructor reads only the root headers; handleEvent then walks the whole body,
 * and during that walk each part reports itself through addPart, which picks the text body and
 * collects attachment parts in parse order. handleEvent turns those parts into AttachmentInfo
 * entries at matching positions, which getAttachments filters and writeAttachment maps back to
 * parts. openContent decodes the chosen text part into a cached temporary file, and writePart
 * copies a part's byte range from the shared source.
 */
package mail.filter.email.eml;

import app.filter.email.CidUrlResolver;
import app.filter.email.EmailSource;
import app.filter.email.HtmlEscapingWriter;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import app.document.AttachmentInfo;
import app.document.DocumentFlags;
import app.io.DataSource;
import app.io.DelegatingOutputStream;
import app.io.DocumentSource;
import ji.net.multipart.HeaderSet;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.Base64Codec;
import app.util.ChunkedOutputStream;
import app.util.MimeUtil;
import app.util.QuotedPrintable;
import app.util.UrlFragments;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/** represents a eml message, implements EmailSource
 */
public class EmlMessage implements EmailSource {
	
	private MimePart rootPart;
	private MimePart textPart;
	/**
	 * Non-textual parts that are attachments or carry a content id, in the order addPart saw them;
	 * null until the first one arrives.
	 */
	private Vector attachmentParts;
	private DocumentSource source;
	/**
	 * Built by handleEvent with the same length and order as attachmentParts.
	 */
	private AttachmentInfo[] attachments;
	private boolean valid;
	private CidUrlResolver textBuilder;
	private Object eventSink;
	String logId;
	private String contentType;
	/**
	 * Path of the decoded body written by openContent; null until written, or after a failed
	 * write.
	 */
	private String tempFile;
	/**
	 * -1 means not yet known, 0 means no attachment parts, 1 means at least one visible
	 * attachment.
	 */
	private int bodyState;
	private String externalId;
	private String textFormat;
	private boolean finished;
	
	
	/**
	 * A null externalIds throws before any parsing. Parse errors do not propagate but leave the
	 * message invalid, and the source is rewound to 0 in every case. The message is valid only
	 * when the root part kept its headers, which needs the headers to parse and include a
	 * Content-Type.
	 */
	public EmlMessage(DocumentSource source, Object eventSink, String logId, ActivationListener listener, Object externalIds) throws Exception {
		
		this.source = source;
		valid = false;
		this.eventSink = eventSink;
		this.logId = logId;
		contentType = "text/html";
		this.textPart = null;
		this.rootPart = null;
		this.bodyState = -1;
		finished = false;
		
		if(externalIds == null)
			throw new Exception("ExternalId cannot be null");
		
		this.externalId = externalIds.toString();
		
		try {
			if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				jiLogManager.logText(logId, "New EML object "+Thread.currentThread());
			
			source.seek(0);
			rootPart = new MimePart(false, source, this, listener, logId);
			bodyState = -1;
			valid = rootPart.hasHeaders();
			
		} catch(Exception ex) {
			if(jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION))
				jiLogManager.logTraceStackTrace(logId, ex);
			
			valid = false;
		} finally {
			source.seek(0);
		}
	}
	
	public boolean isValid() {
		return valid;
	}
	public String getSender() {
		return textFormat;
	}
	
	public void release() {
		
		try {
			attachments = null;
			
			if(tempFile != null)
				DocumentSource.delete(tempFile, logId);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String resolveLocation(String locationId) {
		return rootPart.getHeaderValue(locationId);
	}
	
	/**
	 * Runs the full parse once; after a success, later calls return at once. If parsing throws,
	 * finished stays false, the finally block discards partial attachment state and the exception
	 * propagates, so a later call tries again. A progress event is sent before and after.
	 */
	public void handleEvent(Object sourceObject, ActivationListener listener) throws Exception {
		
		String percent;
		
		if(this.finished)
			return;
		
		if(listener != null) {
			percent = "0";
			listener.onActivate( new Event(this, 4, percent));
		}
		
		try {
			
		
			rootPart.parseBody(this, source, listener);

			// No attachment parts settles bodyState at 0; otherwise it stays -1 for hasAttachments
			// to decide.
			if(attachmentParts == null) {
				bodyState = 0;
			} else {
				MimePart part;
				String mimeType;
				String type;
				String path = UrlFragments.setParam(externalId, DocumentFlags.DOCUMENT_ID.getKey(), ".");
				
				part = null;
				mimeType = null;
				type = null;
				int i = -1;
				
				this.attachments = new AttachmentInfo[attachmentParts.size()];
				
				for(i = 0; i < attachmentParts.size(); i++) {
					part = (MimePart)attachmentParts.elementAt(i);
					
					// The type comes from the file name, not the part's Content-Type; a name with
					// no known type leaves both mimeType and the extension null.
					mimeType = MimeUtil.typeForFileName(part.getFileName());
					type = null;
					
					if(mimeType != null) {
						type = MimeUtil.extensionFor(mimeType);
					}
					
					
					this.attachments[i] = new AttachmentInfo(i, 
							part.getContentId(), 
							path,
							part.getDisplayName(),
							part.getFileName(),
							type, 
							mimeType, 
							part.isInline(),
							logId);
				}
				
			}
			
			this.finished = true;
		} finally {
			if(!this.finished) {
				this.attachments = null;
				this.attachmentParts = null;
			}
			
			source.seek(0);	
			if(listener != null) {
				percent = "0";
				listener.onActivate( new Event(this, 4, percent));
			}
			
		}
	}

	/**
	 * Returns null until handleEvent has built the list. With visibleOnly, only attached entries
	 * are kept, and setIndex receives j after its increment, so kept entries are renumbered 1, 2,
	 * 3 in the shared objects; e.g. entries 0 and 2 attached out of three become a two-element
	 * array indexed 1 and 2. The array is then copied down to the filled length.
	 */
	public AttachmentInfo[] getAttachments(boolean visibleOnly) throws Exception {
		
		AttachmentInfo[] toReturn = null;
		
		if(attachments != null) {
			int j = 0;
			toReturn = new AttachmentInfo[attachments.length];
			
			for(int i = 0; i < attachments.length; i++) {
				if(visibleOnly) {
					if(attachments[i].isAttached()) {
						toReturn[j] = attachments[i];
						toReturn[j++].setIndex(j);
					}
				} else {
					toReturn[j++] = attachments[i];
				}
			}
			
			// trim to the number of entries filled
			if(j < toReturn.length) {
				AttachmentInfo[] temp = new AttachmentInfo[j];
				for(int i = 0; i < j; i++)
					temp[i] = toReturn[i];
				toReturn = temp;
			}
		}
		
		return toReturn;
	}

	public String resolveImage(String contentId) throws Exception {
		ensureTextDecoder();
		return textBuilder.resolveUrl(contentId);
	}

	private void ensureTextDecoder() throws Exception {
		if(textBuilder == null) {
			textBuilder = new CidUrlResolver();
			textBuilder.init(this, eventSink , logId);
		}
	}

	/**
	 * Lists every root header as " = Name:  value" on its own line, upper-casing the first letter
	 * of the name, e.g. subject becomes " = Subject:  ..."; values pass through
	 * AppUtil.escapeEquals.
	 */
	public String getBody() {
		
		StringBuffer toReturn;
		HeaderSet headers;
		Iterator names;
		String name;
		
		name = null;
		toReturn= new StringBuffer();
		headers = rootPart.getHeaders();
		names = headers.names();
		
		while(names.hasNext()) {
			
			name = (String)names.next();
			
			if(name.length() > 1) {
				name = new StringBuffer().append(name.substring(0, 1).toUpperCase())
				.append(name.substring(1)).toString();
			} else {
				name = name.toUpperCase();
			}
			
		    toReturn.append(" = ").append(name).append(":  ")
		    .append(AppUtil.escapeEquals(headers.get(name).getFullValue())).append("\n");
		}
		
		return toReturn.toString();
	}
	
	
	/**
	 * Returns null when no text body exists. The first successful call decodes the text part into
	 * a temp file; later calls reopen that file instead of decoding again.
	 */
	public DocumentSource openContent() throws Exception {
		
		DocumentSource ds;
		OutputStream os;
		ChunkedOutputStream cos;
		
		ds = null;
		os = null;
		cos = null;
		
		if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(logId, "Get email message text");
		
		
		if(tempFile != null) {
			ds = new DocumentSource(tempFile, false, false, 64 , true, logId);
			ds.setBuffered(true);
			
			if(!DocumentSource.exists(ds.getPath(), logId))
				tempFile = null;
			
		} else {
			
			// With no textual part, a top-level root, the text-body option set and exactly one
			// attachment part, that part becomes the body if the first visible attachment's MIME
			// type contains "text".
			if(textPart == null && this.rootPart.isTopLevel()
					&& DocumentFlags.getBoolOptionValue(logId, DocumentFlags.FLAG_TEXT_BODY)
					&& attachmentParts != null && attachmentParts.size() == 1) {
				
				AttachmentInfo[] visibleAttachments = this.getAttachments(true);
				if(visibleAttachments != null && visibleAttachments.length > 0 && visibleAttachments[0].mimeType != null && visibleAttachments[0].mimeType.toLowerCase(Locale.ENGLISH).indexOf("text") != -1)
					textPart = (MimePart)attachmentParts.get(0);
			}
				
			if(textPart != null) {
					
				tempFile = DataSource.createTempFile(logId).getPath();
				try {
				ds = new DocumentSource(tempFile, true, false, 64 , true, logId);
				ds.setBuffered(true);

				if(!TransferEncodings.isSupported(textPart.getTransferEncoding())) {
					throw new Exception("Unsupported message encoding: "+textPart.getHeaderValue("Content-Transfer-Encoding"));
				}
				
				os = new DelegatingOutputStream(ds);
				if(DocumentFlags.getBoolOptionValue(logId, DocumentFlags.FLAG_HTML_ESCAPE) && this.textPart.hasContentType("text/plain"))
					os = new HtmlEscapingWriter(os, textPart.getCharset(), logId);
				
				// The decoder wraps the optional escaping writer, so data is decoded first and
				// escaped after. Because cos is already a ChunkedOutputStream, writePart adds no
				// second decoder.
				if(textPart.hasTransferEncoding("base64")) {
					cos = Base64Codec.newStream(os, 0);
				} else if(textPart.hasTransferEncoding("quoted-printable")) {
					cos = QuotedPrintable.newDecodingStreamWithFlag(os, true, textPart.getCharset());
				} else if(os instanceof ChunkedOutputStream) {
					cos = (ChunkedOutputStream)os;
				} else {
					cos = new ChunkedOutputStream(os);
				}
				
				// Plain text is wrapped in pre tags so the HTML view keeps its line breaks; markup
				// is switched on only around the tags.
				if(textPart.hasContentType("text/plain")) {
					cos.setMarkup(true);
					cos.write("<html><body><pre>".getBytes());
					cos.setMarkup(false);
				}
				
				this.writePart(textPart, cos);
				
				if(textPart.hasContentType("text/plain")) {
					cos.setMarkup(true);
					cos.write("</pre></body></html>".getBytes());
					cos.setMarkup(false);
				}
				
				if(this.textPart.hasContentType("text/plain")) {
					this.textFormat = "Plain text";
				} else if(this.textPart.hasContentType("text/html")) {
					this.textFormat = "HTML";
				} else if(this.textPart.hasContentType("text/rtf")) {
					this.textFormat = "RTF";
				}
				
				cos.flush();
				ds.seek(0);
				} catch(Exception ex) {
					String failedFile = tempFile;
					tempFile = null;
					DocumentSource.delete(failedFile, logId);
					throw ex;
				}
			}
		}

		
		if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(logId, "Get email message text completed.");
		
		return ds;
	}

	public String getMimeType() {
		return this.contentType;
	}

	public String getTitle() {
		
		if(textPart == null)
			return "UTF-8";
		else 
			return textPart.getCharset();
	}

	public String getLogName() {
		return logId;
	}

	/**
	 * Caches only a positive result; while no visible attachment is found, each call recomputes,
	 * and each computation renumbers indices through getAttachments(true).
	 */
	public boolean hasAttachments() {
		
		AttachmentInfo[] dse;
		
		dse = null;
		
		if(bodyState == -1) {
			
			try {
				dse = getAttachments(true);
			} catch(Exception ex) {
				jiLogManager.handleException(logId, ex);
			}
			if(dse != null && dse.length != 0)
				bodyState = 1;
		}
		
		return bodyState == 1;
	}

	public boolean isSigned() {
		return true;
	}

	public String getSummary() {
		
		String subject = null;
		
		if(rootPart != null)
			subject = rootPart.getHeaderValue("Subject");
		
		if(subject==null)
			subject = "no subject";
		
		// E.g. subject Invoice gives Invoice.eml; a missing subject gives no subject.eml.
		return new StringBuffer().append(subject)
				.append(".").append("eml").toString();
	}

	public void setDetail(Object eventSink, String logId) {
		
		this.eventSink = eventSink;
		this.logId = logId;
	}

	public void writeAttachment(AttachmentInfo attachmentInfo, OutputStream target) throws Exception {
		MimePart part;
		
		if(attachmentParts == null)
			throw new IllegalArgumentException("Invalid request:  no attachments available");
		if(attachmentInfo.index > attachmentParts.size())
			throw new IllegalArgumentException("Invalid attachmentInfo:  "+attachmentInfo);
		
		// The entry's place in the list handleEvent built gives the part (both are in parse order);
		// its index may have been renumbered since.
		int position = (attachments == null) ? -1 : java.util.Arrays.asList(attachments).indexOf(attachmentInfo);
		part = (MimePart)attachmentParts.elementAt(position >= 0 ? position : attachmentInfo.index);
		
		if(part == null)
			throw new IllegalArgumentException("Invalid attachmentInfo: "+attachmentInfo);
		
		writePart(part, target);
	}
	
	public void prepare() throws Exception {}

	/** set flag to indicate request to skip this attachment
	 * 
	 * @param attachments hashset of cid's of files to skip
	 */
	public void setSkipped(HashSet attachments) {
		// An entry is marked when the set holds its content id or its name; unmatched entries keep
		// their current flag.
		if(this.attachments != null) {
			for(int i = 0; i < this.attachments.length; i++) {
				if(attachments.contains(this.attachments[i].contentId)) {
					this.attachments[i].setSkipped(true);
				} else if(attachments.contains(this.attachments[i].getName())) {
					this.attachments[i].setSkipped(true);
				}
			}
		}
	}

	/**
	 * Called by each part at the end of its parse, children before their container. The first
	 * textual part becomes the body, and a later text/html part replaces a body that is not
	 * text/html, so HTML wins over plain text whatever the order. Textual parts never join the
	 * attachments.
	 */
	void addPart(MimePart part) {
		if(part.isTextual()) {
			if(this.textPart != null) {
				if(!this.textPart.hasContentType("text/html") && part.hasContentType("text/html"))
					textPart = part;
			} else {
				textPart = part;
			}
		} else if(part.isAttachment() || (part.contentIdPresent())){
			if(attachmentParts == null)
				attachmentParts = new Vector();
			
			attachmentParts.addElement(part);
		}
	}
	
	/**
	 * Copies the bytes from dataStart up to dataEnd into output; e.g. a 25000-byte range reads
	 * 10240, 10240, then 4520 once the remaining count drops below the buffer size, and stops at
	 * 0. A decoder is added only when output is not already chunked. Start and end events go to
	 * eventSink when it is an ActivationListener.
	 */
	private void writePart(MimePart part, OutputStream output) throws Exception {
		
		byte[]	buffer;
		int bufferSize;
		int len;
		int read;
		long total;
		long position;
		ActivationListener listener;
		
		position = -1;
		total = -1;
		bufferSize = 1024*10;
		listener = null;
		
		if(eventSink instanceof ActivationListener) {
			listener = (ActivationListener)eventSink;
			listener.onActivate(new Event(this, 9, MessageResources.getMessage(1381, logId), false));
		}
		
		// add a decoder unless the stream is already a chunked stream
		if(!(output instanceof ChunkedOutputStream)) {
			if(part.hasTransferEncoding("base64")) {
				output = Base64Codec.newStream(output, 0);
			} else if(part.hasTransferEncoding("quoted-printable")) {
				output = QuotedPrintable.newPlainDecodingStream(output, part.getCharset());
			}	
		}
		
		total = part.getDataEnd()-part.getDataStart();
		buffer = new byte[total < bufferSize?(int)total:bufferSize];
		position = part.getDataStart();
		len = buffer.length;
		source.seek(position);
		
		while((read = source.read(buffer, 0, len)) != -1) {
			
			total = total - read;
			output.write(buffer, 0, read);
			
			if(total < buffer.length)
				len = (int)total;
			
			output.flush();
			
			if(total==0)
				break;
		}
		
		if(listener != null) {
			listener.onActivate(new Event(this, 10, ""));
		}
	}

}

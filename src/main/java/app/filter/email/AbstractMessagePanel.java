package app.filter.email;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import lorvarix.filter.email.pageable.PageableHTMLEditorPane;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.ImageHelper;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import app.io.ModuleException;
import app.io.ReplacingInputStream;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.ArrayUtil;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.QueueWaiter;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/**
 * Base email renderer that lays out HTML and plain text emails in a Swing editor pane and prints
 * the laid out content into page images band by band.
 * Base class for specialized message filters.
 * <p>
 * Unless the plain text option is set, the content is laid out in a PaginatedEditorPane whose page
 * format is built from the page size and margin passed to renderPage; otherwise a single
 * JEditorPane is used.
 */
abstract public class AbstractMessagePanel implements EmailFilter {
  
  static long instanceCounter = 0;
  // Document panel which references the document in this filter
  protected DocumentPanel document;
  // the log name used for trace messages
  protected String logKey;
  // the message content
  protected EmailSource message;
  // panel hosting the editor pane
  protected ValidatingPanel panel;
  // Swing editor pane the message is laid out in and printed from
  protected JEditorPane editorPane;
  // is the content currently streamed to the swing text pane
  private boolean contentLaidOut;
  // true if the message is laid out in a single pane instead of pages
  private boolean plainText;
  // the total panel dimensions
  private int panelWidth;
  // The actual available width in pixels of the main page
  protected int pageWidth;
  protected int pageIndex;
  // the margin in pixels
  protected int margin;
  // set when rendering is cancelled
  private ArrayUtil cancelled;
  // zoom factor applied when printing bands
  protected double scale;
  // the editor kit used to render the HTML content in the Swing text pane
  protected EditorKit editorKit;
  protected MessageDocument layoutCache;
  
  /**
   * Constructor.
   * Retain email file content and the owner document
   */
  public AbstractMessagePanel(final EmailSource message, final DocumentPanel document) {
    this.message = message;
    this.document = document;
    if (document != null) {
      logKey = document.getResourceName();
    }
    // The flag holder is shared with the validate tasks through getCancelled, so dispose can stop
    // work already posted to another thread.
    cancelled = new ArrayUtil(DocumentSettings.supportsEditing());
  }


  /**
   * Sets up the Swing panel and editor pane upon which the message content will be laid out.
   * The content itself is laid out later during the rendering process.
   * 
   * @param image the page image describing the geometry of the file to generate
   * @param width the page width
   * @param height the page height
   * @param margin the margin around the printable area
   */
  public void renderPage(final PageImage image, final int width, final int height, final int margin) throws Exception {
    plainText = document.getBooleanSetting(DocumentFlags.PLAIN_TEXT_EMAIL);
    if (document != null) {
      logKey = document.getResourceName();
    }
    contentLaidOut = false;
    this.margin = margin;    

    panel = new ValidatingPanel(logKey);
   
    if (!plainText) {
    	PageFormat pageFmt = new PageFormat();
      
    	Paper paper = new Paper();
      // The margin is taken from both sides. Example: width 800, height 1000 and margin 50 give an
      // imageable area at (50, 50) of 700 by 900.
      paper.setImageableArea(margin, margin, width - margin * 2, height - margin * 2);
      paper.setSize(width, height);
      pageFmt.setPaper(paper);
      
      // toDeviceX, toDeviceY, getPageCount and renderPagesInBands cast the pane to
      // PaginatedEditorPane whenever plainText is false, so this pairing must hold.
      editorPane = new PaginatedEditorPane(document, pageFmt);
    } else {
      editorPane = new JEditorPane();
      editorPane.setMinimumSize(new Dimension(width, height));
    }
    
    // Multipart layout is used only when both options are set.
    boolean multipart = document.getBooleanSetting(DocumentFlags.MULTIPART_EMAIL) &&
                        document.getBooleanSetting(DocumentFlags.MULTIPART_LAYOUT);

    // createDocument may later replace this kit and install its own in the pane.
    if (plainText) {
      editorKit = new EmailEditorKit(message, multipart, logKey, margin, plainText);
    } else {
      editorKit = new HtmlPageKit(message, multipart, logKey, margin, plainText);
    }

    editorPane.setEditorKit(editorKit);

    pageWidth = width;
    pageIndex = -1;
  
     try {
    	  	
	    	JScrollPane scrollPane = new JScrollPane();
	      // A vertical scroll bar would take width from the viewport. With it never shown, the
	      // pane keeps the full page width.
	      scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
	      editorPane.setEditable(false);
	      scrollPane.setMaximumSize(new Dimension(image.getScaledWidth(), image.getScaledHeight()));
	      scrollPane.getViewport().add(editorPane);
	
	      panel.setLayout(new BorderLayout());
	      panel.add(scrollPane);
	      panel.setVisible(true);
	       
	      Insets insets = panel.getInsets();
	      
	      // The panel is widened by its own insets and the scroll pane's, so the room inside both
	      // stays width pixels. Example: width 800 and a one pixel scroll pane border on each side
	      // give 802.
	      panelWidth = width  + insets.left + insets.right;
	
	    	insets = scrollPane.getInsets();       	
      	panelWidth += insets.left + insets.right;
    
	      // Only the width is derived from the page. The height starts at a fixed 100 pixels.
	      int panelHeight = 100;
	      panel.setBounds(0, 0, panelWidth, panelHeight);
	     	      	     
	      // Exceptions from setup and layout are logged here, so renderPage returns normally even
	      // when layout failed.
	      layoutAndWait();
	      
      } catch (Exception exc) {
    	   jiLogManager.logTraceStackTrace(logKey, exc);
    }
  }
  
  /** 
   * Cancels rendering and wakes any thread waiting for the panel.
   */
  public void dispose() {
  	 
    // The flag is set before waking, so woken threads and validate tasks that run later both see
    // the cancel.
    cancelled.set(true);
    if (panel != null) {
      panel.wakeWaiters();
    }   
  }
  
  /** 
   * Clears the cancelled state.
   */
  public void flushCache() {
 
    // Must be called before this panel renders again after dispose or attachImage. Both leave the
    // flag set, and the render steps check it.
    cancelled.set(false);
 
  }
  
  
  /**
   * Validates the panel and waits for the validation to complete.
   */
  private synchronized void layoutAndWait() {
	  // The option picks the queue the validate task is posted to: the Swing event queue by
	  // default, Config's queue when set.
	  if (!DocumentFlags.getBoolOptionValue(logKey, DocumentFlags.VALIDATE_ON_QUEUE)) {
	  	validateOnEventThread();
	  }
	  else {
	  	validateOnQueue();
	  }
 
    // No wait after a cancel, since the validate task skips its work then.
    if (!cancelled.get()) {
      panel.waitForValidate();
    }
    
  	// Waits up to 60000 ms for the queue when not on the event thread. If the first wait fails it
  	// waits once more and ignores that result.
  	if (!cancelled.get() && !QueueWaiter.waitIfNotEventThread(60000L, logKey)) {
  		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
  			jiLogManager.logText(logKey, "initial wait for queue failed.");
  		}
  		// retry once
			QueueWaiter.waitIfNotEventThread(60000L, logKey);
  	}  	
  }
  
  /**
   * Validates the panel on the event dispatch thread, or directly when the document's toolbar is visible.
   */
	private void validateOnEventThread() {
  	if (!document.isToolbarVisible()) {
 			SwingUtilities.invokeLater(createValidateTask());
 		} else {
 			createValidateTask().run();
 		}
  }
	
	
	/**
	 * Same choice as validateOnEventThread, but the task is posted to Config's queue instead of
	 * the Swing event queue.
	 */
	private void validateOnQueue() {
  	if (!document.isToolbarVisible()) {
 			Config.runTask(createValidateTask(), false, logKey);
 		} else {
 			createValidateTask().run();
 		}
  }

	
	/**
	 * The cancel flag is checked when the task runs, not when it is created, so a dispose between
	 * posting and running skips the validate.
	 */
	private Runnable createValidateTask() {
		return new Runnable() {
			
			public void run() {
				// already terminated so no need to validate
				if (!getCancelled(AbstractMessagePanel.this).get()) {
			    if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) {
			      jiLogManager.logText(logKey, "Validate Email Panel.");
			    }
			    
			    // Validate lays out nothing while a container is not displayable. addNotify makes
			    // the panel displayable without adding it to a window.
			    panel.addNotify();
			    panel.setDoubleBuffered(false);
			    panel.setOpaque(true);
			    panel.validate();
			  }
			}
		};
	}
	
	
  /** 
   * Parses the message content and lays it out in the editor pane.
   */
  public void renderToFile(final DocumentSource modelFile, 
  		                     final PageImage image, 
  		                     ActivationListener listener) throws Exception {
  	
    if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
      jiLogManager.logText(logKey, "Parsing message content.");
    }
    // A second call returns before any listener event, so listeners hear only about the first
    // parse after the flag was cleared.
    if (contentLaidOut) return;
  	
    Document modelDoc = null;
    
    modelDoc = convert(modelFile);
    
    // notify of completion of the parsing step
    if (listener != null) {
    	listener.onActivate(new Event(this, 9, 
    			              MessageResources.getMessage(1360, logKey), false));
    }
    
    if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
      jiLogManager.logText(logKey, "Message content parsed.");
    }   
          
    if (!cancelled.get()) {
    	
    	// The size limit applies only with the plain text option. A document over the limit aborts
    	// with a localized ModuleException before layout.
    	if (document.getBooleanSetting(DocumentFlags.PLAIN_TEXT_EMAIL) && !checkDocumentSize(modelDoc)) {
    		throw new ModuleException(MessageResources.getMessage(1324, logKey));
    	}
    	
  		// layoutContent sets contentLaidOut, which openDocument requires. It stays unset when
  		// renderPage has not created the pane.
  		layoutContent(modelDoc, listener);
     	// add the message header unless the file is an MHT archive
      if (!image.fileName.endsWith(".mht")) {
        String sMsgHeader = (lookupHeader(message, document.getBooleanSetting(DocumentFlags.EMAIL_HEADER)));

        if (sMsgHeader !=null) {
          ((MessageDocument)modelDoc).insertHtml(sMsgHeader);
        }
      }
    		
      // re-run the validate now that the content has been streamed to the Swing text pane
      layoutAndWait();
    }
     
    // Sent even when rendering was cancelled, so listeners always see the end of this step.
    if (listener != null) {
    	listener.onActivate(new Event(this, 10, ""));
    }
  
  }
  
  /**
   * Parses the source through the installed editor kit into a new document from createDocument.
   * Without a source the document is returned empty. The reader is closed even when reading
   * throws.
   */
  public Document convert(DocumentSource modelFile) throws Exception {
    if (message == null) {
      throw new Exception("No message to parse");
    } 
    Document modelDoc = null;
    String contentType = message.getMimeType();
    // content as a character stream
    InputStreamReader contentIS = null;
    
    try {
      // The UTF-8 default reaches createDocument only when there is no source. Otherwise the
      // detected charset, possibly null, replaces it.
      String charSet = "UTF-8";
      if (modelFile != null) {
      	// get character set from the actual file 
      	charSet = determineCharset(modelFile);
        contentIS = createReader(modelFile, charSet);        
      }

      modelDoc = createDocument(contentType, charSet, plainText);

      if (contentIS != null) {
        editorKit.read(contentIS, modelDoc, 0);
      }
      
      if (modelDoc instanceof EmailHtmlDocument) {
      	message.setSkipped(((EmailHtmlDocument) modelDoc).getContentIds());
      }
   
    } finally {
      if (contentIS != null) {
        contentIS.close();
      }     
    }
    return modelDoc;
  }

  /**
   * Returns a charset name the JVM accepts. An unsupported name that starts with "ISO" and
   * contains a dash is cut back one dash segment at a time: "ISO-8859-15-X" tries "ISO-8859-15",
   * then "ISO-8859", then "ISO", until one works. The prefix check is case-sensitive. Any other
   * unsupported name, or a failure of every cut, yields ISO-8859-1.
   */
  private String findSupportedEncoding(String charEncoding) {
  	String encoding = charEncoding;
    boolean OK = false;
    
    try {
      String s = "test";
      s.getBytes(encoding);
      OK = true;
    } catch (UnsupportedEncodingException exc) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION)) {
        jiLogManager.logTraceStackTrace(logKey, exc);
      }
    	
    	if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) { 		
    		jiLogManager.logText(logKey, "Unsupported character encoding:  "+charEncoding);
    	}
    	// if the content-type header contains an unsupported encoding try and
      // identify and use a supported one in the family
      if ((!OK) && encoding.indexOf("ISO") == 0 && encoding.indexOf("-") != -1) {
        int i = encoding.lastIndexOf('-');
        while (!OK && i != -1) {
          encoding = encoding.substring(0, i);
          try {
            String s = "test";
            s.getBytes(encoding);
            OK = true;
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) { 		
                		jiLogManager.logText(logKey, "Fallback encoding of "+encoding+" used.");
                	}
          } catch (UnsupportedEncodingException e2) {
            i = encoding.lastIndexOf('-');
          }
        }
      }
    }
    if (!OK) {
      encoding = "ISO-8859-1";
    	if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) { 		
    		jiLogManager.logText(logKey, "Default encoding of "+encoding+" used.");
    	}
    }
    return encoding;
  }
  
/**
 * All documents must be smaller than the configured limit to be filtered. This
 * prevents memory errors filtering large documents.
 * @return true if the size is OK
 */
	protected abstract boolean checkDocumentSize(Document doc);


	/**
   * Looks for a byte order mark at the start of the source and positions the source after it.
   * @param unicodeStream the data source
   * @return the charset entry of the byte order mark found, or the default entry if none matches
   * @exception Exception the exception if read throws one
   */
  private String detectBomCharset(final DocumentSource unicodeStream) throws Exception {
    unicodeStream.seek(0L);
    // Only four bytes are read, so no entry in BOMS may be longer than four bytes.
    byte buffer[] = new byte[4];
    unicodeStream.read(buffer);
     
    // maxBOM marks "not found" and doubles as the index of the default entry, so CHARSETS needs an
    // entry at index 5.
    int maxBOM = 5;
    int bomIndex = maxBOM; // not found
    byte[] thisBOM;
  
    // look for a BOM from the buffer. If found exit the loop immediately
    for (int ii=0; (ii<MailConstants.BOMS.length)&& (bomIndex==maxBOM); ii++) {

        // The first complete match ends the search, so an entry that begins with another entry's
        // bytes must be listed before that entry.
        int jj=0;
        thisBOM = MailConstants.BOMS[ii];
        // check each digit in the BOM
        for (; (jj< thisBOM.length) && (buffer[jj]==thisBOM[jj]); jj++) {
          continue;
        }
        // all digits found, we have our charset
        if (jj==thisBOM.length) {
            bomIndex = ii;
        }
    }
  
    // skip the BOM if one was found
    if (bomIndex!=maxBOM) {
        // The source is left just past the mark so the reader never decodes it. With no match it
        // is rewound to the start.
        unicodeStream.seek((long) MailConstants.BOMS[bomIndex].length);
    } else {
        unicodeStream.seek(0L);
    }
  
    return MailConstants.CHARSETS[bomIndex];
  }

  /**
   * Select the encoding for this document, from its byte order mark or else from the message.
   * @return Returns the encoding entry used in creating a String from the stream of bytes.
   */
  protected String determineCharset(DocumentSource doc)throws Exception {
    // if the file does have a BOM apply it
    String charEncoding = detectBomCharset(doc);

    // A null entry means the mark gave no charset, so the message title is used instead, with
    // "unicode" read as ISO-8859-1. A null result makes createStreamReader use the platform
    // default.
    if (charEncoding == null) {
      
      String title = null;  
      String header = null;
      if (message != null) {
        message.getTitle();
        title = message.getTitle();
        header = message.resolveLocation("Content-Transfer-Encoding");
      }
      if ("unicode".equalsIgnoreCase(title)) {
        title = "ISO-8859-1";
      }

      if ("quoted-printable".equalsIgnoreCase(header)) {
        if(AppUtil.isEmpty(title) ||
          "us-ascii".equalsIgnoreCase(title)) {
          // quoted-printable messages without a usable charset are decoded with ISO-8859-1
        	  title = "ISO-8859-1";
        	}
      }
      charEncoding = title;
    }  
    return charEncoding;
  }
  
  /** Create an input reader for the given file.
   * 
   * @param file The file to wrap
   * @param charSet the character set used to wrap the stream as
   * @return a reader capable of reading the stream with the provided encoding
   * @throws Exception
   * @throws UnsupportedEncodingException
   */
  protected InputStreamReader createReader(DocumentSource file, String charSet) 
  	throws Exception, UnsupportedEncodingException {
  	
  	return createStreamReader(new FileStreamAdapter(file), charSet);  	
 } 
   
  /** Create an input reader for the given file that replaces the given strings while reading.
  * 
  * @param file The file to wrap
  * @param charSet the character set used to wrap the stream as
  * @param searchChar the strings to replace
  * @param replaceChar the replacements
  * @return a reader capable of reading the stream with the provided encoding
  * @throws UnsupportedEncodingException
  */
 protected InputStreamReader createFilteredReader(DocumentSource file, String charSet, String[] searchChar, String[] replaceChar) throws UnsupportedEncodingException { 	
 	 FileStreamAdapter adapter = new FileStreamAdapter(file);
 	 return createStreamReader(new ReplacingInputStream(adapter, searchChar, replaceChar), charSet);  	
 }

 
 /** Create an input reader for the given stream.
  * 
  * @param iStr The stream to wrap
  * @param charSet the character set used to wrap the stream as, or null for the platform default
  * @return a reader capable of reading the stream with the provided encoding
  * @throws UnsupportedEncodingException
  */
  private InputStreamReader createStreamReader(InputStream iStr, String charSet) throws UnsupportedEncodingException {	 
   	// create file reader
    InputStreamReader contentIS = null;
    
    // Without a charset the reader uses the platform default encoding. Otherwise
    // findSupportedEncoding returns a name the JVM accepts, so the reader constructor does not
    // throw for unknown names.
    if (charSet == null) {
    	// In both branches the prolog filter sits on the byte stream, below the decoder.
    	if (document.getBooleanSetting(DocumentFlags.STRIP_XML_PROLOG)) {
    		 XmlPrologFilter prologIS = new XmlPrologFilter(iStr);
    		 contentIS = new InputStreamReader(prologIS);
    	} else {
    		 contentIS = new InputStreamReader(iStr);
    	}
    } else {
    	if (document.getBooleanSetting(DocumentFlags.STRIP_XML_PROLOG)) {
    		XmlPrologFilter prologIS = new XmlPrologFilter(iStr);
    		contentIS = new InputStreamReader(prologIS, findSupportedEncoding(charSet));
   		} else {
   			contentIS = new InputStreamReader(iStr, findSupportedEncoding(charSet));
      }
    }   
   	return contentIS;
  }
  
  
  /**
   * Input filter that rewrites the bytes following a "<?xml" marker.
   */
  private class XmlPrologFilter extends FilterInputStream {
    
    /**
     * Each marker position accepts either case, so mixed case such as "<?xMl" also matches.
     */
    byte[] lowerMarker;
    byte[] upperMarker;

    /**
     * Kept across calls, so a partial match carries into the next read.
     */
    int matchCount = 0;

    boolean done = false;
    
    protected XmlPrologFilter(InputStream i) {
      super(i);
      try {
        lowerMarker = "<?xml".getBytes("UTF-8");
        upperMarker = "<?XML".getBytes("UTF-8");
      } catch (UnsupportedEncodingException exc) {
        jiLogManager.handleException(logKey, exc);
      }
    }
    
    /**
     * Bytes are changed in place and the count returned is always the underlying read's, so the
     * stream length never changes. At end of stream count is -1 and nothing is touched.
     */
    public int read(byte[] dst, int dstOffset, int dstLength) throws IOException {
      int count = super.read(dst, dstOffset, dstLength);
      
      boolean candidate = false;
      int moveCount = 0;
      
      //determine if <?XML exists in dst
      for (int i=dstOffset;
          i<(dstOffset+count);
          i++) {

        if (dst[i] == lowerMarker[0] || matchCount != 0) {
            candidate = true;
            for (int j=1;
                candidate && j<(lowerMarker.length-matchCount);
                j++) {
                  
              if (dst.length > (i+j) &&
                lowerMarker.length > (j+matchCount)) {
                if (dst[i+j] != lowerMarker[j+matchCount] &&
                  dst[i+j] != upperMarker[j+matchCount]) {
                    
                  if (dst[i+j] == 0x00) {
                    matchCount += j;
                  } else {
                    matchCount = 0;;
                  }
                  candidate = false;
                  continue;
                }
                if (candidate && j == (lowerMarker.length-matchCount-1)) {
                  dst[i+1-matchCount] = dst[(i+2)-matchCount];
                  dst[i+2-matchCount] = dst[(i+3)-matchCount];
                  dst[i+3-matchCount] = dst[(i+4)-matchCount];
                  dst[i+4-matchCount] = dst[(i+1)-matchCount];
                  matchCount = 0;
                }
              } else {
                candidate = false;
                matchCount += j;
              }
            }
          }
          
          if (matchCount > 1) {
            i += (matchCount-1);
          }
      }
      return count;
    }
    
  }
  
  /**
   * Returns the header text built by the editor kit, or null if the kit is not pageable.
   */
  protected String lookupHeader(EmailSource email, boolean email_source) throws Exception {
  	return (editorKit instanceof PageableEditorKit)
  		? ((PageableEditorKit) editorKit).createHeader(email, email_source)
  		: null;
	}

  
  /**
   * Lays out the parsed content in the editor pane using the installed editor kit.
   * @param modelDoc the already parsed and displayable document
   * @param listener the progress listener
   */
  protected synchronized void layoutContent(Document modelDoc, ActivationListener listener) {
 
    // Without a pane, either before renderPage or after attachImage, nothing is laid out and
    // contentLaidOut stays false, so openDocument later throws.
    if (editorPane == null) return;

    if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
      jiLogManager.logText(logKey, "Laying out message content.");
    }
     
    editorPane.setDocument(modelDoc);
    editorPane.setEditable(false);
    
    contentLaidOut = true;

    if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
      jiLogManager.logText(logKey, "Message layout completed.");
    }
  }
  
  /**
   * Get the Swing document to load the content in the editor kit and panel.
   * @param contentType The requested content type
   * @param charEncoding the character encoding of the content
   * @param isStream selects the editor kit used for the document
   * @return A document of the requested type
   */
  protected abstract Document createDocument(String contentType, String charEncoding, boolean isStream);  
  
  

  /* (non-Javadoc)
   * @see app.filter.email.EmailFilter#toDeviceX(int)
   */
  public int toDeviceX(int page) {
    // wait for validate
  	panel.waitForValidate();
    // Waiting first means the size read here is the laid-out one.
    return (plainText) ? editorPane.getWidth() : ((PaginatedEditorPane) editorPane).widthForPage(page);
  }
  
   
  /* (non-Javadoc)
   * @see app.filter.email.EmailFilter#toDeviceY(int)
   */
  public int toDeviceY(int page) {
    // wait for validate
  	panel.waitForValidate();
    return (plainText) ?  editorPane.getHeight() : ((PaginatedEditorPane) editorPane).heightForPage(page);
  }
  
  /* (non-Javadoc)
   * @see app.filter.email.EmailFilter#attachImage(app.image.PageImage)
   */
  public synchronized void attachImage(PageImage image) {
  	
    // no longer required when image has been generated
    this.dispose();
     
    // After this the panel holds no message, kit, pane or document, and openDocument throws. The
    // cancel flag set by dispose stays set until flushCache.
    if (message != null) {
      message.release();
    }
   
    if (plainText) {
    	// The cast requires EmailEditorKit to be a PageableEditorKit.
    	if (this.editorKit instanceof EmailEditorKit) {
    			((PageableEditorKit)this.editorKit).release();
    	}
    } else {
    	if (this.editorKit instanceof PageableEditorKit) {
    			((PageableEditorKit)this.editorKit).release();
    	}
    }
    
    editorKit = null;
    editorPane = null;
   
    layoutCache = null;
    contentLaidOut = false;
    document = null;
  }
  
  /* (non-Javadoc)
   * @see app.filter.email.EmailFilter#openDocument(java.lang.String, app.image.ImageSource, app.image.PageImage, ji.v1event.ActivationListener, app.document.DocumentPanel, boolean)
   */
  public void openDocument(String sMimeType, ImageSource stream, PageImage pageImage,
                                ActivationListener listener,
                                DocumentPanel document, boolean detectBoundaries) throws Exception {
    
    if (contentLaidOut) {
    	
 	    // The band height is chosen so one band image fits in 2 MiB at 4 bytes per int RGB pixel.
 	    // Example: width 800 and scale 1.0 give 2097152 / 3200 = 655 rows, then clamped between 1
 	    // and the page height. setZoom must set a scale that makes the divisor at least 1, since a
 	    // divisor of 0 throws ArithmeticException.
 	    int bufferCapacity = 2*1024*1024;
 	    
 	    // estimate bandHeight from the buffer capacity
 	    int bandHeight = bufferCapacity/(int)(pageImage.width*4*scale);
 	    
 	    if( bandHeight < 1)
      {
         bandHeight = 1;
      } else if (bandHeight > pageImage.height) {
        bandHeight = pageImage.height;
      }
                
    	  renderPagesInBands(sMimeType, stream, bandHeight, pageImage,
                          listener, document, plainText, detectBoundaries);
    } else {
    	throw new IllegalStateException("content not set");
    }
    
    
  }

  /**
   * Prints the laid-out page into the target one band at a time and passes each band to
   * ImageHelper.
   */
  private void renderPagesInBands(String sMimeType,
                                 ImageSource source,
                                 int bandHeight,
                                 PageImage image,
                                 ActivationListener listener,
                                 DocumentPanel document,
                                 boolean isPlainText,
                                 boolean detectBoundaries) throws Exception {
   
    int pageHeight = image.height;
    
    int totalPixelCount = 0;   
    int imageHeight = (int)(bandHeight*scale);
    
    // Example: page height 1000, band 300 and scale 1.5 give imageHeight 450 and three full bands
    // of 1350 scaled rows. The partial band of 100 rows adds 150, for 1500 rows in four bands.
    int bandCount = pageHeight/bandHeight;

    // The step comes from the full band count before the partial band is added, so progress
    // reaches 100 on the partial band.
    double stepPercent = (100 / (double)bandCount);
    Event event = new Event(this, 4, "0");

    totalPixelCount = (bandCount*imageHeight);
    boolean incompleteBand = ((pageHeight % bandHeight) != 0 );
    if( incompleteBand )
    {
      totalPixelCount += (int)((pageHeight - bandCount*bandHeight) * scale );
      bandCount++;
    }

    double multiplier = 0;
    double runningTotal = 0;
    int extraRows = 0;

    // When truncation leaves the summed rows short of the scaled page height, every band gets one
    // more row, and multiplier spreads one-row cuts across the bands. Example: 1500 summed rows
    // against a scaled height of 1502 give imageHeight 451 and multiplier (1500 + 4 - 1502) / 4 =
    // 0.5.
    if (totalPixelCount < image.getScaledHeight()) {
       imageHeight++;
       multiplier = (double)(totalPixelCount + bandCount - image.getScaledHeight())/(double)bandCount;
    }

    // Checked before the band image is allocated, so a cancelled render allocates nothing.
    if (cancelled.get()) return;
    
    // One band at the scaled page width, reused for every band.
    BufferedImage bandImg = new BufferedImage(image.getScaledWidth(), imageHeight, BufferedImage.TYPE_INT_RGB);
    
    Graphics2D g = bandImg.createGraphics();
    
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_OFF);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                       RenderingHints.VALUE_FRACTIONALMETRICS_ON);

    // scale the graphics by the zoom factor
    g.scale(scale, scale);
    
    source.configure(4, false);
   
    source.setSize(image.getScaledWidth(), image.getScaledHeight());
    ImageHelper helper = new ImageHelper(logKey, document, image, null, bandImg.getSource(), 
                                         0, 0, image.getScaledWidth(), image.getScaledHeight(), 
                                         0, source, 1);
    helper.setDetectBoundaries(detectBoundaries && image.boundaryDetection);

    int yOffset = 0;
  
    try {
      for(int i=0; i<bandCount && !cancelled.get(); i++) {
      
        helper.reset();
       
        // Clip and fill use page coordinates because g is scaled. After the translate below, page
        // row yOffset lands at the top of the band image, so yOffset and the translation must
        // advance together.
        g.setClip(0,yOffset,image.width,bandHeight);
        
        // fill the band white before printing
        g.setColor(Color.white);
        g.fillRect(0, yOffset, image.width, bandHeight);
       
        
        // render the swing document on to the correct part of the image.
        if (isPlainText) {
          // The whole pane is printed for every band, and the clip keeps only this band.
          editorPane.print(g);
         } else {
          // print the current page of the paginated content
          ((PaginatedEditorPane)editorPane).print(g,
                     ((PaginatedEditorPane)editorPane).getPageFormat(image.pageNumber-1),
                     image.pageNumber-1);
        }
        
        boolean insertBlankPage = helper.advance(0L, true);
        
        event.setMessage(Integer.toString((int)(i*stepPercent)));
        if( listener != null )
          listener.onActivate(event);
    
        if(insertBlankPage) {
        	if( (helper.getStatus() | 0x40) == 0x40) {
          } else if( (helper.getStatus() | 0x80) == 0x80) {
          }
        }
      
        // move the offset down by the height of the band.
        yOffset+=bandHeight;
        
        // move graphics down accordingly
        g.translate(0, -bandHeight);
        
        // A band advances one row less each time runningTotal crosses a whole number. With
        // multiplier 0.5 that is every second band, starting from the third.
        if( (multiplier > 0.0) && ((int)runningTotal > (int)(runningTotal - multiplier)) ) {
          helper.advance(0, (imageHeight-1));          
          extraRows++;
        } else {
          helper.advance(0, imageHeight);
        }

        runningTotal+=multiplier;
      }
      
      if (helper.isBlank())
      {
      	image.renderState = 24;
      }
      
    } catch (Exception exc) {
      // Failures are logged and the method returns normally. The finally block still frees the
      // band image and the helper.
      jiLogManager.logTraceStackTrace(logKey, exc);
      return;
    } finally {
      if (bandImg != null) {
        bandImg.flush();
        bandImg = null;
      }
      if (helper != null) {
        helper.release();
      }
     
      if (image.renderState > 1) {
      	source.finish();
      }
    }
   
  }
  
    
    
  /* (non-Javadoc)
   * @see app.filter.email.EmailFilter#setZoom(double)
   */
  public void setZoom(double zoom) {
    this.scale = zoom;
  }
 
  /* (non-Javadoc)
   * @see app.filter.email.EmailFilter#getPageCount()
   */
  public int getPageCount() {
    // Reports one page before renderPage, after attachImage, or for plain text.
    return (editorPane == null || plainText) ? 1 : ((PaginatedEditorPane)editorPane).getNumberOfPages();
  }

  
  protected class PaginatedEditorPane extends PageableHTMLEditorPane {

    public PaginatedEditorPane(DocumentPanel aDocument, PageFormat pageFormat) {
      super(pageFormat);
      // Constructing the pane overwrites the enclosing panel's plainText from the document option.
      plainText = aDocument.getBooleanSetting(DocumentFlags.PLAIN_TEXT_EMAIL);
    }
    
    protected EditorKit createDefaultEditorKit(){
      return super.createDefaultEditorKit();
    } 

    /**
     * Falls back to the pane's own width when the kit is not pageable.
     */
    public int widthForPage(int pageIndex) {
      return (getEditorKit() instanceof PageableEditorKit) ? ((PageableEditorKit)getEditorKit()).getPageWidth(pageIndex) : super.getWidth(); 
    }
    
    /**
     * The pane's own height is used when the kit is not pageable, or when it reports that it uses
     * the default height.
     */
    public int heightForPage(int pageIndex) {
        
        return (getEditorKit() instanceof PageableEditorKit) ? 
        		                                  (((PageableEditorKit)getEditorKit()).usesDefaultHeight()) ?
        		                                  super.getHeight() :
        		                                  ((PageableEditorKit)getEditorKit()).getPageHeight(pageIndex) :
        		                                  super.getHeight();   
    }
  }


	static boolean setPlainText(AbstractMessagePanel messagePanel, boolean plainText) {
		 messagePanel.plainText = plainText;
		 return plainText;
	}


	/**
	 * Lets the anonymous validate task read the cancel flag when it runs.
	 */
	static ArrayUtil getCancelled(AbstractMessagePanel panel) {
		return panel.cancelled;
	}


}

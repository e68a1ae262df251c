/*
 * Supplies the two steps the base panel leaves open. The size check compares the parsed document
 * length with the document's HTML decoder limit, and createDocument installs a fresh editor kit
 * for the requested mode and returns that kit's default document, which the base convert then
 * reads the content into.
 */
package app.filter.email;

import javax.swing.text.Document;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import valritor.logging.jiLogManager;

/**
 * Message panel that lays out HTML and plain text emails.
 */

public class HtmlMessagePanel extends AbstractMessagePanel  {
  
  /**
   * Constructor.
   */
  public HtmlMessagePanel(EmailSource message, DocumentPanel document) {
    super(message, document);
  }

  	
  /**
   * Checks the document length against the configured HTML decoder limit.
   */  
  protected boolean checkDocumentSize(Document doc) {
  	if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
    	jiLogManager.logText(logKey, "htmlDecoderMax="
                    			+ document.getIntOption(DocumentFlags.HTML_DECODER_MAX)
      								+ "; document size=" + doc.getLength());  
  	}
  	// The limit is inclusive: with a limit of 100000, a length of 100000 passes and 100001 fails.
  	return doc.getLength() <= document.getIntOption(DocumentFlags.HTML_DECODER_MAX);
	}
  
	protected Document createDocument(String contentType, String charEncoding, boolean isStream) {
		Document doc = null;

		boolean isMultipart = document.getBooleanSetting(DocumentFlags.MULTIPART_EMAIL) &&
                          document.getBooleanSetting(DocumentFlags.MULTIPART_LAYOUT);

    // isStream selects the same kit types renderPage chose, replacing that kit with a new
    // instance.
    if (isStream) {
      this.editorKit = new EmailEditorKit(message, isMultipart, logKey, margin, isStream);
    } else {
    	this.editorKit = new HtmlPageKit(message, isMultipart, logKey, margin, isStream);
    }
    // The kit is also kept in the field, which convert uses to read the content.
    if (editorPane != null) {
    	editorPane.setEditorKit(this.editorKit);
    }
    
    // The cast requires the kit's default document to be an EmailHtmlDocument.
    doc = (EmailHtmlDocument) editorKit.createDefaultDocument();    
  	doc.putProperty("content-type", contentType );
  	doc.putProperty("stream", charEncoding);
  	// Swing's HTML reader then ignores a charset directive in the content, keeping the reader's
  	// chosen encoding.
  	doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
  	return doc;
	}
}

/*
 * Builds Swing HTML documents and views for showing an email body, optionally laid out as pages.
 * Each document gets its own style sheet: a body rule whose padding is the configured margin in
 * page mode and zero otherwise, followed by fixed rules for paragraphs, preformatted text, links
 * and the message header table. The parser is created once per kit and shared by every document it
 * makes. The view factory hands IMG elements to an image view bound to the email source, and all
 * other elements go to the pageable base factory.
 */
package app.filter.email;

import lorvarix.filter.email.pageable.PageableHTMLEditorKit;
import lorvarix.filter.email.pageable.PageableStyleSheet;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

import app.util.AppUtil;

import valritor.logging.jiLogManager;

public class HtmlPageKit extends PageableHTMLEditorKit implements PageableEditorKit {

	private static final String[] bodyStyles =
		{"body { padding: <margin>px;  "
			+"font-family: Verdana, Arial, san-serif; "
			+"font-size: 12pt; }",
		"body { padding: <margin>px <margin>px 0px <margin>px;  "
				+"font-family: Verdana, Arial, san-serif; "
				+"font-size: 12pt; }",
		"body { padding: 0px <margin>px 0px <margin>px;  "
				+"font-family: Verdana, Arial, san-serif; "
				+"font-size: 12pt; }",
		"body { padding: 0px <margin>px <margin>px <margin>px;  "
				+"font-family: Verdana, Arial, san-serif; "
				+"font-size: 12pt; }"};
		
	private static final String[] baseStyles =
		{"p { margin-top: 12px;}",
		"pre { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
		"a { color: blue; text-decoration: underline; }",
		".messageHeader { width: 100%; border: none; border-collapse: collapse; background-color: #D2D2D2; }",
		".messageHeaderTitle { border: none; font-family: Calibri,sans-serif; font-weight: bold; font-size: 12pt; text-align: left; vertical-align: top; padding: 2px 5px 2px 10px;"
				+"background-color: #D2D2D2; }",
		".messageHeaderData {border: none; font-family: Calibri,sans-serif; font-size: 12pt; padding: 2px 10px 2px 2px;"
				+"background-color: #D2D2D2; }",
		 ".paddingRow { padding: 0px; font-size: 5pt;}"};
		
	/**
	 * One factory per kit, created in the constructor, so release() acts on the same instance that
	 * built the views.
	 */
	private ViewFactory pageViewFactory;
	private String marginText;
	/**
	 * Decides page mode on its own; the separate marginFlag only reaches the image views.
	 */
	private boolean marginEnabled;
	private String sourceName;
	private Parser parser;
	
	
	public HtmlPageKit(EmailSource source, boolean marginFlag, String sourceName, int margin, boolean marginEnabled) {
		
		super(sourceName);
		
		pageViewFactory = new PageViewFactory(source, marginFlag);
		this.marginText = "" + margin;
		this.marginEnabled = marginEnabled;
		this.sourceName = sourceName;
	}
	
	
	/**
	 * Creates the parser on first call and caches it in the field. The Swing ParserDelegator is
	 * loaded by name; if that throws anything, the error is logged and the base kit's parser is
	 * used instead, and either result is kept, so the lookup runs only once.
	 */
	protected Parser getParser() {
		
		Parser	parser;

		if(this.parser == null) {
			try {
				parser = (Parser)Class.forName("javax.swing.text.html.parser.ParserDelegator").newInstance();
			} catch(Throwable ex) {
				jiLogManager.handleException(sourceName, ex);
				
				parser = super.getParser();
			}
			
			this.parser = parser;
			
		} else {
			parser = this.parser;
		}
		
		return parser;
	}
	
	public Document createDefaultDocument()	{
		
		return createDocument(0);
	}

	/** construct Html for table header 
	 * 
	 * @param source header data
	 * @param allowExternal allow external URL's
	 * @return HTML
	 */
	public String createHeader(EmailSource source, boolean allowExternal) throws Exception {
		return HeaderTableBuilder.buildHeaderTable(source, allowExternal, sourceName);
	}

	/**
	 * Only index 0 is requested within this class. The <margin> tokens in the chosen body rule
	 * become the margin in page mode and 0 otherwise, e.g. margin 20 turns index 0 into padding:
	 * 20px. The body rule is added before the base rules.
	 */
	private Document createDocument(int styleIndex) {
		
		PageableStyleSheet	styleSheet;
		EmailHtmlDocument	doc;
		String				margins;
		
		styleSheet = new PageableStyleSheet();
		
		doc = new EmailHtmlDocument(styleSheet, sourceName);
		
		margins = bodyStyles[styleIndex];
		if(isPageMode()) {
			margins = AppUtil.replaceToken(margins, "<margin>", marginText);
		} else {
			margins = AppUtil.replaceToken(margins, "<margin>", "0");
		}
	
		styleSheet.addRule(margins);
		
		for(int i = 0; i < baseStyles.length; i++) {
			styleSheet.addRule(baseStyles[i]);
		}
		
		doc.setParser(getParser());

		// A negative priority makes the Swing HTML document load synchronously, so content is
		// complete when reading returns; the threshold sets how many tokens are buffered between
		// structure updates.
		doc.setAsynchronousLoadPriority(-1);
		doc.setTokenThreshold(100);
		
		return doc;
	}

	public boolean isPageMode() {
		return marginEnabled;
	}

	public boolean usesDefaultHeight() {
		return isPageMode();
	}

	public StyleSheet getStyleSheet() {
		return super.getStyleSheet();
	}

	public ViewFactory getViewFactory() {
		return pageViewFactory;
	}

	public void release() {
		if(pageViewFactory != null)
			((PageViewFactory)pageViewFactory).releaseView();
	}
	
	/**
	 * The page format size is a double and is truncated, e.g. 792.9 gives 792.
	 */
	public int getPageHeight(int pageIndex) {
		return (int)super.getPageFormat(pageIndex).getHeight();
	}
	
	public int getPageWidth(int pageIndex) {
		return (int)super.getPageFormat(pageIndex).getWidth();
	}
	
	
	
	
	public class PageViewFactory extends PageableHTMLEditorKit.PageableViewFactory {
		
		private EmailSource source;
		private boolean marginFlag;
		private View currentView;
		private int level;
		
		public PageViewFactory(EmailSource source, boolean marginFlag) {
			this.source = source;
			this.marginFlag = marginFlag;
			this.currentView = null;
			this.level = 0;
		}
		
		/**
		 * Elements that carry an element name attribute skip the tag lookup and go to the base
		 * factory; only IMG tags get an EmailImageView with this factory's email source and margin
		 * flag.
		 */
		public View create(Element elem) {
			
			View view = null;
			Object o = null;
			AttributeSet attrs = elem.getAttributes();
			Object elementName = attrs.getAttribute(AbstractDocument.ElementNameAttribute);
			if (elementName != null) {
				view = null;
			} else {
				o = attrs.getAttribute(StyleConstants.NameAttribute);
			}

			if (o instanceof HTML.Tag) {
				HTML.Tag kind = (HTML.Tag) o;
				
				if(kind == HTML.Tag.IMG) {
					view = new EmailImageView(elem, source, marginFlag, sourceName);
				} else {
					view = super.create(elem);
				}
			} else {
				view = super.create(elem);
			}
			
			return view;
		}
		
		public void releaseView() {
		}
	}
}

package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.IOException;
import java.io.Reader;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import app.document.DocumentOptions;

/**
 * Editor kit that works only with PageableHTMLEditorPane. In page mode it uses the stock views;
 * otherwise it uses the pageable views.
 */
public class PageableHTMLEditorKit extends HTMLEditorKit {
	/** This stores print related information. */
	private PageFormat printFormat;

	/** Contains the scaled page format */
	private PageFormat scaledPageFormat;

	/** body view of the document */
	private View bodyView;
	private ScaledPageView htmlView;

	/**
	 * factory which creates the views of the document.
	 */
	private ViewFactory viewFactory = new PageableViewFactory();

	/** margin contants */
	private double topMargin, bottomMargin, leftMargin, rightMargin;

	/** reference to pane */
	private PageableHTMLEditorPane pane;

	/** Current character attribute run. */
	protected Element characterRun;

	/** root element */
	protected Element bodyRun;

	/** Scale factor */
	protected float pageScale = 1.0f;
	protected float fontScale = 1.0f;

	
	private String source;
	private boolean loaded=false;
	private boolean pageMode;
	/**
	 * constuctor for paginated editorkit
	 */
	public PageableHTMLEditorKit(String source) {
		this.source=source;
		// Uses the same content-type flag as the document, so kit and document agree on the mode.
		pageMode = DocumentOptions.getBoolOptionValue(source, DocumentOptions.PAGINATION);
	}
	
	public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
		super.read(in, doc, pos);
		loaded=true;
	}

	/** clone */
	public Object clone() {
		// A clone starts without the run elements of the original.
		PageableHTMLEditorKit kit = (PageableHTMLEditorKit) super.clone();
		kit.bodyRun = null;
		kit.characterRun = null;
		return kit;
	}

	/** install */
	public void install(JEditorPane pane) {
		// Any other pane type is rejected with a RuntimeException.
		if (!(pane instanceof PageableHTMLEditorPane)) {
			throw new RuntimeException("PageableHTMLEditorKit must be used" + " with a PageableHTMLEditorPane");
		}
		this.pane = (PageableHTMLEditorPane) pane;
		super.install(pane);
	}

	/** view factory */
	public ViewFactory getViewFactory() {
		if (viewFactory == null) {
			viewFactory = new PageableViewFactory();
		}
		return viewFactory;
	}

	/** deinstall */
	public void deinstall(JEditorPane pane) {
		super.deinstall(pane);
		characterRun = null;
		bodyRun = null;
		this.pane = null;
		this.viewFactory = null;
		this.bodyView = null;
		this.htmlView = null;
	}

	/** current character run */
	public Element getCharacterAttributeRun() {
		return characterRun;
	}

	/** returns the page count */
	public int getPageCount() {
		// bodyView is only a PageableBodyView after the factory has created the BODY view outside
		// page mode; until then the count is 1.
		if (bodyView != null && bodyView instanceof PageableBodyView) {
			return ((PageableBodyView) bodyView).getPageCount();
		} else {
			return 1;
		}

	}

	/**
	 * main scale function.
	 * 
	 * @param scale
	 *            the scale factor
	 */
	public void setFontScale(float scale) {
		// The value is only stored here; views read it through PageableViewFactory.getScale.
		if (fontScale != scale) {
			fontScale = scale;
		}
	}

	/** set page format */
	public void setPageFormat(PageFormat pageFormat) {
		// pageFormat must be non-null, because updateMargins clones it.
		printFormat = pageFormat;
		updateMargins();
	}

	/** get pageFormat */
	public PageFormat getPageFormat(int page) {
		return printFormat;
	}

	/** create new PageableHTMLDocument */
	public Document createDefaultDocument() {
		StyleSheet styles = new PageableStyleSheet();
		PageableHTMLDocument doc = new PageableHTMLDocument(styles, source);
		doc.setParser(getParser());
		// A negative priority makes HTMLDocument load synchronously on the calling thread. The
		// parser flushes into the document every 100 tokens.
		doc.setAsynchronousLoadPriority(-1);
		doc.setTokenThreshold(100);
		return doc;
	}

	/** get style sheet */
	public StyleSheet getStyleSheet() {
		// return a new style sheet
		return new PageableStyleSheet();
	}

	/** updates margins */
	private void updateMargins() {
		// clone the page format

		scaledPageFormat = (PageFormat) printFormat.clone();

		// make a scaled paper
		Paper paper = scaledPageFormat.getPaper();

		// set the scaled paper
		paper.setSize(paper.getWidth() * 1.0 / pageScale, paper.getHeight() * 1.0 / pageScale);
		// Everything is divided by pageScale. For example, with pageScale 0.5 a 612x792 page
		// becomes 1224x1584.
		paper.setImageableArea(paper.getImageableX() * 1.0 / pageScale, paper.getImageableY() * 1.0 / pageScale,
				paper.getImageableWidth() * 1.0 / pageScale, paper.getImageableHeight() * 1.0 / pageScale);
		scaledPageFormat.setPaper(paper);

		// update the gobals for easier calculation
		topMargin = scaledPageFormat.getImageableY();
		// Bottom margin is height minus (imageableY + imageableHeight). For example 792 - (72 +
		// 648) = 72.
		bottomMargin = scaledPageFormat.getHeight()
				- (scaledPageFormat.getImageableHeight() + scaledPageFormat.getImageableY());

		leftMargin = scaledPageFormat.getImageableX();
		rightMargin = scaledPageFormat.getWidth()
				- (scaledPageFormat.getImageableWidth() + scaledPageFormat.getImageableX());

		// pretend the pane is changing format to make the views recalculate
		if (bodyView != null) {
			// Makes the body view lay out again against the new margins.
			bodyView.preferenceChanged(bodyView, true, true);
		}
	}

	public boolean isPageMode() {
		return pageMode;
	}

	/**
	 * The paginated view factory
	 */
	public class PageableViewFactory extends HTMLFactory implements PageFormatProvider {

		/** return scaled float */
		public float getScale() {
			// Views scale by zoom and page scale together; for example 2.0 * 0.5 gives 1.0.
			return fontScale * pageScale;
		}

		/** This returns the scaled page format */
		public PageFormat getPageFormat() {
			return scaledPageFormat;
		}

		/** Creates the view for an element */
		public View create(Element elem) {
			// In page mode every element gets the stock view.
			if (isPageMode())
				return super.create(elem);

			Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
			if (o instanceof HTML.Tag) {
				HTML.Tag kind = (HTML.Tag) o;
				if (kind == HTML.Tag.IMPLIED) {
					String ws = (String) elem.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE);
					// Implied paragraphs with white-space pre keep the stock view, so their
					// spacing is not adjusted.
					if (ws != null && ws.equals("pre")) {
						// preformatted text uses the default view
						return super.create(elem);
					} else {
						return new SpanAdjuster(elem);
					}
				} else if (kind == HTML.Tag.P || kind == HTML.Tag.H1 || kind == HTML.Tag.H2 || kind == HTML.Tag.H3
						|| kind == HTML.Tag.H4 || kind == HTML.Tag.H5 || kind == HTML.Tag.H6 || kind == HTML.Tag.DT) {
					return new SpanAdjuster(elem);
				} else if (kind == HTML.Tag.IMG) {
					return new CustomImageView(elem, source);
				} else if (kind == HTML.Tag.HTML) {
					// top level view
					PageableHTMLEditorKit.this.htmlView = new ScaledPageView(elem);
					return PageableHTMLEditorKit.this.htmlView;
				} else if (kind == HTML.Tag.DIV) {
					return new PageableBlockView(elem);
				} else if (kind == HTML.Tag.LI || kind == HTML.Tag.CENTER || kind == HTML.Tag.DL || kind == HTML.Tag.DD
						|| kind == HTML.Tag.BLOCKQUOTE || kind == HTML.Tag.PRE) {
					return new PageableCellBase(elem);
				} else if (kind == HTML.Tag.BODY) {
					// top level body
					PageableHTMLEditorKit.this.bodyView = new PageableBodyView(elem);
					return PageableHTMLEditorKit.this.bodyView;
				} else if (kind == HTML.Tag.TABLE) {
					return new PageableBoxView2(elem);
				} else if (kind == HTML.Tag.MENU || kind == HTML.Tag.DIR || kind == HTML.Tag.UL
						|| kind == HTML.Tag.OL) {
					return new ListItemView(elem);
				} else if (kind == HTML.Tag.CONTENT) {
					if (isPageMode())
						return super.create(elem);
					else
						return new WordBreakInlineView(elem);
				} else if (kind == HTML.Tag.HEAD || kind == HTML.Tag.HR || kind == HTML.Tag.COMMENT
						|| kind == HTML.Tag.BR) {
					return super.create(elem);

				} else if (kind.toString().equals("st1")) {
					return super.create(elem);
				}
			}
			return super.create(elem);
		}
	}

}

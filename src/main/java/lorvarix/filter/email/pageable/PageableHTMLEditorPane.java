package lorvarix.filter.email.pageable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JEditorPane;
import javax.swing.text.EditorKit;

/**
 * JEditorPane that shows its content as stacked pages and prints itself one page at a time.
 */
public class PageableHTMLEditorPane extends JEditorPane implements Pageable, Printable {

	/** The page format used in normal mode */
	protected PageFormat pageFormat;

	/** The page format used in printing mode */
	protected PageFormat printPageFormat;

	/** baseScale is the scale applied outside of zoom */
	protected float baseScale = 1.0f;

	/** used to calculate the impact of zoom */
	protected float zoom = 1.0f;

	/** the antialiasing hints */
	protected RenderingHints renderingHints;

	/**
	 * constructor using the default page of the printer job.
	 */
	public PageableHTMLEditorPane() {
		this(PrinterJob.getPrinterJob()
				.defaultPage());
	}

	/**
	 * Rounds the paper size and the imageable area up to whole units.
	 */
	public static void normalizePaper(PageFormat format) {
		Paper p = format.getPaper();

		double px = p.getImageableX();
		double py = p.getImageableY();
		double pw = p.getImageableWidth();
		double ph = p.getImageableHeight();

		double x = p.getWidth();
		double y = p.getHeight();

		double rx = Math.ceil(px);
		double ry = Math.ceil(py);
		double rw = Math.ceil(pw);
		double rh = Math.ceil(ph);

		x = Math.ceil(x);
		y = Math.ceil(y);

		p.setSize(x, y);
		p.setImageableArea(rx, ry, rw, rh);

		// getPaper returns a copy, so the rounded paper only takes effect through setPaper.
		format.setPaper(p);
	}

	/**
	 * constructor.
	 * 
	 * @param pageFormat
	 *            PageFormat of printer
	 */
	public PageableHTMLEditorPane(PageFormat pageFormat) {
		// set up the text component
		setOpaque(false);

		// The caller's PageFormat is changed in place.
		normalizePaper(pageFormat);

		// assign to memory object
		this.pageFormat = pageFormat;

		// set up editor kit if necessary
		if (this.pageFormat != null && getEditorKit() instanceof PageableHTMLEditorKit) {
			((PageableHTMLEditorKit) getEditorKit()).setPageFormat(this.pageFormat);
		}

		// do a print page format
		printPageFormat = (PageFormat) pageFormat.clone();

		// set up rendering hints
		renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		renderingHints.add(new RenderingHints(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON));

		setZoom(1.0f);
	}

	/** empty insets */
	final Insets margins = new Insets(0, 0, 0, 0);

	/** overidden getInsets */
	public Insets getInsets() {
		return margins;
	}

	/**
	 * Creates the pageable editor kit and applies the current page format to it.
	 * 
	 * @return this returns our derived class.
	 */
	protected EditorKit createDefaultEditorKit() {
		PageableHTMLEditorKit kit = new PageableHTMLEditorKit(contentType);
		setEditorKit(kit);
		if (pageFormat != null)
			((PageableHTMLEditorKit) getEditorKit()).setPageFormat(pageFormat);
		return kit;

	}

	/** overridden set editor kit method */
	public void setEditorKit(EditorKit kit) {
		super.setEditorKit(kit);
		if (pageFormat != null) {
			EditorKit k = getEditorKit();
			if (k instanceof PageableHTMLEditorKit)
				((PageableHTMLEditorKit) k).setPageFormat(pageFormat);
		}
	}

	/** fills the page background */
	private void paintPageBackground(Graphics g) {
		int pageWidth = (int) (pageFormat.getWidth() * zoom);
		g.setColor(getBackground());

		g.fillRect(0, 0, pageWidth, getHeight());

	}
	/**
	 * paints the imageable area of each page and the lines between the pages.
	 */

	private void paintPageBorders(Graphics g) {
		final int pageHeight = (int) (pageFormat.getHeight() * zoom);
		final int pageWidth = (int) (pageFormat.getWidth() * zoom);

		final int pageImageableX = (int) (pageFormat.getImageableX() * zoom);
		final int pageImageableY = (int) (pageFormat.getImageableY() * zoom);
		final int pageImageableWidth = (int) (pageFormat.getImageableWidth() * zoom);
		final int pageImageableHeight = (int) (pageFormat.getImageableHeight() * zoom);
		final int height = getHeight();

		// draw the imageable area and the page separators
		for (int pageTop = 0; pageTop < height + 1; pageTop += pageHeight) {
			g.setColor(Color.lightGray);
			g.drawRect(pageImageableX, pageTop + pageImageableY, pageImageableWidth, pageImageableHeight);
			g.setColor(Color.gray);
			if (pageTop > 0)
				g.drawLine(0, pageTop, pageWidth, pageTop);
		}
	}

	/** returns a printable object */
	public Printable getPrintable(int pageIndex) {
		return this;
	}

	/** returns page format */
	public PageFormat getPageFormat(int pageIndex) {
		EditorKit kit = this.getEditorKit();
		if (kit instanceof PageableHTMLEditorKit) {
			PageableHTMLEditorKit rtfEditor = (PageableHTMLEditorKit) kit;
			PageFormat pageFormat = rtfEditor.getPageFormat(pageIndex);
			return pageFormat;
		} else {
			return null;
		}
	}

	/** number of pages in print job */
	public int getNumberOfPages() {
		EditorKit kit = this.getEditorKit();
		if (kit instanceof PageableHTMLEditorKit) {
			return ((PageableHTMLEditorKit) kit).getPageCount();
		} else {
			return 1;
		}
	}

	/** minimum page size */
	public Dimension getMinimumSize() {
		// Minimum and maximum equal the preferred size, so layouts never stretch or shrink the
		// pages.
		return getPreferredSize();
	}

	/** max page size */
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/** overridden preferred size method */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();

		return d;
	}

	/**
	 * this refreshes small dirty sections defined by the clip
	 */
	@Override
	public void paint(Graphics g) {

		Graphics2D g2 = (Graphics2D) g;

		// set up props
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		// paint the page background
		paintPageBackground(g);

		// do original text component painting last
		super.paint(g);

		// now paint the margins etc
		if (!isPrinting())
			paintPageBorders(g);
	}

	private boolean printing=false;
		
	/** prints one page by shifting the graphics to that page's position */
	public int print(final Graphics g, PageFormat pf, final int pageIndex) {
		try{
			printing=true;
		if (pageIndex >= getNumberOfPages()) {
			return Printable.NO_SUCH_PAGE;
		} else {
			Graphics2D g2 = (Graphics2D) g;

			int pagePosition = pageIndex * (int) (pageFormat.getHeight());
			int pageShiftTop = (int) (pageFormat.getImageableY());

			// The page's content starts at its top; it is drawn below the top margin.
			g2.translate(0, -pagePosition + pageShiftTop);
			g2.setClip(0, pagePosition, (int) pageFormat.getWidth(), (int) pageFormat.getHeight());

			super.paint(g);
			// Undoes the shift so the caller's graphics are left as they were.
			g2.translate(0, pagePosition - pageShiftTop);

			return Printable.PAGE_EXISTS;
		}
		}finally{
			// Cleared in finally, so an exception while painting does not leave page borders
			// switched off.
			printing=false;
		}
	} // end print()

	/**
	 * basic check
	 */
	public EditorKit getEditorKitForContentType(String type) {
		// Types without "html" get the stock kits. Null and HTML types get a new pageable kit,
		// which createDefaultEditorKit also installs on this pane.
		if (type != null && type.indexOf("html") <= -1) {
			return super.getEditorKitForContentType(type);
		}
		return createDefaultEditorKit();
	}

	private boolean isPrinting(){
		return printing;
	}
	
	/**
	 * make the pane zoomable.
	 * 
	 * @param zoom
	 *            the zoom factor to apply
	 */
	public void setZoom(float zoom) {
		// set the scale
		this.zoom = zoom;
		EditorKit kit = this.getEditorKit();
		if (kit instanceof PageableHTMLEditorKit) {
			PageableHTMLEditorKit rtfEditor = (PageableHTMLEditorKit) kit;
			// The pane keeps zoom for drawing the page borders; the kit receives it as the font
			// scale.
			rtfEditor.setFontScale(zoom);
		}
	}
	
	private String contentType;
}

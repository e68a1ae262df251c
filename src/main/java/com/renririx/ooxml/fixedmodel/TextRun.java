package com.renririx.ooxml.fixedmodel;

import com.renririx.font.FontManager;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.flowmodel.ElementStyle2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

/**
 * A field placed on a page: its text is known only once the page is known (PAGE, NUMPAGES,
 * SECTIONPAGES) or once the document is laid out (the page numbers and numbers of TOC entries).
 * "???" stands for a value that is not known, and is not drawn.
 */
public class TextRun extends FixedElement implements FixedTextItem {
	private String fieldCode;
	private ElementStyle2 style;
	private String text = "???";
	private int fieldType;
	private int fieldIndex = -1;
	private PageContent page = null;
	private ConversionContext renderContext = null;
	private float ascent;

	public TextRun(String fieldCode, float x, float baseline, ElementStyle2 style) {
		this.fieldCode = fieldCode;
		this.style = style;
		this.fieldType = parseFieldType(fieldCode);
		bounds = new Rectangle2D.Float(x, baseline, 0, 0);
		measure(baseline);
	}

	public TextRun(String fieldCode, Rectangle2D.Float bounds, ElementStyle2 style) {
		this.fieldCode = fieldCode;
		this.style = style;
		this.fieldType = parseFieldType(fieldCode);
		this.bounds = new Rectangle2D.Float(bounds.x, bounds.y, bounds.width, bounds.height);
		Font font = getFont();
		measure(bounds.y + font.getLineMetrics("0", new FontRenderContext(null, true, true)).getAscent());
	}

	/** 1 PAGE, 2 NUMPAGES, 3 SECTIONPAGES, 4 the number of a TOC entry, 5 the page of a TOC entry, 0 others. */
	private static int parseFieldType(String code) {
		if (code == null)
			return 0;
		String c = code.trim();
		if (c.equals("TocNumbering"))
			return 4;
		if (c.equals("TocPageNum"))
			return 5;
		String word = c.split("\\s+")[0].toUpperCase();
		if (word.equals("PAGE"))
			return 1;
		if (word.equals("NUMPAGES"))
			return 2;
		if (word.equals("SECTIONPAGES"))
			return 3;
		return 0;
	}

	private Font getFont() {
		int size = style == null || style.getSizeMode() < 1 ? 10 : style.getSizeMode();
		String name = style == null ? null : style.getName();
		boolean bold = style != null && style.isBold();
		boolean italic = style != null && style.isItalic();
		String family = FontManager.findStyledFamily(name, bold, italic);
		if (family != null) {
			bold = false;
			italic = false;
		} else
			family = FontManager.resolveFamily(name);
		Font font = FontManager.loadFont(family, size);
		if (font == null)
			font = new Font(Font.SERIF, Font.PLAIN, size);
		return FontManager.deriveStyle(font, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0));
	}

	/** Sets the bounds around the current text on the given baseline. */
	private void measure(float baseline) {
		TextLayout layout = new TextLayout(text.length() == 0 ? " " : text, getFont(), new FontRenderContext(null, true, true));
		ascent = layout.getAscent();
		bounds.y = baseline - ascent;
		bounds.width = text.length() == 0 ? 0 : layout.getAdvance();
		bounds.height = layout.getAscent() + layout.getDescent() + layout.getLeading();
	}

	public String getFieldCode() {
		return fieldCode;
	}

	public ElementStyle2 getFlowElement() {
		return style;
	}

	public int getFieldType() {
		return fieldType;
	}

	public int getFieldIndex() {
		return fieldIndex;
	}

	public void setFieldIndex(int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "???" : text;
		measure(bounds.y + ascent);
	}

	/** The page whose document gives the page counts. */
	public void setPage(PageContent page) {
		this.page = page;
	}

	public void setRenderContext(ConversionContext context) {
		this.renderContext = context;
	}

	/** Works out the text of the fields that depend on the whole document. */
	public void updateText() {
		String value = null;
		if (fieldType == 2 && page != null && page.getElementList() != null)
			value = String.valueOf(page.getElementList().size());
		else if (fieldType == 3 && page != null && renderContext != null && renderContext.getStringProperties() != null)
			value = (String) renderContext.getStringProperties().get(String.valueOf(page.getOrder()));
		else if ((fieldType == 4 || fieldType == 5) && renderContext != null) {
			// the layout records, under each paragraph id, the page the paragraph was placed on
			if (fieldType == 5)
				value = (String) renderContext.getSharedStore().get(String.valueOf(fieldIndex));
		}
		if (value != null)
			setText(value);
		else if (fieldType == 2 || fieldType == 3 || fieldType == 5)
			setText("???");
	}

	public void draw(Graphics2D graphics, ConversionContext context, PageContent page) {
		if (renderContext == null)
			renderContext = context;
		if (this.page == null)
			this.page = page;
		updateText();
		if (text.equals("???") || text.length() == 0)
			return;
		Color color = style == null ? null : style.getBorderColor();
		graphics.setColor(color == null ? Color.black : color);
		graphics.setFont(getFont());
		graphics.drawString(text, bounds.x, bounds.y + ascent);
	}
}

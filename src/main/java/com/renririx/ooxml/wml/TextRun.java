/*
 * Turns one run element into a Line whose items list holds typed ContentItem entries, such as
 * text, tabs, breaks, pictures, drawings, objects and note references, and whose format is this
 * run's RunProperties. The parsing constructor resolves formatting first, merging the run's own
 * rPr with its character style, the caller's properties, the default style and the document's run
 * defaults. It then reads the child elements in document order through readElement, which appends
 * items and drives the context's shared FieldTracker, so while the tracker is inside a field
 * result, text goes to the field instead of the items. Pictures found in markup-compatibility
 * fallbacks are read after all main-namespace children.
 */
package com.renririx.ooxml.wml;

import java.awt.Color;
import com.renririx.ooxml.dml.DrawingElement;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.flowmodel.Shading;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.vml.VmlShape2;
import com.renririx.xml.XmlElement;

public class TextRun extends Line {
	/**
	 * The same object as the inherited format field, kept with its concrete type so RunProperties
	 * methods can be called without casts.
	 */
	private RunProperties properties;

	public String toString() {
		// Joins the items with "/", each formatted by its own toString; an empty run gives an
		// empty string.
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < this.items.size(); i++) {
			if(i > 0)
				buffer.append("/");
			buffer.append(this.items.get(i));
		}
		return buffer.toString();
	}

	public TextRun() {
		super.format = new RunProperties();
		this.properties = (RunProperties) super.format;
	}

	/**
	 * context must be non-null, because the main document part is read from it unconditionally
	 * below. runProperties may be null.
	 */
	public TextRun(XmlElement element, DocumentContext context, RunProperties runProperties) {
		super.format = new RunProperties();
		this.properties = (RunProperties) super.format;

		boolean styleApplied = false;

		XmlElement propertiesEl = element.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr");

		if(propertiesEl != null) {
			// The run's own rPr is parsed first; its rStyle id, if any, is looked up in the main
			// document part, and a style that is not found is skipped without error.
			this.properties.parseProperties(propertiesEl, context);

			String styleId = this.properties.getRStyle();

			if(styleId != null) {
				StyleDefinition style = context.getMainDocumentPart().getStyle(styleId);
				if(style != null) {
					RunProperties styleProps = style.getRunProperties();
					this.properties.mergeFrom(styleProps, false);
					styleApplied = true;
				}
			}
		}

		// Merge order is own rPr, then character style, then caller properties, then the default
		// style (only when neither a character style was applied nor caller properties were
		// given), then the run defaults.
		if(runProperties != null) {
			this.properties.mergeFrom(runProperties, false);
		}

		if(!styleApplied && runProperties == null) {
			RunProperties styleProps = context.getMainDocumentPart().getDefaultStyle().getRunProperties();
			this.properties.mergeFrom(styleProps, false);
		}

		if(context.getMainDocumentPart().getRunDefaults() != null) {
			this.properties.mergeFrom(context.getMainDocumentPart().getRunDefaults(), false);
		}

		// Children are read in document order, so items appear in the order their elements do.
		XmlElement e = element.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);

		while(e != null) {
			readElement(e, context);

			e = e.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
		}

		XmlElement alt = element.getChild("http://schemas.openxmlformats.org/markup-compatibility/2006", "AlternateContent");
		// Only pict elements inside each Fallback are read, and they are appended after all items
		// from the main-namespace children.
		if(alt != null) {
			XmlElement[] fallbacks = alt.getChildren("http://schemas.openxmlformats.org/markup-compatibility/2006", "Fallback");
			for(int j = 0; j < fallbacks.length; ++j) {
				XmlElement[] pictElements = fallbacks[j].getChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pict");
				for(int k = 0; k < pictElements.length; k++)
					readElement(pictElements[k], context);
			}
		}
	}

	private void readElement(XmlElement e, DocumentContext context) {
		FieldTracker fieldState = context.getFieldTracker();

		if(e.getLocalName().equals("t")) {
			String value = e.getText(false);

			// Outside a field result the text is split on tab characters. The -1 limit keeps
			// trailing empty parts: "a\tb\t" gives parts "a", "b" and "", producing text a, tab,
			// text b, tab. The empty last part is skipped, but a lone empty string still adds one
			// empty text item.
			if(!fieldState.isInFieldResult()) {
				// a tab typed in the text is a tab, as a w:tab element is
				String[] parts = value.split("\t", -1);
				for(int i = 0; i < parts.length; i++) {
					if(i > 0)
						items.add(new ContentItem(5, null));
					if(parts.length == 1 || parts[i].length() > 0)
						items.add(new ContentItem(1, parts[i]));
				}
			} else
				fieldState.appendResult(value);

		} else if(e.getLocalName().equals("pict")) {
			VmlShape vs = new VmlShape(e, context);

			VmlShape2 vsShape = vs.getShape();

			// A pict with no shape adds nothing to the run.
			if(vsShape==null)
				return;

			// An id containing "watermark" in any letter case gets its fill opacity set to 0.2,
			// that is 20 / 100.
			boolean watermark = vsShape.getId().toLowerCase().indexOf("watermark") > -1;

			if(watermark) {
				if(vsShape != null && vsShape.getFill() != null) {
					int alpha = 20;

					vsShape.getFill().setOpacity(alpha / 100f);
				}
			}

			// text boxes are not added as inline content
			if(vs.getShapeType() != 8)
				items.add(new ContentItem(6, vs));

		} else if(e.getLocalName().equals("drawing")) {
			DrawingElement drawing = new DrawingElement(e, context);

			items.add(new ContentItem(7, drawing));

		} else if(e.getLocalName().equals("object")) {
			VmlShapeBinding vmlBinding = new VmlShapeBinding(e, context);
			items.add(new ContentItem(8, vmlBinding));

		} else if(e.getLocalName().equals("cr")) {
			items.add(new ContentItem(2, null));

		} else if(e.getLocalName().equals("br")) {
			// Only a break whose type is page gives kind 3; a missing type or any other type gives
			// kind 10.
			if(e.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type") && e.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type", false).toString().equals("page"))
				items.add(new ContentItem(3, null));
			else
				items.add(new ContentItem(10, null));

		} else if(e.getLocalName().equals("lastRenderedPageBreak")) {
			// ignored
		} else if(e.getLocalName().equals("XXXXX")) {
			items.add(new ContentItem(4, null));
		} else if(e.getLocalName().equals("tab")) {
			items.add(new ContentItem(5, null));

		} else if(e.getLocalName().equals("fldChar")) {
			String fieldType = e.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldCharType", true);

			if(fieldType == null)
				return;

			// A missing fldCharType returns early, so the ffData check below runs only for fldChar
			// elements that have a type.
			if(fieldType.equals("begin"))
				fieldState.enterField();
			else if(fieldType.equals("separate"))
				fieldState.markSeparate();
			else if(fieldType.equals("end"))
				fieldState.exitField();

			XmlElement ffData = e.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ffData");
			if(ffData != null) {
				XmlElement checkBoxElement = ffData.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "checkBox");
				if(checkBoxElement != null) {
					// The check box size is in half-points and defaults to 10 points; a size val
					// of 24 gives 12.
					int size = 10;
					XmlElement sizeElement = checkBoxElement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "size");
					if(sizeElement != null) {
						if(sizeElement.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
							size = sizeElement.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 10) / 2;
					}

					boolean isChecked = false;

					XmlElement defaultElement = checkBoxElement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "default");
					if(defaultElement != null) {
						if(defaultElement.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
							int defaultVal = defaultElement.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 0);
							if(defaultVal == 0)
								isChecked = false;
							else if(defaultVal == 1)
								isChecked = true;
						}
					}

					// A checked element overrides the default: it means checked unless its val is
					// 0. For example, default val 1 with checked val 0 ends up unchecked.
					XmlElement checkedElement = checkBoxElement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "checked");
					if(checkedElement != null) {
						isChecked = true;
						if(checkedElement.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
							int checkedVal = checkedElement.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 0);
							if(checkedVal == 0)
								isChecked = false;
						} else
							isChecked = true;
					}

					// The check box is handed to the field tracker rather than added to the items.
					Shading shading = new Shading(size, isChecked, Color.LIGHT_GRAY, context.isShowRevisions());
					fieldState.setCheckBox(shading);
				}
			}

		} else if(e.getLocalName().equals("instrText")) {
			String value = e.getText(true);

			// Instruction text is kept only while the tracker reports that just the field's begin
			// has been seen; other instrText is dropped.
			if(fieldState.isFieldBeginOnly()) {
				fieldState.setInstruction(value);
			}

		} else if(e.getLocalName().equals("sym")) {
			String symFont = null;
			String symValue = null;

			if(e.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "char")) {
				String val = e.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "char", true);
				// The char attribute is parsed as hexadecimal, and the cast keeps the low 16 bits:
				// "F04A" gives the character 0xF04A. A value that is not hex makes parseInt throw
				// NumberFormatException.
				int charValue = Integer.parseInt(val, 16);
				char chr = (char) charValue;

				items.add(new ContentItem(1, String.valueOf(chr)));
			}

			if(e.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","font")) {
				symFont = e.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","font", true);
				// The symbol font is written to all four font slots of this run's own format, so
				// it applies to the whole run, not only to the symbol.
				format.setName(symFont);
				format.setHint(symFont);
				format.setTooltip(symFont);
				format.setLabel(symFont);
			}

		} else if(e.getLocalName().equals("footnoteReference")) {
			// Note references carry the note id from w:id: kind 11 for footnotes and 12 for
			// endnotes.
			String noteId = e.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "id", true);
			items.add(new ContentItem(11, noteId));

		} else if(e.getLocalName().equals("endnoteReference")) {
			String noteId = e.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "id", true);
			items.add(new ContentItem(12, noteId));

		} else if(e.getLocalName().equals("footnoteRef")) {
			// Note reference marks take their id from the context's getComment rather than from
			// the element, giving kind 13 for footnotes and 14 for endnotes.
			String noteId = context.getComment();
			items.add(new ContentItem(13, noteId));

		} else if(e.getLocalName().equals("endnoteRef")) {
			String noteId = context.getComment();
			items.add(new ContentItem(14, noteId));
		}

	}

}

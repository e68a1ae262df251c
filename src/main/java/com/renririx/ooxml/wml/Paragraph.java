/*
 * Builds a flow-model paragraph from a WordprocessingML p element. The constructor resolves
 * paragraph properties in a fixed order: direct pPr values, list numbering, the named style, then
 * the parent properties or the default paragraph style, and finally the document's paragraph
 * defaults. It then builds the list marker and walks the child elements, turning runs into TextRun
 * lines and checking the document's field tracker so that runs inside a field are held back. The
 * second constructor and applyStyle instead build a paragraph from a parent and a NumberingTable.
 * addRun shares two one-shot flags with setHighlightNext and setEndMark that change only the next
 * run added.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.xml.XmlElement;
import java.awt.Color;

public class Paragraph extends com.renririx.ooxml.flowmodel.Paragraph {
	// we have our properties model already inherited
	private String styleId; // private data of this class

	/**
	 * Same object as the inherited properties field, cast once so ParagraphProperties methods can
	 * be called without casting each time.
	 */
	private final ParagraphProperties paragraphProps;
	private DocumentContext document = null;
	/**
	 * One-shot flag read by addRun: the next run added gets strike 1 and a blue border, and the
	 * flag is then cleared.
	 */
	boolean highlightNext = false;
	/**
	 * One-shot flag read by addRun: the first item of the next run added has its type set to 17,
	 * and the flag is then cleared.
	 */
	boolean endMark = false;

	/**
	 * constructor
	 * @param element
	 * @param doc
	 * @param parentProps
	 * @param parentRunProps
	 */
	public Paragraph(XmlElement element, DocumentContext doc,
			ParagraphProperties parentProps, RunProperties parentRunProps) {
		this.document = doc;
		// properties must exist before paragraphProps is assigned, because paragraphProps aliases
		// it.
		super.properties = new ParagraphProperties();
		this.paragraphProps = (ParagraphProperties) super.properties;
                this.paragraphProps.setFillId(element.getId());
                
		// rProps stays null when there are no parent run properties; it is created later only if
		// the style supplies run properties, and the list marker falls back to the default style's
		// run properties when it is still null.
		RunProperties rProps = null;
                if (parentRunProps != null) {
                        rProps = (RunProperties) parentRunProps.clone();
		}

		ParagraphProperties defaultParagraphProps = null;
                XmlElement pPr = element.getChild(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr");
                if (pPr != null) {
                        this.paragraphProps.parseProperties(pPr, doc);
			int lvl = this.paragraphProps.getLevelNumber();
			String bid = this.paragraphProps.getNumberingId();
			// The level and the getNumberingId value together select the list numbering style. A
			// list reference without a level is level 0, as for its marker below.
			if (lvl == -1 && bid != null) lvl = 0;
			// The list level's style is merged with the flag false, which inheritFrom names
			// overwrite.
			if (lvl != -1 && bid != null) {
				ElementStyle es = doc.getSettings().getListNumber(bid,lvl);
				this.paragraphProps.mergeFrom(es, false);
			}
			// The label is the pStyle value stored by ParagraphProperties.parseProperty and is
			// used here as the style id.
			if (this.paragraphProps.getLabel() != null) {
				String styleId = this.paragraphProps.getLabel();
				StyleDefinition sd = doc.getMainDocumentPart().getStyle(styleId);
				if (sd != null) {
					defaultParagraphProps = sd.getParagraphProperties();
					int lvl2 = defaultParagraphProps.getLevelNumber();
					String bid2 = defaultParagraphProps.getNumberingId();
					// The style's own numbering applies only when it gives both a level and an id;
					// there is no level-0 fallback at this point.
					if (lvl2 != -1 && bid2 != null) {
						ElementStyle es = doc.getSettings().getListNumber(bid2,lvl2);
						this.paragraphProps.mergeFrom(es, false);
					}
					this.paragraphProps.inheritFrom(defaultParagraphProps, false);
					// When the style has a numbering id, a paragraph id that is null or "0" clears
					// numbering, and any other id is replaced by the style's. Example: paragraph
					// "0", style "5" gives null; paragraph "3", style "5" gives "5".
					bid = defaultParagraphProps.getNumberingId();
					if (bid != null) {
						if (this.paragraphProps.getNumberingId() == null || this.paragraphProps.getNumberingId().equals("0"))
							this.paragraphProps.setNumberingId((String)null);
						else
							this.paragraphProps.setNumberingId(bid);
					}
					// A level set on the style replaces the paragraph's level without condition.
					int l = defaultParagraphProps.getLevelNumber();
					if (l != -1)
						paragraphProps.setLevelNumber(l);

					RunProperties styleRunProps = sd.getRunProperties();
					if (styleRunProps != null) {
						if (rProps == null) {
							rProps = new RunProperties();
						}
						// Style run properties are merged with the flag true, the only run merge
						// in this constructor that uses it.
						rProps.mergeFrom(styleRunProps, true);
					}
				}
			}
		}
		if (parentProps != null) {
			paragraphProps.inheritFrom(parentProps, false);
		}
		// The default paragraph style is used only when neither a resolved style nor parent
		// properties were available.
		if (defaultParagraphProps == null && parentProps == null) {
			defaultParagraphProps = doc.getMainDocumentPart().getDefaultParagraphStyle().getParagraphProperties();
			paragraphProps.inheritFrom(defaultParagraphProps, false);
		}

                // The document-wide paragraph defaults are merged last with the flag false.
                if (doc.getMainDocumentPart().getParagraphDefaults() != null) {
                        paragraphProps.inheritFrom(doc.getMainDocumentPart().getParagraphDefaults(), false);
                }

		// Numbering is read again because the style, the parent or the defaults may have supplied
		// it. An id with level -1 is treated as level 0.
		int lvl = paragraphProps.getLevelNumber();
		String bid = paragraphProps.getNumberingId();
		if ((lvl == -1) && bid != null) lvl = 0;
		if (lvl != -1 && bid != null) {
                        // The list item may be null, and then no marker styling happens.
                        super.extra = doc.getSettings().getListItem(bid,lvl,true);
			if (super.extra != null) {
				ElementStyle2 es2 = super.extra.getStyle();
				// The marker style is merged in this order: paragraph run format, then run
				// properties or the default style's run properties, then the run defaults. Every
				// merge uses false.
				if (paragraphProps.getFormat() != null) {
					es2.mergeFrom(paragraphProps.getFormat(),false);
				}
				if (rProps != null) {
					es2.mergeFrom(rProps, false);
				} else {
					es2.mergeFrom(doc.getMainDocumentPart().getDefaultStyle().getRunProperties(),false);
				}
                                if (doc.getMainDocumentPart().getRunDefaults() != null) {
                                        es2.mergeFrom(doc.getMainDocumentPart().getRunDefaults(), false);
                                }
				// Strike is cleared on the marker whatever the merged sources set.
				es2.setStrike(0);
				// An alignment of -1 means unset, so the marker keeps its own alignment.
				if (paragraphProps.getAlignment() != -1) {
                                        super.extra.setAlignment(paragraphProps.getAlignment());
				}
			}
		}

                // The loop walks the children in the main namespace, passing a null local name to
                // getChild and getNextSibling, and dispatches on local name; children with any
                // other name are skipped.
                for (XmlElement child = element.getChild(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
                        child != null; child = child.getNextSibling(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null)) {
                        // The tracker comes from the document context, so its state carries over
                        // from one child to the next.
                        FieldTracker fieldTracker = doc.getFieldTracker();

                        if (child.getLocalName().equals("r")) {
                                // The run is built before the tracker is checked. Runs met while
                                // isInField is true are not added; once isFieldDone, the run also
                                // receives the built field item.
                                TextRun run = new TextRun(child, doc, rProps);
                                if (fieldTracker.isInField()) {
                                }
                                else {
                                        if (fieldTracker.isFieldDone()) { // the completed field:
                                                run.addItem(fieldTracker.buildField());
                                        }

                                        super.lines.add(run);
                                }
                        }
                        else if (child.getLocalName().equals("fldSimple")) {
                                // A simple field becomes a fresh TextRun whose format takes the
                                // field run's format with the flag true, holding one ContentItem
                                // of type 15 with the instruction text.
                                FieldInstruction field = new FieldInstruction(child, doc, rProps);

                                TextRun run = new TextRun();
                                if (field.getRun() != null) {
                                        RunProperties cp = (RunProperties)field.getRun().getFormat();
                                        RunProperties previousRp = (RunProperties)run.getFormat();
                                        previousRp.mergeFrom(cp, true);
                                }
                                run.addItem(new ContentItem(15, field.getInstruction()));

                                // A simple field inside an open field is not added as a line.
                                if (!fieldTracker.isInField())
                                { // nested -not added
                                        super.lines.add(run);
                                }
                        }
                        else if (child.getLocalName().equals("hyperlink")) {
                                // Only direct r children of a hyperlink are turned into runs.
                                XmlElement[] runs = child.getChildren(
                                "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                                        "r");
                                for (int x = 0; x < runs.length; x++) {
                                        if (fieldTracker.isInField())
                                        { // nested - not added
                                        }
                                        else
                                        {
                                                super.lines.add(new TextRun(runs[x], doc, rProps));
                                        }
                                }
                        }
                        else if (child.getLocalName().equals("smartTag")) {
                                // As with hyperlinks, only direct r children of a smartTag are
                                // used.
                                XmlElement[] runs = child.getChildren(
                                "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                                        "r");
                                for (int x = 0; x < runs.length; x++) {
                                        if (fieldTracker.isInField()) {
                                                // inside a field - not added
                                        }
                                        else
                                                super.lines.add(new TextRun(runs[x], doc, rProps));
                                }
                        }
                        else if (child.getLocalName().equals("ins")) {
                                // Insertions use getDescendants, so r elements nested at any depth
                                // under ins become runs.
                                XmlElement[] runs = child.getDescendants(
                                "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                                        "r");
                                for (int x = 0; x < runs.length; x++) {
                                        if (fieldTracker.isInField()) {
                                                // inside a field - not added
                                        }
                                        else
                                                super.lines.add(new TextRun(runs[x], doc, rProps));
                                }
                        }
                        else if (child.getLocalName().equals("sdt")) {
                                // For content controls, ContentControl supplies the run elements.
                                XmlElement[] runs = new ContentControl(child).getContent();
                                for (int x = 0; x < runs.length; x++) {
                                        if (fieldTracker.isInField()) {
                                                // inside a field - not added
                                        }
                                        else
                                                super.lines.add(new TextRun(runs[x], doc, rProps));
                                }
                        }
                }
                // The marker takes the first run's formatting, merged with false, and complete()
                // is called even when the paragraph has no lines.
                if (super.extra != null) {
			if (super.lines.size() > 0) {
                                super.extra.getStyle().mergeFrom(((TextRun)super.lines.get(0)).getFormat(), false);
			}
                        super.extra.complete();
		}
	}

	/**
	 * Leaves the properties empty with no numbering or marker; applyStyle fills them in.
	 */
	public Paragraph(DocumentContext doc) {
		this.document = doc;
                this.properties = new ParagraphProperties();
		this.paragraphProps = (ParagraphProperties)this.properties;
	}

	/**
	 * Unlike the constructor, parent values are merged with the flag true, a level of -1 is not
	 * changed to 0, and the marker format is merged with true.
	 */
	public void applyStyle(ParagraphProperties parentProps,
			NumberingTable resolver) {
		paragraphProps.inheritFrom(parentProps, true);
		paragraphProps.setDocument(this.document);
		int lvl = paragraphProps.getLevelNumber();
		String bid = paragraphProps.getNumberingId();

		if ((lvl != -1) && bid != null) {
			// apply the list level's properties
			ElementStyle numberStyle = resolver.getListNumber(bid, lvl);
			paragraphProps.mergeFrom(numberStyle, false);
		}
		if (lvl != -1 && bid != null) {
			super.extra = resolver.getListItem(bid,lvl,true);
			if (super.extra != null) {
				ElementStyle2 es2 = super.extra.getStyle();
				if (paragraphProps.getFormat() != null) {
					es2.mergeFrom(paragraphProps.getFormat(),true);
				}
				int al = paragraphProps.getAlignment();
				if (al != -1) {
                                        super.extra.setAlignment(al);
				}
			}
		}
	}

	public String getStyleId() {
		return styleId;
	}

	public void setStyleId(String styleId) {
		this.styleId = styleId;
	}
    /**
     * The highlight flag and the end-mark flag are checked independently, so a single run can
     * receive both effects.
     */
    public void addRun(TextRun run) {
		if (highlightNext) {
			run.getFormat().setStrike(1);
			run.getFormat().setBorderColor(Color.BLUE);
			highlightNext=false;
		}
		if (endMark) {
			// A run with no items is still added, and the end-mark flag is cleared anyway.
			if (run.getItems().size() > 0) {
				((ContentItem)run.getItems().get(0)).setType(17);
			}
                        super.lines.add(run);
			endMark = false;
		} else {
                        super.lines.add(run);
		}
	}
        /**
         * The cast relies on every line being a TextRun, which holds for each add in this class.
         */
        public TextRun getRun(int line) {
                return (TextRun)super.lines.get(line);
	}
	public void setHighlightNext(boolean val) {
		this.highlightNext = val;
	}
	public void setEndMark(boolean val) {
		this.endMark = val;
	}
	public boolean getEndMark() {
		return endMark;
	}

}

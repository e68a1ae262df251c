/*
 * Builds one section's page setup from a section properties element, starting from letter-size
 * defaults and overwriting them with whatever child elements give. The parsing constructor sets
 * the defaults, copies the track-changes flag from the context, hands each main-namespace child to
 * parseElement, and finally makes sure the top margin is at least the header distance.
 * parseElement converts twip measurements to points by integer division by 20 and stores page
 * size, margins, page borders, the page-number start, the title-page flag, header and footer
 * relationship ids and note properties in inherited FlowBox fields or in this class's note fields.
 * The no-argument constructor leaves each field at its FlowBox default.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.FlowBox;
import com.renririx.xml.XmlElement;

public class SectionProperties extends FlowBox {
	/**
	 * Set only through setDocGrid; parseElement does not assign it.
	 */
	ShapeStyle docGrid = null;
	/**
	 * Replaced by a new object for each footnotePr child; null when the section has none.
	 */
	FootnoteProperties footnoteProperties = null;
	EndnoteProperties endnoteProperties = null;

	public SectionProperties() {

	}

	public SectionProperties(XmlElement section, DocumentContext context) {
		// Each section built through this constructor increments the inherited pageCount and
		// records the new value in rowIndex, even when the element is null.
		pageCount++;
		rowIndex = pageCount;

		// What the section does not give has the file format's default, as a Word binary section
		// (SectionMapper): a letter page, margins of 1.25 inches left and right and 1 inch top and
		// bottom, headers and footers half an inch from the edge.
		super.width = 12240 / 20;
		super.height = 15840 / 20;
		left = right = 1800 / 20;
		super.top = bottom = 1440 / 20;
		contentTop = contentBottom = 720 / 20;

		// A null section keeps only the defaults; the context flag and the margin check below are
		// skipped.
		if(section == null)
			return;

		if(context!=null) {
			repeatEnabled = context.isTrackChanges();
		}

		XmlElement attribute = section.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);

		while(attribute != null) {
			parseElement(attribute, context);
			attribute = attribute.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
		}

		// The top margin is raised to the header distance when it is smaller: pgMar top 360 and
		// header 720 give 18 and 36 points, so top becomes 36.
		if(super.top < contentTop)
			super.top = contentTop;

	}

	private void parseElement(XmlElement attribute, DocumentContext context) {
		// This check is a separate if, not part of the chain below. evenPage, oddPage and
		// continuous map to rowCount 1, 2 and 3; any other value, nextPage included, leaves
		// rowCount unchanged.
		if(attribute.getLocalName().equals("type")) {
			String value = attribute.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
			if(value.equals("evenPage"))
				rowCount = 1;
			else if(value.equals("oddPage"))
				rowCount = 2;
			else if(value.equals("continuous"))
				rowCount = 3;
		}

		if(attribute.getLocalName().equals("pgSz")) {
			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w")) {
				// getIntAttribute defaults to 0, and the division truncates: a width of 11906
				// twips becomes 595 points.
				super.width = attribute.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0);
				super.width /= 20; // Divide by 20 to convert from twips to points
			}

			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "h")) {
				super.height = attribute.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "h", 0);
				super.height /= 20; // Divide by 20 to convert from twips to points
			}

		} else if(attribute.getLocalName().equals("pgBorders")) {
			// offsetFrom page gives line style 1 and text gives 2, as does a missing attribute;
			// any other value leaves the line style unchanged.
			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "offsetFrom")) {
				String value = attribute.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "offsetFrom", true);
				if(value.equals("page"))
					spacer.setLineStyle(1);
				else if(value.equals("text"))
					spacer.setLineStyle(2);
			} else
				spacer.setLineStyle(2);

			// display maps allPages, firstPage and notFirstPage to style ids 1, 2 and 3, a missing
			// attribute means 1, and any other value leaves the id unchanged.
			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "display")) {
				String value = attribute.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "display", true);

				if(value.equals("allPages"))
					spacer.setStyleId(1);
				else if(value.equals("firstPage"))
					spacer.setStyleId(2);
				else if(value.equals("notFirstPage"))
					spacer.setStyleId(3);

			} else
				spacer.setStyleId(1);

			XmlElement itemElement = attribute.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);

			while(itemElement != null) {
				// Each child border is placed by its side number: 0 top, 1 right, 2 bottom, 3
				// left. Any other side is dropped, and a second border for the same side replaces
				// the first.
				BorderSettings itemBorder = new BorderSettings(itemElement);

				if(itemBorder.getSide() == 2)
					spacer.setBottom(itemBorder);
				else if(itemBorder.getSide() == 3)
					spacer.setLeft(itemBorder);
				else if(itemBorder.getSide() == 1)
					spacer.setRight(itemBorder);
				else if(itemBorder.getSide() == 0)
					spacer.setTop(itemBorder);


				itemElement = itemElement.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
			}


		} else if(attribute.getLocalName().equals("pgNumType")) {

			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "start")) {
				// The start number is stored in column. Restart numbering is switched on only when
				// the value read is not -1, so start="-1" acts as if the attribute were absent.
				column = attribute.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "start", -1);

				if(column!=-1) {
					flowing = true;
					lastIndex = 2;
				}
			}



		} else if(attribute.getLocalName().equals("pgMar")) {
			// Margins, like the page size, change only for attributes that are present; a missing
			// one keeps its default, and a present one that cannot be read as a number becomes 0.
			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "top")) {
				super.top = attribute.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "top", 0);
				super.top /= 20; // Divide by 20 to convert from twips to points
			}

			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "bottom")) {
				bottom = attribute.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "bottom", 0);
				bottom /= 20; // Divide by 20 to convert from twips to points
			}

			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "right")) {
				right = attribute.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "right", 0);
				right /= 20; // Divide by 20 to convert from twips to points
			}

			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "left")) {
				left = attribute.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "left", 0);
				left /= 20; // Divide by 20 to convert from twips to points
			}

			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "header")) {
				contentTop = attribute.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "header", 0);
				contentTop /= 20; // Divide by 20 to convert from twips to points
			}

			if(attribute.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "footer")) {
				contentBottom = attribute.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "footer", 0);
				contentBottom /= 20; // Divide by 20 to convert from twips to points
			}

		} else if(attribute.getLocalName().equals("titlePg")) {
			// a missing or empty value switches the title page on, unknown values leave it unchanged
			String value = null;
			value = attribute.getAttribute((String) null,"val",true);

			if(value == null || value.equals(""))
				anchorEnabled = true;
			else if(value.equals("1") || value.equals("true") || value.equals("on"))
				anchorEnabled = true;
			else if(value.equals("0") || value.equals("false") || value.equals("off"))
				anchorEnabled = false;

		} else if(attribute.getLocalName().equals("headerReference")) {
			// The relationship id comes from the relationships namespace, and a reference without
			// one is ignored.
			String id = attribute.getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id", true);
			if(id == null)
				return;

			// default, first and even header ids go to alias, label and subtitle; a later
			// reference of the same type overwrites the earlier id, and an unknown type is
			// dropped.
			String type = attribute.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type", true);
			if(type.equals("default"))
				alias = id;
			else if(type.equals("first"))
				label = id;
			else if(type.equals("even"))
				subtitle = id;

		} else if(attribute.getLocalName().equals("footerReference")) {
			String id = attribute.getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id", true);
			if(id == null)
				return;

			// Footer ids follow the same pattern into suffix, prefix and note.
			String type = attribute.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type", true);
			if(type.equals("default"))
				suffix = id;
			else if(type.equals("first"))
				prefix = id;
			else if(type.equals("even"))
				note = id;

		} else if(attribute.getLocalName().equals("footnotePr")) {
			// A new FootnoteProperties is built for each element, so only the last footnotePr
			// counts; endnotePr below works the same way.
			footnoteProperties = new FootnoteProperties();
			footnoteProperties.parseProperties(attribute);

		} else if(attribute.getLocalName().equals("endnotePr")) {
			endnoteProperties = new EndnoteProperties();
			endnoteProperties.parseProperties(attribute);
		}
	}

	public FootnoteProperties getFootnoteProperties() {
		return footnoteProperties;
	}

	public void setFootnoteProperties(FootnoteProperties footnoteProperties) {
		this.footnoteProperties = footnoteProperties;
	}

	public EndnoteProperties getEndnoteProperties() {
		return endnoteProperties;
	}

	public void setEndnoteProperties(EndnoteProperties en) {
		endnoteProperties = en;
	}

	public ShapeStyle getDocGrid() {
		return docGrid;
	}

	public void setDocGrid(ShapeStyle docGrid) {
		this.docGrid = docGrid;
	}
}

/*
 * Builds the paragraph and bullet formatting for one PowerPoint text paragraph from its properties
 * record, turning master units into points and percentages into factors, and lets several such
 * styles be layered with merge. Int and float fields use -1, and reference fields use null, to
 * mean "not set". merge relies on this: it copies a value only when the other style has it set.
 * The constructor fills inherited ElementStyle fields (left indent, justification, spacing, level)
 * as well as this class's own bullet and spacing fields.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.TextParagraphProperties;
import com.renririx.ooxml.flowmodel.ElementStyle;

import java.awt.Color;

public class ParagraphStyle extends ElementStyle {

	private int bulletFlags = -1;
	private String text;
	private String fontName;
	private int fontSize = -1;
	private Color color;
	private int indent = -1;
	private float spaceBefore = -1;
	private float spaceAfterFactor = -1;
	private int startOffset = -1;

	public ParagraphStyle(TextParagraphProperties properties, PresentationContext context) {
		// In PowerPoint, 576 master units = 1 inch = 72 points
		if (properties.hasLeftMargin()) {
			// Integer arithmetic truncates, so a margin of 576 gives 72 points and 100 gives 12.
			super.leftIndent = (properties.leftMargin * 72) / 576;
		}
		// Alignments outside 0 to 3 leave justification unchanged.
		if (properties.hasAlignment()) {
			switch (properties.alignment) {
				case 0:
					super.justification = 0;
					break;
				case 1:
					super.justification = 1;
					break;
				case 2:
					super.justification = 2;
					break;
				case 3:
					super.justification = 3;
					break;
			}
		}
		if (properties.hasSuperscript()) {
			super.rightToLeft = properties.superscript;
		}
		if (properties.hasSpaceBefore()) {
			// A zero or positive value is a percentage, so 150 gives a factor of 1.5. A negative
			// value is master units, so -144 gives 18 points, which go to the inherited
			// lineSpacing field while spaceBefore becomes 0.
			float val = properties.spaceBefore;
			if (0 <= val) {
				spaceBefore = (float) (val / 100.0);
				super.lineSpacing = 0;
			} else {
				// Points
				super.lineSpacing = (-1 * val * 72) / 576;
				spaceBefore = 0;
			}
		}
		if (properties.hasSpaceAfter()) {
			// Zero counts as a percentage here, while for line spacing below zero counts as
			// points. For example, 50 gives a factor of 0.5, and -72 gives 9 points with the
			// factor set to 0.
			float val = properties.spaceAfter;
			if (0 <= val) {
				spaceAfterFactor = (float) (val / 100.0);
				super.spaceAfter = 0;
			} else {
				// No percentage - straight points
				super.spaceAfter = (-1 * val * 72) / 576;
				spaceAfterFactor = 0;
			}
		}
		if (properties.hasLineSpacing()) {
			float val = properties.lineSpacing;
			// A positive value is a percentage stored in lineSpacingFactor. Zero or a negative value
			// is master units stored in lineSpacingPoints, so -288 gives 36 points. lineSpacingRule records
			// the mode: 0 for percent and 1 for points.
			if (0 < val) {
				lineSpacingPoints = -1;
				lineSpacingFactor = (float) (val / 100.0);
				super.lineSpacingRule = 0;
			} else {
				lineSpacingPoints = (-1 * val) * 72 / 576;
				lineSpacingFactor = -1;
				super.lineSpacingRule = 1;
			}
		}
		super.levelNumber = properties.level;

		// The bullet fields are filled only when the flags are nonzero. Otherwise they stay null
		// or -1, so a later merge can still supply them.
		bulletFlags = properties.getBulletFlags();
		if (bulletFlags != 0) {
			if (properties.hasBulletChar()) {
				text = new String();
				text = text + properties.bulletChar;
			}
			if (properties.hasBulletFont()) {
				// bulletFont is an index into the presentation font table, not a name.
				fontName = context.getFontTable().getFontName(properties.bulletFont);
			}
			if (properties.hasBulletSize()) {
				fontSize = properties.bulletSize;
			}
			if (properties.hasBulletColor()) {

				if (properties.bulletColor != null) {
					// A negative scheme index means the record holds its own RGB. Any other index
					// is looked up in the context's current scheme, and the color stays null if
					// the context has no scheme.
					if (properties.bulletColor.schemeIndex < 0) {
						// explicitly specified RGB
						color = new Color(properties.bulletColor.red, properties.bulletColor.green, properties.bulletColor.blue);
					} else {
						// use the entry from the color scheme
						if (context.getColorScheme() != null) {
							color = context.getColorScheme().getColor(properties.bulletColor.schemeIndex);
						}
					}
				}
			}
			if (properties.hasIndent()) {
				// In PowerPoint, 576 master units = 1 inch = 72 points
				int hang = (properties.indent * 72) / 576;
				if (super.leftIndent != -1)
					indent = super.leftIndent - hang;
			}
		}
	}

	public ParagraphStyle() {
		// empty
	}

	/**
	 * A null style is ignored. Inherited fields are merged first through mergeFrom. Each of this
	 * class's own fields is then taken from otherStyle when it is set there, and either override
	 * is true or this style still lacks it.
	 */
	public void merge(ParagraphStyle otherStyle, boolean override) {
		if (otherStyle == null) {
			return;
		}
		super.mergeFrom(otherStyle, override);

		if (otherStyle.bulletFlags != -1) {
			if (override || bulletFlags == -1) {
				bulletFlags = otherStyle.bulletFlags;
			}
		}
		if (otherStyle.text != null) {
			if (override || text == null) {
				text = otherStyle.text;
			}
		}
		if (otherStyle.fontName != null) {
			if (override || fontName == null) {
				fontName = otherStyle.fontName;
			}
		}
		if (otherStyle.fontSize != -1) {
			if (override || fontSize == -1) {
				fontSize = otherStyle.fontSize;
			}
		}
		if (otherStyle.color != null) {
			if (override || color == null) {
				color = otherStyle.color;
			}
		}
		if (otherStyle.indent != -1) {
			if (override || indent == -1) {
				indent = otherStyle.indent;
			}
		}

		if (otherStyle.spaceBefore != -1) {
			if (override || spaceBefore == -1) {
				spaceBefore = otherStyle.spaceBefore;
			}
		}

		if (otherStyle.spaceAfterFactor != -1) {
			if (override || spaceAfterFactor == -1) {
				spaceAfterFactor = otherStyle.spaceAfterFactor;
			}
		}

		if (otherStyle.startOffset != -1) {
			if (override || startOffset == -1) {
				startOffset = otherStyle.startOffset;
			}
		}
	}

	public int getBulletFlags() {
		return bulletFlags;
	}

	public String getText() {
		return text;
	}

	public String getFontName() {
		return fontName;
	}

	public Color getColor() {
		return color;
	}

	public int getIndent() {
		return indent;
	}

	public void setBulletFlags(int i) {
		bulletFlags = i;

	}

	public float getSpaceBefore() {
		return spaceBefore;
	}

	public void setSpaceBefore(float b) {
		spaceBefore = b;
	}

	public float getSpaceAfterFactor() {
		return spaceAfterFactor;
	}

	public void setSpaceAfterFactor(float b) {
		spaceAfterFactor = b;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int b) {
		startOffset = b;
	}

	public float getLeftMargin() {
		return leftIndent;
	}

	/**
	 * The float is truncated to an int, so 10.9 is stored as 10. getLeftMargin returns that
	 * truncated value.
	 */
	public void setLeftMargin(float leftMargin) {
		leftIndent = (int) leftMargin;
	}

	/**
	 * Truncated to an int the same way as setLeftMargin.
	 */
	public void setIndent(float indent) {
		this.indent = (int) indent;
	}

	public int getFontSize() {
		return fontSize;
	}
}

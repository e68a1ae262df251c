package com.renririx.wmf;

import java.io.UnsupportedEncodingException;

/**
 * A font of a metafile (META_CREATEFONTINDIRECT, a LOGFONT): height in logical units, escapement
 * in tenths of a degree, weight, italic, underline, strikeout and face name.
 */
public class FontObject extends MetafileObject {

	private int height;
	private int width;
	private int escapement;
	private int weight;
	private boolean italic;
	private boolean underline;
	private boolean strikeout;
	private String faceName = "Serif";

	public void read(ParseState reader) {
		height = reader.readShort();
		width = reader.readShort();
		escapement = reader.readShort();
		reader.readShort();
		weight = reader.readShort();
		italic = reader.readByte() != 0;
		underline = reader.readByte() != 0;
		strikeout = reader.readByte() != 0;
		reader.readByte();
		reader.readByte();
		reader.readByte();
		reader.readByte();
		reader.readByte();
		byte[] name = new byte[32];
		int len = 0;
		for (int i = 0; i < 32; i++) {
			name[i] = (byte) reader.readByte();
			if (name[i] == 0 && len == 0 && i > 0)
				len = i;
		}
		try {
			String s = new String(name, 0, len, "Cp1252").trim();
			if (s.length() > 0)
				faceName = s;
		} catch (UnsupportedEncodingException e) {
		}
	}

	/** @return the font height in points for the current mapping */
	public float getHeight(RenderState state) {
		return Math.abs(state.mapY(height) - state.mapY(0));
	}

	public int getWidth() {
		return width;
	}

	public int getEscapement() {
		return escapement;
	}

	public int getWeight() {
		return weight;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isUnderline() {
		return underline;
	}

	public boolean isStrikeout() {
		return strikeout;
	}

	public String getFaceName() {
		return faceName;
	}
}

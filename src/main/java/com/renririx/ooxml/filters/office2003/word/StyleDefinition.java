package com.renririx.ooxml.filters.office2003.word;

import com.renririx.util.ByteUtils;

/**
 * One style of the style sheet (STD): its built-in index, kind (1 paragraph, 2 character,
 * 3 table, 4 numbering), base and next style, name and the property modifiers it applies.
 */
public class StyleDefinition {

	public long standardIndex;
	public int kind;
	public long basedOnIndex;
	public long nextIndex;
	public String name = "";
	/** paragraph properties, with the style index in front */
	public ComplexDocumentPart paragraphProps;
	public ToggleFlagRecord runProps;
	public SprmList tableProps;

	public StyleDefinition(byte[] std, int baseSize) {
		standardIndex = ByteUtils.readUnsignedShort(std, 0) & 0x0FFF;
		int w = ByteUtils.readUnsignedShort(std, 2);
		kind = w & 0x000F;
		basedOnIndex = w >> 4;
		nextIndex = ByteUtils.readUnsignedShort(std, 4) >> 4;
		int pos = baseSize;
		if (pos + 2 > std.length)
			return;
		int nameLength = ByteUtils.readUnsignedShort(std, pos);
		pos += 2;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameLength && pos + 1 < std.length; i++, pos += 2)
			sb.append((char) ByteUtils.readUnsignedShort(std, pos));
		name = sb.toString();
		pos += 2;
		switch (kind) {
		case 1:
			pos = readParagraph(std, pos);
			pos = readRun(std, pos);
			break;
		case 2:
			pos = readRun(std, pos);
			break;
		case 3:
			pos = readTable(std, pos);
			pos = readParagraph(std, pos);
			pos = readRun(std, pos);
			break;
		case 4:
			pos = readParagraph(std, pos);
			break;
		}
	}

	/** @return the bytes of the property block at pos, or null when there is none */
	private static byte[] block(byte[] std, int pos) {
		if (pos + 2 > std.length)
			return null;
		int size = ByteUtils.readUnsignedShort(std, pos);
		if (pos + 2 + size > std.length)
			return null;
		byte[] b = new byte[size];
		System.arraycopy(std, pos + 2, b, 0, size);
		return b;
	}

	/** @return the position of the next block, which starts on an even offset */
	private static int next(byte[] std, int pos) {
		if (pos + 2 > std.length)
			return std.length;
		pos += 2 + ByteUtils.readUnsignedShort(std, pos);
		return pos + (pos & 1);
	}

	private int readParagraph(byte[] std, int pos) {
		byte[] b = block(std, pos);
		if (b != null && b.length >= 2)
			paragraphProps = new ComplexDocumentPart(b, null);
		return next(std, pos);
	}

	private int readRun(byte[] std, int pos) {
		byte[] b = block(std, pos);
		if (b != null)
			runProps = new ToggleFlagRecord(b);
		return next(std, pos);
	}

	private int readTable(byte[] std, int pos) {
		byte[] b = block(std, pos);
		if (b != null)
			tableProps = new SprmList(new SprmContainer(b), null);
		return next(std, pos);
	}

	private static final String[] NAMES = { "Normal", "heading 1", "heading 2", "heading 3", "heading 4",
			"heading 5", "heading 6", "heading 7", "heading 8", "heading 9", "index 1", "index 2", "index 3",
			"index 4", "index 5", "index 6", "index 7", "index 8", "index 9", "toc 1", "toc 2", "toc 3", "toc 4",
			"toc 5", "toc 6", "toc 7", "toc 8", "toc 9", "Normal Indent", "footnote text", "annotation text",
			"header", "footer", "index heading", "caption", "table of figures", "envelope address",
			"envelope return", "footnote reference", "annotation reference", "line number", "page number",
			"endnote reference", "endnote text", "table of authorities", "macro", "toa heading", "List",
			"List Bullet", "List Number", "List 2", "List 3", "List 4", "List 5", "List Bullet 2",
			"List Bullet 3", "List Bullet 4", "List Bullet 5", "List Number 2", "List Number 3",
			"List Number 4", "List Number 5", "Title", "Closing", "Signature", "Default Paragraph Font",
			"Body Text", "Body Text Indent", "List Continue", "List Continue 2", "List Continue 3",
			"List Continue 4", "List Continue 5", "Message Header", "Subtitle", "Salutation", "Date",
			"Body Text First Indent", "Body Text First Indent 2", "Note Heading", "Body Text 2",
			"Body Text 3", "Body Text Indent 2", "Body Text Indent 3", "Block Text", "Hyperlink",
			"FollowedHyperlink", "Strong", "Emphasis", "Document Map", "Plain Text" };

	/**
	 * @return the name of a built-in style index, "User" for user styles, "Null" for none, or null
	 * for an index this table does not name
	 */
	public static String getStandardName(int sti) {
		if (sti >= 0 && sti < NAMES.length)
			return NAMES[sti];
		if (sti == 0x0FFE)
			return "User";
		if (sti == 0x0FFF)
			return "Null";
		return null;
	}
}

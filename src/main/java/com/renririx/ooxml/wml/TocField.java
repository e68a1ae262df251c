/*
 * Builds table-of-contents entry paragraphs from a field instruction and a list of collected
 * entries. The constructor runs the whole pipeline at once. parseSwitches splits the instruction
 * into one-letter switches, buildStyleMap turns them into a map from source style name to TOC
 * style id and also fills omittedNumbers, and buildResults keeps each entry whose style is mapped,
 * wrapping it as a styled paragraph in a BlockContent. The results do not change after
 * construction.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.ContentItem;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class TocField {

	private ArrayList results = null;

	private DocumentContext document = null;

	private String instruction = null;

	private Hashtable switches = null;

	private Hashtable styleMap = null;

	/**
	 * Holds style names or level digits whose entries get no page number; the n switch fills it
	 * and buildResults reads it.
	 */
	private Hashtable omittedNumbers = null;

	private NoteLists sourceEntries = null;

	private String instructionText = null;

	private int baseLevel = 0;

    /**
     * Stays -1 unless the c switch names Table (1) or Figure (2); Caption entries are kept only
     * when their index equals this value.
     */
    private int captionKind = -1;

	TocField(String instructionText, DocumentContext document, int baseLevel,
			NoteLists sourceEntries) {
		this.instruction = instructionText;
		this.document = document;
		omittedNumbers = new Hashtable();
		this.instructionText = instructionText;
		this.baseLevel = baseLevel;
		this.sourceEntries = sourceEntries;
		// This must run last, because buildResults reads every field assigned above.
		this.results = this.buildResults();
	}

	public ArrayList getResults() {
		return results;
	}

	/**
	 * Example: TOC \o "1-3" \h splits into TOC, o "1-3" and h, giving T→C, o→"1-3" (quotes kept)
	 * and h→empty. A token's first character is its key and the text from index 2 on is its value;
	 * a repeated key keeps the last value.
	 */
	public Hashtable parseSwitches(String instruction) {
		Hashtable switches = new Hashtable();
		if (instruction == null || instruction.length() == 0)
			return switches;

		String[] instructions = instruction.split("\\\\");
		String inst = "";
		for (int i = 0; i < instructions.length; i++) {
			inst = instructions[i].trim();
			if (inst.length() == 0)
				continue;
			if (inst.length() > 1)
				switches.put(String.valueOf(inst.charAt(0)), String
						.valueOf(inst.substring(2)));
			else
				switches.put(String.valueOf(inst.charAt(0)), String.valueOf(inst
						.substring(1)));

		}

		return switches;
	}

	public Hashtable buildStyleMap(Hashtable switches) {

		Hashtable styleIndexMap = new Hashtable();
		int[] range = { 0, 0 };
		if (switches == null || switches.size() == 0)
			return styleIndexMap;

		if (switches.containsKey("o")) {
			String value = (String) switches.get("o");
			// Only one digit on each side of the dash is read, so "1-3" maps Heading1 to Heading3,
			// and their Char variants, to TOC1 to TOC3.
			int sepIndex = value.indexOf("-");
			range = new int[2];
			if (sepIndex > -1) {
				range[0] = Integer.parseInt(String.valueOf(value
						.charAt(sepIndex - 1)));
				range[1] = Integer.parseInt(String.valueOf(value
						.charAt(sepIndex + 1)));

				for (int i = range[0]; i <= range[1]; i++) {
					styleIndexMap.put("Heading" + i, "TOC" + i);
					styleIndexMap.put("Heading" + i + "Char",
							"TOC" + i);
				}
			} else {
				// Without a range, every document style is mapped, with spaces removed, to TOC
				// plus its trailing digit if it has one, otherwise to TOC1.
				for (String styleKey : (Set<String>) document.getMainDocumentPart().getStyles().keySet()) {
					String key = styleKey.replaceAll(" ",
							"").trim();
					if (Character.isDigit(key.charAt(key.length() - 1)))
						styleIndexMap
								.put(key, "TOC"
										+ key.charAt(key.length() - 1));
					else
						styleIndexMap
								.put(key, "TOC1");
				}
			}

		}

		// get the caption information
		if (switches.containsKey("c")) {
			String value = (String) switches.get("c");
			// Table is checked first, so a value that names both sets captionKind to 1.
			if (value.indexOf("Table") >= 0){
				styleIndexMap.put("Caption", "TOC2");
                captionKind = 1;
                
            }
			else if (value.indexOf("Figure") >= 0){
				styleIndexMap.put("Caption", "TOC2");
                captionKind = 2;
            }
		}

		if (switches.containsKey("t")) {
			String value = (String) switches.get("t");
			// A lone quote mark counts as opening if it lies in the first half of the value and as
			// closing otherwise; with no quotes the whole value is used.
			int initialPort = value.indexOf("\"");
			int finalPart = value.lastIndexOf("\"");

			if (initialPort == finalPart && finalPart == -1) {
				initialPort = 0;
				finalPart = value.length();
			} else if (finalPart == initialPort) {
				if (initialPort < value.length() / 2) {// first
					finalPart = value.length();
				} else {
					initialPort = 0;
				}
			}

			if (initialPort > -1 && finalPart > initialPort) {
				String stylesInfo = value.substring(value.charAt(initialPort) == '"'
						? initialPort + 1 : initialPort, finalPart)
						.replace(';', ',');
				// Example: "Title,1;Sub,2" maps Title→TOC1 and Sub→TOC2; a trailing name with no
				// level is dropped.
				String[] split = stylesInfo.split(",");
				for (int i = 0; (i + 1) < split.length; i += 2)
					styleIndexMap.put(split[i].replaceAll(" ", "").trim(),
							"TOC" + split[i + 1]);
			}

		}

		if (switches.containsKey("n")) {
			String value = (String) switches.get("n");
			int sepIndex = value.indexOf("-");
			range = new int[2];
			// This uses the same one-digit range reading as o, recording both the bare digit and
			// Heading<i>.
			if (sepIndex > -1) {
				range[0] = Integer.parseInt(String.valueOf(value
						.charAt(sepIndex - 1)));
				range[1] = Integer.parseInt(String.valueOf(value
						.charAt(sepIndex + 1)));

				for (int i = range[0]; i <= range[1]; i++) {
					omittedNumbers.put(String.valueOf(i), "");
					omittedNumbers.put("Heading" + i, "");
				}
			} else {
				for (String styleKey : (Set<String>) document.getMainDocumentPart().getStyles().keySet()) {
					String key = styleKey.replaceAll(" ",
							"").trim();
					omittedNumbers.put(key, "");
				}
			}
		}

		// get the default header styles
		if (switches.containsKey("*")) {
			String value = (String) switches.get("*");
			// Adds only heading styles that are not yet mapped: those with 1 as their eighth
			// character go to TOC1, all others to TOC2.
			if (value.trim().equalsIgnoreCase("MERGEFORMAT")) {
				for (String styleKey : (Set<String>) document.getMainDocumentPart().getStyles().keySet()) {
					String key = styleKey.replaceAll(" ",
							"").trim();
					if (key.toLowerCase().startsWith("heading")
							&& !styleIndexMap.containsKey(key))
						if (key.charAt(7) == '1')
							styleIndexMap.put(key, "TOC1");
						else
							styleIndexMap.put(key, "TOC2");
				}
			}
			// When * is the only key, the map is returned without the parent-style pass below.
			if (switches.size() == 1)
				return styleIndexMap;
		}

		// get the header styles in the document
		document.getMainDocumentPart().loadStyles();

		Hashtable parents = new Hashtable();

		Enumeration keys = null;
		StyleDefinition style = null;
		StyleDefinition parent = null;
		String parentId = null;
		String child = null;
		// identify the inheritance for all styles in the stylemap
		keys = styleIndexMap.keys();
		while (keys.hasMoreElements()) {
			child = (String) keys.nextElement();
			String index = (String) styleIndexMap.get(child);
			ArrayList tmp = document.getMainDocumentPart().getStyleChain(child);

			if (tmp.size() == 0)
				continue;
			for (int j = 0; j < tmp.size(); j++) {
				parentId = ((String) tmp.get(j));
				if (!styleIndexMap.containsKey(parentId)
						&& !parentId.equals("TOCHeading"))
					parents.put(parentId, index);
			}

			tmp.clear();

		}
		styleIndexMap.putAll(parents);

		return styleIndexMap;
	}

	private ArrayList buildResults() {
		ArrayList result = null;
		if (document == null || instructionText == null
				|| instructionText.length() == 0)
			return new ArrayList();

		result = new ArrayList();
		switches = parseSwitches(instructionText);
		styleMap = buildStyleMap(switches);

		if (styleMap.isEmpty())
			return result;

		// Each NamedValue supplies a page number (id), a style name, the entry text (value) and a
		// caption kind (index).
		ArrayList entries = sourceEntries.getBlocks();

		int pageNumber = 0;
		String styleName = "";
		NamedValue localEntry = null;
		ParagraphProperties properties = null;
		RunProperties defaultRunProps = null;
		for (int i = 0; i < entries.size(); i++) {
			localEntry = (NamedValue) entries.get(i);
			pageNumber = localEntry.getId();
			styleName = localEntry.getName();

			// These are reset on each pass so that properties found for an earlier entry are not
			// reused.
			properties = null;
			defaultRunProps = null;
			// filter out different types of content
			if (styleName == null || !styleMap.containsKey(styleName))
				continue;
			else if (styleName.equals("Caption")
					&& localEntry.getIndex() != captionKind) {
				// This drops Caption entries whose kind differs from the one chosen by the c
				// switch.
				continue;
			} else if (localEntry.getValue() == null
					|| localEntry.getValue().trim().equals("")) {
				// entries with blank text are always ignored.
				continue;
			} else {
				// The map value is the TOC style id; that style's properties are used when it
				// exists, otherwise the default style's.
				String styleId = (String) styleMap.get(styleName);

				// identify the properties of the styles existing in document
				if (document.getMainDocumentPart().getStyle(styleId) != null) {
					properties = document.getMainDocumentPart().getStyle(styleId)
							.getParagraphProperties();
					defaultRunProps = document.getMainDocumentPart().getStyle(
							styleId).getRunProperties();
				}
				if (properties == null) {
					properties = document.getMainDocumentPart().getDefaultStyle()
							.getParagraphProperties();

				}
				if (defaultRunProps == null) {
					defaultRunProps = document.getMainDocumentPart().getDefaultStyle()
							.getRunProperties();
					defaultRunProps.setBorderColor(ColorUtil.parseColor("auto"));
				}

				// set default fonts and language
				defaultRunProps.mergeFrom(document.getMainDocumentPart().getRunDefaults(), false);
				defaultRunProps.mergeFrom(document.getMainDocumentPart().getRunDefaults(), false);

				// create the entry
				Paragraph entry = new Paragraph(document);
				// The entry text becomes one run formatted with the chosen run properties.
				TextRun sr = new TextRun();
				sr.setFormat(defaultRunProps);
				ContentItem srContent = new ContentItem(1, localEntry.getValue());
				sr.addItem(srContent);

				// These settings go on a copy of the style's properties before inheritFrom, so the
				// entry receives them, including its own paragraph id.
				ParagraphProperties styled = (ParagraphProperties) new Paragraph(document).getProperties();
				styled.inheritFrom(properties, true);
				styled.setHidden(true);
				styled.setLabel(styleId);
				styled.setDocument(document);
				styled.setFillId(entry.getProperties().getFillId());
				// Every entry of this field gets the same level number, baseLevel.
				styled.setLevelNumber(baseLevel);

				StyleDefinition styleDefinition = document.getMainDocumentPart().getStyle(
						styleName);
				if (styleDefinition == null)
					styleDefinition = document.getMainDocumentPart().getDefaultStyle();

				if (firstColor(entry.getLines()) == null && styleDefinition != null
						&& styleDefinition.getRunProperties() != null
						&& styleDefinition.getRunProperties().getBorderColor() == null) {
	
					document.getMainDocumentPart().getDefaultStyle().getRunProperties().getBorderColor();
				}


				// Entries whose style was listed by the n switch get no order id from the page
				// number.
				if (!omittedNumbers.containsKey(styleName))
					styled.setOrderId(pageNumber);

				((ParagraphProperties) entry.getProperties()).inheritFrom(styled, true);
				((ParagraphProperties) entry.getProperties()).setLabel(styleId);

				entry.addRun(sr);
				BlockContent blockContent = new BlockContent(1, entry);
				result.add(blockContent);

			}

		}
		return result;
	}

	/**
	 * Returns the border colour of the first run that has one, or null when the list is empty or
	 * no run has one; every element must be a TextRun.
	 */
	private Color firstColor(ArrayList runs) {
		Color c = null;
		TextRun sr = null;
		for (int i = 0; i < runs.size(); i++) {
			sr = (TextRun) runs.get(i);
			c = sr.getFormat().getBorderColor();
			if (c != null)
				break;
		}
		return c;
	}
}

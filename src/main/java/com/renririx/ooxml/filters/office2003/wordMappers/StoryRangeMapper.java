package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.common.StyleResolver;
import com.renririx.ooxml.filters.office2003.word.ComplexDocumentPart;
import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.SprmContainer;
import com.renririx.ooxml.filters.office2003.word.SprmList;
import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.flowmodel.FlowBox;
import com.renririx.ooxml.flowmodel.FrameProperties;
import com.renririx.ooxml.flowmodel.Annotation;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.wml.CellProperties;
import com.renririx.ooxml.wml.DocumentBodyBuilder;
import com.renririx.ooxml.wml.Paragraph;
import com.renririx.ooxml.wml.ParagraphProperties;
import com.renririx.ooxml.wml.PointLength;
import com.renririx.ooxml.wml.RowProperties;
import com.renririx.ooxml.wml.RunProperties;
import com.renririx.ooxml.wml.StyleSheet;
import com.renririx.ooxml.wml.TableBlock;
import com.renririx.ooxml.wml.TableCell;
import com.renririx.ooxml.wml.TableProperties;
import com.renririx.ooxml.wml.TableRow;
import com.renririx.ooxml.wml.TextRun;
import com.renririx.util.ByteUtils;

import java.util.ArrayList;
import java.util.Collections;

public class StoryRangeMapper
{
	WordDocumentReader document;

	/**
	 * offset handling variables
	 */
	int startOffset = 0;

	/**
	 * index of the current flow page of the document
	 */
	int flowPageIndex = 0;

	/**
	 * Main story body, only set by the constructor for the main story
	 */
	DocumentBodyBuilder mainStory;

	ArrayList pendingItems = new ArrayList();

	/**
	 * This constructor used by helper mappers NOT used for the main story
	 * 
	 * @param document
	 */
	public StoryRangeMapper(WordDocumentReader document)
	{

		this.document = document;
	}

	/**
	 * Constructor for main story, takes story as argument
	 * 
	 * @param document
	 * @param story
	 */
	public StoryRangeMapper(WordDocumentReader document, DocumentBodyBuilder story)
	{

		this.mainStory = story;
		this.document = document;
	}

	/**
	 * Maps the main story of the document into the body given to the constructor
	 */
	public void mapMainStory()
	{
		if (mainStory == null)
		{
			throw new RuntimeException("Cannot get main Story Without calling the constructor with story");
		}

		document.textLength = 1;
		this.mapCharacters(this.mainStory, document.plexCount, document.fib.mainLength);
	}

	public DocumentBodyBuilder mapBodyRange(int start, int end)
	{
		// Create new DocumentBody
		DocumentBodyBuilder fnBody = new DocumentBodyBuilder(document.getWmlDoc());

		document.textLength = 1;

		mapCharacters(fnBody, start, end);

		return fnBody;
	}

	/**
	 * Extracts characters from input offsets of footnote story
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	public DocumentBodyBuilder mapNoteRange(int start, int end)
	{
		// end should be reduced by one for correct mapping by rest of routines

		end = end - 1;
		// Set up referencing for footnote
		document.textLength = 2;

		// Create new DocumentBody
		DocumentBodyBuilder fnBody = new DocumentBodyBuilder(document.getWmlDoc());

		mapCharacters(fnBody, start, end + start);

		return fnBody;
	}

	/**
	 * Extracts characters from input offsets of header / footer story
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	public DocumentBodyBuilder mapHeaderRange(int start, int end)
	{
		// end should be reduced by one for correct mapping by rest of routines

		end = end - 1;
		// Set up referencing for header / footer
		document.textLength = 3;

		// Create new DocumentBody
		DocumentBodyBuilder hdrBody = new DocumentBodyBuilder(document.getWmlDoc());

		mapCharacters(hdrBody, start, end + start);

		return hdrBody;
	}

	/**************************************************************************************************************************
	 * mapParagraphs
	 * 
	 * Maps the table starting at the given character position and adds it to the body
	 * 
	 * @param body
	 * @param charPos
	 * @param maxChar
	 * @return
	 */
	public int mapParagraphs(DocumentBodyBuilder body, int charPos, int maxChar)
	{
		document.plexCount = charPos;
		int fc = this.document.styleSheetReader.mapCharPosition(document.plexCount);
		ComplexDocumentPart styleCurrTest = document.getStyle(fc);
		TextStyleFlags flowBox = new TextStyleFlags(styleCurrTest);
		ArrayList colWidths = StoryRangeMapper.collectTabOffsets(document, charPos, maxChar);
		// reset the charPos to the start in case the call to collectTabOffsets affected it
		document.plexCount = charPos;
		int parEnd = findRunEnd(document, document.plexCount, maxChar);
		document.plexCount = charPos; // reset cp to start again

		// Get the sprm list for the paragraph mark character position
		ComplexDocumentPart thisStyle = document.getStyle(parEnd);
		SprmList sprmList = new SprmList(thisStyle, document.dataStream);

		TableProperties tp = ParagraphPropertiesMapper.buildParagraph(sprmList);
		TableBlock table = new TableBlock();
		table.setRoot(tp);
		ArrayList lengths = new ArrayList();
		for (int k = 0; k < colWidths.size(); k++)
		{
			lengths.add(new PointLength((Short) colWidths.get(k)));
		}
		table.setColumns(lengths);
		table.setRoot(tp);

		if (maxChar > 1)
		{
			int rowIndex = 0;
			while (flowBox.value == maxChar)
			{
				while (flowBox.value == maxChar)
				{
					document.plexCount = mapParagraph(rowIndex, table, document.plexCount, colWidths, maxChar);
					flowBox = new TextStyleFlags(document.getStyle(this.document.styleSheetReader.mapCharPosition(document.plexCount)));
					rowIndex++;
				}
			}
		}
		else
		{
			int rowIndex = 0;
			while (flowBox.hasFirst)
			{
				document.plexCount = mapParagraph(rowIndex, table, document.plexCount, colWidths, maxChar);
				flowBox = new TextStyleFlags(document.getStyle(this.document.styleSheetReader.mapCharPosition(document.plexCount)));
				rowIndex++;
			}
		}

		table.mirrorStyles();
		body.addBlock(new BlockContent(2, table));

		return document.plexCount;

	}

	/**************************************************************************************************************************
	 * mapParagraph
	 * 
	 * Maps one table row
	 * 
	 * @param fix
	 * @param table
	 * @param charPos
	 * @param colWidths
	 * @param maxChar
	 * @return
	 */
	protected int mapParagraph(int fix, TableBlock table, int charPos, ArrayList colWidths, long maxChar)
	{
		document.plexCount = charPos;
		int fc = this.document.styleSheetReader.mapCharPosition(document.plexCount);
		ComplexDocumentPart styleCurrTest = document.getStyle(fc);

		TextStyleFlags flowBox = new TextStyleFlags(styleCurrTest);

		int parEnd = findRunEnd(document, document.plexCount, maxChar);

		document.plexCount = charPos; // restore cp

		// Get the sprm list for the paragraph mark character position
		ComplexDocumentPart paraStyle = document.getStyle(parEnd);
		SprmList sprmList = new SprmList(paraStyle, document.dataStream);

		RowProperties rp = null;

		if (sprmList != null)
		{
			rp = IndentationMapper.buildIndent(sprmList);
		}

		document.listCount = 0;

		// Index for the current cell column
		int colIndex = 0;

		TableRow row = new TableRow();
		if (maxChar > 1L)
		{
			while ((document.charAt(document.plexCount) != '\r' || !flowBox.hasThird) && flowBox.hasFirst)
			{
				row.setLevel(fix);
				document.plexCount = mapLine(row, document.plexCount, sprmList, colWidths, colIndex, maxChar);
				colIndex++;
				flowBox = new TextStyleFlags(document.getStyle(this.document.styleSheetReader.mapCharPosition(document.plexCount)));
			}

		}
		else
		{
			row.setLevel(fix);
			while ((document.charAt(document.plexCount) != 0x07 || !flowBox.hasSecond) && flowBox.hasFirst)
			{
				document.plexCount = mapLine(row, document.plexCount, sprmList, colWidths, colIndex, maxChar);
				colIndex++;
				flowBox = new TextStyleFlags(document.getStyle(this.document.styleSheetReader.mapCharPosition(document.plexCount)));
			}
		}
		row.setRoot(rp);
		table.getRows().add(row);

		if (((TableProperties) table.getRoot()).getColumnCount() > 0)
		{
			for (int k = 0; k < row.getChildren().size(); k++)
			{
			}
		}

		// step past the row end mark
		document.plexCount++;

		return document.plexCount;

	}

	/**************************************************************************************************************************
	 * mapLine
	 * 
	 * Maps one table cell
	 * 
	 * @param table
	 * @param charPos
	 * @param sprmList
	 * @param colWidths
	 * @param colIndex
	 * @param maxChar
	 * @return
	 */
	protected int mapLine(TableRow table, int charPos, SprmList sprmList, ArrayList colWidths, int colIndex, long maxChar)
	{
		DocumentBodyBuilder cellBody = new DocumentBodyBuilder(document.getWmlDoc());
		document.plexCount = charPos;

		// Get the ending character position for the cell
		int cellEnd = findCellEnd(document, document.plexCount, maxChar);

		TableCellMapper cglp = null;

		cglp = new TableCellMapper(colWidths, this.document.listCount, colIndex);

		CellProperties cp = null;

		if (sprmList != null)
		{
			cp = cglp.buildCell(sprmList);

		}

		document.listCount = document.listCount + cglp.getSpan();

		TableCell cell = new TableCell();

		while (document.plexCount < cellEnd)
		{
			int fc = document.styleSheetReader.mapCharPosition(document.plexCount);

			ComplexDocumentPart styleCur = document.getStyle(fc);

			TextStyleFlags flowBox = new TextStyleFlags(styleCur);

			if (flowBox.value > maxChar)
			{
				// a deeper table inside the cell is mapped as its own table
				document.plexCount = mapParagraphs(cellBody, document.plexCount, (int) flowBox.value);
			}
			else
			{
				document.plexCount = this.mapSegment(cellBody, document.plexCount, true);

			}
		}

		// set CELL item blocks and cell props
		cell.setItems(cellBody.getItems());
		cell.setCell(cp);
		table.getChildren().add(cell);

		return document.plexCount;
	}

	protected static ArrayList collectTabOffsets(WordDocumentReader document, int charPos, long maxChar)
	{
		int safetyCount = 0;

		ComplexDocumentPart defaultStyle = document.defaultStyle; // save

		ArrayList tabs = new ArrayList();
		ArrayList tabOffsets = new ArrayList();
		document.plexCount = charPos;

		int fc = document.styleSheetReader.mapCharPosition(document.plexCount);

		ComplexDocumentPart styleCurrTest = document.getStyle(fc);

		TextStyleFlags flowBox = new TextStyleFlags(styleCurrTest);

		SprmContainer sprmCont = null;

		fc = StoryRangeMapper.findParagraphEnd(document, document.plexCount, document.plexCount, maxChar);

		while (flowBox.hasFirst && safetyCount < 1000)
		{
			safetyCount++; // avoid a never-ending loop

			sprmCont = (SprmContainer) styleCurrTest;

			for (int sprmCount = 0; sprmCount < sprmCont.sprms.size(); sprmCount++)
			{
				Sprm sprm = (Sprm) sprmCont.sprms.get(sprmCount);

				if (0xD608 == sprm.opcode)
				{
					byte sprmLength = sprm.operand[0];
					for (int k = 0; k < sprmLength && 1 + ((k + 2) * 2) <= sprm.operand.length; k++)
					{
						short offset = ByteUtils.readShort(sprm.operand, 1 + (k * 2));

						if (!tabs.contains(new Short(offset)))
						{
							tabs.add(new Short(offset));

						}

						offset = ByteUtils.readShort(sprm.operand, 1 + ((k + 1) * 2));

						if (!tabs.contains(new Short(offset)))
						{
							tabs.add(new Short(offset));

						}

					}
				}
			}
			styleCurrTest = document.getStyle(fc);

			flowBox = new TextStyleFlags(styleCurrTest);
			fc = StoryRangeMapper.findParagraphEnd(document, document.plexCount, document.plexCount, maxChar);
		}

		Collections.sort(tabs);

		for (int k = 0; k < tabs.size() - 1; k++)
		{
			Short kk = (Short) tabs.get(k + 1);
			Short k2 = (Short) tabs.get(k);
			short offset = (short) ((kk.shortValue()) - k2.shortValue());
			tabOffsets.add(new Short(offset));
		}

		document.defaultStyle = defaultStyle;

		return tabOffsets;
	}

	protected static int findParagraphEnd(WordDocumentReader document, int charPosStart, int charPos, long maxChar)
	{
		int fc = 0;
		document.plexCount = charPosStart;
		fc = document.styleSheetReader.mapCharPosition(document.plexCount);

		ComplexDocumentPart defStyle = document.getStyle(fc);

		TextStyleFlags flowBox = new TextStyleFlags(defStyle);
		if (maxChar > 1L)
		{
			while (!flowBox.hasThird && flowBox.hasFirst)
			{
				while (document.charAt(document.plexCount) != '\r')
					document.plexCount++;

				fc = document.styleSheetReader.mapCharPosition(document.plexCount);

				defStyle = document.getStyle(fc);

				flowBox = new TextStyleFlags(defStyle);

				document.plexCount++;

			}
		}
		else
		{
			while (!flowBox.hasSecond && flowBox.hasFirst)
			{
				while (document.charAt(document.plexCount) != '\007')
				{
					document.plexCount++;
				}

				fc = document.styleSheetReader.mapCharPosition(document.plexCount);

				defStyle = document.getStyle(fc);

				flowBox = new TextStyleFlags(defStyle);

				document.plexCount++;
			}
		}
		charPos = document.plexCount;

		return fc;

	}

	protected static int findRunEnd(WordDocumentReader document, int charPosStart, long maxChar)
	{
		int charPos = charPosStart;
		int fc = document.styleSheetReader.mapCharPosition(charPos);
		ComplexDocumentPart defStyle = document.getStyle(fc);
		TextStyleFlags flowBox = new TextStyleFlags(defStyle);
		if (maxChar > 1L)
		{
			while (!flowBox.hasThird && flowBox.hasFirst)
			{
				while (document.charAt(charPos) != '\r')
				{
					charPos++;

				}
				;

				fc = document.styleSheetReader.mapCharPosition(charPos);
				defStyle = document.getStyle(fc);

				flowBox = new TextStyleFlags(defStyle);
				charPos++;

			}
		}
		else
		{
			while (!flowBox.hasSecond && flowBox.hasFirst)
			{
				while (document.charAt(charPos) != '\007')
				{
					charPos++;
				}

				fc = document.styleSheetReader.mapCharPosition(charPos);

				defStyle = document.getStyle(fc);

				flowBox = new TextStyleFlags(defStyle);
				charPos++;
			}
		}

		return fc;

	}

	/**
	 * Finds the end of a table cell
	 * 
	 * @param document
	 * @param charPosStart
	 * @param maxChar
	 * @return
	 */
	protected static int findCellEnd(WordDocumentReader document, int charPosStart, long maxChar)
	{
		int charPos = charPosStart;
		if (maxChar > 1L)
		{
			TextStyleFlags flowBox = new TextStyleFlags(document.getStyle(document.styleSheetReader.mapCharPosition(charPos)));
			while (!flowBox.hasFourth)
			{

				charPos++;
				flowBox = new TextStyleFlags(document.getStyle(document.styleSheetReader.mapCharPosition(charPos)));
			}
			charPos++; // consume
		}
		else
		{
			while (document.charAt(charPos) != '\007')
			{
				charPos++;
			}
			charPos++; // consume
		}
		return charPos;
	}

	private int charAt(int charPosition)

	{

		return document.charAt(charPosition);

	}

	/*************************************************************************************************************************
	 * mapSegment
	 * 
	 * Maps the text up to the next paragraph mark, cell mark or page break that
	 * precedes a field entry
	 * 
	 * @param body
	 * @param charPos
	 * @param inTableCell
	 * @return
	 */
	public int mapSegment(DocumentBodyBuilder body, int charPos, boolean inTableCell)
	{
		int charPosStart = charPos;

		// The currently examined character
		int i;

		for (; (i = this.charAt(charPos)) != '\r' && i != 0x07 && (i != 12 || !hasMarkerAt(document, charPos)); charPos++)
		{
		}

		if (12 == i)
		{
			boolean atMarker = hasMarkerAt(document, charPos);
			charPos++; // consume
			return mapSpan(body, charPosStart, charPos, atMarker, inTableCell);
		}

		charPos++;

		return mapSpan(body, charPosStart, charPos, false, inTableCell);

	}

	/**************************************************************************************************************************
	 * Checks whether the position following charPos is an entry of the field plex
	 */
	private static boolean hasMarkerAt(WordDocumentReader document, int charPos)
	{

		boolean atField = false;
		charPos++;

		for (int k = 0; k < document.getFieldPlex().positions.size(); k++)
		{
			int val = ((Integer) (document.fieldPlex.positions.get(k))).intValue();

			if (val == charPos)
			{
				atField = true;
				break;
			}

		}

		return atField;

	}

	/**************************************************************************************************************************
	 * mapSpan
	 * 
	 * Map the Character Range into a paragraph
	 * 
	 * @param body
	 * @param charPos
	 * @param charPos2
	 * @param isPara
	 * @param isRange
	 * @return
	 */
	protected final int mapSpan(DocumentBodyBuilder body, int charPos, int charPos2, boolean isPara, boolean isRange)
	{

		RunProperties descriptor;

		int fileOffset = document.styleSheetReader.mapCharPosition(charPos);

		int fileOffset2 = document.styleSheetReader.mapCharPosition(charPos2);

		ComplexDocumentPart style = document.getStyle(fileOffset);

		ArrayList fields = (document.getOffsetsInRange(fileOffset, fileOffset2));

		fields.add(new Integer(fileOffset2));

		ArrayList toggleFlagRecords = document.getRunsInRange(fileOffset, fileOffset2);

		descriptor = null;
		if (toggleFlagRecords.size() > 0)
		{
			// the last run supplies the run properties
			ToggleFlagRecord tf = (ToggleFlagRecord) toggleFlagRecords.get(toggleFlagRecords.size() - 1);
			descriptor = RunPropertiesMapper.buildRunProperties(document, tf);
		}

		Paragraph paragraph = new Paragraph(document.getWmlDoc());

		ParagraphProperties pp = (ParagraphProperties) paragraph.getProperties();

		com.renririx.ooxml.wml.ParagraphProperties rl = ParagraphMapper2.createParagraph(document, style);

		if (descriptor != null)
		{
			rl.setFormat(descriptor);
		}

		// inheritFrom also takes the style name (the label), which the style lookups below need
		pp.inheritFrom(rl, true);

		ParagraphProperties inheriter = StyleResolver.resolveStyle(pp, document.getWmlReader(),
				document.getWmlRoot(), new ParagraphProperties());

		pp.inheritFrom(inheriter, true);

		int level = pp.getLevelNumber();

		String numberingId = pp.getNumberingId();
		Annotation fs = null;

		if (numberingId != null && level == -1)
		{
			level = 0;
		}

		if (level != -1 && numberingId != null)
		{

			fs = document.getWmlReader().getListItem(numberingId, level, true);

			if (fs != null)
			{

				ElementStyle2 si = fs.getStyle();

				if (pp.getFormat() != null)
				{
					si.mergeFrom(pp.getFormat(), false);
				}

				si.setStrike(0);

				if (pp.getAlignment() != -1)
				{
					fs.setAlignment(pp.getAlignment());
				}

			}
		}

		paragraph.setExtra(fs);

		String styleName = pp.getLabel();

		StyleSheet altern = document.getWmlRoot();

		RunProperties descriptor1 = altern.getStyleProperties(styleName, 2);

		com.renririx.ooxml.wml.RunProperties descriptor2 = altern.getStyleProperties(styleName + "Char", 1);

		if (descriptor2 != null)
		{
			descriptor1.mergeFrom(descriptor2, true);
		}

		FieldCodeMapper.mapRange(document, fields, charPos, charPos2, paragraph, descriptor1, mainStory);

		if (paragraph.getProperties().getNumberingId() != null)
		{
			if (paragraph.getExtra() != null)
			{
				this.applyParagraphStyle(paragraph);
			}
		}

		if (null != paragraph.getProperties())
		{
			if (null != paragraph.getProperties().getFormat())
			{
				if (paragraph.getLines().size() > 0)
				{
					paragraph.getProperties().getFormat().mergeFrom(
							((TextRun) (paragraph.getLines().get(0))).getFormat(), false);
				}

			}
		}

		limitIndentLevel(paragraph);

		if (charPos > ((FlowBox) document.pendingItems.get(flowPageIndex)).getCursor())
		{
			flowPageIndex++;
		}
		// the paragraph takes the section it lies in
		paragraph.getProperties().setSectionProperties((FlowBox) document.pendingItems.get(flowPageIndex));

		paragraph.getProperties().setFillId(charPos);

		if (paragraph.getStyleId() == null)
		{

			fillEmptyParagraph(paragraph);
			paragraph.getProperties().setFillId(charPos);

			if (isRange)
			{
				paragraph.getProperties().setFrame((FrameProperties) null);
			}

			body.addBlock(new BlockContent(1, paragraph));
		}

		return charPos2++;
	}

	public void fillEmptyParagraph(Paragraph paragraph)
	{
		if (paragraph.getLines().size() == 1 && ((TextRun) paragraph.getLines().get(0)).getItems().size() == 0)
		{

			((TextRun) paragraph.getLines().get(0)).addItem((new ContentItem(1, " ")));

			ElementStyle2 is = new ElementStyle2();

			is.mergeFrom(((TextRun) paragraph.getLines().get(0)).getFormat(), true);
			is.setStrike(0); // no strike through for empty blank lines

			((TextRun) paragraph.getLines().get(0)).setFormat(is);

		}

	}

	/**
	 * Merges the properties of the first run into the style of the paragraph's annotation
	 * 
	 * @param paragraph
	 */
	public void applyParagraphStyle(Paragraph paragraph)
	{
		if (paragraph.getLines().size() > 0)
		{
			paragraph.getExtra().getStyle().mergeFrom(paragraph.getRun(0).getFormat(), false);
		}
	}

	private static void limitIndentLevel(Paragraph paragraph)
	{
		if (paragraph.getProperties().getLevelNumber() > 2)
		{
			paragraph.getProperties().setLevelNumber(3);
		}
	}

	private void mapCharacters(DocumentBodyBuilder body, int charPosStart, int docLimit)
	{
		body.setContext(document.getWmlDoc());

		document.plexCount = charPosStart;

		int fc;

		while (document.plexCount < docLimit)
		{
			if (Thread.currentThread().isInterrupted())
			{
				throw new OoxmlException();
			}
			fc = this.document.styleSheetReader.mapCharPosition(document.plexCount);
			ComplexDocumentPart styleCurr = document.getStyle(fc);
			TextStyleFlags flowBox = new TextStyleFlags(styleCurr);

			if (flowBox.hasFirst)
			{
				// Collect the table range and send to be mapped
				document.plexCount = mapParagraphs(body, document.plexCount, (int) flowBox.value);
			}
			else
			{
				// Map the paragraph
				document.plexCount = mapSegment(body, document.plexCount, false);

			}
		}

		body.splitTocBlock(body.getPendingBlock());
		body.emitCurrentBlock(body.getCurrentBlock());

	}

}

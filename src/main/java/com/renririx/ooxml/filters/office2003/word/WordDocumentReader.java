/*
 * Parses a Word binary document held in a compound storage. The constructor calls load, which runs
 * 21 numbered steps through runParseStep in a fixed order. Each step fills shared fields that
 * later steps read: the FIB before the table stream, the table stream before the plexes and
 * tables, and the paragraph FKPs before the object map and default style. After the steps, load
 * sets the default style and looks up the list name _PictureBullets, taking its position and
 * length from the header plexes. The loaded tables are then queried by getRunsInRange,
 * getOffsetsInRange, getStyle and hasFieldAt, and clearAll empties the collected lists.
 */
package com.renririx.ooxml.filters.office2003.word;

/**
 * Major part of the processor
 */
public class WordDocumentReader
{
	/**
	 * <para>whether this class is initialized</para>
	 */
	private boolean initialized = false;
	/**
	 * Gets or sets whether this class is initialized.
	 */
	public boolean getInitialized()
	{
		return initialized;
	}

	public void setInitialized(boolean value)
	{
		initialized = value;
	}

	/**
	 * Header count
	 */
	public int headerCount = 0;

	/**
	 * Footnote count
	 */ 
	public int footnoteCount = 0;

	/**
	 * Endnotes Count
	 */
	public int endnoteCount = 0;

	/**
	 * Comment count
	 */
	public int commentCount = 0;

	/**
	 * Field count
	 */
	public int fieldCount = 0;

	/**
	 * Conversion context
	 */ 
	private com.renririx.ooxml.common.ConversionContext progress = null;

	/**
	 * Left at -1 unless load finds a list name equal to _PictureBullets. In that case it holds the
	 * headerPlex position at that name's index, and pictureBulletLength holds the headerTextPlex
	 * position.
	 */
	private int pictureBulletFc=-1;
	
	public int getPictureBulletFc()
	{
		return pictureBulletFc;
	}

	private int pictureBulletLength=-1;
	
	public int getPictureBulletLength()
	{
		return pictureBulletLength;
	}
	
	/**
	 * The index of the first _PictureBullets name, or -1 when no name matches.
	 */
	private int pictureBulletIndex=-1;
	
	/**
	 * <para>用以指示读取是否进行</para>
	 */
	private boolean ready;
	
	/**
	 * <para>Whether the document is ready</para>
	 */
	public boolean getReady()
	{
		return ready;
	}
	public void setReady(boolean value)
	{
		ready = value;
	}

	/**
	 * <para>文本内容</para>
	 */
	public String text = "";

	/**
	 * <para>Level</para>
	 */
	public int level;

	public int tableFlag;
	
	/**
	 * <para>block style sheet table</para>
	 */
	public PieceTable styleSheetReader;

	/*
	* <para>Font list</para>
	*/
	public java.util.ArrayList fonts = new java.util.ArrayList();

	public RunProperties stylesTable;

	/**
	 * <para>file header</para>
	 */
	public FileInformationBlock fib;

	/**
	 * <para>在WordDocument中的内容列表</para>
	 */
	private java.util.ArrayList textPieces;

	//Contains metadata
	com.renririx.structuredstorage.reader.StreamReader summaryInfoStream;
	//Contains metadata
	com.renririx.structuredstorage.reader.StreamReader docSummaryStream;

	/**
	 * <para>FibInfo</para>
	 */
	private FibInfo fibInfo;

	/*
	* <para>StyleTable</para>
	*/
	public StyleTable listTableReader;

	/**
	 * <para>列表名称表</para>
	 */
	public RunProperties listNamesTable;

	/**
	 * <para>ListBlockTable</para>
	 */
	public RunProperties listBlockTable;

	public RunProperties listOverrideTable;

	/**
	 * <para>character property table</para>
	 */
	public TableRowList characterProps;

	/**
	 * <para>Paragraph Properties</para>
	 */
	public TableDefinitionList paragraphProps;

	/**
	 * <para>files and components in the document properties stream</para>
	 */
	public ShapeContainer documentProperties;

	/**
	 * <para>Contains texts of the document</para>
	 */
	public ColumnRangeTable pieceReader;

	/**
	 * <para>Footnote Table</para>
	 */
	public PropertyPlex footnoteRefs;

    /**
     * <para>Footnote text array</para>
     */
    public PropertyPlex footnoteTexts;

    /**
     * <para>Field Plex</para>
     */
    public PropertyPlex fieldPlex;

    /**
     * <para>Header Array</para>
     */
    public PropertyPlex headerPlex;

    /**
     * <para>Header Text Array</para>
     */
    public PropertyPlex headerTextPlex;

    /**
     * <para>Endnote Table</para>
     */
    public PropertyPlex endnotePlex;

    /**
     * <para>Endnote Text Table</para>
     */
    public PropertyPlex endnoteTextPlex;

    private PropertyPlex commentPlex;

	private PropertyPlex annotationPlex;
	
	/**
	 * <para>Paragraph FKP list</para>
	 */
	public java.util.ArrayList paragraphFkps;

	/**
	 * <para>Character Forms List</para>
	 */
	public java.util.ArrayList characterFkps;

    /**
     * <para>whether the file is saved using fastsave</para>
     */
    public boolean fastSave = true;

    /**
     * <para>block of data stream</para>
     */
    public com.renririx.structuredstorage.reader.StreamReader dataStream;

    /**
     * <para>块表</para>
     */
    public com.renririx.structuredstorage.reader.StreamReader tableStream;

    /**
     * <para>WordDocument块</para>
     */
    public com.renririx.structuredstorage.reader.StreamReader wordDocumentStream;

    /**
     * <para>存储文档的Storage</para>
     */
    public com.renririx.structuredstorage.reader.Storage storage;

    private com.renririx.ooxml.wml.DocumentProperties wmlBuilder;

    /**
     * <para>文档根路径</para>
     */
    com.renririx.ooxml.wml.DocumentContext wmlDoc = null;

    /**
     * <para>列表转换的结构</para>
     */
    private com.renririx.ooxml.wml.NumberingTable wmlReader;

    /**
     * The byte offset of the FIB in the WordDocument stream. load stores it, and step 2 seeks to
     * it.
     */
    private int startFc;

	/**
	 * <para>文件信息内容</para>
	 */
	public int textLength;

    /**
     * <para>Contents</para>
     */
    public java.util.HashMap objectsByFc;

	/**
	 * <para>Character Index Table Length</para>
	 */
	public int plexCount;

    /**
     * <para>List tables in LISTBLOCK</para>
     */
    public int listCount;

	/**
	 * <para>Default style</para>
	 */
	public ComplexDocumentPart defaultStyle;

	/// <para>DEF_HAS_TABLES</para>
    public java.util.ArrayList pendingItems;

	/**
	 * Runs one numbered parsing step and logs its time and memory use.
	 * @param step number of the step
	 * @return time taken in milliseconds
	 */
	private long runParseStep(int step)
	{
	    // Index 0 is unused, so step numbers 1 to 21 map straight to their log labels. A step
	    // above 21 throws at the first log call, before the switch is reached.
	    final java.lang.String[] labels = new java.lang.String[] {
	    		"",
	    		"readMetaData()",
	    		"readFib(fibFC)",
	    		"readTableStream()",
	    		"readDataStream()",
	    		"readStringTable()",
	    		"readPlexes()",
	    		"readAllPapx()",
	    		"readAllChpx()",
	    		"readStyles()",
	    		"readOfficeArtContent()",
	    		"readHeaderAndFooter()",
	    		"readListTable()",
	    		"readFormatOverrideTable()",
	    		"readListManager()",
	    		"parsePeiceTable()",
	    		"readBookMarks()",
	    		"readDocProps()",
	    		"constructStyleManager()",
		    	"createAllPapx()",
		    	"readAllSepx()",
		    	"readFootNoteAndEndNote()",
	    };
		com.renririx.util.Stopwatch s = new com.renririx.util.Stopwatch();
		s.start();
		// This memory snapshot is taken before the step. The logged difference is clamped at 0
		// when used memory falls during the step.
		long mem = com.renririx.util.MemoryUtils.getUsedMemory();

        progress.getCache().log(1, "Starting " + labels[step]);

		// Steps depend on earlier ones. Step 2 seeks to startFc to build fib, step 3 needs
		// fib.usesTable1, and most later steps read fib and tableStream, so reordering the cases
		// or the loop breaks them.
		switch (step)
		{
		case 1:
			loadSummaryInfo();
			break;
		case 2:
            loadFib();
			break;
		case 3:
            loadTableStream();
			break;
		case 4:
            loadDataStream();
			break;
		case 5:
            createListTables();
			break;
		case 6:
            createFootnotePlexes();
			break;
		case 7:
            loadParagraphFkps();
			break;
		case 8:
            loadCharFkps();
			break;
		case 9:
            createListTableReader();
			break;
		case 10:
            createDocumentProperties();
			break;
		case 11:
            createPieceReader();
			break;
		case 12:
            createCharacterTable();
			break;
		case 13:
            createParagraphTable();
			break;
		case 14:
            createWmlReader();
			break;
		case 15:
            createStyleSheet();
			break;
		case 16:
            createHeaderPlexes();
			break;
		case 17:
            createFibInfo();
			break;
		case 18:
			applyWmlMappers();
			break;
		case 19:
			buildObjectMap();
			break;
		case 20:
			loadFonts();
			break;
        case 21:
            initAnnotationPlexes();
            break;
        default:
            break;
		}

		s.stop();
		long endMemo = com.renririx.util.MemoryUtils.getUsedMemory();
        progress.getCache().log(1, "End: " + labels[step]);
        progress.getCache().log(1, "Time Taken for " + labels[step] + ": " + s.getElapsedTime() + " ms");
        progress.getCache().log(1, "Memo Taken for " + labels[step] + ": " + ((endMemo - mem > 0) ? (endMemo - mem) : 0L) + " bytes");
		// Returns the time read after stopping, so that load can add it to the total it logs.
		return s.getElapsedTime();
	}

	private void initAnnotationPlexes()
	{
		// The comment and annotation plexes use the same arguments 7 and 2, and differ only in
		// their FIB offset and length.
		setCommentPlex(new PropertyPlex(7, 2, tableStream, fib.commentPlexOffset, fib.commentPlexLength));
		setAnnotationPlex(new PropertyPlex(7, 2, tableStream, fib.annotationPlexOffset, fib.annotationPlexLength));
	}
	
    private void load(com.renririx.structuredstorage.reader.Storage wordStorage, int startFc)
	{
		long fibLoadTime = 0;
		storage = wordStorage;
		// The WordDocument stream must be obtained before step 2 seeks in it.
		wordDocumentStream = wordStorage.getStream("WordDocument");
		this.startFc = startFc;
        // Calls each step from 1 to 21 exactly once and sums their times for the final log line.
        for (int x = 1; x < 22; x++)
		{
			fibLoadTime += runParseStep(x);
		}
		// Needs the paragraph FKPs from step 7, and throws if that list or its first record array
		// is empty.
		initDefaultStyle();
		// matching pictures & Bullets
		if (listNamesTable != null)
		{
			if (listNamesTable.names != null)
			{
				if (listNamesTable.names.size() > 0)
				{
					for (int i = 0; i < listNamesTable.names.size(); i++)
					{
						// The first match wins; e.g. the names ["a", "_PictureBullets"] give index
						// 1.
						if (((String)listNamesTable.names.get(i)).equals("_PictureBullets"))
						{
							pictureBulletIndex = i;
							break;
						}
					}
					if (pictureBulletIndex != -1)
					{
						// The same index is used in both headerPlex and headerTextPlex, so each
						// must hold more positions than that index, or get throws.
						pictureBulletFc = (Integer)(headerPlex.positions.get(pictureBulletIndex));
						pictureBulletLength = (Integer)(headerTextPlex.positions.get(pictureBulletIndex));
					}
				}
			}
		}
        progress.getCache().log(1, "Total Time For Parsing WordDocument :" + fibLoadTime + " ms");
	}

    public void initDefaultStyle()
	{
		// The first record of the first paragraph FKP. getStyle later replaces it with each style
		// it finds.
		defaultStyle = ((SectorBlockTable)paragraphFkps.get(0)).records[0];
	}

    private void loadFonts()
	{
        // For entry x, the position used is positions[x + 1], so positions must have at least one
        // more element than elements.
        for (int x = 0; x < fieldPlex.elements.size(); x++)
		{
			StyleRefEntry fse = (StyleRefEntry)fieldPlex.elements.get(x);
			int loc = (Integer)fieldPlex.positions.get(x + 1);
            // The reader wraps the same stream, so the seek below sets where readShort starts.
            com.renririx.structuredstorage.reader.LittleEndianReader reader = new com.renririx.structuredstorage.reader.LittleEndianReader(wordDocumentStream);
			wordDocumentStream.seek(fse.extraOffset, 0);
			// The size counts its own two bytes, so size - 2 bytes follow; e.g. a size of 10 means
			// 8 bytes are read into the container.
			short size = reader.readShort();
			IntSprmContainer sc = new IntSprmContainer(reader.readBytes(size - 2));
			sc.setValue(loc);
			fonts.add(sc);
		}
	}
	private void buildObjectMap()
	{
		objectsByFc = new java.util.HashMap();
        for (int x = 0; x < paragraphFkps.size(); x++)
		{
			SectorBlockTable fs = (SectorBlockTable)paragraphFkps.get(x);
			for (int y = 0; y < fs.records.length; y++)
			{
				// Each record is keyed by the sector id at the same index. A later FKP with the
				// same id replaces the earlier entry, so sectorIds needs at least records.length
				// entries.
				objectsByFc.put(new Integer(fs.sectorIds[y]), fs.records[y]);
			}
		}
	}

	private void applyWmlMappers()
	{
		// This runs as step 18, so objectsByFc, fonts and the comment and annotation plexes from
		// steps 19 to 21 are still unset when the body is built.
		wmlDoc.setMainDocumentPart(com.renririx.ooxml.filters.office2003.wordMappers.DocumentBodyMapper.buildBody(this, listTableReader));
		wmlDoc.setOwner(progress);
	}

	private void createFibInfo()
	{
		// Reads from tableStream, so it needs step 3.
		fibInfo = new FibInfo(fib, tableStream);
	}

	private void createHeaderPlexes()
	{
		// load reads the positions of both plexes after all steps, for the picture bullet lookup.
		headerPlex = new PropertyPlex(3, 4, tableStream, fib.headerPlexOffset, fib.headerPlexLength);
		headerTextPlex = new PropertyPlex(8, 0, tableStream, fib.headerTextPlexOffset, fib.headerTextPlexLength);
	}
	private void createStyleSheet()
	{
		styleSheetReader = new PieceTable(fib, tableStream);
		// textPieces is read from the WordDocument stream through the piece table, and
		// getTextPieceCount and charAt index into it.
		textPieces = styleSheetReader.readText(wordDocumentStream);
	}

	private void createWmlReader()
	{
		// Needs characterProps and paragraphProps from steps 12 and 13.
		wmlReader = new com.renririx.ooxml.wml.NumberingTable(characterProps, paragraphProps, this);
	}

	private void createParagraphTable()
	{
		paragraphProps = new TableDefinitionList(this.fib, tableStream);
	}
	private void createCharacterTable()
	{
		characterProps = new TableRowList(this.fib, tableStream);
	}

	private void createPieceReader()
	{
		// Receives this reader while steps 12 to 21 have not yet run, so their fields are still
		// null or at their defaults at this point.
		pieceReader = new ColumnRangeTable(this);
	}

	private void createDocumentProperties()
	{
		documentProperties = new ShapeContainer(this.fib, tableStream);
	}

	private void createListTableReader()
	{
		// dataStream is null here when step 4 caught a StorageException.
		listTableReader = new StyleTable(this.fib, tableStream, this.dataStream);
	}

	private void loadCharFkps()
	{
        // These character FKPs are the lists scanned by getRunsInRange and getOffsetsInRange.
        characterFkps = ChainedSector.readSectors(fib, wordDocumentStream, tableStream);
	}
	private void loadParagraphFkps()
	{
        // These paragraph FKPs feed buildObjectMap and initDefaultStyle.
        paragraphFkps = SectorBlockTable.loadBlocks(fib, wordDocumentStream, tableStream, dataStream);
	}

	/**
	 * Populate the footnote, endnote and field tables
	 */
	private void createFootnotePlexes()
	{
        // All five plexes are read from tableStream at the offsets and lengths stored in the FIB.
        footnoteRefs = new PropertyPlex(1, 26, tableStream, fib.footnoteRefOffset, fib.footnoteRefLength);
        footnoteTexts = new PropertyPlex(1, 26, tableStream, fib.footnoteTextOffset, fib.footnoteTextLength);
        endnotePlex = new PropertyPlex(7, 6, tableStream, fib.endnotePlexOffset, fib.endnotePlexLength);
        endnoteTextPlex = new PropertyPlex(7, 6, tableStream, fib.endnoteTextPlexOffset, fib.endnoteTextPlexLength);
        fieldPlex = new PropertyPlex(2, 12, tableStream, fib.fieldPlexOffset, fib.fieldPlexLength);
	}

	private void createListTables()
	{
        stylesTable = new RunProperties(1, tableStream, fib.stylesTableOffset, fib.stylesTableLength);
        listBlockTable = new RunProperties(2, tableStream, fib.listBlockTableOffset, fib.listBlockTableLength);
        // The names read here drive the _PictureBullets lookup at the end of load.
        listNamesTable = new RunProperties(1, tableStream, fib.listNamesOffset, fib.listNamesLength);
        listOverrideTable = new RunProperties(1, tableStream, fib.listOverrideOffset, fib.listOverrideLength);
	}

	private void loadDataStream()
	{
		try
		{
			// If getStream throws StorageException, dataStream becomes null and parsing continues
			// with the later steps.
			dataStream = storage.getStream("Data");
		}
		catch(com.renririx.structuredstorage.common.StorageException e)
		{
			dataStream = null;
		}
	}

	private void loadTableStream()
	{
		com.renririx.structuredstorage.reader.Storage storage = this.storage;
		// fib.usesTable1 picks between the 1Table and 0Table streams, so step 2 must run first.
		if (this.fib.usesTable1)
			this.tableStream = storage.getStream("1Table");
		else
			this.tableStream = storage.getStream("0Table");
	}

	private void loadFib()
	{
		// The constructor passes 0, so the FIB is read from the start of the WordDocument stream.
		this.wordDocumentStream.seek(startFc, 0);
		this.fib = new FileInformationBlock(new com.renririx.structuredstorage.reader.LittleEndianReader(wordDocumentStream));
		// When nFib is 0, the check uses nFibNew instead. Either value below 193 stops parsing,
		// e.g. 192 throws and 193 passes.
		if (this.fib.nFib != 0)
		{
			if (this.fib.nFib < 193)
			{
				throw new WordParseException("Could not parse the file because it was created by an unsupported application (Word 95 or older).");
			}
		}
		else
		{
			if (this.fib.nFibNew < 193)
			{
				throw new WordParseException("Could not parse the file because it was created by an unsupported application (Word 95 or older).");
			}
		}
	}

	private void loadSummaryInfo()
	{
		com.renririx.structuredstorage.reader.Storage storage = this.storage;
		String name1 = "\\" + new java.lang.Character((char)0x05) + "SummaryInformation";
		String name2 = "\\" + new java.lang.Character((char)0x05) + "DocumentSummaryInformation";

		this.summaryInfoStream = storage.getStream(name1);
		this.docSummaryStream = storage.getStream(name2);

		// Each stream is handed to its mapper only when getStream returned non-null, so an absent
		// stream is skipped.
		if (null != this.summaryInfoStream)
		{
			com.renririx.ooxml.filters.office2003.wordMappers.SummaryInfoMapper.readSummaryInformation(this.summaryInfoStream, progress);
		}
		if (null != this.docSummaryStream)
		{
			com.renririx.ooxml.filters.office2003.wordMappers.CompanyReader.readCompany(this.docSummaryStream, progress);
		}
	}

    /**
     * Collects the entries of each character FKP whose run starts in [startIndex, endIndex) or
     * spans startIndex. E.g. ids 0, 10, 20 with start 5 and end 15 give entries 0 and 1.
     */
    public java.util.ArrayList getRunsInRange(int startIndex, int endIndex)
	{
		java.util.ArrayList tempList = new java.util.ArrayList();
		for (int x = 0; x < characterFkps.size(); x++)
		{
			ChainedSector fd = (ChainedSector)characterFkps.get(x);
			for (int y = 0; y < fd.entries.length; y++)
			{
				// sectorIds[y + 1] is read only when sectorIds[y] < startIndex, so each FKP's ids
				// need one more element than its entries.
				if (fd.sectorIds[y] < startIndex && fd.sectorIds[y + 1] > startIndex)
					tempList.add(fd.entries[y]);
				else if (fd.sectorIds[y] >= startIndex && fd.sectorIds[y] < endIndex)
					tempList.add(fd.entries[y]);
			}
		}
		return tempList;
	}

    /**
     * Returns, as Integer, the run boundaries that lie in [startIndex, endIndex) or that span
     * startIndex. It skips FKPs whose last id is below startIndex and returns early at the first
     * FKP whose first id exceeds endIndex.
     */
    public java.util.ArrayList getOffsetsInRange(int startIndex, int endIndex)
	{
		java.util.ArrayList tempList = new java.util.ArrayList();
		for (int x = 0; x < characterFkps.size(); x++)
		{
			SectorChain fd = (ChainedSector)characterFkps.get(x);
			if (fd.sectorIds[fd.sectorIds.length - 1] >= startIndex)
			{
				if (fd.sectorIds[0] > endIndex)
					return tempList;

				// The last id of each FKP is skipped, except in the final FKP. There the y + 1
				// read cannot run past the array, because the last id is already known to be at
				// least startIndex.
				int limit = fd.sectorIds.length - 1;
				if (x == characterFkps.size() - 1)
					limit = fd.sectorIds.length;
				for (int y = 0; y < limit; y++)
				{
					if (fd.sectorIds[y] < startIndex && fd.sectorIds[y + 1] > startIndex)
						tempList.add(new Integer(fd.sectorIds[y]));
					else if (fd.sectorIds[y] >= startIndex && fd.sectorIds[y] < endIndex)
						tempList.add(new Integer(fd.sectorIds[y]));
				}
			}
		}
		return tempList;
	}

	public ComplexDocumentPart getStyle(int charIndex)
	{
		ComplexDocumentPart style = null;
		// A hit also becomes the new defaultStyle, so a later miss returns the last style hit
		// rather than the initial default, and results depend on call order.
		if (objectsByFc.containsKey(new Integer(charIndex)))
		{
			style = (ComplexDocumentPart)objectsByFc.get(new Integer(charIndex));
			defaultStyle = style;
		}
		else
		{
			style = defaultStyle;
		}
		return style;
	}

	public boolean hasFieldAt(int position)
	{
		for (int x = 0; x < fieldPlex.positions.size(); x++)
		{
			// Matches a stored position equal to position + 1, compared by unboxed value; e.g.
			// hasFieldAt(4) is true when positions contains 5.
			if ((Integer)fieldPlex.positions.get(x) == (1 + position))
				return true;
		}
		return false;
	}

	/**
	 * Clean up all used resources
	 */
	public void clearAll()
	{
		// Every object used here must be non-null, so this needs steps 7, 8 and 15 and an assigned
		// pendingItems.
		styleSheetReader.reset();
		fonts.clear();
		textPieces.clear();
		paragraphFkps.clear();
		characterFkps.clear();
		pendingItems.clear();
	}

	/**
	 * @return the shape defaults of the document's drawings
	 */
	public ShapeContainer getDefaults()
	{
		return documentProperties;
	}

	public com.renririx.ooxml.wml.NumberingTable getWmlReader()
	{
		return wmlReader;
	}

	public FibInfo getFibInfo()
	{
		return this.fibInfo;
	}

	/**
	 * Gets the collection of text pieces of the document.
	 */
	public java.util.ArrayList getTextPieces()
	{
		return textPieces;
	}

	public int getTextPieceCount()
	{
		return this.textPieces.size();
	}

	public char charAt(int index)
	{
		// Each element of textPieces is cast to Character, so an index outside 0..size-1 throws.
		return ((Character)textPieces.get(index)).charValue();
	}

	public com.renririx.ooxml.wml.DocumentContext getWmlDoc()
	{
		return this.wmlDoc;
	}

	public void setCommentPlex(PropertyPlex value)
	{
		this.commentPlex = value;
	}

	public PropertyPlex getCommentPlex()
	{
		return commentPlex;
	}

	public void setAnnotationPlex(PropertyPlex value)
	{
		this.annotationPlex = value;
	}

	public PropertyPlex getAnnotationPlex()
	{
		return annotationPlex;
	}

	/**
	 * <para>Root element of WML</para>
	 */
	public com.renririx.ooxml.wml.StyleSheet getWmlRoot()
	{
		// Casts the main part that step 18 set.
		return (com.renririx.ooxml.wml.StyleSheet)this.wmlDoc.getMainDocumentPart();
	}

    public PropertyPlex getFieldPlex()
	{
		return this.fieldPlex;
	}

	public WordDocumentReader(com.renririx.structuredstorage.reader.Storage fileName, com.renririx.ooxml.common.ConversionContext progress)
	{
		// Created before load so that step 18 can set its main part and owner.
		this.wmlDoc = new com.renririx.ooxml.wml.DocumentContext(null, null, null, null, null, null, null, this.wmlBuilder);

		// Must be set before load, because every step logs through progress and step 1 also passes
		// it to the summary mappers.
		this.progress = progress;

		load(fileName, 0);
		// Assigned only after parsing finishes, so fastSave keeps its initial true value during
		// all steps.
		this.fastSave = fileName.fastSaved;
	}
}

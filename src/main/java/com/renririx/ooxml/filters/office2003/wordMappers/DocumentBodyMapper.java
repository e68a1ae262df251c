/*
 * Converts a legacy Word style table into a WML style sheet. buildBody first copies four font
 * names into the sheet's color scheme. It then walks every style slot, resolving each style's name
 * and the name of its base style through getStyleName. It maps each style's paragraph, run and
 * table properties and files the style as a paragraph, character or table style by its kind. While
 * filing character styles it may also set the reader's ready flag, so later users of the same
 * reader see that change.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.ShortTextRecord;
import com.renririx.ooxml.filters.office2003.word.StyleDefinition;
import com.renririx.ooxml.filters.office2003.word.StyleTable;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.wml.ParagraphProperties;
import com.renririx.ooxml.wml.RunProperties;
import com.renririx.ooxml.wml.StyleEntry;
import com.renririx.ooxml.wml.StyleSheet;
import com.renririx.ooxml.wml.TableProperties;
import com.renririx.ooxml.wml.TableStyle;

public class DocumentBodyMapper {

	/**
	 * Styles are filed in table order. Slots holding null are skipped, and a style whose kind is
	 * not 1, 2 or 3 produces nothing in the sheet.
	 */
	public final static StyleSheet buildBody(
			WordDocumentReader reader, StyleTable table ) {

		StyleSheet body = new StyleSheet();
		applyColorScheme( reader, table, body );

		prepareContext( table );

		if (table.styles.get( 11 ) == null)
			prepareDefaults();

		for (int i = 0; i < table.styles.size(); i++) {

			StyleDefinition def = (StyleDefinition) table.styles.get( i );

			if (def != null) {

				String semanticalName = null;
				String name = getStyleName( def );

				// A base index of 4095, or one at or past the end of the table, leaves
				// semanticalName null, so the style is stored with no base.
				if (def.basedOnIndex != 4095
						&& def.basedOnIndex < table.styles.size())
					semanticalName = getStyleName( (StyleDefinition) table.styles
							.get( (int) def.basedOnIndex ) );

				ParagraphProperties properties = null;
				RunProperties props = null;
				TableProperties tableProps = null;
				if (def.paragraphProps != null){
					properties = ParagraphMapper2.createParagraph( reader,
							def.paragraphProps );
				}
				if (def.runProps != null) {
					
					props = RunPropertiesMapper.buildRunProperties(
							reader, def.runProps );
					// Before the style is stored, a run bold value of 2 is turned into 0 and an
					// italic value of 2 into 1.
					if (props.getBold() == 2) {

						props.setBold( 0 );
					}

					if (props.getItalic() == 2) {

						props.setItalic( 1 );
					}
				}

				if (def.tableProps != null) {

					// Table properties are built through ParagraphPropertiesMapper.buildParagraph
					// and are used only by table styles (kind 3).
					tableProps = ParagraphPropertiesMapper.buildParagraph( def.tableProps );
				}

				if (def.kind == 1)
					body.addParagraphStyle( new com.renririx.ooxml.wml.StyleDefinition( name, properties,
							props, semanticalName ) );

				if (def.kind == 2){
					
					StyleEntry entry = new StyleEntry( name, props,
							semanticalName );
					// Matches names like "Heading1Char": "heading" at position 0, a digit at
					// position 7 and the first "char" at position 8. "Heading12Char" fails because
					// its "char" starts at 9. The flag is only set while it is still false.
					if (entry.getName().toLowerCase().indexOf("heading")==0&&entry.getName().toLowerCase().indexOf("char")==8&&Character.isDigit(entry.getName().toCharArray()[7])&&!reader.getReady())
						reader.setReady(true);
					
					body.addCharacterStyle( entry );
				}
				if (def.kind == 3)
					body.addTableStyle( new TableStyle( name, tableProps,
							properties, props, semanticalName ) );
			}
		}

		return body;
	}

	private static void applyColorScheme( WordDocumentReader reader,
			StyleTable table, StyleSheet body ) {

		// Each of the four font indexes in the table header picks an entry of the reader's list
		// block table, and that entry's first string is used as the font name.
		String asciiFont = ( (ShortTextRecord) reader.listBlockTable.entries.get( table.header.fontIndexes[ 0 ] ) ).firstString;
		String eastAsianFont = ( (ShortTextRecord) reader.listBlockTable.entries.get( table.header.fontIndexes[ 1 ] ) ).firstString;
		String otherFont = ( (ShortTextRecord) reader.listBlockTable.entries.get( table.header.fontIndexes[ 2 ] ) ).firstString;
		String complexScriptFont = ( (ShortTextRecord) reader.listBlockTable.entries.get( table.header.fontIndexes[ 3 ] ) ).firstString;

		
		body.getColorScheme().setAsciiFont(asciiFont);
		body.getColorScheme().setComplexScriptFont(complexScriptFont);
		body.getColorScheme().setOtherFont(otherFont);
		body.getColorScheme().setEastAsianFont(eastAsianFont);
	}

	private static void prepareContext( StyleTable table ) {

	}

	/**
	 * Uses the built-in name for the style's standard index. When there is none, or it is "User"
	 * or "Null", the stored name is used with spaces, parentheses, apostrophes and backslashes
	 * removed, so "Body Text (2)" becomes "BodyText2".
	 */
	public static String getStyleName( StyleDefinition def ) {

		String name = StyleDefinition.getStandardName( (int) def.standardIndex );

		if (null == name || name.equals( "User" ) || name.equals( "Null" )) {

			char[] codes = def.name.toCharArray();
			name = "";
			for (int i = 0; i < codes.length; i++)
				if (" ()'\\".indexOf( "" + codes[i], 0 ) == -1)
					name += codes[i];
		}
		return name;
	}

	private static void prepareDefaults() {

	}

}

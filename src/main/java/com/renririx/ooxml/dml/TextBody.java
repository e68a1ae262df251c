/*
 * Turns a txBody element into a list of Paragraph objects. The three-argument constructor takes
 * the inherited list style and a copy of the master's body properties. parse layers the element's
 * lstStyle and bodyPr over them, builds each paragraph, and fills in run properties, line spacing,
 * bullets and default indents. It then replaces the list with the result of SectionCopier.copyAll.
 * applyBullet keeps one ListNumbering across consecutive paragraphs, starts a new one when a
 * level's definition changes, and positions the bullet through applyIndent.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.ListLevel;
import com.renririx.ooxml.common.ListNumbering;
import com.renririx.ooxml.common.ValueMap;
import com.renririx.ooxml.flowmodel.Annotation;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.layoutengine.SectionCopier;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is the implementation of <txBody>, parse the XmlElement
 */
public class TextBody {

    private BodyProperties bodyProperties = null;
    private StyleManager listStyle = null;
    private ArrayList paragraphs = new ArrayList();

    private String face = null;
    private Color color = null;

    private HashMap styleMap = null;

    /**
     * TextBody Constructor
     * @param listStyle StyleManager, could be null
     * @param masterBP BodyProperties, could be null
     * @param styleMap HashMap, style map
     */
    public TextBody( StyleManager listStyle, BodyProperties masterBP, HashMap styleMap ) {
        if ( listStyle != null )
            this.listStyle = ( StyleManager )listStyle.clone();

        // The master's properties are cloned so that parsing this body's bodyPr changes only the
        // copy and leaves the master's object untouched.
        if ( masterBP != null )
            this.bodyProperties = ( BodyProperties )masterBP.clone();
        else
            this.bodyProperties = new BodyProperties();

        this.styleMap = styleMap;
    }

    public TextBody() {}

    public void setFace( String face, Color color ) {
        this.face = face;
        this.color = color;
    }

    public String getFace() { return face; }
    public Color getColor() { return color; }

    /**
     * Parse the XmlElement for text body.
     * @param e XmlElement of Text Body
     * @param context PresentationContext
     */
    public void parse( XmlElement e, PresentationContext context ) {

        //<a:p> <a:pPr> <a:r> <a:rPr>
        ListNumbering numbering = null;
        int num = 0;

        // The inherited list style is handed to the new StyleManager, so the element's lstStyle is
        // layered over it.
        XmlElement ls = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "lstStyle" );
        if ( ls != null ) {
            StyleManager tempStyle = this.listStyle;
            this.listStyle = new StyleManager( tempStyle, ls, context, styleMap );
        }

        // parse relies on bodyProperties being set, which only the three-argument constructor
        // does.
        XmlElement bodyProperty  = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr" );
        if ( bodyProperty != null )
            this.bodyProperties.parse( bodyProperty );

        XmlElement[] p = e.getChildren( "http://schemas.openxmlformats.org/drawingml/2006/main", "p");
        // No text paragraphs are defined
        if ( p == null )
            return;

        // These base properties go to every Paragraph: the list style's level 1 entry, else its
        // defaults, else an empty ParagraphProperties(0) when there is no list style.
        ParagraphProperties runProp = new ParagraphProperties( 0 );
        if ( listStyle != null ) {
            if ( listStyle.getLevelProperties(1) != null )
                runProp =  listStyle.getLevelProperties(1);
            else
                runProp = listStyle.getDefaultProperties();

        }
        for ( int i = 0; i < p.length; i ++ ) {
            Paragraph paragraph = new Paragraph( p[i], context, this, runProp, styleMap );
            ParagraphProperties pprop = (ParagraphProperties)paragraph.getProperties();
            RunProperties rprop = new RunProperties();

            // Properties for a possible filler run are merged from the paragraph defaults, then
            // the end-of-paragraph properties, then the last run of the previous paragraph.
            rprop.mergeFrom( pprop.getDefaultRunProperties(), true );
            rprop.mergeFrom( paragraph.getEndRunProperties(), true ); // end para props

            if ( ( i > 0 ) ) {
                // The previous paragraph always has at least one run, because an empty paragraph
                // receives a filler run before it is added.
                ArrayList runs = ( ( Paragraph )paragraphs.get(paragraphs.size() - 1) ).getLines();
                TextRunPart run = ( TextRunPart ) runs.get( runs.size() -1 );
                rprop.mergeFrom( run.getFormat(), true  );
            }

            // no space before the first paragraph
            if ( i==0 )
                paragraph.getProperties().setLineSpacing( 0.0f );

            // normAutofit
            if ( getBodyProperties().getAutofit() == 1 )
                paragraph.getProperties().scaleBy( getBodyProperties().getLineSpacingReduction() );

            //add logic for list numbering vs list
            if ( paragraph.getText().length() > 0 ) {
                // applyBullet gets num by value, so the counter is read back from the numbering's
                // suffix; a first list sets suffix "1" and num becomes 1. A null result leaves
                // numbering and num unchanged.
                ListNumbering temp = applyBullet( paragraph, numbering,  num );
                if ( temp != null ) {
                    numbering = temp;
                    num = Integer.parseInt( numbering.getSuffix() );
                }
            }

            // give an empty paragraph a single-space run
            if ( paragraph.getLines().size() == 0 ) {
                TextRunPart run = new TextRunPart( rprop, null, null );
                run.addItem( new ContentItem( 1, " " ) );
                paragraph.addLine( run );
            }

            // A value of -1 marks an unset indent: unset first-line, left and right indents become
            // 0, and an unset hanging indent becomes 27. applyIndent sets first-line to -1, so
            // bulleted paragraphs end with a first-line indent of 0.
            if ( pprop.getFirstLineIndent() == -1 )
                pprop.setFirstLineIndent( 0 );

            if ( pprop.getLeftIndent() == -1 )
                pprop.setLeftIndent( 0 );

            if (pprop.getHangingIndent() == -1 )
                pprop.setHangingIndent( 27 );

            if ( pprop.getRightIndent() == -1)
                pprop.setRightIndent( 0 );

            paragraphs.add( paragraph );
        }

        // getParagraphs returns the list produced by SectionCopier.copyAll, not the one built in
        // the loop.
        paragraphs = SectionCopier.copyAll( paragraphs );
    }

    /**
     * Gives a bulleted paragraph its bullet annotation and returns the numbering to carry forward,
     * unchanged when the paragraph has no usable bullet. A fresh ListNumbering with the next
     * counter value starts when none exists, or when the level already stored under the same start
     * key is not the same as this one.
     */
    private ListNumbering applyBullet( Paragraph paragraph, ListNumbering numbering,  int num ) {

        ParagraphProperties pProps = null;
        ListLevel bulletProps = null ;
        ListLevel nextLevels = null;
        ListLevel current = null;
        Annotation annotation = null;
        ElementStyle2 runStyle = null;

        pProps = ( ParagraphProperties )paragraph.getProperties();
        if ( pProps == null ||  !pProps.isBulletEnabled() )
            return numbering;

        bulletProps = pProps.getBulletProps();
        // The next level's bullet properties are the fallback when the paragraph enables bullets
        // without defining them; listStyle must be non-null here.
        ParagraphProperties nextProps = listStyle.getLevelProperties( pProps.getLevelNumber() + 1 );

        if ( nextProps != null && nextProps.getBulletProps() != null )
            nextLevels = nextProps.getBulletProps();

        if ( bulletProps == null ) {
            if ( nextLevels != null ) {
                bulletProps = new ListLevel();
                bulletProps.mergeFrom( nextLevels, false );
                // The fallback level takes the paragraph's level number as both its start key and
                // its level number.
                bulletProps.setStart( pProps.getLevelNumber() );
                bulletProps.getLevelProps().setLevelNumber( pProps.getLevelNumber() );
            }
            else
                return numbering;
        }

        if ( numbering == null ) {
            numbering = new ListNumbering();

            num++;
            numbering.setSuffix( String.valueOf( num ) );
            numbering.setLevels( new ValueMap() );
            numbering.getLevels().setEntries( new HashMap() );
        }

        // Levels are keyed by start value; a matching stored level only takes the new size mode,
        // so the list continues with its first definition.
        ListLevel copyprop = ( ListLevel )numbering.getLevels().getEntries().get(
                                                    new Integer( bulletProps.getStart() ) );

        if ( copyprop == null )
            numbering.getLevels().getEntries().put( new Integer( bulletProps.getStart() ), bulletProps );
        else if ( !bulletProps.isSameLevel( copyprop ) ) {
            numbering = new ListNumbering();
            num++;
            numbering.setSuffix( String.valueOf( num ) );
            numbering.setLevels( new ValueMap() );
            numbering.getLevels().setEntries( new HashMap() );

            numbering.getLevels().getEntries().put( new Integer( bulletProps.getStart() ), bulletProps );
        }
        else
            copyprop.getFontProps().setSizeMode( bulletProps.getFontProps().getSizeMode() );

        if ( bulletProps.getFormat() == 3 )
            annotation = numbering.buildLevelInfo( bulletProps.getStart(), false );
        else
            annotation = numbering.buildLevelInfo( bulletProps.getStart(), true );

        // Because the style is copied into a new ElementStyle2, the size, font and color changes
        // below go to this annotation and not to the style object buildLevelInfo returned.
        ElementStyle2 tempStyle = new ElementStyle2();
        tempStyle.mergeFrom( annotation.getStyle(), true );

        // make clone and set text , indent format
        annotation = new Annotation( annotation.getText(), tempStyle, pProps.getJustification(), annotation.getIndent() );

        //check for bullet size
        if ( paragraph.getLines() != null && paragraph.getLines().size() > 0 )
            runStyle = ( ( TextRunPart ) paragraph.getLines().get( 0 ) ).getFormat();

        if ( runStyle != null && annotation != null ) {
            // Each attribute follows the first run when the paragraph says so, or when the bullet
            // has none of its own: a size below 1, no name or no color.
            if ( pProps.isBulletSizeFollowsText() ||  annotation.getStyle().getSizeMode() < 1 )
                annotation.getStyle().setSizeMode( runStyle.getSizeMode() );

            if ( pProps.isBulletFontFollowsText() ||  annotation.getStyle().getName() == null ) {
                annotation.getStyle().setName( runStyle.getName() );
                annotation.getStyle().setLabel( runStyle.getLabel() );
            }

            if ( pProps.isBulletColorFollowsText() ||  annotation.getStyle().getBorderColor() == null )
                annotation.getStyle().setBorderColor( runStyle.getBorderColor() );
        }

        // A percentage scales the size of the first run with a positive size, truncated: text size
        // 25 at 50 percent gives 12.
        if ( pProps.getBulletSizePercent() > 0.0f ) {
            TextRunPart textRun = findFirstSizedRun( paragraph );
            if ( textRun != null ) {
                float size =  pProps.getBulletSizePercent();
                annotation.getStyle().setSizeMode( (int) ( textRun.getFormat().getSizeMode() * size / 100.0f ) );
            }
        }

        paragraph.setExtra( annotation );
        applyIndent( paragraph, annotation );

        // A count of 0 hides the bullet but keeps it attached.
        if ( annotation.getCount() == 0 )
            annotation.setVisible( false );

        return numbering;
    }

    // first run whose style has a positive size
    private TextRunPart findFirstSizedRun( Paragraph paragraph ) {

        // Returns null for a null paragraph, a null run list, or when no run has a positive size.
        if ( paragraph == null )
            return null;

        TextRunPart textRun = null;
        ArrayList runs = paragraph.getLines();

        if ( runs == null )
            return null;
        else {
            for ( int i = 0; i < paragraph.getLines().size(); i++ ) {
                textRun = (TextRunPart ) runs.get(i);
                if ( textRun.getFormat().getSizeMode() > 0 )
                    return textRun;
            }
        }

        return null;
    }

    /**
     * Splits the paragraph's left indent between the bullet and the text. A negative left indent
     * is negated: with left -40 and hanging 27, the bullet indent is 27 and the text's left
     * becomes 13. With left -20, the bullet indent is 20 and left becomes -1, which parse later
     * turns into 0. A non-negative left indent becomes the bullet indent unchanged.
     */
    private void applyIndent( Paragraph paragraph, Annotation annotation ) {

        ParagraphProperties pprops = (ParagraphProperties ) paragraph.getProperties();

        if ( pprops.getLeftIndent() < 0 ) {
            int indent = pprops.getLeftIndent() * -1;

            if ( indent > pprops.getHangingIndent() ) {
                pprops.setLeftIndent( indent - pprops.getHangingIndent() );
                annotation.setIndent( pprops.getHangingIndent() );
                pprops.setFirstLineIndent( -1 );
            }
            else {
                annotation.setIndent( indent );
                pprops.setFirstLineIndent( -1 );
                pprops.setLeftIndent( -1 );
            }
        }
        else {
            annotation.setIndent( pprops.getLeftIndent() );
            pprops.setFirstLineIndent( -1 );
        }
    }

    public StyleManager getListStyle() { return listStyle; }

    public ArrayList getParagraphs() { return this.paragraphs; }

    public BodyProperties getBodyProperties() { return this.bodyProperties; }
}

/*
 * Lays out one flow-model paragraph into positioned line boxes for the fixed model, using Java2D's
 * LineBreakMeasurer over an AttributedString. The constructor applies indents and builds a flat
 * string in which each tab, line break, field and floating object becomes one space plus a marker
 * (buildText). It then attaches fonts, colours, bookmark offsets and inline references to that
 * string (indexRuns, appendRuns, addTextRun) before it creates the measurer. layoutAll or
 * layoutUpTo walks down from the top: alignLines asks breakLines for the free spans around
 * obstacles, and layoutSegment fills each span from the shared measurer, stopping at markers.
 * layoutLines then turns the items into TextRun2 glyphs, inline renderers and field runs inside
 * LayoutBox lines. The markers, bookmarks and pendingItems lists are consumed from the front as
 * the measurer advances, so they must stay in text order.
 */
package com.renririx.ooxml.layoutengine.text;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.OoxmlRuntimeException;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.TextContent;
import com.renririx.ooxml.fixedmodel.TextRun2;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.SizedValue;
import com.renririx.ooxml.flowmodel.SpecialText;
import com.renririx.ooxml.layoutengine.LayoutBox;
import com.renririx.ooxml.layoutengine.LayoutElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;

public class ParagraphLayout {

    /**
     * Line boxes produced by layoutLines and returned as this same list; later steps use
     * lines.size() == 0 to detect the paragraph's first line when applying the first-line indent.
     */
    ArrayList lines = new ArrayList();
    Paragraph paragraph;
    ElementStyle paragraphProps;
    private ConversionContext options;
    /**
     * Receives a clone of every text glyph that is placed; each placed glyph also points back to
     * it through setPage.
     */
    TextContent fixedText;
    private double left;
    private double top;
    private double width;
    private double height;
    /**
     * Top of the line currently being placed; it starts at top and grows by each line's height
     * plus any inline-object overhang above the text.
     */
    private double cursorY;
    /**
     * Regions handed to LineSpanFinder so that each line band is cut into free spans around them.
     */
    private ArrayList obstacles;
    /**
     * SizedValue entries searched in order by findTabStop, which takes the first one past x, so
     * ascending positions give the nearest stop; null switches to default stops every 36 points.
     */
    private ArrayList tabStops;
    /**
     * Flat paragraph text with one space per marker; its character offsets are the ones used by
     * markers, bookmarks, pendingItems and the text attributes.
     */
    private String text;
    /**
     * TaggedRange entries holding the marker offset in start and its kind in end: 1 floating
     * object, 2 tab, 3 line break, 4 field, added in text order.
     */
    private ArrayList markers = new ArrayList( );
    /**
     * CodedString entries pairing a text offset with a bookmark code, added by indexRuns in
     * ascending offset order.
     */
    private ArrayList bookmarks = new ArrayList( );
    /**
     * ElementRef entries for inline layout boxes, which take no character in text; each is
     * attached to the line whose glyph covers its offset.
     */
    private ArrayList pendingItems = new ArrayList( );
    private AttributedString attributed = null;
    private AttributedCharacterIterator charIterator = null;
    private LineBreakMeasurer measurer = null;
    /**
     * Passed to every TextRun2; set for right-to-left paragraphs and by addTextRun for visible or
     * complex-script runs.
     */
    private boolean hasDecoration = false;
    private static String defaultFontName = "Arial";
    private static int defaultFontSize = 10;

    public ParagraphLayout(Paragraph block, double x, double y, double w, double h, ArrayList obstacles, ArrayList list, ConversionContext options) {
        // An empty paragraph returns before any field is set, so charIterator stays null and
        // layoutLines later returns the empty lines list.
        if ((block == null) || isEmptyBlock(block)) {
            return;
        }
        paragraph = block;
        paragraphProps = paragraph.getProperties( );
        left = x;
        top = y;
        width = w;
        height = h;
        this.options = options;
        double h1 = 0;
        double h2 = 0;
        // An indent of -1 means unset. Indents are applied only when they leave positive width;
        // for example, width 400 with indents 36 and 18 becomes 346. For a right-to-left paragraph,
        // left moves by the right indent instead.
        if (paragraphProps.getLeftIndent( ) != -1) {
            h1 = paragraphProps.getLeftIndent( );
        }
        if (paragraphProps.getRightIndent( ) != -1) {
            h2 = paragraphProps.getRightIndent( );
        }
        if (h1 + h2 < width) {
            width -= (h1 + h2);
            if (paragraphProps.isRightToLeft( )) {
                left += h2;
            } else {
                left += h1;
            }
        }
        // Because indents are subtracted only when they leave positive width, this branch can be
        // reached only when w itself is negative; outside debug mode the width is clamped to 1
        // point.
        if (width < 0) {
            if (this.options.isDebugMode( )) {
                throw new OoxmlRuntimeException("Negative Wrap Width");
            } else {
                width = 1;
            }
        }
        this.obstacles = obstacles;
        tabStops = list;
        if (paragraphProps.isRightToLeft( )) {
            hasDecoration = true;
        }
        // buildText must come first: it fills text and markers, the AttributedString is sized from
        // text, and indexRuns then writes attributes at the same offsets.
        buildText( );
        // A paragraph that yields no characters still gets one space, so the AttributedString and
        // the measurer have a character to measure.
        if (text.length( ) == 0) {
            text = text + " ";
        }
        fixedText = new TextContent(text);
        attributed = new AttributedString(text);
        indexRuns( );
        // The iterator and measurer are created only after indexRuns has added all font and colour
        // attributes, since the measurer reads them through this iterator.
        charIterator = attributed.getIterator( );
        // Identity transform with antialiasing and fractional metrics on, so advances are measured
        // at fractional precision.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        measurer = new LineBreakMeasurer(charIterator, frc);
    }

    /**
     * A maxY of -1 disables the height limit, so every line of the paragraph is placed.
     */
    public ArrayList layoutAll( ) {
        return layoutUpTo(-1);
    }

    public ArrayList layoutUpTo(double maxY) {
        // Any exception during layout is swallowed and yields a new empty list instead of the
        // lines placed so far.
        try {
            return layoutLines(maxY);
        } catch (Exception ex) {
            ArrayList empty = new ArrayList( );
            return empty;
        }
    }

    private ArrayList layoutLines(double maxY) {
        // charIterator is tested first, so an empty paragraph, whose text is still null, never
        // reaches the length call.
        if (charIterator == null || (text.length( ) == 0)) {
            return lines;
        }
        cursorY = top;
        double spanHeight = 5;
        double ascent = 0;
        double descent = 0;
        double leading = 0;
        double topIndent = 0;
        ArrayList spans = null;
        int nextStart = 0;
        // Each pass consumes one visual line from the shared measurer through alignLines; the loop
        // ends once the measurer position reaches the end of the text.
        while (charIterator.getEndIndex( ) > nextStart) {
            ArrayList line = alignLines(cursorY);
            ascent = maxAscent(line);
            descent = maxDescent(line, paragraph.getProperties( ).isWrapped( ), paragraph.getProperties( ).getOpacity( ));
            leading = maxLeading(line);
            spanHeight = ascent + descent + leading;
            double inlineHeight = maxInlineHeight(line);
            double h = computeLineHeight(ascent, descent, leading);
            // topIndent is how far an inline object rises above the text ascent; for example, an
            // image 30 high on a line with ascent 12 gives 18, so the line is pushed down by that
            // much.
            topIndent = inlineHeight - ascent;
            if (topIndent < 0) {
                topIndent = 0;
            }
            // Stops before a line whose visible part would cross maxY; for example, maxY 100 with
            // cursorY 90, spanHeight 14 and h 16.1 gives 90 + 0 + 14 = 104, so the loop ends.
            if ((maxY != -1) && (maxY < (cursorY + topIndent + Math.min(spanHeight, h)))) {
                break;
            }
            nextStart = measurer.getPosition( );
            // When alignLines placed nothing at this height, the line moves down one point and the
            // band is tried again.
            if ((line == null) || (line.size( ) == 0)) {
                cursorY += 1;
                continue;
            }
            if (0 < inlineHeight) {
                applyLineOffset(line, cursorY);
            }
            LayoutBox lineBox = new LayoutBox( );
            // The default baseline sits below the object overhang plus the tallest ascent; with
            // the 18 and 12 above, it lands 30 below the line top.
            float baseline = (float) (cursorY + topIndent + ascent);
            // With getLineSpacingRule() of 1, computeLineHeight returns getLineSpacingPoints() as the exact
            // height, and the baseline sits 80% of it below the top. For example, 20 gives a
            // baseline 16 below the line top.
            if (paragraphProps.getLineSpacingRule( ) == 1) {
                baseline = (float) (cursorY + topIndent) + 0.8f * paragraphProps.getLineSpacingPoints( );
            }
            // With getLineSpacingRule() of 2, when the minimum height won, the baseline is set so descent
            // and leading end at the line bottom and the extra space goes above the text.
            if ((paragraphProps.getLineSpacingRule( ) == 2) && (h == paragraphProps.getLineSpacingPoints( ))) {
                baseline = (float) (cursorY + topIndent + paragraphProps.getLineSpacingPoints( ) - descent - leading);
            }
            // Item kinds read here: 1 carries a measured TextLayout, 2 an inline ContentItem, and
            // 3 a field TextRun.
            for (int ndx = 0; ndx < line.size( ); ++ndx) {
                LayoutItem li = (LayoutItem) line.get(ndx);
                if (li.kind == 1) {
                    if (li.layout != null) {
                        // The glyph covers attributed characters startIndex to endIndex and starts
                        // at the item's x position on the shared baseline.
                        TextRun2 glyph = new TextRun2((float) li.position, baseline, attributed, li.startIndex, li.endIndex, hasDecoration);
                        if (0 < li.spacing) {
                            glyph.justify((float) li.spacing);
                        }
                        ArrayList marks = takeBookmarks(li.startIndex, li.endIndex);
                        glyph.setMarks(marks);
                        glyph.setPage(fixedText);
                        // The clone goes to fixedText, while the original, which may receive a
                        // clip range below, goes into the line box.
                        TextRun2 clip = (TextRun2) glyph.clone( );
                        fixedText.addGlyph(clip);
                        if (paragraphProps.getLineSpacingRule( ) == 1) {
                            // The clip splits the exact height 80/20 around the baseline chosen
                            // above; with 20 points, 16 lie above the baseline and 4 below.
                            glyph.setClipRange(0.8f * paragraphProps.getLineSpacingPoints( ), 0.2f * paragraphProps.getLineSpacingPoints( ));
                        }
                        lineBox.getChildren( ).add(glyph);
                        // Inline layout boxes whose offsets fall up to this glyph's end are
                        // floated on this line, shifted by the x of their character within the
                        // glyph.
                        ArrayList refs = takePendingItems(glyph);
                        for (int r = 0; r < refs.size( ); ++r) {
                            ElementRef ref = (ElementRef) refs.get(r);
                            com.renririx.ooxml.layoutengine.LayoutItem c = ref.element;
                            float offset = ref.height;
                            c.getLayout( ).setExtraOffset(offset);
                            lineBox.addFloat(c);
                        }
                    }
                }
                if (li.kind == 2) {
                    ContentItem item = li.run;
                    Rectangle2D.Float shape = ElementHelper.getBounds(item);
                    // The object's bottom sits one point below the baseline; for example, height
                    // 30 at baseline 130 gives y 101 and a bottom at 131.
                    shape.y = baseline - shape.height + 1;
                    shape.x = (float) li.position;
                    FixedElement renderer = ElementHelper.createRenderer(item, shape, options);
                    lineBox.getChildren( ).add(renderer);
                }
                if (li.kind == 3) {
                    TextRun text0 = li.textRun;
                    com.renririx.ooxml.fixedmodel.TextRun element = new com.renririx.ooxml.fixedmodel.TextRun(text0.text, (float) li.position, baseline, text0.format);
                    lineBox.getChildren( ).add(element);
                }
            }
            lineBox.setMinX((float) cursorY);
            lineBox.setWidth((float) (topIndent + h));
            lineBox.setMinY(baseline);
            lineBox.setHeight((float) (topIndent + Math.min(spanHeight, h)));
            lines.add(lineBox);
            // The next line starts below this line's height plus its object overhang.
            cursorY += (h + topIndent);
            // Tested again after placing, so the line that crosses maxY is kept and no further
            // line is started.
            if ((maxY != -1) && (maxY < cursorY)) {
                break;
            }
        }
        // Inline boxes whose offsets lie past every placed glyph are attached to the last line,
        // creating an empty zero-size line box at cursorY if none was placed.
        if (0 < pendingItems.size( )) {
            if (lines.size( ) == 0) {
                LayoutBox first = new LayoutBox( );
                first.setMinX((float) cursorY);
                first.setWidth(0);
                first.setMinY((float) cursorY);
                first.setHeight(0);
                lines.add(first);
            }
            LayoutBox lineBox = (LayoutBox) lines.get(lines.size( ) - 1);
            // The right edge of the last TextRun2 in the box becomes the offset for the leftover
            // boxes; it stays 0 if the box holds no glyph.
            float right = 0;
            for (int g = 0; g < lineBox.getChildren( ).size( ); ++g) {
                FixedElement elem = (FixedElement) lineBox.getChildren( ).get(g);
                if (elem instanceof TextRun2) {
                    TextRun2 glyph = (TextRun2) elem;
                    right = glyph.getBounds( ).x + glyph.getBounds( ).width;
                }
            }
            while (0 < pendingItems.size( )) {
                com.renririx.ooxml.layoutengine.LayoutItem c = ((ElementRef) pendingItems.get(0)).element;
                float offset = right;
                c.getLayout( ).setExtraOffset(offset);
                lineBox.addFloat(c);
                pendingItems.remove(0);
            }
        }
        return lines;
    }

    /**
     * Removes bookmarks from the front only while their offset lies inside begin to end inclusive;
     * the first one outside that range stops the scan and stays queued.
     */
    ArrayList takeBookmarks(int begin, int end) {
        ArrayList bms = new ArrayList( );
        while (0 < bookmarks.size( )) {
            CodedString c = (CodedString) bookmarks.get(0);
            int mark = c.code;
            String v = c.value;
            if ((mark < begin) || (end < mark)) {
                break;
            }
            bms.add(v);
            bookmarks.remove(0);
        }
        return bms;
    }

    /**
     * Removes pending inline references from the front while their offset is not past the glyph's
     * end, in text order.
     */
    ArrayList takePendingItems(TextRun2 glyph) {
        int begin = glyph.getStart( );
        int end = glyph.getEnd( );
        ArrayList taken = new ArrayList( );
        while (0 < pendingItems.size( )) {
            ElementRef c = (ElementRef) pendingItems.get(0);
            if (end < c.index) {
                break;
            }
            // The height field holds the x of the item's character inside the glyph, which
            // layoutLines passes on as the box's extra offset.
            c.height = glyph.charX(c.index);
            taken.add(c);
            pendingItems.remove(0);
        }
        return taken;
    }

    /**
     * Lays out the next line at the given vertical position and aligns its
     * items inside each free span.
     *
     * @param baseline vertical position of the line
     */
    public ArrayList alignLines(double baseline) {
        if (measurer == null) {
            return null;
        }
        // Each returned span is a free stretch of the band at this height; they are filled in list
        // order, so a span with no room leaves its text for the next span.
        ArrayList<TextSegment> spans = breakLines(baseline);
        if (spans == null) {
            return null;
        }
        ArrayList line = new ArrayList( );
        ArrayList saved = new ArrayList( );
        int lineStartIndex = 0;
        // Only span 0 gets atStart true, and layoutSegment also uses g so the first-line indent
        // applies only to span 0.
        for (int g = 0; g < spans.size( ); ++g) {
            TextSegment span = spans.get(g);
            SizedValue tab = null;
            boolean start = (g == 0);
            ArrayList<LayoutItem> layouts = layoutSegment(span, start, g);
            double dx = 0;
            if ((layouts != null) && (layouts.size( ) > 0)) {
                LayoutItem c = layouts.get(layouts.size( ) - 1);
                // dx is the unused width at the span's right end; for example, right bound 500
                // with the last item ending at 400 gives 100, which centring halves to a shift of
                // 50.
                dx = span.getRightBound( ) - (c.advance + c.position);
            }
            // For a right-to-left paragraph, mirrorLine flips the positions but keeps the list order,
            // so item 0 is the rightmost one and the free space is measured from it.
            if ((layouts != null) && (layouts.size( ) > 0)) {
                if (paragraphProps.isRightToLeft( )) {
                    LayoutItem c = layouts.get(0);
                    dx = span.getRightBound( ) - (c.advance + c.position);
                } else {
                    LayoutItem c = layouts.get(layouts.size( ) - 1);
                    dx = span.getRightBound( ) - (c.advance + c.position);
                }
            }
            // The value read into align selects the shift. 0 gives none, 1 half the free space, 2
            // all of it, and 3 none, because justified pieces carry their own spacing. -1 falls
            // back to 0, or to 2 for a right-to-left paragraph.
            int align = paragraphProps.getJustification( );
            double da = 0;
            if (align == -1) {
                align = 0;
                if (paragraphProps.isRightToLeft( )) {
                    align = 2;
                }
            }
            if (align == 0) {
                da = 0;
                if (paragraphProps.isRightToLeft( )) {
                    // On a right-to-left first line, the indent that layoutSegment added on the
                    // left is also subtracted from the shift.
                    if (lines.size( ) == 0) {
                        da -= computeIndent( );
                    }
                }
            } else if (align == 2) {
                da = dx;
                if (paragraphProps.isRightToLeft( )) {
                    if (lines.size( ) == 0) {
                        da -= computeIndent( );
                    }
                }
            } else if (align == 1) {
                da = dx / 2;
            } else if (align == 3) {
                da = 0;
            }
            if (layouts != null) {
                // Every item of the span moves by the same da, so spacing between items is kept.
                for (int a = 0; a < layouts.size( ); ++a) {
                    LayoutItem c = layouts.get(a);
                    c.position += da;
                    line.add(c);
                }
            }
        }
        return line;
    }

    private ArrayList breakLines(double baseline) {
        double spanHeight = 5;
        TextLayout nextLine = null;
        //Measure the next line without consuming it.
        int position = measurer.getPosition( );
        // The peek's ascent, descent and leading set the band height used to look for obstacles;
        // without a layout the band is 5 points high.
        nextLine = measurer.nextLayout((float) width);
        measurer.setPosition(position);
        if (nextLine != null) {
            spanHeight = nextLine.getAscent( ) + nextLine.getDescent( ) + nextLine.getLeading( );
        }
        // The band covers the full wrap width from left at the line top; LineSpanFinder returns
        // the TextSegment spans left free inside it.
        Rectangle2D.Double mp = new Rectangle2D.Double(left, baseline, width, spanHeight);
        LineSpanFinder liner = new LineSpanFinder(mp, obstacles, height);
        ArrayList spans = liner.getSpans( );
        // Reversing the spans makes the rightmost free span fill first for a right-to-left paragraph.
        if (paragraphProps.isRightToLeft( )) {
            spans = reverseList(spans);
        }
        return spans;
    }

    /**
     * Fills one free span from the shared measurer and returns its LayoutItems, placed from the
     * span's left bound. Each pass measures text up to the next marker, then either handles the
     * marker and continues or adds the final piece and stops. The span ends at a line break, when
     * a tab, object or field does not fit, or when the measurer reaches the end of the text.
     */
    private ArrayList layoutSegment(TextSegment segment, boolean atStart, int offset) {
        ArrayList line = new ArrayList( );
        double indent = 0;
        // The first-line indent applies only on the paragraph's first line and first span; a
        // negative hanging value from computeIndent moves the start to the left.
        if ((lines.size( ) == 0) && (offset == 0)) {
            indent = computeIndent( );
        }
        // dw is the span's full usable width, later used to cap object widths; dx is the width
        // still free and is never passed to the measurer below 0.
        double dw = segment.getRightBound( ) - segment.getLeftBound( ) - indent;
        double dx = dw;
        if (dx < 0) {
            dx = 0;
        }
        int spanNumber = 0;
        double x = segment.getLeftBound( ) + indent;
        TaggedRange r = null;
        int start = -1;
        int end = 0;
        // last is the offset where the next item's text begins; it is moved past each marker that
        // is handled.
        int last = measurer.getPosition( );
        SizedValue tab = null;
        LayoutItem item = null;
        while (true) {
            if (text.length( ) == measurer.getPosition( )) {
                break;
            }
            int stop = text.length( );
            // With markers left, measuring is limited to the next marker's offset, so a layout
            // never runs across a marker character.
            if (markers.size( ) > 0) {
                r = (TaggedRange) markers.get(0);
                start = r.start;
                end = r.end;
                stop = start;
            }
            TextLayout layout = null;
            try {
                // With the third argument true, LineBreakMeasurer returns null when not even one
                // word fits; only the first measure of the first span passes false, which lets it
                // break inside a word.
                layout = measurer.nextLayout((float) dx, stop, !atStart);
            } catch (Exception ex) {
            }
            atStart = false;
            // A right or center tab from the previous pass now positions this text; for example, a
            // right tab at 300 with text advance 40 and x 120 moves x to 260, and x is never moved
            // left.
            if (tab != null) {
                double tadx = 0;
                if (layout != null) {
                    tadx = layout.getAdvance( );
                }
                if (tab.getKey( ).equalsIgnoreCase("right")) {
                    if (x < (tab.getSize( ) - tadx)) {
                        x = tab.getSize( ) - tadx;
                    }
                }
                if (tab.getKey( ).equalsIgnoreCase("center")) {
                    if (x < (tab.getSize( ) - tadx / 2)) {
                        x = tab.getSize( ) - tadx / 2;
                    }
                }
                tab = null;
            }
            //The measurer stopped at a marker character.
            if (measurer.getPosition( ) == start) {
                //Tab: move to the next tab stop.
                if (end == 2) {
                    if (layout != null) {
                        item = new LayoutItem(layout, x, last);
                        line.add(item);
                        x = x + layout.getAdvance( );
                    }
                    // The stop is looked up from the x after any text before the tab.
                    SizedValue next = findTabStop(x);
                    if (next.getKey( ).equalsIgnoreCase("left")) {
                        x = next.getSize( );
                        dx = segment.getRightBound( ) - x;
                        //A tab past the end of the span leaves the marker for the next line.
                        if (dx <= 0) {
                            // The first stop from the paragraph's left edge decides whether the
                            // tab is kept for the next line or consumed here.
                            if (findTabStop(left).getSize( ) < width) {
                                break;
                            }
                        }
                        markers.remove(0);
                        measurer.setPosition(start + 1);
                        if (dx <= 0) {
                            break;
                        }
                    } else {
                        //Right and center tabs are applied to the following text.
                        tab = next;
                        dx = segment.getRightBound( ) - x;
                        markers.remove(0);
                        measurer.setPosition(start + 1);
                        if (dx <= 0) {
                            break;
                        }
                    }
                } else if (end == 3) {
                    //Line break: end the line here.
                    markers.remove(0);
                    measurer.setPosition(start + 1);
                    if (layout != null) {
                        item = new LayoutItem(layout, x, last);
                        line.add(item);
                    }
                    break;
                } else if (end == 1) {
                    //Inline object: place it if it fits.
                    ContentItem run = null;
                    if (layout != null) {
                        item = new LayoutItem(layout, x, last);
                        line.add(item);
                        x = x + layout.getAdvance( );
                        dx = segment.getRightBound( ) - x;
                    }
                    run = (ContentItem) r.tag;
                    Rectangle2D.Float inlineBounds = ElementHelper.getBounds(run);
                    double dh = inlineBounds.getWidth( );
                    // An object wider than the whole span is counted at the span width; for
                    // example, a 300-wide object in a 200-wide span fits once 200 is free.
                    if (dw < dh) {
                        dh = dw;
                    }
                    if (dh <= dx) {
                        markers.remove(0);
                        measurer.setPosition(start + 1);
                        item = new LayoutItem(run, x, last);
                        line.add(item);
                        x = x + dh;
                        dx = segment.getRightBound( ) - x;
                    } else {
                        // An object that does not fit keeps its marker, so it starts the next
                        // line.
                        break;
                    }
                } else if (end == 4) {
                    //Field: place it if it fits or if it is wider than the whole line.
                    if (layout != null) {
                        item = new LayoutItem(layout, x, last);
                        line.add(item);
                        x = x + layout.getAdvance( );
                        dx = segment.getRightBound( ) - x;
                    }
                    TextRun field = (TextRun) r.tag;
                    TextLayout fieldLayout = field.createLayout( );
                    double dh = fieldLayout.getAdvance( );
                    // A field wider than the whole wrap width is placed anyway; for example, a 450
                    // field with width 400 is placed even when only 100 is free.
                    if ((dh <= dx) || (width <= dh)) {
                        markers.remove(0);
                        measurer.setPosition(start + 1);
                        item = new LayoutItem(field, x, last);
                        line.add(item);
                        x = x + dh;
                        dx = segment.getRightBound( ) - x;
                    } else {
                        break;
                    }
                }
                //Text after the marker starts a new item.
                last = start + 1;
                continue;
            }
            if (layout != null) {
                //Justified lines other than the last keep the free width as spacing.
                if ((paragraphProps.getJustification( ) == 3) && (measurer.getPosition( ) < text.length( ))) {
                    // The width offered to this measure is passed as spacing, which layoutLines
                    // hands to TextRun2.justify.
                    item = new LayoutItem(layout, x, last, dx);
                } else {
                    item = new LayoutItem(layout, x, last);
                }
                line.add(item);
            }
            break;
        }
        // Right-to-left spans are mirrored inside their occupied extent after all items are
        // placed.
        if (paragraphProps.isRightToLeft( )) {
            line = mirrorLine(line);
        }
        return line;
    }

    /**
     * Hook for offsetting a line that contains inline objects; does nothing.
     *
     * @param line
     * @param offs
     */
    private void applyLineOffset(ArrayList line, double offs) {
    }

    /**
     * Finds the maximum ascent of the layouts in the line
     *
     * @param line
     * @return
     */
    private double maxAscent(ArrayList line) {
        if (line == null) {
            return 0;
        }
        double ascent = 0;
        for (int g = 0; g < line.size( ); ++g) {
            LayoutItem c = (LayoutItem) line.get(g);
            // Only kinds 1 and 3 with a TextLayout count; inline objects are measured separately
            // by maxInlineHeight.
            if ((c.kind != 1) && (c.kind != 3)) {
                continue;
            }
            if (c.layout == null) {
                continue;
            }
            if (ascent < c.layout.getAscent( )) {
                ascent = c.layout.getAscent( );
            }
        }
        return ascent;
    }

    /**
     * Finds the maximum descent of the layouts in the line
     *
     * @param line
     * @return
     */
    private double maxDescent(ArrayList line, boolean subtract, float fraction) {
        if (line == null) {
            return 0;
        }
        double descent = 0;
        for (int g = 0; g < line.size( ); ++g) {
            LayoutItem c = (LayoutItem) line.get(g);
            if ((c.kind != 1) && (c.kind != 3)) {
                continue;
            }
            if (c.layout == null) {
                continue;
            }
            // When subtract is true, item 0 of the paragraph's first line is left out of the
            // maximum.
            if ((!subtract) || (g != 0) || (lines.size( ) != 0)) {
                if (descent < c.layout.getDescent( )) {
                    descent = c.layout.getDescent( );
                }
            }
        }
        return descent;
    }

    /**
     * Finds the maximum leading of the layouts in the line
     *
     * @param line
     * @return
     */
    private double maxLeading(ArrayList line) {
        if (line == null) {
            return 0;
        }
        double leading = 0;
        for (int g = 0; g < line.size( ); ++g) {
            LayoutItem c = (LayoutItem) line.get(g);
            if ((c.kind != 1) && (c.kind != 3)) {
                continue;
            }
            if (c.layout == null) {
                continue;
            }
            if (leading < c.layout.getLeading( )) {
                leading = c.layout.getLeading( );
            }
        }
        return leading;
    }

    /**
     * Returns maximum inline object height in this line
     *
     * @param line
     * @return
     */
    private double maxInlineHeight(ArrayList line) {
        if (line == null) {
            return 0;
        }
        double height = 0;
        for (int g = 0; g < line.size( ); ++g) {
            LayoutItem c = (LayoutItem) line.get(g);
            // Only kind 2 items count, using the height stored on each item.
            if (c.kind != 2) {
                continue;
            }
            if (height < c.height) {
                height = c.height;
            }
        }
        return height;
    }

    /**
     * Modes of getLineSpacingRule(): 0 scales the natural height by getLineSpacingFactor() (14 × 1.15 =
     * 16.1), 1 uses getLineSpacingPoints() exactly, 2 uses the larger of the two (natural 14 against 12
     * gives 14), and -1 uses the natural height. Any other value gives 0.
     */
    private double computeLineHeight(double ascent, double descent, double leading) {
        double lineHeight = 0;
        if (paragraphProps.getLineSpacingRule( ) == 0) {
            lineHeight = (ascent + descent + leading) * paragraphProps.getLineSpacingFactor( );
        } else if (paragraphProps.getLineSpacingRule( ) == 1) {
            lineHeight = paragraphProps.getLineSpacingPoints( );
        } else if (paragraphProps.getLineSpacingRule( ) == 2) {
            if ((ascent + descent + leading) > paragraphProps.getLineSpacingPoints( )) {
                lineHeight = (ascent + descent + leading);
            } else {
                lineHeight = paragraphProps.getLineSpacingPoints( );
            }
        } else if (paragraphProps.getLineSpacingRule( ) == -1) {
            lineHeight = (ascent + descent + leading);
        }
        return lineHeight;
    }

    /**
     * Builds the paragraph text and records a marker for every object, tab,
     * line break and field.
     *
     */
    private void buildText( ) {
        //Extract text from the paragraph.
        text = "";
        // With no lines, text stays empty and the constructor pads it to one space.
        if (paragraph.getLines( ) == null) {
            return;
        }
        for (int ndx = 0; ndx < paragraph.getLines( ).size( ); ++ndx) {
            com.renririx.ooxml.flowmodel.Line c = (com.renririx.ooxml.flowmodel.Line) paragraph.getLines( ).get(ndx);
            if (c == null) {
                continue;
            }
            ElementStyle2 runProps = c.getFormat( );
            if (runProps == null) {
                // A line without format throws in debug mode; otherwise the line uses Arial at
                // size 10.
                if (options.isDebugMode( )) {
                    throw new OoxmlRuntimeException("Run properties is null");
                } else {
                    runProps = defaultRunProperties( );
                }
            }
            for (int a = 0; a < c.getItems( ).size( ); ++a) {
                ContentItem i = (ContentItem) c.getItems( ).get(a);
                if (i == null) {
                    continue;
                }
                int type = i.getType( );
                if (type == 1) {
                    if (i.getValue( ) == null) {
                        continue;
                    }
                    String value = (String) i.getValue( );
                    // getAlign() of 1 upper-cases the text and 2 lower-cases it; the special items
                    // below follow the same rule.
                    if (runProps.getAlign( ) == 1) {
                        value = value.toUpperCase( );
                    }
                    if (runProps.getAlign( ) == 2) {
                        value = value.toLowerCase( );
                    }
                    text = text + value;
                }
                //Special items carry their own text.
                if ((type == 11) || (type == 13) || (type == 12) || (type == 14)) {
                    SpecialText special = (SpecialText) i.getValue( );
                    String value = special.getText( );
                    String code = special.getCode( );
                    if (runProps.getAlign( ) == 1) {
                        value = value.toUpperCase( );
                    }
                    if (runProps.getAlign( ) == 2) {
                        value = value.toLowerCase( );
                    }
                    text = text + value;
                }
                //Objects, tabs, line breaks and fields are stored as a space plus a marker.
                else if (ElementHelper.isFloating(i)) {
                    text = text + " ";
                    TaggedRange stop = new TaggedRange((text.length( ) - 1), 1, i);
                    markers.add(stop);
                } else if (type == 5) {
                    text = text + " ";
                    TaggedRange stop = new TaggedRange((text.length( ) - 1), 2, null);
                    markers.add(stop);
                } else if (type == 10) {
                    text = text + " ";
                    TaggedRange stop = new TaggedRange((text.length( ) - 1), 3, null);
                    markers.add(stop);
                } else if (type == 15) {
                    text = text + " ";
                    TextRun field = new TextRun(i, runProps);
                    TaggedRange stop = new TaggedRange((text.length( ) - 1), 4, field);
                    markers.add(stop);
                }
            }
        }
    }

    /**
     * Walks the same items as buildText and advances runStart by the same amounts, so attributes,
     * bookmarks and inline references land on the offsets buildText produced; getLines() cannot be
     * null here because isEmptyBlock rejects that case.
     */
    private void indexRuns( ) {
        int runStart = 0;
        for (int ndx = 0; ndx < paragraph.getLines( ).size( ); ++ndx) {
            com.renririx.ooxml.flowmodel.Line c = (com.renririx.ooxml.flowmodel.Line) paragraph.getLines( ).get(ndx);
            if (c == null) {
                continue;
            }
            ElementStyle2 runProps = c.getFormat( );
            for (int a = 0; a < c.getItems( ).size( ); ++a) {
                ContentItem i = (ContentItem) c.getItems( ).get(a);
                if (i == null) {
                    continue;
                }
                int type = i.getType( );
                if (type == 1) {
                    if (i.getValue( ) == null) {
                        continue;
                    }
                    String value = (String) i.getValue( );
                    int valueLength = value.length( );
                    // Empty strings are skipped, so no zero-length attribute range is added.
                    if (valueLength > 0) {
                        appendRuns(value, runProps, runStart);
                        runStart += valueLength;
                    }
                }
                //Special items carry their own text.
                if ((type == 11) || (type == 13) || (type == 12) || (type == 14)) {
                    SpecialText special = (SpecialText) i.getValue( );
                    String value = special.getText( );
                    String code = special.getCode( );
                    int valueLength = value.length( );
                    if (valueLength > 0) {
                        if (type == 11) {
                            // Only non-empty type 11 items record a bookmark, placed at their
                            // first character.
                            CodedString mark = new CodedString(runStart, code);
                            bookmarks.add(mark);
                        }
                        appendRuns(value, runProps, runStart);
                        runStart += valueLength;
                    }
                }
                //Marker characters take one position each.
                else if (ElementHelper.isFloating(i)) {
                    // Each marker kind advances by exactly the one space buildText added for it.
                    runStart = runStart + 1;
                } else if (ElementHelper.isInline(i)) {
                    // Inline items take no character; the reference records the current offset and
                    // a height of -1 until takePendingItems fills it.
                    ElementRef ref = new ElementRef(runStart, ElementHelper.getLayoutBox(i), -1);
                    pendingItems.add(ref);
                } else if (type == 5) {
                    runStart = runStart + 1;
                } else if (type == 10) {
                    runStart = runStart + 1;
                } else if (type == 15) {
                    runStart = runStart + 1;
                }
            }
        }
    }

    private ElementStyle2 defaultRunProperties( ) {
        ElementStyle2 props = new ElementStyle2( );
        props.setName(defaultFontName);
        props.setSizeMode(defaultFontSize);
        return props;
    }

    /**
     * Non-bold runs get one attribute range; bold runs are split into alternating word and space
     * pieces.
     */
    private void appendRuns(String value, ElementStyle2 runProps, int runStart) {
        if ((runProps == null) || !runProps.isBold( )) {
            addTextRun(value, runProps, runStart);
            return;
        }
        //Spaces get a copy of the properties; words keep the original ones.
        ElementStyle2 noBoldProps = new ElementStyle2( );
        noBoldProps.mergeFrom(runProps, true);
        noBoldProps.setBold(0);
        int state = 0;
        String token = "";
        // For "ab  c" at runStart 10, "ab" is added bold at 10 when the first space arrives, "  "
        // is added at 12 with noBoldProps when "c" arrives, and "c" is added at 14 after the loop.
        for (int a = 0; a < value.length( ); ++a) {
            char c = value.charAt(a);
            if (c == 32) {
                if (state == 0) {
                    state = 1;
                    if (0 < token.length( )) {
                        addTextRun(token, runProps, runStart + a - (token.length( )));
                        token = "";
                    }
                }
            } else {
                if (state == 1) {
                    state = 0;
                    if (0 < token.length( )) {
                        addTextRun(token, noBoldProps, runStart + a - (token.length( )));
                        token = "";
                    }
                }
            }
            token = token + c;
        }
        if (0 < token.length( )) {
            // The last piece starts at runStart plus the value length minus its own length, and
            // state says whether it is spaces or a word.
            runStart = runStart + value.length( ) - token.length( );
            if (state != 0) {
                addTextRun(token, noBoldProps, runStart);
            } else {
                addTextRun(token, runProps, runStart);
            }
        }
    }

    private void addTextRun(String value, ElementStyle2 runProps, int runStart) {
        int start = runStart;
        int end = start + value.length( );
        String fontName = null;
        int fontStyle = 0;
        int fontSize = 0;
        Color fill = new Color(0, 0, 0);
        Color back = new Color(255, 255, 255);
        Font font = null;
        if (runProps == null) {
            if (options.isDebugMode( )) {
                throw new OoxmlRuntimeException("Run properties is null");
            } else {
                runProps = defaultRunProperties( );
            }
        }
        // The font name depends on the script of the text: ASCII uses getName(), complex script
        // getHint(), Latin extended getLabel() and CJK getTooltip().
        ScriptDetector detector = new ScriptDetector(value);
        if (detector.isAscii( )) {
            fontName = runProps.getName( );
        } else if (detector.isComplexScript( )) {
            fontName = runProps.getHint( );
        } else if (detector.isLatinExtended( )) {
            fontName = runProps.getLabel( );
        } else if (detector.isCjk( )) {
            fontName = runProps.getTooltip( );
        }
        // A missing name falls back to getName() except for complex script, which goes straight to
        // the debug check and the Arial default.
        if ((fontName == null) && (!detector.isComplexScript( ))) {
            fontName = runProps.getName( );
        }
        if (fontName == null) {
            if (options.isDebugMode( )) {
                throw new OoxmlRuntimeException("Font name is null");
            } else {
                fontName = defaultFontName;
            }
        }
        // Sizes below 1 throw in debug mode and otherwise become 10.
        fontSize = runProps.getSizeMode( );
        if (fontSize < 1) {
            if (options.isDebugMode( )) {
                throw new OoxmlRuntimeException("Font size is zero or minus");
            } else {
                fontSize = defaultFontSize;
            }
        }
        boolean boldStyle = runProps.isBold( );
        boolean italicStyle = runProps.isItalic( );
        // For ASCII text a family that already carries the bold or italic face is preferred, and
        // the style flags are cleared so the face is not emboldened or slanted again.
        if (detector.isAscii( )) {
            String possibleStyledFont = com.renririx.font.FontManager.findStyledFamily(fontName, boldStyle, italicStyle);
            if (possibleStyledFont != null) {
                fontName = possibleStyledFont;
                boldStyle = false;
                italicStyle = false;
            } else {
                fontName = com.renririx.font.FontManager.resolveFamily(fontName);
            }
        } else {
            fontName = com.renririx.font.FontManager.resolveFamily(fontName);
            if (detector.isComplexScript( )) {
                // Complex-script text never gets an italic style.
                italicStyle = false;
            }
        }
        font = com.renririx.font.FontManager.loadFont(fontName, fontSize);
        if (options.isDebugMode( )) {
            if (font == null) {
                throw new OoxmlRuntimeException("Font size is zero or minus");
            }
        } else {
            if (font == null) {
                // The serif fallback is created with style 0, since the style bits are only set
                // below and are applied through deriveFont.
                font = new Font("serif", fontStyle, fontSize);
            }
        }
        int supb = 0;
        // Level 1 selects superscript, and any other non-zero level selects subscript.
        if (runProps.getLevel( ) != 0) {
            if (runProps.getLevel( ) == 1) {
                supb = TextAttribute.SUPERSCRIPT_SUPER;
            } else {
                supb = TextAttribute.SUPERSCRIPT_SUB;
            }
        }
        // Bold adds 1 and italic adds 2, the values of Font.BOLD and Font.ITALIC, so both together
        // give 3.
        if (boldStyle) {
            fontStyle += 1;
        }
        if (italicStyle) {
            fontStyle += 2;
        }
        // The derived font carries the style and the superscript setting for characters start to
        // end.
        attributed.addAttribute(TextAttribute.FONT, com.renririx.font.FontManager.deriveFont(font, fontStyle, supb), start, end);
        if ((runProps.isVisible( )) || (detector.isComplexScript( ))) {
            hasDecoration = true;
        }
        // getBorderColor() supplies the text colour; otherwise it stays black.
        if ((runProps.getBorderColor( ) != null) && (!runProps.getBorderColor( ).equals("auto"))) {
            fill = runProps.getBorderColor( );
        }
        //These dark paragraph colour values switch the text to white.
        if (paragraphProps != null) {
            if (paragraphProps.getShadingColor( ) != null) {
                if (paragraphProps.getShadingColor( ).equalsIgnoreCase("000000")) {
                    fill = new Color(255, 255, 255);
                }
                if (paragraphProps.getShadingColor( ).equalsIgnoreCase("1D1B11")) {
                    fill = new Color(255, 255, 255);
                }
                if (paragraphProps.getShadingColor( ).equalsIgnoreCase("002060")) {
                    fill = new Color(255, 255, 255);
                }
            }
        }
        if (fill == null) {
            fill = new Color(0, 0, 0);
        }
        attributed.addAttribute(TextAttribute.FOREGROUND, fill, start, end);
        // A fill colour paints the run's background.
        if (runProps.getFillColor( ) != null) {
            Color fillColor = runProps.getFillColor( );
            attributed.addAttribute(TextAttribute.BACKGROUND, fillColor, start, end);
        }
        if (runProps.getUnderline( ) == 1) {
            attributed.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, start, end);
        }
        if (runProps.isStrike( )) {
            attributed.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, start, end);
        }
    }

    /**
     * Returns the first configured stop past x. Without configured stops it returns a left stop at
     * the next multiple of 36; for example, x 50 gives 72 and x 72 gives 108.
     */
    private SizedValue findTabStop(double x) {
        double segmentStop = 0;
        if (tabStops != null) {
            for (int ndx = 0; ndx < tabStops.size( ); ++ndx) {
                SizedValue tab = (SizedValue) tabStops.get(ndx);
                if (x < tab.getSize( )) {
                    return tab;
                }
            }
        } else {
            segmentStop = ((int) (x / 36) + 1) * 36;
        }
        // When configured stops exist but none lies past x, a left stop at x itself is returned,
        // so the tab adds no space.
        if (segmentStop == 0) {
            segmentStop = x;
        }
        SizedValue tab = new SizedValue((float) segmentStop, "left", null);
        return tab;
    }

    private ArrayList reverseList(ArrayList sentence) {
        ArrayList backline = new ArrayList( );
        for (int g = sentence.size( ) - 1; 0 <= g; --g) {
            backline.add(sentence.get(g));
        }
        return backline;
    }

    /**
     * Reflects each item inside the extent from the first item's start to the last item's end; for
     * example, items at 0 (advance 50) and 50 (advance 30) give x0 0 and x1 80 and move to 30 and
     * 0.
     */
    private ArrayList mirrorLine(ArrayList line) {
        if (line.size( ) <= 1) {
            return line;
        }
        double x0 = ((LayoutItem) line.get(0)).position;
        double x1 = ((LayoutItem) line.get(line.size( ) - 1)).position + ((LayoutItem) line.get(line.size( ) - 1)).advance;
        ArrayList backline = new ArrayList( );
        for (int g = 0; g < line.size( ); ++g) {
            LayoutItem c = (LayoutItem) line.get(g);
            c.position = x0 + (x1 - c.position - c.advance);
            backline.add(c);
        }
        return backline;
    }

    /**
     * Treats as empty a missing or empty line list, or a single line with no items or only one
     * item of type 3.
     */
    private boolean isEmptyBlock(Paragraph block) {
        if (block == null) {
            return true;
        }
        ArrayList sentences = block.getLines( );
        if ((sentences == null) || (sentences.size( ) == 0)) {
            return true;
        }
        if (sentences.size( ) == 1) {
            com.renririx.ooxml.flowmodel.Line line = (com.renririx.ooxml.flowmodel.Line) sentences.get(0);
            ArrayList items = line.getItems( );
            if (items.size( ) == 0) {
                return true;
            }
            if (items.size( ) == 1) {
                ContentItem c = (ContentItem) items.get(0);
                if (c.getType( ) == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first-line shift: the first-line indent, or, when getAlignment() is positive,
     * its negative capped by the left indent. For example, getAlignment() 24 with left indent 36
     * gives -24, with left indent 10 gives -10, and with left indent unset gives 0, which keeps
     * the first-line indent. A shift at least as large as the width becomes 0.
     */
    private double computeIndent( ) {
        double indent = 0;
        double offset = 0;
        if (paragraphProps != null) {
            if (paragraphProps.getFirstLineIndent( ) != -1) {
                offset = paragraphProps.getFirstLineIndent( );
            }
        }
        if (paragraphProps != null) {
            if (paragraphProps.getAlignment( ) != -1) {
                indent = paragraphProps.getAlignment( );
            }
        }
        double leftIndent = 0;
        if (paragraphProps.getLeftIndent( ) != -1) {
            leftIndent = paragraphProps.getLeftIndent( );
        }
        if (leftIndent < indent) {
            indent = leftIndent;
        }
        if (0 < indent) {
            offset = -1 * indent;
        }
        if (width <= Math.abs(offset)) {
            offset = 0;
        }
        return offset;
    }
}

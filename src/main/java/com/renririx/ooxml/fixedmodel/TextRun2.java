package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.ConversionContext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.Bidi;
import java.util.ArrayList;

/**
 * This class shall be a text which must be render on (back) graphics object
 *
 */
public class TextRun2 extends FixedElement implements FixedTextItem {

  private AttributedString text;
  private TextContent page;
  protected int start = -1;
  protected int end = -1;
  protected boolean justified = false;
  protected double originalWidth = -1;
  protected float ascent;
  protected boolean positioned = false;
  protected float clipTop = 0;
  protected float clipHeight = 0;
  protected boolean simple = false;
  protected ArrayList segments;
  protected ArrayList marks = new ArrayList();

  // constructor
  public TextRun2(final float x, final float y, final AttributedString text, final int start, final int end,
      final boolean simple) {
    this.text = text;
    this.start = start;
    // The end argument is inclusive and is stored exclusive. For example, start 3 and end 7 cover
    // characters 3 to 7 and store end 8. The range must hold at least one character, because
    // TextLayout rejects empty text.
    this.end = end + 1;
    this.simple = simple;
    justified = false;
    originalWidth = -1;
    layout(x, y);
    if (segments != null) {
      segments.clear();
    }

  }

  /**
   * layout of text bounds into page.
   *
   * @param x - initial location.
   * @param y - initial location.
   */
  private void layout(final float x, final float y) {
    java.text.AttributedCharacterIterator attCharIter = text.getIterator(null, start, end);
    // Identity transform, antialiasing and fractional metrics, so the measurements do not depend
    // on the Graphics2D used later to draw.
    FontRenderContext frc = new FontRenderContext(null, true, true);

    TextLayout tl = new TextLayout(attCharIter, frc);

    float ad = tl.getAscent();
    float dc = tl.getDescent();
    float ld = tl.getLeading();
    float advance = tl.getAdvance();

    float height = ad + dc + ld;
    float width = advance;

    ascent = ad;

    bounds = new Rectangle2D.Float();
    bounds.x = x;
    // y is the baseline, so the top edge is the baseline minus the ascent. For example, y 100 with
    // ascent 12 gives a top of 88, and the height is ascent plus descent plus leading.
    bounds.y = y - ad;
    bounds.width = width;
    bounds.height = height;

  }

  /**
   * get x location of char position in text..
   *
   * @param pos -
   * @return -
   */
  public float charX(final int pos) {
    /* if pos is outside this run, return 0 */
    if (pos < start || end < pos) {
      // A result of 0 means the position lies outside the run; callers cannot tell it apart from a
      // real x of 0.
      return 0;
    }

    // At the start of the run, return the left edge.
    if (pos == start) {
      // This early return is needed because measuring the empty prefix would hand TextLayout no
      // characters.
      return bounds.x;
    }

    AttributedCharacterIterator attCharIter = text.getIterator(null, start, pos);

    FontRenderContext frc = new FontRenderContext(null, true, true);

    TextLayout tl = new TextLayout(attCharIter, frc);

    // This uses the natural advance of characters start to pos-1, so after justify() it ignores
    // the widened gaps drawn between words.
    float advance = tl.getAdvance();
    return bounds.x + advance;
  }

  // justify the line to newWidth
  public void justify(final float newWidth) {
    justified = true;
    // The width before justifying is kept; drawSegments() spreads the difference over inner
    // spaces.
    originalWidth = bounds.width;
    bounds.width = newWidth; // update bounds.
  }

  /**
   * The start parameter hides the start field; it is the clip distance above the baseline.
   */
  public void setClipRange(final float start, final float height) {
    positioned = true;
    clipTop = start;
    clipHeight = height;
  }

  @Override
  public void draw(final Graphics2D g2d, final ConversionContext context, final PageContent page) {
    if (!positioned) {
      drawSegments(g2d, context);
      return;
    }

    Shape oldClip = g2d.getClip();

    // set new clip region
    float clipY = bounds.y + ascent - clipTop;
    // The clip begins clipTop above the baseline and, since its height is clipTop plus clipHeight,
    // ends clipHeight below it. For example, baseline 100, clipTop 10 and clipHeight 5 give 90 to
    // 105.
    float clipBottom = clipTop + clipHeight;
    Shape clipShape = new Rectangle2D.Float(bounds.x, clipY, bounds.width, clipBottom);
    g2d.setClip(clipShape);
    // draw segments
    drawSegments(g2d, context);
    // restore old clip
    g2d.setClip(oldClip);
  }

  private void drawSegments(final Graphics2D g2d, final ConversionContext context) {
    // Segments are built once and cached. Building them can add RUN_DIRECTION attributes to the
    // shared text.
    if (simple || justified) {
      // need to split into segments
      if (segments == null) {
        segments = new ArrayList();
        // create segments
        buildSegments();
      }
      // drawn by segments.
      float x = bounds.x;
      float gap = 0;
      if (justified) {
        gap = justifyGap();
      }
      for (int i = 0; i < segments.size(); i++) {
        Segment seg = (Segment) segments.get(i);
        // Every segment is drawn on the same baseline; only x moves.
        g2d.drawString(text.getIterator(null, seg.start, seg.end), x, bounds.y + ascent);
        // increase x by segment width
        if (seg.whitespace && justified) {
          // In justified mode each space advances by the computed gap instead of its measured
          // width.
          x += gap;
        } else {
          x += seg.width;
        }
      }
    } else {
      // draw the whole string right here
      g2d.drawString(text.getIterator(null, start, end), bounds.x, bounds.y + ascent);
    }// endif

  }

  /**
   * Create the list of Segments drawn individually by drawSegments(). The text is split into words and
   * whitespaces, ordered by the bidi runs of the text.
   */
  void buildSegments() {
    if (segments == null) {
      segments = new ArrayList();
    }
    segments.clear();

    // Do rtl/ltr mixed case analysis
    AttributedCharacterIterator attCharIter = text.getIterator(null, start, end);

    // Bidi indices count from 0 at the run start, hence the +start adjustment below.
    Bidi bidi = new Bidi(attCharIter);

    if (bidi.isLeftToRight()) {
      // simple case
      // text do not need to be reversed in mixed bidi context
      segments.addAll(splitWords(start, end));
      return;
    } else {
      // need to be sure segments order.
      ArrayList orderList = new ArrayList();
      // need adjust data
      int count = bidi.getRunCount();
      for (int i = 0; i < count; i++) {
        int startIdx = bidi.getRunStart(i);
        int endIdx = bidi.getRunLimit(i);
        int segStart = startIdx + start; // adjust to original att string
        int segEnd = endIdx + start;

        // create segments end split by word
        Bidi lineBidi = bidi.createLineBidi(startIdx, endIdx);

        if (lineBidi.isLeftToRight()) {
          orderList.add(splitWords(segStart, segEnd));
        } else if (lineBidi.isRightToLeft()) {
          // Words of a right-to-left run are listed last-first so that drawing left to right
          // places them visually.
          orderList.add(splitWordsReversed(segStart, segEnd));
          // Modify RUN_DIRECTION
          text.addAttribute(java.awt.font.TextAttribute.RUN_DIRECTION,
                            java.awt.font.TextAttribute.RUN_DIRECTION_RTL, segStart, segEnd);
          // text must be reversed.
        } else if (lineBidi.isMixed()) {
          // depend on the paragraph direction.
          if (bidi.baseIsLeftToRight()) {
            // reverse the text (ex weak rtl refered to ltr run)
            orderList.add(splitWordsReversed(segStart, segEnd));
            // Modify RUN_DIRECTION
            text.addAttribute(java.awt.font.TextAttribute.RUN_DIRECTION,
                              java.awt.font.TextAttribute.RUN_DIRECTION_RTL, segStart, segEnd);
          } else {
            // copy directly
            orderList.add(splitWords(segStart, segEnd));
          }
        }
      }// next segment of paragraph

      // outout segmanetd words list in order
      if (bidi.baseIsLeftToRight()) {
        for (int i = 0; i < orderList.size(); i++) {
          segments.addAll((ArrayList) orderList.get(i));
        }
      } else {
        // With a right-to-left paragraph base, runs are appended last-first for left-to-right
        // drawing.
        for (int i = orderList.size() - 1; 0 <= i; i--) {
          segments.addAll((ArrayList) orderList.get(i));
        }
      }
    }// endif( bidi.isLeftToRight())
  }// buildSegments.

  /**
   * identify words and whitespaces.
   */
  ArrayList splitWords(final int start2, final int end2) {
    AttributedCharacterIterator block = text.getIterator(null, start2, end2);
    ArrayList result = new ArrayList();
    int lastStart = start2;
    int i = start2;
    // Only U+0020 splits words; tabs and other spaces stay inside words. Each space becomes its
    // own segment. For example, "ab  c" gives ab, space, space, c. An empty range gives an empty
    // list.
    while (i < end2) {
      if (block.current() == ' ') {
        // add word
        if (lastStart < i) {
          result.add(new Segment(lastStart, i, false));
        }
        // add whitespace char (word)
        result.add(new Segment(i, i + 1, true));
        // update start position
        lastStart = i + 1;
      }// endif
      block.next();
      i++;
    }// next char

    // add last word if exists
    if (lastStart < end2) {
      result.add(new Segment(lastStart, end2, false));
    }
    return result;
  }

  /**
   * reversed splitWords
   */
  ArrayList splitWordsReversed(final int start2, final int end2) {
    AttributedCharacterIterator block = text.getIterator(null, start2, end2);
    ArrayList tmp = new ArrayList();// words list
    int lastStart = start2;
    int i = start2;
    while (i < end2) {
      if (block.current() == ' ') {
        // add word
        if (lastStart < i) {
          tmp.add(new Segment(lastStart, i, false));
        }
        // add whitespace char (word)
        tmp.add(new Segment(i, i + 1, true));
        // update start position
        lastStart = i + 1;
      }// endif
      block.next();
      i++;
    }// next char

    // add last word if exists
    if (lastStart < end2) {
      tmp.add(new Segment(lastStart, end2, false));
    }

    // copy words to result in reverse manner
    ArrayList result = new ArrayList();
    // Only the order of segments is reversed; each segment still covers its characters in logical
    // order.
    for (i = tmp.size() - 1; 0 <= i; i--) {
      result.add(tmp.get(i));
    }
    return result;
  }

  /**
   * calc the gaps of rendering at justify mode.
   *
   * @return the width given to each whitespace segment
   */
  private float justifyGap() {
    // Count number of whitespace in line.
    // Also count the width of words in this line.
    int count = 0;
    float wordWidth = 0;
    float gap = 0;
    int i = 0;
    while (i < segments.size()) {
      Segment seg = (Segment) segments.get(i);

      if (!seg.whitespace) {
        wordWidth += seg.width;
      } else {
        count++; // Do not count the ones at end of line.
      }
      i++;
    }

    // Figure out how many whitespace characters are on the end of the line
    // starting from the last character of this line.
    // Note: segments.get(i) will always be a non-whitespace char
    // unless the line contains all whitespace characters.
    i = segments.size() - 1;
    // Trailing spaces are removed from the count so the gap is spread only between words.
    while (0 <= i && ((Segment) segments.get(i)).whitespace) {
      i--;
      count--;
    }
    // -------
    if (count > 0) {
      // For example, width 200, words totalling 170 and 3 inner spaces give a gap of 10. With no
      // inner space the gap stays 0, and it goes negative if the words are wider than the line.
      gap = (bounds.width - wordWidth) / count;
    }
    return gap;
  }

  /**
   * A range of text (a word or a whitespace) drawn as one piece. This is a "structure" class with no methods.
   */
  class Segment {

    int start = -1;
    int end = -1;
    boolean whitespace;
    boolean inside = true;
    float width;

    /**
     * constructor.
     */
    public Segment(final int start, final int end, final boolean whitespace) {
      this.start = start;
      this.end = end;
      this.whitespace = whitespace;

      AttributedCharacterIterator iterator = text.getIterator(null, start, end);

      int runStart = iterator.getRunStart();
      int runLimit = iterator.getRunLimit();

      if (runStart <= start && end <= runLimit) {
        inside = true;
      } else {
        inside = false;
      }

      // Each segment is measured alone with the same context as layout().
      TextLayout tl = new TextLayout(iterator, new FontRenderContext(null, true, true));
      width = tl.getAdvance();
    }
  }

  public void setPage(final TextContent page) {
    this.page = page;
  }

  public TextContent getPage() {
    return page;
  }

  /**
   * get the boundry of several chars (for used as selection highlight)
   *
   * @param tailIndex - the index of first selected char starting from 0 (or -1)
   * @param headIndex - the index of last selected char starting from 0 (or -1)
   * @param directionRTL - get direction for rtl or ltr languages
   */
  public Rectangle2D.Float charBounds(final int tailIndex, final int headIndex, final boolean directionRTL) {
    int tail = tailIndex;
    int head = headIndex;

    Rectangle2D.Float rect = new Rectangle2D.Float();

    if (tail < start) {
      tail = start;
    }

    // A head inside the run becomes exclusive (head+1), so the last selected character is
    // included.
    if (head >= end) {
      head = end;
    } else {
      head = headIndex + 1;
    }

    rect.x = charX(tail);
    rect.width = charX(head) - rect.x;
    rect.y = bounds.y;
    rect.height = bounds.height;

    // if the underlying text is of right-to-left script, the actual glyph bounds of the
    // tail and head will be flipped

    if (directionRTL) {
      // This mirrors x inside the run. For example, bounds x 100 width 50, rect x 110 width 20
      // gives 150-10-20 = 120.
      rect.x = ((float) bounds.getMaxX() - (rect.x - bounds.x) - rect.width);

    }
    return rect;
  }

  public ArrayList getMarks() {
    return marks;
  }

  public void setMarks(final ArrayList marks) {
    this.marks = marks;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }
}

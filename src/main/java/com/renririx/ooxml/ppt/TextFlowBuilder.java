/*
 * Turns a text block's string into a list of Paragraph objects, each holding runs as Line objects
 * with one ContentItem. The constructor runs layoutParagraphs. Without a TextRunList it splits on
 * carriage returns and vertical tabs and uses level 1 styles. With one, it cuts paragraphs at
 * carriage returns, takes paragraph and run styles from the list's cumulative lengths, and adds
 * auto numbering per BulletInfo range. Bullets and space before apply in both cases. build then
 * zeroes the first paragraph's line spacing and splits and marks the runs under each highlighted
 * span.
 */
package com.renririx.ooxml.ppt;

import com.renririx.font.FontManager;
import com.renririx.ooxml.filters.office2003.ppt.TextSpan;
import com.renririx.ooxml.flowmodel.Annotation;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.flowmodel.Paragraph;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.ArrayList;

public class TextFlowBuilder {
  /**
   * Paragraph objects in text order; collectParagraphs depends on that order.
   */
  private ArrayList paragraphs = new ArrayList();
  /**
   * findLineBreaks appends a '\r' to this text, so later substrings read the extended string.
   */
  private String text;
  private OutlineLevels styles;
  private TextRunList numbering;
  /**
   * BulletInfo entries, matched by index to the ranges from computeParagraphStarts.
   */
  private ArrayList paragraphSpacing;

  /**
   * TextSpan objects whose start and end are offsets into the whole text, counting one character
   * between paragraphs.
   */
  private ArrayList highlights;
  PresentationContext context;

  /**
   * Builds the paragraphs for the text from the outline level styles and,
   * when given, the text run list, the bullet settings and the highlighted
   * spans.
   */
  public TextFlowBuilder(String text, OutlineLevels styles,
                         TextRunList numbering,
                         ArrayList paragraphSpacing, ArrayList highlights,
                         PresentationContext context) {
    this.highlights = highlights;
    this.context = context;
    // A null or empty text or missing styles leaves paragraphs empty, so build returns an empty
    // list.
    if (text == null || text.length() == 0 || styles == null)
      return;

    this.text = new String(text);
    this.styles = styles;

    this.numbering = numbering;
    this.paragraphSpacing = paragraphSpacing;

    layoutParagraphs();
  }

  /**
   * Resets the line spacing of the first paragraph, applies the highlights
   * and returns the paragraphs.
   *
   * @return ArrayList
   */
  public ArrayList build() {
    // Line spacing 0 on the first paragraph discards any space before that applyLineSpacing added
    // to it.
    if (paragraphs != null && paragraphs.size() > 0) {
      Paragraph paragraph = (Paragraph) paragraphs.get(0);
      paragraph.getProperties().setLineSpacing(0);
    }

    // highlights must be non-null whenever a paragraph exists, since applyHighlights reads it
    // without a check.
    applyHighlights();

    return paragraphs;
  }

  private void applyHighlights() {
    // runLast and runNext are the paragraph's start and end offsets in the whole text. With
    // paragraphs "Hello" and "World", the second spans 6..11, so a span of 7..9 becomes 1..3
    // within it. A span crossing a paragraph boundary matches no paragraph.
    int runLast = 0;
    for (int i = 0; i < paragraphs.size(); i++) {
      int runNext = runLast + ( (Paragraph) paragraphs.get(i)).getText().length();
      for (int j = 0; j < highlights.size(); j++) {
        TextSpan span = (TextSpan) highlights.get(j);
        if (span.start >= runLast && span.end <= runNext) {

          splitRunsAt( (Paragraph) paragraphs.get(i), span.start - runLast,
                      span.end - runLast);
          colorHighlightedRuns( (Paragraph) paragraphs.get(i), span.start - runLast,
                               span.end - runLast);
        }
      }

      runLast += ( (Paragraph) paragraphs.get(i)).getText().length();
      runLast++; // the '\r' separating paragraphs
    }
  }

  private void splitRunsAt(Paragraph paragraph, int start, int end) {
    // Splits at the end offset first and then at the start, each loop going backwards so a split
    // does not shift runs still to be visited. An offset equal to a run's start gives an empty
    // head run. Runs "Hello" and " World" with span 3..8 become "Hel", "lo", " Wo", "rld".
    for (int j = paragraph.getLines().size() - 1; j > -1; j--) {
      Line line = (Line) paragraph.getLines().get(j);
      int runStart = offsetOfRun(paragraph, j);
      int runEnd = endOffsetOfRun(paragraph, j);

      if (end >= runStart && end < runEnd) {
        splitRun(paragraph, end - runStart, j, line);
      }

      runStart += getRunText(line).length();
    }

    for (int j = paragraph.getLines().size() - 1; j > -1; j--) {
      Line line = (Line) paragraph.getLines().get(j);
      // The offsets are recomputed from the runs as they stand after the end split.
      int runStart = offsetOfRun(paragraph, j);
      int runEnd = endOffsetOfRun(paragraph, j);

      if (start >= runStart && start < runEnd) {
        splitRun(paragraph, start - runStart, j, line);
      }

      runStart += getRunText(line).length();
    }
  }

  private int offsetOfRun(Paragraph paragraph, int runIndex) {
    int offset = 0;
    for (int i = 0; i < runIndex; i++) {
      Line line = (Line) paragraph.getLines().get(i);
      offset += getRunText(line).length();
    }

    return offset;
  }

  private int endOffsetOfRun(Paragraph paragraph, int runIndex) {
    return offsetOfRun(paragraph, runIndex) +
        getRunText( (Line) paragraph.getLines().get(runIndex)).length();
  }

  /**
   * Replaces run j with a head holding the characters before split and a tail holding the rest.
   * Each half gets its own new ElementStyle2 merged from the run's format. Only the run's first
   * item is kept. The tail is inserted at j first, so the head ends up before it.
   */
  private void splitRun(Paragraph paragraph, int split, int j, Line line) {
    String text = ( (ContentItem) line.getItems().get(0)).getValue().
        toString();
    String textTail = text.substring(split);
    String textHead = text.substring(0, split);

    ContentItem itemHead = new ContentItem(1, textHead);
    ContentItem itemTail = new ContentItem(1, textTail);

    Line lineHead = new Line();
    Line lineTail = new Line();

    ArrayList itemsHead = new ArrayList();
    ArrayList itemsTail = new ArrayList();

    itemsHead.add(itemHead);
    itemsTail.add(itemTail);
    lineHead.setItems(itemsHead);
    lineTail.setItems(itemsTail);

    lineHead.setFormat(new ElementStyle2());
    lineTail.setFormat(new ElementStyle2());

    lineHead.getFormat().mergeFrom(line.getFormat(), true);
    lineTail.getFormat().mergeFrom(line.getFormat(), true);

    paragraph.getLines().remove(j);
    paragraph.insertLine(j, lineTail);
    paragraph.insertLine(j, lineHead);
  }

  private void colorHighlightedRuns(Paragraph paragraph, int start, int end) {
    // Marks each run overlapping the half-open range start..end. With runs at 0..3, 3..5, 5..8 and
    // 8..11 and a range of 3..8, only the middle two get the border color and strike 1.
    int offset = 0;
    for (int j = 0; j < paragraph.getLines().size(); j++) {
      Line line = (Line) paragraph.getLines().get(j);

      int runStart = offset;
      int runEnd = runStart + getRunText(line).length();

      if (runStart < end && start < runEnd) {
        line.getFormat().setBorderColor(getHighlightColor());
        line.getFormat().setStrike(1);
      }

      offset += getRunText(line).length();
    }
  }

  private Color getHighlightColor() {
    // Uses entry 6 of the color scheme, and falls back to blue when there is no context, scheme or
    // entry.
    if (context == null || context.getColorScheme() == null)
      return Color.BLUE;
    if (context.getColorScheme().getColor(6) == null)
      return Color.BLUE;

    return context.getColorScheme().getColor(6);
  }

  private String getRunText(Line line) {
    return ( (ContentItem) line.getItems().get(0)).getValue().toString();
  }

  /**
   * Splits the text into paragraphs and runs using the outline level styles
   * and, when present, the text run list.
   */
  private void layoutParagraphs() {
    if (numbering == null) {
      // Without a run list, every paragraph uses the level 1 styles.
      int indentValue = 1;

      // Vertical tabs count as paragraph breaks here. String.split drops trailing empty strings,
      // so A, CR, B, CR gives two paragraphs.
      text = text.replace( (char) 0x0b, '\r');

      String[] lines = text.split("\r");
      for (int i = 0; i < lines.length; i++) {
        String lineText = lines[i];

        Paragraph paragraph = new Paragraph();
        ParagraphStyle style = styles.getLevel(indentValue);
        paragraph.setProperties(style);

        Line line = new Line();
        line.setFormat(styles.getLevelRun(indentValue));
        line.addItem(new ContentItem(1, lineText));

        paragraph.addLine(line);

        applyParagraphFormat(paragraph);

        paragraphs.add(paragraph);
      }

      return;
    }

    // Each break is the exclusive end of one paragraph; the next paragraph starts one past it,
    // which skips the '\r'.
    ArrayList lineBreaks = findLineBreaks();

    int lineStart = 0;
    int numberingStart = 0;
    for (int i = 0; i < lineBreaks.size(); i++) {
      Paragraph paragraph = new Paragraph();

      ParagraphStyle style = paragraphFormatAt(lineStart);
      // The paragraph's start offset is stored through setStartOffset. collectParagraphs reads it
      // back to match paragraphs to numbering ranges.
      style.setStartOffset(lineStart);

      paragraph.setProperties(style);

      int lineEnd = ( (Integer) lineBreaks.get(i)).intValue();

      // Style levels are 1-based: a stored level of -1 or 0 maps to 1, and level 2 maps to 3.
      int level = style.getLevelNumber();
      if (level == -1)
        level = 0;
      level++;
      ArrayList runs = createRuns(lineStart, lineEnd, level);
      paragraph.addAllLines(runs);

      applyParagraphFormat(paragraph);

      paragraphs.add(paragraph);

      lineStart = lineEnd + 1;
    }

    // Runs only after every paragraph has its start offset and bullet, since numbering replaces
    // the bullets within each range.
    applySpacingRules();
  }

  /**
   * Compute the position of the line breaks.
   *
   * @return ArrayList
   */
  private ArrayList findLineBreaks() {
    ArrayList found = new ArrayList();
    // The appended '\r' gives the last paragraph an end. A, CR, B, C yields breaks at 1 and 4, so
    // the paragraphs cover 0..1 and 2..4. This changes the field itself, so it must run only once.
    text = text + '\r';
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == 13) {
        found.add(new Integer(i));
      }
    }

    return found;
  }

  private String substringText(int lineStart, int lineEnd) {
    return text.substring(lineStart, lineEnd);
  }

  /**
   * Walks the cumulative paragraph lengths and takes the first entry whose last offset, start - 1,
   * reaches the given offset. With lengths 3 and 5, offset 4 skips the first entry (last offset 2)
   * and takes the second (last offset 7). The entry's format is merged with flag true, then the
   * level style with flag false. With no entries, or past the last one, the level 1 style is
   * returned.
   */
  private ParagraphStyle paragraphFormatAt(int offset) {
    ArrayList runIds = numbering.getParagraphIds();
    ArrayList formats = numbering.getParagraphs();

    ParagraphStyle defaultStyle = styles.getLevel(1);
    if (runIds == null || runIds.size() == 0)
      return defaultStyle;

    int start = 0;
    for (int i = 0; i < runIds.size(); i++) {
      int runLength = ( (Integer) runIds.get(i)).intValue();
      start += runLength;
      if (start - 1 < offset) {
        continue;
      }

      ParagraphStyle format = new ParagraphStyle();
      format.merge( (ParagraphStyle) formats.get(i), true);

      int indentValue = format.getLevelNumber();

      if (indentValue == -1)
        indentValue = 0;
      indentValue++;
      format.merge(styles.getLevel(indentValue), false);
      return format;
    }

    return defaultStyle;
  }

  /**
   * Creates the runs covering the text between lineStart and lineEnd.
   *
   * @return ArrayList
   */
  private ArrayList createRuns(int lineStart, int lineEnd, int bulletLevel) {
    ArrayList subModel = new ArrayList();

    ArrayList runIds = numbering.getRunIds();
    ArrayList runs = numbering.getRuns();

    ShapeStyle textStyle = styles.getLevelRun(bulletLevel);
    if (runIds == null || runIds.size() == 0) {
      String lineText = substringText(lineStart, lineEnd);

      Line line = new Line();
      ShapeStyle format = new ShapeStyle();
      format.mergeFrom(textStyle, true);
      line.setFormat(format);
      line.addItem(new ContentItem(1, lineText));
      subModel.add(line);

      return subModel;
    }

    int runStart = 0;
    int runEnd = 0;
    // Walks the cumulative run lengths, skipping runs that end at or before lineStart and clipping
    // at lineEnd. With run lengths 4 and 6 and a line of 2..8, the runs become 2..4 and 4..8. The
    // level run style is merged first and the run's own style second.
    for (int i = 0; i < runIds.size(); i++) {
      int runLen = ( (Integer) runIds.get(i)).intValue();
      runEnd += runLen;
      if (runEnd <= lineStart) {
        continue;
      }

      if (lineEnd < runEnd) {
        runEnd = lineEnd;
      }

      String text = substringText(Math.max(runStart, lineStart),
                                  Math.min(runEnd, lineEnd));

      Line line = new Line();

      ShapeStyle format = new ShapeStyle();

      format.mergeFrom(textStyle, true);
      format.mergeFrom( (ShapeStyle) runs.get(i), true);

      line.setFormat(format);

      line.addItem(new ContentItem(1, text));
      subModel.add(line);

      runStart = runEnd;
      if (lineEnd <= runEnd)
        break;
    }

    return subModel;
  }

  private void applyParagraphFormat(Paragraph paragraph) {
    applyBullet(paragraph);
    applyLineSpacing(paragraph);
  }

  /**
   * Bullets are added only when getBulletFlags() is 1 and the paragraph has text. The bullet format
   * starts from the first run's format with strike set to 0.
   */
  private void applyBullet(Paragraph paragraph) {
    ParagraphStyle properties = (ParagraphStyle) paragraph.getProperties();
    if (properties.getBulletFlags() != 1) {
      return;
    }

    if (paragraph.getText().length() == 0) {
      return;
    }

    ElementStyle2 format = new ElementStyle2();

    Line line = (Line) paragraph.getLines().get(0);
    if (line.getFormat() != null) {
      format.mergeFrom(line.getFormat(), true);
    }

    format.setStrike(0);

    String charName = properties.getFontName();
    if (charName != null) {
      format.setName(charName);
      format.setLabel(charName);
      format.setHint(charName);
      format.setTooltip(charName);
    }

    if (properties.getFontSize() != -1) {
      // With text size 18 and bullet size 75, the result is 18 * 75 / 100 = 13 after integer
      // division. Without a text size, the bullet keeps the run's size.
      int bulletSize = properties.getFontSize();
      if (line.getFormat() != null) {
        int textSize = line.getFormat().getSizeMode();
        if (textSize != -1 && bulletSize != -1) {
          // bullet size is a percentage of the text size
          int absoluteBulletSize = textSize * bulletSize / 100;
          format.setSizeMode(absoluteBulletSize);
        }
      }
    }

    if (properties.getColor() != null) {
      // The bullet color goes into the same border color field that highlights set.
      format.setBorderColor(properties.getColor());
    }

    int indent = properties.getIndent();
    if (indent == -1) {
      indent = 0;
    }

    String charCode = properties.getText();
    if (charCode == null || charCode.length() == 0) {
      charCode = new String("-");
    }

    // applyNumbering may later replace this annotation for paragraphs in a numbered range.
    paragraph.setExtra(new Annotation(charCode, format, indent, 1));
  }

  /**
   * Unless the paragraph already has a line spacing, adds the space before
   * it (at most half a line) measured in line heights of the first run's font.
   *
   * @param paragraph
   *            Paragraph
   */
  private void applyLineSpacing(Paragraph paragraph) {
    ParagraphStyle style = (ParagraphStyle) paragraph.getProperties();

    float spaceBefore = style.getSpaceBefore();

    float lineSpaceFactor = style.getLineSpacing();
    // A positive line spacing already set wins, and space before is then ignored.
    if (0 < lineSpaceFactor) {
      return;
    }

    if (spaceBefore <= 0) {
      return;
    }

    if (0.5 < spaceBefore) {
      spaceBefore = 0.5f;
    }

    ArrayList lines = paragraph.getLines();
    if (lines.size() == 0)
      return;

    Line firstLine = (Line) lines.get(0);
    ElementStyle2 format = firstLine.getFormat();
    if (format == null)
      return;

    String charName = format.getName();
    int textSize = format.getSizeMode();
    if (charName == null || textSize == -1)
      return;

    int fontFamily = FontManager.findFamily(charName);
    Font font = FontManager.findFont(fontFamily, textSize);
    if (font == null)
      return;

    LineMetrics metrics = font.getLineMetrics(" ", new FontRenderContext(null,
        true, true));
    float lineDescent = metrics.getAscent() + metrics.getLeading() +
        metrics.getDescent();

    // With space before 0.8, capped to 0.5, and a line height of 24, the spacing becomes 0 + 24 *
    // 0.5 = 12; a stored -1 counts as 0.
    if (0 < lineDescent) {
      float spacing = style.getLineSpacing();
      if ( -1 == spacing)
        spacing = 0;
      spacing += lineDescent * spaceBefore;

      style.setLineSpacing(spacing);
    }
  }

  /**
   * Returns the offsets bounding each BulletInfo range, or null when there is no run list or no
   * BulletInfo entry. When there is one paragraph length fewer than BulletInfo entries, the breaks
   * are 0 and the running sums, so lengths 3 and 5 give 0, 3, 8.
   */
  private ArrayList computeParagraphStarts() {
    if (numbering == null) {
      return null;
    }

    if (paragraphSpacing == null || paragraphSpacing.size() == 0) {
      return null;
    }

    ArrayList paragraphBreaks = new ArrayList();

    int n = 0;
    ArrayList ids = numbering.getParagraphIds();
    if (ids.size() == paragraphSpacing.size() - 1) {
      paragraphBreaks.add(new Integer(0));
      for (int i = 0; i < ids.size(); i++) {
        n += ( (Integer) ids.get(i)).intValue();
        paragraphBreaks.add(new Integer(n));
      }

      return paragraphBreaks;
    }

    ArrayList runIds = numbering.getRunIds();
    ArrayList runs = numbering.getRuns();
    if (runIds == null || runIds.size() == 0) {
      return null;
    }

    if (runs == null || runs.size() == 0) {
      return null;
    }

    // Otherwise a range starts wherever a run's index differs from the previous one. Lengths 2, 3,
    // 4 with indexes 0, 0, 1 give breaks 0 and 5, plus the total 9.
    int previousIndex = -1;

    for (int i = 0; i < runIds.size(); i++) {
      ShapeStyle run = (ShapeStyle) runs.get(i);
      int index = run.getIndex();
      if ( (i == 0) || previousIndex != index) {
        previousIndex = index;
        paragraphBreaks.add(new Integer(n));
      }

      n += ( (Integer) runIds.get(i)).intValue();
    }

    paragraphBreaks.add(new Integer(n));
    return paragraphBreaks;
  }

  private void applySpacingRules() {
    ArrayList breaks = computeParagraphStarts();
    if (breaks == null || breaks.size() < 2)
      return;

    // Range i spans breaks i to i+1 and takes BulletInfo i; ranges beyond the last BulletInfo
    // entry are left alone.
    for (int i = 0; i < breaks.size() - 1; i++) {
      if (paragraphSpacing.size() <= i) {
        return;
      }

      ArrayList paragraphList = collectParagraphs( ( (Integer) breaks.get(i)).
          intValue(),
          ( (Integer) breaks.get(i + 1)).intValue());

      applyNumbering(paragraphList,
          (BulletInfo) paragraphSpacing.get(i));
    }
  }

  /**
   * A new AutoNumbering per range restarts the count in each range. Paragraphs without bullet flag
   * 1 or without text take no label. The label keeps the first run's format unchanged, without the
   * bullet font, size, color or the strike reset that applyBullet applies.
   */
  private void applyNumbering(ArrayList paragraphList, BulletInfo bulletInfo) {
    if (bulletInfo.getEnabled() == false)
      return;

    int charCode = bulletInfo.getCharCode();
    int styleIndex = bulletInfo.getStyleIndex();
    AutoNumbering autoNumbering = new AutoNumbering(charCode, styleIndex);

    for (int i = 0; i < paragraphList.size(); i++) {
      Paragraph paragraph = (Paragraph) paragraphList.get(i);
      ParagraphStyle properties = (ParagraphStyle) paragraph.getProperties();
      int level = properties.getLevelNumber();

      if (properties.getBulletFlags() != 1) {
        continue;
      }

      if (paragraph.getText().length() == 0) {
        continue;
      }

      ElementStyle2 format = new ElementStyle2();

      Line line = (Line) paragraph.getLines().get(0);
      if (line.getFormat() != null) {
        format.mergeFrom(line.getFormat(), true);
      }

      int indent = properties.getIndent();
      if (indent == -1) {
        indent = 0;
      }

      // The paragraph's stored level is passed as is, not shifted to 1-based.
      String charCode1 = autoNumbering.nextLabel(level, true);
      if (charCode1 == null || charCode1.length() == 0) {
        charCode1 = new String("-");
      }

      paragraph.setExtra(new Annotation(charCode1, format, indent, 1));
    }
  }

  /**
   * Returns the paragraphs whose start offset lies in the half-open range. Since offsets ascend,
   * the scan stops at the first paragraph at or past the end.
   */
  private ArrayList collectParagraphs(int paragraphPosition,
                                             int endingPosition) {
    ArrayList matches = new ArrayList();

    // collect all paragraphs in the range.
    for (int i = 0; i < paragraphs.size(); i++) {
      Paragraph paragraph = (Paragraph) paragraphs.get(i);
      ParagraphStyle style = (ParagraphStyle) paragraph.getProperties();

      int position = style.getStartOffset();
      if (paragraphPosition <= position) {
        if (endingPosition <= position) {
          break;
        }

        matches.add(paragraph);
      }
    }

    return matches;
  }
}

package org.jpedal.grouping;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Stand-in for the PDF library's text grouping of one page (see org.jpedal.h), read with
 * PDFBox. Positions are in points with the origin at the top-left corner of the displayed page.
 */
public class a {

    /** Option bit: compare without regard to case. */
    public static final int IGNORE_CASE = 8;

    private int page;
    /** the page text in reading order; a null position marks a word or line break */
    private StringBuilder text = new StringBuilder();
    private List<TextPosition> positions = new ArrayList<TextPosition>();

    public a(PDDocument document, int page) throws IOException {
        this.page = page;
        PDFTextStripper stripper = new PDFTextStripper() {
            protected void writeString(String string, List<TextPosition> textPositions) {
                for (TextPosition position : textPositions) {
                    String unicode = position.getUnicode();
                    for (int i = 0; i < unicode.length(); i++) {
                        text.append(unicode.charAt(i));
                        positions.add(position);
                    }
                }
            }

            protected void writeWordSeparator() {
                addBreak(' ');
            }

            protected void writeLineSeparator() {
                addBreak('\n');
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        stripper.getText(document);
    }

    private void addBreak(char c) {
        text.append(c);
        positions.add(null);
    }

    /**
     * Finds the terms inside the area; each hit gives five floats: x, y, width and height of its
     * box, then the index of the term.
     */
    public float[] a(Rectangle area, int page, String[] terms, int options) throws org.jpedal.exception.a {
        checkPage(page);
        String pageText = text.toString();
        if ((options & IGNORE_CASE) != 0) {
            pageText = pageText.toLowerCase(Locale.ENGLISH);
        }
        List<float[]> hits = new ArrayList<float[]>();
        for (int t = 0; t < terms.length; t++) {
            String term = terms[t];
            if (term == null || term.length() == 0) {
                continue;
            }
            if ((options & IGNORE_CASE) != 0) {
                term = term.toLowerCase(Locale.ENGLISH);
            }
            for (int at = pageText.indexOf(term); at != -1; at = pageText.indexOf(term, at + term.length())) {
                float[] box = bounds(at, at + term.length());
                if (box != null && area.contains(box[0] + box[2] / 2, box[1] + box[3] / 2)) {
                    hits.add(new float[] { box[0], box[1], box[2], box[3], t });
                }
            }
        }
        float[] result = new float[hits.size() * 5];
        for (int i = 0; i < hits.size(); i++) {
            System.arraycopy(hits.get(i), 0, result, i * 5, 5);
        }
        return result;
    }

    /**
     * The text whose characters lie between x1..x2 and y1..y2, or null when there is none; XML
     * output has its special characters escaped. Headers and footers are not told apart here.
     */
    public String a(int x1, int x2, int y1, int y2, int page, boolean xml, boolean ignoreHeaderFooter)
            throws org.jpedal.exception.a {
        checkPage(page);
        Rectangle region = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        StringBuilder found = new StringBuilder();
        char pendingBreak = 0;
        for (int i = 0; i < text.length(); i++) {
            TextPosition position = positions.get(i);
            if (position == null) {
                if (found.length() > 0 && pendingBreak != '\n') {
                    pendingBreak = text.charAt(i);
                }
            } else if (region.contains(position.getX() + position.getWidth() / 2, position.getY() - position.getHeight() / 2)) {
                if (pendingBreak != 0) {
                    found.append(pendingBreak);
                    pendingBreak = 0;
                }
                char c = text.charAt(i);
                if (xml && (c == '<' || c == '>' || c == '&')) {
                    found.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : "&amp;");
                } else {
                    found.append(c);
                }
            }
        }
        return found.length() == 0 ? null : found.toString();
    }

    private void checkPage(int page) throws org.jpedal.exception.a {
        if (page != this.page) {
            throw new org.jpedal.exception.a("Text of page " + page + " asked, page " + this.page + " decoded");
        }
    }

    /** Box around the characters from start to end, or null when none has a position. */
    private float[] bounds(int start, int end) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = start; i < end; i++) {
            TextPosition position = positions.get(i);
            if (position != null) {
                left = Math.min(left, position.getX());
                right = Math.max(right, position.getX() + position.getWidth());
                top = Math.min(top, position.getY() - position.getHeight());
                bottom = Math.max(bottom, position.getY());
            }
        }
        return left > right ? null : new float[] { left, top, right - left, bottom - top };
    }
}

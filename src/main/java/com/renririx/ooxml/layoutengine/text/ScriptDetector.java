/*
 * Classifies a string by a single character. findFirstNonLetter skips ASCII characters other than
 * A to Z and a to z, and returns the first remaining UTF-16 unit. That unit is therefore either an
 * ASCII letter or a value of at least 0x80. Each is* test checks it against fixed ranges, and all
 * of them return false for an empty string or one made only of skipped characters. The tests are
 * independent and may overlap: 0xFE20 to 0xFE2F satisfies both isLatinExtended and isCjk.
 */
package com.renririx.ooxml.layoutengine.text;

/**
 * Detects the script of code points.
 */
public class ScriptDetector {
    /**
     * Read by every test; must be non-null.
     */
    String text;

    public ScriptDetector(String text) {
        this.text = text;
    }

    /**
     * True only when the first character found is an ASCII letter; for example, "12 ab" skips
     * three characters and yields 'a'.
     */
    public boolean isAscii() {
        int code = findFirstNonLetter();

        if (code == -1) {
            return false;
        }

        if (code < 0x80) {
            return true;
        }
        return false;
    }

    /**
     * Every range starts above 0x7F, so an ASCII letter never matches. The last test accepts only
     * the single value 0xFEFF, one above where the final range of isLatinExtended stops.
     */
    public boolean isComplexScript() {
        int code = findFirstNonLetter();

        if (code == -1) {
            return false;
        }

        if (code >= 0x0530 && code <= 0x058F) {
            return true;
        } // Armenian
        if (code >= 0x0590 && code <= 0x05FF) {
            return true;
        } // Hebrew
        if (code >= 0x0600 && code <= 0x06FF) {
            return true;
        } // Arabic
        if (code >= 0x0980 && code <= 0x09FF) {
            return true;
        } // Bengali
        if (code >= 0x0A00 && code <= 0x0A7F) {
            return true;
        } // Gurmukhi
        if (code >= 0x0A80 && code <= 0x0AFF) {
            return true;
        } // Gujarati
        if (code >= 0x0B00 && code <= 0x0B7F) {
            return true;
        } // Oriya
        if (code >= 0x0B80 && code <= 0x0BFF) {
            return true;
        } // Tamil
        if (code >= 0x0C00 && code <= 0x0C7F) {
            return true;
        } // Telugu
        if (code >= 0x0C80 && code <= 0x0CFF) {
            return true;
        } // Kannada
        if (code >= 0x0D00 && code <= 0x0D7F) {
            return true;
        } // Malayalam
        if (code >= 0x0E00 && code <= 0x0E7F) {
            return true;
        } // Thai
        if (code >= 0x0E80 && code <= 0x0EFF) {
            return true;
        } // Lao
        if (code >= 0x10A0 && code <= 0x10FF) {
            return true;
        } // Georgian
        if (code >= 0x1100 && code <= 0x11FF) {
            return true;
        } // Korean Jamo
        if (code >= 0x1F00 && code <= 0x1FFF) {
            return true;
        } // Greek Extended
        if (code >= 0xFEFF && code <= 0xFEFF) {
            return true;
        } // Byte Order Mark
        return false;
    }

    /**
     * The first eight ranges are contiguous, so every value from 0x0080 to 0x04FF returns true
     * here.
     */
    public boolean isLatinExtended() {
        int codePoint = findFirstNonLetter();

        if (codePoint == -1) {
            return false;
        }

        if (codePoint >= 0x0080 && codePoint <= 0x00FF) {
            return true;
        } // Supplement
        if (codePoint >= 0x0100 && codePoint <= 0x017F) {
            return true;
        } // Extended
        if (codePoint >= 0x0180 && codePoint <= 0x024F) {
            return true;
        } // Extended B
        if (codePoint >= 0x0250 && codePoint <= 0x02AF) {
            return true;
        } // Extensions
        if (codePoint >= 0x02B0 && codePoint <= 0x02FF) {
            return true;
        } // Spacing Modifiers
        if (codePoint >= 0x0300 && codePoint <= 0x036F) {
            return true;
        } // Combining Marks
        if (codePoint >= 0x0370 && codePoint <= 0x03FF) {
            return true;
        } // Greek
        if (codePoint >= 0x0400 && codePoint <= 0x04FF) {
            return true;
        } // Cyrillic
        if (codePoint >= 0x1E00 && codePoint <= 0x1EFF) {
            return true;
        } // Extended Additional
        if (codePoint >= 0x2000 && codePoint <= 0x206F) {
            return true;
        } // General Punctuation
        if (codePoint >= 0x2070 && codePoint <= 0x209F) {
            return true;
        } // Superscripts
        if (codePoint >= 0x20A0 && codePoint <= 0x20CF) {
            return true;
        } // Currency Symbols
        if (codePoint >= 0x2100 && codePoint <= 0x214F) {
            return true;
        } // Letterlike Symbols
        if (codePoint >= 0x2150 && codePoint <= 0x218F) {
            return true;
        } // Number Forms
        if (codePoint >= 0x2190 && codePoint <= 0x21FF) {
            return true;
        } // Arrows
        if (codePoint >= 0x2200 && codePoint <= 0x22FF) {
            return true;
        } // Mathematical Operators
        if (codePoint >= 0x2300 && codePoint <= 0x23FF) {
            return true;
        } // Misc. Technical
        if (codePoint >= 0x2400 && codePoint <= 0x243F) {
            return true;
        } // Control Pictures
        if (codePoint >= 0x2440 && codePoint <= 0x245F) {
            return true;
        } // OCR
        if (codePoint >= 0x2460 && codePoint <= 0x24FF) {
            return true;
        } // Enclose Alphanum
        if (codePoint >= 0x2500 && codePoint <= 0x257F) {
            return true;
        } // Box Drawing
        if (codePoint >= 0x2580 && codePoint <= 0x259F) {
            return true;
        } // Block Elements
        if (codePoint >= 0x25A0 && codePoint <= 0x25FF) {
            return true;
        } // Geometric Shapes
        if (codePoint >= 0x2700 && codePoint <= 0x27BF) {
            return true;
        } // Dingbats
        if (codePoint >= 0xE000 && codePoint <= 0xF8FF) {
            return true;
        } // Private Use Area
        if (codePoint >= 0xFB00 && codePoint <= 0xFB4F) {
            return true;
        } // Alphabetic Present
        if (codePoint >= 0xFB50 && codePoint <= 0xFDFF) {
            return true;
        } // Arabic
        if (codePoint >= 0xFE20 && codePoint <= 0xFE2F) {
            return true;
        } // Combining Half Marks
        if (codePoint >= 0xFE70 && codePoint <= 0xFEFE) {
            return true;
        } // Arabic Presentation Forms-B
        return false;
    }

    /**
     * Gaps between the listed ranges, such as 0x3190 to 0x31FF and 0x3400 to 0x4DFF, return false.
     */
    public boolean isCjk() {
        int codePoint = findFirstNonLetter();

        if (codePoint == -1) {
            return false;
        }

        if (codePoint >= 0x3000 && codePoint <= 0x303F) {
            return true;
        } // CJK Symbols And Punctuations
        if (codePoint >= 0x3040 && codePoint <= 0x309F) {
            return true;
        } // Hiragana
        if (codePoint >= 0x30A0 && codePoint <= 0x30FF) {
            return true;
        } // Katakana
        if (codePoint >= 0x3100 && codePoint <= 0x312F) {
            return true;
        } // Bopomofo
        if (codePoint >= 0x3130 && codePoint <= 0x318F) {
            return true;
        } // Hangul Jamo
        if (codePoint >= 0x3200 && codePoint <= 0x32FF) {
            return true;
        } // Enclosed CJK Letters And Months
        if (codePoint >= 0x3300 && codePoint <= 0x33FF) {
            return true;
        } // CJK Compatibility
        if (codePoint >= 0x4E00 && codePoint <= 0x9FFF) {
            return true;
        } // CJK Ideographs
        if (codePoint >= 0xF900 && codePoint <= 0xFAFF) {
            return true;
        } // CJK Compatability Ideographs
        if (codePoint >= 0xFE20 && codePoint <= 0xFE2F) {
            return true;
        } // Combining Half Marks
        if (codePoint >= 0xFE30 && codePoint <= 0xFE4F) {
            return true;
        } // CJK Compatability Forms
        if (codePoint >= 0xFE50 && codePoint <= 0xFE6F) {
            return true;
        } // Small Form Variants
        if (codePoint >= 0xFF00 && codePoint <= 0xFFEF) {
            return true;
        } // Halfwidth And Fullwidth Forms
        return false;
    }

    /**
     * Reads char values, so a supplementary character yields a surrogate unit from 0xD800 to
     * 0xDFFF, which none of the tests accepts.
     */
    private int findFirstNonLetter() {
        int code = -1;

        if (text.length() == 0) {
            return -1;
        }

        boolean found = false;

        // Stops at the first character that is not skipped; found distinguishes that case from a
        // string of only skipped characters, where code would hold the last one.
        for (int i = 0; i < text.length(); i++) {
            code = text.charAt(i);

            if (!isNonLetter(code)) {
                found = true;
                break;
            }
        }

        if (!found) {
            return -1;
        }
        return code;
    }

    /**
     * True for every code below 0x80 except A to Z and a to z, so digits, spaces, punctuation and
     * control characters are skipped, while anything at 0x80 or above is not.
     */
    private boolean isNonLetter(int code) {
        // Basic Latin
        if (code < 'A' || 'Z' < code && code < 'a' || 'z' < code && code < 0x80) {
            return true;
        }
        return false;
    }
}

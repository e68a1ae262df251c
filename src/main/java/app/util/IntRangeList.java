/*
 * Parses a comma-separated list of integers, low-high ranges and the words odd and even into a
 * sorted list of lone values and merged ranges, and answers membership tests against it. The
 * constructor strips whitespace and walks every value the nested RangeIterator yields, inserting
 * each into an ascending Vector and joining neighbours. The odd and even words set flags on the
 * outer instance during that walk, so parsing must finish before toText builds the canonical text
 * that toString and iterator() reuse.
 */
package app.util;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class IntRangeList {

  	/**
  	 * Holds Integer entries for lone values and two-element Integer arrays {low, high} for ranges,
  	 * ascending, with no overlapping or touching entries once parsing ends.
  	 */
  	Vector ranges = new Vector();
    boolean includeEven = false;
    boolean includeOdd = false;
    String source;
    String text;

    public class RangeIterator implements Iterator {
        int rangeLow;
        int rangeHigh;
        int current;
        /**
         * True when no range is being stepped through, so the next call reads a fresh token; an
         * empty spec therefore has no next element.
         */
        boolean pendingRangeEnd = true;
        StringTokenizer tokens;

        public RangeIterator (String source) {
            tokens = new StringTokenizer(source, ",");
        }

        public boolean hasNext() {
            return tokens.hasMoreTokens() || !atRangeEnd();
        }

        private boolean atRangeEnd() {
            return pendingRangeEnd;
        }

        public Object next() {
            if (atRangeEnd()) {
                StringTokenizer tok = new StringTokenizer(tokens.nextToken(), "-");
                if (tok.countTokens() == 2) {
                    rangeLow = Integer.parseInt(tok.nextToken());
                    rangeHigh = Integer.parseInt(tok.nextToken());
                    // Reversed bounds are swapped, so "5-3" yields 3, 4, 5.
                    if (rangeLow > rangeHigh) {
                        int t = rangeLow; rangeLow = rangeHigh; rangeHigh = t;
                    }
                    // a range of a single value has nothing left to step through
                    pendingRangeEnd = rangeLow == rangeHigh;
                    current = rangeLow;
                    return new Integer(current);
                } else {
                    String value = tok.nextToken().toLowerCase();
                    if (value.equals("odd")) {
                        includeOdd = true;
                        // The word yields no value itself, so the call moves on to the following
                        // value, or returns null when the spec ends there; parseRanges skips
                        // nulls.
                        return hasNext() ? next() : null;
                    } else if (value.equals("even")) {
                        includeEven = true;
                        return hasNext() ? next() : null;
                    } else {
                        // Integer.parseInt throws NumberFormatException for any other text, and
                        // that reaches the constructor's caller.
                        current = Integer.parseInt(value);
                        return new Integer(current);
                    }
                }
            } else {
                // Stepping inside a range: for "3-5" the calls return 3, then 4, then 5, and
                // reaching the upper bound ends the range.
                current++;
                if (current >= rangeHigh)
                    pendingRangeEnd = true;
                return new Integer(current);
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public IntRangeList(String sourceText) {
        // Removing whitespace first makes "1, 3 - 5" tokenize like "1,3-5".
        source = sourceText.replaceAll("\\s", "");
        ranges = parseRanges(new IntRangeList.RangeIterator(source));
        text = toText();
    }

    /**
     * A plain number such as "7" is not a spec; null, "-1" and "-2" give false.
     */
    public static boolean isRangeSpec(String source) {
        if (source == null || source.equals("-1") || source.equals("-2"))
            return false;
        else
            return source.indexOf(",") > -1 ||
                   source.indexOf("-") > -1 ||
                   source.equals("odd") ||
                   source.equals("even");
    }

    /**
     * Trace for "3-5,1,2": 3 is added, 4 and 5 extend it to [3,5], 1 goes in front as a lone
     * value, and 2 extends 1 and, touching 3, merges both into [1,5].
     */
    private Vector parseRanges(IntRangeList.RangeIterator p) {
        Vector ranges = new Vector();
        if (p.hasNext()) {
            Object o = p.next();
            if (o != null) ranges.add(o);
            while (p.hasNext()) {
                o = p.next();
                if (o != null) {
                    int n = ((Integer)o).intValue();

                    // Each change to the Vector is followed by break, so this iterator is never
                    // advanced after the list was modified.
                    Iterator rangeList = ranges.iterator();
                    int count = -1;
                    while (rangeList.hasNext()) {
                        count++;
                        o = rangeList.next();
                        int i, j;
                        if (o instanceof Integer[]) {
                            i = ((Integer[])o)[0].intValue();
                            j = ((Integer[])o)[1].intValue();
                        } else {
                            i = ((Integer)o).intValue();
                            j = i;
                        }
                        // Earlier entries all end more than one below n, so n either extends this
                        // entry downward or is inserted before it.
                        if (n < i) {
                            if (n + 1 == i) {
                                ranges.set(count, new Integer[] {new Integer(n), new Integer(j)});
                            } else {
                                ranges.add(count, new Integer(n));
                            }
                            break;
                        } else if (n == i || n == j || i < n && n < j) {
                            break;
                        } else if (n > j) {
                            if (n == j + 1) {
                                // If the following entry starts at n+1, the two entries merge into
                                // one range and the following one is removed.
                                if (ranges.size() > count + 1) {
                                    Object next = ranges.get(count + 1);
                                    int m, l;
                                    if (next instanceof Integer[]) {
                                        m = ((Integer[])next)[0].intValue();
                                        l = ((Integer[])next)[1].intValue();
                                    } else {
                                        m = ((Integer)next).intValue();
                                        l = m;
                                    }
                                    if (n + 1 == m) {
                                        ranges.set(count, new Integer[] {new Integer(i), new Integer(l)});
                                        ranges.remove(count + 1);
                                    } else {
                                        ranges.set(count, new Integer[] {new Integer(i), new Integer(n)});
                                    }
                                } else {
                                    ranges.set(count, new Integer[] {new Integer(i), new Integer(n)});
                                }
                                break;
                            } else if (!rangeList.hasNext()) {
                                ranges.add(new Integer(n));
                                break;
                            }
                        }
                    }
                }
            }

        }
        return ranges;
    }

    /**
     * For input "5-3, odd,1" this gives "odd,1,3-5"; an empty spec gives "".
     */
    private String toText() {
        String text = "";
        if (includeEven) text += "even,";
        if (includeOdd) text += "odd,";
        Iterator i = ranges.iterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof Integer[])
                text += ((Integer[])o)[0] + "-" +
                        ((Integer[])o)[1] + ",";
            else
                text += o + ",";
        }
        if (!text.equals("")) text = text.substring(0, text.length() - 1);
        return text;
    }

    /**
     * Ranges are inclusive: with "3-5", contains(5) is true and contains(6) false. Java's
     * remainder keeps n's sign, so the odd test uses != 0 to cover negatives.
     */
    public boolean contains(int n) {
        if (includeEven && n % 2 == 0) return true;
        if (includeOdd  && n % 2 != 0) return true;
        Iterator i = ranges.iterator();
        while (i.hasNext()) {
            int a, b;
            Object o = i.next();
            if (o instanceof Integer[]) {
                a = ((Integer[])o)[0].intValue();
                b = ((Integer[])o)[1].intValue();
            } else {
                a = ((Integer)o).intValue();
                b = a;
            }
            if (n == a || n == b || a < n && n < b) return true;
        }
        return false;
    }

    /**
     * Iterates the canonical text, so values come out sorted and merged.
     */
    public RangeIterator iterator() {
        return new RangeIterator(text);
    }

    public String toString() {
        return text;
    }
}

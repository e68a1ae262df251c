package app.util;

public class Cardinality {
    /** How many values an answer may hold: "n", "min..max" or "min..*"; none means any number. */
    private int minOccurs = 0;
    private int maxOccurs = Integer.MAX_VALUE;

    public Cardinality(String spec, boolean strict) {
        if (spec != null && spec.trim().length() > 0) {
            int dots = spec.indexOf("..");
            if (dots < 0) {
                minOccurs = maxOccurs = Integer.parseInt(spec.trim());
            } else {
                minOccurs = Integer.parseInt(spec.substring(0, dots).trim());
                String max = spec.substring(dots + 2).trim();
                maxOccurs = "*".equals(max) ? Integer.MAX_VALUE : Integer.parseInt(max);
            }
        }
    }

    public boolean isExactlyOne() { return minOccurs == 1 && maxOccurs == 1; }

    /** A fixed count above one, such as "3". */
    public boolean isFixedMultiple() { return minOccurs == maxOccurs && minOccurs > 1; }

    public int getMinOccurs() { return minOccurs; }

    public int getMaxOccurs() { return maxOccurs; }
}

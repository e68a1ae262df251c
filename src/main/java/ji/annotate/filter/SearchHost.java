package ji.annotate.filter;

import java.util.StringTokenizer;

import app.annotate.AnnotationUtil;

/** The filter of annotation types a document allows. */
public class SearchHost {

    /**
     * True when the type is in the comma separated list of allowed type names, or the list is
     * empty. A burnable type is refused while burning is off.
     */
    public static boolean accepts(int type, String burnable, boolean burnEnabled, String allowedTypes) {
        if ("true".equalsIgnoreCase(burnable) && !burnEnabled) {
            return false;
        }
        if (allowedTypes == null || allowedTypes.trim().length() == 0) {
            return true;
        }
        String name = AnnotationUtil.getTypeName(type, null);
        for (StringTokenizer st = new StringTokenizer(allowedTypes, ","); st.hasMoreTokens();) {
            if (st.nextToken().trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}

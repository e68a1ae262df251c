package html.filter;

/** Filters that can save the open document in another format. */
public interface ConvertibleFilter {
    boolean isConvertible();
    void convertTo(String file, int mode, String type, boolean annotate) throws java.io.IOException;
}

package app.annotate;

/** The target of an annotation hyperlink: a page, a URL, a document or none. */
public class LinkTarget {
}

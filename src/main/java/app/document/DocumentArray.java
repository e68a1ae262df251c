package app.document;

import app.util.OrderedProperties;

/**
 * The list of documents an applet page opens one at a time (the "doc" and "docRef" parameters):
 * the path of each, its reference, the parameters read for it, and which one is selected.
 */
public class DocumentArray {

    private String[] paths;
    private String[] refs;
    private OrderedProperties[] items;
    private int index = 0;
    private int pageWidth = 0;
    private int pageHeight = 0;
    private boolean pageColorReset = false;

    /** A list from document paths and their references; either may be null. */
    public DocumentArray(String[] docs, String[] docRefs) {
        int n = Math.max(docs == null ? 0 : docs.length, docRefs == null ? 0 : docRefs.length);
        paths = new String[n];
        refs = new String[n];
        for (int i = 0; i < n; i++) {
            paths[i] = docs != null && i < docs.length ? docs[i] : null;
            refs[i] = docRefs != null && i < docRefs.length ? docRefs[i] : paths[i];
        }
        items = new OrderedProperties[n];
    }

    /** An empty list of count documents, set one by one with setDocument. */
    public DocumentArray(int count, int selected) {
        this(new String[Math.max(count, 0)], null);
        index = selected;
    }

    public int size() { return paths.length; }
    public boolean isMultiDoc() { return paths.length > 1; }
    public int getIndex() { return index; }

    /** Selects document i; -1 selects none. */
    public void select(int i) { index = i; }

    /** True when document i is defined. */
    public boolean hasIndex(int i) { return i >= 0 && i < paths.length && (paths[i] != null || refs[i] != null); }

    public void setDocument(int i, String path) {
        paths[i] = path;
        if (refs[i] == null) refs[i] = path;
        items[i] = null;
    }

    public String getPath(int i) { return paths[i]; }
    public String getReference(int i) { return refs[i]; }
    public String[] getRefs() { return refs; }
    public String[] getDocumentNames() { return paths.clone(); }
    public Object[] toArray() { return (Object[]) paths.clone(); }

    /** The name of the selected document. */
    public String getName() { return index >= 0 && index < paths.length ? paths[index] : null; }

    /** The first document that is not defined, as "n" (1-based), or null when all are. */
    public String getUndefinedDocument() {
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] == null) return String.valueOf(i + 1);
        }
        return null;
    }

    public OrderedProperties getItem(int i) { return items[i]; }
    public void setItem(int i, OrderedProperties p) { items[i] = p; }

    public int getPageWidth() { return pageWidth; }
    public int getPageHeight() { return pageHeight; }
    public boolean isPageColorReset() { return pageColorReset; }

    /** Forgets the parameters read for the documents. */
    public void release() {
        for (int i = 0; i < items.length; i++) items[i] = null;
    }

    public void dispose() {
        release();
        index = -1;
    }
}

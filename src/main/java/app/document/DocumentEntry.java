package app.document;

/** An entry of the document tree: a document's label, path, default name and source name. */
public class DocumentEntry {

    public String label;
    public String path;
    public String defaultName;
    private final String sourceName;

    public DocumentEntry(String label, String path, String defaultName, String sourceName) {
        this.label = label;
        this.path = path;
        this.defaultName = defaultName;
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }
}

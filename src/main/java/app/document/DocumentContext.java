package app.document;

/** The viewer instance a data source belongs to (DataSource.init). */
public class DocumentContext {

    private final String instanceName;

    public DocumentContext(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String toString() {
        return instanceName;
    }
}

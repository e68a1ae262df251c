package app.annotate;

/**
 * The annotation model used when the server keeps what it was sent before: it writes only the
 * annotations changed since they were last saved.
 */
public class CachedAnnotationModel extends DefaultAnnotationModel {

    public CachedAnnotationModel(String documentKey, AnnotationHost host, int annotations) {
        super(host, documentKey);
    }

    public int getType() {
        return 1;
    }

    protected boolean includes(Annotation a) {
        return a.isModified();
    }
}

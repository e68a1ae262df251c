package app.annotate;

/**
 * The annotation model used when the server keeps what it was sent before: it writes all but the
 * deleted annotations, as the default model, so what it sends replaces what the server kept.
 */
public class CachedAnnotationModel extends DefaultAnnotationModel {

    public CachedAnnotationModel(String documentKey, AnnotationHost host, int annotations) {
        super(host, documentKey);
    }

    public int getType() {
        return 1;
    }

    protected boolean includes(Annotation a) {
        return super.includes(a);
    }
}

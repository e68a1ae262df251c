package app.annotate;

/** A helper working on annotations in the background; the editor is busy while one is active. */
public class AnnotationHelper {
    private Thread worker = null;

    public boolean isActive() {
        return worker != null && worker.isAlive();
    }
}

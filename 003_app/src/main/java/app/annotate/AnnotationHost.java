package app.annotate;

/** What the annotation code asks of the document panel it works on. */
public interface AnnotationHost {
    /** True while the panel takes no input (AppUtil.loadText shows no message then). */
    boolean isDisabled();

    /** The component messages are shown over. */
    Object getComponent();
}

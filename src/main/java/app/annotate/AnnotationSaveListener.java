package app.annotate;

import app.document.DocumentPanel;

/** The annotation model: how annotations are written for a file or the save server. */
public interface AnnotationSaveListener {

    /** 0 for the model that writes every annotation, 1 for the one that writes only changes. */
    int getType();

    /** The file format: 0 "ini". */
    int getFormat();

    byte[] encode(AnnotationList list, DocumentPanel panel, boolean annotOnly, boolean[] lockFlags, String encoding,
            boolean saveBlank, boolean checkOwner, boolean[] saveFlags, boolean selectedOnly, ResourceListener listener)
            throws Exception;

    /** The annotations were saved to the server. */
    void onSaved(AnnotationList list, int version, boolean useCaches, String documentKey);

    void close();
}

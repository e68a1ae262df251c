package app.annotate;

import java.io.InputStream;

/** Data sent with the annotations to a burn server, opened as a stream. */
public interface ExportSource {
    InputStream openStream();

    boolean isValid();

    boolean isCompressed();

    void release();

    boolean isFlattened();
}

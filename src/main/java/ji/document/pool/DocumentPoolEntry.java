/*
 * Serves as a pool request keyed by source; it builds a DocumentPanel named after the source with
 * an "-images" suffix and tied to the context panel, and release drops the applet, context, data
 * source and logger references.
 */
package ji.document.pool;

import java.applet.Applet;

import app.document.DocumentPanel;
import app.io.DataSource;
import ji.pool.KeyFactory;

/**
 * A request for a hidden document panel that decodes the images embedded in the document of the
 * panel given; requests of the same source share their panels.
 */
public class DocumentPoolEntry implements KeyFactory
{
    private Applet applet;
    private final Object options;
    private final Object defaults;
    private DataSource dataSource;
    private final String source;
    private DocumentPanel context;
    private Object logger;

    public DocumentPoolEntry(Applet applet, Object owner, Object options, Object defaults, DataSource dataSource,
                             String source, DocumentPanel context, boolean hidden, Object logger,
                             boolean screenshot, boolean pooled)
    {
        this.applet = applet;
        this.options = options;
        this.defaults = defaults;
        this.dataSource = dataSource;
        this.source = source;
        this.context = context;
        this.logger = logger;
    }

    public Object getKey()
    {
        // The key is built from the source alone, so entries for the same source share one pooled
        // panel; for example, source "a.pdf" gives the key "images:a.pdf".
        return "images:" + source;
    }

    public Object createObject() throws Exception
    {
        return new DocumentPanel(false, applet, applet, null, null, context, null, source + "-images", true, false);
    }

    public void release()
    {
        // After release, createObject would pass a null applet and context to a new panel, so call
        // release only once the entry is done with.
        applet = null;
        context = null;
        dataSource = null;
        logger = null;
    }
}

package app.filter.email;

/**
 * An editor kit a message is laid out with: it builds the header table and tells the page size.
 */
public interface PageableEditorKit {

    /** The HTML table of the message headers. */
    String createHeader(EmailSource source, boolean includeAttachments) throws Exception;

    int getPageWidth(int pageIndex);

    int getPageHeight(int pageIndex);

    /** True when the content is one page as high as the pane (no page layout). */
    boolean usesDefaultHeight();

    /** Drops the views the kit made. */
    void release();
}

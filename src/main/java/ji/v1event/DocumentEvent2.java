/*
 * Carries a document-panel notification made of an event type code, a page count and a page
 * number, where -1 means not set. toString maps the known type codes 10, 11, 12 and 99 to their
 * names. getPageCount falls back to asking the source DocumentPanel when no count was given.
 */
package ji.v1event;

import java.util.EventObject;

import app.document.DocumentPanel;

public class DocumentEvent2 extends EventObject {

    public String toString() {
        String s = "jiDocumentEvent(";
        String name;
        switch (eventType) {
        case 10:
            name = s + "PAGE_COUNT_CHANGED";
            break;

        case 12:
            name = s + "PAGE_CONTENT_UPDATED";
            break;

        case 99:
            name = s + "DOCUMENT_CLOSING";
            break;

        case 11:
            name = s + "PAGE_COUNT_LAST_PAGE";
            break;

        default:
            name = s + "UNKNOWN";
            break;
        }
        return name + ")";
    }

    /**
     * Passing -1 as pageCount makes getPageCount query the source at call time instead of
     * returning a stored value.
     */
    public DocumentEvent2(Object source, int eventType, int pageCount,
            int pageNumber) {
        super(source);
        this.eventType = 0;
        pendingFlag = false;
        this.pageCount = -1;
        this.pageNumber = -1;
        this.eventType = eventType;
        this.pageCount = pageCount;
        this.pageNumber = pageNumber;
    }

    public int getEventType() {
        return eventType;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageCount() {
        // -1 means unknown here: ask the document panel that fired the event
        if (pageCount == -1) {
            // When the count is unknown and the source is not a DocumentPanel, -1 is returned.
            if (source instanceof DocumentPanel)
                return ((DocumentPanel) source).getDocumentPageCount();
            else
                return -1;
        }
        return pageCount;
    }

    private int eventType = 0;
    private boolean pendingFlag = false;
    private int pageCount = -1;
    private int pageNumber = -1;
}

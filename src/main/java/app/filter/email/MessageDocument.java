package app.filter.email;

/**
 * A laid-out message document the header table is put in front of.
 */
public interface MessageDocument {

    /** Inserts HTML at the start of the body. */
    void insertHtml(String html) throws Exception;
}

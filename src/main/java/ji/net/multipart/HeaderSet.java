// created for mail.filter.email.eml.EmlMessage; owner: SERVER
package ji.net.multipart;

import java.util.Iterator;

/**
 * A set of message headers looked up by name, without regard to case.
 */
public interface HeaderSet {

    /** The header of that name, or null. */
    Header get(String name);

    /** The names of the headers, in the order they were added. */
    Iterator names();

    /** Adds a header; one of the same name is replaced. */
    void add(Header header);

    /** The whole value of the header of that name, or null. */
    String getHeader(String name);

    boolean hasHeader(String name);

    /** True when the header of that name has the parameter, e.g. the name of a form part. */
    boolean hasHeaderValue(String name, String param);
}

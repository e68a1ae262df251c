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
}

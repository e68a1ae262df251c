// created for mail.filter.email.eml.MimePart; owner: SERVER
package ji.net.multipart;

/**
 * Tests a set of headers.
 */
public interface HeaderMatcher {

    boolean matches(HeaderSet headers);
}

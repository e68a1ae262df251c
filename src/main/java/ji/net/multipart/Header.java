// created for mail.filter.email.eml.MimePart; owner: SERVER
package ji.net.multipart;

/**
 * One message header: its name, its value up to the first ';' and the parameters after it.
 */
public interface Header {

    String getName();

    /** The value before the parameters, e.g. "text/html" of "text/html; charset=utf-8". */
    String getValue();

    /** The whole value, parameters included. */
    String getFullValue();

    /** The value of a parameter, without quotes; null when it is not there. */
    String getParam(String name);

    /** True when the value (before the parameters) is the flag, e.g. "inline". */
    boolean hasFlag(String flag);

    /** Sets a parameter, quoted: replaces one of the same name, else adds it. */
    void setParam(String name, String value);
}

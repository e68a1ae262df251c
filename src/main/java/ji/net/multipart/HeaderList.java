// created for mail.filter.email.eml.MimePart; owner: SERVER
package ji.net.multipart;

import java.util.Iterator;
import java.util.Vector;

import ji.logging.jiLogger;

/**
 * The headers of one message part, in the order read. Names are matched without regard to case;
 * adding a header replaces one of the same name.
 */
public class HeaderList implements HeaderSet {

    private Vector headers = new Vector();
    private jiLogger log;

    public HeaderList(jiLogger log) {
        this.log = log;
    }

    public void add(Header h) {
        for (int i = 0; i < headers.size(); i++) {
            if (((Header) headers.elementAt(i)).getName().equalsIgnoreCase(h.getName())) {
                headers.setElementAt(h, i);
                return;
            }
        }
        headers.addElement(h);
    }

    public Header get(String name) {
        for (int i = 0; i < headers.size(); i++) {
            Header h = (Header) headers.elementAt(i);
            if (h.getName().equalsIgnoreCase(name)) return h;
        }
        return null;
    }

    public boolean hasHeader(String name) {
        return get(name) != null;
    }

    /** The whole value of the header, or null. */
    public String valueOf(String name) {
        Header h = get(name);
        return h == null ? null : h.getFullValue();
    }

    public String getHeader(String name) {
        return valueOf(name);
    }

    public boolean hasHeaderValue(String name, String param) {
        return getParamValue(name, param) != null;
    }

    /** A parameter of a header, e.g. the name of "Content-Type"; null when either is missing. */
    public String getParamValue(String name, String param) {
        Header h = get(name);
        return h == null ? null : h.getParam(param);
    }

    /** True when the Content-Disposition says "attachment". */
    public boolean isAttachment() {
        Header h = get("Content-Disposition");
        return h != null && h.hasFlag("attachment");
    }

    public boolean isEmpty() {
        return headers.isEmpty();
    }

    public Iterator names() {
        Vector n = new Vector();
        for (int i = 0; i < headers.size(); i++) n.addElement(((Header) headers.elementAt(i)).getName());
        return n.iterator();
    }

    public void release() {
        headers.removeAllElements();
    }
}

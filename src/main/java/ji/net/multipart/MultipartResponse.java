/*
 * Extends the form writer to answer a servlet request: serve sends status 200, copies every
 * top-level header, then writes the multipart body, which closes the output stream. Client type
 * and key pick the JSP page from a forwarding table. The parts already added can be read back by
 * name, as text or as labelled data. Subclasses replace writePart and serve to collect values
 * elsewhere.
 */
package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.parser.xml.tag.jiMessageNode;
import app.util.LabelledData;
import app.util.LabelledDataMap;
import app.util.Message;
import app.util.OrderedProperties;

import valritor.logging.jiLogManager;

/**
 * A multipart writer that can write itself out to a servlet response.
 */
public class MultipartResponse extends MultipartWriter {
    protected HttpServletResponse response;
    protected String clientType;
    protected String jspPage;
    protected String key;

    public MultipartResponse(String name, DataSource source, jiLogger logger,
            HttpServletResponse response) {
        // No completion listener is passed, so close notifies no one.
        super(name, source, logger, null);
        this.response = response;
        clientType = null;
        key = null;
    }
    
    public void markServiced(String qname) {
        // Lands in the top-level headers that serve copies to the servlet response.
        addHeader("X-Op-Serviced", qname);
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public void setClientType(String type) {
        this.clientType = type;
        try {
            // A null type clears the field but adds no part; a write failure is only logged.
            if (type != null) {
                addTextPart("clienttype", type);
            }
        }
        catch (IOException ex) {
            jiLogManager.handleException(logName, ex);
        }
    }
    
    public void buildJspPage(OrderedProperties forwarding) {
        if ((clientType != null) && (key != null)) {
            // Call after setKey and setClientType; if either is null, jspPage stays unchanged.
            // Example: key login mapped to pages/login, with client type web, gives
            // pages/login_web.jsp.
            jspPage = forwarding.getProperty(key) + "_" + clientType + ".jsp";
        }
    }
    
    /**
     * Write the headers and the form to the servlet response.
     * @return An error message if we couldn't service the request
     */
    public Message serve() {
        jiMessageNode errorMessage = null;
        OutputStream stream;
        try {
            // Status and headers go out before the body stream is obtained, since the response may
            // commit once the body is written.
            response.setStatus(HttpServletResponse.SC_OK);
            Enumeration names = headers.getHeaderNames();
            String name = null;
            while (names.hasMoreElements()) {
                name = (String) names.nextElement();
                response.addHeader(name, headers.getHeaderValues(name));
            }
            stream = response.getOutputStream();
            writeBody(stream);
        }
        catch (IOException ex) {
            jiLogManager.handleException(logName, ex);
            // Callers tell failure apart by a non-null result; success returns null.
            errorMessage = new jiMessageNode();
        }
        return errorMessage;
    }
    
    /** The parts of that form name; null when there are none. */
    public Part[] getParts(String name) {
        ArrayList found = new ArrayList();
        // Scans all parts in insertion order; name must not be null.
        for (Iterator it = parts.iterator(); it.hasNext(); ) {
            PartEntry part = (PartEntry) it.next();
            if (name.equals(part.getName())) {
                found.add(part);
            }
        }
        return found.isEmpty() ? null : (Part[]) found.toArray(new Part[found.size()]);
    }

    /** The text of the parts of that form name, in order; empty when there are none. */
    public String[] getValues(String name) throws IOException {
        Part[] named = getParts(name);
        // Example: two parts named op give their two texts in the order added; no match gives an
        // empty array.
        String[] values = new String[named == null ? 0 : named.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = named[i].getContent();
        }
        return values;
    }

    /**
     * The parts as labelled data by form name, with the translation and label headers addPart
     * writes (X-Trans-Code-Val, X-Trans-Code, X-Trans-Key, X-Data-Label).
     */
    public LabelledDataMap getPropertyMap() throws IOException {
        LabelledDataMap map = new LabelledDataMap();
        for (Iterator it = parts.iterator(); it.hasNext(); ) {
            PartEntry part = (PartEntry) it.next();
            HeaderSet h = part.getHeaders();
            map.put(part.getName(), new LabelledData(part.getName(), part.getContent(),
                    toCode(h.getHeader("X-Trans-Code-Val")), toCode(h.getHeader("X-Trans-Code")),
                    h.getHeader("X-Trans-Key"), h.getHeader("X-Data-Label")));
        }
        return map;
    }

    private static int toCode(String value) {
        // -1 matches writePart, which omits a code header for -1, so a missing header reads back
        // as -1. A value such as " 42" gives 42, and non-numeric text throws
        // NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    public void writeError(Message msg, String locale) {
        try {
            addTextPart("errormessage", msg.getMessageWithLanguage(locale));
        }
        catch (IOException ex) {
            jiLogManager.handleException(logName, ex);
        }
    }
}

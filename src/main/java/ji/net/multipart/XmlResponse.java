/*
 * Replaces the multipart form with a small XML document. Values are collected by name in a map,
 * and writeBody emits one data element per entry inside a response root, with names and values
 * escaped for attributes.
 */
package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.server.util.ParameterMap;

/**
 * A response that writes its form values out as a simple XML document.
 */
public class XmlResponse extends MultipartResponse {
    private ParameterMap dataMap;
    
    public XmlResponse(String instance, jiLogger logger,
            HttpServletResponse response) {
        super(instance, (DataSource) null, logger, response);
        dataMap = new ParameterMap();
    }
    
    protected void setContentHeader() {
        // Called from the writer's constructor before dataMap is assigned, so it must touch only
        // inherited headers; no boundary parameter is needed.
        headers.setHeader("Content-Type", "text/xml");
    }
    
    protected void writePart(String name, String val, String key,
            int transCode, int transCodeVal, String label) throws IOException {
        // Only name and value are kept, and no buffer is taken from the data source, which is null
        // here.
        dataMap.put(name, val);
    }

    public void writeBody(OutputStream stream) throws IOException {
        String key = null;
        Iterator keys = dataMap.keys();
        // UTF-8 here matches the encoding the XML declaration announces.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
        writer.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        writer.println("<response>");
        while (keys.hasNext()) {
            key = (String) keys.next();
            writer.print("<data name=\"");
            writer.print(escapeXml(String.valueOf(key)));
            writer.print("\" value=\"");
            // String.valueOf turns a null value into the text null, giving value="null".
            writer.print(escapeXml(String.valueOf(dataMap.get(key))));
            writer.println("\" />");
        }
        writer.println("</response>");
        writer.flush();
        // Closing the writer also closes the servlet output stream.
        writer.close();
    }

    /**
     * Escape the characters that may not appear as-is in an XML attribute.
     */
    private static String escapeXml(String text) {
        // Example: a "b" & c becomes a &quot;b&quot; &amp; c; single quotes pass through because
        // the attributes are double-quoted.
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
            case '&':
                out.append("&amp;");
                break;
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '"':
                out.append("&quot;");
                break;
            default:
                out.append(ch);
            }
        }
        return out.toString();
    }
}

package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.parser.xml.tag.jiMessageNode;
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
        // No completion listener is passed, so close() on this response notifies no one.
        super(name, source, logger, null);
        this.response = response;
        clientType = null;
        key = null;
    }
    
    public void markServiced(String qname) {
        addHeader("X-Op-Serviced", qname);
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public void setClientType(String type) {
        this.clientType = type;
        try {
            if (type != null) {
                // A null type is stored but adds no form part. An IOException from adding the part
                // is logged, not thrown.
                addTextPart("clienttype", type);
            }
        }
        catch (IOException ex) {
            jiLogManager.handleException(logger, ex);
        }
    }
    
    public void buildJspPage(OrderedProperties forwarding) {
        // Both setKey and setClientType must be called first, or jspPage keeps its old value (null
        // on a new instance). Example: key "login" mapped to "auth/login" with client type "web"
        // gives "auth/login_web.jsp".
        if ((clientType != null) && (key != null)) {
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
            // Status and headers are set before getOutputStream and the body write, so they go out
            // ahead of the body.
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
            jiLogManager.handleException(logger, ex);
            // Any IOException returns a non-null message. Null means the whole body was written.
            errorMessage = new jiMessageNode();
        }
        return errorMessage;
    }
    
    public void writeError(Message msg, String locale) {
        try {
            addTextPart("errormessage", msg.getMessageWithLanguage(locale));
        }
        catch (IOException ex) {
            jiLogManager.handleException(logger, ex);
        }
    }
}

/*
 * Collects form values in a map instead of buffering parts; serve stores the map as a request
 * attribute named by key and forwards to the JSP page from buildJspPage, with errors gathered
 * under the errorMessages attribute.
 */
package ji.net.multipart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.server.util.ParameterMap;
import app.util.LocalizedMessage;
import app.util.Message;

import valritor.logging.jiLogManager;

/**
 * A multipart response that collects its form values and forwards them to a
 * JSP page.
 */
public class ForwardingResponse extends MultipartResponse {
    private HttpServletRequest request;
    private ParameterMap formValues;
    private List errors;
    
    public ForwardingResponse(String instance, jiLogger logger,
            HttpServletRequest request,
            HttpServletResponse response) {
        super(instance, (DataSource) null, logger, response);
        this.request = request;
        formValues = new ParameterMap();
    }
    
    protected void writePart(String name, String value, String key,
            int transCode, int transCodeVal, String label) throws IOException {
        // No buffer is requested from the data source, which is null here; key, translation codes
        // and label are dropped.
        formValues.put(name, value);
    }

    public Message serve() {
        LocalizedMessage errorMessage = null;
        try {
            // setKey and buildJspPage must have run first, or key and jspPage are still null.
            request.setAttribute(key, formValues);
            RequestDispatcher rd = request.getRequestDispatcher(jspPage);
            rd.forward(request, response);
        }
        catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
            // Any failure is logged and returned as message 1755 with the exception text; success
            // returns null.
            errorMessage = new LocalizedMessage(logName, 1755,
                    new String[] { ex.getMessage() });
        }
        return errorMessage;
    }
    
    public void writeError(Message msg, String locale) {
        if (errors == null) {
            // The list is created and registered once, and later messages join the same list. The
            // locale is unused.
            errors = new ArrayList();
            request.setAttribute("errorMessages", errors);
        }
        errors.add(msg);
    }
}

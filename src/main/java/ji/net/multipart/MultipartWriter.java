package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import app.http.HttpHeaders;
import app.util.LabelledData;
import ji.logging.jiLogger;

/**
 * Builds a multipart form from simple values and writes it out to a stream.
 */
public class MultipartWriter extends MultipartBase {
    protected URL targetUrl;
    private byte[] boundaryBytes;
    protected ArrayList parts;
    protected CompletionListener completionHandler;
    protected int sizeLimit;
    
    /**
     * Construct a form backed by a data source.
     */
    public MultipartWriter(String instance, DataSource data, jiLogger logger,
            CompletionListener completionHandler) {
        super(instance, data, new HttpHeaders(), logger);
        initialize(null, completionHandler);
    }
    
    public MultipartWriter(String instance, URL url, File dir, jiLogger logger,
            CompletionListener completionHandler) {
        super(instance, dir, new HttpHeaders(), logger);
        initialize(url, completionHandler);
    }
    
    /**
     * Initialize the writer.
     * 
     * @param url Where to write the data to
     * @param completion Delegate to call when complete
     */
    private void initialize(URL url, CompletionListener completion) {
        targetUrl = url;
        parts = new ArrayList();
        completionHandler = completion;
        // This is called during construction, before any subclass fields are assigned, so
        // overrides may only use inherited state.
        setContentHeader();
        // Stays -1 until setSizeLimit is called.
        sizeLimit = -1;
    }
    
    protected void setContentHeader() {
        String[][] params = 
            new String[][] { new String[] {"boundary", generateBoundary() } };
        headers.setHeaderWithParams("Content-Type", "multipart/form-data", params);
    }
    
    public void setSizeLimit(int nlimit) {
        sizeLimit = nlimit;
    }
    
    /**
     * Add the operation name to the form.
     * 
     * @param cls the name of the transaction class
     * @param op the name of the API method for our operation
     */
    public void addOperation(String cls, String op) throws IOException {
        addTextPart("op", cls + "." + op);
    }
    
    /**
     * Add a top-level header to the form.
     * 
     * @param name the name of the header
     * @param value the value of the header
     */
    public void addHeader(String name, String value) {
        headers.setHeader(name, value);
    }
    
    /**
     * Write the form to a stream.
     * 
     * @param stream the stream to write to
     */
    protected void writeBody(OutputStream stream) throws IOException {
        // This follows multipart framing: a delimiter line comes before each part, and the last
        // delimiter gets trailing dashes to close the body. The stream is closed afterwards, so
        // callers cannot append to it.
        Part part = null;
        for (Iterator it = parts.iterator(); it.hasNext(); ) {
            part = (Part) it.next();
            stream.write(boundaryBytes);
            stream.write(Part.NEWLINE);
            part.writeTo(stream, logName);
        }
        stream.write(boundaryBytes);
        stream.write(Part.DASHES);
        stream.write(Part.NEWLINE);
        stream.flush();
        stream.close();
    }
    
    /**
     * Hook for subclasses to adjust the connection.
     * @param connection The connection
     */
    protected void onConnection(URLConnection connection) {//nop
    }
    
    /**
     * Generate a boundary from the current time for separating the parts of
     * the form.
     * 
     * @return the boundary as a string, to save for the current form
     */
    protected String generateBoundary() {
        // The boundary is built from the current time in hex. Example: 1700000000000 ms gives
        // "--_NextPart_001_18bcfe56800", and the body delimiter adds another "--" in front.
        String boundaryString = 
            "--" + "_NextPart_001_" + Long.toHexString((new Date()).getTime());
        try {
            byte[] boundary = ("--" + boundaryString).getBytes("UTF-8");
            boundaryBytes = boundary;
        }
        catch (UnsupportedEncodingException ex) {
            // The Java platform must support UTF-8, so this platform-charset fallback is not
            // expected to run.
            byte[] boundary = ("--" + boundaryString).getBytes();
            boundaryBytes = boundary;
        }
                
        return boundaryString;
    }
    
    /**
     * Add a boolean to the form.
     * 
     * @param name the name of the attribute
     * @param val the attribute value
     * @param transCode the translation code
     * @param translate if true, translate the attribute value
     */
    public void addFlagPart(String name, boolean val, int transCode,
            boolean translate) throws IOException {
        if (translate) {
            // A translated flag carries value id 1453 for true and 1454 for false.
            int cval = val
                ? 1453
                : 1454;
            addFlagPart(name, val, transCode, cval);
        }
        else {
            // -1 means no value translation, so writePart leaves out X-Trans-Code-Val.
            addFlagPart(name, val, transCode, -1);
        }
    }
 
    /**
     * Add a boolean to the form.
     * 
     * @param name the name of the attribute
     * @param val the attribute value
     * @param transCode the translation code
     * @param transCodeVal if not -1, translate the boolean by this valued ID
     */
    public void addFlagPart(String name, boolean val, int transCode, int transCodeVal)
            throws IOException {
        String strval = val ? "true" : "false";
        writePart(name, strval, null, transCode, transCodeVal, null);
    }
        
    /**
     * Add plain text text to the form without translating.
     * 
     * @param name the name of the attribute
     * @param val the attribute value
     */
    public void addTextPart(String name, String val) throws IOException {
        writePart(name, val, null, -1, -1, null);
    }
        
    /**
     * Add plain text text to the form with translation.
     * 
     * @param name the name of the attribute
     * @param val the attribute value
     * @param transCode if not -1, translate the string by this valued ID
     */
    public void addTextPart(String name, String val, int transCode)
            throws IOException {
        writePart(name, val, null, transCode, -1, null);
    }
    
    /**
     * Add naming and translation information for a labelled datum.
     */
    public void addPart(LabelledData labelledData) throws IOException {
        writePart(labelledData.getDataName(), labelledData.getDataItem(),
            labelledData.getTranslationKey(),
            labelledData.getTranslationCode(),
            labelledData.getTranslationType(),
            labelledData.getDisplayText());
    }
    
    /**
     * Get a buffer and populate it with the value.
     * 
     * @param name the attribute name
     * @param val the attribute value as a string
     * @param key if != null, translate the string value using the given key
     * @param transCode if translating, use the named translation code
     * @param transCodeVal if translating by value, use the translation value
     */
    protected void writePart(String name, String val, String key,
            int transCode, int transCodeVal, String label) throws IOException {
        // Each optional header is added only when its argument is set: a non-null key or label, or
        // a code other than -1.
        HeaderSet headers = new HeaderList(logger);
        PartEntry part = new PartEntry(headers, logName);
        Header formData = new SimpleHeader("Content-Disposition", "form-data");
        formData.setParam("name", name);
        headers.add(formData);
        if (key != null) {
            headers.add(new SimpleHeader("X-Trans-Key", key));
        }
        if (transCode != -1) {
            headers.add(new SimpleHeader("X-Trans-Code",
               Integer.toString(transCode)));
        }
        if (transCodeVal != -1) {
            headers.add(new SimpleHeader("X-Trans-Code-Val",
               Integer.toString(transCodeVal)));
        }
        if (label != null) {
            headers.add(new SimpleHeader("X-Data-Label", label));
        }
        // ForwardingResponse and XmlResponse are built with a null DataSource. They override
        // writePart, so this call is never reached for them.
        PartBuffer buffer = dataSource.createBuffer(part, null);
        part.setBuffer(buffer);
        // A null value gives a part with an empty body. Values are always encoded as UTF-8.
        if (val != null) {
            buffer.write(val.getBytes("UTF-8"));
        }
        parts.add(part);
    }
    
    /**
     * Add a file part to the form.
     * 
     * @param name the name used for the file attribute
     * @param filename the name used for the file
     * @param backing where to find the data for the file
     * @param contentType the content type of the part
     * @param size the size of the data backing the file
     */
    public void addFilePart(String name, String filename, PartBuffer backing,
            String contentType, long size) {
        // The backing buffer is attached as given. size is only sent as a Content-Type parameter,
        // and nothing here checks it against the buffer.
        HeaderSet headers = new HeaderList(logger);
        Header formData = new SimpleHeader("Content-Disposition", "form-data");
        formData.setParam("name", name);
        headers.add(formData);
        Header fileData = new SimpleHeader("Content-Type", contentType);
        fileData.setParam("filename", filename);
        fileData.setParam("size", "" + size);
        headers.add(fileData);
        PartEntry part = new PartEntry(headers, logName);
        part.setBuffer(backing);
        parts.add(part);
    }
    
    /**
     * Add an existing part to the form under a new name.
     */
    public void addExistingPart(String name, Part existing) {
        HeaderSet headers = new HeaderList(logger);
        Header formData = new SimpleHeader("Content-Disposition", "form-data");
        formData.setParam("name", name);
        headers.add(formData);
        // Only the filename parameter and the Content-Type header carry over. The new part uses
        // the buffer object returned by the existing part.
        HeaderSet oldHeaders = existing.getHeaders();
        Header oldDisp = oldHeaders.get("Content-Disposition");
        if (oldDisp != null) {
            String oldFilename = oldDisp.getParam("filename");
            if (oldFilename != null) {
                formData.setParam("filename", oldFilename);
            }
        }
        Header contentType = oldHeaders.get("Content-Type");
        if (contentType != null) {
            headers.add(contentType);
        }
        PartEntry part = new PartEntry(headers, logName);
        part.setBuffer(existing.getBuffer());
        parts.add(part);
    }
    
    public void close() {
        // The base class closes first, so the listener runs only after that close.
        super.close();
        if (completionHandler != null) {
            completionHandler.onComplete();
        }
    }
}

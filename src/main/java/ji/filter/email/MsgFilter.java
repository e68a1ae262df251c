/*
 * Identifies and loads Outlook message files for the email filter framework. The filter accepts
 * only the "application/vnd.ms-outlook" MIME type. filterDocument parses the input as a
 * MsgMessage, keeps it in the inherited content field and grades it by the message's class id. It
 * records the grade in the inherited errorMode field as well as returning it. createSource builds
 * a MsgMessage from the context's source and this filter's config; the other methods return fixed
 * names, versions and display strings.
 */
package ji.filter.email;

import app.filter.email.EmailFilter2;
import app.filter.email.EmailSource;
import lorvarix.filter.email.msg.MsgMessage;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import html.filter.FilterContext;
import html.filter.FilterFactory;
import app.io.DocumentSource;
import app.util.Platform;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

public class MsgFilter extends EmailFilter2 {

    /**
     * Creates a new MsgFilter object.
     */
    public MsgFilter() {
        super("MS Outlook");
    }

    public boolean accepts(String mimeType, DocumentPanel dp) {
        // Exact, case-sensitive match; a null mimeType yields false.
        return !(!"application/vnd.ms-outlook".equals(mimeType));
    }

    public int filterDocument(
        DocumentSource ds, String ct, String appletType, DocumentPanel dp,
        boolean additionalData, String additionalData2, String fileName,
        ActivationListener cv, boolean debug) {
        // errorMode is reset first so a grade from an earlier probe cannot carry over; it stays 0
        // if parsing throws or the class id matches neither constant.
        errorMode = 0;

        try {
            MsgMessage msg = new MsgMessage(ds, config);
            content = msg;

            // The first class id gives 4 when validateSource accepts the panel and 1 when it does
            // not; the second gives 2 with no panel check.
            if ("0B0D0200-0000-0000-C000-000000000046".equals(
                        msg.getClassId())) {
                errorMode = (validateSource(dp)) ? 4
                                                 : 1;
            } else if ("00000000-0000-0000-0000-000000000000".equals(
                        msg.getClassId())) {
                errorMode = 2;
            }
        } catch (Exception ex) {
            // Unlike EmlFilter, a parse failure is only written out when filter tracing is on, and
            // the result stays 0.
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
                jiLogManager.logText(
                    config,
                    new StringBuffer().append(
                                              "Invalid MSG file: ")
                                          .append(ex.getMessage())
                                          .toString());
            }
        }

        return errorMode;
    }

    protected EmailSource createSource(FilterContext context)
        throws Exception {
        // Only the context's source is used; panel, callback, handler and location are ignored
        // here.
        return new MsgMessage(context.source, config);
    }

    public String getFilterName() {
        return "jiFilterMSG";
    }

    protected String getOutputName() {
        return "msg";
    }

    protected String getOutputType() {
        return "application/vnd.ms-outlook";
    }

    public String getFormatDescription() {
        return FilterFactory.getDisplayName(10, config);
    }

    public String getDecoderVersion() {
        // Both branches return "v1", so flagSp does not change the result.
        if (DocumentFlags.getBoolOptionValue(config, DocumentFlags.flagSp)) {
            return "v1";
        }

        return "v1";
    }

    public String getDisplayName() {
        // With flagSp set this matches getFormatDescription (index 10); otherwise it falls back to
        // index 17.
        if (DocumentFlags.getBoolOptionValue(config, DocumentFlags.flagSp)) {
            return FilterFactory.getDisplayName(10, config);
        }

        return FilterFactory.getDisplayName(17, config);
    }

    public String getVersionInfo() {
        // With major version 1 the result is "v1:j" followed by the platform's Java version
        // string.
        return new StringBuffer().append("v")
                                 .append(getMajorVersion())
                                 .append(":j")
                                 .append(Platform.getJavaVersion(
                    config))
                                 .toString();
    }

    public String getDescription() {
        return "v1";
    }

    public int getMajorVersion() {
        return 1;
    }
}

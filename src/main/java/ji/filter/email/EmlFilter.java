/*
 * Identifies and loads RFC 822 internet messages for the email filter framework. The filter
 * accepts only the "message/rfc822" MIME type. filterDocument probes a document by building an
 * EmlMessage, keeping it in the inherited content field and grading it by validity and
 * validateSource. createSource builds an EmlMessage from a FilterContext for later use. The other
 * methods return fixed names and versions, and pick a display string by the flagSp option.
 */
package ji.filter.email;

import app.filter.email.EmailFilter2;
import app.filter.email.EmailSource;
import mail.filter.email.eml.EmlMessage;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import html.filter.FilterContext;
import html.filter.FilterFactory;
import app.io.DocumentSource;
import app.util.Platform;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

public class EmlFilter extends EmailFilter2 {

    /**
     * Creates a new EmlFilter object.
     */
    public EmlFilter() {
        super("Internet Message - RFC822");
    }

    public boolean accepts(String mimeType, DocumentPanel dp) {
        // The double negation is a plain equals, so the match is exact and case-sensitive, and a
        // null mimeType yields false.
        return !(!"message/rfc822".equals(mimeType));
    }

    public int filterDocument(
        DocumentSource ds, String ct, String appletType, DocumentPanel dp,
        boolean additionalData, String additionalData2, String fileName,
        ActivationListener cv, boolean debug) {
        // The result stays 0 when the message is not valid or construction throws; a valid message
        // gives 4 if validateSource accepts the panel, otherwise 1.
        int ret = 0;

        try {
            EmlMessage msg = new EmlMessage(
                    ds, dp, dp.getResourceName(), cv, additionalData2);
            // content is assigned before the validity check, so it holds the parsed message even
            // when the result stays 0.
            content = msg;

            if (msg.isValid()) {
                ret = (validateSource(dp)) ? 4
                                           : 1;
            }
        } catch (Exception ex) {
            // The exception is handed to the log manager and not rethrown, so callers only see the
            // result 0.
            jiLogManager.handleException(config, ex);
        }

        return ret;
    }

    protected EmailSource createSource(FilterContext context)
        throws Exception {
        return new EmlMessage(context.source, context.panel, context.callback,
                              context.handler, context.location);
    }

    public String getFilterName() {
        return "jiFilterEML";
    }

    protected String getOutputName() {
        return "eml";
    }

    protected String getOutputType() {
        return "message/rfc822";
    }

    public String getFormatDescription() {
        return FilterFactory.getDisplayName(11, config);
    }

    public String getDecoderVersion() {
        // Both branches return "v1", so flagSp does not change the result.
        if (DocumentFlags.getBoolOptionValue(config, DocumentFlags.flagSp)) {
            return "v1";
        }

        return "v1";
    }

    public String getDisplayName() {
        // With flagSp set, this matches getFormatDescription (index 11); otherwise it uses index
        // 17, the same fallback MsgFilter uses.
        if (DocumentFlags.getBoolOptionValue(config, DocumentFlags.flagSp)) {
            return FilterFactory.getDisplayName(11, config);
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

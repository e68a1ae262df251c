package app.filter.email;

import java.net.URL;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;

import lorvarix.filter.email.pageable.CustomImageView;
import ji.net.jifile.JiFileUrlHandler;

import valritor.logging.jiLogManager;

/**
 * The view of an image in a message. A source naming a part of the message ("cid:..." or the
 * part's name) is written to a file by the message's CidUrlResolver and read through a jifile:
 * URL; other sources load as usual. Images load before the page is painted, and are cut to the
 * page.
 */
public class EmailImageView extends CustomImageView implements FitToPageView {

    private EmailSource message;
    private String logName;
    private CidUrlResolver resolver;
    private URL resolved;

    public EmailImageView(Element elem, EmailSource message, boolean lineWrap, String logName) {
        super(elem, logName);
        this.message = message;
        this.logName = logName;
        setLoadsSynchronously(true);
    }

    public URL getImageURL() {
        if (resolved != null) return resolved;
        String src = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
        if (src != null && message != null) {
            if (resolver == null) {
                resolver = new CidUrlResolver();
                resolver.init(message, this, logName);
            }
            String url = resolver.resolveUrl(src);
            if (url != null) {
                try {
                    resolved = url.startsWith("jifile:") ? new URL(null, url, new JiFileUrlHandler(logName)) : new URL(url);
                    return resolved;
                } catch (Exception e) {
                    jiLogManager.handleException(logName, e);
                }
            }
        }
        return super.getImageURL();
    }
}

package valritor.net;

import java.net.URLConnection;

/**
 * The settings ConnectionHelper opens a connection with: option values by index (string 0: the
 * logged-out redirect markers; flag 0: own redirect handling, 1: scheme changes allowed, 2:
 * Accept-Language header, 3: no caches; int 0: redirect limit), the texts it logs or reports and
 * the steps that prepare a request.
 */
public interface ConnectionSettings {
    /** The log name of the connection. */
    public String getName();

    public String getStringOption(int index);

    public boolean getBooleanOption(int index);

    public int getIntOption(int index);

    /** The language sent in the request headers. */
    public String getLanguage();

    /** The message given when the server answers with a logged-out page. */
    public String getLoggedOutMessage();

    /** True when the client headers (language, client version) are sent. */
    public boolean useLanguageHeaders();

    /** True when the request has a body to write; it is returned unconnected. */
    public boolean isOutputRequest();

    public void applyAuth(URLConnection connection, String tag);

    public void setAcceptHeader(URLConnection connection);

    public void setCookie(URLConnection connection, String tag);

    public void setCookieHeader(URLConnection connection, String tag);

    public void sendCookie(URLConnection connection, String tag);

    public void applyConfig(URLConnection connection);

    /** Called once the connection is made. */
    public void applyHeader(URLConnection connection, String tag);
}

package valritor.net;

import java.io.IOException;

/**
 * Thrown when a request is redirected to a page that the settings mark as the logged-out page.
 */
public class LoggedOutException extends IOException {
    public LoggedOutException(String message) {
        super(message);
    }
}

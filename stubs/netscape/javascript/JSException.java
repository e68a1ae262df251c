package netscape.javascript;

/**
 * Stand-in for the browser's page-script exception (see JSObject).
 */
public class JSException extends RuntimeException {
    public JSException() {
        super();
    }

    public JSException(String message) {
        super(message);
    }
}

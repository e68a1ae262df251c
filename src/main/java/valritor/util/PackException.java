package valritor.util;

/**
 * Thrown by StreamCodec when a stream fails its checks; the reason has already been logged.
 */
public class PackException extends Exception {
    public PackException() {
        super();
    }
}

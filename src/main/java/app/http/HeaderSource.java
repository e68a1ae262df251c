package app.http;

/**
 * The header fields of a request or response, looked up by name.
 */
public interface HeaderSource {
    String getHeader(String name);

    String getContentType();
}

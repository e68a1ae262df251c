package app.util;

public class ChunkedOutputStream {
}

package valritor.io;

/**
 * The viewer's I/O manager slot (AppUtil.ioManager); nothing in this code sets or reads it.
 */
public interface IoManager {
}

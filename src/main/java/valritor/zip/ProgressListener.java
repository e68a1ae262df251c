package valritor.zip;

/**
 * Told of the progress of an archive install.
 */
public interface ProgressListener {
    public void notifyStart(String caption, boolean reset);

    /** @param percent 0 to 100 */
    public void notifyProgress(int percent);
}

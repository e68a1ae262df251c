package valritor.zip;

/**
 * Asked by ZipArchive.installFull when a file it must overwrite cannot be opened: a library
 * already loaded by this process may stay as it is.
 */
public interface ExtractGuard {
    public boolean isCheckEnabled();

    public boolean isLoadedInProcess(String path);
}

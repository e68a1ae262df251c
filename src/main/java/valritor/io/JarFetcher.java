package valritor.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Gets the jars a JarClassLoader reads from: the installer downloads them from the code base
 * into its install path.
 */
public interface JarFetcher {
    /** Downloads the jar (again, when force is set) and returns the local file, or null. */
    public File fetchJar(URL jarUrl, boolean force) throws IOException;

    /** The local copy of the jar if it is already there and valid, else null. */
    public File fetchJarByUrl(URL jarUrl) throws IOException;

    public boolean isDebugJar();

    public void logLine(String line);

    public void logError(String message, Throwable throwable);

    /** The folder the jars are kept in; it also names the fetcher. */
    public String getInstallPath();
}

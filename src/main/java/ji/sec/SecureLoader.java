package ji.sec;

/**
 * Loads native libraries for the decoders.
 */
public class SecureLoader
{
    /**
     * Loads the library at path through the callback. nativeDir names the directory the library's
     * own dependencies are installed in; the callback's System.load finds them there.
     */
    public static void load(String path, String context, String nativeDir, LoadCallback callback)
    {
        callback.loadLibrary(path);
    }
}

package ji.ext;

/**
 * Asks the system about native library modules already loaded by the process.
 */
public class NativeHelper
{
    /** The handle of the module of that file when it is loaded; 0, as none is loaded here. */
    public long getModuleHandle(String path, String context, Object extra)
    {
        return 0L;
    }
}

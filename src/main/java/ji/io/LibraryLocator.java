package ji.io;

import ji.util.NativeLibs;

/**
 * Where the native libraries of a viewer instance are installed, so that a library's own
 * dependencies are found beside it.
 */
public class LibraryLocator
{
    private final String context;

    private LibraryLocator(String context)
    {
        this.context = context;
    }

    public static LibraryLocator forContext(String context)
    {
        return new LibraryLocator(context);
    }

    public String getNativeDir()
    {
        return NativeLibs.getInstallDir(null, context);
    }
}

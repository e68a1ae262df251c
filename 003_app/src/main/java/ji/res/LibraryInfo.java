package ji.res;

/**
 * What a native library of the viewer reports of itself: its version, title and package.
 */
public abstract class LibraryInfo
{
    protected final String context;

    protected LibraryInfo(String context)
    {
        this.context = context;
    }

    public abstract int getMajorVersion();

    public abstract int getMinorVersion();

    public abstract int getPatchVersion();

    public abstract String getTitleWithVersion();

    public abstract String getPackageId();

    public abstract String getLibraryVersion();
}

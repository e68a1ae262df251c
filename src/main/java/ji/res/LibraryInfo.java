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

    /**
     * Checks that the library is the one its package was installed for: the version it reports
     * against the v1, v2 and v3 numbers of the package's version class. Null when they match (or
     * the package has no version class), else the text to show.
     */
    public String check(Object viewer, boolean headless, boolean debugMode, boolean secure)
    {
        int[] wanted = new int[3];
        try
        {
            Class c = Class.forName(getPackageId());
            for (int i = 0; i < 3; i++) wanted[i] = c.getField("v" + (i + 1)).getInt(null);
        }
        catch (Exception e)
        {
            return null;
        }
        if (wanted[0] == getMajorVersion() && wanted[1] == getMinorVersion() && wanted[2] == getPatchVersion()) return null;
        return getTitleWithVersion() + ": version " + getMajorVersion() + "." + getMinorVersion() + "." + getPatchVersion()
            + " found, " + wanted[0] + "." + wanted[1] + "." + wanted[2] + " needed";
    }
}

package valritor.io;

/**
 * A class loader that can tell whether the classes it loads are licensed. No class loader of
 * this code implements it, so AppUtil.isLicensedLoader answers no.
 */
public interface LicensedClassLoader {
    public boolean isLicensed();
}

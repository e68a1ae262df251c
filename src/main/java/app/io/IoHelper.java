package app.io;

import java.util.Hashtable;

import ji.info.LicenseInfo;
import ji.v1event.ActivationListener;

/**
 * The store of an instance's licence file. The licence file is packed and not unpacked here, so
 * the licence members answer that there is no licence.
 */
public class IoHelper implements IoSource, LicenseHolder
{
    private static final Hashtable instances = new Hashtable();

    private String licenseFileName;
    private String basePath;
    private boolean applet;
    private String instance = null;

    public IoHelper(String licenseFileName, String basePath, boolean applet)
    {
        this.licenseFileName = licenseFileName;
        this.basePath = basePath;
        this.applet = applet;
    }

    /** Notes the store as the instance's. */
    public void initialize(String instance, ActivationListener listener, boolean quiet)
    {
        this.instance = instance;
        instances.put(instance == null ? "" : instance, this);
    }

    public void open(String instance, ActivationListener listener, boolean quiet)
    {
        initialize(instance, listener, quiet);
    }

    /** The store of the instance, or this one when the instance has none of its own. */
    public IoHelper instanceFor(String instance)
    {
        IoHelper helper = (IoHelper) instances.get(instance == null ? "" : instance);
        return (helper == null) ? this : helper;
    }

    public String getNum() { return null; }

    public boolean isTrial() { return false; }

    public String getStartDate(String module) { return null; }

    public String getEndDate(String module) { return null; }

    public int getType() { return 0; }

    public String getCountry() { return null; }

    public String getCompany() { return null; }

    public String getContact() { return null; }

    public String getRCompany() { return null; }

    public String getRProduct() { return null; }

    public String getREmail() { return null; }

    public String getRSite() { return null; }

    public String getRCert() { return null; }

    public String getLicenseDescription() { return null; }

    public LicenseInfo[] getLicenseInfos() { return null; }

    // LicenseHolder: what the licence says for the viewer's licence information; with the
    // licence not unpacked, there is none

    public boolean isLicensed() { return false; }

    public String getProductName() { return null; }

    public String getVersion() { return app.util.AppUtil.getVersion(); }

    public String getVendor() { return valritor.util.ProductInfo.getCompanyName(); }

    public String getOwner() { return getCompany(); }

    public String getDescription() { return getLicenseDescription(); }

    public boolean isExpired() { return false; }

    public LicenseInfo[] getLicenses()
    {
        LicenseInfo[] infos = getLicenseInfos();
        return (infos == null) ? new LicenseInfo[0] : infos;
    }
}

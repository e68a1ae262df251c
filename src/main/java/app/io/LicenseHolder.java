/*
 * Exposes a product's license state, its identifying text fields and its license records, all
 * read-only.
 */
package app.io;

public interface LicenseHolder {

    public boolean  isLicensed();

    public String  getProductName();
    public String  getVersion();
    public String  getVendor();
    public String  getOwner();
    public String  getDescription();
    public boolean isExpired();
    public ji.info.LicenseInfo[]  getLicenses(); 
}

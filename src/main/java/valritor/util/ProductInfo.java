package valritor.util;

/**
 * The OEM product names, addresses and install folder looked up by product id and edition when
 * the OEM flag is set. The OEM product table is not part of this code, so every lookup answers
 * null and the values given as parameters stay in use.
 */
public class ProductInfo {
    public static final String getCompanyName() {
        return null;
    }

    public static final String getProductName(int productId, int edition) {
        return null;
    }

    public static final String getProductTitle(int productId, int edition) {
        return null;
    }

    public static final String getInstallName(int productId, int edition) {
        return null;
    }

    public static final String getProductUrl() {
        return null;
    }

    public static final String getSupportEmail() {
        return null;
    }
}

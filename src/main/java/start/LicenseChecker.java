package start;

/**
 * Holds the values of the licence the installer loaded (features such as "pro", their start and
 * end dates). This code carries no way to verify a licence, so load refuses every licence and no
 * value is ever answered: the licence, "pro" and feature checks of the installer stay closed.
 */
public class LicenseChecker {

	/**
	 * @return null when the licence was accepted, else the reason it was refused
	 */
	public String load( String logPrefix, byte[] licenseData, Object context ) {
		return "Licence cannot be verified";
	}

	/**
	 * The value of a licence entry; null when there is none.
	 */
	public String getValue( String logPrefix, String name ) {
		return null;
	}
}

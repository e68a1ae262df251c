package ji.info;

/**
 * <code>LicenseInfo</code> describes a single licensed module.
 */
public interface LicenseInfo {
	/**
	 * OID for annotation license details
	 */
	public static final String ANNOTATE = "annotate";

	/**
	 * OID for html view license details
	 */
	public static final String HTMLVIEW = "htmlview";

	/**
	 * OID for html touch license details
	 */
	public static final String HTMLTOUCH = "htmltouch";

	/**
	 * OID for print acceleration license details
	 */
	public static final String PRINT_ACCELERATOR = "printAccel";

	/**
	 * OID for pdf license details
	 */
	public static final String PDF = "pdf";

	/**
	 * OID for cold license details
	 */
	public static final String COLD_PARSE = "cold";

	/**
	 * OID for lzw compression license details
	 */
	public static final String LZW = "lzw";

	/**
	 * OID for v3 png license details
	 */
	public static final String V3_PNG = "v3png";

	/**
	 * OID for email license detail
	 */
	public static final String OUTLOOK_POINT = "email";

	/**
	 * OID for extended MSOffice Excel ability
	 */
	public static final String OX_EXCEL = "msexcel";

	/**
	 * OID for extended MSOffice PowerPoint ability
	 */
	public static final String OX_PPOINT = "mspowerpoint";

	/**
	 * OID for extended MSOffice Word ability
	 */
	public static final String OX_WORD = "msword";

	/**
	 * OID for stellent support
	 */
	public static final String STELLENT_SUPPORT = "stellent";

	/**
	 * OID for burn license detail
	 */
	public static final String RESET_MODULE = "burn";

	/**
	 * OID for streamer license detail
	 */
	public static final String STREAMER_SITE = "streamer";

	/**
	 * OID for pro suite license detail
	 */
	public static final String PRO = "pro";

	/**
	 * Lists every module key declared above. A new key constant belongs here and in
	 * LicenseFormatter's message map, or it is never shown. It also needs a LicenseDtoFactory type
	 * code, because LicenseDtoFactory drops modules whose key has no code when it builds a
	 * jiLicDTO.
	 */
	public static final String[] MODULE_KEYS = new String[] {ANNOTATE, HTMLVIEW, HTMLTOUCH, PRINT_ACCELERATOR, PDF, COLD_PARSE, LZW, V3_PNG, OUTLOOK_POINT, OX_EXCEL, OX_PPOINT, OX_WORD, STELLENT_SUPPORT, RESET_MODULE, STREAMER_SITE, PRO};

	/**
	 * Get the license or support end date
	 *
	 * @return the end
	 */
	public String getEnd();

	/**
	 * Is this module actually enabled
	 *
	 * @return true if enabled
	 */
	public boolean isEnabled();

	/**
	 * Retrieve the key of this module
	 *
	 * @return the module identifier
	 */
	public String getKey();

	/**
	 * Is this module installed
	 *
	 * @return false if the module is marked as not installed
	 */
	public boolean isInstalled();
}

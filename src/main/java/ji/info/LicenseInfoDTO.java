/*
 * Holds one module's type code, end date and install marker for a jiLicDTO. A blank end date is
 * stored as null. The marker stays null unless setNotInstalled sets it to "n".
 */
package ji.info;

import app.util.AppUtil;

/**
 * <code>LicenseInfoDTO</code> module entry of a {@link jiLicDTO}.
 */
public class LicenseInfoDTO {
	protected String type;
	protected String end;

	protected String installState;

	LicenseInfoDTO(String type, String end) {
		this.type = type;

		if (AppUtil.isBlank(end)) {
			this.end = null;
		} else {
			this.end = end;
		}

		installState = null;
	}

	public String getType() {
		return type;
	}

	public String getEnd() {
		return end;
	}

	public void setNotInstalled() {
		installState = "n";
	}

	public String isInstalled() {
		return installState;
	}
}

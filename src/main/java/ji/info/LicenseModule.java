/*
 * Mutable LicenseInfo built around a key. A new module starts disabled, not on trial and
 * installed, and setters fill in the other fields.
 */
package ji.info;

/**
 * <code>LicenseModule</code> default {@link LicenseInfo} implementation.
 */
public class LicenseModule implements LicenseInfo {
	private String  key;
	private boolean trial;
	private String  installState;
	private boolean enabled;
	private String  start;
	private String  end;

	public LicenseModule(String key) {
		this.key  	        = key;
		installState      = null;

		enabled           = false;
		trial             = false;
	}

	public boolean isEnabled     () {
		return enabled;
	}
	public void    setEnabled    (boolean enabled) {
		this.enabled = enabled;
	}

	public void   setTrial  (boolean trial) {
		this.trial = trial;
	}
	public void   setStart  (String  start) {
		this.start = start;
	}
	public void   setEnd    (String  end) {
		this.end   = end;
	}

	public String getEnd    () {
		return end;
	}

	public String  getKey          () {
		return key;
	}

	public void setInstallState(String state) {
		installState = state;
	}

	/**
	 * Only the exact string "n" marks a module as not installed. Null or any other value,
	 * including "N", counts as installed. This matches the "n" that LicenseInfoDTO.setNotInstalled
	 * records.
	 */
	public boolean isInstalled    () {
		boolean result = true;
		if ((installState != null) && "n".equals(installState)) {
			result = false;
		}
		return result;
	}

}

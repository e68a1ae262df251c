/*
 * Carries license header fields and a list of module entries. LicenseDtoFactory fills it through
 * package-private setters, setLicenseDescription and addModule. Readers use the public getters, or
 * toString, which writes the object as JSON through ObjectJsonWriter.
 */
package ji.info;

import java.util.ArrayList;

import app.util.ObjectJsonWriter;

public class jiLicDTO {
	private String num;
	private String licDesc;
	private String start;
	private String end;
	private int    type;
	private boolean trial;
	private boolean support;

	/**
	 * Holds LicenseInfoDTO entries in the order they were added. getModInf copies them into a new
	 * array, so changing the returned array leaves this list untouched, although the entries
	 * themselves are shared.
	 */
	private ArrayList modules;

	private String contact;
	private String company;
	private String country;

	private String rProduct;
	private String rCompany;
	private String rEmail;
	private String rSite;
	private String rCert;

	public jiLicDTO(String num) {
		this.num = num;
		modules  = new ArrayList();
	}

	void setStart(String start) {
		this.start = start;
	}

	public String getStart() {
		return start;
	}

	void setEnd(String end) {
		this.end = end;
	}

	public String getEnd() {
		return end;
	}

	void setType(int type) {
		this.type = type;
	}

	public String getNum() {
		return num;
	}

	public void setLicenseDescription(String s) {
		licDesc = s;
	}

	public String getLicDesc() {
		return licDesc;
	}

	public LicenseInfoDTO[] getModInf() {
		LicenseInfoDTO[] array = (LicenseInfoDTO[]) modules.toArray(new LicenseInfoDTO[modules.size()]);
		return array;
	}

	public boolean isTrial() {
		return trial;
	}

	void setCompany(String company) {
		this.company = company;
	}

	public String getCompany() {
		return company;
	}

	void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return country;
	}

	public boolean isSupport() {
		return support;
	}

	public void addModule(LicenseInfoDTO modInf) {
		modules.add(modInf);
	}


	void setTrial(boolean trial) {
		this.trial = trial;
	}

	public String getContact() {
		return contact;
	}

	void setContact(String contact) {
		this.contact = contact;
	}

	public String getRProduct() {
		return rProduct;
	}

	void setRProduct(String rProduct) {
		this.rProduct = rProduct;
	}

	public String getRCompany() {
		return rCompany;
	}

	void setRCompany(String rCompany) {
		this.rCompany = rCompany;
	}

	public String getREmail() {
		return rEmail;
	}

	void setREmail(String rEmail) {
		this.rEmail = rEmail;
	}

	public String getRSite() {
		return rSite;
	}

	void setRSite(String rSite) {
		this.rSite = rSite;
	}

	public String getRCert() {
		return rCert;
	}

	void setRCert(String rCert) {
		this.rCert = rCert;
	}

	public int getType() {
		return type;
	}

	/**
	 * These Class references are loaded on the first toString call and then reused. The checks are
	 * not synchronized, so concurrent first calls may each load and assign them.
	 */
	static Class licenseInfoClass;
	static Class licenseInfoArrayClass;
	static Class hashMapClass;
	static Class stringClass;

	/**
	 * Hands ObjectJsonWriter two class lists. The first holds this class, LicenseInfo,
	 * LicenseInfo[] and HashMap. The second holds String, boolean and int. Each lazily loaded
	 * entry is assigned inside its own conditional expression.
	 */
	public String toString() {
		return new ObjectJsonWriter(this, new Class[] {getClass(), 
													   licenseInfoClass      == null ? licenseInfoClass      = loadClass("ji.info.LicenseInfo")        : licenseInfoClass,
			                                           licenseInfoArrayClass == null ? licenseInfoArrayClass = loadClass("[Lji.info.LicenseInfo;")     : licenseInfoArrayClass,
			                                           hashMapClass          == null ? hashMapClass          = loadClass("java.util.HashMap")           : hashMapClass},
                                          new Class[] {stringClass          == null ? stringClass           = loadClass("java.lang.String")            : stringClass,
			                                           boolean.class,
			                                           int.class}).toJson(false);
	}

	/**
	 * A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException as its
	 * cause. toString therefore fails with an Error instead of a checked exception.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}

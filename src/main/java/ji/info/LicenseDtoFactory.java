/*
 * Builds a jiLicDTO from an IoHelper. The plain license fields are copied across first. Then each
 * enabled module from getLicenseInfos becomes a LicenseInfoDTO tagged with a one-character type
 * code, looked up in a static map by module key.
 */
package ji.info;

import java.util.HashMap;

import app.io.IoHelper;

public class LicenseDtoFactory {
	// module key to module type code
	private static HashMap moduleCodes;

	static {
		// Keys missing from this map, such as PRINT_ACCELERATOR, LZW, RESET_MODULE and
		// STREAMER_SITE, get a null type in createDto, and such modules are left out of the DTO.
		moduleCodes = new HashMap();
		moduleCodes.put(LicenseInfo.ANNOTATE,          "4");
		moduleCodes.put(LicenseInfo.HTMLVIEW,          "2");
		moduleCodes.put(LicenseInfo.HTMLTOUCH,         "3");

		moduleCodes.put(LicenseInfo.PDF,               "5");
		moduleCodes.put(LicenseInfo.COLD_PARSE,        "6");

		moduleCodes.put(LicenseInfo.V3_PNG,            "8");

		moduleCodes.put(LicenseInfo.OUTLOOK_POINT,     "A");
		moduleCodes.put(LicenseInfo.OX_WORD,           "B");
		moduleCodes.put(LicenseInfo.OX_EXCEL,          "C");
		moduleCodes.put(LicenseInfo.OX_PPOINT,         "D");
		moduleCodes.put(LicenseInfo.STELLENT_SUPPORT,  "E");

		moduleCodes.put(LicenseInfo.PRO,               "9");
	}
	public static jiLicDTO createDto(String licDump, IoHelper ioHelper) {
		jiLicDTO dto = new jiLicDTO(ioHelper.getNum());

		dto.setTrial  (ioHelper.isTrial());
		dto.setStart  (ioHelper.getStartDate("license"));
		dto.setEnd    (ioHelper.getEndDate  ("license"));
		dto.setType   (ioHelper.getType());

		dto.setCountry(ioHelper.getCountry());

		dto.setCompany(ioHelper.getCompany());
		dto.setContact(ioHelper.getContact());

		dto.setRCompany(ioHelper.getRCompany());
		dto.setRProduct(ioHelper.getRProduct());
		dto.setREmail  (ioHelper.getREmail  ());
		dto.setRSite   (ioHelper.getRSite   ());
		dto.setRCert   (ioHelper.getRCert   ());

		dto.setLicenseDescription(ioHelper.getLicenseDescription());

		LicenseInfo[] info = ioHelper.getLicenseInfos();
		LicenseInfo   module   = null;
		// A null array or a null entry is skipped, so a holder with no module list gives a DTO
		// with no modules.
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				module = info[i];
				if (module != null) {
					if (module.isEnabled()) {
						LicenseInfoDTO infoDTO = new LicenseInfoDTO((String) moduleCodes.get(module.getKey()), module.getEnd());
						if (!module.isInstalled()) infoDTO.setNotInstalled();
						// The module is dropped only when its key has no code. A module that is
						// not installed is still added, marked with "n" by setNotInstalled.
						if (infoDTO.getType() != null) dto.addModule(infoDTO);
					}
				}
			}
		}

		return dto;
	}
}

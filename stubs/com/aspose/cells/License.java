package com.aspose.cells;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in (see Workbook) for the library's licence check. It has no key to verify a licence
 * signature with, so it refuses every licence: setLicense always throws, naming the licence's
 * expiry and signature as read.
 */
public class License {
	public void setLicense(InputStream stream) throws Exception {
		Document licence = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
		String expiry = licence.getElementsByTagName("SubscriptionExpiry").getLength() > 0
				? licence.getElementsByTagName("SubscriptionExpiry").item(0).getTextContent() : "none";
		String signature = licence.getElementsByTagName("Signature").getLength() > 0
				? licence.getElementsByTagName("Signature").item(0).getTextContent() : "none";
		throw new IllegalStateException("Licence refused: signature \"" + signature + "\" cannot be verified (subscription expiry "
				+ expiry + ")");
	}
}

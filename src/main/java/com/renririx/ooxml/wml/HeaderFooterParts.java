package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.ItemList;
import com.renririx.opc.OpcPackage;
import com.renririx.opc.OpcPackage2;
import com.renririx.opc.Relationship;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

/**
 * The header and footer parts of a document: resolves the relationship ids that sections use to
 * part names, and reads the content of each part once.
 */
public class HeaderFooterParts {
	private final OpcPackage pkg;
	private final OpcPackage2 relationships;
	private final HashMap contents = new HashMap();

	public HeaderFooterParts(OpcPackage pkg, OpcPackage2 relationships) {
		this.pkg = pkg;
		this.relationships = relationships;
	}

	private String resolve(String relationshipId, String type) {
		if (relationshipId == null || relationships == null)
			return null;
		Relationship r = relationships.getRelationship(relationshipId);
		if (r == null || r.getType() == null || !r.getType().endsWith("/" + type))
			return null;
		return pkg.resolvePartName(r.getTarget());
	}

	/** The name of the header part a section refers to, or null. */
	public String resolveHeader(String relationshipId) {
		return resolve(relationshipId, "header");
	}

	public String resolveFooter(String relationshipId) {
		return resolve(relationshipId, "footer");
	}

	/** The blocks of a header or footer part; an empty list for no part. */
	public ItemList getContent(String partName, DocumentContext context) {
		if (partName == null)
			return new ItemList();
		ItemList content = (ItemList) contents.get(partName);
		if (content == null) {
			XmlElement root = XmlElement.parse(pkg.getPartStream(partName));
			if (root == null)
				content = new ItemList();
			else {
				DocumentBodyBuilder body = new DocumentBodyBuilder(root, context, null, null);
				body.processBody();
				content = body;
			}
			contents.put(partName, content);
		}
		return content;
	}
}

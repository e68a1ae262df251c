package com.renririx.opc;

import com.renririx.xml.XmlElement;

import java.util.ArrayList;

/**
 * The relationships of one part, read from its .rels part. A missing .rels part gives no
 * relationships.
 */
public class OpcPackage2 {
	private static final String RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
	private final OpcPackage opcPackage;
	private final String partName;
	private final Relationship[] relationships;

	public OpcPackage2(OpcPackage opcPackage, String relsPartName) {
		this.opcPackage = opcPackage;
		this.partName = relsPartName;
		ArrayList list = new ArrayList();
		XmlElement root = opcPackage == null ? null : XmlElement.parse(opcPackage.getPartStream(relsPartName));
		if (root != null) {
			XmlElement[] items = root.getChildren(null, "Relationship");
			for (int i = 0; i < items.length; i++)
				list.add(new Relationship(items[i].getAttribute(null, "Id", true), items[i].getAttribute(null, "Type", true),
						items[i].getAttribute(null, "Target", true), items[i].getAttribute(null, "TargetMode", true)));
		}
		relationships = (Relationship[]) list.toArray(new Relationship[list.size()]);
	}

	/** The name of the .rels part. */
	public String getPartName() {
		return partName;
	}

	public Relationship[] getRelationships() {
		return relationships;
	}

	/** The relationship with this id, or null. */
	public Relationship getRelationship(String id) {
		for (int i = 0; i < relationships.length; i++)
			if (relationships[i].getId() != null && relationships[i].getId().equals(id))
				return relationships[i];
		return null;
	}

	/** The part that the first internal relationship of the type points at, or null. */
	public String findPart(String type) {
		for (int i = 0; i < relationships.length; i++)
			if ((RELATIONSHIPS + type).equals(relationships[i].getType()) && !relationships[i].isExternal())
				return opcPackage.resolvePartName(relationships[i].getTarget());
		return null;
	}
}

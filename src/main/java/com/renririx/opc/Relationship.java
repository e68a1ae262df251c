package com.renririx.opc;

/**
 * One relationship of a part: its id, type and target as written in the .rels part.
 */
public class Relationship {
	private final String id;
	private final String type;
	private final String target;
	private final String targetMode;

	public Relationship(String id, String type, String target, String targetMode) {
		this.id = id;
		this.type = type;
		this.target = target;
		this.targetMode = targetMode;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTarget() {
		return target;
	}

	/** True for a target outside the package, such as a hyperlink. */
	public boolean isExternal() {
		return "External".equals(targetMode);
	}
}

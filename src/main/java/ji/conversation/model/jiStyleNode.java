/*
 * Maps a style element's layoutConstraints children to the jiLayoutConstraints class and registers
 * that mapping on each new node.
 */
package ji.conversation.model;

import ji.parser.xml.XmlNode;

/** A named style holding its layoutConstraints. */
public class jiStyleNode extends XmlNode {
	private static final Object[][] childTypes = {
		{"layoutConstraints", new jiLayoutConstraints().getClass()}
	};

	public jiStyleNode() {
		super("style");
		setChildClasses(childTypes);
	}
}

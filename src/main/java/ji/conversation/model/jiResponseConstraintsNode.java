/*
 * Container node for one question's response constraints.
 */
package ji.conversation.model;

import ji.parser.xml.XmlNode;
import ji.parser.xml.type.jiMultiChildNode;

/** Holds the response constraints of a question */
public class jiResponseConstraintsNode extends jiMultiChildNode {
	private static final Object[][] childTypes = {{"constraint", new jiResponseConstraintNode().getClass()}};

	public jiResponseConstraintsNode() {
		super("responseConstraints");
		setChildClasses(childTypes);
	}

	/**
	 * Each added constraint is stamped with this container's questionId, so it can be found by
	 * question id on its own.
	 */
	public synchronized void addChild(XmlNode node) {
		super.addChild(node);
		node.setAttribute("questionId", getAttribute("questionId"));
	}
}

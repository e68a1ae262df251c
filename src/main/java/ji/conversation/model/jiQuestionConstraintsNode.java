/*
 * Holds the constraint nodes of one question and copies its own questionId attribute onto each one
 * added.
 */
package ji.conversation.model;

import ji.parser.xml.XmlNode;
import ji.parser.xml.type.jiMultiChildNode;

/** Holds the conditions of a question */
public class jiQuestionConstraintsNode extends jiMultiChildNode {
	private static final Object[][] childTypes = {{"constraint", new jiQuestionConstraintNode().getClass()}};

	public jiQuestionConstraintsNode() {
		super("questionConstraints");
		setChildClasses(childTypes);
	}

	public synchronized void addChild(XmlNode node) {
		// The id is copied at add time, so a questionId set on this container later does not reach
		// children already added.
		super.addChild(node);
		node.setAttribute("questionId", getAttribute("questionId"));
	}
}

/*
 * Root of a conversation definition, mapping its four child tag names to the node classes the
 * parser builds for them.
 */
package ji.conversation.model;

import ji.parser.xml.XmlNode;

/** The root of a conversation definition. */
public class jiConversationNode extends XmlNode {
	/**
	 * Each class comes from a new instance made once, when this class is loaded.
	 */
	private static final Object[][] childTypes = {
		{"questionGroup", new jiQuestionGroupNode().getClass()},
		{"responseConstraints", new jiResponseConstraintsNode().getClass()},
		{"questionConstraints", new jiQuestionConstraintsNode().getClass()},
		{"conversationLayout", new jiConversationLayout().getClass()}
	};

	public jiConversationNode(XmlNode parent) {
		super(parent, "conversation");
		setChildClasses(childTypes);
	}
}

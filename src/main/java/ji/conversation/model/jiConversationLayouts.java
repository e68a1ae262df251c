package ji.conversation.model;

import ji.parser.xml.XmlNode;

/** The root of a dialog file: the layouts of a dialog type, one per client type. */
public class jiConversationLayouts extends XmlNode {
	private static final Object[][] childTypes = {
		{"conversationLayout", new jiConversationLayout().getClass()}
	};

	public jiConversationLayouts() {
		super("conversationLayouts");
		setChildClasses(childTypes);
	}
}

/*
 * Holds named style nodes and returns the layout constraints of a style by its name.
 */
package ji.conversation.model;

import java.util.HashMap;

import ji.conversation.ConversationDefinition2;
import ji.conversation.StyleConstraints;
import ji.parser.xml.XmlNode;
import ji.parser.xml.type.jiMultiChildNode;

public class jiStylesNode extends jiMultiChildNode implements
	ConversationDefinition2 {
	private static final Object[][] childTypes = {
		{
			"style",
			new jiStyleNode().getClass()
		}
	};

	/**
	 * Index of style children by their name attribute, kept in step by addChild; a later style
	 * with the same name replaces the earlier one in lookups.
	 */
	private HashMap stylesByName;

	public jiStylesNode() {
		super("styles");
		setChildClasses(childTypes);

		stylesByName = new HashMap();
	}

	public synchronized void addChild(XmlNode node) {
		super.addChild(node);
		stylesByName.put(node.getAttribute("name"), node);
	}

	public StyleConstraints getStyleConstraints(String name) {
		StyleConstraints constraints = null;

		XmlNode style = (XmlNode)stylesByName.get(name);

		// An unknown name yields null, as does a style without a layoutConstraints child.
		if(style != null) {
			constraints = (StyleConstraints)style.firstChild("layoutConstraints");
		}
		return constraints;
	}
}

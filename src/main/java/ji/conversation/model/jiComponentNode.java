package ji.conversation.model;

import ji.conversation.ViewElement;
import ji.parser.xml.type.jiTranslatableNode;

/**
 * A component of a page layout: its type and settings are attributes, its text is the element's
 * text, nested components are its children.
 */
public class jiComponentNode extends jiTranslatableNode implements ViewElement {
	private static final Object[][] childTypes = {
		{"component", jiComponentNode.class}
	};

	/** The row of a top-level element, which has no container node to count in. */
	int row = -1;

	public jiComponentNode() {
		super("component");
		setChildClasses(childTypes);
	}

	public String getName() {
		String name = getAttribute("name");
		return name == null ? getTagName() : name;
	}

	public String getBinding() {
		return getAttribute("binding");
	}

	public String getText(String language) {
		return getTranslated(language);
	}

	public String getHint(String language) {
		return getAttribute("hint");
	}

	/** The position among the elements of its container. */
	public int getRow() {
		return parent == null ? Math.max(row, 0) : parent.getChildren().indexOf(this);
	}
}

package ji.conversation.model;

import java.util.Collection;
import java.util.Iterator;

import ji.conversation.Conversation;
import ji.conversation.ConversationDefinition;
import ji.conversation.ConversationResponse;
import ji.conversation.LayoutPage;
import ji.conversation.Page;
import ji.parser.xml.XmlNode;

/**
 * The layout of a page: components, blocks repeated for the page's questions, summaries or
 * messages, and inputs chosen by the type of a question's answer.
 */
public class jiConversationPage extends XmlNode implements LayoutPage {
	private static final Object[][] childTypes = {
		{"component", new jiComponentNode().getClass()}
	};

	public jiConversationPage() {
		super("layoutPage");
		setChildClasses(childTypes);
	}

	public Collection getElements(ConversationDefinition definitions, Page page,
		Conversation conversation, ConversationResponse response) {
		Collection elements = new PageWalker(definitions, conversation).collectPages(page, this, response);
		int row = 0;
		for(Iterator iterate = elements.iterator(); iterate.hasNext(); row++) {
			Object element = iterate.next();
			if(element instanceof jiComponentNode) {
				((jiComponentNode)element).row = row;
			}
		}
		return elements;
	}

	public String getSize() {
		return getAttribute("size");
	}

	public boolean isAutoSize() {
		return getBooleanAttribute("autoSize");
	}
}

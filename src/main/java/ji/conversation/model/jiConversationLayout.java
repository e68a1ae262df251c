/*
 * XML node for a conversation's layout description, whose layoutPage children are built as
 * jiConversationPage nodes and looked up by page number.
 */
package ji.conversation.model;

import ji.conversation.ConversationLayout;
import ji.conversation.LayoutPage;
import ji.parser.xml.PathStep;
import ji.parser.xml.XmlNode;

public class jiConversationLayout extends XmlNode implements ConversationLayout {
	private static final Object[][] childTypes = {
		{"layoutPage", new jiConversationPage().getClass()}
	};

	public jiConversationLayout() {
		super("conversationLayout");
		setChildClasses(childTypes);
	}

	public String getUiType() {
		return getAttribute("uiType");
	}

	public LayoutPage getLayoutPage(int index) {
		// Falls back to a layoutPage with a wildcard page number, so one layout can serve every
		// page that has no entry of its own.
		LayoutPage page = (LayoutPage)selectFirst(PathStep.parse("layoutPage[@pageNumber=" + index + "]"));
		if(page == null) {
			page = (LayoutPage)selectFirst(PathStep.parse("layoutPage[@pageNumber=*]"));
		}
		return page;
	}

	public String getClientType() {
		return getAttribute("clientType");
	}

	public String getInputFormat() {
		return getAttribute("inputFormat");
	}
}

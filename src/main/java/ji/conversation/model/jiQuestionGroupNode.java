package ji.conversation.model;

import java.util.List;

import ji.conversation.Page;
import ji.conversation.Question;
import ji.parser.xml.PathStep;
import ji.parser.xml.XmlNode;
import ji.parser.xml.XmlText;

/** A page of a conversation: a group of questions, with a title and summaries. */
public class jiQuestionGroupNode extends XmlNode implements Page {
	private static final Object[][] childTypes = {
		{"question", new jiQuestionNode().getClass()},
		{"summary", new jiSummaryNode().getClass()}
	};

	public jiQuestionGroupNode() {
		super("questionGroup");
		setChildClasses(childTypes);
	}

	/** The position among the question groups of the conversation. */
	public int getNumber() {
		return parent == null ? 0 : parent.getChildren("questionGroup").indexOf(this);
	}

	public String getName() {
		return getAttribute("name");
	}

	/** A title attribute, or the text of a title child. */
	public String getTitle(String language) {
		String title = getAttribute("title");
		if(title == null) {
			title = XmlText.getValue(firstChild("title"), language);
		}
		return title;
	}

	public List getQuestions() {
		return getChildren("question");
	}

	public Question getQuestion(String questionId) {
		return (Question)selectFirst(new PathStep("question", "id", questionId));
	}

	public List getSummaries() {
		return getChildren("summary");
	}

	public List getGroupRefs() {
		return getChildren("groupRef");
	}
}

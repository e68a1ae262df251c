package ji.conversation.model;

import java.util.List;

import ji.conversation.Question;
import ji.parser.xml.XmlNode;
import ji.parser.xml.type.jiTranslatableNode;

/**
 * A question: its id, label, prompt and data type attributes, its text, and default children
 * holding the values a new answer starts with.
 */
public class jiQuestionNode extends jiTranslatableNode implements Question {
	public jiQuestionNode() {
		super("question");
	}

	public String getId() {
		return getAttribute("id");
	}

	public String getText(String language) {
		return getTranslated(language);
	}

	public String getLabel(String language) {
		return getAttribute("label");
	}

	public String getPrompt(String language) {
		return getAttribute("prompt");
	}

	public String[] getDefaultValues() {
		List list = getChildren("default");
		if(list.isEmpty()) {
			return null;
		}
		String[] values = new String[list.size()];
		for(int a = 0; a < values.length; a++) {
			values[a] = ((XmlNode)list.get(a)).getText();
		}
		return values;
	}

	public String getDataType() {
		return getAttribute("dataType");
	}
}

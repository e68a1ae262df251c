package ji.conversation.model;

import ji.parser.xml.XmlNode;

/** A constraint of a question: its type and cardinality attributes and its validation rules. */
public class jiConstraintNode extends XmlNode {
	public jiConstraintNode() {
		super("constraint");
	}

	public void setQuestionId(String questionId) {
		setAttribute("questionId", questionId);
	}
}

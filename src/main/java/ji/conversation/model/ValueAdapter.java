/*
 * Wraps a validation value node so that it serves both as an offered value of a question and as a
 * response constraint, reading the node on each call.
 */
package ji.conversation.model;

import ji.conversation.QuestionSet;
import ji.parser.xml.tag.jiValidationValueNode;

/** Shows a validation value as an offered value of a question. */
public class ValueAdapter implements QuestionSet, ResponseConstraint {
	private jiValidationValueNode node;

	public ValueAdapter(jiValidationValueNode node) {
		this.node = node;
	}

	public String getValue() {
		return node.getText();
	}

	public String getLabel(String language) {
		return node.getLabel(language);
	}

	/**
	 * True when the node's default attribute is set, not after any check of an answer.
	 */
	public boolean isValidated() {
		return node.getBooleanAttribute("default");
	}

	public String getValueText() {
		return node.getText();
	}
}

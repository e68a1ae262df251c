/*
 * Acts as a condition by handing both calls to a type-specific delegate, built on first use from
 * this node and its questionId attribute.
 */
package ji.conversation.model;

import ji.conversation.Condition;
import ji.conversation.ConversationResponse;
import ji.parser.xml.tag.jiValidationNode;

/** Question constraint that delegates to a type specific condition */
public class jiQuestionConstraintNode extends jiConstraintNode implements Condition {
	private static final Object[][] childTypes = {{"validation", new jiValidationNode().getClass()}};

	private Condition delegate = null;

	public jiQuestionConstraintNode() {
		super();
		setChildClasses(childTypes);
	}

	public String getId() {
		ensureDelegate();
		return delegate.getId();
	}

	public boolean isSatisfied(ConversationResponse response) {
		ensureDelegate();
		return delegate.isSatisfied(response);
	}

	/**
	 * The delegate is made once and kept, so a questionId attribute changed after the first getId
	 * or isSatisfied call has no effect.
	 */
	private void ensureDelegate() {
		if(delegate == null) {
			delegate = ConstraintFactory.createQuestionConstraint(this, getAttribute("questionId"));
		}
	}
}

/*
 * Acts as a response constraint whose template queries are all answered by a type-specific model
 * that ConstraintFactory builds from this node and its parent's questionId. Adding a child that
 * carries constraints marks the node dynamic with cdyn. Getters create the model on first use
 * through ensureDelegate.
 */
package ji.conversation.model;

import java.util.List;

import ji.conversation.Choice2;
import ji.conversation.ConversationResponse;
import ji.conversation.ConversationTemplate;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiValidationNode;

/** Response constraint that delegates to a type specific constraint model */
public class jiResponseConstraintNode extends jiConstraintNode implements ConversationTemplate {
	private static final Object[][] childTypes = {{"validation", new jiValidationNode().getClass()}};

	public jiResponseConstraintNode() {
		super();
		setChildClasses(childTypes);
	}

	public synchronized void addChild(XmlNode node) {
		super.addChild(node);

		// A child carrying constraints sets cdyn to "true" on this node.
		if(node.hasConstraints()) {
			setScopedAttribute(1, "cdyn", "true");
		}
	}

	/** Type specific constraint model, created on first use */
	private ConversationTemplate delegate = null;

	public void setConstraint(ConversationResponse data, String questionId) {
		ensureDelegate();
		delegate.setConstraint(data, questionId);
	}

	/**
	 * PageWalker uses this to pick the first validated constraint of a question as its template.
	 */
	public boolean isValidated() {
		ensureDelegate();
		return delegate.isValidated();
	}

	/**
	 * In PageWalker's constrained blocks, the size of this list sets how many times the children
	 * repeat.
	 */
	public List getValueNodes() {
		ensureDelegate();
		return delegate.getValueNodes();
	}

	public Choice2 getValidation() {
		ensureDelegate();

		return delegate.getValidation();
	}

	public boolean hasConstraints() {
		ensureDelegate();
		return delegate.hasConstraints();
	}

	public List getOptions() {
		ensureDelegate();
		return delegate.getOptions();
	}

	public boolean hasDefaultValue() {
		ensureDelegate();
		return delegate.hasDefaultValue();
	}

	public Choice2 getDefaultValue() {
		ensureDelegate();
		return delegate.getDefaultValue();
	}

	private void ensureDelegate() {
		// The model is built once, so the node must already have a parent, and later changes to
		// the parent's questionId are not picked up.
		if(delegate == null) {
			delegate = ConstraintFactory.createResponseConstraint(this, parent.getAttribute("questionId"));
		}
	}
}

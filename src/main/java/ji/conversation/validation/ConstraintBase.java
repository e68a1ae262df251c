package ji.conversation.validation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ji.conversation.Choice2;
import ji.conversation.ConversationResponse;
import ji.conversation.model.jiConstraintNode;
import ji.conversation.model.jiResponseValue;
import ji.parser.xml.XmlNode;

/**
 * Base of the constraint classes: checks an answer with the rules of its constraint node and
 * reads the values those rules name.
 */
public abstract class ConstraintBase extends ConstraintValidation implements ValidationRule {
  public ConstraintBase(jiConstraintNode constraintNode, String questionId) {
    super(constraintNode, questionId);
  }

  public void setConstraint(ConversationResponse responses, String conversationName) {
    validate(responses, conversationName);
  }

  /** True when the constraint has validation rules. */
  public boolean isValidated() {
    return constraintNode != null && constraintNode.hasChild("validation");
  }

  /** The value nodes of every validation rule, in order. */
  public List getValueNodes() {
    List values = new ArrayList();
    if (constraintNode != null) {
      for (Iterator iter = constraintNode.getChildren("validation").iterator(); iter.hasNext(); )
        values.addAll(((XmlNode) iter.next()).getChildren("value"));
    }
    return values;
  }

  /** The first value of the rules, or null. */
  public Choice2 getValidation() {
    List values = getValueNodes();
    Choice2 value = null;
    if (!values.isEmpty()) {
      value = new jiResponseValue();
      value.setValue(((XmlNode) values.get(0)).getText(), false);
    }
    return value;
  }

  public boolean hasConstraints() {
    return constraintNode != null && constraintNode.hasConstraints();
  }
}

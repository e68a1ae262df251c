package ji.conversation.validation;

import java.util.Iterator;

import ji.conversation.Answer;
import ji.conversation.Condition;
import ji.conversation.ConversationResponse;
import ji.conversation.model.jiQuestionConstraintNode;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiValidationNode;

/**
 * A question's availability: each validation rule is applied, with no messages, to the answer of
 * the question its questionId attribute names, and all must hold.
 */
public class AvailabilityConstraint extends ConstraintBase implements Condition {
  public static ValidationRule create() {
    return new AvailabilityConstraint(null, null);
  }

  public AvailabilityConstraint(jiQuestionConstraintNode constraintNode, String questionId) {
    super(constraintNode, questionId);
  }

  /** The question the first rule reads. */
  public String getId() {
    XmlNode rule = constraintNode.firstChild("validation");
    return rule == null ? null : rule.getAttribute("questionId");
  }

  public boolean isSatisfied(ConversationResponse data) {
    boolean satisfied = true;
    for (Iterator iter = constraintNode.getChildren("validation").iterator(); iter.hasNext() && satisfied; ) {
      jiValidationNode rule = (jiValidationNode) iter.next();
      Answer answer = data.getAnswer(rule.getAttribute("questionId"));
      satisfied = answer != null && applyRule(null, rule, answer, data, answer.getQuestion(), null, false);
    }
    return satisfied;
  }
}

/*
 * Runs the base checks first, then marks each option of the answer invalid unless its value is
 * true or false.
 */
package ji.conversation.validation;

import java.util.Iterator;

import ji.conversation.Answer;
import ji.conversation.Choice2;
import ji.conversation.ConversationResponse;
import ji.conversation.model.jiResponseConstraintNode;

/**
 * Accepts "true" or "false" in any case, after the cardinality and validation rules.
 */
public class BooleanResponseConstraint extends ConstraintBase {
  public static ValidationRule create() {
    return new BooleanResponseConstraint(null, null);
  }

  public BooleanResponseConstraint(jiResponseConstraintNode constraintNode, String questionId) {
    super(constraintNode, questionId);
  }

  public void validate(ConversationResponse responses, String conversationName) {
    // The base validation runs first so its verdicts stand; this pass only clears an option's
    // validity and never sets it, so "Yes" becomes invalid while "TRUE" keeps whatever the base
    // decided.
    super.validate(responses, conversationName);
    Answer response = responses.getAnswer(questionId);
    // With no answer to the question there is nothing to mark.
    if (response == null)
      return;
    for (Iterator iter = response.getOptions().iterator(); iter.hasNext(); ) {
      Choice2 o = (Choice2) iter.next();
      String value = o.getValue();
      if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
        o.setValid(false);
    }
  }
}

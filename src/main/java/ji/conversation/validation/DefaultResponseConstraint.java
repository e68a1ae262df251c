/*
 * Overrides validation to skip the base rules and mark every option of the question's answer
 * valid.
 */
package ji.conversation.validation;

import java.util.Iterator;

import ji.conversation.Answer;
import ji.conversation.Choice2;
import ji.conversation.ConversationResponse;

/**
 * The constraint of a question defined without one: every answer is accepted.
 */
public class DefaultResponseConstraint extends ConstraintBase {
  public DefaultResponseConstraint(String questionId) {
    super(null, questionId);
    this.questionId = questionId;
  }

  /**
   * super.validate is not called, so no cardinality or rule check applies; a missing answer is
   * left untouched.
   */
  public void validate(ConversationResponse responses, String conversationName) {
    Answer response = responses.getAnswer(questionId);
    if (response != null) {
      for (Iterator iter = response.getOptions().iterator(); iter.hasNext(); )
        ((Choice2) iter.next()).setValid(true);
    }
  }
}

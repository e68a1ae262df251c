/*
 * Checks a required answer by its first option: an empty value is replaced by "false" and marked
 * valid, and any other value goes through the inherited validation.
 */
package ji.conversation.validation;

import app.util.AppUtil;
import ji.conversation.Answer;
import ji.conversation.Choice2;
import ji.conversation.ConversationResponse;
import ji.conversation.model.jiResponseConstraintNode;

public class RequiredValidation extends ConstraintBase {
  /**
   * Builds an instance with no constraint node and no question id.
   */
  public static ValidationRule create() {
    return new RequiredValidation(null, null);
  }

  public RequiredValidation(jiResponseConstraintNode constraintNode,
                            String questionId) {
    super(constraintNode, questionId);
  }

  public void validate(ConversationResponse responses, String conversationName) {
    Answer response = responses.getAnswer(questionId);
    // A question with no answer in the responses is an error, not a pass.
    if (response == null)
      throw new IllegalStateException("No responses in the question response: " + questionId);
    Choice2 userOption = firstResponse(response);
    // When AppUtil.cachedBytes holds for the first option's value, that value becomes "false" and
    // is accepted without running the constraint rules.
    if (AppUtil.isEmpty(userOption.getValue())) {
      // Only the first option is examined, and later options are left unchecked on this path.
      userOption.setValue("false", false);
      userOption.setValid(true);
    } else
      super.validate(responses, conversationName);
  }
}

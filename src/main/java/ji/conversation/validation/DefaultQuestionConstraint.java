package ji.conversation.validation;

import ji.conversation.Condition;
import ji.conversation.ConversationResponse;

/**
 * The condition of a question defined without one: always satisfied.
 */
public class DefaultQuestionConstraint implements Condition {
  private String questionId;

  public DefaultQuestionConstraint(String questionId) {
    this.questionId = questionId;
  }

  public String getId() {
    return questionId;
  }

  public boolean isSatisfied(ConversationResponse response) {
    return true;
  }
}

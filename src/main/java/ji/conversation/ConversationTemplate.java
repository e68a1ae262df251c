package ji.conversation;

import java.util.List;

/**
 * The constraint on the answer to a question: what it accepts and how it is checked.
 */
public interface ConversationTemplate
{
  /** Checks the question's answer in the response and marks its values. */
  public void setConstraint(final ConversationResponse response, final String conversationName);

  /** True when the constraint has validation rules. */
  public boolean isValidated();

  /** The value nodes of the validation rules. */
  public List getValueNodes();

  /** The first value of the validation rules. */
  public Choice2 getValidation();

  public boolean hasConstraints();

  /** The values the constraint offers (QuestionSet), or null. */
  public List getOptions();

  public boolean hasDefaultValue();

  public Choice2 getDefaultValue();
}

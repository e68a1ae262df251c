package ji.conversation;

/**
 * One of the values a question offers, with its label.
 */
public interface QuestionSet
{
  public String getValue();

  public String getLabel(final String language);
}

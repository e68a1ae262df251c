package ji.conversation;

/**
 * A question of a conversation.
 */
public interface Question
{
  public String getId();

  public String getText(final String language);

  public String getLabel(final String language);

  public String getPrompt(final String language);

  /** The values a new answer starts with, or null. */
  public String[] getDefaultValues();

  public String getDataType();
}

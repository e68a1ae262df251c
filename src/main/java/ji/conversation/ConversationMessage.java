package ji.conversation;

/**
 * A message carried by a conversation response.
 */
public interface ConversationMessage
{
  public String getMessageText(final String language);

  public String getLiteralText(final String language);
}

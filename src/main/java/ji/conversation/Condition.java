package ji.conversation;

/**
 * A condition on the answers of a conversation, such as when a question is available.
 */
public interface Condition
{
  /** The question whose answer the condition reads. */
  public String getId();

  public boolean isSatisfied(final ConversationResponse response);
}

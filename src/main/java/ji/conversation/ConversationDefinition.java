package ji.conversation;

/**
 * The source of conversation definitions and their styles.
 */
public interface ConversationDefinition
{
  public boolean isDefined(final String conversationId);

  /** The conversation as defined for a client type (a layout). */
  public Conversation loadConversation(final String conversationId, final String clientType)
    throws Exception;

  /** The styles of a style sheet, by its file name. */
  public ConversationDefinition2 getStyles(final String styleSpec);

  public StyleConstraints getStyle(final String name, final String styleSpec);
}

package ji.conversation;

/**
 * A set of named styles for the elements of a conversation view.
 */
public interface ConversationDefinition2
{
  /** Null for an unknown name. */
  public StyleConstraints getStyleConstraints(final String name);
}

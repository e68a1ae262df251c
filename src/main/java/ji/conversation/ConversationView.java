package ji.conversation;

/**
 * Shows a correspondence to the user and submits the answers to a ConversationService.
 */
public interface ConversationView
{
  /** The name of the document the view belongs to. */
  public void setConversationName(final String name);

  public void setTheme(final ConversationDefinition2 styles);

  public void start(final Correspondence correspondence, final ConversationDefinition definitions,
                    final ConversationService service);

  /** Shows the view until it is closed. */
  public void run();

  /** Shows the view until it is closed and returns the message of a failure, or null. */
  public String getErrorMessage();

  public void update(final ConversationResponse response);

  public void close();
}

package ji.conversation;

/**
 * Takes the responses a conversation view submits.
 */
public interface ConversationService
{
  public ConversationResponse submitResponse(final ConversationResponse response, final String loggingKey)
    throws Exception;
}

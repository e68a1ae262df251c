package ji.conversation;

/**
 * Listens to the events of a correspondence.
 */
public interface ConversationSource
{
  public void correspondenceUpdate(final CorrespondenceEvent event);
}

package ji.conversation;

/**
 * One running conversation: its definition, its answers and its listeners.
 */
public interface Correspondence
{
  public String getId();

  public String getConversationId();

  public String getDefinitionId();

  public void setDefinitionId(final String definitionId);

  public Conversation getConversation();

  public void setConversation(final Conversation conversation);

  /** Replaces the conversation and forgets the answers. */
  public void beginConversation(final Conversation conversation);

  public ConversationResponse getResponseData();

  /** The page the response asks for. */
  public Page getPage(final ConversationResponse response);

  /** The handle the correspondence is known by. */
  public String getPageName();

  public String getSessionId();

  public String getValue(final String name);

  public void setResponseValue(final String name, final String value);

  public String getLoggingKey();

  public void setLoggingKey(final String loggingKey);

  public boolean isNew();

  public boolean isLoaded();

  public void setPreload(final boolean preload);

  public void addListener(final ConversationSource listener);

  /** Ends the correspondence with its answers (event 1). */
  public void dismiss();

  /** Ends the correspondence without answers (event 2). */
  public void cancel();

  /** Marks the process behind the correspondence done (event 9). */
  public void complete();
}

package ji.conversation;

import java.io.OutputStream;
import java.util.Map;

import app.util.LocalizedException;

/**
 * Implemented by objects that handle a conversation.
 */
public interface ConversationHandler
{

  /**
   * Creates an instance of a named Conversation.
   *
   * @param definitionId
   * @param clientType
   * @param timeout
   * @param source
   * @param loggingKey
   * @throws LocalizedException
   * @return Correspondence
   */
  public Correspondence startConversation(final String definitionId,
                                          final String clientType,
                                          final long timeout,
                                          final ConversationSource source,
                                          final String loggingKey)
      throws LocalizedException;


  /**
   * @param out
   * @param requestData Map
   * @throws Exception
   * @return Correspondence
   */
  public Correspondence exportCorrespondence(final OutputStream out,
                                   final Map requestData) throws Exception;

  /**
   * Returns a conversation definition.
   * @param conversationId String
   * @return ConversationDefinition2
   * @throws Exception
   */
  public ConversationDefinition2 getDefinition(final String conversationId)
  throws Exception;

  /**
   * AbstractConversationControl ignores a null name and treats a null value as removal of the
   * parameter. Parameters persist across later requests until they are removed.
   */
  void putParameter(String name, String value);

  /**
   * @param requestData Map
   * @param out OutputStream
   * @throws Exception
   */
  void exportTo(final Map requestData, final OutputStream out)
    throws Exception;

  /**
   * Sets a handler for building parameter payloads when
   * conversations declare their requirements for parameterization.
   *
   * @param builder PayloadBuilder
   */
  void setPayloadBuilder(final PayloadBuilder builder);

  /**
   * Halts activity in this ConversationHandler.
   */
  void stop();
}

package ji.conversation;

import app.util.MultiValueMap;
import app.util.NameValuePair;

/**
 * Builds parameter data to be passed to conversations.
 */
public interface PayloadBuilder
{
  /**
   * Builds and returns a payload for the named parameters.
   * @param payloads NameValuePair[]
   * @param correspondenceId The identifier of a correspondence instance.
   * @return MultiValueMap
   */
  public MultiValueMap buildPayload(final NameValuePair[] payloads, final String correspondenceId);
}

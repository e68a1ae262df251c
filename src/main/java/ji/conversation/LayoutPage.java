package ji.conversation;

import java.util.Collection;

/**
 * The layout of a page of a conversation view.
 */
public interface LayoutPage
{
  /** The view elements of the page, for its questions and the response's answers and messages. */
  public Collection getElements(final ConversationDefinition definitions, final Page page,
                                final Conversation conversation, final ConversationResponse response);

  /** "width,height", or null. */
  public String getSize();

  public boolean isAutoSize();
}

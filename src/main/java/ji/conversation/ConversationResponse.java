package ji.conversation;

import java.io.OutputStream;
import java.util.List;

/**
 * The answers of one correspondence and the state of its navigation: the action asked for and the
 * question group (page) shown.
 */
public interface ConversationResponse
{
  public String getCorrespondenceId();

  public String getConversationId();

  public String getClientType();

  public void setClientType(final String clientType);

  public String getAction();

  public void setAction(final String action);

  public int getQuestionGroup();

  public void setQuestionGroup(final int group);

  /** True when the last change of question group went up. */
  public boolean isMovingForward();

  /** True when the last change of question group went down. */
  public boolean isMovingBackward();

  public Conversation getConversation();

  public void setConversation(final Conversation conversation);

  /** The answer to a question, made for a question of the conversation when missing. */
  public Answer getAnswer(final String questionId);

  public List getAnswers();

  /** The answers to the questions of a page. */
  public List getAnswers(final Page page);

  public void addAnswer(final Answer answer);

  /** Checks the answers of a page against their constraints. */
  public void update(final Page page, final String conversationName);

  /** Accepts the answers of the page as they are, without checking them. */
  public void refresh(final Page page);

  /** True when no shown question of the page has an invalid answer. */
  public boolean isValid(final Page page);

  /** Shows or hides a question. */
  public void setVisible(final String questionId, final boolean visible);

  /** True for a hidden question. */
  public boolean isFiltered(final String questionId);

  public List getMessages();

  /** A message by its index. */
  public ConversationMessage getMessage(final String index);

  public void setSessionId(final String sessionId);

  public void setViewName(final String viewName);

  public void writeTo(final OutputStream out, final String format);
}

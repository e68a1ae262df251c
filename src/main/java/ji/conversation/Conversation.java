package ji.conversation;

import java.io.OutputStream;
import java.util.List;

import app.util.MultiValueMap;

/**
 * Implemented by objects that define conversations with a user.
 */
public interface Conversation
{
  public String getValue(final String reference);

  public String getId();

  public List getItems(final String reference);

  public String getTemplate(final String questionId);

  public ConversationTemplate getDefinition(final String questionId);

  public QuestionSet getQuestion(final String classId, final int number);

  public String getLabel(final String questionId);

  /**
   * The controls treat a null result as "no validators", which counts as valid.
   */
  public List getValidators(final String questionId);

  public List getQuestions(final String templateName);

  /**
   * getId is compared with the conversation id in a response to detect a switch to another
   * conversation.
   */
  public Question getReference(final String key);

  public String[] getNames();

  /**
   * Page numbers are the question-group numbers used for navigation. Callers check hasPage before
   * getPage when stepping from one group to the next.
   */
  public Page getPage(final int pageNumber);

  public boolean hasPage(final int pageNumber);

  public int getPageCount();

  public void writeTo(final OutputStream out, final String questionId)
    throws IllegalArgumentException;

  /**
   * A null layout makes getContentType fall back to "XML".
   */
  public ConversationLayout getType();

  public String getTitle();

  public boolean isComplete();

  /**
   * Returns true when this conversation is defined as containing
   * parameters.
   */
  public boolean hasParameters();

  /**
   * Returns an array of parameter names that are required by this
   * conversation. Returns null when no parameters are required.
   */
  public String[] getParameterNames();

  /**
   * Sets the parameter values for this conversation from the
   * payload argument.
   * @param payload MultiValueMap
   * @throws Exception
   */
  public void setPayload(final MultiValueMap payload)
    throws Exception;

}

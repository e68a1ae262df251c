package ji.conversation;

import java.util.List;

import app.util.Message;

/**
 * Enhances the Question object with logic for handling client submitted
 * responses.
 */
public interface Answer
{
  public void setEnabled(final boolean isTrue);

  public List getOptions();

  public void reset();

  public Choice2 getChild(final String nextValue);

  /**
   * Evaluates whether this question has been properly answered.
   * @return boolean
   */
  public boolean isValid();

  public void setQuestion(final Question group);

  /**
   * Returns the Question managed by this object.
   * @return Question
   */
  public Question getQuestion();

  public Message getResponses();

  /**
   * Only answered answers are copied into the outgoing response when navigation lands on a page.
   */
  public boolean isAnswered();

  /**
   * Returns the current state of user response for this question as
   * an array of zero or more Strings.
   * @return String[]
   */
  public String[] getValues();

  public int getIndex();

  public void setRequired(final boolean required);

  /**
   * The key becomes a request parameter name, with getValues as its values.
   */
  public String getKey();

  /**
   * Adds a representation of a response to this question.
   * @param child Choice2
   */
  public void addChild(final Choice2 child);

  public boolean isHidden();

  /** Records the data type of the question answered. */
  public void setDataType(final String dataType);

  public void setValues(final String[] values );
}

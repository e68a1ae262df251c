package ji.conversation;

import java.util.List;

/**
 * A page (question group) of a conversation.
 */
public interface Page
{
  /** The position of the page in its conversation, from 0. */
  public int getNumber();

  public String getName();

  public String getTitle(final String language);

  public List getQuestions();

  /** The page's question with that id, or null. */
  public Question getQuestion(final String questionId);

  public List getSummaries();

  public List getGroupRefs();
}

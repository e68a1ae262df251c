package ji.conversation;

/**
 * A reference from a page to a group of questions.
 */
public interface QuestionGroupRef
{
  public String getGroupId();
}

package ji.conversation;

/**
 * A change of a correspondence: 0 error, 1 completed, 2 cancelled, 5 updated, 6 timeout, 7
 * created, 8 read, 9 process completed.
 */
public interface CorrespondenceEvent
{
  public Correspondence getCorrespondence();

  public int getEventType();
}

package ji.conversation;

/**
 * A request for input the user has to give.
 */
public interface InputRequest
{
  public static final int MISSING = 5;
  public static final int INVALID = 6;
  public static final int INSUFFICIENT = 8;

  public String getInput();
}

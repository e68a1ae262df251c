package ji.conversation;

/**
 * One value of an answer, with its validation state and message.
 */
public interface Choice2
{
  public String getValue();

  /** encrypt stores the value encrypted. */
  public void setValue(final String value, final boolean encrypt);

  /** The translated value for the language, or the value itself. */
  public String getValueOrDefault(final String language);

  /** The index of the translation of this value. */
  public void setI18nMode(final int index);

  public void setMessageCode(final int code);

  public void setMessageArgs(final String[] args);

  public boolean isValid();

  public void setValid(final boolean valid);
}

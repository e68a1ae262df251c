package ji.conversation;

import java.util.Iterator;

/**
 * The settings of a style, by name.
 */
public interface StyleConstraints
{
  public Iterator getKeys();

  public String getValue(final String key);
}

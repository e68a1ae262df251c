package ji.conversation;

import java.util.Collection;
import java.util.Map;

/**
 * An element of a conversation view: a component with its attributes and child elements.
 */
public interface ViewElement
{
  public String getAttribute(final String name);

  public Map getAttributes();

  public Collection getChildren();

  public String getName();

  /** The id of the question whose text the element shows. */
  public String getBinding();

  public String getText(final String language);

  public String getHint(final String language);

  /** The grid row of the element in its container. */
  public int getRow();
}

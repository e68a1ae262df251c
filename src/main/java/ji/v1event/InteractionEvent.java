package ji.v1event;

import java.util.EventObject;

/**
 * Event carrying an interaction kind and, depending on the constructor,
 * a command text or a location.
 */
public class InteractionEvent extends EventObject
{
  /**   
   * Message text.
   */
  private String text;

  /**   
   * The interaction kind.
   */
  private int kind;

  /**   
   * The location given at construction.
   */
  private java.awt.Point location;

  /**   
   * The consumed flag given at construction.
   */
  private boolean consumed = false;

	public boolean isConsumed()
  {
    return consumed;
  }


  /**
   * Leaves the text and the location null.
   */
  public InteractionEvent(Object source, int kind, boolean consumed)
  {
    super(source);

    this.kind = kind;
    this.consumed = consumed;
  }

  public InteractionEvent(Object source, int kind)
  {
        this(source, kind, false);
  }

  /**
   * Generic constructor
   */
	public InteractionEvent(Object component, String command)
	{
    // The command form always uses kind 0, leaves the location null and is never consumed.
    super(component);
    this.consumed = false;
    this.kind = 0;
    this.text = command;
	}

  public InteractionEvent(Object component, int kind, java.awt.Point screenPoint)
  {
    this(component, kind);

    // set the screen location
    this.location = screenPoint;
    // The location form is never consumed.
    this.consumed = false;
  }

  /**   
   * @return the interaction kind
   */
  public int getKind()
  {
    return kind;
  }

  /**   
   * @return the command text
   */
	public String getText()
	{
	  return text;
	}

  /**   
   * Returns the event's location
   * @return the location
   */
  public java.awt.Point getLocation()
  {
    // Null unless the event was built with a screen point.
    return location;
  }
}

/*
 * Declares one callback, onCommand, that takes a CommandEvent, as an EventListener.
 */
package ji.v1event;

public interface CommandListener  extends java.util.EventListener
{
	public void onCommand(CommandEvent e);
}

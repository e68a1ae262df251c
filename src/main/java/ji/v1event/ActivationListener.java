/*
 * Declares one callback, onActivate, that receives an Event, as an EventListener.
 */
package ji.v1event;

public interface ActivationListener extends java.util.EventListener
{
	void onActivate(Event e);
}

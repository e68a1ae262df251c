/*
 * Declares one callback, onInteraction, that receives an InteractionEvent, as an EventListener.
 */
package ji.v1event;

public interface InteractionListener extends java.util.EventListener
{
	void onInteraction(InteractionEvent e);
}

/*
 * Declares one callback, onNavigation, that receives a NavigationEvent, as an EventListener.
 */
package ji.v1event;

public interface NavigationListener extends java.util.EventListener
{
	void onNavigation(NavigationEvent e);
}

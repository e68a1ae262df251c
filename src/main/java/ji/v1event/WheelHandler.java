/*
 * Adds and removes PanelEventListener instances; WheelSupport registers its listener through one
 * of these.
 */
package ji.v1event;

public interface WheelHandler 
{
	
	public void addListener(PanelEventListener listener);
	
	public void removeListener(PanelEventListener listener);
}

package ji.v1event;

/**
 * Listener interface for panel events
 */
public interface PanelEventListener
{
	/**
	 * BasePanel.fireEvent calls this while holding a lock shared by all panels.
	 */
	public void handleEvent(PanelEvent e);
}

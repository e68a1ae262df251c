package lorvarix.filter.email.pageable;

/**
 * Callback for scale changes; receives the new scale value.
 */
public interface ScaleListener {

	/**
	 * Notifies that the scale has changed.
	 * 
	 * @param scale
	 *            the new scale value
	 */
	public void scaleChanged(double scale);
}

/*
 * Groups shared public static final values: a zero, a flag, a scale and a seconds timeout.
 */
package galranix.office;

public class OfficeConstants {

	public static final int NONE = 0;
	
	public static final boolean ENABLED = true;

	public static final int DEFAULT_SCALE = 4;
	
	public static final int TIMEOUT_SECONDS = 60;
}

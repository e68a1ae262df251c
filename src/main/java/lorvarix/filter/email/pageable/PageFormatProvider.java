package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;

/**
 * Gives views the page format and combined scale to lay out against.
 */
public interface PageFormatProvider {

	/** gets the page format */
	PageFormat getPageFormat();

	/** gets the scale */
	float getScale();

}

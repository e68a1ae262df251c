package ji.printer;

/**
 * The options of one print job: all pages or a selection, and whether it is a preview.
 */
public interface Stoppable {
	boolean isPrintAll();

	/** The pages to print: entry n-1 is true when page n is printed. */
	boolean[] getPages();

	/** A preview is written at screen resolution. */
	boolean isPreview();
}

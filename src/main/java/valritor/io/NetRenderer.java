package valritor.io;

/**
 * The net render context slot of jiUtil (jiUtil.classContext); this code only clears it.
 */
public interface NetRenderer {
}

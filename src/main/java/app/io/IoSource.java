package app.io;

/**
 * The store of an instance's licence and settings files that the document panel is created with
 * (IoHelper in the standalone start and the applet).
 */
public interface IoSource {
}

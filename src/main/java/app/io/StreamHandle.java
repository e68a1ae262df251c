package app.io;

/** A stream shared by the viewer instances of one applet page. */
public class StreamHandle {
}

/*
 * Runs one applet outside a browser: main builds the host from the command line, adds the applet
 * to an AWT Frame, calls init, shows the frame and calls start. The host is both the applet's stub
 * and its context, so getParameter, getCodeBase and the context calls all read the params table
 * and the codeBase URL that the constructor fills. Document requests and status text are only
 * printed to standard output.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * Plays the browser's part for an applet: a window holding the applet given by class name, and
 * an AppletStub/AppletContext that serves its parameters and its code base.
 *
 * java AppletHost <applet class> [params=<file.properties>] [codebase=<folder or URL>]
 *                 [width=<px>] [height=<px>] [name=value ...]
 *
 * Parameters come from the properties file, then from the command line. The code base is a
 * folder on this machine (default: the current folder) or a URL. The page-script object the
 * applet may ask for is the stand-in netscape.javascript.JSObject.
 */
public class AppletHost implements AppletStub, AppletContext {
    /**
     * Every name=value argument lands here, the host's own keys (params, codebase, width, height)
     * included.
     */
    private final Properties params = new Properties();
    private final Applet applet;
    private URL codeBase;

    AppletHost(String className, String[] args) throws Exception {
        // Loads each params= file first so the next loop can override its values; args[0] is the
        // class name, and eq > 0 skips arguments without a name before the '='.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0 && args[i].substring(0, eq).equals("params")) {
                InputStream in = new FileInputStream(args[i].substring(eq + 1));
                params.load(in);
                in.close();
            }
        }
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        String base = params.getProperty("codebase", ".");
        codeBase = (base.indexOf(":/") > 1) ? new URL(base) : new File(base).getAbsoluteFile().toURI().toURL();
        // Without a trailing slash, relative URLs would resolve against the code base's parent, so
        // one is added.
        if (!codeBase.toString().endsWith("/")) {
            codeBase = new URL(codeBase.toString() + "/");
        }
        applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
        applet.setStub(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: AppletHost <applet class> [params=<file>] [codebase=<folder or URL>] [name=value ...]");
            System.exit(2);
        }
        final AppletHost host = new AppletHost(args[0], args);
        final Frame frame = new Frame(args[0]);
        frame.add(host.applet);
        // The window size comes from the width and height parameters, 800 by 600 when absent; a
        // non-numeric value throws NumberFormatException.
        frame.setSize(Integer.parseInt(host.params.getProperty("width", "800")),
                      Integer.parseInt(host.params.getProperty("height", "600")));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                host.applet.stop();
                host.applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        // init runs before the frame is shown and start after it is laid out; the stub set in the
        // constructor already answers getParameter during init.
        host.applet.init();
        frame.setVisible(true);
        frame.validate();
        host.applet.start();
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.getProperty(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { applet.setSize(width, height); }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    /**
     * Only the one hosted applet can be found, and only under the value of its name parameter; a
     * null or different name gives null.
     */
    public Applet getApplet(String name) { return name != null && name.equals(params.getProperty("name")) ? applet : null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { System.out.println("[host] showDocument " + url); }
    public void showDocument(URL url, String target) { System.out.println("[host] showDocument " + url + " (" + target + ")"); }
    public void showStatus(String status) { if (status != null && status.length() > 0) System.out.println("[host] status: " + status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}

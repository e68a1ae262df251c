package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The applet started in a window with page parameters: it reads its parameters, builds the viewer
 * and stops at the licence check (no licence data here), without a message box on the way.
 */
class AppletStartTest {

    @TempDir
    File dir;

    @Test
    void startReadsParametersAndStopsAtTheLicenceCheck() throws Exception {
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 60, 40);
        g.dispose();
        File png = new File(dir, "page.png");
        ImageIO.write(img, "png", png);

        final Map<String, String> params = new HashMap<String, String>();
        params.put("filename", png.getPath());
        params.put("page1", png.getPath());
        params.put("trace", "true");

        final jiApplet applet = new jiApplet();
        final URL base = dir.toURI().toURL();
        final AppletContext context = new AppletContext() {
            public AudioClip getAudioClip(URL u) { return null; }
            public Image getImage(URL u) { return null; }
            public Applet getApplet(String name) { return null; }
            public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(applet)); }
            public void showDocument(URL u) { }
            public void showDocument(URL u, String target) { }
            public void showStatus(String s) { }
            public void setStream(String key, InputStream s) { }
            public InputStream getStream(String key) { return null; }
            public Iterator<String> getStreamKeys() { return null; }
        };
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int w, int h) { }
        });

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        Frame frame = new Frame("host");
        try {
            frame.add(applet);
            frame.setSize(400, 300);
            frame.setVisible(true);
            applet.init();
            applet.start();
            boolean stopped = false;
            for (int i = 0; i < 200 && !stopped; i++) {
                Thread.sleep(100);
                stopped = log.toString().contains("jiStartInit license failure");
            }
            assertTrue(stopped, "the start reaches the licence check");
            for (Window w : Window.getWindows()) {
                assertFalse(w instanceof Dialog && w.isShowing(), "no message box during the start");
            }
        } finally {
            System.setOut(out);
            frame.dispose();
        }
    }
}

package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The folder scan of the standalone start: every file is loaded and logged, failures listed. */
class FolderScanTest {

    @TempDir
    File dir;

    static BufferedImage picture() {
        BufferedImage b = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 40, 30);
        g.setColor(Color.blue);
        g.fillRect(5, 5, 20, 10);
        g.dispose();
        return b;
    }

    /** The class path of this run, with what a launcher's own class loader adds. */
    static String classPath() throws Exception {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        ClassLoader l = jiApplet.class.getClassLoader();
        if (l instanceof URLClassLoader) {
            for (URL u : ((URLClassLoader) l).getURLs()) cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
        }
        return cp.toString();
    }

    @Test
    void scanLogsEachFileAndListsTheCorruptOne() throws Exception {
        File res = new File(dir, "res");
        File root = new File(dir, "docs");
        File sub = new File(root, "sub");
        res.mkdirs();
        sub.mkdirs();
        ImageIO.write(picture(), "tiff", new File(root, "good.tif"));
        ImageIO.write(picture(), "gif", new File(sub, "good.gif"));
        byte[] junk = new byte[300];
        for (int i = 0; i < junk.length; i++) junk[i] = (byte) (i * 13);
        Files.write(new File(root, "bad.tif").toPath(), junk);
        File list = new File(dir, "failed.lst");
        File log = new File(dir, "scan.log");

        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("--add-exports");
        cmd.add("java.desktop/sun.awt=ALL-UNNAMED");
        cmd.add("-cp");
        cmd.add(classPath());
        cmd.add("viewer.applet.jiApplet");
        // main lowercases the scan arguments, so the paths are given in lower case
        cmd.add("res=" + res.getPath().toLowerCase());
        cmd.add("listfile=" + list.getPath().toLowerCase());
        cmd.add("rootdir=" + root.getPath().toLowerCase());
        cmd.add("logfile=" + log.getPath().toLowerCase());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "scan ends");
        assertTrue(log.exists(), new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), "ISO-8859-1"));

        String text = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
        assertTrue(text.contains("good.tif"), text);
        assertTrue(text.contains("good.gif"), text);
        assertTrue(text.contains("Total files processed: 3"), text);
        assertTrue(text.contains("Total files failed: 1"), text);
        List<String> failed = Files.readAllLines(list.toPath());
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).startsWith("1: <") && failed.get(0).contains("bad.tif"), failed.get(0));
    }
}

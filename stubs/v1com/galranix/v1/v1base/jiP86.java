/*
 * Keeps print state per job name in a static table, with null taken as the empty name. getPrintJob
 * picks a PrinterJob: the named printer, a PostScript file when the machine lists no printer, or
 * the dialog. startPage opens a white RGB page image at 300 dpi, the draw methods paint into it
 * and move endOfLastImage down, endPage queues the image, and endDoc prints the queue, scaling
 * each image back to 72 dpi.
 */
package v1com.galranix.v1.v1base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Hashtable;
import java.util.Vector;

import java.io.File;
import java.io.FileOutputStream;

import javax.print.PrintService;
import javax.print.StreamPrintServiceFactory;

/**
 * Stand-in for the native print device (a Windows library, not to be had): pages are drawn into
 * images at the device resolution and sent to a Java print job when the document ends; where the
 * machine has no printer, the job prints to a PostScript file. State is kept per job name.
 */
public class jiP86
{
    private static final int DPI = 300;
    private static final Hashtable jobs = new Hashtable();
    private boolean loaded = false;

    private static class Job
    {
        PrinterJob printerJob;
        PageFormat format;
        String printerName;
        int from = 1, to = 1, copies = 1, endOfLastImage = 0, imagesPerPage = 1;
        boolean reverseMono, debug, messages = true, originalSize;
        double originalWidth, originalHeight;
        Vector pages = new Vector();
        BufferedImage page;
        Graphics2D g;
    }

    private static Job job(String name)
    {
        String key = (name == null) ? "" : name;
        Job j = (Job) jobs.get(key);
        if (j == null)
        {
            j = new Job();
            jobs.put(key, j);
        }
        return j;
    }

    public void load(Object editor, String path) { loaded = true; }
    public boolean isLoaded() { return loaded; }

    public void initTopWindow(String name) { }
    public void reverseMonoColors(String name) { Job j = job(name); j.reverseMono = !j.reverseMono; }
    public void forgetPrintSettings(String name) { Job j = job(name); j.printerJob = null; j.format = null; j.printerName = null; }
    public void setDebug(String name, boolean b) { job(name).debug = b; }
    public void setMessages(String name, boolean b) { job(name).messages = b; }
    public void setPrinter(String name, String printer) { job(name).printerName = printer; }

    public boolean isImageLargerThanPage(double w, double h, int pageWidth, int pageHeight, String name)
    {
        return w > pageWidth || h > pageHeight;
    }

    /** Sets up the print job: the named printer, or the one the user picks in the print dialog. */
    public boolean getPrintJob(String name, String title, int first, int last, boolean downloadable, int copies,
                               boolean collate, String paper, int scaleType, int assignedPrinter, boolean single)
    {
        Job j = job(name);
        try
        {
            PrinterJob pj = PrinterJob.getPrinterJob();
            pj.setJobName(title == null ? "" : title);
            pj.setCopies(Math.max(1, copies));
            boolean chosen = false;
            if (j.printerName != null)
            {
                PrintService[] services = PrinterJob.lookupPrintServices();
                for (int i = 0; i < services.length && !chosen; i++)
                {
                    if (services[i].getName().equalsIgnoreCase(j.printerName))
                    {
                        pj.setPrintService(services[i]);
                        chosen = true;
                    }
                }
            }
            // The file route is tried only when no named printer matched and no print service
            // exists; without a PostScript factory it returns false and the dialog is shown.
            if (!chosen && PrinterJob.lookupPrintServices().length == 0)
            {
                // No printer on this machine: the job prints to a PostScript file.
                chosen = printToFile(pj, title);
            }
            if (!chosen && !pj.printDialog())
            {
                return false;
            }
            j.printerJob = pj;
            j.format = pj.defaultPage();
            j.copies = pj.getCopies();
            j.from = first;
            j.to = last;
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Points the job at a PostScript stream: the file named by the system property
     * jiP86.printFile, or title.ps in the temporary folder.
     */
    private static boolean printToFile(PrinterJob pj, String title) throws Exception
    {
        StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript");
        if (factories.length == 0)
        {
            return false;
        }
        String path = System.getProperty("jiP86.printFile");
        if (path == null)
        {
            String base = (title == null || title.length() == 0) ? "print" : new File(title).getName();
            path = new File(System.getProperty("java.io.tmpdir"), base + ".ps").getPath();
        }
        pj.setPrintService(factories[0].getPrintService(new FileOutputStream(path)));
        return true;
    }

    public boolean isTopDown(String name) { return true; }
    public int getCopies(String name) { return job(name).copies; }
    public int getFromPage(String name) { return job(name).from; }
    public int getToPage(String name) { return job(name).to; }
    public int getXResolution(String name) { return DPI; }
    public int getYResolution(String name) { return DPI; }

    /** The printable area in device dots. */
    public Dimension getPageDimension(String name)
    {
        PageFormat f = job(name).format;
        if (f == null)
        {
            f = new PageFormat();
        }
        // Imageable size in points times 300/72, so 468 points become 1950 dots; without a job
        // format a new default PageFormat is used.
        return new Dimension((int) (f.getImageableWidth() * DPI / 72), (int) (f.getImageableHeight() * DPI / 72));
    }

    /** The height of a 12 point line in device dots. */
    public int getPageLineHeight(String name) { return DPI / 6; }

    public int getLineHeight(String name, String text, Component c)
    {
        if (c == null || c.getFont() == null)
        {
            return getPageLineHeight(name);
        }
        return c.getFontMetrics(c.getFont()).getHeight() * DPI / 72;
    }

    public void setEndOfLastImage(String name, int y) { job(name).endOfLastImage = y; }
    public int getEndOfLastImage(String name) { return job(name).endOfLastImage; }
    public void setImagesPerPage(String name, int n) { job(name).imagesPerPage = n; }

    public void setOriginalSize(String name, boolean original, double width, double height)
    {
        Job j = job(name);
        j.originalSize = original;
        j.originalWidth = width;
        j.originalHeight = height;
    }

    public boolean startDoc(String name, String title, boolean notePages)
    {
        Job j = job(name);
        j.pages.removeAllElements();
        return j.printerJob != null;
    }

    public boolean startPage(String name, String image, String type, Component c, boolean option)
    {
        Job j = job(name);
        Dimension d = getPageDimension(name);
        j.page = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_RGB);
        j.g = j.page.createGraphics();
        j.g.setColor(Color.white);
        j.g.fillRect(0, 0, d.width, d.height);
        j.g.setColor(Color.black);
        j.endOfLastImage = 0;
        return true;
    }

    /** Writes the page's name on its last line. */
    public void startPageTrailer(String text, String type, Component c, String name, boolean option)
    {
        Job j = job(name);
        if (j.g != null && text != null)
        {
            int h = getLineHeight(name, text, c);
            j.g.setFont(new Font("SansSerif", Font.PLAIN, h * 3 / 4));
            j.g.drawString(text, 0, j.page.getHeight() - h / 4);
        }
    }

    public boolean endPage(String name)
    {
        Job j = job(name);
        if (j.page == null)
        {
            return false;
        }
        j.g.dispose();
        j.pages.addElement(j.page);
        j.page = null;
        j.g = null;
        return true;
    }

    /** Prints the pages drawn since startDoc. */
    public boolean endDoc(String name)
    {
        final Job j = job(name);
        if (j.page != null)
        {
            endPage(name);
        }
        if (j.printerJob == null || j.pages.isEmpty())
        {
            return false;
        }
        try
        {
            j.printerJob.setPrintable(new Printable()
            {
                public int print(Graphics g, PageFormat f, int index)
                {
                    if (index >= j.pages.size())
                    {
                        return NO_SUCH_PAGE;
                    }
                    Graphics2D g2 = (Graphics2D) g;
                    g2.translate(f.getImageableX(), f.getImageableY());
                    g2.scale(72.0 / DPI, 72.0 / DPI);
                    g2.drawImage((BufferedImage) j.pages.elementAt(index), 0, 0, null);
                    return PAGE_EXISTS;
                }
            }, j.format);
            j.printerJob.print();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
        finally
        {
            // The queue is emptied whether printing succeeded or threw.
            j.pages.removeAllElements();
        }
    }

    public boolean abortDoc(String name)
    {
        Job j = job(name);
        j.pages.removeAllElements();
        j.page = null;
        j.g = null;
        return true;
    }

    /** Draws width x height ARGB pixels at x, y; forced to black and white when asked. */
    public void drawImage(String name, int[] pixels, int length, int x, int y, int width, int height, int srcX,
                          int srcY, boolean singleRotated, boolean diffKernel, int kernelType, boolean forceMono,
                          int depth, boolean whitePad)
    {
        Job j = job(name);
        if (j.page == null)
        {
            return;
        }
        // Rows are capped by the whole rows the array holds, so length 1000 at width 300 gives 3
        // rows; pixels off the page are skipped.
        int rows = Math.min(height, length / Math.max(1, width));
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < width; c++)
            {
                int px = x + c, py = y + r;
                if (px < 0 || py < 0 || px >= j.page.getWidth() || py >= j.page.getHeight())
                {
                    continue;
                }
                int p = pixels[r * width + c];
                if (forceMono)
                {
                    // Luminance weighted 30, 59 and 11 percent; below 128 becomes black, the rest
                    // white.
                    int lum = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
                    p = (lum < 128) ? 0x000000 : 0xffffff;
                }
                j.page.setRGB(px, py, p);
            }
        }
        j.endOfLastImage = Math.max(j.endOfLastImage, y + rows);
    }

    /** Draws one-bit rows (set bits in the foreground colour, black, unless inverted) at x, y. */
    public void drawMonoImage(String name, byte[] data, int x, int y, int width, int height, int srcx, int srcy,
                              byte fore1, byte fore2, byte back1, byte back2, boolean xSwap, boolean mask,
                              boolean ySwap, int bipolar, boolean maskSet, int invert, boolean imageOrMask)
    {
        Job j = job(name);
        if (j.page == null)
        {
            return;
        }
        // Rows are padded to whole bytes, so width 10 gives a stride of 2, and bit 7 of each byte
        // is the leftmost pixel.
        int stride = (width + 7) / 8;
        // A nonzero invert and the job's reverseMono toggle each flip the sense, so both together
        // cancel.
        boolean inverted = (invert != 0) != j.reverseMono;
        for (int r = 0; r < height; r++)
        {
            int row = ySwap ? (height - 1 - r) : r;
            for (int c = 0; c < width; c++)
            {
                int col = xSwap ? (width - 1 - c) : c;
                int i = row * stride + (col >> 3);
                if (i >= data.length)
                {
                    continue;
                }
                boolean set = ((data[i] >> (7 - (col & 7))) & 1) != 0;
                int px = x + c, py = y + r;
                if (px >= 0 && py >= 0 && px < j.page.getWidth() && py < j.page.getHeight())
                {
                    j.page.setRGB(px, py, (set != inverted) ? 0x000000 : 0xffffff);
                }
            }
        }
        j.endOfLastImage = Math.max(j.endOfLastImage, y + height);
    }

    /** Writes a line of text below the last thing drawn, or on the same line when appending. */
    public void drawString(String text, int height, Component c, String name, boolean append, boolean pad)
    {
        Job j = job(name);
        if (j.g == null || text == null)
        {
            return;
        }
        j.g.setFont(new Font("SansSerif", Font.PLAIN, Math.max(1, height * 3 / 4)));
        if (!append)
        {
            j.endOfLastImage += height;
        }
        j.g.drawString(pad ? " " + text : text, 0, j.endOfLastImage - height / 4);
    }

    public void startNoteAnnotationPages(Component c, String name) { }

    /** One page listing the notes of a document page. */
    public void printNoteAnnotationPageText(Component c, int colorIndex, String[] lines, String[] flags, String name,
                                            int pageNumber)
    {
        startPage(name, null, null, c, false);
        int h = getLineHeight(name, null, c);
        for (int i = 0; lines != null && i < lines.length; i++)
        {
            drawString(lines[i], h, c, name, false, false);
        }
        endPage(name);
    }

    public void endNoteAnnotationPages(String name) { }

    public void releasePrintingResources() { }

    public void releaseResources(String name, boolean all)
    {
        jobs.remove(name == null ? "" : name);
    }
}

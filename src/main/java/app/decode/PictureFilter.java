/*
 * Recognises GIF, JPEG and BMP pictures and turns each into a single-page document. openDocument
 * only checks the first bytes of the source and records the format. The picture is read through
 * ImageIO the first time decodeImage or prepareDecode needs it, and it is cached until
 * releaseResources. decodeImage reports its size and colour layout at a fixed 96 dpi.
 * prepareDecode then copies its pixels row by row into the image source of the filter context.
 */
package app.decode;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import app.document.DocumentPanel;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import html.filter.BaseFilter;
import html.filter.FilterContext;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * GIF, JPEG and BMP pictures, recognised by their first bytes and read through javax.imageio as
 * one page.
 */
public class PictureFilter extends BaseFilter {

    private String format = null;
    private BufferedImage picture = null;

    public String getName() { return "Picture"; }

    public String getTypeName() { return format; }

    public boolean acceptsExtension(String ext) {
        // Padding with spaces makes this a whole-word match: "jpg" is accepted but "jp" or "pg" is
        // not.
        return ext != null && (" gif jpg jpeg jpe bmp ").indexOf(" " + ext.toLowerCase() + " ") >= 0;
    }

    public boolean acceptsMimeType(String mimeType) {
        return "image/gif".equals(mimeType) || "image/jpeg".equals(mimeType) || "image/bmp".equals(mimeType);
    }

    public String getMimeType(String ext) {
        if ("gif".equalsIgnoreCase(ext)) return "image/gif";
        if ("bmp".equalsIgnoreCase(ext)) return "image/bmp";
        // Any extension other than gif or bmp, including null, gives JPEG.
        return "image/jpeg";
    }

    public int openDocument(DocumentSource ds, String mimeType, String name, DocumentPanel doc, boolean readOnly,
                            String password, String accessFlag, ActivationListener listener, boolean warn) {
        try {
            ds.seek(0);
            byte[] b = new byte[4];
            // Two bytes are enough for BMP, but fewer than three cannot be judged and are not
            // accepted.
            if (ds.read(b, 0, 4) < 3) return NOT_ACCEPTED;
            if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') format = "GIF";
            else if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) format = "JPEG";
            else if (b[0] == 'B' && b[1] == 'M') format = "BMP";
            else return NOT_ACCEPTED;
            // Only the type is known at this point; getPageCount stays 0 until the picture is
            // actually read.
            return ACCEPTED;
        } catch (Exception e) {
            jiLogManager.handleException(config, e);
            return FAILED;
        }
    }

    private BufferedImage read(DocumentSource ds) throws Exception {
        // Reading once serves both decodeImage and prepareDecode; the source is rewound because
        // openDocument has already read from it.
        if (picture == null) {
            ds.seek(0);
            picture = ImageIO.read(new FileStreamAdapter(ds));
            // ImageIO.read returns null when no installed reader understands the data, so that
            // case becomes an error here.
            if (picture == null) throw new Exception("Unable to read the " + format + " picture");
        }
        return picture;
    }

    public int getPageCount() { return picture == null ? 0 : 1; }

    public PageImage decodeImage(FilterContext fc) throws Exception {
        BufferedImage img = read(fc.source);
        PageImage pi = new PageImage();
        pi.setWidth(img.getWidth());
        pi.setHeight(img.getHeight());
        pi.bitsPerPixel = img.getColorModel().getPixelSize();
        // Takes the bit size of the first colour component as the depth of all of them.
        pi.bitDepth = img.getColorModel().getComponentSize(0);
        pi.samplesPerPixel = img.getColorModel().getNumComponents();
        pi.setDpiX(96);
        pi.setDpiY(96);
        pi.pageNumber = 1;
        pi.pageIndex = 1;
        // The requested page is kept as asked, while the page actually given is always 1.
        pi.requestedPage = fc.pageNumber;
        pi.setPageCount(1);
        pi.formatName = format;
        // The recorded format is lowercased: "GIF" maps to image/gif, "BMP" to image/bmp, and
        // "JPEG" falls to the default, image/jpeg.
        pi.mimeType = getMimeType(format.toLowerCase());
        pi.fileName = fc.fileName;
        return pi;
    }

    public void prepareDecode(FilterContext fc) throws Exception {
        BufferedImage img = read(fc.source);
        ImageSource is = fc.imageSource;
        is.setSize(img.getWidth(), img.getHeight());
        is.configure(4, false);
        int w = img.getWidth();
        int[] row = new int[w];
        boolean alpha = img.getColorModel().hasAlpha();
        for (int y = 0; y < img.getHeight(); y++) {
            // getRGB gives one row as packed ARGB in the default RGB colour space.
            img.getRGB(0, y, w, 1, row, 0, w);
            if (alpha) {
                // transparent parts show the white of the page
                for (int x = 0; x < w; x++) {
                    int p = row[x], a = p >>> 24;
                    // Blends each channel over white by its alpha. With alpha 128 and red 200:
                    // 200*128/255 = 100, plus 255-128 = 127, gives 227.
                    int r = ((p >> 16) & 0xFF) * a / 255 + 255 - a;
                    int g = ((p >> 8) & 0xFF) * a / 255 + 255 - a;
                    int b = (p & 0xFF) * a / 255 + 255 - a;
                    // The alpha byte is dropped, so the row handed on is opaque RGB.
                    row[x] = (r << 16) | (g << 8) | b;
                }
            }
            is.setSpan(0, y, row, 0, w);
        }
        is.finish();
    }

    public void releaseResources(PageImage header, DocumentPanel doc) {
        picture = null;
    }
}

package html.filter;

import java.util.Hashtable;
import java.util.Vector;

import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DocumentSource;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * Picks the filter for a document and reads page headers through it. The filters are known by
 * class name; a class that is not on the class path is skipped. Each is asked in turn to
 * openDocument the source, and the first that accepts it reads it.
 */
public class FilterFactory {

    /**
     * Filter classes in the order they are asked. Formats recognised by their content come
     * first, text last because it accepts any file with a text name.
     */
    static final String[] FILTER_CLASSES = {
        "ji.filter.tiff.TiffFilter",
        "ji.filter.png.PngFilter",
        "ji.filter.jpeg2k.Jpeg2kFilter",
        "app.decode.PictureFilter",
        "ji.filter.pdf.NativePdfFilter",
        "ji.filter.external.PluginFilter",
        "ji.filter.email.EmlFilter",
        "ji.filter.email.MsgFilter",
        "ji.filter.office.DocxFilter",
        "ji.filter.office.DocFilter",
        "ji.filter.office.PptxFilter",
        "ji.filter.office.PptFilter",
        "ji.filter.office.asp.xslx.XlsxFilter",
        "html.filter.HtmlFilter",
        "app.decode.TextFilter",
    };

    /** Display names of the format types, by number. */
    private static final String[] TYPE_NAMES = new String[18];
    static {
        TYPE_NAMES[10] = "MS Outlook message";
        TYPE_NAMES[11] = "E-mail message";
        TYPE_NAMES[15] = "Microsoft Excel";
        TYPE_NAMES[17] = "Microsoft Office";
    }

    /** Filters made for each viewer instance, released with it. */
    private static final Hashtable made = new Hashtable();

    /** The display name of format type n. */
    public static String getDisplayName(int n, String key) {
        return n >= 0 && n < TYPE_NAMES.length ? TYPE_NAMES[n] : null;
    }

    /** Makes the filter of a class for an instance; null when the class is not there. */
    public static ImageFilter create(String className, String key) {
        try {
            Class c = Class.forName(className);
            if (!ImageFilter.class.isAssignableFrom(c)) return null;
            Object f;
            try {
                f = c.getConstructor(new Class[] { String.class }).newInstance(new Object[] { key });
            } catch (NoSuchMethodException e) {
                f = c.newInstance();
            }
            if (f instanceof BaseFilter) ((BaseFilter) f).setInstance(key);
            synchronized (made) {
                Vector v = (Vector) made.get(key == null ? "" : key);
                if (v == null) made.put(key == null ? "" : key, v = new Vector());
                v.addElement(f);
            }
            return (ImageFilter) f;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Throwable t) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) jiLogManager.logText(key, "Filter " + className + " not available: " + t);
            return null;
        }
    }

    /**
     * Asks each filter whether it reads the source; returns the first that accepts it (result 1,
     * or 4 for a document it accepts but restricts), or null.
     */
    public static ImageFilter selectFilter(DocumentSource ds, String fileName, String mimeType, DocumentPanel dp,
                                           boolean readOnly, String password, ActivationListener listener, String key) {
        for (int i = 0; i < FILTER_CLASSES.length; i++) {
            ImageFilter f = create(FILTER_CLASSES[i], key);
            if (f == null) continue;
            int r;
            try {
                ds.seek(0);
                r = f.openDocument(ds, mimeType, fileName, dp, readOnly, password, null, listener, false);
            } catch (Throwable t) {
                jiLogManager.handleException(key, t instanceof Exception ? (Exception) t : new Exception(t));
                r = ImageFilter.FAILED;
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) jiLogManager.logText(key, FILTER_CLASSES[i] + " answers " + r + " for " + fileName);
            if (r == ImageFilter.ACCEPTED || r == ImageFilter.RESTRICTED) {
                try {
                    ds.seek(0);
                } catch (Exception e) {
                }
                return f;
            }
            forget(f, key);
        }
        return null;
    }

    /** Forgets a filter whose document was closed. */
    public static void forget(ImageFilter f, String key) {
        synchronized (made) {
            Vector v = (Vector) made.get(key == null ? "" : key);
            if (v != null) v.removeElement(f);
        }
    }

    /** Reads the header of a page through the filter; the header keeps the filter. */
    public static PageImage readHeader(ImageFilter f, FilterContext fc) throws Exception {
        PageImage pi = f.decodeImage(fc);
        if (pi != null) {
            pi.filter = f;
            if (pi.fileName == null) pi.fileName = fc.fileName;
        }
        return pi;
    }

    /**
     * Picks the filter for a source and reads the header of one page; null when no filter reads
     * the source. The header keeps the filter.
     */
    public static PageImage createPageImage(String name, DocumentSource source, String path, Object location,
                                            DocumentPanel panel, boolean silent, ActivationListener listener,
                                            String fileName, String contentType, String logName, boolean thumbnail,
                                            int dpiX, int dpiY, int page, boolean hidden, int pageType,
                                            Object pageSpec, boolean readOnly, boolean strict, boolean printing,
                                            Object pageInfo, Object parent, Object serverOptions,
                                            boolean defaultScale, boolean fullPage, boolean unused1, boolean unused2)
            throws Exception {
        ImageFilter f = selectFilter(source, fileName != null ? fileName : name, contentType, panel, readOnly, null, listener, logName);
        if (f == null) return null;
        FilterContext fc = new FilterContext(source, fileName != null ? fileName : name, panel, listener, logName);
        if (location != null) fc.location = location;
        fc.contentType = contentType;
        fc.silent = silent;
        fc.thumbnail = thumbnail;
        fc.hidden = hidden;
        fc.pageType = pageType;
        fc.type = pageType;
        fc.pageSpec = pageSpec;
        fc.pageInfo = pageInfo;
        fc.strict = strict;
        fc.printing = printing;
        fc.serverOptions = serverOptions;
        fc.defaultScale = defaultScale;
        fc.fullPage = fullPage;
        fc.setPage(page);
        return readHeader(f, fc);
    }

    /** Forgets the filters made for an instance. */
    public static void release(String key) {
        synchronized (made) {
            made.remove(key == null ? "" : key);
        }
    }
}

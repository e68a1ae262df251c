/*
 * Turns an image stream into a BufferedImage by spooling the bytes to a file and having a toolkit
 * item borrowed from the global document pool render it. decodeImage is a separate path that hands
 * the stream straight to ImageIO. decode builds one DocumentPoolEntry on first use and keeps it in
 * the pool field for later calls. release takes that entry out of the global pool and clears the
 * field, so the next decode builds a fresh one. Both log overloads write only when logging was
 * enabled in the constructor.
 */
package app.decode;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import app.awt.AwtUtil;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import ji.document.pool.DocumentPoolEntry;
import ji.document.pool.DocumentPools;
import html.filter.ImageConverter;
import app.io.DataSource;
import app.io.DelegatingOutputStream;
import app.io.DocumentSource;
import app.io.StreamUtil;
import ji.logging.jiLogger;
import ji.pool.KeyFactory;
import ji.res.ResourceUtil;
import ji.res.jiRepository;
import app.util.AppUtil;
import app.util.Config;

import valritor.logging.jiLogManager;

/**
 * Decodes a single image stream into a BufferedImage through a pooled document toolkit.
 */
public class ImageDecoder implements jiLogger, ImageConverter {
    private String source;
    /**
     * Pool key and settings shared by every decode call; null until the first decode and null
     * again after release.
     */
    private DocumentPoolEntry pool = null;
    private DocumentPanel context = null;
    private boolean logEnabled;
    private String logPrefix;

    public ImageDecoder(String source, DocumentPanel context, boolean logEnabled, String logPrefix) {
        this.context = context;
        this.source = source;
        this.logEnabled = logEnabled;
        this.logPrefix = logPrefix;
    }

    /** A picture's stream decoded by itself (the image readers know its colour components); null when none reads it. */
    public BufferedImage decodeImage(InputStream stream, int components, String type) throws Exception {
        return javax.imageio.ImageIO.read(stream);
    }

    public BufferedImage decode(InputStream stream, int page, String type) throws Exception {
        // A null stream gives null without touching the pool.
        if (stream == null) return null;
        // jp2 data needs an installed extra resource; without it a placeholder is returned instead
        // of decoding. The placeholder is a 1x1 transparent image when failed images are hidden,
        // otherwise the repository icon, falling back to the named failure image when the icon is
        // null.
        if (type.equals("jp2") && !ResourceUtil.isInstalled(0, source, Config.getInstallPath(source))) {
            log("jpeg2000 decoding is not installed");
            Image image = null;
            if (!context.getBooleanSetting(DocumentFlags.SHOW_FAILED_IMAGES)) {
                image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
            if (image == null) {
                image = jiRepository.getIcon(4, 1, 0, 11, 11, context, context, null, source);
                if (image == null)
                    image = jiRepository.getImage(12, context, "failed.png", "vlpro.v1", context, source);
            }
            return AwtUtil.toBufferedImage(image);
        }
        log("requested image=" + page + ", type=" + type);

        DataSource dataSource = DataSource.getInstance(source);
        // Built once and then reused, so later calls share the same pool key and settings.
        if (pool == null)
            pool = new DocumentPoolEntry(AppUtil.getApplet(source), null, context.getOptions(), Config.getDefaults(), dataSource, source, context, true, this, context.isScreenshotReady(), true);

        // decode and return a buffered image
        DocumentPools.DocumentPoolItem item = null;

        try {
            item = DocumentPools.getGlobalPool().acquire(pool); // fetch item from global pool

            if (item != null) {
                // When the SYNC_POOL_LOAD option is on for this source, the borrowed item is told
                // to load synchronously.
                if (DocumentFlags.getBoolOptionValue(source, DocumentFlags.SYNC_POOL_LOAD))
                    item.getSettings().assignBool(DocumentFlags.SYNC_LOAD, true);

                dataSource = item.getDataSource();
                long imageHashString = AppUtil.computeHash(context.getDocumentData().toString());
                // write the output stream to disc
                String spoolId = dataSource.getSpoolFile(type, true, imageHashString, "-" + source.replace('~', '-') + "-" + page);
                File f = new File(spoolId);
                // An existing spool file is reused, so a repeated request for the same page skips
                // the copy.
                if (!f.exists()) {
                    DocumentSource to = new DocumentSource(spoolId, true, false, 0, source);
                    to.setWritable(true);
                    OutputStream os = new DelegatingOutputStream(to);

                    try {
                        StreamUtil.copy(stream, os, 10024);
                    } finally {
                        try {
                            // Closing in finally releases the spool file even when the copy
                            // throws; a close error is swallowed so it cannot replace the copy's
                            // exception.
                            os.close();
                        } catch (Exception ignore) {
                        }
                    }
                    log("Image spooled to disc as file: " + spoolId);
                }
                Object file = item.getDocument().getDocumentData();
                // The item is refreshed and reopened only when it does not already hold this spool
                // file, so a pooled item reused for the same page renders without reloading.
                if (file == null || !file.equals(spoolId)) {
                    item.refresh();
                    log("Open Image in pool Item");
                    item.addFile(spoolId);
                }
                log("Image toolkit created " + item.getLogName());
                log("Get rendered image");
                BufferedImage image = item.getPageImage();
                log("Image rendered");
                return image;
            } else {
                log("Could not obtain toolkit");
                return null;
            }
        }
        catch (Exception e) {
            // The exception is reported to the log manager and rethrown unchanged.
            jiLogManager.handleException(source, e);
            throw e;
        }
        finally {
            // Runs on every exit path, including the branch where no item was obtained.
            DocumentPools.getGlobalPool().release(item);
        }
    }

    public void log(String msg) {
        String s = msg;
        // The prefix and a colon are added only when the prefix is not empty.
        if (!AppUtil.isEmpty(logPrefix)) s = logPrefix + ": " + msg;
        if (logEnabled)
            jiLogManager.logText(source, s);
    }

    public void log(String msg, Throwable t) {
        log(msg);
        if (logEnabled)
            jiLogManager.logTraceStackTrace(source, t);
    }

    public void release() {
        if (pool != null) {
            // The entry leaves the global pool before its own release, then the field is cleared
            // so a later decode creates a new entry.
            DocumentPools.getGlobalPool().remove((KeyFactory) pool);
            pool.release();
            pool = null;
        }
    }
}

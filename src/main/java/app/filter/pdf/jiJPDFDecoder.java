/*
 * Adapts a PDF library decoder to the host's Decoder and SearchAware interfaces. init stores the
 * FilterInfo context, probe checks for PDF header and footer markers, and openFile builds the
 * decoder, wires in an image cache and an optional image handler, and asks through a conversation
 * for a password when one is needed. Rendering runs as prepare, then any number of renderBand
 * calls, then endPage, with a shared Lock held from prepare until endPage. applySearch and
 * getSearchRange take the same lock around each page they load, so they wait while a page is being
 * rendered. close tears down the decoder and finishes that work on the AWT event thread.
 */
package app.filter.pdf;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.conversation.ConversationHandler2;
import html.filter.Decoder;
import html.filter.FilterInfo;
import html.filter.ImageConverter;
import ji.filter.search.SearchAware;
import ji.filter.search.SearchHost;
import ji.filter.search.SearchResult;
import app.io.DocumentSource;
import ji.logging.jiLogger;

import org.jpedal.render.f;

/**
 * decodes PDF's
 */
public class jiJPDFDecoder implements Decoder, SearchAware {

    /**
     * Set by init, which must run first, because logging, probe and both property checks read it.
     */
    private FilterInfo context;
    /**
     * Its monitor is locked by close and by the task close queues. Its decoder field is null
     * before openFile and again once close has finished.
     */
    private DecoderHolder holder = new DecoderHolder();
    /**
     * Holds the name from the last openFile that got past setup. Another openFile with the same
     * name returns true without reopening, and any other name returns false.
     */
    private String openedPath;
    /**
     * Created along with each new decoder in openFile and null until then, which is why endPage
     * checks it.
     */
    private ImageCache imageCache = null;
    /**
     * Host image filter taken from the context. When present, openFile wraps it in a
     * PdfImageHandler.
     */
    private ImageConverter imageFilter;
    /**
     * serialises access to the decoder between page setup and release
     */
    private Lock lock = new Lock();
    // clip area of the page being rendered, used when drawing tiled images
    public static java.awt.Rectangle clipArea;

    /**
     * setup page
     */
    public void prepare(int targetIndex, float zoom) throws Exception {

        // The lock stays held after this returns and is freed only by endPage. Without
        // that call, applySearch, getSearchRange and the next prepare wait forever.
        lock.acquire();


        /**
         * clear out old page data
         */
        holder.decoder.g();

        /**
         * read the page data
         */
        holder.decoder.e(targetIndex);
    }

    /**
     * render a page
     */
    public void renderBand(Graphics2D graphics, int page, float zoom, Rectangle clipArea) throws Exception {
        // Stored before the draw call so that code reading this field during drawing sees this
        // band's clip. Because the field is static, every instance shares the last value set.
        jiJPDFDecoder.clipArea = clipArea;

        // Runs with the page already loaded by prepare, whose lock is still held.
        holder.decoder.a(zoom, page, graphics, false);
    }

    /**
     * make sure all resources used are freed (should stop memory leaks)
     */
    public void endPage() {
        /**
         * clean up memory
         */
        if (imageCache != null) {
            // Flushes and drops every image that ImageCache kept in its own map.
            imageCache.clearImages();
        }

        // Frees the lock taken by prepare so that a waiting prepare, applySearch or getSearchRange
        // can go ahead.
        lock.release();
    }

    /**
     * called to ask about page width
     */
    public float getPageWidth(int pageIndex) {
        // Reads without taking the lock, so it can be called while a page is being rendered.
        // pageIndex is passed on as given, with no range check here.
        return holder.decoder.e().m(pageIndex);
    }

    /**
     * called to ask about page height
     */
    public float getPageHeight(int pageIndex) {
        return holder.decoder.e().k(pageIndex);
    }

    /**
     * called to get total pages in file
     */
    public int getPageCount() {
        // applySearch uses this same count as its last page, and getMaxPages returns it unchanged.
        return holder.decoder.h();
    }

    public int getMaxPages() {
        return getPageCount();
    }

    /**
     * Pages are drawn in full colour.
     */
    public int getColorInfo() {
        return 24;
    }

    public int getFlags() {
        return 0;
    }

    /**
     * called to shutdown any resources required
     */
    public void close() {

        // While this monitor is held, the queued event-thread task cannot null the decoder.
        synchronized (holder) {
            if (holder.decoder != null) {
                // Cleared first so that a later openFile with the same name is not treated as
                // already open.
                openedPath = null;

                try {
                    holder.decoder.c();

                    // The second teardown step runs on the AWT event thread, either directly when
                    // already on it or queued with invokeLater.
                    if (EventQueue.isDispatchThread()) {
                        try {
                            holder.decoder.b();
                        } catch (Exception e) {
                            //keep closing
                        }
                        holder.decoder = null;
                    } else {
                        // Until the queued task runs, holder.decoder stays non-null while
                        // openedPath is null, so an openFile in that window logs a consistency
                        // problem and returns false.
                        EventQueue.invokeLater(new Runnable() {

                            public void run() {
                                synchronized (holder) {
                                    // Checked again because an earlier close may already have
                                    // nulled it.
                                    if (holder.decoder != null) {
                                        try {
                                            holder.decoder.b();
                                        } catch (Exception e) {
                                            //keep closing
                                        }
                                        holder.decoder = null;
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // If the first step throws, the failure is logged and the decoder is left in
                    // place.
                    context.getLogger().log("Problem closing decoder", e);
                }
            }
        }
    }

    /**
     * Returns true if the JAI library is in use
     */
    private boolean isJaiEnabled() {

        // The context name is read as key=value pairs separated by semicolons. Keys match
        // case-insensitively, the value must be exactly true, and the first matching key decides.
        // For example, usejai=x;useJai=true gives false, and so does usejai=TRUE.
        String properties = context.getName();
        if (properties != null) {

            StringTokenizer tokenizer = new StringTokenizer(properties, ";");
            while (tokenizer.hasMoreTokens()) {
                String prop = tokenizer.nextToken();
                int ptr = prop.indexOf('=');
                // Skips tokens with no '=' or nothing after it, such as usejai= or a bare word.
                if (ptr > -1 && ptr < prop.length() - 1) {
                    String key = prop.substring(0, ptr).toLowerCase(Locale.ENGLISH);
                    String value = prop.substring(ptr + 1);

                    if (key.equals("usejai")) {
                        return value.equals("true");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the custom renderer is enabled
     */
    public boolean isCustomRendererEnabled() {
        // Uses the same parsing as isJaiEnabled, looking for the key usecustomrenderer.
        String properties = context.getName();
        if (properties != null) {
            StringTokenizer tokenizer = new StringTokenizer(properties, ";");
            while (tokenizer.hasMoreTokens()) {
                String prop = tokenizer.nextToken();
                int ptr = prop.indexOf('=');
                if (ptr > -1 && ptr < prop.length() - 1) {
                    String key = prop.substring(0, ptr).toLowerCase(Locale.ENGLISH);
                    String value = prop.substring(ptr + 1);

                    if (key.equals("usecustomrenderer")) {
                        return value.equals("true");
                    }
                }
            }
        }
        return false;
    }

    public boolean openFile(String fileName, final DocumentSource iS) {

        // Saved so that the finally block can restore System.out on every path out of the method.
        PrintStream prevStream = System.out;
        try {
            context.getLogger().log("Opening PDF");

            // This assignment and the next one set static fields of library classes, so they
            // affect every instance. Both happen before the decoder is built.
            org.jpedal.io.m.g = context.getDirectory();

            /**
             * compatibility classes
             */
            org.jpedal.utils.e.a = new LoggerAdapter(context.getLogger());

            // A new open happens only when the decoder is null; otherwise the call just compares
            // names with openedPath.
            if (holder.decoder == null) {
                org.jpedal.h.a(true);

                holder.decoder = new org.jpedal.h();


                /**
                 * extract Images
                 */
                imageCache = new ImageCache();
                // The same cache instance goes both into the renderer object and into the decoder,
                // and it is the one endPage clears.
                holder.decoder.aq = new f(1, imageCache, false);

                holder.decoder.a(imageCache);

                imageFilter = context.getFilter();
                if (imageFilter != null) {
                    // Both flags come from parsing the context name.
                    PdfImageHandler handler = new PdfImageHandler(imageFilter, isJaiEnabled(), isCustomRendererEnabled());
                    if (handler != null) {
                        holder.decoder.a(handler, 1);
                    }
                }
                /**
                 * setup decoder for current file
                 */
                holder.decoder.c(false);

                // The DocumentSource is wrapped as an InputStream. openedPath is set only if this
                // call returns without throwing.
                holder.decoder.a(new StreamAdapter(iS), false);
                openedPath = fileName;

                /**
                 * check file encrypted
                 */
                if (holder.decoder.i()) {

                    context.getLogger().log("PDF is encrypted");

                    /**
                     * check user password
                     */
                    if (holder.decoder.k() == false) {
                        context.getLogger().log("Password required for this PDF");

                        ConversationHandler2 conv = context.getConversation();
                        String passwordKey = "pdfOpenPassword";

                        boolean firstTry = true;
                        // Allows at most three prompts, with retry going 3, 2, 1 and then stopping
                        // at 0. The first prompt uses pdfOpenSecurity and later ones use
                        // pdfOpenSecurityRetry. A correct password breaks out, and a cancel ends
                        // the loop before the next prompt.
                        int retry = 3;
                        while (retry-- > 0 && ! conv.isCancelled()) {
                            if (firstTry == false) {
                                conv.awaitResults("pdfOpenSecurityRetry");
                            } else {
                                conv.awaitResults("pdfOpenSecurity");
                            }

                            // A cancel during the prompt skips trying the password.
                            if (!conv.isCancelled()) {
                                String password = conv.getResult(passwordKey);
                                // Each entered password is handed to the decoder, then checked
                                // with the same call used before the loop.
                                holder.decoder.a(password);
                                if (holder.decoder.k()) {
                                    break;
                                }
                                firstTry = false;
                            }
                        }

                        // Every path here calls conv.close() once; a cancel returns false without
                        // showing the failure message.
                        if (conv.isCancelled()) {
                            // close() also nulls openedPath, so this source is not treated as open
                            // afterwards.
                            conv.close();
                            close();
                            return false;
                        } else if (!holder.decoder.k()) {
                            // Shown only after every attempt has failed without a cancel.
                            conv.start("pdfOpenSecurityFailed");
                            conv.close();
                            close();

                            return false;
                        } else {
                            conv.close();
                        }
                    }
                }

                return true;
            } else {
                context.getLogger().log("Already open");
                // Opening the same name again counts as success. A different name while a decoder
                // exists fails without opening it.
                if (openedPath != null && openedPath.equals(fileName)) {
                    return true;
                } else {
                    context.getLogger().log("Consistency problem");
                    return false;
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including errors from the library, is logged and the partly built
            // decoder is closed.
            context.getLogger().log("Problem opening " + fileName, e);
            close();

        } finally {
            // restore System.out in case a library replaced it
            System.setOut(prevStream);
        }
        // Reached only after an exception.
        return false;
    }

    /**
     * used by caller to detect rotations set in PDF
     */
    public int getRotation(int page) {
        return holder.decoder.e().n(page);
    }

    public String getExtension() {
        return "pdf";
    }

    public String getMimeType() {
        return "application/pdf";
    }

    public String getDescription() {
        return "PDF";
    }

    public void init(FilterInfo context) throws Exception {
        // Must be the first call made. When usejai=true it throws ClassNotFoundException if the
        // JAI class cannot be loaded; otherwise it sets a static library flag.
        this.context = context;
        if (isJaiEnabled()) {
            // Test if JAI is on the classpath
            try {
                Class.forName("javax.media.jai.JAI");
            } catch (ClassNotFoundException ex) {
                context.getLogger().log("Cannot display PDFs as JAI is not on the classpath", ex);
                throw ex;
            }
            org.jpedal.io.h.a(true);
        }
    }

    /**
     * Pages are searched from 1 to pageCount inclusive. The lock is taken per page, so other calls
     * can run between pages, and a lock still held from prepare stalls the search.
     */
    public void applySearch(SearchResult search, SearchHost results) {

        // Passed to searchFinished: 1 when every page was visited, 2 when a Throwable ended the
        // search early.
        int finalMode = 1;
        // Read outside the lock, before any page is loaded.
        int pageCount = holder.decoder.h();

        int pdfPage = 1;
        try {

            results.searchStarted(search, 1, pageCount);
            // After a full pass pdfPage is pageCount + 1, so a 3-page file gives searchFinished
            // the value 4. After a failure it gets the page that failed.
            for (pdfPage = 1; pdfPage <= pageCount; pdfPage++) {

                boolean wasFound = false;

                try {
                    // Taken per page and released in the finally even when the page throws. The
                    // Throwable then still reaches the outer catch.
                    lock.acquire();

                    /**
                     * initialise page
                     */
                    holder.decoder.e(pdfPage);
                    /**
                     * search page for text
                     */
                    org.jpedal.grouping.a grouping = holder.decoder.q();
                    // A page with no grouping object reports no matches but is still marked as
                    // searched.
                    if (grouping != null) {
                        org.jpedal.objects.f pages = holder.decoder.e();
                        int x1, y1, x2, y2;

                        // x2 - x1 and y2 - y1 cancel back to the second and fourth values read, so
                        // those two values give the search rectangle's width and height.
                        x1 = pages.d(pdfPage);
                        x2 = x1 + pages.e(pdfPage);

                        y1 = pages.c(pdfPage);
                        y2 = y1 + pages.b(pdfPage);

                        float[] coordArr = null;
                        try {
                            // A multi-term search passes all its terms at once; a single search
                            // wraps its text in a one-element array.
                            if (search.isMultiTerm()) {
                                coordArr = grouping.a(new Rectangle(x1, y1, x2 - x1, y2 - y1), pdfPage, search.getTerms(), 8);
                            } else {
                                coordArr = grouping.a(new Rectangle(x1, y1, x2 - x1, y2 - y1), pdfPage, new String[]{search.getText()}, 8);
                            }
                        } catch (org.jpedal.exception.a pdfe) {
                            //ignore errors, we'll just miss this text
                        }

                        /**
                         * draw coords
                         */
                        if ((coordArr != null) && (coordArr.length != 0)) {

                            wasFound = true;
                            /**
                             * convert raw to Rectangles object
                             */
                            Rectangle2D rect;
                            Vector b = null;
                            // The result is read in groups of five floats, the first four becoming
                            // x, y, width and height. Ten floats therefore give two rectangles.
                            for (int ii = 0; ii < coordArr.length; ii += 5) {

                                rect = new Rectangle2D.Float(coordArr[ii], coordArr[ii + 1], coordArr[ii + 2], coordArr[ii + 3]);

                                // Each rectangle goes out in its own one-element Vector, so
                                // addMatches runs once per hit. Every hit is labelled with
                                // search.getText(), even in a multi-term search.
                                b = new Vector();
                                b.addElement(rect);

                                results.addMatches(pdfPage, b, search.getText(), search, 1, 72);

                            }
                        }

                    }

                    // Called with false after each page and before the lock is released, just as
                    // getSearchRange does.
                    holder.decoder.b(false);
                    results.pageSearched(pdfPage, search);
                } finally {
                    lock.release();
                }

                /**
                 * inform notification of progress
                 */
                double scalingFactor = 0f;
                // Reported outside the lock, once per page, whether or not anything matched.
                results.progress(search, scalingFactor, pdfPage, wasFound);


                if (wasFound) {
                    // Called at most once per page, however many rectangles that page had.
                    results.matchFound(search);
                }
            }
        } catch (Throwable e) {
            // Also catches an InterruptedException from acquire and any exception thrown by the
            // host callbacks.
            context.getLogger().log("", e);

            finalMode = 2;
        } finally {
            results.searchFinished(search, pdfPage, finalMode);
        }
    }

    /**
     * extract text from PDF
     */
    public String getSearchRange(int xStart, int yStart, int yEnd, int xEnd, int wantedPage, boolean asXML) {
        // Stays null when the lock wait is interrupted, no grouping exists, extraction fails or no
        // text is found. Every failure is logged and none is thrown.
        String textInRegion = null;
        try {
            try {
                /**
                 * extract text
                 */
                lock.acquire();
                // These static library calls run under the lock, before the decoder is set up for
                // this extraction.
                org.jpedal.fonts.c.b();

                org.jpedal.h.a(true);

                boolean currentlyXml = false;
                boolean ignoreHeaderFooter = true;
                if (asXML) {
                    // xml is requested, so tell decoder to prepare xml groupings
                    holder.decoder.n();
                    currentlyXml = true;
                } else {
                    // prepare regular text groupings insted
                    holder.decoder.m();
                }


                holder.decoder.c(1);
                // The page is loaded only after the grouping mode call and the setting call just
                // before it.
                holder.decoder.e(wantedPage);


                org.jpedal.grouping.a grouping = holder.decoder.q();
                if (grouping != null) {
                    org.jpedal.grouping.a geo = grouping;

                    // acquire text string
                    try {
                        // The order changes here: the caller's xStart, yStart, yEnd, xEnd are
                        // passed on as xStart, xEnd, yStart, yEnd.
                        textInRegion = geo.a(xStart, xEnd, yStart, yEnd, wantedPage, currentlyXml, ignoreHeaderFooter);

                    } catch (org.jpedal.exception.a e) {
                        context.getLogger().log("PdfException occurred while extracting text", e);
                    }

                    // if no text found, signal to user
                    if (textInRegion == null) {
                        context.getLogger().log("No text found");
                    } else if (asXML) {
                        // if xml, wrap in tags
                        StringBuilder tmpStrBuf = new StringBuilder();
                        // The result becomes an XML declaration and blank lines, followed by the
                        // text inside a TEXT element.
                        tmpStrBuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
                        tmpStrBuf.append("\n\n<TEXT>\n");
                        tmpStrBuf.append(textInRegion);
                        tmpStrBuf.append("\n\n</TEXT>\n");
                        textInRegion = tmpStrBuf.toString();
                    }
                }
                // Runs even when no grouping exists, but is skipped when an earlier step throws.
                holder.decoder.b(false);
            } finally {
                lock.release();
            }
        } catch (Throwable e) {
            context.getLogger().log("An exception occurred while extracting text", e);
        }
        return textInRegion;
    }

    public int probe(DocumentSource input) {
        // Returns the code worked out by detectPdf.
        return detectPdf(input, context.getLogger());
    }

    private static int detectPdf(DocumentSource iS, jiLogger log) {
        String name = "PDFFilter: ";
        // Result codes: 6 when no %PDF- header is found in the first 1024 bytes or reading fails
        // first; 2 for a header without %%EOF in the last 1024 bytes; 1 for both; 0 for a header
        // in a file of 10 bytes or fewer.
        int can = 6;

        try {
            iS.seek(0);

            log.log(name + "Test for PDF File");

            byte[] testData;

            /**
             * test for header
             */
            log.log(name + "New PDF Test");
            // The buffer is min(length, 1024) bytes, so a 300-byte source gives a 300-byte buffer.
            // Only the filled part is turned into text.
            testData = new byte[((iS.getLength() > 1024) ? 1024 : (int) iS.getLength())];
            int filled = iS.read(testData);
            String testString = new String(testData, 0, filled); //read top 1k


            // The marker may sit anywhere in that block, not only at offset 0.
            if (testString.indexOf("%PDF-") != -1) {
                log.log(name + "PDF Test Found Header");
                can = 2;

                /**
                 * test for footer
                 */
                long fileSize = iS.getLength();
                // For a 5000-byte file this seeks to 3976 and rereads 1024 bytes into the same
                // buffer, which already has that size.
                int positionOfEnd = (int) Math.min(fileSize, 1024);
                if (positionOfEnd > 10) {


                    iS.seek(fileSize - positionOfEnd);
                    filled = iS.read(testData);

                    testString = new String(testData, 0, filled); //read end 1k

                    boolean hasFooter = testString.indexOf("%%EOF") != -1;
                    log.log(name + "PDF Test Footer: " + testString);
                    log.log(name + "PDF Test Footer Found: " + hasFooter);

                    if (hasFooter) {
                        can = 1;
                    }
                } else {
                    log.log(name + "PDF Test No Footer");

                    can = 0;

                }
            }
        } catch (Exception e) {
            log.log("", e);
        }

        log.log(name + "PDF Test Failure");

        return can;
    }

    private class StreamAdapter extends InputStream {

        /**
         * Reads are forwarded straight to the source. Other InputStream methods keep their default
         * behaviour, built on these two reads.
         */
        DocumentSource source;

        public StreamAdapter(DocumentSource source) {
            this.source = source;
        }

        public int read() throws java.io.IOException {
            return source.read();
        }

        public int read(byte[] data, int offset, int length) throws java.io.IOException {
            return source.read(data, offset, length);
        }
    }

    /**
     * Lets the anonymous task in close reach the decoder and null it. It also serves as the
     * monitor that both sides lock.
     */
    private class DecoderHolder {

        org.jpedal.h decoder;
    }

    private class Lock {

        /**
         * True from acquire until release. It is not tied to a thread, so a thread that already
         * holds it waits like any other, and any thread may release it.
         */
        private boolean busy = false;

        synchronized private void acquire() throws InterruptedException {
            while (busy == true) {
                // Waits at most one second before checking again, so a missed notify only delays
                // the waiter.
                wait(1000);
            }
            busy = true;
        }

        synchronized private void release() {
            busy = false;
            // Wakes every waiter, but only one leaves the loop; the rest see busy again and go
            // back to waiting.
            this.notifyAll();
        }
    }

    private class LoggerAdapter implements org.jpedal.utils.d {

        private jiLogger logger;

        public LoggerAdapter(jiLogger logger) {
            this.logger = logger;
        }

        /**
         * Forwards each library message to the host logger unchanged.
         */
        public void a(String s) {
            logger.log(s);
        }
    }

    /**
     * Images with a Boolean galranixGenerated property stay in this map rather than the superclass
     * cache, and lookups check the map first. clearImages flushes and drops them.
     */
    public class ImageCache extends org.jpedal.io.m {

        private Hashtable images = new Hashtable();

        @Override
        public synchronized boolean a(String name, BufferedImage image, boolean useHiResImageForDisplay, boolean saveImage, String image_type) {
            // Images flagged as generated by the viewer are kept here instead of in the jPedal cache.
            if (image.getProperty("galranixGenerated") instanceof Boolean) {
                this.images.put(name, image);
                // Kept images return false without reaching the superclass, so the library cache
                // never holds them.
                return false;
            }
            return super.a(name, image, useHiResImageForDisplay, saveImage, image_type);
        }

        @Override
        public synchronized BufferedImage a(String name) {
            BufferedImage img = null;
            java.lang.Object obj = images.get(name);
            // A name stored here hides any image with the same name in the superclass cache.
            if (obj != null) { // check the image cache
                img = (BufferedImage) obj;
            } else { // not contained within the image cache.
                img = super.a(name);
            }
            return img;
        }

        /**
         * Flushes each stored image to free its resources, then removes it, leaving the map empty.
         */
        public void clearImages() {
            java.util.Iterator it = images.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                java.awt.image.BufferedImage image = (BufferedImage) entry.getValue();
                if (image != null) {
                    image.flush(); // Additional code to clean up the images to relieve memory pressure.
                }
                it.remove();
            }
            images.clear();
        }
    }
}

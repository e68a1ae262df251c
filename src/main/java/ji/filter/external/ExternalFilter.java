/*
 * Adapts a renderer supplied by an ExternalPlugin to the viewer's filter, search and logging
 * interfaces. installDecoder creates the plugin's Decoder lazily, once, after installing the
 * plugin's libraries. openDocument probes through it. decodeImage opens the file once and builds a
 * PageImage whose size is converted from 72 dpi page points to the target resolution.
 * prepareDecode then renders that page into the image source band by band under a memory limit.
 * duplicate makes copies that share the decoder, and only the owning filter closes it and disposes
 * the plugin in releaseResources.
 */
package ji.filter.external;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import ji.conversation.ConversationHandler2;
import ji.conversation.control.ConversationController;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import html.filter.BaseFilter;
import html.filter.CopyTarget;
import html.filter.Decoder;
import html.filter.FilterCapabilities;
import html.filter.FilterContext;
import html.filter.FilterEventListener;
import html.filter.FilterInfo;
import html.filter.FilterSet;
import html.filter.ImageConverter;
import html.filter.ImageFilter;
import html.filter.PartialDocRebuilder;
import html.filter.RebuildableDecoder;
import html.filter.SourceFilter;
import ji.filter.search.SearchAware;
import ji.filter.search.SearchHost;
import ji.filter.search.SearchResult;
import app.image.ImageHelper;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DataSource;
import app.util.DocumentSettings;
import app.io.DocumentSource;
import ji.logging.jiLogger;
import ji.res.MessageResources;
import ji.res.ResourceUtil;
import app.util.AppUtil;
import app.util.CacheCleaner;
import app.util.Config;
import app.util.ViewerDefaults;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

public class ExternalFilter extends BaseFilter
        implements FilterCapabilities, FilterSet, jiLogger, SourceFilter, SearchAware {
    /**
     * Supplies the name, libraries, decoder class, options and resolution; swapped by setPlugin.
     */
    private ExternalPlugin plugin;
    /**
     * Byte budget for one render band in prepareDecode (4 MiB). It is static, so once flagU1
     * raises it to 512 MiB every ExternalFilter uses the larger value; nothing in this class
     * lowers it again.
     */
    protected static int memoryLimit = 4194304;
    /**
     * Opened lazily from the context file name in decodeImage, reused for later pages, and closed
     * and cleared in releaseResources.
     */
    DocumentSource input;
    /**
     * Null until installDecoder succeeds; copies made by duplicate hold the same instance.
     */
    protected Decoder decoder;
    protected jiLogger logger = null;
    /**
     * True once decoder.openFile has succeeded on the current input; setPlugin and
     * releaseResources reset it so the file is reopened.
     */
    private boolean opened = false;

    /**
     * Creates a new ExternalFilter object.
     */
    public ExternalFilter(ExternalPlugin plugin) {
        this.plugin = plugin;
    }

    public String getName() {
        return plugin.getName();
    }

    /**
     * Changes the plug-in; the next open installs its decoder.
     */
    protected void setPlugin(ExternalPlugin plugin) {
        // The old decoder is closed and cleared so the next installDecoder builds one from the new
        // plugin; the input is left open and is reopened through the new decoder.
        if (decoder != null) {
            decoder.close();
            decoder = null;
            opened = false;
        }
        this.plugin = plugin;
    }

    public PageImage decodeImage(FilterContext context) throws Exception {
        // A no-op after the first successful install, so every page after the first reuses the
        // decoder.
        installDecoder(context.handler, context.panel);

        if (decoder instanceof RebuildableDecoder) {
            PartialDocRebuilder.rebuildPage(context, config, this);
        }

        // A thumbnail is rendered only when the context asks for one and its pageType is not 6.
        boolean thumbnail = (context.thumbnail) &&
            (context.pageType != 6);
        String resourceName = null;

        if (input == null) {
            input = new DocumentSource(context.fileName, false, false, 0,
                                       false, config);
        }

        // On failure null is returned and opened stays false, so the next call tries to open the
        // file again.
        if (!opened) {
            log(new StringBuffer().append("Opening ").append(context.fileName)
                                  .toString());

            if (!decoder.openFile(context.fileName, input)) {
                log("Unable to open file");

                return null;
            }

            opened = true;
        }

        PageImage image = new PageImage();
        image.colorDepth = decoder.getColorInfo();
        // Runs first because it settles image.pageIndex, which may come from a page fragment in
        // the location, before any size is read.
        applyDimensions(decoder, context.pageIndex, context.location, image,
                        context.panel.isSourceAvailable());

        int pageIndex = image.pageIndex;
        int rotation = decoder.getRotation(pageIndex);

        // At 90 or 270 degrees width and height swap: a 612 x 792 point page becomes 792 wide and
        // 612 high.
        if ((rotation == 90) || (rotation == 270)) {
            image.setHeight((int) decoder.getPageWidth(pageIndex));
            image.setWidth((int) decoder.getPageHeight(pageIndex));
        } else {
            image.setWidth((int) decoder.getPageWidth(pageIndex));
            image.setHeight((int) decoder.getPageHeight(pageIndex));
        }

        // Unscaled sizes are page points at 72 dpi. prepareDecode derives its scale from getWidth /
        // unscaledWidth.
        image.unscaledWidth = image.getWidth();
        image.unscaledHeight = image.getHeight();
        image.dpiX = 72;
        image.dpiY = 72;

        DocumentSettings settings = new DocumentSettings(config);
        // bpp is fixed at 24, so the 4-bytes-per-pixel branch below always runs.
        int bpp = 24;
        boolean ejace = settings.getBoolean(DocumentFlags.AUTO_LIMIT_PDF_RESOLUTION);
        // Comes from the plugin when it is available, otherwise from ViewerDefaults.pdfResolution.
        double resolution = (double) getResolution();

        // Thumbnails use 36 dpi, half of 72: a 612 point width becomes ceil(612 / 72 * 36) = 306
        // pixels.
        if (thumbnail) {
            resolution = 36;
            image.setWidth((int) Math.ceil((double) image.getWidth() / 72 *
                resolution));
            image.setHeight((int) Math.ceil((double) image.getHeight() / 72 *
                resolution));
            image.setDpiX(resolution);
            image.setDpiY(resolution);
        } else if (ejace) {
            // Estimates pixel size at full resolution: a 612 x 792 point page at 300 dpi gives
            // 2550 x 3300 = 8,415,000 pixels.
            int awidth = (int) ((double) image.getWidth() / 72 * resolution);
            int tmpheight = (int) ((double) image.getHeight() / 72 * resolution);
            long size = settings.getLong(DocumentFlags.MEMORY_LIMIT);
            long evalSize = ((int) Math.ceil(awidth) * (int) Math.ceil(tmpheight));

            if (bpp > 8) {
                // Four bytes per pixel turns that example into 33,660,000 bytes, while the
                // configured limit is doubled.
                evalSize *= 4;
                size *= 2;
            }

            // Lower the resolution so the rendered page stays within the configured size
            if (evalSize > size) {
                // Dividing the resolution by the square root scales the pixel count by 1/modifier.
                // With a limit of 10,000,000 doubled to 20,000,000, modifier = 1.683 and 300 /
                // 1.297 rounds to 231 dpi.
                double modifier = (double) evalSize / (double) size;
                resolution = Math.round(resolution / Math.sqrt(modifier));
            }

            image.setWidth((int) Math.ceil((double) image.getWidth() / 72 *
                resolution));
            image.setHeight((int) Math.ceil((double) image.getHeight() / 72 *
                resolution));
            image.setDpiX(resolution);
            image.setDpiY(resolution);
        } else {
            // Without thumbnail or limit the plugin resolution is used as is: 612 points at 150
            // dpi becomes 1275 pixels.
            image.setWidth((int) Math.ceil((double) image.getWidth() / 72 *
                resolution));
            image.setHeight((int) Math.ceil((double) image.getHeight() / 72 *
                resolution));
        }

        // The default branch sets no dpi itself, so it is applied here for every branch.
        image.setDpiX(resolution);
        image.setDpiY(resolution);
        image.decoderFlags = decoder.getFlags();

        // The output is always 8 bits per channel with 3 channels, whatever the decoder's color
        // info.
        image.bitDepth = 8;

        image.channels = 3;
        image.bitsPerPixel = 24;
        image.properties = new Hashtable();
        image.imageInfo = DocumentSource.getInfo(context.source.getName(),
                                                 config);
        image.fileName = context.fileName;
        image.setCompression(5);
        // pageCount comes from the decoder, while applyDimensions may have set the max page to 1
        // for a page fragment.
        image.pageCount = decoder.getPageCount();
        image.colorSpace = decoder.getColorInfo();

        return image;
    }

    /**
     * Synchronized so concurrent callers create a single decoder. The result of installLibraries
     * is not checked. Any Throwable from creation or init is wrapped in an Exception. A class that
     * is not a Decoder leaves the field null, so "Unable to create renderer" is thrown.
     */
    private synchronized void installDecoder(
        ActivationListener cv, DocumentPanel dp) throws Exception {
        if (decoder != null) {
            return;
        }

        log("Installing libraries");
        installLibraries(cv, dp);

        log("Creating decoder");

        try {
            Object dec = AppUtil.newInstanceFrom(plugin.getDecoderClass(),
                                                 config);

            if (dec instanceof Decoder) {
                ExternalFilterInfo fi = new ExternalFilterInfo(
                        plugin.getFilter());
                // The plugin's decoder options reach the decoder through FilterInfo.getName.
                fi.name = plugin.getDecoderOptions();
                ((Decoder) dec).init(fi);
                // Assigned only after init returns, so a failing init leaves decoder null and the
                // next call retries the whole install.
                decoder = (Decoder) dec;
            }
        } catch (Throwable ex) {
            log("Decoder creation failed", ex);
            throw new Exception(ex);
        }

        if (decoder == null) {
            throw new Exception("Unable to create renderer");
        }
    }

    /**
     * Renders the page described by context.pageImage into context.imageSource in horizontal bands
     * sized by memoryLimit. Failures from installDecoder propagate; later exceptions go to the log
     * manager and are not rethrown.
     */
    public void prepareDecode(FilterContext context) throws Exception {
        installDecoder(context.handler, context.panel);

        try {
            PageImage image = context.pageImage;
            String fileName = image.fileName;
            Event progEvent = new Event(this, 23, "0");
            ActivationListener pp = context.handler;

            if (pp != null) {
                progEvent.setValue("0");
                sendProgress(pp, progEvent, context);
            }

            try {
                int page = image.pageIndex;
                DocumentPanel dp = context.panel;
                ImageSource is = context.imageSource;
                double ratio = 1;
                // ratio is output pixels per page point: 1275 / 612 = 2.083 at 150 dpi.
                ratio = (double) image.getWidth() / (double) image.unscaledWidth;
                log(new StringBuffer().append("Scale Factor = ").append(ratio)
                                      .toString());

                // Bytes in one scaled row at 4 bytes per pixel: 612 * 4 * 2.083 = 5100.
                int scaledWidth = (int) ((image.unscaledWidth * 4) * ratio);

                if (DocumentFlags.getBoolOptionValue(config, DocumentFlags.flagU1)) {
                    memoryLimit = 1024 * 512 * 1024;
                }

                // Point rows that fit the budget: 4194304 / 2.083 / 5100 = 394.
                int unscaledBandHeight = (int) ((memoryLimit / ratio) / scaledWidth);
                double bydiv = 0;

                double qwer = 0;
                int qwq = 0;

                // Clamped to at least one row and at most the page height in points.
                if (unscaledBandHeight < 1) {
                    unscaledBandHeight = 1;
                } else if (unscaledBandHeight > image.unscaledHeight) {
                    unscaledBandHeight = image.unscaledHeight;
                }

                // In the example each band is 394 * 2.083 = 820 pixels and 792 / 394 gives 2 full
                // bands.
                int bandHeight = (int) (unscaledBandHeight * ratio);
                int bandCount = image.unscaledHeight / unscaledBandHeight;
                log(new StringBuffer().append("Band count: ").append(bandCount)
                                      .append(", band size: ")
                                      .append(bandHeight).toString());

                // percent uses the count before a partial band is added, so 2 bands give 50 per
                // band.
                double percent = 100.0 / bandCount;
                sendProgress(pp,
                             new Event(this, 9,
                                       MessageResources.getMessage(1727,
                                           config,
                                           new Object[] { dp.getPageLabel(page,
                                                                          null) }),
                                       0), context);
                // The example covers 2 * 820 = 1640 pixels. 792 % 394 = 4 leftover points add 4 *
                // 2.083 = 8 pixels, so the total is 1648 and the band count becomes 3.
                int currentbandheigh = bandCount * bandHeight;

                if ((image.unscaledHeight % unscaledBandHeight) != 0) {
                    currentbandheigh += (int) ((image.unscaledHeight -
                        (bandCount * unscaledBandHeight)) * ratio);
                    bandCount++;
                }

                // Bands are one pixel taller; spread the surplus as overlap between bands
                if (currentbandheigh < image.getHeight()) {
                    bandHeight++;
                    // With an image height of 1650, 1648 < 1650, so bands become 821 pixels and
                    // bydiv = (1648 - 1650 + 3) / 3 = 1/3.
                    bydiv = ((currentbandheigh - image.getHeight()) + (double) (bandCount)) / bandCount;
                }

                // One band-sized buffer is reused for every band; TYPE_INT_RGB matches the 4 bytes
                // per pixel in the budget.
                BufferedImage bi = new BufferedImage(image.getWidth(),
                                                     bandHeight,
                                                     BufferedImage.TYPE_INT_RGB);

                Graphics2D graphics = null;

                try {
                    // The image source takes the full page size; rr joins the buffer's pixels to
                    // it and is reset before each band and moved down by setOffset after it.
                    is.setSize(image.getWidth(), image.getHeight());
                    is.configure(4, false);

                    ImageHelper rr = new ImageHelper(config, dp, image, null,
                                                     bi.getSource(), 0, 0,
                                                     bi.getWidth(),
                                                     bi.getHeight(), 0, is, 1);
                    boolean js = false;

                    try {
                        int modulus = 1;
                        int page1 = 1;
                        Rectangle view = new Rectangle(0, 0, image.getWidth(),
                                                       bandHeight);
                        // prepare is called once per page before the loop and is paired with
                        // endPage in the finally block.
                        decoder.prepare(page, (float) ratio);
                        // Render the page band by band to limit memory use
                        for (int i = 0; (i < bandCount) && !isAborted(image, config);
                                i++) {
                            // A fresh Graphics2D per band, disposed at the end of each pass.
                            graphics = bi.createGraphics();

                            // Clears the whole buffer, including the extra row, before the decoder
                            // draws.
                            graphics.setColor(Color.yellow);
                            graphics.fillRect(0, 0, image.getWidth(),
                                              bandHeight + 1);
                            rr.reset();
                            // Shifts the page up by i band heights so band i's rows fall inside
                            // the buffer.
                            graphics.translate(0, -(bandHeight * i));
                            decoder.renderBand(graphics, page, (float) ratio,
                                               view);

                            boolean done = rr.advance(0L, true);

                            progEvent.setValue(String.valueOf(i * percent));
                            sendProgress(pp, progEvent, context);

                            if (done) {
                                if ((rr.getFlags() | 0x40) == 0x40) {
                                    js = false;
                                } else if ((rr.getFlags() | 0x80) == 0x80) {
                                    js = false;
                                }
                            }

                            // The next band steps bandHeight - 1, overlapping one row, when qwer
                            // has crossed a whole number since its previous value; with bydiv 1/3
                            // over 3 bands qwer is 0, 0.33, 0.67, so no band overlaps.
                            if ((bydiv > 0) && ((int) qwer > (int) (qwer - bydiv))
                                    )//check for partial band
                            {
                                view.translate(0, bandHeight - 1);
                                rr.setOffset(0, bandHeight - 1);
                                qwq++;
                            } else {
                                view.translate(0, bandHeight);
                                rr.setOffset(0, bandHeight);
                            }

                            qwer += bydiv;

                            graphics.dispose();
                        }

                        if (rr.isDone()) {
                            image.bitsPerPixel = 24;
                        }
                    } catch (Exception ie) {
                        // A failing band is logged and the remaining bands are skipped; the
                        // finally block still ends the page and finishes the source.
                        log(null, ie);
                    } finally {
                        decoder.endPage();

                        if (bi != null) {
                            bi.flush();
                            bi = null;
                        }

                        if (rr != null) {
                            rr.release();
                        }

                        // is.finish runs whenever bitsPerPixel is above 1, which holds for the 24
                        // that decodeImage sets.
                        if (image.bitsPerPixel > 1) {
                            is.finish();
                        }

                        if (pp != null) {
                            progEvent.setValue("100");
                            sendProgress(pp, progEvent, context);
                        }
                    }
                } finally {
                    // Covers a band whose graphics was created but not disposed when an exception
                    // left the loop.
                    if (graphics != null) {
                        graphics.dispose();
                    }
                }
            } finally {
                log("Finished Filling Dib");
                // The closing event 10 is sent whether rendering succeeded or not.
                sendProgress(pp, new Event(this, 10),
                             context);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(config, ex);
        }
    }

    /**
     * Copies (CopyTarget) share the owner's decoder, so only the owning filter closes the decoder
     * and disposes the plugin. Each filter closes its own input.
     */
    public void releaseResources(PageImage page, DocumentPanel dp) {
        if (!(this instanceof CopyTarget)) {
            if (decoder != null) {
                decoder.close();
                decoder = null;
            }

            if (plugin != null) {
                plugin.dispose();
            }
        }

        try {
            if (input != null) {
                // Clearing input and opened makes the next decodeImage create and open a new
                // DocumentSource.
                opened = false;
                input.close();
                input = null;
            }
        } catch (Exception ex) {
            log("", ex);
        }
    }

    public int[] readPageSizes(DocumentSource ds, PageImage page,
                               String fileName) throws Exception {
        int[] npages = null;

        // No sizes are read here; the result is always null.
        return npages;
    }

    public void highlightSearchResult(SearchResult result, DocumentPanel dp,
                                      SearchHost regionHost, PageImage page,
                                      String fileName, int rotation)
        throws Exception {
        // Only the result and region host reach the decoder; nothing happens if the decoder cannot
        // search.
        if (decoder instanceof SearchAware) {
            ((SearchAware) decoder).applySearch(result, regionHost);
        }
    }

    public String[] getSearchBounds(int x1, int y1, int x2, int y2, int type) {
        // Both entries stay null when the decoder is not SearchAware.
        String[] ret = new String[2];

        if (decoder instanceof SearchAware) {
            // The decoder takes coordinates as x1, y1, y2, x2; entry 0 holds the range for asXml
            // true and entry 1 for false.
            ret[0] = ((SearchAware) decoder).getSearchRange(x1, y1, y2, x2,
                    type, true);
            ret[1] = ((SearchAware) decoder).getSearchRange(x1, y1, y2, x2,
                    type, false);
        }

        return ret;
    }

    public boolean isSearchable() {
        return decoder instanceof SearchAware;
    }

    /** The viewer's search panel searches the document through the decoder, when it can search. */
    public void applySearch(SearchResult search, SearchHost host) {
        try {
            highlightSearchResult(search, null, host, null, null, 0);
        } catch (Exception ex) {
            log("", ex);
        }
    }

    public String getSearchRange(int xStart, int yStart, int yEnd, int xEnd, int page, boolean asXml) {
        // Passing xEnd and yEnd to getSearchBounds' x2 and y2 restores the decoder's order; asXml
        // selects entry 0, otherwise entry 1.
        return getSearchBounds(xStart, yStart, xEnd, yEnd, page)[asXml ? 0 : 1];
    }

    public boolean isPluginAvailable() {
        return plugin.isAvailable();
    }

    /**
     * Chooses the page to render. A page number in the location's fragment wins and limits the max
     * page to 1. A remote source with a location but no fragment gets page 1. The result is
     * clamped to the decoder's page count, and requestedPage keeps the caller's index.
     */
    private final void applyDimensions(Decoder decoder, int pageIndex,
                                       Object ct, PageImage page,
                                       boolean isRemote) {
        int oldPageIndex = pageIndex;

        page.setMaxPage(decoder.getMaxPages());

        try {
            page.pageNumberSet = false;

            if (decoder != null) {
                if (ct != null) {
                    if (AppUtil.hasPageFragment(ct, config)) {
                        // -1 marks that no page number was found, so pageNumberSet stays false.
                        int pageNumber = AppUtil.getPageNumber(ct, -1, config);
                        page.pageNumberSet = pageNumber != -1;
                        if (page.pageNumberSet) {
                            pageIndex = pageNumber;
                            page.setMaxPage(1);
                        }
                    } else {
                        try {
                            if (isRemote) {
                                pageIndex = 1;
                                page.pageNumberSet = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                // Clamp example: page 12 on a 10-page document becomes 10; the clamp also applies
                // when no location is given.
                pageIndex = Math.min(pageIndex, decoder.getMaxPages());
            }
        } catch (Exception ex) {
        }

        page.pageIndex = pageIndex;
        page.pageNumber = pageIndex;
        page.requestedPage = oldPageIndex;
    }

    public int getResolution() {
        // Falls back to the viewer default while the plugin is unavailable; setResolution is
        // ignored in that state.
        if (isPluginAvailable()) {
            return plugin.getResolution();
        }

        return ViewerDefaults.pdfResolution;
    }

    public void setResolution(int resolution) {
        if (isPluginAvailable()) {
            plugin.setResolution(resolution);
        }
    }

    protected final void sendProgress(ActivationListener cv, Event evt,
                                      FilterContext context) {
        // Progress is suppressed for a missing context and for silent or thumbnail renders.
        if (context == null) {
            return;
        }

        if (context.silent || context.thumbnail) {
            return;
        }

        if (cv != null) {
            cv.onActivate(evt);
        }
    }

    public void log(String message) {
        // Messages are dropped unless filter tracing is on; without a custom logger they are
        // prefixed with the plugin name.
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
            if (logger != null) {
                logger.log(message);
            } else {
                jiLogManager.logText(config,
                                     new StringBuffer().append(plugin.getName())
                                                       .append(": ")
                                                       .append(message)
                                                       .toString());
            }
        }
    }

    public void log(String message, Throwable ex) {
        // A custom logger gets message and exception whatever the trace setting; otherwise the
        // text needs tracing but the exception always goes to handleException.
        if (logger != null) {
            logger.log(message, ex);
        } else {
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
                jiLogManager.logText(config,
                                     new StringBuffer().append(plugin.getName())
                                                       .append(": ")
                                                       .append(message)
                                                       .toString());
            }

            jiLogManager.handleException(config, ex);
        }
    }

    /**
     * Makes up to three install attempts and stops on success or once AppUtil.isDebugFlag is set;
     * with the flag already set, no attempt runs. Missing libraries are downloaded first, then
     * installLibrary runs from the plugin's library directory. It returns an error message or null
     * for success.
     */
    public boolean installLibraries(ActivationListener cv, DocumentPanel dp) {
        int iTurnCount = 3;
        boolean result = false;

        while (!result && iTurnCount > 0 && !AppUtil.isDebugFlag()) {
            try {
                iTurnCount--;

                String[] libs = plugin.getLibraryNames();

                boolean err = false;

                if ((libs != null) &&
                        ResourceUtil.isMissing(config, AppUtil.isTrace(),
                                             Config.getSetting(config))) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
                        log("about to install Library.");
                    }

                    for (int i = 0; i < libs.length; i++) {
                        CacheCleaner.downloadLibrary(false, libs[i],
                                                     plugin.getLibraryVersion(),
                                                     config, cv, dp);

                        // A download that raises the flag ends the method at once, without the
                        // session reset and events below.
                        if (AppUtil.isDebugFlag()) {
                            iTurnCount = 0;

                            if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
                                log("User aborted download");
                            }

                            return false;
                        }
                    }
                }

                // "nojar" is passed when the plugin lists no libraries.
                String libname = (libs != null) && (libs.length > 0) ? libs[0]
                                                                     : "nojar";

                String ret = ResourceUtil.installLibrary(plugin.getLibraryDir(),
                                                         libname, AppUtil.isTrace(),
                                                         AppUtil.isFlagCg(), dp.isK8Flag(),
                                                         false, config,
                                                         MessageResources.getMessage(
                            724, config));

                if (ret != null) {
                    result = false;
                    log(ret);
                } else {
                    result = true;
                }

                if (!result && iTurnCount > 0 &&
                        ResourceUtil.isMissing(config, AppUtil.isTrace(),
                                               Config.getSetting(config))) {
                    int flag = 1;
                }
            } catch (Exception ex) {
                // The counter was already decremented, so an exception uses up one of the three
                // attempts.
                log(null, ex);
            }
        }

        // When the flag is set the session is cleared and cv receives events 1 and 13 before false
        // is returned.
        if (AppUtil.isDebugFlag()) {
            Config.setSession(null);

            if (cv != null) {
                cv.onActivate(new Event(cv, 1, ""));
                cv.onActivate(new Event(cv, 13, ""));
            }

            return false;
        }

        return result;
    }

    public int openDocument(
        DocumentSource ds, String ct, String appletType, DocumentPanel dp,
        boolean additionalData, String additionalData2, String fileName,
        ActivationListener cv, boolean debug) {
        try {
            installDecoder(cv, dp);
        } catch (Exception ex) {
            log(null, ex);

            // 6 is returned when the decoder cannot be installed or created; otherwise the result
            // is whatever decoder.probe reports.
            return 6;
        }

        if (decoder != null) {
            return decoder.probe(ds);
        }

        return 6;
    }

    public void setLogger(jiLogger newLogger) {
        this.logger = newLogger;
    }

    public void setEventListener(FilterEventListener listener) {
    }

    public boolean isSupportsRegions() {
        return true;
    }

    public ImageFilter duplicate() {
        // The copy shares decoder, logger and config but has its own input and opened flag, so it
        // opens the file separately on its first decodeImage.
        FilterCopy copy = new FilterCopy(plugin);
        copy.setOwner(this);
        copy.decoder = this.decoder;
        copy.logger = this.logger;

        copy.config = this.config;

        return copy;
    }

    /**
     * Implementing CopyTarget makes release leave the shared decoder and plugin alone.
     */
    private class FilterCopy extends ExternalFilter implements CopyTarget {
        private ImageFilter owner = null;

        /**
         * Creates a new FilterCopy object.
         */
        public FilterCopy(ExternalPlugin plugin) {
            super(plugin);
        }

        public void setOwner(ImageFilter owner) {
            this.owner = owner;
        }
    }

    /**
     * Passed to the decoder's init. It exposes this filter as the decoder's logger, the plugin's
     * decoder options as the name, the DataSource path as the directory and the plugin's
     * ImageConverter.
     */
    private class ExternalFilterInfo implements FilterInfo {
        private String name;
        private ImageConverter filter;

        private ExternalFilterInfo(ImageConverter filter) {
            name = null;
            this.filter = filter;
        }

        public jiLogger getLogger() {
            return ExternalFilter.this;
        }

        public ConversationHandler2 getConversation() {
            // A new controller is built on every call.
            return new ConversationController(config);
        }

        public String getName() {
            return name;
        }

        public String getDirectory() {
            return DataSource.getInstance(config).getPath();
        }

        public ImageConverter getFilter() {
            return filter;
        }
    }
}

/*
 * Recognizes HTML input and renders it into page images. openDocument checks the first non-blank
 * line for an HTML doctype or tag. decodeImage creates a fresh Renderer2 and drives it in a fixed
 * order (initialize, setScale, parse, then the width, height and page-count queries) to fill the
 * PageImage. prepareDecode then calls printPages, which paints the laid-out editor pane into
 * raster strips that are passed to an ImageSource. The document's SWING_MODE flag chooses between
 * a plain JEditorPane and a pageable pane with a paper format. The renderer field is state shared
 * by these calls; finishDecode cancels it and releaseResources disposes of it.
 */
package html.filter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import app.filter.email.EmailEditorKit;
import app.filter.email.EmailHtmlDocument;
import app.filter.email.EmailSource;
import app.filter.email.HtmlPageKit;
import app.filter.email.MailConstants;
import app.filter.email.MessageDocument;
import app.filter.email.PageableEditorKit;
import app.filter.email.ValidatingPanel;
import lorvarix.filter.email.pageable.PageableHTMLEditorPane;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.ImageHelper;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import app.io.ModuleException;
import ji.res.MessageResources;
import app.util.ArrayUtil;
import app.util.Platform;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.QueueWaiter;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/**
 * Filter entry points called from outside; decodeImage must run before prepareDecode on the same
 * instance because it creates the renderer that prepareDecode paints from.
 */
public class HtmlFilter
   extends BaseFilter
{
    /**
     * Both markers are lower case, so openDocument only matches once normalizeCase has put the
     * line into that same case.
     */
    private static String doctypePrefix = "<!doctype html public";
    /**
     * Plain substring test: any first line that contains these four letters anywhere is accepted,
     * not only an opening tag.
     */
    private static String htmlTag = "html";
    /**
     * Set once in the constructor; it only feeds the scale factor in decodeImage, where it cancels
     * out.
     */
    private double screenResolution;
    /**
     * Layout width used when no default-scale or narrow case applies, and also the base dpi stored
     * on every PageImage.
     */
    private double defaultLayoutWidth = 200;
    /**
     * Chosen again on each decodeImage; divided by 72 it gives the paint scale.
     */
    private double layoutWidth = defaultLayoutWidth;
    /**
     * Page size handed to Renderer2.initialize; in the pageable path Paper reads it in 1/72-inch
     * units, in the Swing path it becomes the pane's minimum size in pixels.
     */
    private int pageWidth = 597;
    private int pageHeight = 842;

    /**
     * Only tested in decodeImage, together with the context's strict flag.
     */
    private boolean narrowMode = false;
    /**
     * With 2, decodeImage logs a failure and returns null. Any other value rethrows, and 1 also
     * logs the stack trace.
     */
    protected int errorPolicy = 2;
    /**
     * Replaced by each decodeImage, read by prepareDecode and finishDecode, and set to null under
     * the instance lock by releaseResources.
     */
    private HtmlFilter.Renderer2 renderer;

    /**
     * In trace mode, or when the toolkit call throws, a fixed 98 dpi is used so that later scale
     * arithmetic never divides by an unset zero.
     */
    public HtmlFilter()
    {
        try
        {
            if (! AppUtil.isTrace())
                screenResolution =
                    Toolkit.getDefaultToolkit().getScreenResolution();
            else screenResolution = 98.0;
        }
        catch (Exception e)
        {
            jiLogManager.handleException(logName, e);
            screenResolution = 98.0;
        }
    }

    public String getFilterName()
    {
        return "jiFilterHTML";
    }

    /**
     * Returns 1 when the first non-blank line holds either marker and 0 otherwise; any exception
     * is logged and leaves 0.
     */
    public int openDocument(final DocumentSource ds,
                            String mimeType,
                            String name,
                            DocumentPanel doc,
                            boolean fullParse,
                            String ext,
                            String progID,
                            ActivationListener listener,
                            boolean tifPreferred)
    {
        int retVal = 0;

        try
        {
            // Sniffing must start at byte zero whatever an earlier reader left behind.
            ds.seek(0);

            String data = ds.readFirstLine();
            // Leading blank lines are skipped so that a file that starts with empty lines is still
            // recognized.
            while (data.trim().length() == 0)
                data = ds.readNextLine();

            // Case is normalized before matching, so "<HTML>" and "<html>" are treated alike.
            data = AppUtil.normalizeCase(data);
            if (data.indexOf(doctypePrefix) != -1
                || data.indexOf(htmlTag) != -1)
            {
                retVal = 1;
            }
            // Rewinds so the next reader of the source starts from the beginning again.
            ds.seek(0);
        }

        catch(Exception e)
        {
            jiLogManager.handleException(logName, e);
        }
        return retVal;
    }

    /**
     * Exact match only; a MIME type with parameters such as a charset suffix is not accepted.
     */
    public boolean accepts(String mimeType, DocumentPanel doc)
    {
        return "text/html".equals(mimeType);
    }

    /**
     * Builds a non-cacheable PageImage and has the renderer lay out the content to find its size
     * and page count; painting happens later in prepareDecode. On failure the result depends on
     * errorPolicy.
     */
    public PageImage decodeImage(FilterContext fctx)
        throws Exception
    {
        PageImage pi = new PageImage();
        pi.pageInfo = fctx.pageInfo;
        fctx.image = pi;
        pi.cacheable = false;

        fctx.contentType = "text/html";
        // With default scale, format code 6 lays out at 200 and every other format at the screen
        // resolution; otherwise narrow non-strict mode and the default both give 200.
        if(fctx.defaultScale)
        {
          if(fctx.formatCode == 6)
            layoutWidth = 200;
          else
            layoutWidth = screenResolution;
        }
        else if (narrowMode && ! fctx.strict)
            layoutWidth = 200;
        else layoutWidth = defaultLayoutWidth;

        // A new renderer per decode; the previous one is dropped without being disposed here.
        renderer = new Renderer2(fctx.document);

        /*
         * Set default dpi fields.
         */
        pi.setBaseDpiX(defaultLayoutWidth);
        pi.setBaseDpiY(defaultLayoutWidth);
        // Both the setters and the public fields are written, so readers of either see the same
        // 200.
        pi.baseDpiX = defaultLayoutWidth;
        pi.baseDpiY = defaultLayoutWidth;

        pi.contentType = "text/html";
        pi.sourceType = "text/html";
        pi.displayType = pi.contentType;
        pi.displayFormat = pi.sourceType;

        /* Get scaleFactor relative to 72 dpi. */
        double scaleFactor =
            (layoutWidth / screenResolution)
            * (screenResolution / 72.0);
        // The scale computed above reduces to layoutWidth / 72: at 200 it is about 2.78, and at a
        // screen of 96 dpi it is 96 / 72 = 1.33. The margin of 28 is inset on every side of the
        // page.
        final int margin = 28;
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
            jiLogManager.logText(fctx.logName, getClass().getName()
                                 + ".jiFilterMSG():  scaleFactor="
                                 + scaleFactor);

        try
        {
            pi.formatName = "HTML";
            pi.sourceLength = fctx.source.getLength();
            // Initialize must come before parse, since it creates the container, editor pane and
            // editor kit that parse fills.
            renderer.initialize(pi, pageWidth, pageHeight, margin);

            /* Set parse parameters and parse the content. */
            renderer.setScale(scaleFactor);
            // Parsing reads from the start, so the position left by getLength or by earlier
            // sniffing does not matter.
            fctx.source.seek(0);
            renderer.parse(fctx.source, pi, fctx.listener);

            /*
             * Update pi with attributes after parsing.
             */
            pi.contentWidth = renderer.measureWidth(fctx.pageNumber);
            // The pane reports unscaled sizes; the image size is that size times the scale,
            // truncated, e.g. 540 × 2.78 gives 1500.
            pi.setWidth((int)(pi.contentWidth * scaleFactor));

            pi.contentHeight = renderer.measureHeight(fctx.pageNumber);
            pi.setHeight((int)(pi.contentHeight * scaleFactor));

            pi.bitDepth = 24;
            // Pageable panes report their own page count; the Swing path always reports one page.
            pi.setPageCount(renderer.getPageCount());
            pi.pageNumber = fctx.pageNumber;
        }
        catch (Exception e)
        {
            // The half-built image is discarded and null is what the method returns when
            // errorPolicy is 2.
            jiLogManager.handleException(logName, e);
            pi = null;
            if (errorPolicy == 1)
                jiLogManager.logTraceStackTrace(fctx.logName, e);
            discardImage(fctx.image);
            // Only a failure that is not already a ModuleException, on a document with state, is
            // wrapped with the localized prefix; every other non-2 policy rethrows the original
            // exception.
            if ((errorPolicy != 2)
                && fctx.document.hasDocumentState()
                && !(e instanceof ModuleException))
            {
                /*
                 * Wrap the failure in a module exception with a
                 * localized prefix.
                 */
               String txt;

                txt = e.getMessage();
                if (txt == null)
                    txt = "An unknown error has occurred.";
                txt = MessageResources.getMessage(1288, logName)
                    + ": " + txt;
                throw new ModuleException(txt);
            }
            else if (errorPolicy != 2)
                 throw e;
        }
        // Null after a failure handled under policy 2, otherwise the filled image.
        return pi;
    }

    /**
     * Paints the content laid out by decodeImage into the context's image source; it needs the
     * renderer created there.
     */
    public void prepareDecode(FilterContext fctx)
        throws Exception
    {
        beginImage(fctx.image, logName);
        DocumentSource bitmap = null;
        try
        {
            // printPages throws IllegalStateException when no content has been laid out, which
            // lands in the catch below.
            renderer.printPages("text/html", fctx.imageSource, fctx.image,
                                fctx.listener, fctx.document,
                                fctx.isPrinting());
        }
        catch (Exception e)
        {
            // Paint failures are printed, logged and the image discarded, but not rethrown, so the
            // close below still runs.
            e.printStackTrace();
            jiLogManager.logTraceStackTrace(fctx.logName, e);
            discardImage(fctx.image);
        }
        finally
        {
          if(bitmap != null)
          {
            bitmap.close();
            bitmap = null;
          }
        }
        // The image source is closed here only for HTML output.
        if (isOutputType(fctx.image, "HTML"))
            fctx.imageSource.close();
    }

    /**
     * Dispose cancels outstanding waits and drops the kit and pane; the field is cleared under the
     * lock so a later finishDecode sees null.
     */
    public void releaseResources(PageImage pi, DocumentPanel doc)
    {
        if (renderer != null)
        {
            synchronized (this)
            {
                renderer.dispose(pi);
                renderer = null;
            }
        }
    }

    /**
     * No page sizes are known before layout, so this returns null.
     */
    public int[] readPageSizes(DocumentSource source,
                                PageImage image,
                                String logName)
        throws Exception
    {
        return null;
    }

    /**
     * Only cancels; the renderer and its resources stay in place until releaseResources.
     */
    public void finishDecode(PageImage pi)
    {
        if (renderer != null)
            renderer.cancel();
    }

    /**
     * Lays out and paints HTML content for the filter.
     */
    class Renderer2
    {
        long startTime = 0;
        protected DocumentPanel document;
        protected String contentName;
        protected EmailSource htmlSettings;
        protected ValidatingPanel container;
        protected JEditorPane editorPane;
        /**
         * Set by layoutContent once a document is on the pane; parse returns early and printPages
         * throws unless it is true.
         */
        private boolean done;
        /**
         * Read from the document's SWING_MODE flag in initialize and again by the
         * PageableEditorPane constructor; picks pane, kit and measuring path.
         */
        private boolean useSwing;
        /**
         * Container width: page width plus the left and right insets of the container and the
         * scroller.
         */
        private int width;
        protected int pageWidthPx;
        /**
         * Reset to -1 in initialize.
         */
        protected int currentPage;
        protected int margin;
        /**
         * Cancellation flag checked before validation, before waiting and between strips; set by
         * cancel and never cleared in this class.
         */
        private ArrayUtil cancelFlag;
        /**
         * Paint scale set by setScale; strip sizes and the Graphics2D scale use it.
         */
        protected double scaleFactor;
        /**
         * Replaced by createDocument during readDocument, so the kit that reads the content is the
         * latest one, not the one built in initialize.
         */
        protected EditorKit editorKit;
        protected MessageDocument documentCache;

        /**
         * Captures the panel and its resource name, which is used as the log name; the cancel flag
         * starts out false.
         */
        public Renderer2(DocumentPanel document)
        {
            this.document = document;
            if (document != null)
                contentName = document.getResourceName();
            cancelFlag = new ArrayUtil(DocumentSettings.supportsEditing());
        }

        public void initialize(PageImage pi,
                               int pageWidth,
                               int pageHeight,
                               int margin)
            throws Exception
        {
           // The flag is read afresh on each initialize.
           useSwing = document.getImageAt(DocumentFlags.SWING_MODE);
            if (document != null)
                contentName = document.getResourceName();
            done = false;
            this.margin = margin;
            /*
             * Create container and editor pane.
             */
            container = new ValidatingPanel(contentName);

            if (! useSwing)
            {
                // Paper area is the page minus 28 on each side, e.g. 597 × 842 gives an imageable
                // area of 541 × 786 at offset 28.
                PageFormat format = new PageFormat();
                Paper paper = new Paper();
                paper.setImageableArea(margin, margin,
                                       pageWidth - (margin*2),
                                       pageHeight - (margin*2));
                paper.setSize(pageWidth, pageHeight);
                format.setPaper(paper);
                editorPane = new PageableEditorPane(document, format);
            }
            else
            {
                editorPane = new JEditorPane();
                editorPane.setMinimumSize(new Dimension(pageWidth,
                                                        pageHeight));
            }
            // Paged layout needs both the extended and the page layout flags on.
            boolean pagedLayout =
                document.getImageAt(DocumentFlags.EXTENDED_LAYOUT)
                && document.getImageAt(DocumentFlags.PAGE_LAYOUT);
            // Swing mode pairs with EmailEditorKit and the pageable pane with HtmlPageKit;
            // createDocument repeats this same choice.
            if (useSwing)
                editorKit = new EmailEditorKit(htmlSettings,
                                               pagedLayout,
                                               contentName, margin, useSwing);
            else
                editorKit = new HtmlPageKit(htmlSettings,
                                            pagedLayout,
                                            contentName, margin, useSwing);
            editorPane.setEditorKit(editorKit);
            pageWidthPx = pageWidth;
            // No page has been selected yet.
            currentPage = -1;

            /* Place editor pane in container and set bounds. */
            try
            {
                // Vertical scrolling is off so the pane is given its full content height rather
                // than a viewport-sized slice.
                JScrollPane scroller = new JScrollPane();
                scroller.setVerticalScrollBarPolicy(
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                editorPane.setEditable(false);

                scroller.setMaximumSize(new Dimension(pi.getWidth(),
                                                      pi.getHeight()));
                scroller.getViewport().add(editorPane);
                container.setLayout(new BorderLayout());
                container.add(scroller);
                container.setVisible(true);

                Insets borders = container.getInsets();
                // Insets are added so the pane inside gets exactly pageWidth across after the
                // borders take their share.
                width = pageWidth + borders.left + borders.right;
                borders = scroller.getInsets();
                width += borders.left + borders.right;
                // Height starts at 100; validation later sizes the pane to its content.
                container.setBounds(0, 0, width, 100);

                /* Wait for initial validation. */
                waitForLayout();

            }
            catch (Exception ignor)
            {
                jiLogManager.logTraceStackTrace(contentName, ignor);
            }
        }

        /**
         * Sets the flag first, then wakes anything waiting on the container so it can see the
         * flag.
         */
        public void cancel()
        {
            cancelFlag.set(true);
            if (container != null)
                container.wakeWaiters();
        }

        /**
         * Asks for container validation through Config.runTask, then blocks until validation and
         * queue processing finish, unless cancelled.
         */
        private void waitForLayout()
        {
            // The task skips all work once cancelled; otherwise it makes the container displayable
            // and validates it.
            Config.runTask(new Runnable()
            {
                public void run()
                {
                    if (! cancelFlag.get())
                    {
                        container.addNotify();
                        container.setDoubleBuffered(false);
                        container.setOpaque(true);
                        container.validate();
                    }
                }
            }, false, contentName);

            // Test mode skips the validation wait.
            if (!Platform.isTestMode(contentName) && !cancelFlag.get())
                container.waitForValidate();

            if (! cancelFlag.get())
            {
                // The queue wait uses a limit of 60000; after a failed first wait it is logged
                // under filter trace and tried exactly once more, whatever that second wait
                // returns.
                if (! QueueWaiter.waitIfNotEventThread(60000, this.contentName))
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                        jiLogManager.logText(contentName,
                                             "initial wait for queue failed.");
                    QueueWaiter.waitIfNotEventThread(60000, this.contentName);
                }
            }
        }

        /**
         * Reads the source into a document, sets it on the pane, and waits for layout, reporting
         * progress through the listener when one is given.
         */
        public void parse(DocumentSource hds,
                          PageImage pi,
                          final ActivationListener listener)
            throws Exception
        {
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                jiLogManager.logText(contentName,
                                     "Parsing message content.");

            // A renderer that already holds laid-out content does not parse again.
            if (done)
                return;
            // Sets the parsed document on the pane and marks the renderer done; the layout wait
            // below follows that.
            layoutContent(readDocument(hds), listener);
            if (listener != null)
                listener.onActivate(new Event(this, 9,
                                              MessageResources.getMessage(1360,
                                                                          contentName),
                                              false));

            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                jiLogManager.logText(contentName,
                                     "Message content parsed.");

            /*
             * Wait for layout to complete.
             */
            waitForLayout();
            // The second event follows the final layout wait; no event is sent when the listener
            // is null.
            if (listener != null)
                listener.onActivate(new Event(this, 10, ""));
        }

        /**
         * Returns a document instance for the given input stream
         * using the editor kit defined for this class.
         *
         * The reader is closed when done.
         */
        public Document readDocument(DocumentSource hds)
            throws Exception
        {
            String charset;
            Document doc;
            InputStreamReader reader = null;
            try
            {
                // Without a source, no reader is opened and an empty document is returned with
                // UTF-8 as its stream property.
                charset = "UTF-8";
                if (hds != null)
                {
                    charset = getCharsetName(hds);
                    reader = openReader(hds, charset);
                }

                // Creating the document also replaces the editor kit, so the read below uses that
                // new kit.
                doc = createDocument("text/html", charset, useSwing);
                if (reader != null)
                    editorKit.read(reader, doc, 0);
            }
            finally
            {
                if (reader != null)
                    reader.close();
            }
           return doc;
        }

        /**
         * Builds a fresh editor kit for the current mode, installs it on the pane if one exists,
         * and returns an empty document from it.
         */
        protected Document createDocument(String contentType,
                                          String charset,
                                          boolean useSwing)
        {
            Document doc = null;
            // Same flag test as in initialize, so the new kit is built with the same paging
            // setting.
            boolean pagedLayout =
                document.getImageAt(DocumentFlags.EXTENDED_LAYOUT)
                && document.getImageAt(DocumentFlags.PAGE_LAYOUT);
            if (useSwing)
                editorKit = new EmailEditorKit(htmlSettings,
                                               pagedLayout,
                                               contentName, margin, useSwing);
            else
                editorKit = new HtmlPageKit(htmlSettings,
                                            pagedLayout,
                                            contentName, margin, useSwing);
            if (editorPane != null)
                editorPane.setEditorKit(editorKit);
            EmailHtmlDocument ehdoc =
                (EmailHtmlDocument)editorKit.createDefaultDocument();
            // "IgnoreCharsetDirective" tells the Swing HTML reader to ignore a meta charset tag,
            // since the reader already decodes with the charset chosen from the byte order mark.
            ehdoc.putProperty("content-type", contentType);
            ehdoc.putProperty("stream", charset);
            ehdoc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
            doc = ehdoc;
            return doc;
        }

        /**
         * Returns the name if the JVM supports it; otherwise, for names starting with "ISO", it
         * cuts dash-separated suffixes until a supported name remains, and falls back to
         * ISO-8859-1.
         */
        private String resolveCharset(String name)
        {
            String next;
            boolean all;
            int pos;

            all = true;
            next = name;
            pos = 0;
            try
            {
                // Encoding a sample string is the support test: an unsupported name throws
                // UnsupportedEncodingException.
                String dummy = "test";
                dummy.getBytes(next);
            }
            catch (UnsupportedEncodingException e)
            {
                all = false;
                if (jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION))
                    jiLogManager.logTraceStackTrace(contentName, e);
                if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                    jiLogManager.logText(contentName,
                                         "Unsupported character encoding:  "
                                         + name);
            }
            // Trimming from the last dash: "ISO-8859-1-X" tries "ISO-8859-1", which every Java
            // platform supports, and stops there.
            if (! all && next.indexOf("ISO") == 0)
            {
                if (next.indexOf("-") != -1)
                {
                    pos = next.lastIndexOf('-');
                    // The loop stops as soon as a name is supported or no dash is left to cut at.
                    while (! all && pos != -1)
                    {
                        next = next.substring(0, pos);
                        try
                        {
                            String dummy = "test";
                            dummy.getBytes(next);
                            all = true;
                            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                                jiLogManager.logText(contentName,
                                                     "Fallback encoding of "
                                                     + next + " used.");
                        }
                        catch (UnsupportedEncodingException se)
                        {
                            pos = next.lastIndexOf('-');
                        }
                    }

                }
            }
            // Reached for unsupported names that do not start with "ISO" or whose trimmed forms
            // all fail.
            if (! all)
            {
                next = "ISO-8859-1";
                if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                    jiLogManager.logText(contentName,
                                         "Default encoding of "
                                         + next + " used.");
            }
            return next;
        }

        /**
         * Detects a byte order mark and returns the matching charset.
         * The source is positioned after the mark, or at the start if
         * none was found.
         */
        private String detectCharset(DocumentSource ds)
            throws Exception
        {
            int index;
            byte[] bytes;

            // Reads the first four bytes from the start regardless of the current position.
            ds.seek(0);
            bytes = new byte[4];
            ds.readFully(bytes);

            /* 5 marks that no byte order mark was found. */
            index = 5;
            // Tries each entry in order and stops at the first full match, so order decides
            // between marks that share leading bytes.
            for (int i=0;
                 i<MailConstants.BOMS.length && index == 5;
                 i++)
            {
                int j=0;
                byte[] b=MailConstants.BOMS[i];
                // Counts matching leading bytes; j reaching the entry's length means a full match.
                for (;
                     j<b.length && bytes[j] == b[j];
                     j++) ;
                if (j == b.length)
                    index = i;
            }
            // Skipping the mark keeps its bytes out of the text read next.
            if (index != 5)
                ds.seek(MailConstants.BOMS[index].length);
            else
                ds.seek(0);
            // With no match, the entry at index 5 of CHARSETS is what is returned.
            return MailConstants.CHARSETS[index];
        }

        /**
         * Any "unicode" result, in any letter case, is read as ISO-8859-1 instead; other results,
         * null included, pass through.
         */
        protected String getCharsetName(DocumentSource ds)
            throws Exception
        {
            String charset = detectCharset(ds);
            if (charset != null && "unicode".equalsIgnoreCase(charset))
                charset = "ISO-8859-1";
            return charset;
        }

        /**
         * Opens a reader on the source. Without a charset the platform
         * default is used.
         */
        protected InputStreamReader openReader(DocumentSource ds,
                                               String charset)
            throws Exception, java.io.UnsupportedEncodingException
        {
            InputStreamReader result;

            // Both branches wrap the source the same way and differ only in the charset; with a
            // charset it goes through resolveCharset first.
            if (charset == null)
            {
                FileStreamAdapter adapter = new FileStreamAdapter(ds);
                if (document.getImageAt(DocumentFlags.STRIP_XML_DECL))
                {
                    XmlDeclStrippingStream strippingStream =
                        new XmlDeclStrippingStream(adapter);
                    result = new InputStreamReader(strippingStream);
                }
                else
                {
                    result = new InputStreamReader(adapter);
                }

            }
            else
            {
                FileStreamAdapter adapter = new FileStreamAdapter(ds);
                if (document.getImageAt(DocumentFlags.STRIP_XML_DECL))
                {
                    XmlDeclStrippingStream strippingStream =
                        new XmlDeclStrippingStream(adapter);
                    result = new InputStreamReader(strippingStream,
                                                   resolveCharset(charset));
                }
                else
                    result = new InputStreamReader(adapter,
                                                   resolveCharset(charset));
            }
            return result;
        }

        /**
         * Stream that rewrites the bytes of an "<?xml" prefix found
         * while reading.
         */
        private class XmlDeclStrippingStream
            extends FilterInputStream
        {
            /**
             * UTF-8 bytes of "<?xml"; xmlPrefixUpper holds the upper-case form, and each byte may
             * match either one.
             */
            byte[] xmlPrefix;

            byte[] xmlPrefixUpper;
            /**
             * Carries a partial match from one read into the next.
             */
            int matchOffset = 0;
            boolean detected = false;

            /**
             * Fixed UTF-8 bytes keep the prefix bytes the same whatever the platform default
             * charset is.
             */
            protected XmlDeclStrippingStream(InputStream in)
            {
                super(in);
                try
                {
                    // avoid platform character coding, assume UTF-8
                    xmlPrefix = "<?xml".getBytes("UTF-8");
                    xmlPrefixUpper = "<?XML".getBytes("UTF-8");
                }
                catch (java.io.UnsupportedEncodingException e)
                {
                    jiLogManager.handleException(contentName, e);
                }
            }

            /**
             * Scans the bytes just read for the declaration prefix and moves bytes within the
             * buffer; the count returned is always the count the wrapped stream gave.
             */
            public int read(byte[] b, int off, int len)
                throws IOException
            {
                int result = super.read(b, off, len);

                int result2 = 0;
                // At end of stream result is -1, so no scan takes place and -1 is returned.
                for (int i=off; i<off+result; i++)
                {
                    // A scan starts at a '<' or continues a match left open by the previous read.
                    if (b[i] == xmlPrefix[0] || matchOffset != 0)
                    {
                        boolean match = true;
                        for (int j = 1; j < xmlPrefix.length - matchOffset; j++)
                        {
                            // When the buffer ends before the prefix does, the matched length is
                            // kept in matchOffset for the next call.
                            if (b.length > i + j
                                && xmlPrefix.length > j + matchOffset)
                            {
                                if (b[i+j] == xmlPrefix[j + matchOffset]
                                    || b[i+j] == xmlPrefixUpper[j + matchOffset])
                                {
                                    if (match)
                                    {
                                        // shift left
                                        b[i + 1 - matchOffset] = b[i + 2 - matchOffset];
                                        b[i + 2 - matchOffset] = b[i + 3 - matchOffset];
                                        b[i + 3 - matchOffset] = b[i + 4 - matchOffset];
                                        b[i + 4 - matchOffset] = b[i + 1 - matchOffset];
                                        matchOffset = 0;
                                    }
                                }
                                else
                                {
                                    // abort
                                    if (b[i+j] == 0x00)
                                    {
                                        // zero byte: continue the match past it
                                        matchOffset += j;
                                    }
                                    else
                                        matchOffset = 0;
                                    match = false;
                                    break;
                                }
                            }
                            else
                            {
                                matchOffset += j;
                                break;
                            }
                        }
                    }

                    // Bytes already taken by a match are skipped so they are not scanned again.
                    if (matchOffset > 1)
                        i += (matchOffset - 1); // skip matched bytes
                }
                return result;
            }
        }

        /**
         * Sets the given document on the editor pane for layout.
         */
        protected synchronized void layoutContent(Document doc,
                                                  final ActivationListener listener)
        {
            // After dispose the pane is null, so this returns without laying anything out or
            // setting done.
            if (editorPane == null)
                return;

            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                jiLogManager.logText(contentName,
                                     "Laying out message content.");

            // Setting the document on the pane starts its layout; waitForLayout in parse waits for
            // it.
            editorPane.setDocument(doc);
            editorPane.setEditable(false);
            // Marks the renderer ready for printPages and stops later parse calls.
            done = true;
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                jiLogManager.logText(contentName,
                                     "Message layout completed.");
        }

        /**
         * Pageable pane whose size queries come per page from a PageableEditorKit when one is
         * installed.
         */
        protected class PageableEditorPane
            extends PageableHTMLEditorPane
        {
            public PageableEditorPane(DocumentPanel document, PageFormat format)
            {
                super(format);
                // Writes the enclosing renderer's useSwing field, not a field of the pane.
                useSwing = document.getImageAt(DocumentFlags.SWING_MODE);
            }

            protected EditorKit createDefaultEditorKit()
            {
                return super.createDefaultEditorKit();
            }

            /**
             * Uses the kit's width for the given page, or the component width for any other kit.
             */
            public int paginatedWidth(int pageNumber)
            {
                if (getEditorKit() instanceof PageableEditorKit)
                    return ((PageableEditorKit)getEditorKit()).getPageWidth(pageNumber);
                return super.getWidth();
            }

            public int paginatedHeight(int pageNumber)
            {
                if (getEditorKit() instanceof PageableEditorKit)
                {
                   // A kit that uses the default height defers to the component height.
                   if (((PageableEditorKit)getEditorKit()).usesDefaultHeight())
                       return super.getHeight();
                   return ((PageableEditorKit)getEditorKit()).getPageHeight(pageNumber);
                }
                return super.getHeight();
            }
        }

        /**
         * Blocks on validation first so the size read reflects finished layout.
         */
        public int measureWidth(int pageNumber)
        {
            container.waitForValidate();

            if (useSwing)
                return editorPane.getWidth();

            return ((PageableEditorPane)editorPane).paginatedWidth(pageNumber);
        }

        /**
         * Returns the height in pixels.
         */
        public int measureHeight(int pageNumber)
        {
            // Same validation wait as measureWidth, so height is read only after layout.
            container.waitForValidate();

            if (useSwing)
                return editorPane.getHeight();
            return ((PageableEditorPane)editorPane).paginatedHeight(pageNumber);
        }

        /**
         * Cancels work, releases the editor kit layout and clears state.
         */
        public synchronized void dispose(PageImage pi)
        {
            // Cancelling first releases anyone blocked in the renderer's waits before the kit is
            // torn down.
            cancel();
            // Swing mode releases only an EmailEditorKit, the pageable mode only a
            // PageableEditorKit; any other kit is dropped without release.
            if (useSwing)
            {
                if (editorKit instanceof EmailEditorKit)
                    ((PageableEditorKit)editorKit).release();
            }
            else
            {
                if (editorKit instanceof PageableEditorKit)
                    ((PageableEditorKit)editorKit).release();
            }
            // References are cleared so the renderer cannot lay out or print again; a new renderer
            // is needed.
            editorKit = null;
            editorPane = null;
            documentCache = null;
            done = false;
            document = null;
        }

        /**
         * Paints only after layoutContent has run; otherwise it throws so that no blank output is
         * produced.
         */
        public void printPages(String contentType,
                               ImageSource imageSource,
                               PageImage pi,
                               ActivationListener listener,
                               DocumentPanel document,
                               boolean isPrintJob)
            throws Exception
        {
            if (done)
                renderStrips(contentType, imageSource, pi, listener,
                            document, useSwing, isPrintJob);
            else throw new IllegalStateException("content not set");
        }

        /**
         * Renders the content into the image source one strip at a time.
         */
        private void renderStrips(String contentType,
                                  ImageSource imageSource,
                                  PageImage pi,
                                  ActivationListener listener,
                                  DocumentPanel document,
                                  boolean swing,
                                  boolean isPrintJob)
            throws Exception
        {
            int stripLines;
            int stripHeight;
            // Strips stay near this many bytes at 4 bytes per pixel: a content width of 540 at
            // scale 2.78 gives 6000 bytes per row, so 2097152 / 6000 = 349 content lines per
            // strip.
            int stripMax = 1024 * 1024 * 2;
            double overflow;
            double overflowLeft;
            double progressIncr;
            int progress;
            ImageHelper helper;
            int stripCount;
            Graphics2D g;
            BufferedImage strip = null;
            int qualifiedHeight;
            Event progressEvent;
            int nextStripAt;
            int overflowCount= 0;

            /* Estimate the number of lines that produces a strip
             * of max byte in size.
             */
            stripLines = stripMax / (int)(pi.contentWidth * 4 * scaleFactor);

            /* Keep the line count between one and the content height. */
            if (stripLines < 1)
                stripLines = 1;
            else if (stripLines > pi.contentHeight)
                stripLines = pi.contentHeight;

            // Strip height in pixels: 349 lines × 2.78 gives 969.
            stripHeight = (int)(stripLines * scaleFactor);
            // Whole strips only; a remainder adds one shorter final strip below, e.g. 1000 lines
            // give 2 full strips plus 302 lines, so 3 strips.
            stripCount = pi.contentHeight / stripLines;
            // Percent step per strip: with 3 strips, events carry "0", "33" and "66".
            progressIncr = 100.0 / stripCount;
            progressEvent =
                new Event(this, 4, "0");
            // Total pixel height the strips cover before rounding is corrected: 969 × 2 = 1938
            // here.
            qualifiedHeight = stripHeight * stripCount;

            /* Height adjustment for last strip if necessary. */
            if (pi.contentHeight % stripLines != 0)
            {
                // The last strip's pixels are added: 302 × 2.78 truncates to 838, giving 2776.
                qualifiedHeight += (int)((pi.contentHeight
                                          - (stripCount * stripLines))
                                         * scaleFactor);
                stripCount+=1;
            }
            // Truncation leaves the strips one pixel short of the image height of 2777, so each
            // strip grows by one and the spare (2776 + 3 − 2777) / 3 = 0.67 per strip is taken
            // back later.
            if (qualifiedHeight < pi.getHeight())
            {
                /*
                 * Strip height is short because of rounding, so add
                 * a pixel and spread the excess over the strips.
                 */
                stripHeight += 1;
                overflow =
                    (qualifiedHeight + 1 * 1 * stripCount - pi.getHeight())
                     / (1.0 * stripCount);
            }
            else overflow = 0;
            overflowLeft = 0;
            nextStripAt = 0;
            // A cancel that arrives before painting leaves without touching the image source.
            if (cancelFlag.get())
                return;

            /* Create graphics pipeline machinery. */
            strip = new BufferedImage(pi.getWidth(), stripHeight,
                                      BufferedImage.TYPE_INT_RGB);
            // The strip buffer is as wide as the image and one strip tall; every strip is painted
            // into it again.
            g = strip.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                               RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // Scaling lets the pane paint in content units while pixels land at image resolution.
            g.scale(scaleFactor, scaleFactor);
            imageSource.configure(4, false);

            // The image source is told the full image size before any strip arrives.
            imageSource.setSize(pi.getWidth(),
                                pi.getHeight());
            // The helper takes pixels from the strip buffer's producer and passes them to the
            // image source strip by strip.
            helper = new ImageHelper(contentName, document, pi, null,
                                     strip.getSource(), 0, 0,
                                     pi.getWidth(),
                                     pi.getHeight(),
                                     0, imageSource,
                                     1);
            helper.setPrintMode(isPrintJob && pi.colorCapable);
            progress = 0;
            try
            {
                // The cancel flag is checked before each strip, so a cancel stops painting between
                // strips.
                for (int i=0;
                     i<stripCount && ! cancelFlag.get();
                     i++)
                {
                    helper.nextStrip();
                    /*
                     * Graphics2D: setClip sets the clip rect relative to
                     * the transform in effect rather than overwrite the
                     * the transform.
                     */
                    g.setClip(0, nextStripAt,
                              pi.contentWidth, stripLines);
                    // Filling white clears the previous strip's pixels in the reused buffer before
                    // this strip is painted.
                    g.setColor(Color.white);
                    g.fillRect(0, nextStripAt,
                               pi.contentWidth, stripLines);
                    // The pageable path prints only the page of this image, as a zero-based index.
                    if (swing)
                        editorPane.print(g);
                    else
                        ((PageableEditorPane)editorPane).print(g,
                            ((PageableEditorPane)editorPane).getPageFormat(pi.pageNumber -1),
                            pi.pageNumber -1);
                    // Blocks until the helper has taken the strip, so the buffer is not
                    // overwritten while it is still in use.
                    boolean signaled = helper.waitForStrip(0, true);
                    progressEvent.setData(Integer.toString(
                        (int)(i * progressIncr)));
                    // The listener is called once per strip with the percent done before this
                    // strip.
                    listener.onActivate(progressEvent);
                    if (signaled)
                    {
                        /* Status is read but does not stop rendering. */
                        if ((helper.getStatus() | 0x40) == 64)
                        {
                        }
                        else if ((helper.getStatus() | 0x80) == 128)
                        {
                        }
                    }

                    // Advances to the next band of content lines.
                    nextStripAt += stripLines;
                    // Translating up by one strip keeps the next band at row zero of the buffer,
                    // since the clip above is set in translated coordinates.
                    g.translate(0, -stripLines);

                    /* Where the accumulated overflow crosses a whole
                     * pixel, shorten the strip range by one.
                     */
                    if (overflow > 0 && (int)overflowLeft > (int)(overflowLeft - overflow))
                    {
                        helper.setRange(0, stripHeight - 1);
                        overflowCount +=1;
                    }
                    else
                        helper.setRange(0, stripHeight);

                    if (nextStripAt + stripLines > pi.contentHeight
                        && i+1 < stripCount)
                    {
                        stripLines = stripLines;
                    }
                    // With 0.67 per strip, the sum goes 0, 0.67, 1.33, so the test above is true
                    // for the third strip and its range is one pixel shorter.
                    overflowLeft += overflow;
                }
                if (helper.isFinished())
                    pi.bitDepth = 24;
            }
            catch (Exception e)
            {
                jiLogManager.logTraceStackTrace(contentName, e);
                // A failure ends rendering after logging and is passed to the caller, and the
                // finally block still runs.
                throw e;
            }
            finally
            {
                // The buffer and helper are released on every exit path: success, cancel or
                // exception.
                if (strip != null)
                {
                    strip.flush();
                    strip = null;
                }
                if (helper != null)
                    helper.release();
                // decodeImage sets bitDepth to 24, so the image source is normally finished even
                // after a failure or a cancel.
                if (pi.bitDepth > 1)
                    imageSource.finish();
                if (strip != null)
                    strip.flush();
            }
        }

        /**
         * Must be called before printing, since strip sizes and the graphics scale read it.
         */
        public void setScale(double scale)
        {
            scaleFactor = scale;
        }

        /**
         * Page count after layout: a pageable pane's own count, and always 1 otherwise.
         */
        public int getPageCount()
        {
            // A disposed renderer has no pane and also reports 1.
            if (editorPane != null && ! useSwing)
                return ((PageableEditorPane)editorPane).getNumberOfPages();
            else
                return 1;
        }
    }
}

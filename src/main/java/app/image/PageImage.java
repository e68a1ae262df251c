package app.image;

import java.util.Hashtable;

import html.filter.ImageFilter;

/**
 * The header of one page of a document: its size, resolution, colour layout and page count as a
 * filter reads them, the filter that reads the page, and the decoded pixels once the filter has
 * filled them (source). Filters set the public fields directly.
 */
public class PageImage {

    /** Size of the decoded page in pixels. */
    public int width = 0;
    public int height = 0;

    /** Resolution of the decoded page. */
    public double dpiX = 0;
    public double dpiY = 0;
    public double baseDpiX = 0;
    public double baseDpiY = 0;

    /** Page size before the filter's scaling (page points for page-description formats). */
    public int unscaledWidth = 0;
    public int unscaledHeight = 0;
    /** A reduced output size some decoders write instead of the full size; 0 when unused. */
    public int outputWidth = 0;
    public int outputHeight = 0;
    /** Laid-out content size of reflowed formats (HTML, e-mail) in layout units. */
    public int contentWidth = 0;
    public int contentHeight = 0;
    public int pageWidth = 0;
    public int pageHeight = 0;

    /** Colour layout. */
    public int bitsPerPixel = 1;
    public int bitDepth = 1;
    public int channels = 1;
    public int samplesPerPixel = 1;
    public int depth = 0;
    public int colorDepth = 0;
    public int colorSpace = 0;
    /** TIFF photometric interpretation: 0 white is zero, 1 black is zero, 2 RGB, 3 palette. */
    public int photometric = 0;
    public boolean colorCapable = false;
    public boolean antialias = true;
    public int compression = 1;
    public int decoderFlags = 0;

    /** Strip layout of striped formats. */
    public boolean striped = false;
    public int stripCount = 0;
    public boolean progressive = false;

    /** Page numbering: pageNumber and pageIndex are the 1-based page this header describes. */
    public int pageNumber = 1;
    public int pageIndex = 1;
    public int page = 1;
    public int requestedPage = 1;
    public int pageCount = 1;
    public int maxPage = 0;
    public boolean pageNumberSet = false;
    public boolean pageFromSource = false;
    public Object pageInfo = null;
    public int filterType = 0;

    /** Identification. */
    public String fileName = null;
    public String displayFileName = null;
    public String documentName = null;
    public String sourceName = null;
    public String resourceId = null;
    public String formatName = null;
    public String formatExtension = null;
    public String mimeType = null;
    public String contentType = null;
    public String sourceType = null;
    public String displayType = null;
    public String displayFormat = null;
    public String imageInfo = null;
    public long sourceLength = 0;
    public Hashtable properties = null;
    public boolean cacheable = true;
    /** Set by decoders that read them from the file: an alpha channel, a recognised format, a gamma. */
    public boolean hasAlpha = false;
    public boolean formatRecognized = false;
    public int gammaFlag = 0;

    /** Text template data (text pages drawn from a template). */
    public boolean useTextTemplate = false;
    public String userName = null;
    public String description = null;
    public int maxTemplateLength = 256;

    /** Document information: version and format details, and two counters with their first values. */
    public String versionText = null;
    public String extraInfo = null;
    public String formatDetail = null;
    public String formatExtra = null;
    public int primaryCount = 0;
    public int secondaryCount = 0;
    public Object primaryFirst = null;
    public Object primarySecond = null;
    public Object secondaryFirst = null;
    public Object secondarySecond = null;

    /** Where the document came from, its size, parameters and timings, for the document information. */
    public String documentUrl = null;
    public String documentPath = null;
    public String documentId = null;
    public long fileSize = 0;
    public int formatCode = 0;
    public String formatNameOverride = null;
    public String formatDetailOverride = null;
    public String formatExtraOverride = null;
    public int displayPageIndex = -1;
    public Hashtable parameters = null;
    public String metadata = null;
    public double transferRate = 0;
    public long loadTime = 0;
    public long renderTime = 0;

    /** From page pixels to points (1/72 inch), at the page's resolution; none when it is not known. */
    public java.awt.geom.AffineTransform getTransform() {
        return dpiX > 0 && dpiY > 0 ? java.awt.geom.AffineTransform.getScaleInstance(72.0 / dpiX, 72.0 / dpiY) : new java.awt.geom.AffineTransform();
    }

    /** How the page is shown: the view size, the zoom, offsets and rotation. */
    public int viewWidth = 0;
    public int viewHeight = 0;
    public int pixelWidth = 0;
    public int pixelHeight = 0;
    public double resolution = 0;
    public double zoom = 1.0;
    public double defaultZoom = 1.0;
    public double fitZoom = 1.0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int rotation = 0;
    public int pixelMultiplier = 1;

    /** Render state of band renderers: 24 marks a finished render, values above 1 a started one. */
    public int status = 0;
    /** The header is read in full; the bytes of the document read so far. */
    public boolean complete = false;
    public long loadedLength = 0;
    /** The page has annotations of its own; it is read without progress shown. */
    public boolean hasAnnotations = false;
    public boolean silent = false;
    public int renderState = 0;
    public boolean boundaryDetection = false;

    /** Statistics of rebuilt pages. */
    public long networkTime = 0;
    public long bytesReceived = 0;
    public long bytesSent = 0;
    public int fontsCached = 0;
    public int fontsDownloaded = 0;
    public int imagesCached = 0;
    public int imagesDownloaded = 0;
    public int fontRequests = 0;
    public int imageRequests = 0;

    /** The filter that reads this page, and the decoded pixels. */
    public ImageFilter filter = null;
    public ImageSource source = null;

    public PageImage() {
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int w) { width = w; }
    public void setHeight(int h) { height = h; }

    /** The resolution in dots per inch, across and down. */
    public app.awt.Resolution getResolution() { return new app.awt.Resolution(dpiX, dpiY); }

    /** The resolution rounded to whole dots per inch, as the document information shows it. */
    public app.awt.DimensionRef getPixelSize() {
        return new app.awt.DimensionRef((int) Math.round(dpiX), (int) Math.round(dpiY));
    }

    /** The page size in inches: pixels divided by the resolution, 0 where it is not known. */
    public app.awt.Resolution getPhysicalSize() {
        return new app.awt.Resolution(dpiX > 0 ? width / dpiX : 0, dpiY > 0 ? height / dpiY : 0);
    }
    public int getDibWidth() { return width; }
    public int getDibHeight() { return height; }
    public int getRenderedWidth() { return width; }
    public int getRenderedHeight() { return height; }
    public int getScaledWidth() { return width; }
    public int getScaledHeight() { return height; }

    public void setDpiX(double d) { dpiX = d; }
    public void setDpiY(double d) { dpiY = d; }
    public void setDpiHorizontal(int d) { dpiX = d; }
    public void setDpiVertical(int d) { dpiY = d; }
    public void setBaseDpiX(double d) { baseDpiX = d; dpiX = d; }
    public void setBaseDpiY(double d) { baseDpiY = d; dpiY = d; }

    public double getXResolution() { return dpiX; }
    public double getYResolution() { return dpiY; }
    public double getScaleInfo() { return zoom; }
    public int getDepth() { return depth > 0 ? depth : bitsPerPixel; }
    public boolean hasZoom() { return zoom > 0; }
    public double getZoom() { return zoom; }
    public double getDefaultZoom() { return defaultZoom; }
    public double getFitZoom() { return fitZoom; }
    public double getScale() { return zoom; }
    public int getOffsetX() { return offsetX; }
    public int getOffsetY() { return offsetY; }
    public boolean isRotated() { return rotation % 360 != 0; }
    public int getRotationSteps() { return ((rotation % 360) + 360) % 360 / 90; }
    public boolean hasPixelMultiplier() { return pixelMultiplier > 1; }
    public int getPixelMultiplier() { return pixelMultiplier; }

    /** The decoded pixels. */
    public ImageSource getSource() { return source; }
    public ImageSource getImageInfo() { return source; }

    public void setCompression(int c) { compression = c; }
    public void setFilterType(int t) { filterType = t; }
    public void setMaxPage(int m) { maxPage = m; }
    public void setPageCount(int n) { pageCount = n; }
    public void setState(int s) { status = s; }
    public int getOrientation() { return rotation; }
    public int getPageCount() { return pageCount; }
    public int getPageIndex() { return pageNumber > 0 ? pageNumber : pageIndex; }

    /** Forgets the output size so a decoder starts from the full size. */
    public void reset() {
        outputWidth = 0;
        outputHeight = 0;
        status = 0;
        renderState = 0;
    }

    /** Drops the decoded pixels. */
    public void dispose(Object owner, String logName) {
        if (source != null) {
            source.release();
            source = null;
        }
    }
}

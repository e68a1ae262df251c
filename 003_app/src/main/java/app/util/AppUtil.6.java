package app.util;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;
import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

import viewer.applet.jiApplet;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.PolygonExt;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import app.image.ImageView2;
import app.io.DocumentSource;
import app.io.ServerAccess;
import ji.render.PixelSource;
import ji.res.MessageResources;
import ji.v1event.ActivationListener;
import ji.v1event.Event;
import ji.v1event.KeyHandler;
import ji.v1event.MouseEventRelay;
import ji.v1event.PageListener;
import valritor.io.FileLister;
import valritor.logging.jiLogManager;

public final class AppUtil extends BaseUtil {
    private static KeyHandler keyHandler = new KeyHandler("jiUtil");
    private static MouseEventRelay mouseEvents = new MouseEventRelay();
    private static long quarterMemoryLimit = memoryLimit / 4L;
    public static double progress = 0;
    public static boolean active = false;
    private static boolean ready = false;
    public static long numPages = 0;
    public static String documentId = "";
    public static String openedText = "";
    public static long openedTime = 0l;
    public static String closedText = "";
    public static long closedTime = 0;
    public static long pageViews = 0;
    public static int openCount = 0;
    public static int closeCount = 0;
    public static int saveCount = 0;
    public static int newWindowCount = 0;
    public static int printPageCount = 0;
    public static long firstActionTime = 0;
    public static long lastActionTime = 0;
    public static int zoomAreaCount = 0;
    public static int zoomInCount = 0;
    public static int zoomOutCount = 0;
    public static int fitToWidthCount = 0;
    public static int fitToHeightCount = 0;
    public static int bestFitCount = 0;
    public static int rotateClockwiseCount = 0;
    public static int rotateAntiClockwiseCount = 0;
    public static int rotate180Count = 0;
    public static int enhanceOnCount = 0;
    public static int enhanceOffCount = 0;
    public static int annotationsOnCount = 0;
    public static int annotationsOffCount = 0;
    public static int burnAnnotationsOnCount = 0;
    public static int burnAnnotationsOffCount = 0;
    public static int burnableAnnotationsOnCount = 0;
    public static int burnableAnnotationsOffCount = 0;
    public static int invertOnCount = 0;
    public static int invertOffCount = 0;
    public static int magnifierOnCount = 0;
    public static int magnifierOffCount = 0;
    public static int fullPageCount = 0;
    public static int twoPageCount = 0;
    public static int thumbsCount = 0;
    public static int thumbsWestCount = 0;
    public static int thumbsTopCount = 0;
    public static int thumbsEastCount = 0;
    public static int thumbsSouthCount = 0;
    public static int spareCount = 0;
    public static int flipHCount = 0;
    public static int flipVCount = 0;
    public static int helpCount = 0;
    public static int imageDraggedCount = 0;
    public static int imageScrolledCount = 0;
    public static int menusUsedCount = 0;
    public static int keysUsedCount = 0;
    public static int extraCount = 0;
    public static long dataLength = 0;
    public static byte[] dataBytes = null;
    private static ItemList lineBytesCache = null;

    private static boolean debugMode = false;
    private static String exceptionText = null;
    private static int currentYear = -1;

    /**
     * Both markers are plain case-sensitive substring tests anywhere in the text, not prefix
     * checks; null is not local.
     */
    public static final boolean isLocalUrl(String filename) {
        boolean returnValue = false;
        if (filename != null) {
            if (filename.indexOf("file:") >= 0) {
                returnValue = true;
            }

            if (filename.indexOf("localhost/") >= 0) {
                returnValue = true;
            }

        }
        return returnValue;
    }

    /**
     * Left-pads the decimal form of size with zeros up to fill characters, e.g. zeroPad(7, 3)
     * gives "007" and zeroPad(42, 2) gives "42".
     */
    public static final String zeroPad(int size, int fill) {
        String returnValue = "";
        int x = 0;
        String z = "" + size;
        int l = z.length();
        if (l < fill) {
            for (x = 0; x < fill - l; x++) {
                z = "0" + z;
            }

        } else if (l > fill) {
            z = z.substring(z.length() - l + 1, z.length());
        }
        returnValue = z;
        return returnValue;
    }

    /**
     * Null, empty, and text that trimText reduces to nothing all count as blank.
     */
    public static final boolean isBlank(String mytext) {
        boolean returnValue = true;
        if (mytext != null && mytext.length() > 0) {
            mytext = trimText(mytext);
            if (mytext.length() > 0) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Returns -1 when there is no key handler or it throws.
     */
    public static final int getEventCount() {
        int returnValue = -1;
        try {
            if (keyHandler != null) {
                returnValue = keyHandler.getCount();
            }
        } catch (Exception eve) {
        }

        return returnValue;
    }

    public static final void flushEvents() {
        try {
            if (keyHandler != null) {
                keyHandler.flush();
            }
        } catch (Exception eve) {
        }

    }

    /**
     * One relay serves as both mouse and motion listener; AWT does not check for duplicates, so
     * adding the same component twice delivers each event twice.
     */
    public static final void addMouseHandlers(Component c) {
        try {
            if (mouseEvents != null) {
                c.addMouseListener(mouseEvents);
                c.addMouseMotionListener(mouseEvents);
            }

        } catch (Exception eve) {
        }

    }

    public static final void removeMouseHandlers(Component c) {
        try {
            if (mouseEvents != null) {
                c.removeMouseListener(mouseEvents);
                c.removeMouseMotionListener(mouseEvents);
            }

        } catch (Exception eve) {
        }

    }

    public static final void addListener(MouseListener ml) {
        try {
            if (mouseEvents != null) {
                mouseEvents.addListener(ml);
            }

        } catch (Exception eve) {
        }

    }

    public static final void removeListener(MouseListener ml) {
        try {
            if (mouseEvents != null) {
                mouseEvents.removeListener(ml);
            }

        } catch (Exception eve) {
        }

    }

    public static final void addMotionListener(MouseMotionListener ml) {
        try {
            if (mouseEvents != null) {
                mouseEvents.addListener(ml);
            }

        } catch (Exception eve) {
        }

    }

    public static final void removeMotionListener(MouseMotionListener ml) {
        try {
            if (mouseEvents != null) {
                mouseEvents.removeListener(ml);
            }

        } catch (Exception eve) {
        }

    }

    /**
     * Any non-null object that is neither a ListItem nor a String is cast to URL, so other types
     * throw ClassCastException here.
     */
    public static final boolean hasPageFragment(Object o, String operID) {
        if (o != null) {
            if (o instanceof DocumentPanel.ListItem) {
                return true;
            } else if (o instanceof String) {
                return getPageNumber(o, -1, operID) != -1;
            } else {
                return getPageNumber(((URL) o).toString(), -1, operID) != -1;
            }
        } else {
            return false;
        }
    }

    /**
     * Strings and URLs are read from their "#" fragment, ListItems give their index, and anything
     * else gets defPageNo.
     */
    public static final int getPageNumber(Object xo, int defPageNo, String operID) {
        String x = null;
        if (xo instanceof String || xo instanceof URL) {
            x = null;
            if (xo instanceof URL) {
                x = "" + xo;
            } else {
                x = (String) xo;
            }

            int retV = defPageNo;
            try {
                // A fragment is read only from a URL or from a path whose "#..." suffix names an
                // existing file, so a local name that merely contains "#" keeps the default.
                if (isValidUrl(x) || isPagedFilename(operID, x)) {
                    int i = x.indexOf("#");
                    if (i >= 0) {
                        // With the flag set the number comes from the "pageNumber" parameter, e.g.
                        // "...#pageNumber=3" gives 3; otherwise the whole fragment is parsed, e.g.
                        // "doc.tif#3" gives 3.
                        if (FeatureCheck.isEnabled(DocumentFlags.PAGE_NUMBER_PARAM, operID)) {
                            String subFrag = UrlParams.getParam(x, "pageNumber");
                            retV = parseIntOr(subFrag, defPageNo);
                        } else {
                            // This branch passes 1 as the fallback, not defPageNo, so a path whose
                            // fragment does not parse still counts as paged in hasPageFragment.
                            retV = parseIntOr(x.substring(i + 1), 1);
                        }
                    }
                }
            } catch (Exception exmp) {
                retV = defPageNo;
            }

            return retV;
        } else {
            return xo instanceof DocumentPanel.ListItem ? ((DocumentPanel.ListItem) xo).index : defPageNo;
        }
    }

    /**
     * Null yields page 1.
     */
    public static final int getPageNumberOrOne(Object xo, String operID) {
        String x = null;
        if (xo != null) {
            if (xo instanceof URL) {
                x = xo.toString();
                return getPageNumber(x, 1, operID);
            } else {
                return getPageNumber(xo, 1, operID);
            }
        } else {
            return 1;
        }
    }

    /**
     * Only a trailing "#..." that isPagedFilename accepts is removed, e.g. "scan.tif#2" becomes
     * "scan.tif" when scan.tif exists and "scan.tif#2" does not; URLs and a bare trailing "#" come
     * back unchanged.
     */
    public static final String stripPageFragment(String operID, String filename) {
        if (isPagedFilename(operID, filename)) {
            int i = filename.lastIndexOf((char) 35);
            if (i >= 0 && filename.length() > i + 1) {
                filename = filename.substring(0, i);
            }
        }

        return filename;
    }

    // True when the name only exists on disk once its "#..." suffix is removed.
    private static final boolean isPagedFilename(String operID, String filename) {
        // URLs and null are never treated as paged names.
        if (filename != null && !isValidUrl(filename)) {
            File f = new File(filename);

            try {
                // A file that really exists under the full name wins, so a literal "#" in an
                // existing file name is never split off.
                if (f.exists()) {
                    return false;
                }

                int i = filename.lastIndexOf((char) 35);
                if (i >= 0 && filename.length() > i + 1) {
                    String uu = filename.substring(0, i);
                    File g = new File(uu);
                    if (!g.exists()) {
                        return false;
                    }

                    if (jiLogManager.isTrace()) {
                        jiLogManager.logText(operID, "Determined actual filename to be " + uu + " from original " + filename);
                    }

                    return true;
                }
            } catch (SecurityException exmp) {
                jiLogManager.handleException(operID, exmp);
                if (jiLogManager.isTrace()) {
                    jiLogManager.logText(operID, "Unable to determine if filename contains a page separator due to security issue: " + filename);
                }

                return false;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Shows the applet's HTML parameters as sorted "key <=====> value" lines; nothing is shown
     * when no applet parameter table can be found.
     */
    public static final void showHtmlParams(Component parentComponent, ActivationListener al, PageListener pl, String operID) {
        Hashtable params = null;

        try {
            Object parentObject = getParentObject(operID);
            if (parentObject instanceof jiApplet) {
                params = ((jiApplet) parentObject).htmlParamsList;
            } else if (parentObject instanceof DocumentPanel && ((DocumentPanel) parentObject).getJiApplet() != null) {
                params = ((DocumentPanel) parentObject).getJiApplet().htmlParamsList;
            }
        } catch (Exception exmp) {
        }

        if (params != null) {
            try {
                String s = "";
                TreeMap containsMap = new TreeMap();
                // Copying into a TreeMap sorts the keys; every key must be a String, or the casts
                // below throw and only a stack trace is printed.
                Iterator keySetIterator = (new TreeMap(params)).keySet().iterator();
                String sepStr = "<=====>";
                Object keyObject = null;
                String oName = null;

                while (keySetIterator.hasNext()) {
                    keyObject = keySetIterator.next();
                    if (!isNullOrEmpty((String) keyObject) && containsMap.get((String) keyObject) == null) {
                        containsMap.put((String) keyObject, keyObject);
                        oName = (String) params.get(keyObject);
                        s = s + keyObject + " " + sepStr + " " + oName + "\n";
                    }
                }

                containsMap.clear();
                containsMap = null;
                DialogUtil.showTextDialog("Processed tags", s, parentComponent, null, al, operID, sepStr, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final String getSystemInfo() {
        return VersionInfo.getVersionText();
    }

    /**
     * Computed on the first call and kept for the life of the class, so it does not change if the
     * process runs past New Year; Date.getYear counts from 1900.
     */
    public static final int getCurrentYear() {
        if (currentYear < 0) {
            currentYear = 1900 + (new Date()).getYear();
        }

        return currentYear;
    }

    public static final String formatDate(Date d, String operID) {
        return formatDateTime(d, DocumentFlags.getValue(operID, DocumentFlags.DATE_FORMAT), operID);
    }

    public static final String formatDateTime(Date d, String operID) {
        return formatDateOnly(d, DocumentFlags.getValue(operID, DocumentFlags.DATE_FORMAT), operID);
    }

    /**
     * Returns the report URL, or null when none is configured, in which case nothing is written.
     */
    public static final String saveUsageReport(Component c, String operID) throws Exception {
        DocumentSource src = null;
        String toURL = ServerAccess.get(operID).getReportUrl();
        if (toURL != null) {
            src = new DocumentSource(toURL, true, false, 0, false, operID);
            if (src != null) {
                String theReport = "";
                theReport = theReport + "Report start: " + formatDateLocale(now(), (Locale) null) + "\n\n";
                theReport = theReport + "Document:\n\n";
                theReport = theReport + "DocumentId: " + documentId + "\n";
                theReport = theReport + "NumPages: " + numPages + "\n\n";
                theReport = theReport + "Opened: " + openedText + "\n";
                theReport = theReport + "Closed: " + closedText + "\n";
                // The times are in milliseconds, so dividing by 1000 gives whole seconds.
                theReport = theReport + "TotalOpenTime: " + (closedTime - openedTime) / 1000L + " seconds\n\n";
                theReport = theReport + "PageViews: " + pageViews + "\n";
                if (pageViews > 0L) {
                    // Integer division, e.g. 125000 ms open over 4 page views gives 125 / 4 = 31
                    // seconds; with no page views the whole open time is reported instead.
                    theReport = theReport + "AverageTimePerPageView: " + (closedTime - openedTime) / 1000L / pageViews + " seconds\n\n";
                } else {
                    theReport = theReport + "AverageTimePerPageView: " + (closedTime - openedTime) / 1000L + " seconds\n\n";
                }

                theReport = theReport + "Function usage:\n\n";
                theReport = theReport + "Help: " + helpCount + "\n";
                theReport = theReport + "Open: " + openCount + "\n";
                theReport = theReport + "Close: " + closeCount + "\n";
                theReport = theReport + "Save: " + saveCount + "\n";
                theReport = theReport + "PrintPage: " + printPageCount + "\n";
                theReport = theReport + "ZoomArea: " + zoomAreaCount + "\n";
                theReport = theReport + "ZoomIn: " + zoomInCount + "\n";
                theReport = theReport + "ZoomOut: " + zoomOutCount + "\n";
                theReport = theReport + "FtoW: " + fitToWidthCount + "\n";
                theReport = theReport + "FtoH: " + fitToHeightCount + "\n";
                theReport = theReport + "BestFit: " + bestFitCount + "\n";
                theReport = theReport + "RotateClockwise: " + rotateClockwiseCount + "\n";
                theReport = theReport + "RotateAntiClockwise: " + rotateAntiClockwiseCount + "\n";
                theReport = theReport + "Rotate180: " + rotate180Count + "\n";
                theReport = theReport + "EnhanceOn: " + enhanceOnCount + "\n";
                theReport = theReport + "EnhanceOf: " + enhanceOffCount + "\n";
                theReport = theReport + "AnnotationsOn: " + annotationsOnCount + "\n";
                theReport = theReport + "AnnotationsOff: " + annotationsOffCount + "\n";
                theReport = theReport + "BurnAnnotationsOn: " + burnAnnotationsOnCount + "\n";
                theReport = theReport + "BurnAnnotationsOff: " + burnAnnotationsOffCount + "\n";
                theReport = theReport + "BurnableAnnotationsOn: " + burnableAnnotationsOnCount + "\n";
                theReport = theReport + "BurnableAnnotationsOff: " + burnableAnnotationsOffCount + "\n";
                theReport = theReport + "InvertOn: " + invertOnCount + "\n";
                theReport = theReport + "InvertOff: " + invertOffCount + "\n";
                theReport = theReport + "MagnifierOn: " + magnifierOnCount + "\n";
                theReport = theReport + "MagnifierOff: " + magnifierOffCount + "\n";
                theReport = theReport + "FullPage: " + fullPageCount + "\n";
                theReport = theReport + "TwoPage: " + twoPageCount + "\n";
                theReport = theReport + "Thumbs: " + thumbsCount + "\n";
                theReport = theReport + "ThumbeWest: " + thumbsWestCount + "\n";
                theReport = theReport + "ThumbsTop: " + thumbsTopCount + "\n";
                theReport = theReport + "ThumbsEast: " + thumbsEastCount + "\n";
                theReport = theReport + "ThumbsSouth: " + thumbsSouthCount + "\n";
                theReport = theReport + "FlipH: " + flipHCount + "\n";
                theReport = theReport + "FlipV: " + flipVCount + "\n";
                theReport = theReport + "ImageDragged: " + imageDraggedCount + "\n";
                theReport = theReport + "ImageScrolled: " + imageScrolledCount + "\n";
                theReport = theReport + "MenusUsed: " + menusUsedCount + "\n";
                theReport = theReport + "KeysUsed: " + keysUsedCount + "\n";
                theReport = theReport + "NewWindow: " + newWindowCount + "\n";
                theReport = theReport + "\n";
                theReport = theReport + "Report End.";
                // getBytes uses the platform default charset.
                src.write(theReport.getBytes());
                src.close();
            }
        }

        return toURL;
    }

    /**
     * The counters are appended with no separator in front, so serverObject must already end with
     * "?" or "&".
     */
    public static final void sendSaveCommand(String serverObject, Applet applet, Component parentComponent, ActivationListener al, String operID) throws Exception {
        if (serverObject != null) {
            serverObject = serverObject + "save=" + saveCount + "&printpage=" + printPageCount;
            if (jiLogManager.isTrace(11)) {
                jiLogManager.logText(operID, "Server object = " + serverObject);
            }

            httpFetch(serverObject, parentComponent, al, true, operID, false);
        }

    }

    /**
     * Sends nothing while an ImageView2 is in full-page mode; any exception from a listener is
     * swallowed.
     */
    public static final void sendPageEvent(ActivationListener al, int pageNo, String operID) {
        try {
            if (al != null) {
                boolean okToSend = true;
                if (al instanceof ImageView2) {
                    okToSend = !((ImageView2) al).isFullPage();
                }

                if (okToSend) {
                    // The fallback text is loaded once and shared through BaseUtil.
                    if (BaseUtil.fallbackName == null) {
                        fallbackName = MessageResources.getString(524, operID);
                    }

                    // The first event carries the page number as text; the second carries the
                    // fallback text for positive pages and empty text otherwise.
                    al.onActivate(new Event(al, 4, pageNo + ""));
                    if (pageNo > 0) {
                        al.onActivate(new Event(al, 1, BaseUtil.fallbackName));
                    } else {
                        al.onActivate(new Event(al, 1, ""));
                    }
                }
            }
        } catch (Exception ex) {
        }

    }

    public static final String nullToEmpty(String s) {
        if (s != null) {
            return s;
        } else {
            return "";
        }
    }

    /**
     * Null and empty both give 0.
     */
    public static final int safeLength(String myText) {
        return isNullOrEmpty(myText) ? 0 : myText.length();
    }

    // Repeatedly drops any point after the first whose coordinates exceed 250000.
    public static final PolygonExt removeOversizedShapes(PolygonExt pg) {
        boolean found = true;

        while (found) {
            found = false;
            int np = pg.count();

            // Starts at 1, so the first point is never removed; only values above the limit are
            // tested, so large negative coordinates stay. For example (0,0), (300000,5), (10,10)
            // becomes (0,0), (10,10).
            for (int l = 1; l < np; ++l) {
                LongPoint lp = pg.getPoint(l);
                if (lp.x > 250000L || lp.y > 250000L) {
                    PolygonExt newPoly = new PolygonExt();

                    for (int k = 0; k < np; ++k) {
                        if (k != l) {
                            newPoly.addPoint(pg.getPoint(k));
                        }
                    }

                    // After a removal the scan restarts from the beginning on the new polygon, so
                    // the result is a new object, and pg itself is returned only when nothing is
                    // dropped.
                    pg = newPoly;
                    found = true;
                    break;
                }
            }
        }

        return pg;
    }

    public static final void releaseImage(Image i) {
        releaseImageCache(i, false);
    }

    /**
     * A PixelSource is always released; the Image itself is flushed only when f is true.
     */
    public static final void releaseImageCache(Image i, boolean f) {
        try {
            if (i != null) {
                ImageProducer j = i.getSource();
                if (j instanceof PixelSource) {
                    ((PixelSource) j).release();
                }

                if (f) {
                    i.flush();
                }
            }
        } catch (Exception exmp) {
        }

    }

    /**
     * Recursive sum of file lengths under vDir, where a subdirectory also adds its own reported
     * length; any failure stops the walk and returns the partial sum.
     */
    public static final long getDirectorySize(String vDir, String operID) {
        long size = 0L;
        if (vDir != null) {
            String[] s = null;

            try {
                s = FileLister.list(vDir, operID);

                for (int j = 0; j < s.length; ++j) {
                    // Entries are joined with "/" regardless of the platform separator.
                    String tempName = vDir + "/" + s[j];
                    if (DocumentSource.isDirectory(tempName, operID)) {
                        size += DocumentSource.fileLength(tempName, operID);
                        size += getDirectorySize(tempName, operID);
                    } else {
                        size += DocumentSource.fileLength(tempName, operID);
                    }
                }
            } catch (Exception ex) {
            }
        }

        return size;
    }

    public static final void deleteDirectory(String vDir, String operID) {
        deleteDirectoryContents(vDir, operID, false);
    }

    /**
     * Each listed entry is handed to DocumentSource.delete along with test; this method does not
     * recurse itself and does not remove vDir.
     */
    public static final void deleteDirectoryContents(String vDir, String operID, boolean test) {
        if (vDir != null) {
            String[] s = null;

            try {
                s = FileLister.list(vDir, operID);

                for (int j = 0; j < s.length; ++j) {
                    String tempName = vDir + "/" + s[j];
                    // A failed delete is logged only at trace levels 11 or 22 and does not stop
                    // the loop.
                    if (!DocumentSource.delete(tempName, operID, test)
                            && (jiLogManager.isTrace(11) || jiLogManager.isTrace(22))) {
                        jiLogManager.logText(operID, "Unable to delete " + tempName);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Returns null when the file name starts with the license prefix, compared case-insensitively,
     * or when reading fails.
     */
    public static final byte[] readDocumentBytes(String readablePath, ActivationListener al, String operID) {
        byte[] buffer = null;

        try {
            String fileName = UrlPathUtils.fileNameOf(readablePath);
            fileName = toLowerCaseFor(fileName, 8, operID);
            String licensePrefix = getLicensePrefix(operID);
            licensePrefix = toLowerCaseFor(licensePrefix, 8, operID);
            if (!fileName.startsWith(licensePrefix)) {
                DocumentSource src = new DocumentSource(readablePath, false, false, 0, false, operID);
                buffer = new byte[(int) src.length()];
                src.read(buffer);
                src.close();
                src = null;
            }
        } catch (Exception exmp) {
            exmp.printStackTrace();
        }
        return buffer;
    }

    public static final String getAboutText(String operID) {
        String abtText = MessageResources.getString(9, operID) + " \n";
        abtText = abtText + MessageResources.getString(965, operID);
        return abtText;
    }

    // Searches separator-delimited "name=value" entries for paramName and returns its value.
    public static final String findHtmlParam(String paramName, String paramValue) {
        String paramValueReturn = "";
        if (paramValue != null) {
            paramValue = DocumentFlags.getValue(paramName, DocumentFlags.PARAM_SEPARATOR) + trimText(paramValue);
            String s = paramValue.toLowerCase();
            String tagStartStr = DocumentFlags.getValue(paramName, DocumentFlags.PARAM_SEPARATOR).toLowerCase();
            int tagStartStrLen = tagStartStr.length();

            // s and paramValue are cut at the same offsets so the indexes found in the lowercase
            // copy apply to the original.
            for (int idxStart = s.indexOf(tagStartStr); idxStart >= 0; idxStart = s.indexOf(tagStartStr)) {
                s = s.substring(idxStart + tagStartStrLen);
                paramValue = paramValue.substring(idxStart + tagStartStrLen);
                int idxEnd = s.indexOf(tagStartStr);
                String entry;
                if (idxEnd >= 0) {
                    entry = trimText(paramValue.substring(0, idxEnd));
                } else {
                    entry = trimText(paramValue);
                }

                String entryLower = entry.toLowerCase();
                if (!isNullOrEmpty(entryLower) && entryLower.startsWith(paramName.toLowerCase())) {
                    String rest = trimText(entry.substring(paramName.length()));
                    // Requiring "=" right after the name stops "zoom" from matching "zoomLevel=5";
                    // a match with an empty value is skipped and the search goes on.
                    if (rest.startsWith("=")) {
                        String value = trimText(rest.substring(1));
                        if (!isNullOrEmpty(value)) {
                            return value;
                        }
                    }
                }
            }
        }

        // Empty string when paramValue is null or no entry has a non-empty value.
        return paramValueReturn;
    }

    // Returns a cached array, keyed by pixel, with every inc-th entry set to pixel.
    public static final int[] getCachedLineFills(int pixel, int num, int inc) {
        if (lineBytesCache == null) {
            lineBytesCache = new ItemList("jiUtilLineFills");
        }

        // A negative num is treated as 0.
        int l = Math.max(num, 0);
        int increm = inc;
        String iS = "" + pixel;
        // The cache key is the pixel alone, so the inc of the call that built the array keeps its
        // pattern until a longer array is needed, and the array returned may be longer than num.
        int[] linePixels = (int[]) lineBytesCache.get(iS);

        try {
            if (linePixels == null) {
                linePixels = new int[l];

                // inc must be positive; with zero this loop never ends.
                for (int y = 0; y < l; y += increm) {
                    linePixels[y] = pixel;
                }

                lineBytesCache.put(iS, linePixels);
            } else if (linePixels.length < l) {
                lineBytesCache.remove(iS);
                linePixels = new int[l];

                for (int y = 0; y < l; y += increm) {
                    linePixels[y] = pixel;
                }

                lineBytesCache.put(iS, linePixels);
            }
        } catch (Exception exmp) {
        }

        return linePixels;
    }

    public static final boolean getDebugMode() {
        return debugMode;
    }

    public static final void setDebugMode(boolean d) {
        debugMode = d;
    }

    /**
     * Null and empty are returned unchanged; any path starting with "V!RF" is reported as "MEM".
     */
    public static final String normalizeVirtualPath(String src) {
        if (isNullOrEmpty(src)) {
            return src;
        } else {
            return src.startsWith("V!RF") ? "MEM" : src;
        }
    }
}

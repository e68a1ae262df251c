package app.util;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import viewer.applet.jiApplet;
import app.awt.ItemList;
import app.awt.NamedThread;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import app.io.DelegatingOutputStream;
import app.io.DocumentSource;
import ji.v1base.BasePanel;
import ji.v1base.BaseTask;
import ji.v1event.ActivationListener;
import ji.v1event.AwtKeyHook;
import ji.v1event.Event;
import ji.v1event.EventHandler;
import ji.v1event.KeyHandler;
import ji.v1event.KeyHook;

import valritor.logging.jiLogManager;
import valritor.net.ResponseReader;
import valritor.util.StartupUtil;

/**
 * Static helpers for key handling, connection and stream reading, pixels and names. All state is
 * static, so every caller loaded by the same class loader shares it.
 */
public final class AppUtil extends TextUtils {
    
    private static boolean jiInitialized = false;
    
    private static KeyHandler utilEvents = new KeyHandler("jiUtil");
    private static EventHandler eventHandler = new EventHandler();

    /**
     * Set once at class initialisation from the inherited memoryLimit; later changes to
     * memoryLimit do not reach it.
     */
    private static long bufferSize2 = memoryLimit / 4;

    /**
     * 0 allows reading only, 1 writing only, 2 both, as isReadable and isWritable test it.
     */
    private static int accessMode = 2;
    public static String title = null;
    public static String appName = "";
    public static String agentName = "";
    public static String documentId = "";
    private static String lastError = null;

    public static ItemList parentIdCache = null;
    public static boolean enabled = true;
    
    public static boolean missingFileShown = false;
    public static int counter = 0;
    public static int bestFitCount = 0;
    public static int pendingCount = 0;
    public static int completedCount = 0;
    
    private static boolean suppressFonts = false;
    
    public static int blockSize = 0;
    public static Rectangle bounds = null;
    
    private static KeyHook keyHook = null;
    private static int nesting = 0;
    
    public static Thread currentThread = null;
    private static boolean active = false;
    public static long lastStart = 0;
    
    
    public static final void setTitle(String s) { title = s; }
    public static final String getTitle() { return title; }

    public static final void setAccessMode(int newAccessMode) {
        // Any other value is ignored and the previous mode stays.
        if (newAccessMode == 0 || newAccessMode == 1 || newAccessMode == 2)
            accessMode = newAccessMode;
    }
    public static final boolean isReadable() { return accessMode == 0 || accessMode == 2; }
    public static final boolean isWritable() { return accessMode == 1 || accessMode == 2; }
    public static long bytesRead = 0;
    public static long bytesWritten = 0;
    public static long readTime = 0;
    public static long writeTime = 0;
    public static long totalTime = 0;
    
    /**
     * Negative angles are wrapped by adding 360; only multiples of 90 survive. -90 gives 270, 450
     * gives 90, 45 gives 0.
     */
    public static final int normalizeAngle2(int angle2) {
        while (angle2 < 0) {
            angle2 += 360;
        }
        
        switch (angle2 % 360) {
            case 0: return 0;
            case 90: return 90;
            case 180: return 180;
            case 270: return 270;
            default: return 0;
        }
    }
    
    /**
     * Null or empty text gives defaultVal. With allowDec the text is cut at the first dot, so
     * "12.7" parses as 12; a leading dot as in ".5" is not cut.
     */
    public static final int parseLeadingInt(String str, int defaultVal, boolean allowDec) {
        if (str == null) return defaultVal;
        if (str.length() == 0) return defaultVal;
        
        if (allowDec) {
            int idx = str.indexOf(".");
            if (idx > 0) str = str.substring (0, idx);
        }

        
        return parseIntValue (str, defaultVal);
    }
    
    public static final int lookupResource(boolean isNumeric, String type) {
        if (!isNumeric)
            return DocumentFlags.lookupInt(type, DocumentFlags.TEXT_SETTING);
        else
            return DocumentFlags.lookupInt(type, DocumentFlags.NUMERIC_SETTING);
    }
    
    
    
    /**
     * The dialog shows only while missingFileShown is false; every call ends by throwing. With a
     * message and a non-null key, each defaultKey in the message becomes key.
     */
    public static final void reportMissingFile(String key, String defaultKey, String messageTxt, String supportId) throws Exception {
        String name = key == null ? defaultKey : key;
            
        if (!missingFileShown) {
            if (messageTxt == null) {
                messageTxt = name + " not found";
            } else {
                if (key != null) {
                    messageTxt = replaceAll(messageTxt, defaultKey, key);
                }
            }
            
            messageTxt += "\n\nPlease ensure the above file exists before using this version of viewONE";
            
            DialogUtil.showMessage(messageTxt, null, supportId);
            
            missingFileShown = true;
        }
        
        // Later calls with no message throw just the name; after the dialog the text carries the
        // appended sentence.
        if (messageTxt == null) {
            throw new Exception(name + " not found");
        } else {
            throw new Exception(messageTxt);
        }
    }

    /**
     * A null str throws. Removes U+0000 to U+001F and U+007F to U+009F.
     */
    public static final String stripControlChars(String str) {
        StringBuffer buffer = new StringBuffer();
        char[] chars = str.toCharArray();
        
        for (int i = 0; i < chars.length; i++) {
            if (!Character.isISOControl(chars[i])) {
                buffer.append(chars[i]);
            }
        }
        
        return buffer.toString();
    }

    // Trims surrounding spaces, then drops blanks, control characters, dots and path separators
    public static final String sanitizeName(String str) {
        String result = str;
        
        // Null input is returned as null.
        try {
            if (result != null) {
                while (result.startsWith(" ")) {
                    result = result.substring(1);
                }
                while (result.endsWith(" ")) {
                    result = result.substring(0, result.length() - 1);
                }
                
                char[] chars = result.toCharArray();
                result = "";
                for (int i = 0; i < chars.length; i++) {
                    // Kept only when its low byte is above 32 and it is not '.', '/' or '\\'; "
                    // a.b/c " becomes "abc".
                    if ((chars[i] & 0xFF) > 32 && chars[i] != '.' && chars[i] != '/' && chars[i] != '\\') {
                        result = result + chars[i];
                    }
                }
            }
        } catch (Exception e) {}
        
        return result;
    }

    public static final String capitalize(String str) {
        String result = str;
        
        try {
            if (result != null) {
                // Only the first character changes; an empty string throws inside the try and is
                // returned unchanged.
                result = str.toUpperCase().substring(0, 1) + str.substring(1);
            }
        } catch (Exception e) {}
        
        return result;
    }

    /**
     * The hook is built and installed once, on the first window given; later calls only mark it in
     * use. If building it throws, the window gets the AWT listener instead.
     */
    public static final void installKeyListener(String documentId, Component window) {
        boolean hooked = false;                    
        
        try {
            if (Platform.isKeyHookEnabled()) {
                if (keyHook == null) {
                    keyHook = new AwtKeyHook();
                    keyHook.setHandler(utilEvents);
                    keyHook.install(window);
                }
                
                hooked = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (!hooked) {
            window.addKeyListener(utilEvents);
        }
        
        // Key bindings load once, from the first documentId; removeKeyListener does not clear
        // active.
        if (!active) {
            utilEvents.load(Config.keyPathOf(documentId));
            active = true;
        }
    }

    /**
     * The path depends on Platform.isKeyHookEnabled() at this call; the AWT listener is removed
     * only when hooks are off, and the hook is uninstalled only while nesting is 0.
     */
    public static final void removeKeyListener(String docId, Component window) {
        boolean hooked = false;                    
        
        if (Platform.isKeyHookEnabled()) {
            if (keyHook != null) {
                if (nesting == 0) {
                    keyHook.uninstall();
                }
            }
            
            hooked = true;
        }
        
        if (!hooked && window != null) {
            window.removeKeyListener(utilEvents);
        }
    }

    /**
     * Before the shared handler takes over, a BasePanel detaches its own key listener and a
     * BaseTask is cancelled.
     */
    public static final void addKeyListener(KeyListener window, Component panel) {
        
        if (panel instanceof BasePanel) {
            ((BasePanel) panel).detachKeyListener();
        } else if (panel instanceof BaseTask) {
            ((BaseTask) panel).cancel();
        }
        
        utilEvents.register(window, panel);
    }
    
    public static final void registerListener(KeyListener kl) {
        utilEvents.register(kl);
    }
    
    public static final void bindKey(int keyCode, Component panel) {
        utilEvents.bind(keyCode, panel);
    }
    
    public static final void unbindKey(int keyChar, Component window) {
        utilEvents.unbind(keyChar, window);
    }
    
    public static final void attachKeys(DocumentPanel panel) {
        utilEvents.register((Component) panel);        
    }
    
    public static final void setKeysEnabled(boolean enabled) {
        utilEvents.setEnabled(enabled);
    }
    
    /**
     * Returns null when the connection cannot be opened, the size is unknown or not positive, or
     * anything throws. A negative length asks the connection for the size.
     */
    public static final byte[] fetchUrl(URL aURL, ActivationListener jmc, int length, String type) throws Exception {
        try {
            if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "URL: URLFile " + aURL + "...");
            
            URLConnection urlc = openConnection(aURL, true, type);
            
            if (urlc == null) {
                return null;
            }
            
            if (length < 0) {
                length = getConnectionLength(urlc, type);
            }
            
            if (length <= 0) {
                return null;
            }
            
            return readConnection(urlc, jmc, length, aURL.toString(), null, type);
        } catch (Exception e) {}
        
        return null;
    }
    
    /**
     * Any failure gives 0, the same as an empty resource.
     */
    public static final int getUrlSize(URL aURL, String type, String encoding) throws Exception {
        try {
            if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "(" + encoding + ") URL: Retieving URL Size...");
            
            URLConnection urlc = openConnection(aURL, true, type);
            
            if (urlc == null) {
                return 0;
            }
            
            return getConnectionLength(urlc, type);
        } catch (Exception e) {}
        
        return 0;
    }
    
    /**
     * Pixels whose RGB matches aColor, ignoring alpha, and fully transparent pixels both become a
     * | target. a is ORed in unmasked: a = 0xFF000000 with red bColor gives 0xFFFF0000. A null
     * colour is caught and gives false.
     */
    public static final boolean recolorPixels(int[] pixels, int totalPixels, int factor, Color aColor, Color bColor, int a) {
        boolean changed = false;
        
        try {
            if (pixels != null && totalPixels > 0 && factor > 0) {
                
                int source = aColor.getRGB() & 0xFFFFFF;
                int target = bColor.getRGB() & 0xFFFFFF;
                
                for (int i=0;i<pixels.length;i++) {
                    
                    if ((pixels[i] & 0xFFFFFF) == source) {
                        pixels[i] = a | target;
                        changed = true;
                    } else if ((pixels[i] & 0xFF000000) == 0) {
                        // fully transparent pixels also take the target colour
                        pixels[i] = a | target;
                        changed = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return changed;
    }
    
    
    public static final int getConnectionLength(URLConnection urlc, String type) throws Exception {
        return ResponseReader.readLength(urlc, true, type);
    }

    public static final byte[] readConnection(URLConnection urlc, ActivationListener jmc, int length, String uri, String fileName, String type) throws Exception {
        return readConnection(urlc, jmc, length, uri, fileName, type, true);
    }
    
    /**
     * Reads a connection body either into one array or, through a chunk buffer, into the file
     * fileName, adapting the chunk size to transfer speed and sending events to jmc.
     */
    public static final byte[] readConnection(URLConnection urlc, ActivationListener jmc, int requestedLength, String uri, String fileName, String type, boolean forceMemory) throws Exception {
        byte[] buf = null;
        DocumentSource so = null;
        boolean doContinue = true;
        boolean warned = false;
        long startTime = System.currentTimeMillis();
        int NET_MAX_WAIT = DocumentFlags.lookupInt(type, DocumentFlags.NET_WAIT_TIME);
        int length;
        
        if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Connection: Reading connection...");
        if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Connection: Retrieving " + uri + "...");
        
        // A negative requestedLength takes the size from the connection and also enables the
        // leftover drain after the main read.
        if (requestedLength < 0) {
            length = getConnectionLength(urlc, type);
        } else {
            length = requestedLength;
        }
        
        if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Connection: Retrieving " + length + " bytes...");
        
        try {
            int initialRate = 2 * 1024;
            int maxRate = 100 * 1024;
            int readRate = initialRate;
            int activeWrites = 0;
            int _READY_TIME = DocumentFlags.lookupInt(type, DocumentFlags.NET_WAIT_TIME);
            
            if (fileName != null) {
                so = new DocumentSource(fileName, true, false, 0, false, false, type);
            }
            
            int simState = DocumentFlags.lookupInt(type, DocumentFlags.SIMULATED_DELAY);
            if (simState > 0) {
                jiLogManager.logText(type, "> readFromConnection(): Applying simulated delay to resource file of " + simState + " milliseconds");
            }
            
            // Runs once, and again only when the drain below finds extra bytes; each pass calls
            // getInputStream again and starts from an empty buffer.
            while (doContinue) {
                doContinue = false;
                
                // With a file target, or without forceMemory, buf is a readRate-sized chunk. Only
                // a memory-only read allocates the full length, and a negative length throws
                // NegativeArraySizeException here.
                if (so != null || !forceMemory) {
                    buf = new byte[readRate];
                } else {
                    buf = new byte[length];
                }
                
                if (buf != null) {
                    if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Retrieving...");
                    
                    InputStream is = urlc.getInputStream();
                    int totalRead = 0;
                    int n = 0;
                    
                    if (is != null) {
                        
                        long readStart = System.currentTimeMillis();
                        
                        // Progress is measured against the full length for a file and against the
                        // array size in memory. thresh is 1%: a 500000-byte body gives 5000, so
                        // progress fires about every 5000 bytes.
                        int expectedSize = (so != null) ? length : buf.length;
                        int thresh = expectedSize / 100;
                        int updCount = thresh;
                        
                        // Ends when the expected size is reached or read returns -1; n starts at 0
                        // so the first read always happens.
                        while (totalRead < expectedSize && n >= 0) {
                            if (so == null) {
                                // In memory, reads append at totalRead and are clamped to the
                                // space left; file reads reuse the array from offset 0 after each
                                // write.
                                readRate = Math.min(readRate, (buf.length - totalRead));
                                n = is.read(buf, totalRead, readRate);
                            } else {
                                n = is.read(buf, 0, readRate);
                            }
                            
                            if (simState > 0) {
                                jiLogManager.logText(type, "> readFromConnection(): Simulated delay " + simState + " milliseconds");
                                if (jiLogManager.monitorWaitLoops) jiLogManager.logText(type, "RFC Sleep2...");
                                StartupUtil.pause(simState, 59, type);
                                if (jiLogManager.monitorWaitLoops) jiLogManager.logText(type, "RFC Sleep2a...");
                            }
                            
                            
                            if (n > 0) {
                                if (so != null) {
                                    so.write(buf, 0, n);
                                }
                                
                                totalRead += n;
                                updCount -= n;
                            }
                                
                            if (DocumentFlags.lookupBool(type, DocumentFlags.SLOW_READ)) {
                                StartupUtil.pause(100, 35, type);
                            }
                            
                            // grow the read size while full reads keep arriving quickly, shrink it otherwise
                            if (System.currentTimeMillis() - readStart < 400 && n >= readRate) {
                                // readStart is taken once before this loop, so only reads within
                                // the first 400 ms of the stream count as quick.
                                activeWrites++;
                            } else {
                                activeWrites = 0;
                                
                                // Event 9 is sent at most once, only after the ready time and only
                                // for bodies over 2 KB; warned is set even with no listener.
                                if (System.currentTimeMillis() - startTime > _READY_TIME && warned == false && length > 2*1024) {
                                    
                                    try {
                                        if (jmc != null) jmc.onActivate(new Event (jmc, 9, ""));
                                        warned = true;
                                    } catch (Exception e) {
                                        
                                    }
                                }
                            }
                            
                            // After more than three quick full reads the size doubles, capped at
                            // 100 KB: 2048, 4096 up to 65536, then 102400. Any other pass halves
                            // it, never below 2 KB.
                            if (activeWrites > 3) {
                                readRate = Math.min(maxRate, readRate * 2);
                                
                                // Only a file read's chunk array is replaced; the in-memory array
                                // holds the data so far.
                                if (so != null && buf.length != readRate) {
                                    buf = new byte[readRate];
                                }
                                
                                
                            } else {
                                readRate = Math.max(readRate / 2, initialRate);
                                
                                if (so != null && buf.length != readRate) {
                                    buf = new byte[readRate];
                                }
                            }
                            
                            try {
                                // The percentage is integer: 250000 of 1000000 bytes sends "25"
                                // with events 4 and 14. A listener exception is swallowed so
                                // progress never stops the read.
                                if (length > 2*1024 && updCount <= 0) {
                                    updCount = thresh;
                                    
                                    if (jmc != null) {
                                        jmc.onActivate(new Event (jmc, 4, "" + (100 * totalRead / expectedSize)));
                                        jmc.onActivate(new Event (jmc, 14, "" + (100 * totalRead / expectedSize)));
                                    }
                                }
                            } catch (Exception e) {
                                
                            }
                        }
                        
                        // A caller-given length ends the read at that size; only a size taken from
                        // the connection leads to draining leftovers.
                        if (requestedLength < 0) {
                            n = is.available();
                            if (n > 0 && n != length) {
                                // Each pass reads exactly what available() reports; a count of 0
                                // makes a zero-length read and ends the loop.
                                while (n > 0) {

                                    if (warned == false && System.currentTimeMillis() - startTime > NET_MAX_WAIT && length > 2*1024) {

                                        try {
                                            if (jmc != null) jmc.onActivate(new Event (jmc, 9, ""));
                                            warned = true;
                                        } catch (Exception e) {
                                            
                                        }
                                    }

                                    n = is.available();
                                    
                                    byte[] buf2 = new byte[n];
                                    
                                    int read = is.read(buf2, 0, buf2.length);
                                    if (read > 0) {
                                        if (so != null) {
                                            so.write(buf2, 0, read);
                                        }

                                        totalRead += read;
                                    }

                                    if (simState > 0) {
                                        jiLogManager.logText(type, "> readFromConnection(): Simulated delay " + simState + " milliseconds");
                                        if (jiLogManager.monitorWaitLoops) jiLogManager.logText(type, "RFC Sleep2...");
                                        StartupUtil.pause(simState, 59, type);
                                        if (jiLogManager.monitorWaitLoops) jiLogManager.logText(type, "RFC Sleep2a...");
                                    }
                                }
                                
                                // more data than announced: read the connection again with the real size
                                doContinue = true;
                                length = totalRead;
                            }
                                
                        } else {
                            // length becomes the bytes actually read, so a short stream makes the
                            // trimmed copy below smaller.
                            length = totalRead;
                        }
                        
                        is.close();
                    }                            
                }
            }                    
        } catch (Exception ioe) {
            // Read errors are logged, not thrown; the buffer is returned as filled so far.
            jiLogManager.handleException (type, ioe);             
            if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Exception reading ..." + ioe.getMessage());
        } finally {
            // The file is closed on every path, and event 10 follows only when event 9 was sent.
            try {
                if (so != null) {
                    so.close();
                    so = null;
                }
            } catch (Exception e) {}
            
            try {
                if (warned && jmc != null) jmc.onActivate(new Event (jmc, 10, null));
            } catch (Exception e) {}
        }
        
        if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Connection: Retrieved " + length + " of " + buf.length + " bytes");
        
        try {
            // Only a memory-only read is trimmed: 1000 bytes announced and 800 read gives an
            // 800-byte array. With a file target the array returned is the last chunk buffer.
            if (length < buf.length && fileName == null && forceMemory) {
                byte[] buf2 = new byte[length];
                System.arraycopy(buf, 0, buf2, 0, length);
                buf = buf2;
            }
        } catch (Exception e) {}
        
        return buf;
    }
    
    /**
     * Reads while available() reports bytes, so a stream that is momentarily empty ends the read.
     * Returns the bytes only when forceMemory is true, otherwise null; the file is written only
     * when fileName is given and forceMemory is false. Read errors propagate.
     */
    public static final byte[] readStream(InputStream is, ActivationListener jmc, String headers, String fileName, boolean forceMemory) throws Exception {
        if (is == null) return null;
        
        byte[] buf = null;
        OutputStream bos = null;
        boolean warned = false;
        long startTime = System.currentTimeMillis();
        int NET_MAX_WAIT = DocumentFlags.lookupInt(headers, DocumentFlags.NET_WAIT_TIME);
        
        
        int incr = 2*1024;
        
        int available = is.available();
        // Initial capacity of the in-memory stream: what was available at the start, but at least
        // 2 KB.
        int bufSize = Math.max(available, 2*1024);
        
        if (!forceMemory && fileName != null) {
            bufSize = Math.min(bufSize, 2*1024);
        }
        
        DocumentSource fo = null;
        
        // All reads go through this fixed 2 KB array.
        buf = new byte[incr];
        
        try {
            if (is != null) {
                int bytesWritten = 0;

                if (fileName != null && !forceMemory) {
                    fo = new DocumentSource(fileName, true, false, 0, false, true, headers);
                    bos = new DelegatingOutputStream(fo);
                } else {
                    bos = new ByteArrayOutputStream(bufSize);
                }

                
                int initialCount = available;
                int curCount = initialCount;
                int capacity = 0;
                
                while ((available = is.available()) > 0) {
                    // capacity totals the available counts seen so far and is the target the inner
                    // loop reads toward.
                    capacity += available;

                    while (bytesWritten < capacity) {

                        if (warned == false && System.currentTimeMillis() - startTime > NET_MAX_WAIT) {

                            try {
                                if (jmc != null) jmc.onActivate(new Event (jmc, 9, ""));
                                warned = true;
                            } catch (Exception e) {
                                
                            }
                        }

                        int n = is.read(buf);
                        if (n > 0) {
                            bos.write(buf, 0, n);
                            // A read longer than announced raises the target by the excess: 500
                            // announced and 2048 read adds 1548.
                            if (n > available) {
                                capacity += n-available;
                            }

                            bytesWritten += n;
                            curCount -= n;

                            try {
                                // Progress fires every initialCount bytes; 2500 written of a 10000
                                // target sends "25".
                                if (curCount <= 0) {
                                    curCount = initialCount;

                                    if (jmc != null) jmc.onActivate(new Event (jmc, 4, "" + (100 * bytesWritten / capacity)));
                                }
                            } catch (Exception e) {

                            }
                        } else {
                            // An empty read gives back the latest available count, lowering the
                            // target so the inner loop can stop.
                            capacity -= available;
                        }
                    }
                }
            }
        } finally {
            try {
                if (fo != null) {
                    fo.close();
                    fo = null;
                }
            } catch (Exception e) {}
            
            // Event 4 with empty text is always sent last, even after an error.
            try {
                if (jmc != null) jmc.onActivate(new Event (jmc, 4, ""));
            } catch (Exception e) {}
            
            try {
                if (warned && jmc != null) jmc.onActivate(new Event (jmc, 10, null));
            } catch (Exception e) {}
        }
        
        if (forceMemory && bos instanceof ByteArrayOutputStream) {
            buf = ((ByteArrayOutputStream) bos).toByteArray();
        } else {
            buf = null;
        }
        
        return buf;
    }
    
    public static final String getVersionTag() {return "V!RF"; }
    
    // shortens long file names to 32 characters on legacy platforms
    public static final String buildCacheName(String fileName, String userName) {
        String path = UrlPathUtils.dirPrefix(fileName, userName);
        String name = UrlPathUtils.pathStem(fileName, userName);
        name = replaceAll(name, ".", "");
        String ext = MimeUtil.extensionOf (fileName);
        
        if (Platform.isLegacy()) {
            if (name.length() > 32) {
                name = name.substring(0,32);
                fileName = path + replaceAll(name + "." + ext, "..", ".");
            }
        }
        
        return fileName;
    }
    
    /**
     * The colour's own alpha is replaced by 0xFF; Color(255, 0, 0) gives 0xFFFF0000, negative as
     * an int. The fields do not overlap, so adding equals ORing.
     */
    public static final int toArgb(Color col) {
        int a = 0xFF, r, g, b;
        
        a = a << 24;
        r = col.getRed() << 16;
        g = col.getGreen() << 8;
        b = col.getBlue();
        
        return a + r + g + b;
    }
    
    /**
     * 1500 gives "1500 milliseconds (1.5 seconds)".
     */
    public static final String formatDuration(long elapsedTime) {
        return elapsedTime + " milliseconds (" + elapsedTime / 1000.0 + " seconds)";
    }
    
    /**
     * Does nothing unless the monitor setting is on; also skipped within 3000 ms of lastStart or
     * while currentThread is non-null.
     */
    public static final void startMonitor(String type) {
        if (DocumentSettings.getBooleanSetting(DocumentFlags.MONITOR_ENABLED, type)) {
            boolean startOK = true;

            if (lastStart != 0 && (System.currentTimeMillis() - lastStart) < 3000) {
                startOK = false;
            }
            
            if (startOK && currentThread == null) {
                MonitorTask target = new MonitorTask();
                
                currentThread = new NamedThread (type, target);             
                currentThread.start();
            }
        }
        
    }

    public static final void setReady(boolean isReady) { jiInitialized = isReady; }
    public static final boolean isReady() { return jiInitialized; }
    /**
     * type is not consulted; readiness is global.
     */
    public static final boolean isReadyFor(String type) {return isReady(); }
        
    /**
     * Only checks that java.net.URL accepts the syntax and protocol; nothing is opened. Null gives
     * false.
     */
    public static final boolean isValidUrl(String url) {
        boolean valid = false;
        
        try {
            new URL (url);
            
            valid = true;
        } catch (Exception e) {}
        
        return valid;           
    }
    
    /**
     * A jiApplet is unwrapped to its actual applet, also when reached through a DocumentPanel; any
     * other agent gives null.
     */
    public static final Applet getApplet(String agentName) {
        Object agent = getParentObject(agentName);
        
        if (agent instanceof jiApplet) {
            return ((jiApplet) agent).getActualApplet();
        } else if (agent instanceof Applet) {
            return (Applet) agent;
        } else if (agent instanceof DocumentPanel) {
            Applet applet = ((DocumentPanel) agent).getApplet();
            if (applet instanceof jiApplet) {
                return ((jiApplet) applet).getActualApplet();
            } else {
                return applet;
            }
        } else {
            return null;
        }
    }        

    /**
     * Cached by hash code text, so components with equal hash codes share an entry. Only found
     * names are cached; with no DocumentPanel ancestor the result is "" and the walk repeats next
     * time.
     */
    public static final String getParentId(Component panel){
        String name = "";
        
        try {
            if (panel == null) return name;
            
            if (parentIdCache == null) {
                parentIdCache = new ItemList("jiUtilParentId");
            }
            
            Object name2 = parentIdCache.get("" + panel.hashCode());
            if (name2 == null) {
                Component parent = panel;
                
                if (parent instanceof DocumentPanel) {
                    name = ((DocumentPanel) parent).getResourceName();
                    parentIdCache.put("" + panel.hashCode(), name);
                    
                } else {
                    do {
                        parent = parent.getParent();
                        if (parent == null) {
                            break;
                        }
                        
                        if (parent instanceof DocumentPanel) {
                            name = ((DocumentPanel) parent).getResourceName();
                            parentIdCache.put("" + panel.hashCode(), name);
                            break;
                        }
                    } while (parent != null);
                }
            } else {
                name = (String) name2;
            }
        } catch (Exception e) {}
                
        return name;                
    }
    
    // Splits the bits from xSize to ySize into run lengths of equal bits; returns the number of runs
    public static final int decodeRuns(int xSize, int ySize, byte[] data, int bitPos, short[] runLen) {
        int runs = 0;
        int curColorChange = 0; 
        short lastRun = 0;
        
        
        int limit = data.length;
        
        // bitPos is used as a byte index; the first byte is read before the try, so it must be in
        // range.
        int byteIdx = bitPos; 
        int bitTot = 7;
        int b = data[byteIdx++]; 
        // A run array too small ends decoding through the caught exception, returning the runs
        // stored so far.
        try {
            for (int j = xSize; j < ySize; j++) {
                
                // b is sign-extended from a byte, but only bits 0 to 7 are tested, so that does
                // not matter.
                int ll = 1 & (b >>> (bitTot--));
                
                if (bitTot < 0) {
                    bitTot = 7;
                    if (byteIdx == limit) {
                        break;
                    } else {
                        b = data[byteIdx++];

                    }
                }
                
                if (ll != curColorChange) {
                    runLen[runs++] = lastRun;
                    curColorChange = ll;
                    lastRun = 1;
                } else {
                    lastRun++;
                }                
            }
            
            if (lastRun > 0)
                runLen[runs++] = lastRun;
        } catch (Exception e) {
            
        }
        
        return runs;
    }
}

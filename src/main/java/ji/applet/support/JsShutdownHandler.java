/*
 * Connects a browser page's JavaScript shutdown handler to the applet, so that leaving the page
 * can run a close command and show its dialogs. create loads a script resource and evaluates it in
 * the page window, then builds an instance. The script is cached in a static field so later
 * handlers reuse it. The constructor fetches the page-side handler object for this id and hands it
 * a proxy for the applet. onBeforeUnload and answerDialog queue a CloseCommand and then block on
 * its DialogHandler monitor until a message is posted or the command finishes. release and
 * disconnect drop the JavaScript references, after which invokeBoolean, setAppletInfo and install
 * send nothing to the page.
 */
package ji.applet.support;

import java.applet.Applet;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import viewer.applet.jiApplet;
import app.document.DocumentEvent2;
import app.document.DocumentFlags;
import ji.ext.ExtensionHelper;
import app.graphic.DialogRegistry;
import ji.res.LanguageBundle;
import ji.res.LanguageDirection;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.Platform;

import netscape.javascript.JSObject;

import valritor.logging.jiLogManager;
import valritor.util.CodecSettings;
import valritor.util.PackException;
import valritor.util.StreamCodec;

/**
 * One instance serves one handler id, and that id keys the page-side handler object, the
 * DialogRegistry entry and every log line.
 */
public class JsShutdownHandler implements ShutdownHandler {

    /**
     * Script text shared by all instances. The first successful loadScript fills it; after a
     * failure it stays null, so the next call tries again.
     */
    static String cachedScript = null;

    /**
     * Page-side handler object returned by getShutdownHandler. It is the target of the bridge
     * calls, except isIE and getShutdownHandler, which go to the window itself.
     */
    Object shutdownHandler = null;
    /**
     * Page window the script was evaluated in; release and disconnect set it to null, which stops
     * the calls into the page.
     */
    JSObject window = null;

    /**
     * Told through handlerReleased when release runs, then cleared, so it hears this only once.
     */
    private ExtensionHelper owner;

    String handlerId;

    /**
     * Result of the last install call; isDialogEnabled reports it.
     */
    private boolean installed = false;
    private ji.ext.IEShutdownHandler ieHandler = null;

    /**
     * Proxy for the applet that is handed to the page; release frees it and sets it to null.
     */
    private jiAppletProxyStub appletStub = null;

    /**
     * Close command queued by onBeforeUnload. Its flags are chosen in the constructor, and
     * CloseCommand.onClosed sets this field back to null.
     */
    private CloseCommand command;

    /**
     * Synchronized on the class so concurrent handlers load the script only once. In release
     * builds the .v1 resource is read fully and passed through StreamCodec.packNamed, and the
     * returned bytes are read as the script. In other builds the .js resource is read as it is.
     * Each line then loses its // comment text and, outside JS debug mode, occurrences of three
     * spaces. The lines are joined with a space, or with a newline and a space in debug mode.
     */
    private static synchronized String loadScript(Applet applet,
                                                  String handlerId) {
        // Once the script is cached it is returned without touching the applet or any resource.
        if (cachedScript == null) {
            InputStream input = null;
            if (applet != null) {
                JsLog.log(handlerId,
                          "Attemping to retrieve JS code using class: " +
                          applet.getClass());
                // The first lookup holds the applet class loader's monitor while opening the
                // resource; the next block repeats the lookup without it when that gave nothing or
                // the loader was null.
                if (Platform.isRelease()) {
                    if (applet.getClass() != null &&
                        applet.getClass().getClassLoader() != null) {
                        synchronized (applet.getClass().getClassLoader()) {
                            input =
                                    applet.getClass().getResourceAsStream("/ji/applet/support/shutdownhandler.v1");
                        }
                    }
                }
                if (Platform.isRelease() && input == null) {
                    input =
                            applet.getClass().getResourceAsStream("/ji/applet/support/shutdownhandler.v1");
                }
                // Outside release builds input is always null here, since both earlier lookups run
                // only in release builds, so this branch opens the plain .js source. The else-if
                // branch therefore runs only for a release resource that was found.
                if (!Platform.isRelease() && input == null) {
                    JsLog.log(handlerId,
                              "Retrieving JS code dev ...");
                    input =
                            applet.getClass().getResourceAsStream("/ji/applet/support/shutdownhandler.js");
                } else if (input != null) {
                    JsLog.log(handlerId,
                              "Retrieving JS code ...");
                    // The number is only an initial capacity; the buffer grows for larger
                    // resources.
                    ByteArrayOutputStream buffer =
                        new ByteArrayOutputStream(10000);
                    // Keeps the resource stream so the finally can close it after input has been
                    // replaced by the in-memory stream.
                    InputStream resource = input;
                    try {
                        int count = -1;
                        byte data[] = new byte[1024];
                        // Copies the whole resource in 1024-byte chunks until read returns -1.
                        while ((count = input.read(data)) > -1)
                            buffer.write(data, 0, count);
                        buffer.close();
                        byte[] dataBytes =
                            buffer.toByteArray();
                        byte[] codedData =
                            StreamCodec.packNamed(dataBytes, "sh",
                                                  new CodecSettings(),
                                                  handlerId);
                        // From here on the script is read from the codec output, not from the
                        // resource.
                        input =
                                new ByteArrayInputStream(codedData);
                    } catch (PackException ex) {
                        jiLogManager.handleException(handlerId,
                                                       ex);
                        // A null input sends the code below to the null InputStream log, so the
                        // cache stays empty.
                        input = null;
                    } catch (IOException ex) {
                        jiLogManager.handleException(handlerId,
                                                       ex);
                        input = null;
                    } finally {
                        try {
                            resource.close();
                        } catch (IOException ex) {
                            jiLogManager.handleException(handlerId,
                                                           ex);
                        }
                    }
                } else
                    JsLog.log(handlerId,
                              "Failure retrieving JS v1 code");
                BufferedReader reader = null;
                if (input != null) {
                    try {
                        // With no charset given, the reader decodes the script bytes with the
                        // platform default charset.
                        reader = new BufferedReader(new InputStreamReader(input));
                        String line = null;
                        StringBuffer buffer = new StringBuffer(10000);
                        boolean debugMode = false;
                        // JS debug mode keeps line breaks and indentation, so the evaluated script
                        // stays readable.
                        if (DocumentSettings.getBooleanSetting(DocumentFlags.JS_DEBUG,
                                                                    handlerId))
                            debugMode = true;
                        while ((line = reader.readLine()) != null) {
                            // The first // cuts off the rest of the line, and a line that starts
                            // with one is dropped entirely. For example, "var a = 1; // x" becomes
                            // "var a = 1; " before joining.
                            int commentPos = line.indexOf("//");
                            if (commentPos > -1) {
                                if (commentPos == 0)
                                    continue;
                                else
                                    line =
                                            line.substring(0, commentPos);
                            }
                            if (debugMode == false)
                                line = AppUtil.replaceAll(line, "   ", "");
                            buffer.append(line);
                            if (debugMode == true)
                                buffer.append("\n");
                            // The whole script is joined into one line, so this space keeps the
                            // last token of one line from running into the first token of the
                            // next.
                            buffer.append(" ");
                        }
                        cachedScript = buffer.toString();
                    } catch (IOException ex) {
                        JsLog.log(handlerId,
                                  "Can't retrieve JS code: " +
                                  ex.getMessage());
                        // Any partly built text is discarded so that a later call retries from the
                        // start.
                        cachedScript = null;
                        jiLogManager.handleException(handlerId,
                                                       ex);
                    } finally {
                        try {
                            if (reader != null)
                                reader.close();
                            if (input != null)
                                input.close();
                        } catch (IOException ex) {
                            jiLogManager.handleException(handlerId,
                                                           ex);
                        }
                    }
                } else
                    JsLog.log(handlerId,
                              "Can't retrieve JS code (null InputStream)");
            } else
                JsLog.log(handlerId,
                          "No base applet");
        }
        // Null when there was no applet, no resource, or a read or codec failure.
        return cachedScript;
    }

    public boolean isActive() {
        return false;
    }

    /**
     * Returns null rather than throwing in three cases: the window is not a JSObject, no script
     * could be loaded, or evaluating the script or constructing the handler throws. The script is
     * evaluated in the window before the constructor calls getShutdownHandler on that window.
     */
    public static JsShutdownHandler create(String handlerId, jiApplet applet,
                                              Object appletWindow) {
        JsShutdownHandler handler = null;
        if (appletWindow instanceof JSObject) {
            String script = loadScript(applet, handlerId);
            if (script != null) {
                try {
                    JSObject jsAppWindow = (JSObject)appletWindow;
                    if (script != null)
                        jsAppWindow.eval(script);
                    handler =
                            new JsShutdownHandler(handlerId, jsAppWindow,
                                                  applet);
                } catch (Throwable ex) {
                    JsLog.log(handlerId,
                              "Installation of JS shutdown handler failed: " +
                              ex.getMessage());
                    jiLogManager.handleException(handlerId,
                                                   ex);
                }
            } else
                JsLog.log(handlerId,
                          "Installation of JS shutdown handler failed: Handler not initialized");
        } else
            JsLog.log(handlerId,
                      "Installation of JS shutdown handler failed: Applet window is not valid");
        return handler;
    }

    /**
     * Throws when the page returns no handler for handlerId, and create turns that into a null
     * result. Failures while handing over the applet are only logged, so a handler can exist whose
     * page side never received the applet.
     */
    public JsShutdownHandler(String handlerId, JSObject window,
                                jiApplet applet) throws Exception {
        this.handlerId = handlerId;
        this.window = window;
        // handlerId is the only argument, so the page returns the handler object for this id.
        Object handler =
            JsBridge.callJs(window, window, "getShutdownHandler",
                                new String[] { handlerId }, handlerId);
        if (handler == null) {
            JsLog.log(handlerId,
                      "Shutdown handler not retrieved");
            throw new Exception("Unable to obtain shutdown handler");
        } else
            JsLog.log(handlerId,
                      "Obtained JS shutdown handler object: " + handler);
        shutdownHandler = handler;
        try {
            // The page gets this proxy rather than the applet itself, and release frees it.
            appletStub = new jiAppletProxyStub(applet);
            setApplet(appletStub);
            if (appletStub.installed() == false)
                JsLog.log(handlerId,
                          "Could not set applet on shutdown object");
        } catch (Throwable ex) {
            JsLog.log(handlerId,
                      "Could not set applet on shutdown object: " +
                      ex.getMessage());
        }
        // The returned listener is not used here.
        DialogRegistry.getDialog(handlerId);
        // Both branches build the same kind of command and differ only in the flags passed to
        // DocumentEvent2: 156 when JRE unload is to be prevented, 0 otherwise.
        if (DocumentSettings.getBooleanSetting(DocumentFlags.PREVENT_JRE_UNLOAD, handlerId)) {
            JsLog.log(handlerId,
                      "Using shutdown command to prevent JRE unload");
            command =
                    new CloseCommand(156,
                                  new DialogHandler(handlerId,
                                                    (applet != null ? applet.getGraphics() :
                                                     null)));
        } else {
            JsLog.log(handlerId,
                      "Using close command");
            // With a null applet the dialog gets null graphics, and wrapLines then returns
            // right-to-left messages unchanged.
            command =
                    new CloseCommand(0, new DialogHandler(handlerId, (applet != null ? applet.getGraphics() :
                                                                        null)));
        }
    }

    public void setDebug(boolean value) {
        // Forwarded to the page handler's setDebug; nothing is sent after release or disconnect.
        invokeBoolean("setDebug", value);
    }

    public void setShuttingDown(boolean value) {
        // The page-side method is setAppletShuttingDown, and setStopping routes here.
        invokeBoolean("setAppletShuttingDown", value);
    }

    /**
     * propertyNameFailed becomes true once setAppletObject returns. Only a true Boolean from that
     * call, or a confirmed write in the fallback, clears it. A false Boolean counts as failure
     * without trying the fallback; only a non-Boolean result, null included, triggers the
     * fallback.
     */
    private void setApplet(jiAppletProxyStub stub) {
        boolean propertyNameFailed = false;
        if (window != null) {
            try {
                Object result;
                JsLog.log(handlerId,
                          "Setting applet");
                result =
                        window.call("setAppletObject", handlerId, stub);
                propertyNameFailed = true;
                if (result instanceof Boolean) {
                    if ((Boolean)result) {
                        propertyNameFailed = false;
                        JsLog.log(handlerId,
                                  "Setting applet successful");
                    }
                } else {
                    JsLog.log(handlerId,
                              "Trying alternative method to set applet object");
                    // Look up this id in the page's handler list and set the applet on it directly
                    Object list = window.getMember("handlerList");
                    if (list instanceof JSObject) {
                        Object handler =
                            ((JSObject)list).getMember(handlerId);
                        if (handler instanceof JSObject) {
                            ((JSObject)handler).setMember("applet", stub);
                            // Reading the member back confirms that the write took effect before
                            // it counts as success.
                            if (((JSObject)handler).getMember("applet") !=
                                null) {
                                JsLog.log(handlerId,
                                          "Successfully set applet object on shutdown handler");
                                propertyNameFailed = false;
                            } else
                                JsLog.log(handlerId,
                                          "Couldn't set applet object on shutdown handler");
                        } else
                            JsLog.log(handlerId,
                                      "Couldn't find shutdown handler for id " +
                                      handlerId);
                    } else {
                        JsLog.log(handlerId,
                                  "Couldn't find shutdown handler list inside parent window");
                    }
                }
                try {
                    // pingApplet is sent only after the applet has reached the page handler.
                    if (propertyNameFailed == false) {
                        JsBridge.callJs(window, shutdownHandler,
                                            "pingApplet", null, handlerId);
                    }
                } catch (Throwable ex) {
                    jiLogManager.handleException(handlerId,
                                                   ex);
                }
            } catch (Throwable ex) {
                // Any failure before the ping is only logged, and the constructor carries on
                // either way.
                JsLog.log(handlerId,
                          "Unable to set applet");
            }
        } else
            JsLog.log(handlerId,
                      "Unable to set debug handler (window null)");
    }

    public void setUseOnUnload(boolean value) {
        invokeBoolean("setUseOnUnload", value);
    }

    /**
     * Asks the window's isIE function. A Boolean answer is returned; a null result, a non-Boolean
     * or a missing window all end in an exception, so callers must catch it.
     */
    boolean isIE2() throws Exception {
        if (window != null) {
            JsLog.log(handlerId,
                      "Calling isIE()");
            Object result =
                JsBridge.callJs(window, window, "isIE", new String[] {
                                }, handlerId);
            if (result instanceof Boolean) {
                boolean ie = (Boolean)result;
                JsLog.log(handlerId,
                          "Result: " + ie);
                return ie;
            } else if (result != null)
                JsLog.log(handlerId,
                          "Result: " + result + " (" + result.getClass() +
                          ")");
            else
                JsLog.log(handlerId,
                          "Result: null");
        } else
            JsLog.log(handlerId,
                      "Window is null");
        throw new Exception("Can't determine IE");
    }

    /**
     * Shared path for the single-boolean setters. The value is passed in a String array as "true"
     * or "false". Errors are logged and swallowed, and nothing is sent once either JavaScript
     * reference is null.
     */
    private void invokeBoolean(String name, boolean value) {
        if (shutdownHandler != null && window != null) {
            try {
                JsLog.log(handlerId,
                          "Calling " + name + "(" + value + ") direct");
                JsBridge.callJs(window, shutdownHandler, name,
                                    new String[] { String.valueOf(value) }, handlerId);
            } catch (Throwable ex) {
                JsLog.log(handlerId,
                          "Unable to " + name + ": " + ex.getMessage());
                jiLogManager.handleException(handlerId,
                                               ex);
            }
        }
    }

    /**
     * Sends language, orientation and archive name, in that order, to the page handler's
     * setApplet. It does nothing when either reference is null.
     */
    public void setAppletInfo(String lang, String orientation,
                              String archiveName) {
        if (shutdownHandler != null && window != null) {
            try {
                JsBridge.callJs(window, shutdownHandler, "setApplet",
                                    new String[] { lang, orientation,
                                                   archiveName }, handlerId);
            } catch (Throwable ex) {
                JsLog.log(handlerId,
                          "Unable to set applet object: " + ex.getMessage());
                jiLogManager.handleException(handlerId, ex);
            }
        }
    }

    /**
     * Only a Boolean from the page's install counts. An exception, a non-Boolean answer or a
     * missing reference leaves the result false. The outcome is stored in installed, so each call
     * overwrites the previous state.
     */
    public boolean install() {
        boolean result = false;
        if (shutdownHandler != null && window != null) {
            boolean exception = false;
            Object resultObject = null;
            try {
                resultObject =
                        JsBridge.callJs(window, shutdownHandler, "install",
                                            new String[] { }, handlerId);
            } catch (Throwable ex) {
                exception = true;
                JsLog.log(handlerId,
                          "Unable to install: " + ex.getMessage());
                jiLogManager.handleException(handlerId,
                                               ex);
            }
            if (!exception) {
                if (resultObject instanceof Boolean)
                    result = (Boolean)resultObject;
                else
                    JsLog.log(handlerId,
                              "Got invalid install result: " + resultObject);
            }
        } else
            JsLog.log(handlerId,
                      "Couldn't install: handler null");
        installed = result;
        return result;
    }

    /**
     * Drops the proxy and the JavaScript references, then tells the owner in finally, so the owner
     * hears of it even if releasing the stub throws. Clearing owner means a second release
     * notifies nobody.
     */
    public void release() {
        try {
            if (appletStub != null) {
                appletStub.releaseResources();
                appletStub = null;
            }
            shutdownHandler = null;
            window = null;
        } catch (Throwable ex) {
            jiLogManager.handleException(handlerId, ex);
        } finally {
            if (owner != null)
                owner.handlerReleased();
            owner = null;
        }
    }

    public void setOwner(ExtensionHelper owner) {
        this.owner = owner;
    }

    /** The page's handler shows the dialogs once it is installed. */
    public boolean isDialogEnabled() {
        return installed;
    }

    public void setShutdownListener(ExtensionHelper listener) {
        // The listener simply becomes the owner that release notifies.
        setOwner(listener);
    }

    public void setIEShutdownHandler(ji.ext.IEShutdownHandler handler) {
        ieHandler = handler;
    }

    public void setStopping(boolean stopping) {
        setShuttingDown(stopping);
    }

    /**
     * Stopping only cuts the JavaScript references, while destroy also frees the proxy and
     * notifies the owner.
     */
    public void stopFinished() {
        disconnect();
    }

    public void destroyFinished() {
        release();
    }

    /**
     * Unlike release, this keeps appletStub and owner.
     */
    public void disconnect() {
        try {
            shutdownHandler = null;
            window = null;
        } catch (Throwable ex) {
            jiLogManager.handleException(handlerId, ex);
        }
    }

    /**
     * Right-aligns input by adding padChar in front until its pixel width reaches outputWidth. It
     * then drops one pad if the overshoot is larger than the last shortfall. Example, with a
     * 4-pixel pad and a target of 10: a 7-pixel string is 3 short, grows to 11, and 1 over is
     * kept. A 9-pixel string is 1 short and grows to 13; 3 over is worse, so the pad is removed
     * and the 9-pixel text is returned. Input already at or past the target comes back unchanged.
     */
    private static String padToWidth(char padChar, String input,
                                     int outputWidth, FontMetrics metrics) {
        String result = input;
        if (input != null) {
            int lastDiff = -1;
            int width = metrics.stringWidth(result);
            while (width < outputWidth) {
                lastDiff = outputWidth - width;
                result = padChar + result;
                width = metrics.stringWidth(result);
            }
            int newWidth = metrics.stringWidth(result);
            // If we just padded and would be off by more,
            // remove the last padding char
            if (lastDiff > -1 &&
                Math.abs(outputWidth - newWidth) > Math.abs(lastDiff) &&
                result.length() > 1)
                result = result.substring(1);
        }
        return result;
    }

    /**
     * StringTokenizer treats separator as a set of delimiter characters, not a sequence. With
     * "\n\n", any run of newlines is one break and empty lines disappear. Each line is
     * right-aligned to the widest one and followed by separator, so the result also ends with it.
     * With no graphics, or no line of positive width, the input is returned unchanged.
     */
    private static String wrapLines(String input, Graphics g,
                                    String separator) {
        String wrapped = input;
        if (g != null && input != null) {
            Font font = new Font(null);
            // Widths are measured with the metrics for a Font created here, not the Graphics'
            // current font.
            FontMetrics metrics = g.getFontMetrics(font);
            StringTokenizer tokenizer =
                new StringTokenizer(input, separator);
            int maxLineSize = 0;
            Vector lines = new Vector();
            while (tokenizer.hasMoreTokens()) {
                String line = tokenizer.nextToken();
                lines.addElement(line);
                int width = metrics.stringWidth(line);
                if (width > maxLineSize)
                    maxLineSize = width;
            }
            // Every line, the widest included, goes through padToWidth, which leaves the widest
            // one unpadded.
            if (maxLineSize > 0) {
                StringBuffer buff = new StringBuffer();
                Enumeration e = lines.elements();
                while (e.hasMoreElements()) {
                    String curLine = (String)e.nextElement();
                    buff.append(padToWidth(' ', curLine, maxLineSize,
                                           metrics));
                    buff.append(separator);
                }
                wrapped = buff.toString();
            }
        }
        return wrapped;
    }

    /**
     * The first call for an id registers the command's DialogHandler and queues the CloseCommand
     * on the callback. It then blocks in awaitDialogResult until a message arrives, the command
     * finishes or the 130 s limit passes. If a dialog is already registered, that dialog is
     * aborted instead. A null queue or any exception yields an empty string.
     */
    public String onBeforeUnload(String message,
                                  viewer.applet.jiApplet.DocumentCallback queue,
                                  boolean noDialog) {
        String result = "";
        if (queue != null) {
            try {
                DialogRegistry.DialogListener dialog =
                    DialogRegistry.getDialog(handlerId);
                if (dialog == null) {
                    // noDialog true sets AppUtil's first flag for this id; the second flag is set
                    // in every first-call case.
                    if (noDialog) {
                        JsLog.log(handlerId,
                                  "Setting applet supports dialogs on shutdown: true");
                        AppUtil.setFirstFlag(handlerId,
                                                  true);
                    } else {
                        JsLog.log(handlerId,
                                  "JS shutdown handler won't show dialogs");
                    }
                    AppUtil.setSecondFlag(handlerId, true);
                    // The incoming message string is stored as the dialog's browser language, and
                    // initTexts later uses it to choose the OK and Cancel labels.
                    command.getDialog().setBrowserLanguage(message);
                    // Registration makes this dialog findable by id in awaitDialogResult and
                    // answerDialog.
                    DialogRegistry.setDialog(handlerId,
                                                   command.getDialog());
                    queue.onDocument(command);
                } else {
                    JsLog.log(handlerId,
                              "shutdown dialog handler already created, invalid response received from JS");
                    // Aborting marks the dialog finished and clears its message, so the await
                    // below unregisters it and returns an empty string.
                    if (dialog instanceof DialogHandler) {
                        synchronized(dialog) {
                            ((DialogHandler)dialog).abort();
                        }
                    }
                }
                result = awaitDialogResult();
            } catch (Throwable ex) {
                result = "";
            }
        } else
            JsLog.log(handlerId,
                      "onBeforeUnload() FAILED: null queue");
        return result;
    }

    /**
     * Callers of showConfirm and showAlert post messages on this object's monitor, and
     * awaitDialogResult waits on the same monitor until a message arrives or the dialog finishes.
     * All state is read and written under that monitor. Once aborted, the handler ignores new
     * messages and waitForAnswer returns false.
     */
    private class DialogHandler implements DialogRegistry.DialogListener {

        private String message = null;
        private boolean answer = false;
        /**
         * True when the posted message is a confirmation, which awaitDialogResult marks with a
         * leading caret.
         */
        private boolean hasResult;
        private String handlerId = null;
        private boolean aborted = false;
        /**
         * Ends both wait loops in awaitDialogResult once it is set.
         */
        private boolean finished = false;
        private String okText = null;
        private String cancelText = null;
        /**
         * Set once the labels are resolved, so later calls to initTexts reuse them.
         */
        private boolean initialized = false;
        private String browserLanguage;
        private String viewerLanguage;
        private Graphics graphics;

        public DialogHandler(String handlerId, Graphics g) {
            super();
            this.handlerId = handlerId;
            graphics = g;
        }

        public void setBrowserLanguage(String l) {
            browserLanguage = l;
        }

        /**
         * Resolves the OK and Cancel labels in three steps. The first is messages 232 and 235 from
         * a lanMessages bundle for the browser language, used when that maps to a language other
         * than the viewer's. Next come the same ids from MessageResources, then the literals OK
         * and Cancel. Errors in the browser step are swallowed and fall through to the later
         * steps. viewerLanguage is also set here for the right-to-left checks.
         */
        public synchronized void initTexts() {
            if (initialized == true)
                return;
            String currentHandlerId = handlerId;
            viewerLanguage =
                    MessageResources.getViewerLanguage(currentHandlerId);
            JsLog.log(handlerId,
                      "Viewer language determined as: " + viewerLanguage);
            if (browserLanguage != null) {
                try {
                    if (AppUtil.isEmpty(okText) ||
                        AppUtil.isEmpty(cancelText)) {
                        JsLog.log(handlerId,
                                  "Browser language determined as: " +
                                  browserLanguage);
                        String lookupLang =
                            AppUtil.lookupLanguage(browserLanguage,
                                                  currentHandlerId);
                        JsLog.log(handlerId,
                                  "Browser language looked up as: " + lookupLang);
                        // Loading is skipped when the mapped language equals the viewer's, and the
                        // fallback below then supplies the labels.
                        if (!AppUtil.isEmpty(lookupLang) &&
                            !lookupLang.equals(viewerLanguage)) {
                            LanguageBundle lbDialog =
                                new LanguageBundle(currentHandlerId,
                                                   "lanMessages");
                            String errors =
                                lbDialog.load(lookupLang + "." + "v1",
                                                   lookupLang + ".txt",
                                                   Config.getResourceLocation(), true,
                                                   null, null, true, 100);
                            // A null return is taken as a successful load; any text is only logged
                            // as the error.
                            if (errors == null) {
                                okText =
                                        AppUtil.normalizeText(lbDialog.getMessage(232));
                                cancelText =
                                        AppUtil.normalizeText(lbDialog.getMessage(235));
                            } else
                                JsLog.log(handlerId,
                                          "Could not lookup ok/cancel text: " +
                                          errors);
                        }
                    }
                } catch (Throwable ex) {
                }
            }
            if (AppUtil.isEmpty(okText))
                okText =
                        AppUtil.normalizeText(MessageResources.getMessage(232,
                                                      handlerId));
            if (AppUtil.isEmpty(cancelText))
                cancelText =
                        AppUtil.normalizeText(MessageResources.getMessage(235,
                                                      handlerId));
            if (AppUtil.isEmpty(okText))
                okText = "OK";
            if (AppUtil.isEmpty(cancelText))
                cancelText = "Cancel";
            initialized = true;
        }

        /**
         * Builds the alert, a blank line and the message. When both ok and cancel are non-empty,
         * one paragraph per button follows. Button text holding <0> goes through
         * MessageResources.format with the label as argument; otherwise it becomes "label : text",
         * so the label OK with "Stay" gives "OK : Stay". For right-to-left viewer languages,
         * wrapText then right-aligns each line.
         */
        public synchronized void showConfirm(String alert, String message,
                                             String ok, String cancel) {
            if (aborted == true)
                return;
            this.message =
                    alert + "\n\n" + message;
            // Must run before okText and cancelText are read, and it also sets viewerLanguage for
            // the right-to-left check.
            initTexts();
            if (!AppUtil.isEmpty(ok) &&
                !AppUtil.isEmpty(cancel)) {
                if (ok.indexOf("<0>") > -1)
                    this.message =
                            this.message + "\n\n" +
                            MessageResources.format(ok, new Object[] { okText });
                else
                    this.message =
                            this.message + "\n\n" +
                            okText + " : " + ok;
                if (cancel.indexOf("<0>") > -1)
                    this.message =
                            this.message + "\n\n" +
                            MessageResources.format(cancel, new Object[] { cancelText });
                else
                    this.message =
                            this.message + "\n\n" +
                            cancelText + " : " + cancel;
                if (LanguageDirection.isRightToLeft(viewerLanguage)) {
                    this.message =
                            wrapText(this.message, graphics, "\n\n");
                }
            }
            // Marks the message as a confirmation before notify wakes a single thread waiting on
            // this monitor, such as the loop in awaitDialogResult.
            hasResult = true;
            notify();
        }

        /**
         * Same layout without the button paragraphs; hasResult false makes awaitDialogResult
         * return the text without a caret.
         */
        public synchronized void showAlert(String alert, String message) {
            if (aborted == true)
                return;
            initTexts();
            this.message =
                    alert + "\n\n" + message;
            if (LanguageDirection.isRightToLeft(viewerLanguage)) {
                this.message =
                        wrapText(this.message, graphics, "\n\n");
            }
            hasResult = false;
            notify();
        }

        /**
         * Waits once, with no loop or timeout, for any notify on this monitor. A handler aborted
         * before or after the wait answers false.
         */
        public synchronized boolean waitForAnswer() {
            if (aborted == false) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    jiLogManager.handleException(handlerId, ex);
                }
            }
            if (aborted == false)
                return answer;
            return false;
        }

        public synchronized void setAnswer(boolean b) {
            JsLog.log(handlerId,
                      "JS dialog handler got answer: " + b);
            // Stores the choice and wakes a thread waiting in waitForAnswer.
            answer = b;
            notify();
        }

        public synchronized boolean hasMessage() {
            return message != null ? true : false;
        }

        public synchronized String getMessage() {
            return message;
        }

        public synchronized boolean isAnswered() {
            return hasResult;
        }

        /**
         * Clearing the message also resets hasResult, so a consumed confirmation is not reported
         * again.
         */
        public synchronized void clearMessage() {
            message = null;
            hasResult = false;
        }

        public synchronized void markFinished() {
            JsLog.log(handlerId,
                      "finished called");
            finished = true;
            // Unlike the other notify calls, notifyAll wakes every waiter, so each thread waiting
            // on this monitor sees the finish.
            notifyAll();
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        public synchronized void abort() {
            JsLog.log(handlerId,
                      "aborting JS dialog handler");
            // Setting finished as well makes the waits in awaitDialogResult end at once instead of
            // running to their timeout.
            aborted = true;
            finished = true;
            clearMessage();
            notify();
        }

    }

   /**
    * Document event queued by onBeforeUnload. When it completes or fails, it marks its dialog
    * finished, which ends the waits in awaitDialogResult.
    */
   private class CloseCommand extends DocumentEvent2 {

    private DialogHandler dialog;

    public CloseCommand(int flags, DialogHandler dialog) {
        super(flags);
        this.dialog = dialog;
    }

    public void onFinished() {
        // The base handling runs first; waking the dialog's waiters comes after it.
        super.onFinished();
        if (dialog != null) {
            JsLog.log(handlerId,
                      "notifying dialog handler finished");
            synchronized (dialog) {
                dialog.markFinished();
            }
        } else
            JsLog.log(handlerId,
                      "no dialog handler to notify");
    }


    public void onFailed(Throwable t) {
        super.onFailed(t);
        if (dialog != null) {
            JsLog.log(handlerId,
                      "notifying dialog handler finished (exception)");
            synchronized (dialog) {
                dialog.markFinished();
            }
        }
    }

    public void onClosed() {
        super.onClosed();
        // Also clears the outer command field. A later onBeforeUnload then throws when it reaches
        // the command, and its catch returns an empty string.
        command = null;
        dialog = null;
    }

    public DialogHandler getDialog() {
        return dialog;
    }

}

    /**
     * Passes the answer to the registered DialogHandler, if there is one, then waits the same way
     * as onBeforeUnload. One call both answers and fetches the next message or the close.
     */
    public String answerDialog(boolean result) {
        DialogRegistry.DialogListener dialog =
            DialogRegistry.getDialog(handlerId);
        if (dialog != null && dialog instanceof DialogHandler) {
            DialogHandler currentDialog = (DialogHandler)dialog;
            synchronized(currentDialog) {
                currentDialog.setAnswer(result);
            }
        }
        return awaitDialogResult();
    }

    /**
     * Waits for the registered dialog handler to produce a message or to
     * finish. If no message arrives, the dialog is unregistered and the
     * method waits for the close to complete.
     * @return The dialog message, prefixed with a caret (^) if it is a
     * confirmation, or an empty string if there is no message.
     */
    private String awaitDialogResult() {
        JsLog.log(handlerId,
                  "onBeforeUnload2nd()");
        DialogRegistry.DialogListener dialog =
            DialogRegistry.getDialog(handlerId);
        DialogHandler currentDialog = null;
        if (dialog != null && dialog instanceof DialogHandler)
            currentDialog = (DialogHandler)dialog;
        long startTime = 0L;
        // 130000 ms per wait phase, checked between 10 s slices. A slice can start just before the
        // limit, so one phase can last up to about 140 s.
        long maxTime = 1000 * 130;
        if (currentDialog != null) {
            // wait releases this monitor, so showConfirm, showAlert and markFinished can run while
            // this thread is parked. hasMessage and isFinished are checked again after each
            // wake-up.
            synchronized(currentDialog) {
                startTime = System.currentTimeMillis();
                while (currentDialog.isFinished() == false &&
                       currentDialog.hasMessage() == false &&
                       (System.currentTimeMillis() - startTime <
                        maxTime)) {
                    JsLog.log(handlerId,
                              "handler has message: " +
                              currentDialog.hasMessage() +
                              ", handler is finished: " +
                              currentDialog.isFinished());
                    try {
                        currentDialog.wait(1000 * 10);
                    } catch (InterruptedException ex) {
                        jiLogManager.handleException(handlerId,
                                                       ex);
                    }
                }
                if (currentDialog.hasMessage()) {
                    String result = currentDialog.getMessage();
                    JsLog.log(handlerId,
                              "onBeforeUnload2nd(): Got message: " +
                              result);
                    // hasResult must be read before clearMessage resets it.
                    boolean answered = currentDialog.isAnswered();
                    currentDialog.clearMessage();
                    // A confirmation comes back as a caret followed by the text, and an alert as
                    // the plain text.
                    if (answered == true)
                        return "^" + result;
                    else
                        return result;
                } else
                    JsLog.log(handlerId,
                              "onBeforeUnload2nd(): No message on dialog");
            }
        }
        // No message arrived, so the dialog is unregistered. A later onBeforeUnload then queues a
        // fresh command. This call then waits for the close to finish.
        DialogRegistry.setDialog(handlerId, null);
        if (currentDialog != null) {
            synchronized (currentDialog) {
                startTime = System.currentTimeMillis();
                while (currentDialog.isFinished() == false &&
                       (System.currentTimeMillis() - startTime < maxTime)) {
                    JsLog.log(handlerId,
                              "waiting for close to complete");
                    try {
                        currentDialog.wait(1000 * 10);
                    } catch (InterruptedException ex) {
                        jiLogManager.handleException(handlerId,
                                                       ex);
                    }
                }
                JsLog.log(handlerId,
                          "close completed");
            }
        }
        // An empty string means there was no dialog text. This includes a timeout and the case
        // where no DialogHandler was registered.
        return "";
    }

    /**
     * Package-level entry to wrapLines, used by DialogHandler for right-to-left messages.
     */
    static String wrapText(String lines, Graphics g, String separator) {
        return wrapLines(lines, g, separator);
    }

}

/*
 * Holds static state for the whole viewer process. This covers a resource base URL and its
 * matching local path, and tables keyed by instance key for applets, registered components and the
 * current traversable component. A lazily created single instance carries the colour settings. A
 * null key is stored and looked up as the empty string throughout, so null and "" share one entry.
 * Code-base and document lookups prefer the applet registered for the key and fall back to the
 * resource base. Thread helpers send tasks to the AWT event thread through EventQueue, or start a
 * daemon worker. Colour getters derive lighter and darker shades from the one background colour.
 */
package app.util;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import app.document.DocumentFlags;

/**
 * The viewer's run-time set-up shared by all its parts: where its resources are, the applets and
 * panels of each instance, the look of its components, its timings, and how work is handed to
 * the event thread or a worker thread. The single instance holds the look.
 */
public class Config
{
    /** Smallest width and height, in pixels, of a drawn annotation. */
    public static int minSize = 4;

    /** Timings in milliseconds. */
    public static int actionDelay = 200;
    public static int clickDelay = 300;
    public static int eventDelay = 100;
    public static int hoverDelay = 500;
    public static int tooltipDelay = 750;
    /**
     * These timings are public, mutable statics, so a change made anywhere applies to every
     * instance at once.
     */
    public static int minEventInterval = 50;

    /**
     * Created on the first getInstance call and kept afterwards; the look fields below live on it
     * rather than as statics.
     */
    private static Config instance = null;

    /**
     * Kept in step by the two setters: a file URL also sets the path, and a path also sets the URL
     * only while no base is set.
     */
    private static URL resourceBase = null;
    private static String resourcePath = null;

    /**
     * Each maps an instance key (null stored as "") to that instance's applet, its latest
     * registered component, or the component setTraversable last enabled.
     */
    private static final Hashtable applets = new Hashtable();
    private static final Hashtable components = new Hashtable();
    private static final Hashtable current = new Hashtable();

    // the look
    private Color background = new Color(204, 204, 204);
    private Color foreground = Color.black;
    /**
     * While null, getDefaultBackground falls back to background.
     */
    private Color defaultBackground = null;
    private Color textColor = Color.black;
    /**
     * Read back only by usesThemedBackground and useGradient.
     */
    private boolean modernStyle = false;
    private String profile = null;
    private String secondaryProfile = null;

    /**
     * Synchronized so that concurrent first calls from different threads still create only one
     * instance.
     */
    public static synchronized Config getInstance()
    {
        if (instance == null)
        {
            instance = new Config();
        }
        return instance;
    }

    /**
     * The key is ignored; every instance shares the one Config.
     */
    public static Config getInstance(String key)
    {
        return getInstance();
    }

    public void init()
    {
    }

    /*********************************************************************************/
    /*                       Resources                                               */
    /*********************************************************************************/

    /** Sets the folder (or URL) the viewer reads its resources from. */
    public static void setResourceBase(URL base)
    {
        // Stored even when null; in that case, and for non-file protocols, resourcePath keeps its
        // previous value.
        resourceBase = base;
        if (base != null && "file".equals(base.getProtocol()))
        {
            try
            {
                // toURI decodes escapes, so "file:/a%20b/" gives the path "/a b".
                resourcePath = new File(base.toURI()).getPath();
            }
            catch (Exception ex)
            {
                // toURI throws for URLs that are not valid URIs, such as one with a raw space; the
                // URL path is then used undecoded.
                resourcePath = new File(base.getPath()).getPath();
            }
        }
    }

    public static URL getResourceBase()
    {
        return resourceBase;
    }

    /** Sets the local folder of the resources. */
    public static void setResourcePath(String path)
    {
        resourcePath = path;
        // A path only supplies a base when none exists, so a base set earlier wins over the path.
        if (path != null && resourceBase == null)
        {
            try
            {
                // File.toURI ends the URL with a slash only if the folder exists at that moment,
                // and that slash lets openResource resolve names inside the folder rather than
                // beside it.
                resourceBase = new File(path).toURI().toURL();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * getResourceLocation, getBaseDirectory and getInstallPath all return this same path; the key
     * is ignored.
     */
    public static String getResourceLocation()
    {
        return resourcePath;
    }

    public static String getBaseDirectory()
    {
        return resourcePath;
    }

    public static String getInstallPath(String key)
    {
        return resourcePath;
    }

    /** Returns the resource with the name from the resource base, or null. */
    public static InputStream openResource(String name)
    {
        try
        {
            // Names resolve as relative URL references. With the base ".../res/", the name "x.gif"
            // gives ".../res/x.gif", while a base without the trailing slash would lose its last
            // segment. Every failure returns null, and the caller owns and must close the returned
            // stream.
            return (resourceBase == null) ? null : new URL(resourceBase, name).openStream();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** The code base of the instance's applet, else the resource base. */
    public static URL getClientCodebase(String key)
    {
        // Any exception from getCodeBase falls through to the resource base below.
        Applet applet = (Applet) applets.get(key == null ? "" : key);
        if (applet != null)
        {
            try
            {
                return applet.getCodeBase();
            }
            catch (Exception ex)
            {
            }
        }
        return resourceBase;
    }

    public static String getCodebaseFor(String key)
    {
        URL u = getClientCodebase(key);
        // Null when neither a registered applet nor a resource base is known.
        return (u == null) ? null : u.toString();
    }

    public static URL getBaseUrl(String key)
    {
        Applet applet = (Applet) applets.get(key == null ? "" : key);
        try
        {
            return (applet != null) ? applet.getCodeBase() : resourceBase;
        }
        catch (Exception ex)
        {
            return resourceBase;
        }
    }

    public static URL getDocumentUrl(String key)
    {
        Applet applet = (Applet) applets.get(key == null ? "" : key);
        try
        {
            // The page that holds the applet, as opposed to the code base the applet was loaded
            // from.
            return (applet != null) ? applet.getDocumentBase() : resourceBase;
        }
        catch (Exception ex)
        {
            return resourceBase;
        }
    }

    /** The server of the only or first instance. */
    public static URL getServerUrl()
    {
        // A null key maps to "", so this is the applet registered under a null or empty key, not
        // the earliest one registered.
        return getBaseUrl(null);
    }

    /**
     * Tells the listener that a long task starts (progress event 9 with message messageId) or
     * ends (event 10).
     */
    public static void setBusy(boolean busy, int messageId, ji.v1event.ActivationListener listener, Object source)
    {
        if (listener != null)
        {
            // The busy event carries the text looked up for messageId with null arguments; the
            // idle event carries empty text.
            listener.onActivate(busy ? new ji.v1event.Event(source, 9, ji.res.MessageResources.getMessage(messageId, null), 0)
                                     : new ji.v1event.Event(source, 10, ""));
        }
    }

    /** Returns the text of a URL as the user should see it. */
    public static String getUrlText(URL url, String key)
    {
        return (url == null) ? null : url.toExternalForm();
    }

    /** Deletes a folder and all it holds. */
    public static boolean removeDir(String path)
    {
        // A null path returns false without touching the disk.
        return (path != null) && removeDir(new File(path));
    }

    private static boolean removeDir(File dir)
    {
        // listFiles gives null for a plain file or an unreadable folder; the loop is then skipped
        // and dir.delete() alone decides the result.
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    // Children are emptied first because File.delete removes only empty folders;
                    // the result reports only the top folder's deletion.
                    removeDir(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        return dir.delete();
    }

    /** Returns the text that stands for a file that could not be read. */
    public static String wrapError(Exception ex, String name, String detail, String key)
    {
        // A FileNotFoundException with name "a.txt" and detail "gone" gives "<a.txt>
        // (java.io.FileNotFoundException: gone)"; a null detail drops the colon part.
        return "<" + name + "> (" + ex.getClass().getName() + (detail == null ? "" : ": " + detail) + ")";
    }

    /*********************************************************************************/
    /*                       Applets and components of an instance                   */
    /*********************************************************************************/

    public static void registerApplet(Applet applet, String key)
    {
        if (applet != null)
        {
            // A later applet under the same key replaces the earlier one; a null applet is
            // ignored.
            applets.put(key == null ? "" : key, applet);
        }
    }

    public static Applet getApplet(String key)
    {
        return (Applet) applets.get(key == null ? "" : key);
    }

    public static void registerComponent(Component component, String key)
    {
        if (component != null)
        {
            // Only the latest component per key is held.
            components.put(key == null ? "" : key, component);
        }
    }

    public static void addComponent(String key, Component component)
    {
        registerComponent(component, key);
    }

    public static void removeComponent(String key, Component component)
    {
        // Removal happens only when the stored component is this very object, so removing a stale
        // component leaves a newer registration in place.
        if (component != null && component == components.get(key == null ? "" : key))
        {
            components.remove(key == null ? "" : key);
        }
        // The same identity check guards the current entry.
        if (component != null && component == current.get(key == null ? "" : key))
        {
            current.remove(key == null ? "" : key);
        }
    }

    public static boolean isCurrent(String key, Component component)
    {
        return component != null && component == current.get(key == null ? "" : key);
    }

    public static void clearCurrent(String key)
    {
        current.remove(key == null ? "" : key);
    }

    /** Makes the component the one of its instance that takes part in focus traversal. */
    public static void setTraversable(String key, Component component, boolean enable)
    {
        // The component must not be null; unlike the bounds helpers, nothing guards it here.
        component.setFocusable(enable);
        if (enable)
        {
            // Enabling makes this the current one and replaces any previous one, which keeps its
            // own focusable flag.
            current.put(key == null ? "" : key, component);
        }
        else if (component == current.get(key == null ? "" : key))
        {
            // Disabling clears the current entry only when this component is that entry.
            current.remove(key == null ? "" : key);
        }
    }

    /** Lays out the component at the bounds given. */
    public static void setBounds(Component component, int x, int y, int width, int height)
    {
        if (component != null)
        {
            component.setBounds(x, y, width, height);
        }
    }

    public static void setBounds(Component component, Rectangle bounds)
    {
        if (component != null && bounds != null)
        {
            component.setBounds(bounds);
        }
    }

    public static void applyBounds(Component component, Rectangle bounds)
    {
        setBounds(component, bounds);
    }

    public static void refresh(Component component)
    {
        if (component != null)
        {
            // invalidate marks the layout stale and repaint only schedules drawing; layout itself
            // happens when an enclosing container is validated.
            component.invalidate();
            component.repaint();
        }
    }

    /*********************************************************************************/
    /*                       Focus                                                   */
    /*********************************************************************************/

    public static boolean isFocusEnabled()
    {
        return true;
    }

    public static boolean needsFocusWorkaround()
    {
        return false;
    }

    public static void requestFocusOn(Component component)
    {
        if (component != null)
        {
            component.requestFocus();
        }
    }

    /*********************************************************************************/
    /*                       Threads                                                 */
    /*********************************************************************************/

    /**
     * Runs the task on the event thread; with wait, returns when it has run.
     */
    public static void runTask(Runnable task, boolean wait, String key)
    {
        if (task == null)
        {
            return;
        }
        // On the event thread, invokeAndWait would throw, so a waiting call runs the task
        // directly; without wait, the task is queued behind the current event.
        if (EventQueue.isDispatchThread())
        {
            if (wait)
            {
                task.run();
            }
            else
            {
                EventQueue.invokeLater(task);
            }
        }
        else if (wait)
        {
            try
            {
                // Blocks until the event thread has run the task. An interrupt, or an exception
                // the task throws (wrapped by EventQueue), is printed and not rethrown, so the
                // caller returns as if the task ran.
                EventQueue.invokeAndWait(task);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            EventQueue.invokeLater(task);
        }
    }

    public static void invokeLater(Runnable task, String key)
    {
        runTask(task, false, key);
    }

    /** Runs the task on a thread of its own. */
    public static void runInWorker(Runnable task, String key)
    {
        // A daemon thread does not keep the JVM alive on exit; a null key gives the name
        // "worker-null".
        Thread t = new Thread(task, "worker-" + key);
        t.setDaemon(true);
        t.start();
    }

    /** Shows the progress text in the status bar of the applets; false clears it. */
    public static void showProgress(boolean on, String text)
    {
        // Every registered applet gets the same text, whatever its instance; a failing showStatus
        // on one applet does not stop the rest.
        java.util.Enumeration e = applets.elements();
        while (e.hasMoreElements())
        {
            try
            {
                ((Applet) e.nextElement()).showStatus(on ? text : "");
            }
            catch (Exception ex)
            {
            }
        }
    }

    public static boolean canDispose()
    {
        return true;
    }

    /*********************************************************************************/
    /*                       Look                                                    */
    /*********************************************************************************/

    public static Config getSettings(String key)
    {
        return getInstance();
    }

    public static Config getPanelSettings(String key)
    {
        return getInstance();
    }

    public static ColorScheme2 getColorScheme(String key)
    {
        return Theme.getStyles();
    }

    public static Config getTheme(String key)
    {
        return getInstance();
    }

    public static Color getBackgroundColor()
    {
        return getInstance().getBackground();
    }

    public static Color getDefaultBackground()
    {
        Config c = getInstance();
        // The explicit default wins over background; with neither changed, this gives (204, 204,
        // 204).
        return (c.defaultBackground != null) ? c.defaultBackground : c.background;
    }

    public static boolean isBrightColor(Color color)
    {
        return (color != null) && Theme.isLightColor(color);
    }

    public static boolean supportsGradients()
    {
        return true;
    }

    public static boolean isSystemColorsDefault()
    {
        return false;
    }

    public static void applyTheme(Component component, String key)
    {
        if (component != null)
        {
            // The background is set only when it differs from the current one, while the
            // foreground is always set.
            if (!getInstance().getBackground().equals(component.getBackground())) component.setBackground(getInstance().getBackground());
            component.setForeground(getInstance().getForeground());
        }
    }

    /** Sets the background of the container, and with all of its children too. */
    public static void applyBackground(Container container, Color color, boolean all)
    {
        if (container == null)
        {
            return;
        }
        container.setBackground(color);
        if (all)
        {
            Component[] children = container.getComponents();
            for (int i = 0; i < children.length; i++)
            {
                // Nested containers recurse, so with all set every descendant at any depth gets
                // the colour.
                if (children[i] instanceof Container)
                {
                    applyBackground((Container) children[i], color, true);
                }
                else
                {
                    children[i].setBackground(color);
                }
            }
        }
    }

    public void setBackgroundColor(String spec)
    {
        try
        {
            // The '#' is optional: "CCCCCC" becomes "#CCCCCC", which is 0xCCCCCC, or (204, 204,
            // 204). "ccc" is read as 0x000CCC and gives (0, 12, 204), not a shorthand. A null or
            // malformed spec is caught and leaves background unchanged.
            this.background = Color.decode(spec.trim().startsWith("#") ? spec.trim() : "#" + spec.trim());
        }
        catch (Exception ex)
        {
        }
    }

    public void setDefaultBackground(Color color)
    {
        this.defaultBackground = color;
    }

    public void setModernStyle(boolean modern)
    {
        this.modernStyle = modern;
    }

    public void applyProfile(String spec)
    {
        this.profile = spec;
    }

    public void applySecondaryProfile(String spec)
    {
        this.secondaryProfile = spec;
    }

    public Color getBackground()
    {
        return background;
    }

    public Color getForeground()
    {
        return foreground;
    }

    public Color getTextColor()
    {
        return textColor;
    }

    public Color getPrimaryBackground(String key)
    {
        return background;
    }

    public Color getSecondaryBackground(String key)
    {
        // Color.brighter divides each channel by 0.7 and caps it at 255, so the default (204, 204,
        // 204) gives white.
        return background.brighter();
    }

    public boolean usesThemedBackground(String key)
    {
        return modernStyle;
    }

    public Color getCrossColor()
    {
        return Color.red;
    }

    public Color getBorderColor()
    {
        // Color.darker multiplies each channel by 0.7, so the default gives (142, 142, 142); the
        // shadow and bevel colours match it.
        return background.darker();
    }

    public Color getButtonColor(String key)
    {
        return background;
    }

    public Color getHighlightColor()
    {
        return background.brighter();
    }

    public Color getShadowColor()
    {
        return background.darker();
    }

    public Color getBevelColor()
    {
        return background.darker();
    }

    public Color getBevelColorFor(Color light)
    {
        // The light colour must not be null.
        return light.darker();
    }

    public Color getSelectedColor(String key)
    {
        // A new navy Color (0, 0, 128) is made on each call, whatever the key.
        return new Color(0, 0, 128);
    }

    public Color getGradientColor(String key)
    {
        return background.brighter();
    }

    public boolean useGradient(String key)
    {
        return modernStyle;
    }

    /*********************************************************************************/
    /*                       Settings of parts                                       */
    /*********************************************************************************/

    private static Object session = null;
    private static final Hashtable prepared = new Hashtable();

    /** The option values documents are created with. */
    public static Hashtable getDefaults()
    {
        // A new empty table is made on each call, so changes a caller makes to it are not kept.
        return new Hashtable();
    }

    /** The folder the libraries of a filter are installed in. */
    public static String getSetting(String key)
    {
        // Returns the resource path; the key only passes through to getInstallPath, which ignores
        // it.
        return getInstallPath(key);
    }

    public static boolean getConfigFlag(String key)
    {
        return false;
    }

    /** The hyperlink targets an annotation link can open in. */
    public static String[] getTargetValues(String key)
    {
        // A new array is made on each call, so callers may change it without affecting others.
        return new String[] {"_self", "_blank", "_parent", "_top"};
    }

    public static String[] getTargetLabels(String key)
    {
        // Labels are the values themselves, in the same order, so an index from indexOfTarget fits
        // both arrays.
        return getTargetValues(key);
    }

    public static int indexOfTarget(String target, String key)
    {
        String[] values = getTargetValues(key);
        for (int i = 0; i < values.length; i++)
        {
            // Matching ignores case. A null or unknown target matches nothing and falls to 0,
            // which is "_self".
            if (values[i].equalsIgnoreCase(target))
            {
                return i;
            }
        }
        return 0;
    }

    /** Puts the values of the table in the fields "<key>" of the template. */
    public static String expandFields(String template, Hashtable values)
    {
        if (template == null || values == null)
        {
            return template;
        }
        // Each key's field is replaced everywhere it occurs. With "n"=2 and "t"=9, "Page <n> of
        // <t>" gives "Page 2 of 9". Keys come in Hashtable order, so whether a value that contains
        // another field gets expanded depends on that order.
        java.util.Enumeration keys = values.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            String field = "<" + key + ">";
            // String.valueOf renders non-string values through their toString.
            String value = String.valueOf(values.get(key));
            int at;
            while ((at = template.indexOf(field)) > -1)
            {
                template = template.substring(0, at) + value + template.substring(at + field.length());
            }
        }
        return template;
    }

    public static boolean isChanged(String a, String b)
    {
        // A comparison that handles null: two nulls count as unchanged, and null against "" counts
        // as changed.
        return (a == null) ? (b != null) : !a.equals(b);
    }

    /** The spreadsheet filter takes the spreadsheet extensions and formats. */
    public static boolean isExtensionSupported(String extension)
    {
        // Case is ignored and no leading dot is expected: "XLSX" matches, ".xlsx" does not.
        return (extension != null)
            && (extension.equalsIgnoreCase("xlsx") || extension.equalsIgnoreCase("xls"));
    }

    public static boolean isAbortEnabled()
    {
        return true;
    }

    public static boolean isCancelEnabled()
    {
        return true;
    }

    public static boolean isCancelSupported()
    {
        return true;
    }

    /** Custom colours are enabled. */
    public static boolean isEnabled()
    {
        return true;
    }

    /** No code base check or allow list is enabled. */
    public static boolean isCheckEnabled(String codebase)
    {
        return false;
    }

    public static boolean isAllowEnabled(String codebase)
    {
        return false;
    }

    public static boolean isRestricted(String resourceName)
    {
        return false;
    }

    /** True when pages of the resource are waiting to be loaded. */
    public static boolean isSet(String resourceName)
    {
        return false;
    }

    public static boolean usesAltResources(String key)
    {
        return false;
    }

    /** The file of key bindings of a document, in the resource folder. */
    public static String keyPathOf(String documentId)
    {
        // A fixed "keys.txt" in the resource folder, whatever the documentId; null until a
        // resource path is known.
        return (resourcePath == null) ? null : new File(resourcePath, "keys.txt").getPath();
    }

    /** No licence data holds the annotation module. */
    public static boolean allowsAnnotations(String key)
    {
        return hasAnnotationsLicense();
    }

    public static void setStatus(String text)
    {
        // A null text clears the status; any other text, even an empty one, is passed on as shown.
        showProgress(text != null, text);
    }

    public static void reportServerResponse(String reply, Object document, String key)
    {
        valritor.logging.jiLogManager.logText(key, "Server response: " + reply);
    }

    /** Hides the dialog once its instance's wait has passed (the timing is left to the dialog). */
    public static void hideOnInterval(Component dialog, String key)
    {
        // Only records the dialog under its key in the same table that prepare fills, replacing
        // whatever was stored there for that key.
        prepared.put(key == null ? "" : key, dialog);
    }

    public static void prepare(String key, Component root)
    {
        if (root != null) prepared.put(key == null ? "" : key, root);
    }

    public static void release()
    {
        // Clears the entries of every key, not of one instance.
        prepared.clear();
    }

    public static void startSession(String key)
    {
        // One session value is shared by all instances; this setter and the three below each
        // overwrite it.
        session = key;
    }

    public static void setSession(Object value)
    {
        session = value;
    }

    public static void resetSession(Object value)
    {
        session = value;
    }

    public static void reset(Object value)
    {
        session = value;
    }

    /*********************************************************************************/
    /*                       Licence data                                            */
    /*********************************************************************************/

    /** No licence data names the edition with the extra features. */
    public static boolean isPro(String key)
    {
        return false;
    }

    /** No licence data holds the annotation module. */
    public static boolean hasAnnotationsLicense()
    {
        return false;
    }

    /** No licence data names a debug build for the instance. */
    public static boolean isDebugMode(String key)
    {
        return false;
    }

    public static boolean isDebugBuild()
    {
        return false;
    }

    public static boolean supportsWheel()
    {
        return true;
    }
}

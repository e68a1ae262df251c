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
    public static int minEventInterval = 50;

    private static Config instance = null;

    private static URL resourceBase = null;
    private static String resourcePath = null;

    private static final Hashtable applets = new Hashtable();
    private static final Hashtable components = new Hashtable();
    private static final Hashtable current = new Hashtable();

    private static String progressText = null;

    // the look
    private Color background = new Color(204, 204, 204);
    private Color foreground = Color.black;
    private Color defaultBackground = null;
    private Color textColor = Color.black;
    private boolean modernStyle = false;
    private String profile = null;
    private String secondaryProfile = null;

    public static synchronized Config getInstance()
    {
        if (instance == null)
        {
            instance = new Config();
        }
        return instance;
    }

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
        resourceBase = base;
        if (base != null && "file".equals(base.getProtocol()))
        {
            resourcePath = new File(base.getPath()).getPath();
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
        if (path != null && resourceBase == null)
        {
            try
            {
                resourceBase = new File(path).toURI().toURL();
            }
            catch (Exception ex)
            {
            }
        }
    }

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
            return (resourceBase == null) ? null : new URL(resourceBase, name).openStream();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static String getClientCodebase(String key)
    {
        Applet applet = (Applet) applets.get(key == null ? "" : key);
        if (applet != null)
        {
            try
            {
                return applet.getCodeBase().toString();
            }
            catch (Exception ex)
            {
            }
        }
        return (resourceBase == null) ? null : resourceBase.toString();
    }

    public static String getCodebaseFor(String key)
    {
        return getClientCodebase(key);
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
            return (applet != null) ? applet.getDocumentBase() : resourceBase;
        }
        catch (Exception ex)
        {
            return resourceBase;
        }
    }

    public static URL getServerUrl(String key)
    {
        return getBaseUrl(key);
    }

    /** Returns the text of a URL as the user should see it. */
    public static String getUrlText(URL url, String key)
    {
        return (url == null) ? null : url.toExternalForm();
    }

    /** Deletes a folder and all it holds. */
    public static boolean removeDir(String path)
    {
        return (path != null) && removeDir(new File(path));
    }

    private static boolean removeDir(File dir)
    {
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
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
        return "<" + name + "> (" + ex.getClass().getName() + (detail == null ? "" : ": " + detail) + ")";
    }

    /*********************************************************************************/
    /*                       Applets and components of an instance                   */
    /*********************************************************************************/

    public static void registerApplet(Applet applet, String key)
    {
        if (applet != null)
        {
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
            components.put(key == null ? "" : key, component);
        }
    }

    public static void addComponent(String key, Component component)
    {
        registerComponent(component, key);
    }

    public static void removeComponent(String key, Component component)
    {
        if (component != null && component == components.get(key == null ? "" : key))
        {
            components.remove(key == null ? "" : key);
        }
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
        component.setFocusable(enable);
        if (enable)
        {
            current.put(key == null ? "" : key, component);
        }
        else if (component == current.get(key == null ? "" : key))
        {
            current.remove(key == null ? "" : key);
        }
    }

    /** Lays out the component at the bounds given. */
    public static void a(Component component, int x, int y, int width, int height)
    {
        if (component != null)
        {
            component.setBounds(x, y, width, height);
        }
    }

    public static void a(Component component, Rectangle bounds)
    {
        if (component != null && bounds != null)
        {
            component.setBounds(bounds);
        }
    }

    public static void applyBounds(Component component, Rectangle bounds)
    {
        a(component, bounds);
    }

    public static void refresh(Component component)
    {
        if (component != null)
        {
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

    public static void requestFocusFor(Component component)
    {
        requestFocusOn(component);
    }

    public static void setInitialFocus(Component component)
    {
        requestFocusOn(component);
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

    public static void runInEventThread(Runnable task, boolean wait, String key)
    {
        runTask(task, wait, key);
    }

    public static void invokeOnQueue(Runnable task, boolean wait, String key)
    {
        runTask(task, wait, key);
    }

    public static void invoke(Runnable task, boolean wait, String key)
    {
        runTask(task, wait, key);
    }

    public static void runLater(Runnable task, boolean wait, String key)
    {
        runTask(task, wait, key);
    }

    public static void queueRunnable(Runnable task, boolean wait, String key)
    {
        runTask(task, wait, key);
    }

    public static void invokeLater(Runnable task, String key)
    {
        runTask(task, false, key);
    }

    public static void runAsync(Runnable task, String key)
    {
        runTask(task, false, key);
    }

    /** Runs the task on a thread of its own. */
    public static void runInWorker(Runnable task, String key)
    {
        Thread t = new Thread(task, "worker-" + key);
        t.setDaemon(true);
        t.start();
    }

    /** Shows the progress text in the status bar of the applets; false clears it. */
    public static void showProgress(boolean on, String text)
    {
        progressText = on ? text : null;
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

    public static String getProgressText()
    {
        return progressText;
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

    public static Config getColorScheme(String key)
    {
        return getInstance();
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
            component.setBackground(getInstance().getBackground());
            component.setForeground(getInstance().getForeground());
        }
    }

    public static void applySettings(Component component, String key)
    {
        applyTheme(component, key);
    }

    public static void configure(Component component, String key)
    {
        applyTheme(component, key);
    }

    public static void styleButton(Button button, String key)
    {
        applyTheme(button, key);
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
        Color c = AppUtil.parseColor(spec, null);
        if (c != null)
        {
            this.background = c;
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

    public Color getBevelColorFor(boolean light)
    {
        return light ? background.brighter() : background.darker();
    }

    public Color getSelectedColor(String key)
    {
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

    public static boolean isDebugBuild()
    {
        return false;
    }

    public static boolean supportsWheel()
    {
        return true;
    }
}

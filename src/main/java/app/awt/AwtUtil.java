package app.awt;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;

import app.util.Platform;
import app.util.AppUtil;

import valritor.logging.jiLogManager;

import sun.awt.AppContext;

/**
 * functionality common to AWT and Swing
 *
 */
public class AwtUtil {

    /**
     * These are caches filled on first use and then reused by every later call.
     */
    private static Field appContextField = null;
    static Class componentClass;
    static Class dialogClass;
    static Class objectClass;

    /**
     * Get the component under the mouse pointer, coordinates are relative to
     * the "component" parameter.
     *
     * @param component Component
     * @param x int
     * @param y int
     */
    public static Component getVisibleComponentAt (
        Component component, int x, int y) {

        // Coordinates are relative to "component". Each child is tested with the point shifted by
        // the child's location, so the recursion always works in the child's own coordinates.
        if (!component.contains(x, y)) {
            return null;
        }
        Container container = null;
        if (component instanceof Container) {
            container = (Container)component;
            Component[] comp = container.getComponents();
            for (int i = 0; i < comp.length; i++) {
                // Hidden or null children are skipped, so a visible sibling behind them can still
                // be found.
                if (comp[i] == null || !comp[i].isVisible()) {
                    continue;
                }
                Point compLocation = comp[i].getLocation();
                Component retval;
                if (comp[i] instanceof Container) {
                    retval = getVisibleComponentAt(
                        comp[i], x - compLocation.x, y - compLocation.y);
                }
                else {
                    retval = comp[i].getComponentAt(
                        x - compLocation.x, y - compLocation.y);
                }
                // A child that does not contain the point returns null and the search moves on to
                // the next child. If no visible child matches, the component itself is returned.
                if (retval != null && retval.isVisible()) {
                    return retval;
                }
            }
        }
        return component;
    }

    /**
     * this method traverses the component tree (if necessary) and sets
     * the current appcontext into the component's appContext field.
     * Returns false if the appcontext could not be set on every component.
     */
    public static boolean resetAppContext(String source, Component component) {
        if (component == null) {
            return false;
        }
        boolean retval = true;
        try {
            AppContext currentContext = AppContext.getAppContext();
            if (currentContext != null) {
                if (component instanceof Container) {
                    Container container = (Container)component;
                    int len = container.getComponentCount();
                    for (int i = 0; i < len; i++ ) {
                        // Stops at the first child that fails; the remaining siblings keep their
                        // old context, and the method still tries to set the field on this
                        // container.
                        if (!resetAppContext(source, container.getComponent(i))) {
                            retval = false;
                            break;
                        }
                    }
                }
                try {
                    if (appContextField == null) {
                        if(componentClass == null) {
                            componentClass = loadClass("java.awt.Component");
                        }
                        appContextField = componentClass.getDeclaredField("appContext");
                        appContextField.setAccessible(true);
                    }
                    // The field lookup is cached in appContextField on first success, so later
                    // calls only perform the set. Children are handled before the component
                    // itself, so a container is updated only after all of its descendants
                    // succeeded.
                    appContextField.set(component, currentContext);
                }
                catch (Throwable t) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                        jiLogManager.logText(source, "Unable to update appContext field " + t.getMessage());
                    }
                    retval = false;
                }
            } else {
                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    jiLogManager.logText(source, "Unable to obtain AppContext");
                }
                retval = false;
            }
        }
        catch (Throwable t) {

            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                jiLogManager.logText(source, "Failure resetting component " + t.getMessage());
            }
            retval = false;
        }
        return retval;
    }

    /**
     * convert a point from one component's coordinates to another
     * component's coordinates.
     *
     * Call with source relative to the top level window to which the
     * source is contained (or the screen if source is null).
     * Returns the point relative to the top level window to which
     * "compare" is contained (or the screen if compare is null)
     *
     * @param source Component
     * @param point Point
     * @param compare Component
     */
    public static Point convertPointBetween(Component source, Point point, Component compare) {
        // With both components null, the same Point instance is returned rather than a copy, so
        // changes to the result also change the argument.
        if (source == null && compare == null) {
            return point;
        }
        Point comparePoint = new Point(point); // make a copy so we don't trash original point

        // first, if source is not null, then convert to screen coordinates
        if (source != null) {
            // For example, a point (3,4) in a button at (10,5), inside a panel at (20,30), inside
            // a frame at (100,200) on screen, becomes (133,239).
            addLocationOffset(comparePoint, source);
        }

        // next, if compare is not null, then convert back from screen coordinates
        // to "compare" coordinates. Subtract.
        if (compare != null) {
            subtractLocationOffset(comparePoint, compare);
        }
        return comparePoint;
    }

    /**
     * add offset
     */
    public static void addLocationOffset(Point comparePoint, Component comp) {
        while(true) {
            int x, y;
            // Only a Window or Applet contributes its screen location. Every other component adds
            // its position within its parent. A top level that is not showing throws
            // IllegalComponentStateException, and its own x/y is used instead.
            if(comp instanceof Applet || comp instanceof Window) {
                try {
                    Point locationOnScreen = comp.getLocationOnScreen();
                    x = locationOnScreen.x;
                    y = locationOnScreen.y;
                } catch(IllegalComponentStateException e) {
                    x = comp.getX();
                    y = comp.getY();
                }
            }
            else {
                x = comp.getX();
                y = comp.getY();
            }
            comparePoint.x += x;
            comparePoint.y += y;
            // The walk ends at the first Window or Applet, or at the root of an unparented tree;
            // in that case the result is relative to that root, not the screen.
            if(comp instanceof Window || comp instanceof Applet) {
                break;
            }
            comp = comp.getParent();
            if(comp == null) {
                break;
            }
        }
    }

    /**
     * subtract offset.
     */
    public static void subtractLocationOffset(Point comparePoint, Component comp) {
        while(true) {
            int x, y;
            // Mirror of addLocationOffset. Applied to the result of addLocationOffset for the same
            // component, it restores the original point.
            if(comp instanceof Applet || comp instanceof Window) {
                try {
                    Point locationOnScreen = comp.getLocationOnScreen();
                    x = locationOnScreen.x;
                    y = locationOnScreen.y;
                } catch(IllegalComponentStateException e) {
                    x = comp.getX();
                    y = comp.getY();
                }
            }
            else {
                x = comp.getX();
                y = comp.getY();
            }
            comparePoint.x -= x;
            comparePoint.y -= y;
            if(comp instanceof Window || comp instanceof Applet) {
                break;
            }
            comp = comp.getParent();
            if(comp == null) {
                break;
            }
        }
    }


    public static final Dialog getParentDialog(Component source) {
        Component component = source;
        while (component != null
                && component instanceof Dialog == false) {
            component = component.getParent();
        }
        if (component instanceof Dialog) {
            return (Dialog)component;
        }
        else {
            return null;
        }
    }

    public static final Window getParentWindow(Component source) {
        // Dialogs count as a parent window only when Dialog has a Dialog(Dialog) constructor;
        // otherwise the walk skips dialogs and returns the enclosing Frame or null.
        boolean hasDialogConstructor = hasDialogOwnerConstructor();
        Component component = source;
        while (component != null
                && !(component instanceof Frame)
                && !(hasDialogConstructor && component instanceof Dialog)) {
            component = component.getParent();
        }
        if (component instanceof Frame) {
            return (Frame)component;
        }
        if (hasDialogConstructor) {
            if (component instanceof Dialog) {
                return (Dialog)component;
            }
        }
        return null;
    }

    /**
     * returns true if java.awt.Dialog has a constructor that takes a Dialog as an argument.
     */
    private static boolean hasDialogOwnerConstructor() {
        Class dialogClazz = (dialogClass == null ?
            (dialogClass = loadClass("java.awt.Dialog")) : dialogClass);
        try {
            // getConstructor throws NoSuchMethodException when the constructor is absent, so the
            // != null test is true whenever it is reached.
            return (dialogClazz.getConstructor(dialogClass == null ?
                (dialogClass = loadClass("java.awt.Dialog")) : dialogClass) != null);
        } catch(NoSuchMethodException e) {
            return false;
        }
    }





     /**
     * Checks to see if a component is an ancestor of another.
     *
     *
     * @param child the child to check.
     * @param ancestor the ancestor to check.
     */
    public static final boolean isAncestorOf(Component child, Component ancestor, String source) {
        boolean returnValue = false;
        try {
            if (child == null || ancestor == null) {
                return false;
            }

            Component parent = child;

            // The child counts as its own ancestor. Null arguments give false, and any exception
            // during the walk is logged and also gives false.
            if (parent.equals(ancestor)) {
                returnValue = true;
            }

            while (!returnValue &&
                   (parent = parent.getParent()) != null) {
                if (parent.equals(ancestor)) {
                    returnValue = true;
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(source, ex);
        }

        return returnValue;
    }

    /**
     * Gets the closest Frame containing the child, or the child itself if it is a Frame.
     *
     * @param child the child to check.
     */
    public static final Frame getParentFrame(Component child) {
        if (child != null) {
            Component parent = child;
            // The child itself is returned when it is a Frame.
            if (parent instanceof Frame) {
                return (Frame)parent;
            }
            while ((parent = parent.getParent()) != null) {
                if (parent instanceof Frame) {
                    return (Frame)parent;
                }
            }
        }

        return null;
    }



    /**
     * Returns the parent frame or dialog of the component, or a new Frame when
     * none exists in the container hierarchy or a new one is required.
     *
     *@param component Component
     */
    public static Window getParentWindowOrNew(Component component, String source) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
            jiLogManager.logText(source, "getParentFrameOrDialogOrNewFrame(): component "+component);
        }
        Window newFrame = null;

        // The order matters. The isSecondFlag case always gets a fresh Frame, then the
        // hidden-component rule of the platform, then the real parent window, and a new Frame
        // last. This method never returns null.
        if (AppUtil.isSecondFlag(source)) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                jiLogManager.logText(source, "getParentFrameOrDialogOrNewFrame(): creating new frame because we're shutting down");
            }
            newFrame = new Frame();
        }
        else if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
            jiLogManager.logText(source, "getParentFrameOrDialogOrNewFrame(): not creating new frame");
        }

        if (newFrame == null) {
            // A null component skips this rule and falls through to getParentWindow, which returns
            // null for it, so a new Frame is created below.
            if (Platform.requiresNewFrameForHiddenComponents() && component != null && !component.isShowing()) {
                newFrame = new Frame();
            }
        }

        Window retval = newFrame;

        if (retval == null) {
            retval = getParentWindow(component);
        }
        if (retval == null) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                jiLogManager.logText(source, "getParentFrameOrDialogOrNewFrame(): creating new frame");
            }
            retval = new Frame();
        }
        return retval;
    }

    /**
     * Adjusts the location at which "compare" is going to be shown so that it
     * is not above or left of "component" on screen, and so that it stays within
     * the bounds of the screen containing the location (or overlapping "component").
     *
     *@param compare Component The component which is going to be shown at the location.
     *@param component Component The component whose screen location bounds the result.
     *@param location The requested location.
     */
    public static final Point computeBoundedLocation(
        Component compare,
        Component component,
        Point location) {

        // first, find the container
        Container parent = null;

        if (compare != null) {
            if (compare instanceof Window || compare instanceof Applet) {
                parent = (Container)compare;
            }
            else {
                parent = compare.getParent();
                while (parent != null) {
                    if (parent instanceof Window || parent instanceof Applet) {
                        break;
                    }
                    else {
                        parent = parent.getParent();
                    }
                }
            }
        }

        Point result = new Point(location);

        // "component" must be showing, or getLocationOnScreen throws
        // IllegalComponentStateException; "compare" must be non-null because its size is read
        // below.
        Point parentLocationOnScreen = component.getLocationOnScreen();

        Dimension parentSize = component.getSize();

        // the screen bounds of "component"
        Rectangle screenBoundsContainer = new Rectangle(
            parentLocationOnScreen.x,
            parentLocationOnScreen.y,
            parentSize.width,
            parentSize.height);

        Rectangle screen = getScreenBoundsContaining(location, screenBoundsContainer);

        // the size of the child
        Dimension childSize = compare.getSize();

        // The location is first clamped so it is not above or left of "component"; the screen
        // clamp that follows can still move it back.
        if (result.x < parentLocationOnScreen.x) {
            result.x = parentLocationOnScreen.x;
        }
        if (result.y < parentLocationOnScreen.y) {
            result.y = parentLocationOnScreen.y;
        }
        // With no matching screen (headless, or nothing contains or overlaps), only the clamp to
        // "component" applies.
        if (screen != null) {
            if (result.x < screen.x) {
                result.x = screen.x + 1;
            }
            else if ((result.x + childSize.width) >= (screen.width + screen.x)) {
                result.x = (screen.width + screen.x) - (childSize.width + 1);
            }
        }
        // A coordinate of exactly 0 is moved to 1, whichever screen it is on.
        if (result.x == 0) {
            result.x = 1; // set to minimum of 1
        }
        if (screen != null) {
            if (result.y < screen.y) {
                result.y = screen.y + 1;
            }
            else if ((result.y + childSize.height )
                >= (screen.height + screen.y)) {
                result.y = (screen.height + screen.y) - (childSize.height + 1);
            }
        }
        if (result.y == 0) {
            result.y = 1; // set to minimum of 1
        }
        return result;
    }

    /**
     * Returns "bounds" of screen that contains the passed in p (or else intersects relocate).
     * These bounds account for multiple monitors and/or monitors of different sizes.
     * Null is returned if no screen matches or no graphics environment is to be used.
     */
    private static Rectangle getScreenBoundsContaining(Point p, Rectangle relocate) {
        if(AppUtil.isHeadless()) {
            return null;
        }
        Rectangle retval = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gc = ge.getScreenDevices();
        boolean found = false;
        if (p != null) {
            // The first pass picks the first configuration, in device order, whose bounds contain
            // the point. The second pass runs only if none does, and takes the first configuration
            // that overlaps "relocate".
            for(int i = 0; i < gc.length && !found; i++) {
                GraphicsConfiguration[] config = gc[i].getConfigurations();
                for(int j = 0; j < config.length && !found; j++) {
                    Rectangle b = config[j].getBounds();
                    if (b.contains(p)) {
                        retval = b;
                        found = true;
                    }
                }
            }
        }
        if (!found && relocate != null) {
            for(int i = 0; i < gc.length && !found; i++) {
                GraphicsConfiguration[] config = gc[i].getConfigurations();
                for(int j = 0; j < config.length && !found; j++) {
                    Rectangle b = config[j].getBounds();
                    if (b.intersects(relocate)) {
                        retval = b;
                        found = true;
                    }
                }
            }
        }
        return retval;
    }


    /**
     * Waits until the image has been completely loaded.
     * @param image The image object, which may have not finished loading. This method
     * will return when the image has been completely loaded, or an exception occurs.
     */
    public static final void waitForImage(Component c, Image image) {
        if (image != null) {
            MediaTracker tracker = null;
            // MediaTracker requires a component, so a new unshown Frame stands in when none is
            // given.
            if (c == null) {
                tracker = new MediaTracker(new Frame());
            }
            else {
                tracker = new MediaTracker(c);
            }
            try {
                tracker.addImage(image, 0);
                // Blocks until ID 0 finishes loading or fails. Any exception, including an
                // interrupt, is printed and the method returns normally, with the image possibly
                // incomplete.
                tracker.waitForID(0);
                tracker.removeImage(image, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * enable anti aliasing.
     *
     * RenderingHints and setRenderingHint are accessed by reflection.
     *
     *@param g1 Graphics
     */
    public static final boolean enableAntialiasing(Graphics g1, String source) {
        boolean retval = false;
        if (Platform.supportsRenderingHints()) {
            try {
                Class graphicsClass = g1.getClass();
                Class renderingHintsClass, renderingHintsKey = null;

                // make sure we have the right class
                Class[] methodParams = new Class[2];
                renderingHintsClass = Class.forName("java.awt.RenderingHints");
                // Key is a nested class of RenderingHints, so it is found among the declared
                // classes rather than by a separate name lookup.
                Class[] superClasses = renderingHintsClass.getDeclaredClasses();
                for (int i = 0; i < superClasses.length; i++) {
                    Class superClass = superClasses[i];
                    if (superClass.getName().equals("java.awt.RenderingHints$Key")) {
                        renderingHintsKey = superClass;
                        break;
                    }
                }
                if(renderingHintsKey != null) {
                    methodParams[0] = renderingHintsKey;
                    methodParams[1] = (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
                    // getMethod throws if the Graphics subclass has no setRenderingHint(Key,
                    // Object). That Throwable is logged and the method returns false.
                    Method settingMethod = graphicsClass.getMethod(
                        "setRenderingHint", methodParams);
                    if (settingMethod != null) {
                        Field f = renderingHintsClass.getDeclaredField("KEY_ANTIALIASING");
                        Object[] parameters = {
                            f.get(null),
                            renderingHintsClass.getDeclaredField("VALUE_ANTIALIAS_ON").get(null)};
                        settingMethod.invoke(g1, parameters);
                        retval = true;
                    }
                }
            }
            catch (Throwable t) {
                jiLogManager.handleException(source, t);
            }
        }
        return retval;
    }

    /**
     * Calls setLocationRelativeTo through reflection if it is supported.
     *@param window Window
     *@param parent Component
     */
    public static final void setLocationRelativeToIfSupported(
        Window window, Component parent, String source) {
        if (Platform.supportsLocationRelativeTo(source)) {
            try {
                Class c = window.getClass();
                // Any reflection failure is ignored, so the window keeps its current location.
                Method setLocationRelativeToMethod = c.getMethod("setLocationRelativeTo",
                    componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass);
                if (setLocationRelativeToMethod != null) {
                    setLocationRelativeToMethod.invoke(window, parent);
                }
            }
            catch (Exception ex) {
                // ok, since we only support it if possible...
            }
        }
    }

    /**
     * move the textcomponent's caret, calling setCaretPosition through reflection.
     *@param textField Object the text component
     */
    public static final void setCaretPosition(Object textField, int position, String source) {
        app.util.ReflectiveTarget deep = null;

        try {
            if (textField != null) {
                deep = new app.util.ReflectiveTarget(textField, source);
                Method setCaretPositionMethod = deep.findMethod("setCaretPosition");
                if (setCaretPositionMethod != null) {
                    Object[] ins = new Object[1];
                    // The Integer is unboxed by reflection to match a setCaretPosition(int)
                    // parameter.
                    ins[0] = new Integer(position);
                    deep.invoke(setCaretPositionMethod, ins);
                }
            }
        } catch (Exception ex) {
            // this one won't print a stack trace
        } finally {
            // dispose runs even when the lookup or the call fails, and its own exceptions are
            // ignored.
            try {
                if (deep != null) {
                    deep.dispose();
                }
            } catch (Exception ex) {
                // ignored
            }
        }
    }

	/**
	 * returns caret position, calling getCaretPosition through reflection.
     *@param textField Object the text component
	 */
	public static final int getCaretPosition(Object textField, String source) {
        // Stays 0 for a null text component, a missing method, a non-Integer result or any
        // exception, so 0 cannot be told apart from a failure.
        int result = 0;
        app.util.ReflectiveTarget deep = null;

        try {
            if (textField != null) {
                deep = new app.util.ReflectiveTarget(textField, source);
                Method getCaretPositionMethod = deep.findMethod("getCaretPosition");
                if (getCaretPositionMethod != null) {
                    Object o = deep.invoke(getCaretPositionMethod);
                    if (o != null && o instanceof Integer) {
                        result = (Integer)o;
                    }
                }
            }
        } catch (Exception ex) {
            // this one won't print a stack trace
        } finally {
            try {
                if (deep != null) {
                    deep.dispose();
                }
            } catch (Exception ex) {
                // ignored
            }
        }
		return result;
	}

	/**
	 *@param container Component
	 */
	public static final Frame getEnclosingFrame(Component container) {
		Component parent = container;
		while (parent != null && (!(parent instanceof Frame))) {
			parent = parent.getParent();
		}
		if (parent instanceof Frame) {
			return (Frame)parent;
		}
		return null;
	}

	public static boolean hasAlpha(Image image) {
		if (image instanceof BufferedImage) {
			BufferedImage bimage = (BufferedImage)image;
			return bimage.getColorModel().hasAlpha();
		}

		// Grabbing a single pixel at (0,0) is enough to obtain the image's color model. An
		// interrupt is ignored, and a null color model is reported as no alpha.
		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}

		ColorModel cm = pg.getColorModel();
		if (cm != null) {
			return cm.hasAlpha();
		}
		else {
			return false;
		}
	}

	/**
	 * Converts an Image to a BufferedImage.
	 */
	public static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage)image;
		}

		// This code ensures that all the pixels in the image are loaded
		image = new ImageIcon(image).getImage();

		// Determine if the image has transparent pixels
		boolean hasAlpha = hasAlpha(image);

		// Create a buffered image with a format that's compatible with the screen
		BufferedImage bimage = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// In a headless environment the screen-compatible image cannot be created, and a
		// default-model image is used instead.
		try {
			// Determine the type of transparency of the new buffered image
			int transparency = Transparency.OPAQUE;
			if (hasAlpha) {
				transparency = Transparency.TRANSLUCENT;
			}

			// Create the buffered image
			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			bimage = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null), transparency);
		} catch (HeadlessException e) {
		}

		if (bimage == null) {
			// Create a buffered image using the default color model
			int type = BufferedImage.TYPE_INT_RGB;
			if (hasAlpha) {
				// ARGB keeps translucent pixels; RGB drops any alpha.
				type = BufferedImage.TYPE_INT_ARGB;
			}
			bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		}

		// Copy image to buffered image
		Graphics g = bimage.createGraphics();

		// Paint the image onto the buffered image
		g.drawImage(image, 0, 0, null);
		g.dispose();

		return bimage;
	}

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException becomes an unchecked error with the original as
            // its cause, so callers need no throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * True when a pooled document panel can be taken over: it exists and no other container holds
     * it.
     */
    public static boolean isUsable(String source, app.document.DocumentPanel document) {
        return document != null && document.getParent() == null;
    }
}

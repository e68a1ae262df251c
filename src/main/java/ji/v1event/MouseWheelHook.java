/*
 * Turns mouse wheel events into PanelEvents and hands them to one PanelEventListener. addListener
 * stores the listener as the handler. It then builds a ReflectiveTarget from the listener and the
 * name given to the constructor, and calls addMouseWheelListener with this hook so that the hook
 * receives wheel events. removeListener calls removeMouseWheelListener the same way, using the
 * reflector that addListener created, so addListener must run first.
 */
package ji.v1event;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Method;

import app.util.ReflectiveTarget;

public class MouseWheelHook
        implements MouseWheelListener, WheelHandler {

    /**
     * The name is only stored here; it is passed to ReflectiveTarget in addListener.
     */
    public MouseWheelHook(String listener) {
        handler = null;
        reflector = null;
        targetClass = null;
        targetClass = listener;
    }

    public void mouseWheelMoved(MouseWheelEvent mouseevent) {
        // Wheel events that arrive before any addListener are dropped.
        if (handler != null) {
            // Copies the scroll amount, type, units, rotation and modifiers, so the handler gets a
            // PanelEvent instead of the AWT event.
            PanelEvent temp = new PanelEvent(mouseevent.getSource(),
                    mouseevent.getScrollAmount(), mouseevent.getScrollType(),
                    mouseevent.getUnitsToScroll(),
                    mouseevent.getWheelRotation(), mouseevent.getModifiers());
            handler.handleEvent(temp);
        }
    }

    public void addListener(PanelEventListener listener) {
        if (listener != null)
            try {
                handler = listener;
                // register through reflection so the wheel API is only touched when present
                reflector = new ReflectiveTarget(listener, targetClass);
                Method method = reflector.findMethod("addMouseWheelListener");
                // If no such method is found, the handler is still stored but no wheel events will
                // arrive.
                if (method != null)
                    reflector.invoke(method, this);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
    }

    public void removeListener(PanelEventListener listener) {
        try {
            if (listener != null) {
                // The method is looked up on the reflector from the last addListener, not on the
                // listener passed here.
                Method method = reflector.findMethod("removeMouseWheelListener");
                if (method != null)
                    reflector.invoke(method, this);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    PanelEventListener handler;
    ReflectiveTarget reflector;
    String targetClass;
}

/*
 * Hooks key events for the whole application from the AWT toolkit and forwards them to one
 * KeyHandler. install registers a shared DispatchListener under the key-event mask, and each key
 * event it receives is rebuilt and routed by its ID to keyTyped, keyPressed or keyReleased. The
 * listener, handler and installed flag are static, so all instances share one registration and one
 * handler. Events that arrive while no handler is set are dropped, so setHandler should come
 * before install.
 */
package ji.v1event;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

import app.util.Platform;

public class AwtKeyHook
    implements KeyHook
{
    class DispatchListener implements AWTEventListener {

        public void eventDispatched(AWTEvent awtevent) {
            // Key events that arrive before setHandler, or after reset, are ignored.
            if(handler != null && (awtevent instanceof KeyEvent)) {
                KeyEvent k = (KeyEvent)awtevent;
                Object ke = null;
                // forward a copy of the key event to the handler
                if(awtevent instanceof TypedKeyEvent)
                    ke = new TypedKeyEvent((Component)k.getSource(), k.getID(), k.getWhen(), k.getModifiers(), k.getKeyCode(), k.getKeyChar());
                else
                    ke = new KeyEvent((Component)k.getSource(), k.getID(), k.getWhen(), k.getModifiers(), k.getKeyCode(), k.getKeyChar());
                // 400, 401 and 402 are KeyEvent.KEY_TYPED, KEY_PRESSED and KEY_RELEASED; any other
                // ID is dropped.
                switch(awtevent.getID()) {
                case 400: 
                    handler.keyTyped((KeyEvent)ke);
                    break;

                case 401: 
                    handler.keyPressed((KeyEvent)ke);
                    break;

                case 402: 
                    handler.keyReleased((KeyEvent)ke);
                    break;
                }
            }
        }

        private final AwtKeyHook owner;

        DispatchListener() {
            
            owner = AwtKeyHook.this;
        }
    }


    public AwtKeyHook() {
    }

    public void setHandler(KeyHandler keyhandler) {
        handler = keyhandler;
    }

    public boolean install(Component c) {
        boolean ret = false;
        try {
            if(Platform.isSupported()) {
                // Reuses the shared listener, so repeated installs never create a second one.
                if(listener == null)
                    listener = new DispatchListener();
                // The static flag stops a second install, even on another component, from
                // registering again; ret is still true then.
                if(!installed) {
                    // 8L is AWTEvent.KEY_EVENT_MASK
                    c.getToolkit().addAWTEventListener(listener, 8L);
                    installed = true;
                }
                ret = true;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean uninstall() {
        boolean ret = false;
        try {
            if(Platform.isSupported()) {
                if(listener != null) {
                    Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
                    installed = false;
                }
                listener = null;
                ret = true;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public final void reset() {
        // Clears the shared handler and flag but leaves the listener registered with the toolkit;
        // with a null handler it forwards nothing.
        handler = null;
        installed = false;
    }

    /**
     * Static, so every AwtKeyHook instance sees the same listener, handler and flag.
     */
    static DispatchListener listener = null;
    static KeyHandler handler = null;
    static boolean installed = false;

}

/*
 * Contract for a key hook: set a handler, install it on a component, uninstall it and reset its
 * state.
 */
package ji.v1event;

import java.awt.Component;

public abstract interface KeyHook
{
    public abstract void setHandler(KeyHandler keyhandler);

    public abstract boolean install(Component component);

    public abstract boolean uninstall();

    public abstract void reset();
}

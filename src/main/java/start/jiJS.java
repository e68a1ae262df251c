package start;

import java.applet.Applet;

/**
 * The applet a page embeds: the installer applet extends it, and the methods the page calls are
 * passed on to the viewer applet it has created through appletCaller.
 */
public class jiJS extends Applet {
	/**
	 * Calls into the viewer applet once it is created; null before.
	 */
	protected ReflectiveCaller appletCaller = null;
}

/*
 * Picks how a panel listener gets wheel input for a document id. It uses a MouseWheelHook when the
 * platform, the document flag and the global config all allow it. Licensed files on unrestricted
 * platforms use an ExternalHelper instead. detach removes the listener from whichever handler was
 * set up.
 */
package ji.v1event;

import ji.ext.ExternalHelper;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.Platform;
import app.document.DocumentFlags;

import valritor.logging.jiLogManager;

/**
 * Configures mouse wheel support
 */
public class WheelSupport
{
	WheelHandler wheelHandler = null;
	ExternalHelper fallbackHandler = null;
	/**
	 * This is static, so only the first hook failure across all instances is logged.
	 */
	static boolean warned = false;
	
	public WheelSupport(PanelEventListener listener, String id){
		try {
			// A licensed file never takes the hook path and falls through to the else branch.
			boolean isNotFile = !AppUtil.isLicensedFile(id);
			boolean allowMouse = isNotFile && Platform.allowsMouseWheel(id);
			if (allowMouse)
			{
				boolean enabled = DocumentSettings.getBooleanSetting(DocumentFlags.WHEEL_SUPPORT, id);
				// If either check fails, no handler is created and the listener gets no wheel
				// events.
				if (enabled && Config.supportsWheel())
				{
					try {
						wheelHandler = new MouseWheelHook(id);
					}
					catch(Throwable e){
						wheelHandler = null;
						if (!warned)
						{
							warned = true;
							jiLogManager.logText(id, "Unable to load mouse wheel listener: "+e.getMessage());
						}
					}
					if (wheelHandler != null){
						wheelHandler.addListener(listener);
					}
				}
			}
			else if (!isNotFile && !Platform.isRestricted()){
				if (fallbackHandler == null){
					fallbackHandler = new ExternalHelper();
				}
				fallbackHandler.addListener(listener);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	
	public void detach(PanelEventListener listener){
		// The hook is checked first because the constructor sets at most one of the two handlers.
		if (wheelHandler != null){
			wheelHandler.removeListener(listener);
			wheelHandler = null;
		}
		else if (fallbackHandler != null){
			fallbackHandler.removeListener(listener);
		}
	}
	
}

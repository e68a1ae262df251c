/*
 * Holds per-area permission flags for script-callable methods. loadSettings reads them once from
 * parameters, and checkSecurity then consults them by an integer area code. A denied check goes to
 * reportDenied, which logs a message and, for most areas, passes it to the MessageListener. File,
 * GUI, clipboard, print and event handler areas start allowed; the general and annotation areas
 * start denied.
 */
package viewer.applet;

import app.document.DocumentFlags;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;

import valritor.logging.jiLogManager;
import valritor.util.ScriptStateListener;

/**
Used by jiApplet to check security parameters
*/
public class SecurityChecker
{
	private String			logName				= null;
	private MessageListener listener			= null;

	/**
	 * This flag alone feeds codes 8 and 10, each of which also needs a Config check.
	 */
	private boolean	annotationsAllowed	= false;
	private boolean	generalAllowed		= false;

	private boolean	fileAllowed			= true;	// for all
	private boolean	fileSaveAllowed		= true;
	private boolean	fileLoadAllowed		= true;
	private boolean	guiAllowed			= true;
	private boolean	clipboardAllowed	= true;
	private boolean	printAllowed		= true;
	private boolean	eventHandlerAllowed	= true;
	
	/**
	@param		name		Name of the object
	@param		listener	Message dispatcher
	*/
	public SecurityChecker (String name, MessageListener listener)
	{
		this.listener = listener;
		logName		  = name;
	}


	/**
	@param		method	Name to report on trace
	@param		type	int specifying area
	*/
	public boolean checkSecurity (String method, int type)
	{
		// Starts false, so an unrecognised code is denied and reported.
		boolean result = false;

		switch (type)
		{
			case 1:
				if (jiLogManager.isTrace(31))
					jiLogManager.logText (logName, ">JS: Checking security: file");
				result = fileAllowed;
				break;
			case 2:
				if (jiLogManager.isTrace(31))
					jiLogManager.logText (logName, ">JS: Checking security: file load");
				result = fileLoadAllowed;
				break;
			case 3:
				if (jiLogManager.isTrace(31))
					jiLogManager.logText (logName, ">JS: Checking security: file save");
				result = fileSaveAllowed;
				break;
			case 4:
				if (jiLogManager.isTrace(31))
					jiLogManager.logText (logName, ">JS: Checking security: gui");
				result = guiAllowed;
				break;
			case 5:
				if (jiLogManager.isTrace(31))
					jiLogManager.logText (logName, ">JS: Checking security: clipboard");
				result = clipboardAllowed;
				break;
			case 6:
				if (jiLogManager.isTrace(31))
					jiLogManager.logText (logName, ">JS: Checking security: print");
				result = printAllowed;
				break;
			case 7:
				if (jiLogManager.isTrace(31))
					jiLogManager.logText (logName, ">JS: Checking security: eventhandler");
				result = eventHandlerAllowed;
				break;
			case 8:
					if (jiLogManager.isTrace(31))
						jiLogManager.logText (logName, ">JS: Checking security: annotations");
					// Both the parameter flag and Config.allowsAnnotations for this name must be
					// true.
					result = annotationsAllowed && Config.allowsAnnotations (logName);
				break;
			case 9:
				if (jiLogManager.isTrace(31))
					jiLogManager.logText (logName, ">JS: Checking security: general");
				result = generalAllowed;
				break;
			case 10:
				// Code 10 needs the flag and the annotations license and, unlike the other codes,
				// logs no trace line before the result.
				result = annotationsAllowed && Config.hasAnnotationsLicense();
				break;

			default:
				if (jiLogManager.isTrace(31))
					jiLogManager.logText (logName, ">JS: Checking security: *unrecognised*");
		}

		if (!result)
		{
			if (jiLogManager.isTrace(31))
				jiLogManager.logText (logName, ">JS: Security result: DENIED");
			reportDenied (method, type);
		}
		else
		{
			if (jiLogManager.isTrace(31))
				jiLogManager.logText (logName, ">JS: Security result: ALLOWED");
		}

		return result;
	}

	//-----------------------------------------------------------------------------------------

	private final void reportDenied (String method, int type)
	{
		try
		{
			String text = null;

			// For codes 8 and 10 the listener is told only when the flag itself is off. With the
			// flag on and a license present, the detail goes only to the log; with the flag on and
			// no license, nothing is reported.
			if (type == 8 || type == 10)
			{
				if (!annotationsAllowed)
				{
					text = "You do not have sufficient privileges to call the "+method+"() Javascript method.";
					jiLogManager.logText (logName, text);
					if (listener != null)
						listener.onMessage (text);
				}
				else if (Config.hasAnnotationsLicense())
				{
					text = "You do not have sufficient privileges to call the "+method+"() Javascript method. Annotations license: "+Config.hasAnnotationsLicense()+
							   ". Annotations enabled: "+DocumentSettings.getBooleanSetting (DocumentFlags.ANNOTATIONS_ENABLED, logName);
					jiLogManager.logText (logName, text);
				}
			}
			else if (type == 7)
			{
				// Event handler denials are logged but not sent to the listener.
				jiLogManager.logText (logName, "You do not have sufficient privileges to call the event handler");
			}
			else
			{
				text = "You do not have sufficient privileges to call the "+method+"() Javascript method.";
				jiLogManager.logText (logName, text);
				if (listener != null)
					listener.onMessage (text);
			}
		}
		catch (Exception e) {}
	}
	
	//-----------------------------------------------------------------------------------------

	/**
	Gets the security flags from the parameter hash
	@param	params	Param hash
	*/
	public void loadSettings (ScriptStateListener params)
	{
		// Each parameter is read inside its own try, so a failure leaves only that flag at its
		// previous value. The current field value is passed to toBoolean as the second argument.
		try	{fileAllowed		= AppUtil.toBoolean (params.getParameterWithDefault ("javascriptExtensionsFile",		null), fileAllowed);}	catch (Exception e){}
		// Save and load get fileAllowed, not their own fields, as that second argument, so they
		// follow the file setting read on the line above.
		try	{fileSaveAllowed	= AppUtil.toBoolean (params.getParameterWithDefault ("javascriptExtensionsFileSave",	null), fileAllowed);}	catch (Exception e){}
		try	{fileLoadAllowed	= AppUtil.toBoolean (params.getParameterWithDefault ("javascriptExtensionsFileLoad",	null), fileAllowed);}	catch (Exception e){}
		try	{guiAllowed			= AppUtil.toBoolean (params.getParameterWithDefault ("javascriptExtensionsGUI",			null), guiAllowed);}		catch (Exception e){}
		try	{clipboardAllowed	= AppUtil.toBoolean (params.getParameterWithDefault ("javascriptExtensionsClipboard",	null), clipboardAllowed);}	catch (Exception e){}
		try	{printAllowed		= AppUtil.toBoolean (params.getParameterWithDefault ("javascriptExtensionsPrint",		null), printAllowed);}	catch (Exception e){}
		try	{eventHandlerAllowed= AppUtil.toBoolean (params.getParameterWithDefault ("javascriptExtensionsEventHandler",null), eventHandlerAllowed);}	catch (Exception e){}
		try	{generalAllowed		= AppUtil.toBoolean (params.getParameterWithDefault ("javascriptExtensions",			null), generalAllowed);}	catch (Exception e){}
		try	{annotationsAllowed	= AppUtil.toBoolean (params.getParameterWithDefault ("annotationJavascriptExtensions",	null), annotationsAllowed);}catch (Exception e){}
	}

	//-----------------------------------------------------------------------------------------
	
	interface MessageListener
	{
		/**
		 * Receives the denial text from reportDenied.
		 */
		public void onMessage (String message);
	}
}

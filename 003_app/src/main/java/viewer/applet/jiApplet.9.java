package viewer.applet;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URL;
import java.util.StringTokenizer;

import ji.applet.support.JsInvoker;
import app.awt.StringTable;
import app.document.DocumentView;
import app.document.ServerEventCommand;
import app.document.ViewerOptions;
import ji.ext.jiQuickStart;
import app.util.CommonUtil;
import app.util.DocumentOpener;
import app.util.FormatUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEvent;
import ji.v1event.ViewerEventListener;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.CommandTarget;
import valritor.util.ParamUtil;

public class jiApplet extends jiAppletContainer implements ViewerEventListener, CommandTarget, jiTraceParameterProvider {

	private final int noValue = -1;



	private DocumentView document = null;
	private boolean documentPoolEnabled = false;
	private String baseName = null;
	private String archiveName = null;
	private String archiveUrl = null;
	private String imageAllowed = null;
	private String fileName = null;
	private String backgroundImageSpec = null;
	private String backgroundImages[] = null;
	private String appletTitle = null;
	private String paramNames[] = null;
	private String eventHandlerName = null;
	private String eventHandler = null;
	private String serverEventHandler = null;
	private String imageUrl = null;
	private String imageType = null;
	private String imageTarget = null;
	private String imageSizeSpec = null;
	private boolean eventsDisabled = false;
	private String argList[] = null;
	private String mayScript = null;
	private SecurityChecker permissions;
	private String eventHandlerError = null;
	private boolean instanceId = false;
	private boolean mayScript2 = false;
	private boolean mayScriptChecked = false;
	private boolean stopPending = false;
	private String listTitles[];
	private String listUrls[];
	private String listLabels[];
	private CommandProcessor focusTask = null;
	private StringTable eventFilter = null;
	private StringTable eventSelector = null;
	private String handlerResponse = null;
	private jiQuickStart quickStart = null;
	String logName = null;

	static Class serverProcessorClass;


	final class FocusTask implements Runnable {
		private final jiApplet applet;
		FocusTask() {
			applet = jiApplet.this;
		}

		public void run() {

			if (jiApplet.isFocusBlocked(applet)) {
				return;
			}

			if (jiApplet.canFocusDocument(applet) == false) {
				jiApplet.focusFallback(applet);
			}
			else {
				if (jiApplet.getFocusTarget(applet) != null) {
					jiApplet.getFocusTarget(applet).requestFocus();
				}
				else {
					jiApplet.focusDefault(applet);
				}

			}

		}

	}

	private class ParamHolder {
        private final jiApplet owner;
        String value;

        private ParamHolder() {
            owner = jiApplet.this;
            value = null;
        }
	}


	private final String handleEvent(ViewerEvent event) {
		String returnValue = "";
		try {
			if (eventsDisabled) {
				return returnValue;
			}
			
			if (event.getType() == 49) {
				handleLinkCommand(event);
			}
			else if (event.getType() == 16) {
				gotoNextDoc();
				event.setType(20);
				event.setText("Doc " + getDocIndex()+ " of " + getNumDocs());
			}
			else if (event.getType() == 17) {
				gotoPrevDoc();
				event.setType(20);
				event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
			}
			else if (event.getType() == 18) {
				gotoFirstDoc();
				event.setType(20);
				event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
			}
			else if (event.getType() == 19) {
				gotoLastDoc();
				event.setType(20);
				event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
			}
			else if (event.getType() == 20) {
				openDoc(event.getIntValue());
			}

			boolean useWildCard = false;

			// Event 11 carries a script to run directly, or goes to the subclass hook for "*"
			if (event.getType() == 11) {
				if (eventHandlerName != null ) {
					if (eventHandlerName.equals("*")) {
						useWildCard = true;
					}
				}
				
				if (useWildCard) {
					defaultCustomResult(event.getText());
				}
				else {
					callCustomJSFunction(event.getText());
				}
				return returnValue;
			}

			if (eventHandlerName == null &&
					serverEventHandler == null &&
					eventHandler == null &&
					imageUrl == null) {
				return returnValue;
			}

			if (eventHandlerName == null &&
					serverEventHandler == null &&
					eventHandler != null &&
					imageUrl == null) {
				returnValue = "Javascript event handler has not been defined";
				return returnValue;
			}

			if (eventHandlerName == null &&
					serverEventHandler == null &&
					imageUrl == null) {
				return returnValue;
			}

			if (mayScript == null) {
				if (imageUrl == null || event.getType() == 23) {
					returnValue = "The MayScript tag needs to be included in your HTML, and set " +
												"to a value of 'TRUE' for your EventHandler to work (" +
												eventHandlerName + ").";

					jiLogManager.logText(logName, returnValue);
					return returnValue;
				}
			}
			else {
				if (isMayScript() == false) {
					returnValue = "The MayScript tag needs to be set to a value of 'TRUE' for your " +
												"EventHandler to work (" + eventHandlerName + ").";

					jiLogManager.logText(logName, returnValue);
					return returnValue;
				}
			
			}

			if (serverEventHandler != null) {
				if (event.getType() != 34 &&
						event.getType() != 44 &&
						event.getType() != 45) {
					boolean processServerEvent = true;
					if (eventSelector != null) {
						processServerEvent = false;
						if (eventSelector.contains("" + event.getType())) {
							processServerEvent = true;
						}
					}
					if (processServerEvent) {
						initEventProcessor();
						focusTask.submit(new ServerEventCommand(174, event, serverEventHandler));

					}
				}
			}

			if (eventHandlerName != null) {

				boolean propagate = false;

				if (eventFilter != null) {
					if (eventFilter.lookup("" + event.getType()) != null) {
						propagate = true;
					}
				}

				if (jiLogManager.isTrace(31))jiLogManager.logText(logName, instanceId + ">JS: Event propogate = " + propagate + ", event = " + event);

				if (propagate) {
					Object args[] = null;
					String text = event.getText();
					if (document.isOptionSet(ViewerOptions.ESCAPE_EVENT_TEXT)) {
						text = CommonUtil.replace(
								CommonUtil.replace(text, "'", "\\'"), "\n", "\\n");
					}

					String json = null;

					if (document.isOptionSet(ViewerOptions.JSON_EVENT_HANDLER)) {
						args = new Object[3];
						json = event.getJson();
						args[2] = json;
						if (jiLogManager.isTrace(31))jiLogManager.logText(logName, instanceId + ">JS: JSON event handler chosen; third parameter = " + args[2]);
					}
					else {
						args = new Object[2];
					}

					java.lang.Integer nm = new java.lang.Integer(event.getType());
					args[0] = nm;
					args[1] = text;

					if (event.isNewWindow() && event.getType() != 23) {
						if (args[1] == null)
							args[1] = "";
						args[1] = (String)args[1] + " (NW)";
					}

					returnValue = callEventHandler(eventHandlerName, args, event.getType());
				}
			}

			if (imageUrl != null == false || event.getType() == 23 || event.getType() == 44 || event.getType() == 45) {
				return returnValue;
			}

			boolean success = true;

			if (imageAllowed != null) {
				success = parseFlag(imageAllowed);
				success = (success == false);

			}

			if (success) {
				success = (event.getType() == 7);
			} else {
				success = (event.getType() == 8);

			}

			if (success == false) {
				return returnValue;
			}

			String t = event.getObjectType();

			if (t == null || t.toLowerCase().equals("image") == false) {
				return returnValue;

			}

			success = true;

			if (imageType != null) {
				char c[] = imageType.toLowerCase().toCharArray();

				success = false;

				if (event.getKeyChar() == c[0]) {
					success = true;

				}

				char c2[] = imageType.toUpperCase().toCharArray();

				if (event.getKeyChar() == c2[0]) {
					success = true;
				}

				if (success) {
					CommonUtil.onKeyMatch();
				}

			}

			if (!success)
				return returnValue;
			String urlname = new String(imageUrl);
			StringBuffer url = CommonUtil.makeUrl(getCodeBase(), urlname, logName);

			String s = url.toString();
			s = CommonUtil.replace(s, "<x>", "" + event.getX());

			s = CommonUtil.replace(s, "<y>", "" + event.getY());

			s = CommonUtil.replace(s, "<r>", "" + event.getRotation());
			s = CommonUtil.replace(s, "<f>", "" + event.getFactor());

			java.lang.Double d = event.getFactor();
			java.lang.Integer n = FormatUtil.formatValue(d.toString());
			s = CommonUtil.replace(s, "<fo>", "" + n);

			s = CommonUtil.replace(s, "<z>", "" + event.getZ());
			s = CommonUtil.normalizeUrl(s, logName);
			if (jiLogManager.isTrace(11)) {
				jiLogManager.logText(logName, "Server object = " + s);
			}
			if (imageTarget != null) {
				DocumentOpener.openInTarget(new URL(s), imageTarget, document, null, logName, "AppletOpenOnClick1");
				return returnValue;

			}
			DocumentOpener.open(new URL(s), document, null, logName, "AppletOpenOnClick2");
		}
		catch (Exception ex) {
			returnValue = ex.toString();
			ex.printStackTrace();
		}
		return returnValue;
	}

	private synchronized void initEventProcessor() {

		if (focusTask == null) {

			Class cl = null;
			if (serverProcessorClass == null) {
				cl = classForName("ji.applet.jiServerEventProcessor");
				serverProcessorClass = cl;
			}
			else {
				cl = serverProcessorClass;
			}
			focusTask = CommandProcessor.createProcessor(cl, this, logName);
		}
	}

	private final boolean isMayScript() {

		try {
			if (mayScriptChecked == false) {
				if (mayScript != null) {
					mayScript2 = parseFlag(mayScript);
				}
				else {
					mayScript2 = false;
				}
				mayScriptChecked = true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return mayScript2;
	}

	/**
	 * Returns the browser window holding this applet, or null if it cannot be reached.
	 */

	private Object getJSWindow() {

		JSObject window = null;
		try {
			window = null;
			try {
				getActualApplet();
				window = JSObject.getWindow(this);
			} catch (Throwable ex) {
				jiLogManager.handleException(logName, ex);
			}
			if (window != null) {
				return window;
			}
			try {
				window = JSObject.getWindow(getActualApplet());
			} catch (Exception e) {
				if (e instanceof JSException) {
					jiLogManager.logText(logName, "Unable to retrieve JS parent window. Ensure that a mayscript=\"true\" element is listed in the <applet> tag");
				}
				window = null;
			}
			return window;
		} catch (java.lang.NoClassDefFoundError nc) {
			jiLogManager.logText(logName, "getJSWindow failed: " + nc.getMessage());
			jiLogManager.handleException(logName, nc);
			return null;
		} catch (Throwable t) {
			jiLogManager.handleException(logName, t);
			return null;
		}
	}

	public void traceJavaScript(String message) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName, "---> JS: " + message);
	}

	public final void setEventHandlerResponse(String response) {
		handlerResponse = response;
	}

	/**
	 * Evaluates the given script in the browser window.
	 * 
	 * @param functionName script to evaluate
	 * @return the result of the evaluation, or null
	 */
	public Object callCustomJSFunction(String functionName) {

		String returnValue = null;
		try {
			if (permissions.checkSecurity(returnValue, 7) == false) {
				return null;
			}
			if (isMayScript() == false) {
				return null;
			}
			Object result = null;
			JSObject window = (JSObject) getJSWindow();
			if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, "Calling custom function: " + functionName);
			}
			result = JsInvoker.callJs(window, window, "eval", new String[] {functionName}, logName);
			if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, "Calling custom function: " + functionName + " returned <" + result + ">");
			}
			return result;

		}
		catch (Exception ex) {
			if (stopPending == false) {
				jiLogManager.logText(logName, "Error processing : " + returnValue);
				ex.printStackTrace();
				jiLogManager.handleException(logName, ex);

			}
		}
		return null;
	}

	private final String callEventHandler(String eventHandler, Object args[], int eventId) {
		String returnValue = null;
		try {
			if (permissions.checkSecurity(returnValue, 7) == false) {
				return "";
			}
			if (isMayScript() == false) {
				return "";
			}
			Object result = null;
			handlerResponse = null;
			JSObject window = (JSObject) getJSWindow();
			result = JsInvoker.callJs(window, window, eventHandler, args, logName);
			if (result == null && eventHandler != null && "*".equals(eventHandler)) {
				result = defaultEventResult(eventId, args);
			}
			if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, "EventHandler: " + eventHandler + " returned <" + result + ">");
				jiLogManager.logText(logName, "EventHandler: " + eventHandler + " response <" + handlerResponse + ">");
			}
			
			if (result == null) {
				result = handlerResponse;
			}
			else if (result.toString() != null) {
				if (result.toString().toLowerCase().startsWith("undefined")) {
					 result = handlerResponse;
				}
			}
			else if (result.toString() == null) {
				result = handlerResponse;
			}
			
			if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, "EventHandler: " + eventHandler + " final response <" + result + ">");
			}
			
			try {
				if (result == null) {
					return "";
				}
				if (eventId == 23) {
					return "";
				}
		
				return result.toString();
			} catch (Exception ex1) {
				jiLogManager.handleException(logName, ex1);
				return "";
			}
		}
		catch (Exception ex) {
			if (stopPending == false) {
				jiLogManager.logText(logName, "Error processing : " + returnValue);
				eventHandlerError = ex.toString();
				ex.printStackTrace();
				jiLogManager.handleException(logName, ex);
				return ex.toString();
			}
		}
		return "";
	}
	
	/**
	 * Result for the "*" event handler when the script returned nothing; null unless overridden.
	 * 
	 * @param eventId
	 * @param args
	 * @return
	 */
	protected Object defaultEventResult(int eventId, Object[] args) {
		return null;
	}
	
	/**
	 * Handles a custom script event for the "*" event handler; does nothing unless overridden.
	 * 
	 * @param functionName
	 * @return
	 */
	protected Object defaultCustomResult(String functionName) {
		return null;
	}

	private static boolean parseFlag(String flag) {

		return ParamUtil.toBoolean(flag, false);

	}

	private static int parseIntParam(String value) {

		return CommonUtil.toInt(value);
	}

	private static double parseDoubleParam(String value) {
		return CommonUtil.parseDouble(CommonUtil.cleanParam(value), 0d);
	}

	private Rectangle parseRect(String rectAsString) {
		rectAsString = CommonUtil.cleanParam(rectAsString);
		if (rectAsString != null) {
			String s1 = null;
			String s2 = null;
			String s3 = null;
			String s4 = null;
			StringTokenizer st = new StringTokenizer(rectAsString, ",");
			if (st.countTokens() == 4) {
				s1 = st.nextToken();
				s2 = st.nextToken();
				s3 = st.nextToken();
				s4 = st.nextToken();
				Rectangle returnValue = null;
				if (s1 == null || s2 == null || s3 == null || s4 == null) {
					returnValue = null;
				}
				else {
					returnValue =
					new Rectangle(
					CommonUtil.parseInt(s1, 40),
							CommonUtil.parseInt(s2, 40),
							CommonUtil.parseInt(s3, 200),
							CommonUtil.parseInt(s4, 220)
					);
				}
				return returnValue;
			}
		}
		return null;
	}

	public final void print(Graphics g) {
		try {
			if (document != null)
				document.print(g);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void stopApplet() {
		CommonUtil.logStop(logName);
		if (jiLogManager.isTrace(11) 
			|| jiLogManager.showAppletMethods 
			|| jiLogManager.showClose 
			|| jiLogManager.isTraceTime()) {
			jiLogManager.logText(logName, "jiStop1 ");
		}
		try {
			shutdownQuickstart();
			stopPending = true;
			if (jiLogManager.isTrace(11) 
				|| jiLogManager.showAppletMethods
				|| jiLogManager.showClose 
				|| jiLogManager.isTraceTime())
				jiLogManager.logText(logName, "jiStop1a ");
			if (quickStart != null) {
				quickStart.close(true);

			}

			if (document != null) {
				document.setStopping(true);
				document.setActive(false);
				document.unload(false, null, -1, false);
				if (jiLogManager.isTrace(11) 
					|| jiLogManager.showAppletMethods 
					|| jiLogManager.showClose 
					|| jiLogManager.isTraceTime())
					jiLogManager.logText(logName, "jiStop1b1 ");
				document.setStatus(0);
				if (jiLogManager.isTrace(11) 
					|| jiLogManager.showAppletMethods 
					|| jiLogManager.showClose 
					|| jiLogManager.isTraceTime())
					jiLogManager.logText(logName, "jiStop1b2 ");
				notifyAppletStopped();
				if (jiLogManager.isTrace(11) 
					|| jiLogManager.showAppletMethods 
					|| jiLogManager.showClose 
					|| jiLogManager.isTraceTime())
					jiLogManager.logText(logName, "jiStop1d ");
				
			}
		}
		catch (Exception ex) {
			if (document != null)
				document.setStopping(false);
			if (jiLogManager.isTrace(11) 
				|| jiLogManager.showAppletMethods 
				|| jiLogManager.showClose 
				|| jiLogManager.isTraceTime())
				jiLogManager.logText(logName, "jiStop2 ");
			return;
		}
		catch (Throwable t) {
			if (document != null)
				document.setStopping(false);
			if (jiLogManager.isTrace(11) 
				|| jiLogManager.showAppletMethods 
				|| jiLogManager.showClose 
				|| jiLogManager.isTraceTime())
				jiLogManager.logText(logName, "jiStop2 ");
			throw t;
		}
		if (document != null)
			document.setStopping(false);
		if (jiLogManager.isTrace(11) 
				|| jiLogManager.showAppletMethods 
				|| jiLogManager.showClose 
				|| jiLogManager.isTraceTime())
			jiLogManager.logText(logName, "jiStop2 ");
	}

}

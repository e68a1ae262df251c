/*
 * Forwards Java calls to JavaScript functions in the host browser page through a JSObject window,
 * either by evaluating a built script string or by calling a named function. On the first call a
 * probe function is installed and tried each way to choose the access mode, which is then cached
 * in a static field that all later calls share. callJs is the entry point, invokeJs builds and
 * runs the call, and buildArgString turns the arguments into a JavaScript argument list.
 */
package ji.applet.support;

import java.util.StringTokenizer;

import app.util.AppUtil;

import netscape.javascript.JSObject;

import valritor.logging.jiLogManager;

public class JsBridge {
	// -1 = not yet determined, 0 = eval, 1 = call
	private static int accessMethod = -1;

	/**
	 * Tries call (1) first, then eval (0); a mode counts as working only if the probe returns the
	 * exact string "ping". If neither works, call is used anyway. A null window leaves the field
	 * at -1, and invokeJs then returns null for that call.
	 */
	private static void detectAccessMethod(JSObject window, String logPrefix) {
		if (window == null) {
			logMessage(logPrefix, "Cannot make JS calls to host - no parent window"); //$NON-NLS-1$
			return;
		}
		if (JsBridge.accessMethod == -1) {
			logMessage(logPrefix, "Testing JS access method"); //$NON-NLS-1$
			String func = "function ping(msg){try{return msg;}catch (e){throw \"Failed\";}}";
			window.eval(func);

			int result = -1;
			try {
				// Passes old as false, so the probe calls plain ping on the window, with no _proxy
				// suffix and no log prefix added as an argument.
				Object ping = invokeJs(window, window, "ping", new String[] { "ping" }, logPrefix,
						1, false);
				if (ping instanceof String && "ping".equals(ping)) { //$NON-NLS-1$
					logMessage(logPrefix, "Call method supported"); //$NON-NLS-1$
					result = 1;
				}
			} catch (Throwable e) {
				logMessage(logPrefix, "Failure evaluating call access method: " + e.getMessage()); //$NON-NLS-1$
			}
			if (result == -1) {
				try {
					Object ping = invokeJs(window, window, "ping", new String[] { "ping" }, logPrefix,
							0, false);
					if (ping instanceof String && "ping".equals(ping)) { //$NON-NLS-1$
						logMessage(logPrefix, "Eval method supported"); //$NON-NLS-1$
						result = 0;
					}
				} catch (Throwable e) {
					logMessage(logPrefix, "Failure evaluating eval access method: " + e.getMessage()); //$NON-NLS-1$
				}
			}

			if (result == -1) {
				logMessage(logPrefix, "Cannot determine access method, defaulting to call"); //$NON-NLS-1$
				result = 1;
			}

			JsBridge.accessMethod = result;
		} else {
			logMessage(logPrefix,
					"JS access method already enumerated as: " + (JsBridge.accessMethod == 1 ? "call" : "eval")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @param window
	 *            reference to the host window.
	 * @param sourceObject
	 *            object where to look for the method.
	 * @param method
	 *            method to call, if this method is behind a member of the object, just pass
	 *            member.method.
	 * @param arguments
	 *            arguments to pass to the method. String arguments get quoted.
	 * @param logPrefix
	 *            string for log messages
	 * @return object that the method will return
	 * @throws Exception
	 *             if there is an exception
	 */
	public static Object callJs(JSObject window, Object sourceObject, String method, Object[] arguments, String logPrefix)
			throws Exception {
		// Because old is always true, any source object other than the window is reached through a
		// proxy on the window. For example, handler.onClose with the argument "x" becomes
		// handler.onClose_proxy(logPrefix, "x"), called on window.
		boolean old = true;
		detectAccessMethod(window, logPrefix);
		return invokeJs(window, sourceObject, method, arguments, logPrefix, JsBridge.accessMethod, old);
	}

	private static Object invokeJs(JSObject window, Object sourceObject, String method, Object[] arguments,
			String logPrefix, int accessMethod, boolean old) throws Exception {
		if (window == null) {
			logMessage(logPrefix, "Cannot make JS calls to host - no parent window"); //$NON-NLS-1$
			return null;
		}
		if (arguments == null) {
			arguments = new Object[0];
		}
		// This is a reference comparison, so passing the window itself skips the proxy rewrite.
		if (old && window != sourceObject) {
			method += "_proxy"; //$NON-NLS-1$
			Object[] wrkArguments = new Object[arguments.length + 1];
			wrkArguments[0] = logPrefix;
			System.arraycopy(arguments, 0, wrkArguments, 1, arguments.length);
			arguments = wrkArguments;
		}
		if (accessMethod == 0) {
			try {
				// Since callJs always passes old as true, this branch is always the one taken from
				// callJs, and the script is evaluated on the window.
				if (old || !(sourceObject instanceof JSObject)) {
					String evalScript = method + "(" + buildArgString(arguments) + ");";
					logMessage(logPrefix, "Calling (eval) " + evalScript); //$NON-NLS-1$
					Object evalResult = window.eval(evalScript);
					logMessage(logPrefix, "Result " + evalResult); //$NON-NLS-1$
					return evalResult;
				}
				String evalScript = method + "(" + buildArgString(arguments) + ");";
				logMessage(logPrefix, "Calling (eval) " + evalScript); //$NON-NLS-1$
				Object evalResult = ((JSObject) sourceObject).eval(evalScript);
				logMessage(logPrefix, "Result " + evalResult); //$NON-NLS-1$
				return evalResult;

			} catch (Exception p) {
				logMessage(logPrefix, "Unable to call: " + p.getMessage()); //$NON-NLS-1$
				// The exception is rethrown after logging, so the caller still sees the failure.
				throw p;
			}
		} else {
			try {
				// This string is only logged; call receives the raw arguments array, not this
				// quoted text.
				String callScript = method + "(" + buildArgString(arguments) + ");";
				logMessage(logPrefix, "Calling (call) " + callScript); //$NON-NLS-1$
				JSObject jsWindow = null;
				Object callResult = null;
				if (old || !(sourceObject instanceof JSObject)) {
					logMessage(logPrefix, "Source is window"); //$NON-NLS-1$
					jsWindow = window;
				} else {
					logMessage(logPrefix, "Source is custom object"); //$NON-NLS-1$
					jsWindow = (JSObject) sourceObject;
				}
				// test for dot notation, if found split it
				int dotPos = method.lastIndexOf('.');
				// A dotted name is walked member by member. For example, a.b.run calls
				// getMember("a"), then getMember("b"), and finally calls run on the result. A
				// member that is not a JSObject fails the cast and ends up in the catch below.
				if (dotPos > -1) {
					logMessage(logPrefix, "Event handler method is behind some member variables"); //$NON-NLS-1$
					String methodName = method.substring(dotPos + 1);
					method = method.substring(0, dotPos);
					StringTokenizer objectNames = new StringTokenizer(method, "."); //$NON-NLS-1$
					while (objectNames.hasMoreTokens()) {
						String objectName = objectNames.nextToken();
						if (AppUtil.isEmpty(objectName)) {
							logMessage(logPrefix, "Empty member " + objectName); //$NON-NLS-1$
							continue;
						}
						logMessage(logPrefix, "Traversing member " + objectName); //$NON-NLS-1$
						jsWindow = (JSObject) jsWindow.getMember(objectName);
					}
					method = methodName;
				}
				logMessage(logPrefix, "Calling method " + method); //$NON-NLS-1$
				callResult = jsWindow.call(method, arguments);
				logMessage(logPrefix, "Result " + callResult); //$NON-NLS-1$
				return callResult;
			} catch (Exception p) {
				logMessage(logPrefix, "Unable to call: " + p.getMessage()); //$NON-NLS-1$
				throw p;
			}
		}
	}

	/**
	 * Writes "" back into the passed array in place of each null. Strings are quoted with their
	 * inner double quotes backslash-escaped, and other values use their string form. For example,
	 * {a"b, 3, null} becomes "a\"b",3,"".
	 */
	static String buildArgString(Object[] ask) {
		String args = ""; //$NON-NLS-1$
		if (ask != null) {
			for (int i = 0; i < ask.length; i++) {
				if (ask[i] == null) {
					ask[i] = ""; //$NON-NLS-1$
				}
				if (ask[i] instanceof String) {
					args += "\"" + AppUtil.replaceAll(((String) ask[i]), "\"", "\\\"") + "\"";
				} else {
					args += ask[i];
				}
				if (i < ask.length - 1) {
					args += ","; //$NON-NLS-1$
				}
			}
		}
		return args;
	}

	public static void logMessage(String logName, String msg) {
		// Nothing is logged unless the shutdown-dialog or JavaScript trace flag is on.
		if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG) || jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, msg);
		}
	}

}

package valritor.util;

import valritor.logging.jiTraceParameterProvider;

/**
 * The parameter source the viewer's settings are read from (the applet, or a table standing in
 * for it). It is the same lookup as jiTraceParameterProvider.
 */
public interface ScriptStateListener extends jiTraceParameterProvider {
}

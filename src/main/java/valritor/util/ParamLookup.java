package valritor.util;

import valritor.logging.jiTraceParameterProvider;

/**
 * The installer applet's parameters, as the installer runtime reads them.
 */
public interface ParamLookup extends jiTraceParameterProvider {
}

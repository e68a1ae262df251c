package valritor.logging;

/**
 * Supplies the trace parameters read by jiLogManager.initTrace (an applet's parameters).
 */
public interface jiTraceParameterProvider {
    public String getParameterWithDefault(String name, String defaultValue);
}

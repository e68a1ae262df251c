package app.util;

import app.document.DocumentConfig;

/**
 * Sets the debug and test flags of an instance from the start's debug= argument.
 */
public class TraceSettings
{
    public static void set(DocumentConfig.BooleanOption flag, boolean value, String instance)
    {
        DocumentSettings.setBooleanSetting(flag, value, instance);
    }
}

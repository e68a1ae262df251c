package app.util;

import app.document.DocumentConfig;

/**
 * The features a licence grants (suppressing the trial notice, extensions, extra options). They
 * are read from the licence data; with none installed no feature is granted.
 */
public class FeatureCheck
{
    public static boolean isEnabled(DocumentConfig.BooleanOption feature, String key)
    {
        return false;
    }

    public static boolean isAllowed(DocumentConfig.BooleanOption feature, String key)
    {
        return false;
    }

    public static boolean isFeatureOn(DocumentConfig.BooleanOption feature, String key)
    {
        return false;
    }

    public static boolean check(DocumentConfig.BooleanOption feature, String key)
    {
        return false;
    }

    public static int getValue(DocumentConfig.IntOption feature, String key)
    {
        return 0;
    }

    public static String getText(DocumentConfig.StringOption feature, String key)
    {
        return null;
    }
}

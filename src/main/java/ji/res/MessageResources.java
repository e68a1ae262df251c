package ji.res;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Looks up the viewer's messages by number in the current message bundle. A message the page
 * overrides (resource override parameters) answers the page's text. A message whose text the
 * bundle does not hold answers "#" and its number, followed by its arguments.
 */
public class MessageResources
{
    private static MessageBundle bundle = null;
    private static final Hashtable overrides = new Hashtable();
    private static final Hashtable locales = new Hashtable();
    private static boolean overrideEnabled = false;

    private static String companyName = null;
    private static String productName = null;
    private static String productUrl = null;
    private static String supportEmail = null;

    public static void setBundle(MessageBundle b)
    {
        bundle = b;
    }

    /*********************************************************************************/
    /*                       Lookup                                                  */
    /*********************************************************************************/

    private static String text(int id, MessageBundle from)
    {
        String text = (String) overrides.get(Integer.toString(id));
        if (text == null && from != null)
        {
            text = from.getMessage(id);
        }
        return text;
    }

    private static String lookup(int id, MessageBundle from, Object[] args)
    {
        String text = text(id, from);
        if (text == null)
        {
            StringBuffer sb = new StringBuffer("#").append(id);
            if (args != null && args.length > 0)
            {
                sb.append(':');
                for (int i = 0; i < args.length; i++)
                {
                    sb.append(' ').append(args[i]);
                }
            }
            return sb.toString();
        }
        return fill(text, args);
    }

    /** Puts the arguments in the places {0}, {1}, ... of the text. */
    private static String fill(String text, Object[] args)
    {
        if (args == null)
        {
            return text;
        }
        for (int i = 0; i < args.length; i++)
        {
            String place = "{" + i + "}";
            int at = 0;
            while ((at = text.indexOf(place, at)) > -1)
            {
                String value = String.valueOf(args[i]);
                text = text.substring(0, at) + value + text.substring(at + place.length());
                at += value.length();
            }
        }
        return text;
    }

    private static Object[] box(int[] args)
    {
        if (args == null)
        {
            return null;
        }
        Object[] boxed = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
            boxed[i] = Integer.valueOf(args[i]);
        }
        return boxed;
    }

    /** The messages joined by spaces. */
    public static String getString(int[] ids, String instance)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ids.length; i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            sb.append(getMessage(ids[i], instance));
        }
        return sb.toString();
    }

    public static String getMessage(int id, String instance)
    {
        return lookup(id, bundle, null);
    }

    public static String getMessage(int id, String instance, Object[] args)
    {
        return lookup(id, bundle, args);
    }

    public static String getMessage(int id, int[] args, String instance)
    {
        return lookup(id, bundle, box(args));
    }

    public static String getBundleMessage(int id, String instance, MessageBundle from)
    {
        return lookup(id, from, null);
    }

    /** A message named by text: the page's override for the name; null when there is none. */
    public static String getMessage(String name, String instance)
    {
        return (name == null) ? null : (String) overrides.get(name);
    }

    /** Fills the places of a text with the arguments. */
    public static String format(String text, Object[] args)
    {
        return (text == null) ? null : fill(text, args);
    }

    /**
     * A message with its arguments, which are themselves looked up as message names when
     * translateArgs is set.
     */
    public static String formatMessage(int id, String[] args, boolean translateArgs, String locale, String instance)
    {
        Object[] values = args;
        if (args != null && translateArgs)
        {
            values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
            {
                String text = getMessage(args[i], instance);
                values[i] = (text == null) ? args[i] : text;
            }
        }
        return lookup(id, bundle, values);
    }

    public static String formatIntegerMessage(int id, int[] args, String locale, String instance)
    {
        return lookup(id, bundle, box(args));
    }

    public static String getMessageForLanguage(int id, String language, String instance)
    {
        return lookup(id, bundle, null);
    }

    public static String getMessageForLanguage(int id, String[] args, String language, String instance)
    {
        return lookup(id, bundle, args);
    }

    public static String getMessageForLanguage(int id, int[] args, String language, String instance)
    {
        return lookup(id, bundle, box(args));
    }

    /*********************************************************************************/
    /*                       Overrides and branding                                  */
    /*********************************************************************************/

    public static void enableOverride(boolean enable)
    {
        overrideEnabled = enable;
    }

    /** Sets the page's text for a message (its number, or a name). */
    public static void setMessage(String key, String text)
    {
        if (key != null && text != null)
        {
            overrides.put(key, text);
        }
    }

    public static void setCompanyName(String name)
    {
        companyName = name;
    }

    public static void setProductName(String name)
    {
        productName = name;
    }

    public static void setProductUrl(String url)
    {
        productUrl = url;
    }

    public static void setSupportEmail(String email)
    {
        supportEmail = email;
    }

    /** The product name a partner brands the viewer with, when branding is on. */
    public static String getProductTitle()
    {
        return overrideEnabled ? productName : null;
    }

    public static String getSubtitle()
    {
        return overrideEnabled ? companyName : null;
    }

    public static String getFooter()
    {
        if (!overrideEnabled || (productUrl == null && supportEmail == null))
        {
            return null;
        }
        return (productUrl == null ? "" : productUrl) + (supportEmail == null ? "" : " " + supportEmail);
    }

    /*********************************************************************************/
    /*                       Locale                                                  */
    /*********************************************************************************/

    public static void setLocale(String locale, String instance)
    {
        if (locale != null)
        {
            locales.put(instance == null ? "" : instance, normalizeLocale(locale));
        }
    }

    private static String localeOf(String instance)
    {
        String locale = (String) locales.get(instance == null ? "" : instance);
        return (locale == null) ? normalizeLocale(Locale.getDefault().toString()) : locale;
    }

    /** The name of the instance's message file, without its ending. */
    public static String getBaseName(String instance)
    {
        return getViewerLanguage(instance);
    }

    public static String getViewerLanguage(String instance)
    {
        String locale = localeOf(instance);
        int sep = locale.indexOf('_');
        return (sep > -1) ? locale.substring(0, sep) : locale;
    }

    public static boolean isRightToLeft(String instance)
    {
        return LanguageDirection.isRightToLeft(getViewerLanguage(instance));
    }

    /** "EN-us" becomes "en_US". */
    public static String normalizeLocale(String locale)
    {
        if (locale == null)
        {
            return null;
        }
        String l = locale.trim().replace('-', '_');
        int sep = l.indexOf('_');
        if (sep < 0)
        {
            return l.toLowerCase();
        }
        return l.substring(0, sep).toLowerCase() + "_" + l.substring(sep + 1).toUpperCase();
    }

    /** The locale of the instance's messages. */
    public static String getLocale(String instance)
    {
        return localeOf(instance);
    }

    /** The heading of the instance's message file, its locale. */
    public static String getHeader(String instance)
    {
        return getLocaleInfo(localeOf(instance), true);
    }

    /** The number of messages the instance's page overrides. */
    public static int getCount(String instance)
    {
        return overrides.size();
    }

    public static String getDescription(String instance)
    {
        return (bundle instanceof LanguageBundle) ? ((LanguageBundle) bundle).getName() : null;
    }

    /** The build label of the message file, if it names one. */
    public static String getBuildLabel(String instance)
    {
        return "";
    }

    /** The title of a page: the page's override for its address, else the address. */
    public static String getTitle(String url)
    {
        String text = getMessage(url, null);
        return (text == null) ? url : text;
    }

    public static boolean isEmptyValue(String value)
    {
        return (value == null) || (value.trim().length() == 0);
    }

    /** The name of the locale in the locale's own language. */
    public static String getLocaleInfo(String locale, boolean full)
    {
        String l = normalizeLocale(locale == null ? Locale.getDefault().toString() : locale);
        String[] parts = l.split("_");
        Locale loc = (parts.length > 1) ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        return full ? loc.getDisplayName(loc) + " (" + l + ")" : loc.getDisplayName(loc);
    }

    public static String getLocaleNote(String locale, boolean full)
    {
        return "";
    }

    public static void release(String instance)
    {
        locales.remove(instance == null ? "" : instance);
    }

    public static void clear()
    {
        locales.clear();
        overrides.clear();
    }
}

package ji.res;

/**
 * The application's name as the windows and dialogs show it: the partner's product name when
 * branding is on, otherwise the plain default title.
 */
public class AppResources
{
    static final String DEFAULT_TITLE = "Document Viewer";

    public static String getTitle(String instance)
    {
        String title = MessageResources.getProductTitle();
        return (title == null || title.length() == 0) ? DEFAULT_TITLE : title;
    }

    /** The application name in the locale given. */
    public static String getString(String locale)
    {
        return getTitle(null);
    }
}

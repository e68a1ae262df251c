package ji.res;

/**
 * The writing direction of languages.
 */
public class LanguageDirection
{
    private static final String[] RIGHT_TO_LEFT = {"ar", "he", "iw", "fa", "ur", "yi", "ji"};

    /** True for a language (or locale such as "he_IL") written from right to left. */
    public static boolean isRightToLeft(String language)
    {
        if (language == null)
        {
            return false;
        }
        String lang = language.toLowerCase();
        int sep = lang.indexOf('_') > -1 ? lang.indexOf('_') : lang.indexOf('-');
        if (sep > -1)
        {
            lang = lang.substring(0, sep);
        }
        for (int i = 0; i < RIGHT_TO_LEFT.length; i++)
        {
            if (RIGHT_TO_LEFT[i].equals(lang))
            {
                return true;
            }
        }
        return false;
    }
}

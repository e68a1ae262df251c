package ji.filter.search;

/**
 * A text search over a document: the text searched for, or its terms when several are searched
 * at once.
 */
public class SearchResult
{
    private final String text;
    private final String[] terms;
    private final boolean caseSensitive;
    private final boolean wholeWord;

    public SearchResult(String text)
    {
        this(text, null);
    }

    public SearchResult(String text, String[] terms)
    {
        this(text, terms, false, false);
    }

    public SearchResult(String text, String[] terms, boolean caseSensitive, boolean wholeWord)
    {
        this.text = text;
        this.terms = terms;
        this.caseSensitive = caseSensitive;
        this.wholeWord = wholeWord;
    }

    public String getText()
    {
        return text;
    }

    public String[] getTerms()
    {
        return (terms != null) ? terms : new String[] {text};
    }

    public boolean isMultiTerm()
    {
        return terms != null && terms.length > 1;
    }

    /** The search field ignores case and finds parts of words; a script's find may ask otherwise. */
    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    public boolean isWholeWord()
    {
        return wholeWord;
    }
}

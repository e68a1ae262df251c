package ji.filter.search;

/**
 * A text search over a document: the text searched for, or its terms when several are searched
 * at once.
 */
public class SearchResult
{
    private final String text;
    private final String[] terms;

    public SearchResult(String text)
    {
        this(text, null);
    }

    public SearchResult(String text, String[] terms)
    {
        this.text = text;
        this.terms = terms;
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
}

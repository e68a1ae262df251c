/*
 * Configures OfficeFileFilter for Word 97-2003 files with office type 3, one content type and
 * DocRenderer.
 */
package ji.filter.office;

/**
 * The filter of Word 97-2003 documents (.doc).
 */
public class DocFilter extends OfficeFileFilter
{
   public DocFilter( String sourceName )
   {
      super( sourceName, 3, "[MSWord] ", "doc",
             new String[] { "application/msword" },
             "com.renririx.ooxml.filters.office2003.wordMappers.DocRenderer", "Word renderer" );
   }
}

/*
 * Configures OfficeFileFilter for .docx files with office type 2, two accepted content-type
 * spellings, the first of which getMimeType reports, and WordRenderer.
 */
package ji.filter.office;

/**
 * The filter of Word 2007 documents (.docx).
 */
public class DocxFilter extends OfficeFileFilter
{
   public DocxFilter( String sourceName )
   {
      super( sourceName, 2, "[MSWord] ", "docx",
             new String[] { "application/vnd.openxmlformats-officedocuments.wordprocessingml.document",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
             "com.renririx.ooxml.wml.WordRenderer", "Word renderer" );
   }
}

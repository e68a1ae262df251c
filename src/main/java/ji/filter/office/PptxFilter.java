/*
 * Configures OfficeFileFilter for .pptx files with office type 4 and two content types. The
 * renderer class is the same as PptFilter's.
 */
package ji.filter.office;

/**
 * The filter of PowerPoint 2007 presentations (.pptx).
 */
public class PptxFilter extends OfficeFileFilter
{
   public PptxFilter( String sourceName )
   {
      super( sourceName, 4, "[MSPowerPoint] ", "pptx",
             new String[] { "application/vnd.openxmlformats-officedocuments.presentationml.presentation",
                            "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
             "com.renririx.ooxml.pml.PresentationRenderer", "Presentation renderer" );
   }
}

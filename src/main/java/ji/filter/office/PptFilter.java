/*
 * Configures OfficeFileFilter for .ppt files with office type 5, one content type and
 * PresentationRenderer.
 */
package ji.filter.office;

/**
 * The filter of PowerPoint 97-2003 presentations (.ppt).
 */
public class PptFilter extends OfficeFileFilter
{
   public PptFilter( String sourceName )
   {
      super( sourceName, 5, "[MSPowerPoint] ", "ppt",
             new String[] { "application/vnd.ms-powerpoint" },
             "com.renririx.ooxml.pml.PresentationRenderer", "Presentation renderer" );
   }
}

package ji.filter.office;

import app.document.DocumentPanel;
import app.io.DocumentSource;
import html.filter.ImageConverter;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * The filter of Word 2007 documents (.docx).
 */
public class DocxFilter extends OfficeFilter
{
   public DocxFilter( String sourceName )
   {
      this.sourceName = sourceName;
      initSettings( sourceName );
   }

   public String getLogPrefix()
   {
      return "[MSWord] ";
   }

   public boolean acceptsExtension( String ext )
   {
      return ext != null && ext.toLowerCase().endsWith( "docx" );
   }

   public boolean acceptsMimeType( String mimeType )
   {
      return "application/vnd.openxmlformats-officedocuments.wordprocessingml.document".equals( mimeType )
             || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals( mimeType );
   }

   public String getMimeType( String ext )
   {
      return "application/vnd.openxmlformats-officedocuments.wordprocessingml.document";
   }

   /**
    * Accepts a Word 2007 package (1), or 4 when the path is restricted; 0 for other streams and 6
    * when the stream can not be read.
    */
   public int openDocument( DocumentSource ds,
                            String name,
                            String ext,
                            DocumentPanel doc,
                            boolean readOnly,
                            String password,
                            String accessFlag,
                            ActivationListener l,
                            boolean warn )
   {
      try
      {
         if ( detectStreamType( ds, doc ) != 2 )
         {
            return 0;
         }
         return isProtected( doc ) ? 4 : 1;
      }
      catch ( Exception e )
      {
         jiLogManager.handleException( sourceName, e );
         return 6;
      }
   }

   protected OfficeDocument createDecoder( ImageConverter decoderOptions, DocumentPanel doc ) throws Exception
   {
      return new DocxDocument( sourceName, doc, this, decoderOptions );
   }

   protected int getOfficeType()
   {
      return 2;
   }
}

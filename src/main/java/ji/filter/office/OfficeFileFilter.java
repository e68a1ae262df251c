/*
 * Holds the format settings each subclass passes in and uses them both to accept files and to
 * build a decoder. openDocument compares the type that detectStreamType finds with officeType,
 * then checks isProtected. acceptsExtension and acceptsMimeType test names against the extension
 * and the content-type list. createDecoder returns an OfficeDocument whose renderer is an
 * OfficeRenderer built from rendererClass and rendererName and whose log prefix is this filter's.
 */
package ji.filter.office;

import com.renririx.util.api.StatusListener;

import app.document.DocumentPanel;
import app.io.DocumentSource;
import html.filter.ImageConverter;
import ji.logging.jiLogger;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * The filters of Word and PowerPoint files (DocFilter, DocxFilter, PptFilter, PptxFilter): each
 * names its office type, log prefix, extension, content types and the renderer of its pages.
 */
public abstract class OfficeFileFilter extends OfficeFilter
{
   private final int officeType;
   private final String logPrefix;
   private final String extension;
   private final String[] mimeTypes;
   private final String rendererClass;
   private final String rendererName;

   protected OfficeFileFilter( String sourceName, int officeType, String logPrefix, String extension,
                               String[] mimeTypes, String rendererClass, String rendererName )
   {
      this.sourceName = sourceName;
      this.officeType = officeType;
      this.logPrefix = logPrefix;
      this.extension = extension;
      this.mimeTypes = mimeTypes;
      this.rendererClass = rendererClass;
      this.rendererName = rendererName;
      // initSettings runs last, after every field of this class is set.
      initSettings( sourceName );
   }

   public String getLogPrefix()
   {
      return logPrefix;
   }

   public boolean acceptsExtension( String ext )
   {
      // Matches by suffix after lower-casing: "DOCX" passes for extension "docx", while "docx"
      // fails for "doc" because it does not end in those letters. A null ext is rejected.
      return ext != null && ext.toLowerCase().endsWith( extension );
   }

   public boolean acceptsMimeType( String mimeType )
   {
      for ( int i = 0; i < mimeTypes.length; i++ )
      {
         // Exact, case-sensitive comparison; a null mimeType matches no entry.
         if ( mimeTypes[i].equals( mimeType ) )
         {
            return true;
         }
      }
      return false;
   }

   public String getMimeType( String ext )
   {
      // The argument is ignored and the first listed content type is returned, so mimeTypes must
      // hold at least one entry.
      return mimeTypes[0];
   }

   /**
    * Accepts a stream of this filter's office type (1), or 4 when the path is restricted; 0 for
    * other streams and 6 when the stream can not be read.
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
         if ( detectStreamType( ds, doc ) != officeType )
         {
            return 0;
         }
         return isProtected( doc ) ? 4 : 1;
      }
      catch ( Exception e )
      {
         // Any exception from detection or from isProtected is logged under sourceName and
         // reported as the unreadable result.
         jiLogManager.handleException( sourceName, e );
         return 6;
      }
   }

   protected OfficeDocument createDecoder( ImageConverter decoderOptions, DocumentPanel doc ) throws Exception
   {
      // The anonymous subclass ties the decoder's log prefix and renderer to this filter's
      // settings. Its renderer is built in createRenderer from pageSource, pageSet and fontFinder,
      // which the decoder supplies.
      return new OfficeDocument( sourceName, doc, this, decoderOptions )
      {
         protected String logPrefix()
         {
            return logPrefix;
         }

         protected void createRenderer( jiLogger logger, StatusListener listener ) throws Exception
         {
            this.renderer = new OfficeRenderer( rendererClass, rendererName, sourceName,
                                                pageSource, pageSet, logger, logPrefix(), listener, fontFinder );
         }
      };
   }

   protected int getOfficeType()
   {
      return officeType;
   }
}

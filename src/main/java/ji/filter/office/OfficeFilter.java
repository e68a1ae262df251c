/*
 * Adapts an Office document decoder to the viewer's filter interfaces. decodeImage detects the
 * stream type, installs the Office library, builds or reuses an OfficeDocument through the
 * subclass's createDecoder, and renders a page header whose format fields come from the detected
 * type. The decoder field is the shared state: prepareDecode and the font, page-count, abort,
 * conversion and search methods all work through it. releaseResources drops it, so the next decode
 * builds a fresh one. When the decoder reports itself truncated at the page in fc.decoderType,
 * both decodeImage and prepareDecode go straight to the fallback methods.
 */
package ji.filter.office;

import com.renririx.io.api.StreamDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import app.annotate.Annotation;
import app.annotate.AnnotationList;
import app.awt.ElementIterator;
import app.decode.ImageDecoder;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import html.filter.AnnotatedFilter;
import html.filter.AnnotationMatcher;
import html.filter.BaseFilter;
import html.filter.ConfigurableFilter;
import html.filter.ConvertibleFilter;
import html.filter.DecoderFilter;
import html.filter.FilterContext;
import html.filter.FilterFactory;
import html.filter.ImageConverter;
import html.filter.ImageFilter;
import html.filter.VersionedFilter;
import app.image.PageImage;
import app.io.DelegatingOutputStream;
import app.util.DocumentSettings;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import app.io.ModuleException;
import app.io.StreamUtil;
import ji.filter.search.SearchAware;
import ji.filter.search.SearchHost;
import ji.filter.search.SearchResult;
import ji.res.MessageResources;
import ji.res.ResourceUtil;
import app.util.AppUtil;
import app.util.CacheCleaner;
import app.util.Config;
import app.util.Platform;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/**
 * Concrete subclasses supply the extension and MIME checks, openDocument, the log prefix, the
 * Office type and createDecoder; rendering, conversion, settings and search behaviour are shared
 * here.
 */
public abstract class OfficeFilter extends BaseFilter implements DecoderFilter,
       VersionedFilter, ConvertibleFilter, AnnotatedFilter, ConfigurableFilter, SearchAware
{
   /**
    * Shared by every instance; while it is set, decodeImage returns null at once, and also returns
    * null after an install error instead of retrying.
    */
   protected static boolean dtdLoaded = false;

   /**
    * Shared by every instance; it is set once fetchLibrary reports a status, and its negation is
    * passed to fetchLibrary on each later install.
    */
   protected static boolean libraryInstalled = false;

   /**
    * Built or reused by decodeImage, and set to null when an attempt needs a rebuild or when
    * releaseResources runs; the font properties, page flags, getState and getDecoderType
    * dereference it without a null check.
    */
   protected OfficeDocument decoder = null;

   /**
    * Built lazily by saveAsPdf around the decoder's renderer, and dropped together with the
    * decoder in releaseResources.
    */
   protected PdfConverter pdfConverter = null;

   private StreamDetector streamDetector = null;

   /**
    * -1 means not yet detected; once set, the value is kept for the life of this instance.
    */
   private int streamType = -1;

   /**
    * Stays null until initSettings succeeds.
    */
   protected DocumentSettings settings = null;

   /**
    * Filled by isProtected and returned by getErrorMessage.
    */
   protected String statusMessage;

   @Override
   public String describe()
   {
      return "Office Filter " + getVersion();
   }

   @Override
   public String getVersion()
   {
      return "v1";
   }

   @Override
   public int getApiLevel()
   {
      return 1;
   }

   public abstract String getLogPrefix();

   /**
    * Returns null without decoding when the shared flag is set or when the stream is detected as
    * type 1. Otherwise it makes up to two attempts to install the library, obtain a decoder and
    * render a header. The truncation fallback check runs both before and after the loop.
    */
   @Override
   public PageImage decodeImage( FilterContext fc ) throws Exception
   {
      if ( dtdLoaded )
      {
         return null;
      }

      // A second attempt runs only after a missing class, an install error, or an exception for
      // which the library still needs installing.
      int tries = 2;

      PageImage header = null;
      int brandFlag = 0;
      int testFlag = 0;
      // Cleared so that an abort left from an earlier download does not stop the loop before its
      // first pass; installLibrary sets the flag again when the user aborts, which ends the loop.
      AppUtil.setDebugFlag( false );

      String name = fc.name;
      logMessage( "PRO: Office Filter..." );
      if ( hasDecoder() && fc.decoderType == getDecoderType() )
      {
         return decodeFallback( fc );
      }

      // The result is cached per instance, so later calls return the type detected for the first
      // source.
      int fileType = detectStreamType( fc.source, fc.document );
      if ( fileType == 1 )
      {
         logMessage( "PRO: Not a valid Office file." );
         return null;
      }

      // up to two attempts; a failed attempt may rebuild the decoder
      while ( tries > 0 && !AppUtil.isDebugFlag() )
      {
         tries--;

         try
         {
            String errorMsg;
            try
            {
               errorMsg = installLibrary( fc.document, fc.listener, name );

               // Any non-blank status, including "Aborted", skips the rest of this attempt;
               // continue still runs both finally blocks, so the listener event fires and tries
               // has already been counted down.
               if ( !AppUtil.isBlank( errorMsg ) )
               {
                  if ( dtdLoaded )
                  {
                     return null;
                  }
                  else
                  {
                     continue;
                  }
               }
            }
            finally
            {
               // The activation event is sent whether installLibrary succeeded, returned an error
               // or threw.
               if ( fc.listener != null )
               {
                  fc.listener.onActivate( new Event( fc.listener,
                                                     1,
                                                     "" ) );
               }
            }

            // getDecoder reuses the current decoder unless an earlier failed attempt or
            // releaseResources cleared it, in which case the subclass builds a new one.
            decoder = getDecoder( fc.fileName, fc.fileExt, fc.listener, fc.name, fc.document );

            // The resolution comes from the embedded settings when they exist, else 200.
            header = decoder.renderPage( fc, fileType, getResolution() );
            if ( header != null )
            {
               // Types 2 to 7 set a Word, PowerPoint or Excel name, extension and MIME type; for
               // example, type 3 gives "doc" and "application/msword". Any other type keeps the
               // header's extension and MIME type and takes a resource message as its name.
               if ( fileType == 2 )
               {
                  header.formatName = "Microsoft Word 2007";
                  header.formatExtension = "docx";
                  header.mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
               }
               else if ( fileType == 3 )
               {
                  header.formatName = "Microsoft Word 1997-2003";
                  header.formatExtension = "doc";
                  header.mimeType = "application/msword";
               }
               else if ( fileType == 5 )
               {
                  header.formatName = "Microsoft PowerPoint 1997-2003";
                  header.formatExtension = "ppt";
                  header.mimeType = "application/vnd.ms-powerpoint";
               }
               else if ( fileType == 4 )
               {
                  header.formatName = "Microsoft PowerPoint 2007";
                  header.formatExtension = "pptx";
                  header.mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
               }
               else if ( fileType == 7 )
               {
                  header.formatName = "Microsoft Excel 1997-2003";
                  header.formatExtension = "xls";
                  header.mimeType = "application/vnd.ms-excel";
               }
               else if ( fileType == 6 )
               {
                  header.formatName = "Microsoft Excel 2007";
                  header.formatExtension = "xlsx";
                  header.mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
               }
               else
               {
                  header.formatName = MessageResources.getMessage( 1463,
                                                                   sourceName );
                  logMessage( "Invalid file type for Office Filter" );
               }
               // Ends the loop after this successful render.
               tries = 0;
               logMessage( "Detected format: " + header.formatName );
            }
            else
            {
               logMessage( "******** No image header returned" );
               tries = 0;
               // A null header ends decoding without a second attempt.
               return null;
            }
         }
         catch ( NoClassDefFoundError e )
         {
            // A missing class uses up only this attempt; the loop goes on while tries remain.
            brandFlag = 1;
            testFlag = 1;
            e.printStackTrace();
            logMessage( "******** No Office class!..." );
         }
         catch ( ModuleException e )
         {
            // A ModuleException leaves the method as it is, rather than counting as a failed
            // attempt.
            throw e;
         }
         catch ( Exception e )
         {
            jiLogManager.handleException( sourceName, e );
            // If the library still needs installing, the decoder is dropped so the next pass
            // installs it and builds a new decoder; otherwise no further attempt is made.
            if ( ResourceUtil.needsInstall( sourceName,
                                            AppUtil.isTrace(),
                                            Config.getConfigFlag( sourceName ) ) )
            {
               testFlag = 1;
               decoder = null;
               logMessage( "******** Rebuilding Office decoder..." );
            }
            else
            {
               tries = 0;
            }
         }
         finally
         {
            // Only logs; a zero-sized header is still returned.
            if ( header != null )
            {
               if ( header.getHeight() == 0 && header.getWidth() == 0 )
               {
                  logMessage( "*** Header height and width are zero" );
               }
            }
            logMessage( "PRO: Office loaded temp version header." );
         }
      }

      // Checked again after the loop, where a decoder may now exist: when it reports truncation at
      // fc.decoderType, the fallback render replaces header.
      if ( hasDecoder() && fc.decoderType == getDecoderType() )
      {
         header = decodeFallback( fc );
      }

      return header;
   }

   /**
    * Writes only when jiLogManager reports trace for 30 or 34, with the subclass's prefix in front
    * of the text.
    */
   protected void logMessage( final String error )
   {
      if ( jiLogManager.isTrace( 30 ) || jiLogManager.isTrace( 34 ) )
      {
         jiLogManager.logText( sourceName, (getLogPrefix() + error) );
      }
   }

   /**
    * No page sizes are read ahead of decoding.
    */
   @Override
   public int[] readPageSizes( DocumentSource ds, PageImage header, String name )
      throws Exception
   {
      return null;
   }

   /**
    * A truncated decoder at the requested page goes to prepareFallback; otherwise an existing
    * decoder gets fillDib, and nothing happens when no decoder exists yet.
    */
   @Override
   public void prepareDecode( FilterContext fc ) throws Exception
   {
      String fileName = fc.fileName;
      String fileExt = fc.fileExt;
      if ( hasDecoder() && fc.decoderType == getDecoderType() )
      {
         prepareFallback( fc );
      }
      else
      {
         if ( fc.parent != null )
         {
            fileExt = fc.parent.fileExt;
            String decodeName = fc.parent.decoderType;
         }

         if ( decoder != null )
         {
            decoder.fillDib( fc );
         }
      }
   }

   @Override
    public boolean isSupportsRegions()
   {
      return true;
   }

   /**
    * Sets the decoder's abort state to true, but only for a header with a non-blank source name;
    * isDecodeFinished then reports it through isAborted. Exceptions are printed, not thrown.
    */
   @Override
    public void finishDecode( final PageImage header )
   {
      try
      {
         if ( (header != null) && !AppUtil.isBlank( header.sourceName ) )
         {
            if ( decoder != null )
            {
               decoder.setAbortState( true );
            }
         }
      }
      catch ( Exception ex2 )
      {
         ex2.printStackTrace();
      }
   }

   /**
    * For an image with a non-blank source name, sets the abort state back to false, which is the
    * reverse of finishDecode.
    */
   @Override
    public void abortDecode( final PageImage img, final String name )
   {
      try
      {
         if ( (img != null) && !AppUtil.isBlank( img.sourceName ) )
         {
            if ( decoder != null )
            {
               decoder.setAbortState( false );
            }
         }
      }
      catch ( Exception ex2 )
      {
         ex2.printStackTrace();
      }
   }

   /**
    * With no decoder, false is returned.
    */
   @Override
    public boolean isDecodeFinished( PageImage header, String name )
   {
      if ( decoder != null )
      {
         return decoder.isAborted();
      }
      else
      {
         return false;
      }
   }

   @Override
    public abstract boolean acceptsExtension( String ext );

   @Override
    public abstract boolean acceptsMimeType( String mimeType );

   @Override
    public abstract String getMimeType( String ext );

   @Override
    public String getTypeName()
   {
      return "Office";
   }

   /**
    * doc must not be null, because its document data is read first; a page's source name overrides
    * that data. For a filter that is not an ImageFilter, the decoder is closed and released, and
    * both it and the PDF converter are dropped, so the next decodeImage builds a new decoder and
    * the next PDF save a new converter.
    */
   @Override
    public void releaseResources( PageImage page, DocumentPanel doc )
   {
      Object sourceName = doc.getDocumentData();
      if ( page != null )
      {
         sourceName = page.sourceName;
      }

      if ( sourceName != null
           && !AppUtil.isBlank( sourceName.toString() )
           && (decoder != null) )
      {
         if ( !(this instanceof ImageFilter) )
         {
            decoder.closeDocument( page );
            decoder.releaseResources();
            decoder = null;
            pdfConverter = null;
         }
      }
   }

   /**
    * Returns null when the library is ready, or a status string that decodeImage treats as an
    * error. When ResourceUtil says an install is needed, the library is downloaded first; a user
    * abort during the download, seen as the debug flag being set, returns "Aborted" without
    * fetching.
    */
   protected String installLibrary( DocumentPanel doc, ActivationListener listener, String name )
      throws Exception
   {
      String status;
      if ( ResourceUtil.needsInstall( name,
                                      AppUtil.isTrace(),
                                      Config.getConfigFlag( name ) ) )
      {
         logMessage( "About to install MS Office Library." );

         CacheCleaner.downloadLibrary( false, doc, name, listener );

         if ( AppUtil.isDebugFlag() )
         {
            logMessage( "User aborted download" );
            return "Aborted";
         }
      }

      status = ResourceUtil.fetchLibrary( "galranix5.office.jiv2",
                                          CacheCleaner.getCacheDir(),
                                          AppUtil.isTrace(),
                                          AppUtil.isLibraryOverride(),
                                          doc.isLibraryAllowed(),
                                          !libraryInstalled,
                                          name,
                                          MessageResources.getMessage( 1721,
                                                                       name ) );
      // Any non-null status is logged and also marks the library installed for all instances.
      if ( status != null )
      {
         jiLogManager.logText( name, status );
         libraryInstalled = true;
         return status;
      }
      return null;
   }

   @Override
    public abstract int openDocument( DocumentSource ds,
                                      String name,
                                      String ext,
                                      DocumentPanel doc,
                                      boolean readOnly,
                                      String password,
                                      String accessFlag,
                                      ActivationListener l,
                                      boolean warn );

   /**
    * Returns true when the resource name is a restricted path, and then fills statusMessage so
    * getErrorMessage can report it.
    */
   protected boolean isProtected( DocumentPanel doc )
   {
      boolean returnVal = Platform.isRestrictedPath( doc.getResourceName() );
      if ( returnVal )
      {
         statusMessage = MessageResources.getMessage( 1781, doc == null ? "" : doc.getResourceName() );
      }
      return returnVal;
   }

   @Override
    public String getErrorMessage()
   {
      return statusMessage;
   }

   /**
    * The detector and the type are both created lazily, so the stream is read only on the first
    * call.
    */
   protected int detectStreamType( DocumentSource source,
                                   DocumentPanel doc )
      throws Exception
   {
      if ( streamDetector == null )
      {
         streamDetector = new StreamDetector();
      }

      // the detected type is computed once and cached
      if ( streamType == -1 )
      {
         FileStreamAdapter fsa = new FileStreamAdapter( source );

         streamType = streamDetector.getStreamType( fsa );
      }

      return streamType;
   }

   /**
    * The page the document was cut off at: it is shown as far as it was laid out, by the same
    * decoder, with no further install or rebuild attempt.
    */
   protected PageImage decodeFallback( FilterContext fc ) throws Exception
   {
      // detectStreamType returns its cached type here, so the source is not read again.
      return decoder.renderPage( fc, detectStreamType( fc.source, fc.document ), getResolution() );
   }

   protected void prepareFallback( FilterContext fc ) throws Exception
   {
      decoder.fillDib( fc );
   }

   /**
    * Does not store the result; decodeImage assigns it to decoder. A new decoder gets its options
    * from createDecoderOptions, which a subclass may override.
    */
   protected OfficeDocument getDecoder( String fileName,
                                       String fileExt,
                                       ActivationListener listener,
                                       String name,
                                       DocumentPanel doc )
      throws Exception
   {
      OfficeDocument returnDecoder = null;
      ImageConverter decoderOptions = null;
      if ( decoder == null )
      {
         logMessage( "Creating new decoder for " + fileName );
         decoderOptions = createDecoderOptions( doc );
         returnDecoder = createDecoder( decoderOptions, doc );

      }
      else
      {
         logMessage( "Using existing decoder for " + fileName );
         returnDecoder = decoder;
      }

      return returnDecoder;
   }

   protected abstract OfficeDocument createDecoder( ImageConverter decoderOptions,
                                                   DocumentPanel doc )
      throws Exception;

   /**
    * The options carry the source name, the document, the trace state for 30 and the subclass log
    * prefix.
    */
   protected ImageConverter createDecoderOptions( DocumentPanel doc )
   {
      return new ImageDecoder( sourceName, doc, jiLogManager.isTrace( 30 ), getLogPrefix() );
   }

   /**
    * This and the three setting methods after it touch settings only for embedded documents,
    * creating them on first use. Otherwise, or when creation failed, reads return the defaults
    * (AppUtil.optionEnabled, 200) and writes do nothing.
    */
   @Override
    public boolean isOptionEnabled()
   {
      if ( DocumentSettings.getBooleanSetting( DocumentFlags.embedded, sourceName ) )
      {
         initSettings( sourceName );
         if ( settings != null )
         {
            return settings.getBoolean( AppUtil.optionEnabled );
         }
      }
      return AppUtil.optionEnabled;
   }

   @Override
    public int getResolution()
   {
      if ( DocumentSettings.getBooleanSetting( DocumentFlags.embedded, sourceName ) )
      {
         initSettings( sourceName );
         if ( settings != null )
         {
            return settings.getInt( 200 );
         }
      }
      return 200;
   }

   @Override
    public void setAnnotationsUpdated( boolean updated )
   {
      if ( DocumentSettings.getBooleanSetting( DocumentFlags.embedded, sourceName ) )
      {
         initSettings( sourceName );
         if ( settings != null )
         {
            settings.setBoolean( updated );
         }
      }
   }

   @Override
    public void setResolution( int res )
   {
      if ( DocumentSettings.getBooleanSetting( DocumentFlags.embedded, sourceName ) )
      {
         initSettings( sourceName );
         if ( settings != null )
         {
            settings.setInt( res );
         }
      }
   }

   @Override
    public boolean isConfigured()
   {
      return DocumentSettings.getBooleanSetting( DocumentFlags.embedded, sourceName );
   }

   /**
    * Creates the settings at most once.
    */
   protected final void initSettings( String identifier )
   {
      try
      {
         if ( settings == null )
         {
            settings = new DocumentSettings( identifier );
         }
      }
      catch ( Exception e )
      {
         // settings stay unset when they cannot be created
      }
   }

   /**
    * Unlike the methods above, this creates settings whether or not the document is embedded.
    */
   @Override
    public DocumentSettings getSettings()
   {
      if ( settings == null )
      {
         initSettings( sourceName );
      }
      return settings;
   }

   /**
    * With no decoder, zero pages are reported.
    */
   @Override
    public int getPageCount()
   {
      if ( decoder != null )
      {
         return decoder.getPageCount();
      }
      else
      {
         return 0;
      }
   }

   /**
    * Returns true when no decoder exists, so only an existing decoder can report the document as
    * not opened.
    */
   @Override
    public boolean isDecoderOpen()
   {
      if ( decoder != null )
      {
         return decoder.isDocOpened();
      }
      else
      {
         return true;
      }
   }

   /**
    * Only "pdf" is accepted; any other type raises IOException, and a null type throws
    * NullPointerException from equals.
    */
   @Override
    public void convertTo( String file, int mode, String type, boolean annotate )
         throws IOException
   {
      if ( type.equals( "pdf" ) )
      {
         saveAsPdf( file, mode, annotate );
      }
      else
      {
         throw new IOException( "Invalid target conversion type for file" );
      }
   }

   /**
    * Needs a decoder with a renderer, else it throws IOException. Every failure reaches the caller
    * as IOException: creating the converter, creating the output file, or the conversion itself.
    */
   private void saveAsPdf( String file, int mode, boolean annotate )
         throws IOException
   {
      logMessage( "Converting file to PDF" );

      if ( decoder == null )
      {
         throw new IOException( "Decoder not set, unable to save file" );
      }

      OfficeRenderer renderer = decoder.getRenderer();
      if ( renderer == null )
      {
         throw new IOException( "Renderer not set, unable to save file" );
      }

      // Created once and reused until releaseResources drops the decoder it was bound to.
      if ( pdfConverter == null )
      {
         try
         {
            pdfConverter = new PdfConverter( sourceName,
                                             renderer,
                                             renderer.logger,
                                             renderer.logPrefix );
         }
         catch ( Exception e )
         {
            throw new IOException( "Unable to save create PDFConverter" );
         }
      }

      int returnCode = 0;
      DelegatingOutputStream os = null;
      try
      {
         try
         {
            DocumentSource sourceFile = new DocumentSource( file,
                                                            true,
                                                            false,
                                                            0,
                                                            false,
                  false,
                  sourceName,
                  false,
                                                            annotate,
      false );
            os = new DelegatingOutputStream( sourceFile );
         }
         catch ( Exception e )
         {
            jiLogManager.handleException( sourceName, e );
            throw new IOException( "File conversion failed - Unable to create file " );
         }
         try
         {
            returnCode = pdfConverter.convertToPdf( os, mode );
            // This IOException is caught by the catch below and rethrown with the "save failed"
            // message, so a -1 return and a thrown exception look the same to the caller.
            if ( returnCode == -1 )
            {
               throw new IOException( "File conversion failed" );
            }
         }
         catch ( Exception e )
         {
            jiLogManager.handleException( sourceName, e );
            throw new IOException( "File conversion failed - save failed" );
         }
      }
      finally
      {
         // Runs even when creating the stream failed and os is still null.
         StreamUtil.closeQuietly( os );
      }
   }

   @Override
    public boolean isConvertible()
   {
      return true;
   }

   /**
    * With getApiLevel returning 1, this yields "v1".
    */
   @Override
    public String getVersionTag()
   {
      return "v" + getApiLevel();
   }

   @Override
    public String getName()
   {
      return FilterFactory.getDisplayName( 17,
                                           sourceName );
   }

   @Override
    public String getReleaseVersion()
   {
      return "v1";
   }

   /**
    * Returns true as soon as one visible annotation either matches its page image through
    * AnnotationMatcher or lies past the last image; when isSinglePage is set, the annotation must
    * also be on the requested page. Pages below 1 are skipped. For example, with three images an
    * annotation on page 5 gives true without matching, while one on page 2 is matched against
    * images[1]. An empty images array reaching the past-the-end branch throws
    * ArrayIndexOutOfBoundsException.
    */
   @Override
    public boolean hasVisibleAnnotations( AnnotationList annotations,
                                          PageImage[] images,
                                          boolean isSinglePage,
                                          int requestedPage )
   {

      boolean hasVisibleAnnots = false;
      ElementIterator i = annotations.keys();
      while ( i.hasNext() )
      {
         Annotation toDraw =
            (Annotation)annotations.get( i.next() );
         if ( !toDraw.isVisible() )
         {
            continue;
         }

         if ( isSinglePage )
         {
            if ( toDraw.getPage( -1 ) != requestedPage )
            {
               continue;
            }
         }

         int offset = 0;
         PageImage header = null;
         int pageNumber = toDraw.getPage( -1 );
         if ( pageNumber < 1 )
         {
            continue;
         }
         if ( pageNumber <= images.length )
         {
            header = images[pageNumber - 1];

            hasVisibleAnnots = AnnotationMatcher.matches( toDraw,
                                                          header,
                                                          toDraw.getData(),
                                                          offset );

            // The break keeps a match final; without it, a later non-matching annotation would
            // overwrite the result with false.
            if ( hasVisibleAnnots )
            {
               break;
            }
         }
         else
         {
            // an annotation past the last page counts as visible
            header = images[images.length - 1];
            int depth = header.depth;
            hasVisibleAnnots = true;
            break;
         }
      }
      return hasVisibleAnnots;
   }

   /**
    * Forwards a font substitution to the decoder; it is ignored when no decoder exists.
    */
   @Override
    public void configureDecoder( String name,
                                  String replacementName,
                                  String family,
                                  int style )
         throws Exception
   {
      if ( decoder != null )
      {
         decoder.onFontSubstitution( name,
                                     replacementName,
                                     family,
                                     style );
      }
   }

   /**
    * This and the font and page-flag accessors below call the decoder directly, so a decoder must
    * be set.
    */
   @Override
    public void setDecoderProperty( String family, String style )
   {
      decoder.recordRequestedFont( family, style );
   }

   @Override
    public Hashtable getTextProperties()
   {
      return decoder.getSubstitutedFonts();
   }

   @Override
    public Hashtable getImageProperties()
   {
      return decoder.getRequestedFonts() ;
   }

   @Override
    public Hashtable getFormProperties()
   {

      return decoder.getFontSubstitutions();
   }

   @Override
    public boolean isFlagSet( int index )
   {
      return decoder.isPageUpdated( index );
   }

   @Override
    public void setLevel( int index )
   {
      decoder.removeUpdatedPage( index );
   }

   public int getState()
   {
      return decoder.getErrorCode();
   }

   /**
    * Returns true only when a decoder exists and reports itself truncated; decodeImage and
    * prepareDecode pair it with getDecoderType, the decoder's last page, and compare that with
    * fc.decoderType.
    */
   public boolean hasDecoder()
   {
      if ( decoder == null )
      {
         return false;
      }
      else
      {
         return decoder.isTruncated();
      }
   }

   /**
    * Needs a decoder; in decodeImage and prepareDecode it is reached only after hasDecoder has
    * returned true.
    */
   public int getDecoderType()
   {
      return decoder.getLastPage();
   }

   protected abstract int getOfficeType();

   /**
    * The viewer's search panel: the renderer hands on the words it laid out on each page, and each
    * run of words that matches a term is a hit, the union of their bounds in page units.
    */
   public void applySearch( final SearchResult search, SearchHost host )
   {
      // The page passed to searchFinished is the page count on success, or the page being searched
      // when an exception occurs; mode changes from 1 to 2 on failure.
      int page = 0;
      int mode = 1;
      try
      {
         int pages = getPageCount();
         host.searchStarted( search, 1, pages );
         String[] terms = search.getTerms();
         for ( page = 1; page <= pages; page++ )
         {
            // The two vectors stay parallel: entry n of bounds holds the rectangles of word n.
            // Words are lowercased unless the search is case-sensitive.
            final Vector words = new Vector();
            final Vector bounds = new Vector();
            decoder.getRenderer().findWords( page, new com.renririx.ooxml.api.WordFinder()
            {
               public void wordFound( int pageIndex, String word, ArrayList rects )
               {
                  words.addElement( search.isCaseSensitive() ? word : word.toLowerCase() );
                  bounds.addElement( rects );
               }
            } );
            Vector hits = new Vector();
            for ( int t = 0; t < terms.length; t++ )
            {
               // A term is split on whitespace into parts, which are matched against consecutive
               // words from every start position w; a blank term leaves parts[0] empty and is
               // skipped. For the term "own fox" against the words "brown" and "foxes", "brown"
               // ends with "own" and "foxes" starts with "fox", so the hit covers both words.
               String[] parts = (search.isCaseSensitive() ? terms[t] : terms[t].toLowerCase()).trim().split( "\\s+" );
               for ( int w = 0; parts[0].length() > 0 && w + parts.length <= words.size(); w++ )
               {
                  int k = 0;
                  // k stops at the first part that fails; only when k reaches parts.length does
                  // the union loop below run.
                  while ( k < parts.length && matchesWord( (String) words.elementAt( w + k ), parts[k], k == 0, k == parts.length - 1, search.isWholeWord() ) )
                     k++;
                  java.awt.geom.Rectangle2D hit = null;
                  for ( int j = 0; k == parts.length && j < parts.length; j++ )
                  {
                     ArrayList r = (ArrayList) bounds.elementAt( w + j );
                     // The hit is the union of every rectangle of every matched word; a match
                     // whose words have no rectangles adds no hit.
                     for ( int i = 0; i < r.size(); i++ )
                        hit = hit == null ? ((java.awt.geom.Rectangle2D) r.get( i )).getBounds2D() : hit.createUnion( (java.awt.geom.Rectangle2D) r.get( i ) );
                  }
                  // Each start position can add a hit, and so can each term, so overlapping terms
                  // add separate hits for the same words.
                  if ( hit != null )
                     hits.addElement( hit );
               }
            }
            if ( !hits.isEmpty() )
            {
               // Hits are passed to the host at the decoder's default DPI, with the search text
               // and an offset of 0.
               host.addMatches( page, hits, search.getText(), search, 0, decoder.getDefaultDpi() );
               host.matchFound( search );
            }
            host.pageSearched( page, search );
            // Progress is reported as 1.0 after every page.
            host.progress( search, 1.0, page, !hits.isEmpty() );
         }
         page = pages;
      }
      catch ( Exception e )
      {
         jiLogManager.handleException( sourceName, e );
         mode = 2;
      }
      host.searchFinished( search, page, mode );
   }

   /**
    * One word of the page against one word of a term: a one-word term matches inside a word; the
    * first word of a phrase must end with its part and the last start with it; middle words and
    * whole-word searches match whole words.
    */
   static boolean matchesWord( String word, String part, boolean first, boolean last, boolean wholeWord )
   {
      // For example, with first and last both true, "own" matches "brown"; as a first part "own"
      // also matches "brown", but as a last part it does not and needs a word such as "owner".
      if ( wholeWord || !(first || last) )
         return word.equals( part );
      if ( first && last )
         return word.indexOf( part ) >= 0;
      return first ? word.endsWith( part ) : word.startsWith( part );
   }

   /** The renderer gives no text of a region. */
   public String getSearchRange( int xStart, int yStart, int yEnd, int xEnd, int page, boolean asXml )
   {
      return null;
   }
}

package com.peldevo.dli;

import com.peldevo.dli.support.ASAtom;
import com.peldevo.dli.support.ASFile;
import com.peldevo.dli.support.ASFileSys;
import com.peldevo.dli.support.PDWordSeqHolder;

import java.io.File;

/***********************************************************************
 * This class is container for all the native calls.
 *
 *
 ***********************************************************************/

public class PDJNI
	{
	// the number of times PDFLInitI has been called.
	private static int	clientCount	= 0;
	// the number of PDDocOpenExI's (minus PDDocCloseI's) that have happened
	private static int	docCount	= 0;
   // number of fs set but not released.
   private static int fileSys = 0;

	/**
	 * These natives are private and reached only through beginDrawPage and endDrawPage.
	 */
	private static native void _beginDrawPage( int page );
	private static native void _endDrawPage();

	// errors from the native side are ignored
	public static void beginDrawPage( int page )
		{
		try
			{
			// Throwable also covers Errors such as UnsatisfiedLinkError, so this returns normally
			// even if the native method is not bound.
			_beginDrawPage( page );
			}
		catch ( Throwable t )
			{
			}
		}

	// errors from the native side are ignored
	public static void endDrawPage()
		{
		try
			{
			// As in beginDrawPage, any Throwable from the native call is dropped and the caller
			// gets no sign of it.
			_endDrawPage();
			}
		catch ( Throwable t )
			{
			}
		}

	/*******************************************************************************
	 *
	 * This method should be used to clean up and associated resources
	 * that might happen every time the JNILib is initailzed.
	 *
	 *****/
	public static native void deinitLibs();

	/*******************************************************************************
	 *
	 * This method should be used to any resources that might happen
	 * every time the JNILib is initailzed.
	 *
	 *****/
	public static void initLibs( String path, boolean useFakeFE )
		{
		// A relative path is resolved against the JVM working directory before reaching the native
		// side, e.g. "lib" with a working directory of /opt/app becomes /opt/app/lib. A null path
		// throws NullPointerException from File before the native call.
		_initLibs( new File( path ).getAbsolutePath(), useFakeFE );
		}

	/**
	 * This is public, so a caller can pass a path to the native side without the absolute-path
	 * conversion done by initLibs.
	 */
	public static native void _initLibs( String path, boolean useFakeFE );

	public static native boolean isLibraryOK();

	public static native int ViewerVersion( boolean full, int verbosity );

	public static native int ViewerVersionEx( boolean full, boolean asciiOnly, int verbosity );

	/**
	 * Private, so clientCount is only counted through PDFLInitI.
	 */
	private static native void PDFLInit( String[] fontpath, String stdfontpath, String cmappath, JNIUtil util )
		throws PDFLException;

	/*******************************************************************************
	 * cleanup resources
	 *
	 *****/
	private static native void PDFLTerm()
		throws PDFLException;

	/*******************************************************************************
	 * cleanup resources with wrapper
	 *
	 *****/
	public static synchronized void PDFLTermI()
		throws PDFLException
		{
		// a PDFL client was terminated
		clientCount -= 1;
		// The count drops before the native call, so it stays lowered even if termination throws.
		PDFLTerm();
		}

	public static synchronized void PDFLInitI( String[] fontpath, String stdfontpath, String cmappath, JNIUtil util )
		throws PDFLException
		{
		// a PDFL client was created
		clientCount += 1;
		// The count rises before the native call, so a failed initialization still counts as a
		// client until PDFLTermI is called.
		PDFLInit( fontpath, stdfontpath, cmappath, util );
		}

	/**
	 * read the number of initailized clients in this library
	 * synchronized to the same lock as {@link #PDFLInitI} and {@link #PDFLTermI}.
	 */
	public static synchronized int getClientCount()
		{
		// The counters record wrapper calls, not confirmed native successes, since each one
		// changes before its native call.
		return( clientCount );
		}

   /**
    * read the number of initailized filesystems in this library.
    */
   public static synchronized int getFileSysCount()
      {
      // Uses the same class lock as PDFLJNIASFileSysSetFSObjectI and
      // PDFLJNIASFileSysReleaseFSObjectI, so it never sees a half-done update.
      return( fileSys );
      }

	/**
	 * get the number of documents opened by the library.
	 */
	public static synchronized int getDocCount()
		{
		// Counts calls to PDDocOpenExI minus calls to PDDocCloseI, under the same class lock.
		return( docCount );
		}

	/**
	 * acquires a page from the page cache. Caller has to use
	 * PDPageRelease to release the page.
	 *
	 * @param doc_ the document pointer
	 * @param pageIndex the page index to acquire
	 * @return the page Object
	 **/
	public static native PDPage PDDocAcquirePage( PDDoc doc_,
												  int pageIndex )
		throws PDFLException;

	/**
	 * Private, so every open goes through PDDocOpenExI and is counted.
	 */
	private static native PDDoc PDDocOpenEx( ASPathName path,
											 ASFileSys fileSys,
											 PDAuthProcEx authProc,
											 Object clientData,
											 boolean logDoc )
		throws PDFLException;

	/*******************************************************************************
	 * This call tries to create a document from a file using some
	 * non-default filesystem.
	 *
	 *
	 * @param path an ASPathName object that represents the
	 * file to open.
	 * @param fileSys a ASFileSys object
	 * @param authProc
	 * @param clientData data to be passed to authProc, can be null
	 * @return a document object.
	 *
	 * @see #ASPathFromPlatformPath
	 * @see #ASFileSysCreatePathName
	 *
	 *****/
	public static synchronized PDDoc PDDocOpenExI( ASPathName path,
												   ASFileSys fileSys,
												   PDAuthProcEx authProc,
												   Object clientData,
												   boolean logDoc )
		throws PDFLException
		{
		// The count rises before the open, so it stays raised if the native open throws and no
		// document is returned.
		docCount += 1;
		// The native open runs while holding the class lock, so it never overlaps init, term,
		// close or the file system set and release calls, and the count getters wait until it
		// finishes.
		return( PDDocOpenEx( path, fileSys, authProc, clientData, logDoc ) );
		}

	/**
	 * Draws a full page to a file.
	 */
	public static native void PDPageDrawContentsToFile
		(
			Object clientData,
			PDPage page,
			int flags, // PDDrawFlags
			ASFixedMatrix matrix,
			double xScale, // Scale effects
			int rotation, // in degrees
			ASAtom backgroundColor,
			int outputColorantSpace,
			int interpolationQuality,
			ASFixedRect clipRect, // the clip rectangle
			Object clientDisplayData,
			String fileName,
			CancelProc cancelProc,
			Object clientCancelData
		)
		throws PDFLException;

	/**
	 * Renders a PDF page and returns the data in a memory buffer.
	 */
	public static native int PDPageDrawContentsToMemory
		(
			PDPage page,
			int flags, // PDDrawFlags
			ASFixedMatrix matrix,
			ASFixedRect pageBox,
			int outputColorantSpace,
			ASAtom clipColorant,
			int interpolationQuality,
			int maxPlanarResolution,// Units are in dimen per inch
			ASFixedRect clipRect, // the clip rectangle (The surface PIB is used if this is NULL)
			ASFixedRect outputRect, // the rectangle to paint into, or the untransformed page.
			byte[] buffer,
			int bufferSize,
			CancelProc cancelProc,
			Object clientCancelData
		)
		throws PDFLException;

	/**
	 * Renders a PDF page and returns the data in a memory buffer.
	 * This is a simplified routine that operates based on the values
	 * in the page's Media Box, Crop Box, and Rotate propertiess.
	 */
	public static native int PDPageDrawContentsToMemory
		(
			PDPage page,
			int flags, // PDDrawFlags
			ASFixedMatrix matrix,
			ASFixedRect imageBox,
			int outputColorantSpace,
			ASAtom clipColorant,
			int interpolationQuality,
			int maxPlanarResolution, // Units are in dimen per inch
			ASFixedRect renderRect,// sRen the recangle to render into
			byte[] buffer,
			int bufferSize,
			CancelProc cancelProc,
			Object clientCancelData
		)
		throws PDFLException;

	/**
	 * Renders a PDF page and returns the data in a memory buffer.
	 */
	public static native int PDPageDrawContentsToMemoryReal
		(
			PDPage page,
			int flags, // PDDrawFlags
			ASRealMatrix matrix,
			ASFixedRect pageBox,
			int outputColorantSpace,
			ASAtom clipColorant,
			int interpolationQuality,
			int maxPlanarResolution, // Units are in dimen per inch
			ASRealRect clipRect, // the clip rectangle (The surface PIB is used if this is NULL)
			ASRealRect outputRect, // the rectangle to paint into, or the untransformed page.
			byte[] buffer,
			int bufferSize,
			CancelProc cancelProc,
			Object clientCancelData
		)
		throws PDFLException;

	/**
	 * Renders a PDF page and returns the data in a memory buffer.
	 * This is a simplified routine that operates based on the values
	 * in the page's Media Box, Crop Box, and Rotate propertiess.
	 */
	public static native int PDPageDrawContentsToMemoryReal
		(
			PDPage page,
			int flags, // PDDrawFlags
			ASRealMatrix matrix,
			ASFixedRect imageBox,
			int outputColorantSpace,
			ASAtom clipColorant,
			int interpolationQuality,
			int maxPlanarResolution, // Units are in dimen per inch
			ASRealRect renderRect,// sRen the recangle to render into
			byte[] buffer,
			int bufferSize,
			CancelProc cancelProc,
			Object clientCancelData
		)
		throws PDFLException;

	/*******************************************************************************
	 *
	 * retrieves a copy the crop box for the given page ( in PDF
	 * coordinates ).
	 *
	 * @param page the page to operate on.
	 * @param box an ASFixedRectHolder to hold the value of the box.
	 *
	 * @see #PDPageGetMediaBox
	 *
	 *****/
	public static native void PDPageGetCropBox( PDPage page,
											   ASFixedRectHolder box )
		throws PDFLException;

	public static native void PDPageGetBBox( PDPage page,
											   ASFixedRectHolder box )
		throws PDFLException;

	public static native void PDPageSetCropBox( PDPage page,
												ASFixedRectHolder box )
		throws PDFLException;

	/*******************************************************************************
	 * gets the media box for a pdf page.
	 *****/
	public static native void PDPageGetMediaBox( PDPage page,
												 ASFixedRectHolder box )
		throws PDFLException;

	/*******************************************************************************
	 * sets the media box for a pdf page.
	 *****/
	public static native void PDPageSetMediaBox( PDPage page,
												 ASFixedRectHolder box )
		throws PDFLException;

	/**
	 * Returns the desired page orientation as rotation value,
	 * specified in degrees.
	 *
	 * @return the rotation value specified in degrees.
	 * @param page a PDPage instance
	 */
	public static native int PDPageGetRotate( PDPage page )
		throws PDFLException;

	/**
	 * deallocates a page.
	 *
	 * @param page a PDPage instance
	 */
	public static native void PDPageRelease( PDPage page )
		throws PDFLException;

	/**
	 * Gets the number of annots in a page.
	 *
	 * @param page the page to operate on
	 * @return the number of annotations on the page
	 **/
	public static native int PDPageGetNumAnnots( PDPage page )
		throws PDFLException;

	/**
	 * Gets an annotation object from a page at the given
	 * index. The index is a positive integer specifying the
	 * position of the annotation in the PDF file's internal
	 * annotation list.
	 *
	 * @param page the page to operate on
	 * @param index the position of the annotation to return
	 * @return a PDAnnot object which is the Nth annotation of a page
	 *
	 * @see #PDPageGetNumAnnots
	 **/
	public static native PDAnnot PDPageGetAnnot( PDPage page,
												int index )
		throws PDFLException;

	/**
	 * Gets the matrix that maps from user space to device space. The
	 * matrix maps from the PDF coordinate space to the frame buffer coordinate
	 * space where it is painted on screen. In this case, the origin of
	 * the frame buffer coordinate space is at the top left of the page. flipped.
	 *
	 * @param page the page to use for calculating the matrix
	 * @param matrix is filled with the matrix
	 *
	 * @see #PDPageGetDefaultMatrix
	 * @see #PDPageGetCropBox
	 * @see #PDPageGetRotate
	 **/
	public static native void PDPageGetFlippedMatrix( PDPage page,
													  ASFixedMatrixHolder matrix )
		throws PDFLException;

	/**
	 * Gets the default matrix that maps from user space to device space. The
	 * matrix maps from the PDF coordinate space to the frame buffer coordinate
	 * space where it is painted on screen. In this case, the origin of
	 * the frame buffer coordinate space is at the bottom left of the page.
	 *
	 * @param page the page to use for calculating the matrix
	 * @param matrix is filled with the matrix
	 *
	 * @see #PDPageGetFlippedMatrix
	 * @see #PDPageGetCropBox
	 * @see #PDPageGetRotate
	 **/
	public static native void PDPageGetDefaultMatrix( PDPage page,
													  ASFixedMatrixHolder matrix )
		throws PDFLException;

	/**
	 * Closes a file by dereferencing it.
	 *
	 * @param myASFile file to close
	 * @return the result of the close
	 *
	 ******************/
	public static native int ASFileClose( ASFile myASFile )
		throws PDFLException;

	/**
	 * Removes a file
	 *
	 * @param fileSys the file handler used to remove the file.
	 * @param pathname the path to remove
	 * @return the result of the removal ( 0 for success, non-zero for failure )
	 *
	 ****************/
	public static native int ASFileSysRemoveFile( ASFileSys fileSys,
												  ASPathName pathname )
		throws PDFLException;

	/**
	 * Gets the built in file system (which can read the local system
	 * files).
	 *
	 * @return a ASFileSys object that represents the local filesystem
	 **/
	public static native ASFileSys ASGetDefaultFileSys()
		throws PDFLException;

	/**
	 * Convert from a Java path to ASPath format.
	 *
	 * @param filePath a java disk resident file
	 *
	 * @see java.io.File
	 * @see #ASFileSysCreatePathName
	 ***/
	public static native ASPathName ASPathFromPlatformPath( Object filePath )
		throws PDFLException;

	/**
	 * Creates a path based relative to a ASPathName.
	 *
	 * @param fileSys a file system to use to create the ASPathName
	 * @param ParentPathType the atom of the type of path to parse.
	 * @param ParentPath the parent path name in the given format.
	 * @param path the path name to append to the ParentPath.
	 * @return a ASPathName object with the new, parent releative path.
	 *
	 * @see #ASPathFromPlatformPath
	 ******************/
	public static native ASPathName ASFileSysCreatePathName( ASFileSys fileSys,
															 ASAtom ParentPathType,
															 Object ParentPath,
															 Object path )
		throws PDFLException;

	/**
	 * Converts an ASCIIZ C-like string into an Atom.
	 * This causes conversion between a java string and C style ASCIIZ string.
	 *
	 * @param myStr a java string.
	 * @return an ASAtom object with the value of myStr.
	 *******************/
	public static native ASAtom ASAtomFromString( String myStr )
		throws PDFLException;

	/**
	 * Converts an Atom into a java string.
	 *
	 * @param myAtom the atom to convert.
	 * @return the string of the atom.
	 **/
	public static native String ASAtomGetString( ASAtom myAtom )
		throws PDFLException;

	/**
	 * Returns the annotation type.
	 *
	 * @param annot the annotation object to operate on.
	 * @return an ASAtom representing the subtype.
	 **/
	public static native ASAtom PDAnnotGetSubtype( PDAnnot annot )
		throws PDFLException;

	/*******************************************************************************
	 * Return the flags on a PDAnnot.
	 *
	 *****/
	public static native int PDAnnotGetFlags( PDAnnot annot )
		throws PDFLException;

	/*******************************************************************************
	 * Return the location rectangle associated with a PDAnnot.
	 *
	 * @param annot the annotation object to operate on.
	 * @param rect the ASFixedRectHolder object to place the rectangle in.
	 *
	 *****/
	public static native void PDAnnotGetRect( PDAnnot annot,
											  ASFixedRectHolder rect )
		throws PDFLException;

	/**
	 * Gets the Cos object of an annotation.
	 *
	 * @param obj the annotation to operate on.
	 * @return the CosObj of the annotation.
	 *******************/
	public static native CosObj PDAnnotGetCosObj( PDAnnot obj )
		throws PDFLException;

	public static native CosObj CosDictGet( CosObj dictionary,
											ASAtom key )
		throws PDFLException;

	public static native short CosObjGetType( CosObj key )
		throws PDFLException;

	/**
	 * PDFLException.toString calls this to describe coded errors and keeps its own fallback text
	 * if this throws.
	 */
	public static native String ASGetErrorString( int errorcode )
		throws PDFLException;

	public static native String CosCopyStringValue( CosObj key, IntHolder outSize )
		throws PDFLException;

	public static native void PDAnnotSetFlags( PDAnnot annot, int flags )
		throws PDFLException;

	/**
	 * Private, so every close goes through PDDocCloseI and is counted.
	 */
	private static native void PDDocClose( PDDoc PDDOC )
		throws PDFLException;

	public static synchronized void PDDocCloseI( PDDoc PDDOC )
		throws PDFLException
		{
		// The count drops before the native close, so it stays lowered even if the close throws.
		// Nothing here stops a document from being closed twice; each call lowers the count again.
		docCount -= 1;
		// The native close runs under the class lock, so it cannot overlap an open or another
		// close.
		PDDocClose( PDDOC );
		}

	public static native int PDDocGetNumPages( PDDoc PDDOC )
		throws PDFLException;

	/**
	 * Performs some sort of authorization on a PDDoc.
	 *
	 * @param doc the document to operate on.
	 * @param authType the type of credential to send.
	 * @param credData the data for the credential, this can be one
	 * of the Java types or a known PDFL value.
	 */
	public static native int PDDocAuthorize( PDDoc doc,
											int authType,
											Object credData )
	throws PDFLException;


  /**
   * Gets the permission information to the document.
   *
   *  @param doc the document to operate on.
   *  @param credType the type of credential to send.
   *  @param credData the data for the credential, this can be one
   *  of the Java types or a known PDFL value.
   */
     public static native int PDDocPermRequest( PDDoc doc,
                                                int credType,
                                                int perm,
                                                Object credData )
    throws PDFLException;

	/*******************************************************************************
	 * Once an value is returned from this method,
	 * PDFLJNIASFileSysReleaseFSObject (or an exception in PDF) must be
	 * called, otherwise the JNIUtil will not be initialized.
	 * @see #PDFLJNIASFileSysReleaseFSObject
	 *****/
	private static native void PDFLJNIASFileSysSetFSObject( Object fsObject )
		throws PDFLException;

	/*******************************************************************************
	 * Releases the file system object set by PDFLJNIASFileSysSetFSObject.
	 * @see #PDFLJNIASFileSysSetFSObject
	 *****/
	private static native void PDFLJNIASFileSysReleaseFSObject()
		throws PDFLException;

	public static synchronized void PDFLJNIASFileSysSetFSObjectI( Object fsObject )
		throws PDFLException
		{
		// The count rises before the native set, so it stays raised if the set throws. Each
		// successful set is to be paired with a release, as the private native's comment requires.
		fileSys += 1;
		// Runs under the class lock, so sets and releases from different threads are applied one
		// at a time.
		PDFLJNIASFileSysSetFSObject( fsObject );
		}

	public static synchronized void PDFLJNIASFileSysReleaseFSObjectI()
		throws PDFLException
		{
		// The count drops before the native release, so it stays lowered even if the release
		// throws.
		fileSys -= 1;
		PDFLJNIASFileSysReleaseFSObject();
		}

	/**
	 * Returns the file system associated with a given file system
	 * identification atom.
	 *
	 * @param fileSysIDAtom the file system identification name.
	 * @return the ASFileSys object.
	 *
	 *****/
	public static native ASFileSys ASFileGetFileSysByName( ASAtom fileSysIDAtom )
		throws PDFLException;

	/**
	 * Concat one matrix with another.
	 *
	 * @param dst the destination matrix
	 * @param input the matrix to be premulitied by m2.
	 * @param m2 the transfromation matrix.
	 *
	 */
	public static native void ASFixedMatrixConcat( ASFixedMatrixHolder dst,
												   ASFixedMatrixHolder input,
												   ASFixedMatrixHolder m2 )
		throws PDFLException;

	/**
	 * Prepares a string to the PDFWordSplitString (after the PDFL
	 * library is opened). On a JNI error a java exception will be
	 * thrown.
	 *
	 * @param str the 0 terminated ascii string.
	 * @see #PDWordSplitString
	 *****/
	public static native String PDDocWordSplitString( String str )
		throws PDFLException;

	/**
	 * gets the best algorthim for finding words and reusing it.
	 *
	 * @param doc the doc to operate on.
	 * @param best the best value that you want to use as an algVersion.
	 * @see #PDWordFinderAcquireWordList
	 */
	public static native PDWordFinder PDDocGetWordFinder( PDDoc doc,
														  short best )
		throws PDFLException;

	/**
	 * Gets the best algorthim for finding words and reusing it.
	 *
	 * @param doc the doc to operate on.
	 * @param in_out_algVersion the best value that you want to use as an algVersion.
	 * @param in_language the language to use
	 * @param in_script the script use
	 * @param flags this is or'd in with language and script to force the users settings.
	 * @return the word finder Object
	 */
	public static native PDWordFinder PDDocCreateWordFinder
		(
			PDDoc doc,
			ShortHolder in_out_algVersion,
			StringHolder in_language,
			StringHolder in_script,
			short flags,
			short highLight,
			Object highLightData
		)
		throws PDFLException;

	/**
	 * Creates a naive version of the word finder algorthims.
	 *
	 * @param doc the doc to use
	 * @return the created word finder
	 */
	public static native PDWordFinder PDDocCreateWordFinderEx
		(
			PDDoc doc
		)
	throws PDFLException;

	/**
	 * Get the nth word from a word finder.
	 *
	 * @param wordFinder the word finder to serach.
	 * @param n this is 0 based and is in reading order.
	 * @return attr the word object
	 */
	public static native PDWord PDWordFinderGetNthWord( PDWordFinder wordFinder,
														int n )
		throws PDFLException;

	/**
	 * Parse a string searching for words.
	 *
	 * @param in_out_version the algorithim version to use
	 * @param str the null terminated string to be used to create words.
	 * @param language the language to use
	 * @param highLight 1 to turn on highlighting, 0 to turn it off
	 *
	 * @see PDWord
	 * @see #PDWordFilterString
	 *
	 */
	public static native short PDWordSplitString( ShortHolder in_out_version,
												  String str,
												  String language,
												  short highLight )
		throws PDFLException;

	/**
	 * Routine that creates a word list for a parsed page.
	 *
	 * note: The caller is responsible for deallocating the word
	 * list.
	 *
	 * @param pdWordFinder the word finder to use.
	 * @param in_pageNum the page that is being operated on. The first
	 * page is 0.
	 * @param wordCallback receives the words.
	 * @param out_numWords receives the number of words in the word list
	 *
	 * @see PDWord
	 * @see #PDWordFinderReleaseWordList
	 */
	public static native void PDWordFinderAcquireWordList
		(
			PDWordFinder pdWordFinder,
			int in_pageNum,
			PDWordHolder wordCallback,
			PDWordSeqHolder wordBeginCallback,
			PDWordSeqHolder wordEndCallback,
			IntHolder out_numWords
		)
	throws PDFLException;

	/**
	 * Returns the current word finding algorthim used.
	 *
	 * @return the algorthim version number
	 *
	 *****/
	public static native short PDWordFinderGetLatestAlgVersion( PDWordFinder in_pdwordfinder )
		throws PDFLException;

	/**
	 * Routine that releases a word list.
	 *
	 * @param in_pageNum the page that is being operated on. The first
	 * page is 0.
	 *
	 * @see PDWord
	 * @see #PDWordFinderAcquireWordList
	 *
	 *****/
	public static native void PDWordFinderReleaseWordList( PDWordFinder pdWordFinder,
															int in_pageNum )
		throws PDFLException;

	/**
	 * Destroys a word finder Object.
	 *
	 * @param in_wordFinder the wordFinder to destory.
	 *
	 *****/
	public static native void PDWordFinderDestroy( PDWordFinder in_wordFinder )
		throws PDFLException;

	/**
	 * Enumerates words on a page.
	 *
	 * @param wordFinder the word finder to use
	 * @param pageNum the page number to search
	 * @param callback the callback proc
	 * @param callbackData the data used in the callback
	 * @see PDWordFinder
	 * @see PDWordProc
	 *****/
	public static native boolean PDWordFinderEnumWords
		(
			PDWordFinder wordFinder,
			int pageNum,
			PDWordProc callback,
			Object callbackData
		)
		throws PDFLException;

	/**
	 * Gets the length field of a word.
	 *
	 * @param pdWord the word to operate on.
	 * @return the length of the word.
	 *
	 *****/
	public static native char PDWordGetLength( PDWord pdWord )
		throws PDFLException;

	/**
	 * Routine to get the words ASCII (ASUTF8) string, returned values.
	 *
	 * @param pdWord the word to operate on.
	 * @param buffer the thing to fill in.
	 *
	 *****/
	public static native void PDWordGetString( PDWord pdWord,
												StringHolder buffer )
		throws PDFLException;

	/**
	 * Get the attributes for this word.
	 *
	 * @param pdWord the word to operate on.
	 * @return the attribute value
	 *
	 *****/
	public static native short PDWordGetAttr( PDWord pdWord )
		throws PDFLException;


   /*******************************************************************************
    * Get array of character types. each word is conponsed of short values.
    *
   @param in_pdWord the word
   @param out_data the character types
   * @param in_data_cnt, this parameter is useful if a word finder has
   * lied to you, and the character size of the word is greater than the length
    *****/
    public static native void PDWordGetCharacterTypes( PDWord in_pdWord,
                                  ShortSeqHolder out_data,
                                  short in_data_cnt )
         throws PDFLException;

	/**
	 * Offset in characters, very good for highlighting words.
	 *
	 * @param pdWord the word to operate on.
	 * @return the offset in characters
	 *
	 *****/
	public static native short PDWordGetCharOffset( PDWord pdWord )
		throws PDFLException;

	/**
	 * Access the character deltas (positive is a move to the right, negative to the left).
	 *
	 * @param pdWord the word to operate on.
	 * @return the character deltas.
	 *
	 *****/
	public static native char PDWordGetCharDelta( PDWord pdWord )
		throws PDFLException;

	/**
	 * Routine that returns the number of quads ( 1 quad = 4 points )
	 * @param pdWord the word to operate on.
	 * @return the number of quad point entries of a word. This is
	 * the number of show string's that have occurred for this word.
	 *
	 *****/
	public static native short PDWordGetNumQuads( PDWord pdWord )
		throws PDFLException;

	/**
	 * Access the details of a quad for a word.
	 *
	 * @param pdWord the word to operate on.
	 * @param index which quad to extract, less then
	 * {@link #PDWordGetNumQuads PDWordGetNumQuads} for this word.
	 * @param quadPtr a filled in quad object.
	 *
	 *****/
	public static native boolean PDWordGetNthQuad( PDWord pdWord,
														short index,
														ASFixedQuadHolder quadPtr )
		throws PDFLException;

	/**
	 * Determine if a word is horziontal, or vertical.
	 *
	 * @param pdWord the word to operate on.
	 * @return true if the word is rotated
	 *
	 *****/
	public static native boolean PDWordIsRotated( PDWord pdWord )
		throws PDFLException;

	/**
	 * Checks a string to see that it starts a valid word to the PDFWordSplitString.
	 * @param in_out_version version of PDWord algorthim the string should
	 * be evaluated in
	 * @param str the word to be checked.
	 * @param lang the language the word is to be evaluated in
	 * @return true if the string could actually be within a word, false otherwise
	 * @see #PDWordSplitString
	 *****/
	public static native boolean PDWordFilterString( ShortHolder in_out_version,
														String str,
														String lang )
		throws PDFLException;

	/**
	 * Filter PDWord forms to make sure that they make words.
	 *
	 * @param pdWord the word to be filtered
	 * @param outWord receives the filtered word
	 * @param in_out_version the algorthim version
	 * @return true if the word passed, false otherwise.
	 *
	 * @see #PDWordFilterString
	 *****/
	public static native boolean PDWordFilterWord
		(
			PDWord pdWord,
			StringHolder outWord,
			ShortHolder in_out_version
		)
	throws PDFLException;

	/** This creates an ASTextType and allocates the ASText data structure.
	 * @see #ASTextDestroy
	 */
	public static native ASText ASTextNew()
		throws PDFLException;

	/*******************************************************************************
	 * This creates an ASTextType from a unicode string.
	 * the number of unicode values in the string are given by
	 * strLen.  ( Note: this is different from the string length. )
	 *@param strLen != 0, the length of the string
   @param unicodeStr the shorts to convert
	 * @see #ASTextNew
	 *****/
	public static native ASText ASTextFromUnicode
		(
			ShortHolder unicodeStr,
			int strLen
		)
	throws PDFLException;

	/*******************************************************************************
	 * This creates an ASTextType from a string.  The String is made up of multi-byte
	 * characters (such as kanji and other asian languages), and the number of bytes
	 * is known.  See ASTextFromUnicode and ASTextFromPDText for more
	 * information.
	  @see #ASTextNew
	 *****/
	public static native ASText ASTextFromSizedUnicode
		(
			ShortHolder unicodeStr,
			int numBytes,
			int strLen
		)
	throws PDFLException;

	/*******************************************************************************
	 * This creates an ASTextType from a 0-terminated string.
	 * @param scriptStr the 0 terminated string to be converted.
	 * @param encoding tells what kind of encoding is used, other than
	 * kASTextEncodingUnknown or kASTextEncodingCurrent.
	 * @see #ASTextNew
	 * @see #ASTextFromUnicode
	 *****/
	public static native ASText ASTextFromScriptText
		(
			String scriptStr,
			int encoding
		)
	throws PDFLException;

	/*******************************************************************************
	 * This creates an ASTextType from an ASCII ( 1 byte ) string.
	 *
	 * @param scriptStr the string to operate on.
	 * @param strLen the length of the string to operate on.
	 * @param encoding tells what kind of encoding is used, other than
	 * kASTextEncodingUnknown or kASTextEncodingCurrent.
	 * @see #ASTextNew
	 * @see #ASTextFromUnicode
	 *****/
	public static native ASText ASTextFromSizedScriptText
		(
			String scriptStr,
			int strLen,
			int encoding
		)
	throws PDFLException;

	/*******************************************************************************
	 * This creates an ASTextType from a PDF text string.  PDF text
	 * strings are NULL-terminated and have a the PDF text string
	 * encoding.
	 * @param pdStr  the PDF text string to convert.
	 * @see #ASTextNew
	 * @see #ASTextFromUnicode
	 *****/
	public static native ASText ASTextFromPDText( String pdStr )
		throws PDFLException;

	/*******************************************************************************
	 * This creates an ASTextType from a sized PDF text string.  PDF
	 * text strings are NULL-terminated and have a the PDF text
	 * string encoding.
	 * @param strLen the length of the text string to convert.
	 * @param pdStr  the PDF text string to convert, may not be
	 * null-terminated.
	 * @see #ASTextNew
	 * @see #ASTextFromUnicode
	 *****/
	public static native ASText ASTextFromSizedPDText
		(
			String pdStr,
			int strLen
		)
	throws PDFLException;

	/*******************************************************************************
	 * Deallocate an ASTextType's memory.
	 * @param altText the text structure to delete
	 * @see #ASTextNew
	 *****/
	public static native void ASTextDestroy( ASText altText )
		throws PDFLException;

	/*******************************************************************************
	 * Sets an ASTextType from a C Unicode string.
	 * @param inputStr the data to fill the text structure with
	 * @param strLen the length of the string.
	 * @see #ASTextFromUnicode
	 * @see #ASTextNew
	 *****/
	public static native void ASTextSetUnicode
		(
			ASText altText,
			ShortHolder inputStr,
			int strLen
		)
	throws PDFLException;

	/*******************************************************************************
	 * Sets an ASTextType from a C Unicode string.
	 * @param numBytes the length of the ascii string in bytes.
	 * @param strLen the length of the string.
	 * @param unicodeStr the data to fill the text structure with
	 * @see #ASTextFromUnicode
	 * @see #ASTextNew
	 *****/
	public static native void ASTextSetSizedUnicode
		(
			ASText altText,
			ShortHolder unicodeStr,
			int numBytes,
			int strLen
		)
	throws PDFLException;

	/*******************************************************************************
	 * Sets an ASTextType from a C String
	 * @param scriptStr the data to fill the text structure with
	 * @param encoding the encoding to use
	 * @see #ASTextFromScriptText
	 * @see #ASTextNew
	 *****/
	public static native void ASTextSetScriptText
		(
			ASText altText,
			String scriptStr,
			int encoding
		)
	throws PDFLException;

	/*******************************************************************************
	 * Sets an ASTextType from a C String
	 * @param insert the data to fill the text structure with
	 * @param strLen the length of the string to insert
	 * @param encoding the encoding to use
	 * @see #ASTextFromUnicode
	 * @see #ASTextNew
	 *****/
	public static native void ASTextSetSizedScriptText
		(
			ASText altText,
			String insert,
			int strLen,
			int encoding
		)
	throws PDFLException;

	/*******************************************************************************
	 * Sets an ASTextType from an C PDF text string
	 * @param insertStr the data to fill the text structure with
	 * @see #ASTextFromPDText
	 * @see #ASTextNew
	 *****/
	public static native void ASTextSetPDText
		(
			ASText altText,
			String insertStr
		)
	throws PDFLException;

	/*******************************************************************************
	 * Sets an ASTextType from a sized C PDF text string
     *@param insertStr string to set to
	 *@param strLen Number of bytes in insertStr
	 *@see #ASTextFromPDText
	 *@see #ASTextNew
	 *****/
	public static native void ASTextSetSizedPDText
		(
			ASText altText,
			String insertStr,
			int strLen
		)
	throws PDFLException;

	/*******************************************************************************
	 * Convert an ASTextType to a zero terminated string form.
	 *@param altText this parameter is the text object to operate on.
	 * @return a string of the object.
	 * @see #ASTextFromScriptText
	 *****/
	public static native String ASTextGetScriptText
		(
			ASText altText,
			int encoding
		)
	throws PDFLException;

	/*******************************************************************************
	 * Convert an ASTextType to a zero terminated string form.
	 *@param in_text this parameter is the text object to operate on.
	 * @return a string of the object.
	 * @see #ASTextFromScriptText
	 *****/
	public static native String ASTextGetScriptTextCopy
		(
			ASText in_text,
			int in_encoding
		)
	throws PDFLException;

	/*******************************************************************************
	 * Convert an ASTextType to a PD Text copy form.
	 * @return a string of the object.
	 * @param in_text this parameter is the text object to operate on.
	 * @see #ASTextFromPDText
	 *****/
	public static native String ASTextGetPDTextCopy( ASText in_text, IntHolder out_textLen )
		throws PDFLException;

	/*******************************************************************************
	 * Determine the best script to represent the ASText instance's data
	 *@param altText this parameter is the text object to operate on.
	 * @see #ASTextFromScriptText
	 *****/
	public static native int ASTextGetBestScript
		(
			ASText altText,
			int encoding
		)
	throws PDFLException;

	/**
	 * These ASText calls are plain native declarations with no Java-side counting or locking, so
	 * concurrent use is governed only by the native side.
	 */
	public static native short ASTextGetCountry( ASText in_text )
		throws PDFLException;

	public static native void ASTextSetCountry( ASText in_text, short in_country )
		throws PDFLException;

	public static native short ASTextGetLanguage( ASText in_text )
		throws PDFLException;

	public static native void ASTextSetLanguage( ASText in_text, short in_language )
		throws PDFLException;

	public static native void ASTextCat( ASText dest, ASText src )
		throws PDFLException;

	public static native void ASTextCopy( ASText dest, ASText src )
		throws PDFLException;

	public static native ASText ASTextDup( ASText in_text )
		throws PDFLException;

	public static native int ASTextCmp( ASText a, ASText b )
		throws PDFLException;

	public static native void ASTextReplace( ASText in_text, ASText in_findText, ASText in_replaceText )
		throws PDFLException;

	public static native void ASTextReplaceASCII( ASText in_text, String in_findText, ASText in_replaceText )
		throws PDFLException;

	public static native boolean ASTextIsEmpty( ASText in_text )
		throws PDFLException;

	public static native void ASTextNormalizeEndOfLine( ASText in_text )
		throws PDFLException;

	public static native ASText ASTextFromInt32( int in_intValue )
		throws PDFLException;

	/**
	 * A Java int is signed, so a value above 2147483647 can only be passed as its 32-bit pattern,
	 * e.g. 4294967295 is passed as -1.
	 */
	public static native ASText ASTextFromUns32( int in_intValue )
		throws PDFLException;

	public static native void ASTextMakeEmpty( ASText in_text )
		throws PDFLException;

	/*******************************************************************************
	 * Retrieves the character string and multiple language locale
	 * values for the character string so that the user interface can
	 * do the best job of displaying it.
	 *
	 * @param word the word to operate on.
	 * @param algorithimVersion the word finder algorithim version.
	 * @param returnedText receives the text.
	 *
	 *****/
	public static native void PDWordGetASText
		(
			PDWord word,
			int algorithimVersion,
			ASTextHolder returnedText
		)
	throws PDFLException;
	}

/*
 * Decodes PDF documents for the document viewer through a native PDF library reached via JNI. On
 * first use it locates, downloads, unpacks and loads the native libraries, then opens the document
 * with a password callback and measures the page into a PageImage header. It renders the page in
 * horizontal bands into the request's image source, and also extracts note annotations and
 * searches page text. The expected order is open, then decodeImage (which opens libraries and
 * document), then fillDib, decodeAnnotations or searchText, each of which reopens the document if
 * none is held. The static LibState, scratch buffer and settings are shared by all instances;
 * loading and unloading run under the LibState lock and every band render under the scratch lock.
 */
package garrarel.pdf;

import com.peldevo.dli.ASFixedMatrix;
import com.peldevo.dli.ASFixedMatrixHolder;
import com.peldevo.dli.ASFixedPoint;
import com.peldevo.dli.ASFixedQuad;
import com.peldevo.dli.ASFixedQuadHolder;
import com.peldevo.dli.ASFixedRect;
import com.peldevo.dli.ASFixedRectHolder;
import com.peldevo.dli.ASMatrixI;
import com.peldevo.dli.ASPathName;
import com.peldevo.dli.ASRealMatrix;
import com.peldevo.dli.ASRealRect;
import com.peldevo.dli.ASRectI;
import com.peldevo.dli.ASTextHolder;
import com.peldevo.dli.CancelProc;
import com.peldevo.dli.CosObj;
import com.peldevo.dli.IntHolder;
import com.peldevo.dli.JNIUtil;
import com.peldevo.dli.PDAnnot;
import com.peldevo.dli.PDAuthProcEx;
import com.peldevo.dli.PDDoc;
import com.peldevo.dli.PDFLException;
import com.peldevo.dli.PDJNI;
import com.peldevo.dli.PDPage;
import com.peldevo.dli.PDWord;
import com.peldevo.dli.PDWordFinder;
import com.peldevo.dli.PDWordHolder;
import com.peldevo.dli.StringHolder;
import com.peldevo.dli.support.ASAtom;
import com.peldevo.dli.support.ASFileSys;
import com.peldevo.dli.support.ASFixed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import app.annotate.Annotation;
import app.annotate.AnnotationFactory;
import app.annotate.AnnotationList;
import app.awt.ItemList;
import ji.conversation.control.ConversationController;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import ji.ext.NativeHelper;
import html.filter.FilterContext;
import ji.filter.DecoderInfo;
import ji.filter.HeaderCache;
import ji.filter.pdf.PdfFilter;
import ji.filter.search.SearchHost;
import ji.filter.search.SearchResult;
import app.graphic.DialogUtil;
import app.image.PageImage;
import app.util.DocumentSettings;
import app.io.DocumentSource;
import ji.io.LibraryLocator;
import ji.logging.jiLogger;
import ji.net.Params;
import ji.res.AppResources;
import ji.res.Installer;
import ji.res.LibraryInfo;
import ji.res.MessageResources;
import ji.res.jiRepository;
import ji.sec.LoadCallback;
import ji.sec.SecureLoader;
import ji.secure.Permissions;
import app.util.LocalizedException;
import ji.util.NativeLibs;
import app.util.Platform;
import app.util.Config;
import app.util.ArrayUtil;
import app.util.AppUtil;
import ji.util.Versions;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;
import valritor.zip.ExtractGuard;
import valritor.zip.ZipArchive;

public class jiPdfDecoder implements PdfFilter, JNIUtil, ExtractGuard, jiLogger
{
	/**
	 * Render mode handed to beginDrawPage for memory rendering; the constructor sets 3 and open
	 * accepts only 0 to 3 from the viewer.
	 */
	private int renderMode;
	/**
	 * Components per RGB pixel: 4 by default, 3 when open sees the 24-bit RGB setting. It is used
	 * as the component count for RGB drawing and to turn drawn bytes into rows.
	 */
	private int bytesPerPixel = 4;
	private static boolean debug = false;
	private final int defaultVersion = 9;
	/**
	 * Selects library lists, archive and directory names, version strings and rectangle types;
	 * only 7, 8 and 9 are handled, and other values make those lookups return null.
	 */
	private int libraryVersion = 9;
	/**
	 * For versions 8 and 9, chooses fixed-point over real rectangles and matrices; version 7
	 * always uses fixed-point.
	 */
	private boolean useFixedMath = false;
	/**
	 * Native library lists per version and platform. When each library is loaded separately they
	 * are loaded in array order; in the Mac and native-load paths only the last entry is loaded
	 * from Java.
	 */
	private static final String[] LIBS_70 = { "DL70AXE16SharedExpat", "DL70AXE8SharedExpat", "DL70BIBUtils", "DL70BIB", "DL70JP2KLib", "DL70ACE", "DL70ARE", "DL70AGM", "DL70CoolType", "DL70AdobeXMP", "DL70PDFL", "PDFLJNI70" };
	private static final String[] LIBS_81 = { "DL81AXE8SharedExpat", "DL81BIBUtils", "DL81BIB", "DL81JP2KLib", "DL81ACE", "DL81ARE", "DL81AGM", "DL81CoolType", "DL81AdobeXMP", "DL81PDFL", "PDFLJNI81" };
	private static final String[] LIBS_81_MAC = { "DL81AXE8SharedExpat", "DL81BIBUtils", "DL81BIB", "DL81JP2K", "DL81ACE", "DL81ARE", "DL81AGM", "DL81CoolType", "DL81XMP", "DL81PDFL", "PDFJNI810" };
	private static final String[] LIBS_91_MAC = { "ICUData", "ICUConverter", "DL91AXE8SharedExpat", "DL91BIBUtils", "DL91BIB", "DL91JP2KLib", "DL91ACE", "DL91ARE", "DL91AGM", "DL91CoolType", "DL91AdobeXMP", "DL91PDFL", "PDFJNI910" };

	private static final String[] LIBS_91 = { "icudt36", "icucnv36", "DL91pdfsettings", "DL91AXE8SharedExpat", "DL91BIBUtils", "DL91BIB", "DL91JP2KLib", "DL91ACE", "DL91ARE", "DL91AGM", "DL91CoolType", "DL91AdobeXMP", "DL91PDFL", "PDFLJNI91" };

	/**
	 * Font directories under the install directory; their presence is part of the install check on
	 * platforms other than Mac.
	 */
	private static final String[] FONT_DIRS = { "Font" };
	/**
	 * Shared by all instances; its lock serializes library loading, the viewer check and
	 * unloading.
	 */
	private static LibState libState = new LibState();
	/**
	 * Completion flags: decodeHeader clears all three, and each is set when its decode step
	 * finishes.
	 */
	private boolean headerDone = false;
	private boolean dibDone = false;
	private boolean annotationsDone = false;
	/**
	 * Progress listener taken from the header request and reused by fillDibAction and annotation
	 * loading for their status events.
	 */
	private ActivationListener listener = null;
	/**
	 * Supplies the native directory passed with the final library load; open creates it when
	 * missing.
	 */
	private LibraryLocator libraryLocator;
	private boolean enabledFlag = true;
	private boolean pendingFlag = false;
	/**
	 * Set when a native link error hit header decoding or document opening; decodeHeader clears it
	 * on entry.
	 */
	private boolean linkFailed = false;
	/**
	 * True for hidden requests other than render type 6; it hides status text and the delayed draw
	 * event.
	 */
	private boolean progressSuppressed = false;
	/**
	 * Color space names handed to the draw calls for 1-bit, 8-bit and RGB rendering.
	 */
	private String monoColorSpace = "DeviceGray";
	private String grayColorSpace = "DeviceGray";
	private String altGrayColorSpace = "DeviceGray";
	private String rgbColorSpace = "DeviceRGB";
	/**
	 * Static settings shared by all instances, created lazily by ensureCache and cleared by
	 * dispose.
	 */
	private static DocumentSettings config = null;
	/**
	 * Gray palette built lazily by getPalette for 1-bit and 8-bit output.
	 */
	private int[] palette = null;
	/**
	 * Effective output depth set by decodeHeader: the settings default, lowered by a positive
	 * requested depth.
	 */
	private int bitDepth;
	private int requestedBitDepth;
	private DecoderInfo decoderInfo;
	private jiLogger logger;
	/**
	 * Process-wide scratch array for band rendering, used only while holding its own lock.
	 */
	static ScratchBuffer scratch = new ScratchBuffer();
	/**
	 * Cancel flag polled by the render and annotation loops and by CancelChecker.
	 */
	private ArrayUtil cancelState;
	/**
	 * Set when the password dialog is cancelled; it stops decodeHeader's open retries and disables
	 * auto-update.
	 */
	private boolean authFailed;
	/**
	 * Set after a wrong password entry that was not later corrected.
	 */
	private boolean authCancelled;
	/**
	 * Error detail for the viewer: code 1 for a failed viewer-info check, 2 for a failed download
	 * or a library version mismatch, -1 when nothing was recorded.
	 */
	private String errorMessage;
	private int errorCode;
	/**
	 * Whether the page came from a fixed page parameter; copied into header.pageNumberSet.
	 */
	private boolean pageFixed;
	private String contextId;
	/**
	 * Open document, shared by header, render, annotation and search calls until releaseAll or
	 * closeDocument clears it.
	 */
	private PDDoc document;
	private String documentPath;
	private static Marker sharedMarker = new Marker();
	private Marker marker;
	/**
	 * Stream file system registered with the native library by initLibrary; when present, its
	 * closed length becomes the header's loadedLength.
	 */
	private garrarel.pdf.JiStreamFileSys fileSystem;
	/**
	 * Source of instanceId, incremented under the class lock in open.
	 */
	private static int instanceCounter = 0;
	private int instanceId;
	/**
	 * True between initLibrary's native init and releaseAll's term; read and written through the
	 * synchronized accessors below.
	 */
	boolean busy;
	/**
	 * Characters treated as punctuation when splitting search terms: they stay attached to the
	 * word before them, and a normal character after them starts a new word.
	 */
	private static final char[] PUNCTUATION = { '\'', '&', '^', '~', '*', '@', '\\', '|', '{', '}', '[', ']', '\u00a6', '\u2022', '\u00a2', '\u0109', ':', ',', '\u00a9', '\u00a4', '\u2020', '\u2021', '\u00b0', '\u00f7', '$', '\u2026', '\u2014', '\u2013', '=', '!', '\u00a1', '\u0192', '\u2044', '>', '\u00ab', '\u00bb', '\u2039', '\u203a', '-', '<', '\u00ac', '}', '#', '\u00bd', '\u00bc', '\u00b9', '\u00aa', '\u00ba', '\u00b6', '(', ')', '%', '.', '\u00b7', '\u2030', '+', '\u00b1', '?', '\u00bf', '"', '\u201e', '\u201c', '\u201d', '\u2018', '\u201a', '\u00ae', '\u00a7', ';', '/', '\u00a3', '\u00be', '\u00b3', '\u02dc', '\u2122', '\u00b2', '_', '\u00a5' };

	private static final String PUNCTUATION_STRING = new String(PUNCTUATION);
	/**
	 * Comma and period, kept inside numbers such as "1,000" or "3.5" when splitting search terms.
	 */
	private static final char[] SEPARATORS = { ',', '.' };

	private static final String SEPARATOR_STRING = new String(SEPARATORS);

	/**
	 * Sets per-instance defaults; bitDepth starts at the application default until decodeHeader
	 * recomputes it from the shared settings and the request's color parameter.
	 */
	public jiPdfDecoder() {
		this.renderMode = 3;

		this.bitDepth = AppUtil.DEFAULT_BIT_DEPTH;
		this.requestedBitDepth = -1;
		this.cancelState = new ArrayUtil(DocumentSettings.supportsEditing());

		this.authFailed = false;
		this.authCancelled = false;
		this.errorMessage = null;
		this.errorCode = -1;
		this.pageFixed = false;
		this.contextId = null;
		this.document = null;
		this.documentPath = null;

		this.marker = null;
		this.fileSystem = null;

		this.busy = false;
	}

	private synchronized boolean isBusy()
	{
		return this.busy;
	}

	private synchronized void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	/**
	 * Prepares the instance for a viewer context before any decode call: takes a unique
	 * instanceId, picks the shared or a private Marker, switches to 3 bytes per pixel when the
	 * viewer asks for 24-bit RGB, accepts a viewer render mode only if it is 0 to 3, and stores
	 * the context that later library, path and option lookups use. A null viewer keeps the default
	 * render mode and 4 bytes per pixel.
	 */
	public final void open(String context, DocumentPanel viewer)
	{
		// instanceCounter is static, so the increment is guarded by the class lock to give
		// concurrent opens distinct ids.
		synchronized (jiPdfDecoder.class) {
			this.instanceId = (instanceCounter++);
		}
		// With the SHARED_LOCK option every instance gets the one static Marker; otherwise each
		// gets its own.
		if (DocumentFlags.getBoolOptionValue(context, DocumentFlags.SHARED_LOCK))
			this.marker = sharedMarker;
		else {
			this.marker = new Marker();
		}
		if ((viewer != null) && (viewer.getBooleanSetting(DocumentFlags.RGB_24BIT)))
			this.bytesPerPixel = 3;
		if (viewer != null) {
			int mode = viewer.getIntOption(DocumentFlags.RENDER_MODE);
			if ((mode == 2) || (mode == 1) || (mode == 3) || (mode == 0)) {
				this.renderMode = mode;
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					log(new StringBuffer().append("Setting DLL render mode:").append(this.renderMode).toString());
			}
			else if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log("Invalid DLL render mode specified");
			}
		}
		this.contextId = context;

		// The locator is created once per instance; loadLibraries later asks it for the native
		// directory passed with the last library loaded.
		if (this.libraryLocator == null)
			this.libraryLocator = LibraryLocator.forContext(context);
	}

	/**
	 * Returns the library archive name for the platform and libraryVersion: on Mac one name for
	 * every version, elsewhere one for version 7 and a shared one for 8 and 9. Any other version
	 * on non-Mac platforms yields null.
	 */
	private String peekZipName()
	{
		String name = null;

		if (Platform.isMac(this.contextId)) {
			name = "jpd-macosx.zip";
		}
		else {
			switch (this.libraryVersion) {
			case 7:
				name = "jpd7.zip";
				break;
			case 8:
			case 9:
				name = "jpd.zip";
				break;
			}
		}
		return name;
	}

	/**
	 * Derives the repository name of the archive by replacing the version text that
	 * Versions.getVersion finds in the plain name with "v1"; a null plain name stays null.
	 * loadLibraries downloads under this name and copies the result to the plain name.
	 */
	private String getVersionedZipName()
	{
		String name = peekZipName();
		if (name != null) {
			name = AppUtil.replaceAll(name, Versions.getVersion(name), "v1");
		}
		return name;
	}

	/**
	 * Maps libraryVersion 7, 8 and 9 to the install subdirectory used by NativeLibs for install,
	 * load and uninstall; other versions give null.
	 */
	private String getLibDirName()
	{
		String name = null;
		switch (this.libraryVersion) {
		case 7:
			name = "pdf";
			break;
		case 8:
			name = "pdf8";
			break;
		case 9:
			name = "pdf9";
			break;
		}
		return name;
	}

	/**
	 * Dotted version text used only in trace output; unknown versions keep the placeholder.
	 */
	private String getLibraryVersionString()
	{
		String version = "<unknown>";
		switch (this.libraryVersion) {
		case 7:
			version = "7.0.7";
			break;
		case 8:
			version = "8.1.0";
			break;
		case 9:
			version = "9.1.0";
		}
		return version;
	}

	/**
	 * Chooses the ordered native library list for the platform and version. On Mac only versions 8
	 * and 9 have lists, so version 7 there yields null, and loadLibraries then never marks the
	 * libraries installed.
	 */
	private String[] getLibraryNames()
	{
		String[] names = null;
		if (!Platform.isMac(this.contextId))
			switch (this.libraryVersion) {
			case 7:
				names = LIBS_70;
				break;
			case 8:
				names = LIBS_81;
				break;
			case 9:
				names = LIBS_91;
			}
		else {
			switch (this.libraryVersion) {
			case 8:
				names = LIBS_81_MAC;
				break;
			case 9:
				names = LIBS_91_MAC;
			}
		}
		return names;
	}
	/**
	 * On platforms other than Mac every font directory from getFontPaths must exist for the
	 * libraries to count as installed; on Mac the check always passes. loadLibraries uses it
	 * before deciding to download and again before loading.
	 */
	private boolean areLibFilesPresent() {
		boolean present = true;
		if (!Platform.isMac(this.contextId)) {
			String[] fontPaths = getFontPaths();
			for (int index = 0; index < fontPaths.length; index++)
				present = (present) && (DocumentSource.exists(fontPaths[index], this.contextId));
		}
		return present;
	}

	/**
	 * Archive cleanup and re-download are allowed only while the decode is not cancelled, no
	 * password prompt was cancelled, and the application is neither read-only nor embedded.
	 */
	private boolean canAutoUpdate()
	{
		return (!isCancelled()) && (!this.authFailed) && (!AppUtil.isReadOnly()) && (!AppUtil.isEmbedded());
	}

	/**
	 * Title used in error messages and by ViewerInfo: the decoder info name plus " Decoder" when
	 * set, else a fixed default.
	 */
	private String getDecoderTitle()
	{
		if (this.decoderInfo != null) {
			return new StringBuffer().append(this.decoderInfo.getName()).append(" Decoder").toString();
		}
		return "PDF Decoder";
	}
	/**
	 * The status title helpers share one rule: a configured DecoderInfo supplies messages 0 to 5
	 * by role (file, load, download, expand, install, update), else the text is built from
	 * numbered message resources for the context.
	 */
	private String getLoadTitle(String context) {
		if (this.decoderInfo != null)
			return this.decoderInfo.getMessage(1);
		return new StringBuffer().append(MessageResources.getMessage(758, context)).append(" ").append(MessageResources.getMessage(724, context)).append("...").toString();
	}
	private String getDownloadTitle(String context) {
		if (this.decoderInfo != null)
			return this.decoderInfo.getMessage(2);
		return new StringBuffer().append(MessageResources.getMessage(708, context)).append(" ").append(MessageResources.getMessage(969, context)).append("...").toString();
	}

	private String getExpandTitle(String context)
	{
		if (this.decoderInfo != null)
			return this.decoderInfo.getMessage(3);
		return new StringBuffer().append(MessageResources.getMessage(709, context)).append(" ").append(getFileTitle(context)).append("...").toString();
	}
	private String getInstallTitle(String context) {
		if (this.decoderInfo != null) {
			return this.decoderInfo.getMessage(4);
		}
		return new StringBuffer().append(MessageResources.getMessage(758, context)).append(" ").append(MessageResources.getMessage(764, context)).append("...").toString();
	}
	private String getUpdateTitle(String context) {
		if (this.decoderInfo != null) {
			return this.decoderInfo.getMessage(5);
		}
		return new StringBuffer().append(MessageResources.getMessage(758, context)).append(" ").append(MessageResources.getMessage(765, context)).append("...").toString();
	}
	private String getFileTitle(String context) {
		if (this.decoderInfo != null) {
			return this.decoderInfo.getMessage(0);
		}
		return MessageResources.getMessage(724, context);
	}

	/**
	 * Makes the native libraries ready and loads them into the process, returning true only when
	 * every step succeeded. It checks the installed set with NativeLibs.processLibraries and the
	 * font directories; if anything is missing it removes the old install, takes the archive from
	 * the repository or downloads it, expands it into the install directory and deletes the
	 * archive. It then rechecks the install and loads the libraries under the LibState lock.
	 * Failures end as false, possibly with errorCode and errorMessage set.
	 */
	private final boolean loadLibraries(Component component, String context, ActivationListener progressListener, boolean silent, boolean background)
	{
		// zipName is the plain archive name and stays the name of the local copy that is expanded;
		// versionedZip names the repository and download copy.
		String zipName = peekZipName();
		boolean loaded = true;
		try {
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log("Loading libaries...");
			boolean downloaded = false;
			String loadTitle = getLoadTitle(context);
			String downloadTitle = getDownloadTitle(context);
			String expandTitle = getExpandTitle(context);
			String installTitle = getInstallTitle(context);

			Config.setStatus(loadTitle);
			boolean present;
			// The three supported versions run the same presence check with the current directory
			// and list; any other version returns false at once, and the finally block still runs.
			switch (this.libraryVersion) {
			case 7:
				present = NativeLibs.processLibraries(component, context, progressListener, getLibDirName(), getLibraryNames(), false, true, false);
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					log("Using 7.0 Libraries");
				break;
			case 8:
				present = NativeLibs.processLibraries(component, context, progressListener, getLibDirName(), getLibraryNames(), false, true, false);
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					log("Using 8.1 Libraries");
				break;
			case 9:
				present = NativeLibs.processLibraries(component, context, progressListener, getLibDirName(), getLibraryNames(), false, true, false);
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					log("Using 9.1 Libraries");
				break;
			default:
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					log("Unable to work out the library version");
				return false;
			}
			// A positive library check is only trusted if the font directories also exist, so a
			// partial install is treated as missing.
			if (present) {
				present = areLibFilesPresent();
			}
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log(new StringBuffer().append("Current library state: ").append(present).toString());
			if (!present)
			{
				// Clears any partial install and stale archives before fetching a fresh copy.
				uninstallLibs(component, context);
				Config.setBusy(true, 724, progressListener, this);

				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					log(new StringBuffer().append("loading ").append(zipName).append("...").toString());
				String versionedZip = getVersionedZipName();
				String downloadedPath = null;
				// Looks for an already downloaded archive under either name in the repository; a
				// found path is resolved for the context before use.
				String zipPath = jiRepository.findFile(zipName, versionedZip, context);
				if (zipPath != null) {
					zipPath = DocumentSource.resolvePath(zipPath, context);
				}

				// An existing archive whose length is zero or less is deleted and forgotten so
				// that it is downloaded again; this only happens when canAutoUpdate allows it, and
				// any error here is ignored.
				if ((zipPath != null) && (canAutoUpdate())) {
					try {
						if (DocumentSource.getFileLength(zipPath, context) <= 0L) {
							try { DocumentSource.delete(zipPath, context); } catch (Exception ignored) {
							}
							zipPath = null;
						}
					}
					catch (Exception ignored)
					{
					}
				}

				// No usable archive: the versioned archive is downloaded into the repository
				// directory and then copied to the plain name, so the expand step below works on
				// one known path. A failed download records errorCode 2 with the exception text
				// and leaves zipPath null, which ends the method with false.
				if (zipPath == null) {
					Config.setStatus(downloadTitle);

					notifyProgress(progressListener, new Event(this, 1, downloadTitle));
					if ((!silent) && (!background)) {
						notifyProgress(progressListener, new Event(this, 9, downloadTitle));
					}

					String repositoryDir = DocumentSource.resolvePath(jiRepository.getDirectory(context), context);
					String remoteName = getVersionedZipName();
					String targetPath = new StringBuffer().append(repositoryDir).append("/").append(remoteName).toString();

					String message = new StringBuffer().append(MessageResources.getMessage(726, context)).append("\n").append(MessageResources.getMessage(727, context)).append("\n").append("\n").append(MessageResources.getMessage(728, context)).append("\n").append(MessageResources.getMessage(729, context)).append("\n").append(MessageResources.getMessage(730, context)).toString();

					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) log(new StringBuffer().append("downloading ").append(versionedZip).append(" to ").append(repositoryDir).append("...").toString());
					log(new StringBuffer().append("Auto-Update, downloading PDF library ").append(versionedZip).append(" to ").append(repositoryDir).append("...").toString());
					try {
						jiRepository.download(2, remoteName, Config.getServerUrl(), progressListener, component, context, targetPath, message, null, false);

						// The download counts as successful only if the repository can find the
						// versioned file afterwards.
						downloadedPath = jiRepository.findFile(versionedZip, versionedZip, context);
					}
					catch (Exception downloadException)
					{
						jiLogManager.handleException(context, downloadException);
						downloadedPath = null;

						this.errorCode = 2;
						this.errorMessage = new StringBuffer().append(getDecoderTitle()).append(": ").append(downloadException.getMessage()).toString();
					}

					if (downloadedPath != null) {
						Config.setStatus(expandTitle);

						if (progressListener != null) {
							progressListener.onActivate(new Event(this, 1, expandTitle));
						}
						if ((!silent) && (!background)) {
							notifyProgress(progressListener, new Event(this, 9, expandTitle));
						}
						notifyProgress(progressListener, new Event(this, 4, "0"));

						zipPath = new StringBuffer().append(repositoryDir).append("/").append(zipName).toString();
						AppUtil.copyFile(downloadedPath, zipPath, context);
					}

					Config.setStatus(loadTitle);

					// Verifies the copied archive: a non-empty file is kept; an empty one triggers
					// uninstall and deletion, a timed message naming the base URL plus archive
					// name, and a false result.
					if ((zipPath != null) && (canAutoUpdate())) {
						long size = DocumentSource.getFileLength(zipPath, context);
						if (size > 0L) {
							zipPath = DocumentSource.resolvePath(zipPath, context);
							log(new StringBuffer().append("Auto-Update, #9 downloaded (").append(AppUtil.formatSize(size, context)).append(")...").toString());
						}
						else {
							try {
								uninstallLibs(component, context);

								DocumentSource.delete(zipPath, context);
							} catch (Exception ignored) {
							}
							versionedZip = new StringBuffer().append(Config.getBaseUrl(context)).append(versionedZip).toString();

							log(new StringBuffer().append("Auto-Update, file not found! (").append(versionedZip).append(")...").toString());

							DialogUtil.showTimedMessage(AppResources.getTitle(context), new StringBuffer().append(versionedZip).append("\n ----- ").append(MessageResources.getMessage(260, context)).append(" -----").toString(), component, 60, null, progressListener, context);

							loaded = false;
							zipPath = null;
						}
					}
				}

				// Expands the archive into the install directory, in versioned mode for versioned
				// repositories. Success sets downloaded, which turns on the auto-update log lines
				// of the load step, and registers the files when the installer asks for it. On
				// failure the install and archive are removed if canAutoUpdate allows it, and
				// loaded becomes false.
				if (zipPath != null) {
					log(new StringBuffer().append("Auto-Update, exporting PDF library ").append(zipName).append("...").toString());
					Config.setStatus(expandTitle);

					notifyProgress(progressListener, new Event(this, 1, expandTitle));
					if ((!silent) && (!background)) {
						notifyProgress(progressListener, new Event(this, 9, expandTitle));
					}
					String installDir = NativeLibs.getInstallDir(getLibDirName(), context);
					boolean versioned = false;
					if (jiRepository.isVersioned(context)) {
						versioned = true;
					}
					if (ZipArchive.installFull(zipPath, installDir, null, true, context, false, true, Event.forListener(progressListener), false, false, versioned, null, this, null))
					{
						if (Installer.needsRegistration(context, Config.isDebugMode(context))) {
							String[] entries = ZipArchive.listNames(zipPath);
							if (entries != null) {
								NativeLibs.registerFiles(component, context, installDir, entries);
							}
						}

						log("Auto-Update, expanded.");
						downloaded = true;
					}
					else {
						try {
							if (canAutoUpdate()) {
								uninstallLibs(component, context);

								DocumentSource.delete(zipPath, context);
							}
						}
						catch (Exception deleteException) {
							jiLogManager.handleException(context, deleteException);
						}
						log(new StringBuffer().append("Auto-Update, unable to expand ").append(zipName).append("!").toString());
						loaded = false;
					}

					// Both archive copies are deleted after expansion whatever its result; the
					// second delete uses downloadedPath with backslashes turned into forward
					// slashes, and any exception is only logged.
					try
					{
						if (zipPath != null)
							DocumentSource.delete(zipPath, context);
					}
					catch (Exception deleteException) {
						jiLogManager.handleException(context, deleteException);
					}
					try
					{
						if (versionedZip != null)
						{
							DocumentSource.delete(AppUtil.replaceAll(DocumentSource.resolvePath(downloadedPath, context), "\\", "/"), context);
						}
					}
					catch (Exception deleteException) {
						jiLogManager.handleException(context, deleteException);
					}
				}
				else {
					loaded = false;
				}
			}

			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log(new StringBuffer().append("Loaded status: ").append(loaded).toString());
			}
			// Second phase: even after a fresh expand, the libraries must pass another
			// NativeLibs.processLibraries call, made with different flags from the presence check,
			// before anything is loaded into the process.
			if (loaded) {
				boolean installed = false;

				String[] libraries = getLibraryNames();
				if (libraries != null) {
					if (NativeLibs.processLibraries(component, context, progressListener, getLibDirName(), libraries, false, false, false)) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
							log(new StringBuffer().append("Installed PDF ").append(getLibraryVersionString()).append(" Libraries").toString());
						installed = true;
					}
					else
					{
						boolean mismatch = false;
						String ourVersion = "";
						String otherVersion = "";

						switch (this.libraryVersion) {
						case 7:
							if (NativeLibs.processLibraries(component, context, progressListener, getLibDirName(), libraries, false, false, false))
							{
								ourVersion = "7.0";
								otherVersion = "8.1";
								mismatch = true;
							}
							break;
						case 8:
							if (NativeLibs.processLibraries(component, context, progressListener, getLibDirName(), libraries, false, false, false))
							{
								ourVersion = "8.1";
								otherVersion = "7.0";
								mismatch = true;
							}
							break;
						default:
							break;
						}
						// A mismatch records errorCode 2 and a formatted message for
						// getErrorMessage; since installed stays false, loaded becomes false below
						// either way.
						if (mismatch) {
							log("ERROR: Expected PDF 8.1 libraries and found PDF 7.0 libraries");

							String title = new StringBuffer().append(getDecoderTitle()).append(" (").append(getVersionedZipName()).append(")").toString();

							this.errorMessage = MessageResources.getMessage(1344, context, new String[] { title, otherVersion, ourVersion });
							this.errorCode = 2;
						}
					}

				}

				if (installed) {
					if (areLibFilesPresent()) {
						// Loading runs under the LibState lock also taken by openLibraries and
						// uninstallLibs, so only one thread loads or unloads native code at a
						// time.
						synchronized (libState) {
							try {
								if (downloaded) {
									log("Auto-Update, loading PDF library...");
								}
								Config.setStatus(loadTitle);

								notifyProgress(progressListener, new Event(this, 1, loadTitle));
								if ((!silent) && (!background)) {
									notifyProgress(progressListener, new Event(this, 9, loadTitle));
								}
								// On Mac only the last library in the list is loaded explicitly,
								// and progress jumps straight to 100.
								if (Platform.isMac(context)) {
									String libraryPath = DocumentSource.toNativePath(NativeLibs.getLibraryPath(getLibDirName(), libraries[(libraries.length - 1)], context));

									if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
										log(new StringBuffer().append("Load library: ").append(libraryPath).toString());
									}

									loadNativeLib(component, context, libraryPath, null);

									notifyProgress(progressListener, new Event(this, 4, 100));
								}
								else {
									long start = System.currentTimeMillis();
									// With the NATIVE_LIB_LOAD option only the last library is
									// loaded from Java, given the locator's native directory when
									// there is one; that directory is kept in LibState so
									// uninstallLibs can release it. PDJNI.initLibs then runs with
									// the install directory, and a failed PDJNI.isLibraryOK check
									// turns the result into false.
									if (DocumentFlags.getBoolOptionValue(context, DocumentFlags.NATIVE_LIB_LOAD)) {
										if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
											log("Loading of PDF libraries will be done in native code.");
										}

										String libraryPath = DocumentSource.toNativePath(NativeLibs.getLibraryPath(getLibDirName(), libraries[(libraries.length - 1)], context));
										if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
											log(new StringBuffer().append("Load library: ").append(libraryPath).toString());
										}
										if (this.libraryLocator != null) {
											String nativeDir = this.libraryLocator.getNativeDir();
											loadNativeLib(component, context, libraryPath, nativeDir);

											libState.nativeDir = nativeDir;
										}
										else {
											loadNativeLib(component, context, libraryPath, null);
										}

										long elapsed = System.currentTimeMillis() - start;
										if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
											log(new StringBuffer().append("Load library phase #1 took: ").append(elapsed).append("ms").toString());
										}

										notifyProgress(progressListener, new Event(this, 4, 100));
									}
									else {
										// Otherwise every library is loaded in list order and only
										// the last one receives the native directory. Progress is
										// 100 * index / count, so with 14 libraries the event
										// after index 7 reports 50.
										for (int index = 0; index < libraries.length; index++) {
											String libraryPath = DocumentSource.toNativePath(NativeLibs.getLibraryPath(getLibDirName(), libraries[index], context));

											if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
												log(new StringBuffer().append("Load library: ").append(libraryPath).toString());
											}

											if (index == libraries.length - 1) {
												if (this.libraryLocator != null) {
													String nativeDir = this.libraryLocator.getNativeDir();

													loadNativeLib(component, context, libraryPath, nativeDir);

													libState.nativeDir = nativeDir;
												}
												else {
													loadNativeLib(component, context, libraryPath, null);
												}

											}
											else
												loadNativeLib(component, context, libraryPath, null);
											notifyProgress(progressListener, new Event(this, 4, 100 * index / libraries.length));
										}
									}

									if (DocumentFlags.getBoolOptionValue(context, DocumentFlags.NATIVE_LIB_LOAD)) {
										PDJNI.initLibs(NativeLibs.getInstallDir(getLibDirName(), context), DocumentFlags.getBoolOptionValue(context, DocumentFlags.NATIVE_INIT_FLAG));

										if (!PDJNI.isLibraryOK()) {
											loaded = false;
										}

									}

									long elapsed = System.currentTimeMillis() - start;
									if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
										log(new StringBuffer().append("Load library total took: ").append(elapsed).append("ms").toString());
									}

								}

								notifyProgress(progressListener, new Event(this, 4, 0));
								if (downloaded) {
									log("Auto-Update, loaded.");
								}
								notifyProgress(progressListener, new Event(this, 1, ""));
							}
							catch (Exception loadException) {
								// Any exception while loading prints its trace and fails the load;
								// the status text is cleared either way.
								loadException.printStackTrace();
								loaded = false;
							}
							Config.setStatus(null);
						}
					} else { loaded = false; }
				} else { loaded = false; }

			}

			// On success the listener gets event 1 with the install title, and event 9 as well
			// unless the load is silent or in the background; the same 1 and 9 pairing is used for
			// every status title in this method.
			if (loaded) {
				if ((progressListener != null) && (!silent) && (!background)) {
					Config.setStatus(installTitle);
				}

				if (progressListener != null) {
					progressListener.onActivate(new Event(this, 1, installTitle));
				}
				if ((progressListener != null) && (!silent) && (!background))
					progressListener.onActivate(new Event(this, 9, installTitle));
			}
		}
		catch (Exception loadException) {
			jiLogManager.handleException(context, loadException);
			loaded = false;
		} finally {
			// Runs on every exit, including the early return for an unknown version, so the busy
			// status set before the download is always cleared.
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log(new StringBuffer().append("Load complete.").append(loaded ? " Load ok." : " Load failure.").toString());
			}
			Config.setBusy(false, 0, progressListener, this);
		}
		return loaded;
	}

	/**
	 * Delegates to SecureLoader with a callback that performs the actual System.load of the path
	 * it is given; the native directory, when present, is passed along with the library path.
	 */
	private void loadNativeLib(Component component, String context, String libraryPath, String nativeDir)
	{
		SecureLoader.load(libraryPath, context, nativeDir, new LoadCallback(){
			public void loadLibrary(String path) {
				if(jiLogManager.isTrace(jiLogManager.TRACE_NATIVE))
					jiPdfDecoder.this.log(new StringBuffer().append("Loading ").append(path).append(" in classloader ").append(getClass().getClassLoader()).toString());
				System.load(path);
			}
		});
	}

	/**
	 * Checks the loaded library through ViewerInfo; a result that AppUtil.isEmpty accepts means
	 * the library is usable, anything else is the error message that openLibraries stores.
	 */
	private String checkViewerInfo(Object viewer, String context, boolean headless, boolean debugMode, boolean secure)
	{
		ViewerInfo viewerInfo = new ViewerInfo(context, getDecoderTitle(), Config.isDebugMode(context));
		return viewerInfo.check(viewer, headless, debugMode, secure);
	}

	/**
	 * Sends one event only when a listener is present.
	 */
	private final void notifyProgress(ActivationListener progressListener, Event event) {
		if (progressListener != null)
			progressListener.onActivate(event);
	}
	/**
	 * Unloads and removes the installed native libraries and both archive copies under the
	 * LibState lock, with trace output blocked. On platforms other than Mac the native-load case
	 * first deinitializes the bridge, ignoring a missing link, and a recorded native directory is
	 * released and forgotten. Every delete ignores its own failure.
	 */
	public final void uninstallLibs(Component component, String context) {
		boolean blocked = false;
		synchronized (libState)
		{
			try
			{
				blocked = jiLogManager.blockTrace;
				jiLogManager.blockTrace = true;
				if (!Platform.isMac(context))
				{
					if (DocumentFlags.getBoolOptionValue(context, DocumentFlags.NATIVE_LIB_LOAD))
					{
						try
						{
							PDJNI.deinitLibs();
						}
						catch (UnsatisfiedLinkError ignored) {
						}
					}
					if (!AppUtil.isEmpty(libState.nativeDir))
					{
						NativeLibs.processLibraries(component, context, null, null, new String[] { libState.nativeDir }, true, false, true);

						libState.nativeDir = null;
					}
				}

				NativeLibs.processLibraries(component, context, null, getLibDirName(), getLibraryNames(), true, false, false);

				String repositoryDir = DocumentSource.resolvePath(jiRepository.getDirectory(context), context);
				String zipName = peekZipName();
				String zipPath = new StringBuffer().append(repositoryDir).append(File.separator).append(zipName).toString();

				// The versioned archive path is derived the same way as getVersionedZipName, but
				// joined with the platform separator.
				String versionedZipPath = new StringBuffer().append(repositoryDir).append(File.separator).append(AppUtil.replaceAll(zipName, Versions.getVersion(zipName), "v1")).toString();
				try
				{
					jiLogManager.blockTrace = true;

					DocumentSource.delete(zipPath, context);
				}
				catch (Exception ignored)
				{
				}
				// On Mac the Font directory inside the install directory is also removed.
				if (Platform.isMac(context)) {
					String fontDir = new StringBuffer().append(NativeLibs.getInstallDir(getLibDirName(), context)).append(File.separator).append("Font").toString();
					try
					{
						DocumentSource.delete(fontDir, context);
					} catch (Exception ignored) {
					}
				}
				try {
					DocumentSource.delete(versionedZipPath, context);
				}
				catch (Exception ignored) {
				}
				finally {
					// This inner finally turns blocking off, but the outer finally then restores
					// whatever value was saved on entry.
					jiLogManager.blockTrace = false;
				}
			}
			catch (Exception ignored)
			{
			}
			finally
			{
				jiLogManager.blockTrace = blocked;
			}
		}
	}

	/**
	 * Snaps resolutions in some bands to fixed values and leaves the rest unchanged: 15 or less
	 * stays, over 15 to under 25 becomes 25, 25 to under 51 stays, 51 to under 61 becomes 61, 61
	 * to under 76 stays, 76 to under 101 becomes 101, 101 to under 149 stays, 149 to under 200
	 * becomes 149, 200 to under 301 becomes 301, and 301 or more stays. For example 90 becomes 101
	 * and 170 becomes 149.
	 */
	private final double modifyResolutionForSP0417(double resolution)
	{
		if (debug) {
			System.out.println(new StringBuffer().append("jiPdfDecoder.modifyResolutionForSP0417(): resolution=").append(resolution).toString());
		}

		if (resolution <= 15.0D)
		{
		}
		else if (resolution < 25.0D)
			resolution = 25.0D;
		else if (resolution < 51.0D)
		{
		}
		else if (resolution < 61.0D)
			resolution = 61.0D;
		else if (resolution < 76.0D)
		{
		}
		else if (resolution < 101.0D)
			resolution = 101.0D;
		else if (resolution < 149.0D)
		{
		}
		else if (resolution < 200.0D)
			resolution = 149.0D;
		else if (resolution < 301.0D)
			resolution = 301.0D;
		if (debug) {
			System.out.println(new StringBuffer().append("jiPdfDecoder.modifyResolutionForSP0417(): resolution=").append(resolution).toString());
		}

		return resolution;
	}
	/**
	 * With version 7 libraries and the RESOLUTION_FIX setting the requested resolution is snapped
	 * first; decodeHeader snaps again inside its memory-limit branch.
	 */
	public PageImage decodeImage(FilterContext request, String context, double resolution) throws Exception {
		if ((this.libraryVersion == 7) && (request.panel.getBooleanSetting(DocumentFlags.RESOLUTION_FIX))) {
			resolution = modifyResolutionForSP0417(resolution);
		}
		return decodeHeader(request, context, resolution);
	}

	/**
	 * True when the last header decode or document open hit an UnsatisfiedLinkError.
	 */
	public final boolean isLinkFailed() {
		return this.linkFailed;
	}

	/**
	 * Opens the libraries and document as needed. Fills an PageImage with the page size in
	 * pixels at the given resolution, the bit depth and the page count. Returns null when the
	 * libraries or document cannot be opened or anything throws. A native link error also sets
	 * linkFailed.
	 */
	private PageImage decodeHeader(FilterContext request, String context, double resolution)
			throws Exception
	{
		// Resets per-decode state so flags from an earlier page do not carry into this one.
		this.linkFailed = false;
		this.headerDone = false;
		this.dibDone = false;
		this.annotationsDone = false;

		this.authFailed = false;

		// Starts from a cached header when HeaderCache has one for this request; otherwise a new
		// PageImage is created below.
		PageImage header = HeaderCache.lookup(request, context, this.logger);
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log("Processing header...");
			}
			clearCancel();

			this.listener = request.listener;
			// Hidden requests suppress progress display unless their render type is 6;
			// fillDibAction recomputes the same flag.
			this.progressSuppressed = ((request.hidden) && (request.renderType != 6));

			// A library load failure ends the header with null; errorMessage and errorCode may
			// explain why.
			if (!openLibraries(request, context)) {
				return null;
			}
			if ((!areLibFilesPresent()) && (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))) {
				log(new StringBuffer().append("The Libraries are loaded but the fonts are not installed ").append(Thread.currentThread()).toString());
			}

			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log(new StringBuffer().append("Header waiting for PDF library, thread ").append(Thread.currentThread()).toString());
			}

			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log(new StringBuffer().append("Header initializing PDF library for thread ").append(Thread.currentThread()).toString());
			// The native library and document are opened only when the cached header is not in use
			// and no document is held. Opening is tried up to three times, but authFailed from a
			// cancelled password prompt stops the retries, since setting attempts to 0 ends the
			// loop.
			if ((!request.useCachedHeader) && (this.document == null)) {
				initLibrary(this, request.panel);
				for (int attempts = 3; attempts > 0; attempts--) {
					this.document = openRequestDocument(request, context, request.fileName);

					if (this.document != null)
						break;
					if (this.authFailed) {
						attempts = 0;
					}
					log(new StringBuffer().append("Library failed to load document while processing page ").append(request.pageNumber).append(", retrying...").toString());
				}

				if (this.document == null) {
					log(new StringBuffer().append("Library failed to load document while processing page ").append(request.pageNumber).append("!").toString());

					return null;
				}
			}

			// Page numbers below 1 are raised to 1, writing back into the request.
			request.pageNumber = Math.max(request.pageNumber, 1);

			int pageNumber = request.pageNumber;
			if (((this.document != null) || (request.useCachedHeader)) && (pageNumber > 0)) {
				PDPage page = null;
				try
				{
					// 200 x 200 is only a placeholder; with a document it is replaced by the crop
					// box size in points, with width and height swapped for pages rotated 90 or
					// 270.
					if (header == null) {
						header = new PageImage();
					}
					header.setHeight(200);
					header.setWidth(200);
					int documentPage = pageNumber;
					if (this.document != null) {
						documentPage = resolvePageNumber(this.document, pageNumber, request.pageSpec, request.panel);

						// acquirePage takes a zero-based index while documentPage is one-based;
						// the page is released in the finally block below.
						page = this.document.acquirePage(documentPage - 1);

						ASFixedRectHolder cropHolder = new ASFixedRectHolder();
						page.getCropBox(cropHolder);
						int rotate = page.getRotate();
						if ((rotate != 90) && (rotate != 270)) {
							header.setWidth(cropHolder.getValue().right.intValue() - cropHolder.getValue().left.intValue());
							header.setHeight(cropHolder.getValue().top.intValue() - cropHolder.getValue().bottom.intValue());
						}
						else
						{
							header.setHeight(cropHolder.getValue().right.intValue() - cropHolder.getValue().left.intValue());
							header.setWidth(cropHolder.getValue().top.intValue() - cropHolder.getValue().bottom.intValue());
						}

					}

					// Bit depth is the shared settings' default, lowered to the request's color
					// parameter when that is positive: a default of 24 with a requested 8 gives 8,
					// while a requested 32 leaves 24.
					ensureCache(context);
					this.requestedBitDepth = -1;
					this.bitDepth = config.getInt(AppUtil.DEFAULT_BIT_DEPTH);

					this.requestedBitDepth = Params.getBitDepth(context, request.colorParameter);

					if (this.requestedBitDepth > 0) {
						this.bitDepth = Math.min(this.requestedBitDepth, this.bitDepth);
					}
					boolean limitMemory = config.getBoolean(DocumentFlags.AUTO_LIMIT_PDF_RESOLUTION);
					if (header != null) {
						header.unscaledWidth = header.getWidth();
						header.unscaledHeight = header.getHeight();
						header.baseDpiX = 72.0D;
						header.baseDpiY = 72.0D;
					}
					if (limitMemory) {
						// Memory limit: the pixel count at the requested resolution is compared
						// with MEMORY_LIMIT, and above it the resolution is divided by the square
						// root of the ratio. A 612 x 792 point page at 200 dpi is 1700 x 2200,
						// 3,740,000 pixels; deeper than 8 bits this becomes 14,960,000 against a
						// doubled limit, so with a limit of 4,000,000 (doubled to 8,000,000) the
						// ratio 1.87 has root about 1.367 and the resolution becomes
						// round(146.25), 146.
						int scaledWidth = (int)(header.getWidth() / 72.0D * resolution);
						int scaledHeight = (int)(header.getHeight() / 72.0D * resolution);

						long maxPixels = config.getLong(DocumentFlags.MEMORY_LIMIT);

						long pixels = (long)(int)Math.ceil(scaledWidth) * (int)Math.ceil(scaledHeight);

						if (this.bitDepth > 8) {
							pixels *= 4L;
							maxPixels *= 2L;
						}

						if (pixels > maxPixels) {
							resolution = Math.round(resolution / Math.sqrt((double)pixels / maxPixels));
						}

						// The RESOLUTION_FIX snapping is applied after the memory reduction in
						// this branch, so the reduced value is snapped as well.
						if ((request.panel.getBooleanSetting(DocumentFlags.RESOLUTION_FIX)) && (this.libraryVersion == 7))
							resolution = modifyResolutionForSP0417(resolution);
						header.setWidth((int)Math.ceil(header.getWidth() / 72.0D * resolution));
						header.setHeight((int)Math.ceil(header.getHeight() / 72.0D * resolution));
						header.setDpiX(resolution);
						header.setDpiY(resolution);
					} else {
						header.setWidth((int)Math.ceil(header.getWidth() / 72.0D * resolution));
						header.setHeight((int)Math.ceil(header.getHeight() / 72.0D * resolution));
					}

					// largest allowed edge of the rendered page in pixels
					int maxSize = 14400;

					// Only the longer side is checked against maxSize; it is clamped and the other
					// side and the resolution are scaled by the same factor. A 10000 x 20000
					// header at 300 dpi gets the factor 0.72 and becomes 7200 x 14400 at 216 dpi.
					if ((header.getHeight() > header.getWidth()) && (header.getHeight() > maxSize)) {
						double scale = (double)maxSize / header.getHeight();
						header.setHeight(maxSize);
						header.setWidth((int)(header.getWidth() * scale));

						resolution = (int)(resolution * scale);
					}
					else if ((header.getWidth() > header.getHeight()) && (header.getWidth() > maxSize)) {
						double scale = (double)maxSize / header.getWidth();

						header.setWidth(maxSize);
						header.setHeight((int)(header.getHeight() * scale));

						resolution = (int)(resolution * scale);
					}
					// Without an open document but with an existing image source, size, depth,
					// resolution, page-fixed flag and page count come from the request's image
					// instead.
					if ((this.document == null) && (request.imageSource != null)) {
						header.setWidth(request.imageSource.getWidth());
						header.setHeight(request.imageSource.getHeight());
						this.bitDepth = request.image.bitsPerPixel;
						header.setDpiX(request.image.getXResolution());
						header.setDpiY(request.image.getYResolution());
						this.pageFixed = request.image.pageNumberSet;
						header.setPageCount(request.image.getPageCount());
					}
					else {
						header.setDpiX(resolution);
						header.setDpiY(resolution);
						// A numeric page parameter means the header reports one page; otherwise
						// the document's page count, or 1 without a document.
						if (AppUtil.toInt(request.pageSpec, -1, context) != -1)
							header.setPageCount(1);
						else if (this.document != null)
							header.setPageCount(this.document.getNumPages());
						else {
							header.setPageCount(1);
						}
					}
					String formatName = new StringBuffer().append("PDF ").append(this.libraryVersion).toString();
					// Header pixel format follows bitDepth: 1 gives 1-bit mono, 8 gives 8-bit
					// gray, and any other value full color with three 8-bit samples.
					switch (this.bitDepth) {
					case 1:
						header.description = new StringBuffer().append(formatName).append(" (Grayscale mono)").toString();
						header.bitDepth = 1;
						header.samplesPerPixel = 1;
						header.bitsPerPixel = 1;
						break;
					case 8:
						header.description = new StringBuffer().append(formatName).append(" (Grayscale)").toString();
						header.bitDepth = 8;
						header.samplesPerPixel = 1;
						header.bitsPerPixel = 8;

						break;
					default:
						header.description = new StringBuffer().append(formatName).append(" (Full color)").toString();
						header.bitDepth = 8;
						header.samplesPerPixel = 3;
						header.bitsPerPixel = 24;
					}

					header.properties = new Hashtable();

					// sourceLength is the size of the request's source file, while loadedLength
					// below is the closed length seen by the stream file system when one is
					// active.
					header.sourceLength = DocumentSource.getFileLength(request.source.getPath(), context);

					header.fileName = request.fileName;
					header.pageNumber = pageNumber;
					header.pageIndex = documentPage;

					header.pageNumberSet = this.pageFixed;
					try
					{
						if (page != null) {
							// A failure to count annotations leaves hasAnnotations at its previous
							// value instead of failing the header.
							header.hasAnnotations = (PDJNI.PDPageGetNumAnnots(page) > 0);
						}
					}
					catch (PDFLException ignored)
					{
					}
				}
				finally
				{
					if (page != null)
						page.release();
				}
			}
			// Without a header nothing will be rendered, so the document and native library are
			// released now.
			if (header == null)
			{
				releaseAll();
			}
		} catch (UnsatisfiedLinkError linkError) {
			// A link error sets linkFailed and, like any other exception, returns null after
			// printing the trace; headerDone is still set below.
			linkError.printStackTrace();
			this.linkFailed = true;
			header = null;
		} catch (Exception exception) {
			exception.printStackTrace();
			header = null;
		}

		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			log("Processed header.");
		}
		if ((header != null) && (this.fileSystem != null)) {
			header.loadedLength = this.fileSystem.getClosedLength();
		}
		else if ((header != null) && (header.fileName != null)) {
			header.loadedLength = DocumentSource.getFileLength(header.fileName, context);
		}

		// Only a successful header is marked complete with state 5 and tagged with the PDF content
		// type.
		if (header != null) {
			header.complete = true;
			header.setState(5);
		}
		this.headerDone = true;
		if ((AppUtil.isHeadless()) && (header != null)) {
			header.formatExtension = "pdf";
			header.mimeType = "application/pdf";
		}
		if (header != null) {
			header.contentType = "application/pdf";
		}
		return header;
	}

	/**
	 * Loads the native libraries once per process: the first caller runs loadLibraries under the
	 * LibState lock and then checks the viewer info, and later callers just read the cached flag.
	 * A failed viewer check uninstalls the libraries, clears the flag and sets errorCode 1, so the
	 * next call starts again.
	 */
	private boolean openLibraries(FilterContext request, String context) {
		boolean loaded = false;
		synchronized (libState)
		{
			if (!libState.loaded) {
				libState.loaded = loadLibraries(request.panel, context, request.listener, request.silent, request.hidden);

				if (libState.loaded) {
					this.errorMessage = checkViewerInfo(request.panel, context, AppUtil.isHeadless(), Config.isDebugMode(context), AppUtil.isSecure());

					if (!AppUtil.isEmpty(this.errorMessage)) {
						uninstallLibs(request.panel, context);

						libState.loaded = false;
						this.errorCode = 1;
					}

				}

			}

			loaded = libState.loaded;
		}
		return loaded;
	}

	/**
	 * Initializes the native library for this instance once: while busy is false it calls
	 * PDFLInitI with the font, CMap and Unicode directories under the install directory, replaces
	 * any previous stream file system and registers the new one, then sets busy. releaseAll clears
	 * busy after terminating the library, keeping init and term paired per instance. A failure in
	 * the file system setup is only printed, and busy is still set.
	 */
	public final void initLibrary(JNIUtil util, DocumentPanel viewer) throws PDFLException {
		if (!isBusy()) {
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log(new StringBuffer().append("Initializing PDF library for thread ").append(Thread.currentThread()).toString());
			PDJNI.PDFLInitI(getFontPaths(), new StringBuffer().append(getLibDirPath()).append("CMap").toString(), new StringBuffer().append(getLibDirPath()).append("Unicode").toString(), util);

			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log(new StringBuffer().append("INIT Client count=").append(PDJNI.getClientCount()).toString());
			}
			try
			{
				// An earlier file system is unregistered from the native side and disposed before
				// a new one is made.
				if (this.fileSystem != null) {
					PDJNI.PDFLJNIASFileSysReleaseFSObjectI();

					this.fileSystem.dispose();
					this.fileSystem = null;
				}
				// The NO_STREAM_FILESYS setting leaves fileSystem null, and loadedLength then
				// falls back to the file length on disk.
				if (!viewer.getBooleanSetting(DocumentFlags.NO_STREAM_FILESYS)) {
					this.fileSystem = new garrarel.pdf.JiStreamFileSys(this.contextId, this);
				}
				if (this.fileSystem != null) {
					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
						log(new StringBuffer().append("init. Loaded: ").append(this.fileSystem).toString());
					PDJNI.PDFLJNIASFileSysSetFSObjectI(this.fileSystem);
					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
						log("init. Have set system.");
				}
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}

			setBusy(true);
		}
	}
	/**
	 * Builds one path per FONT_DIRS entry by appending it to the install directory, which already
	 * ends in a separator.
	 */
	private String[] getFontPaths() {
		String libDir = getLibDirPath();
		String[] fontPaths = new String[FONT_DIRS.length];
		for (int index = 0; index < fontPaths.length; index++) {
			fontPaths[index] = new StringBuffer().append(libDir).append(FONT_DIRS[index]).toString();
		}
		return fontPaths;
	}
	/**
	 * Install directory for the current version with a trailing separator; forward slashes are
	 * turned into the platform separator.
	 */
	private String getLibDirPath() {
		return StartupUtil.replaceAll(new StringBuffer().append(NativeLibs.getInstallDir(getLibDirName(), this.contextId)).append(File.separator).toString(), "/", File.separator);
	}

	/**
	 * Creates the static settings on first use; a failure is ignored and leaves config null.
	 */
	private final void ensureCache(String context)
	{
		try {
			if (config == null)
				config = new DocumentSettings(context);
		} catch (Exception ignored) {
		}
	}

	/**
	 * For 1-bit and 8-bit output returns a cached 256-entry gray palette, building it on first
	 * use; for other depths it returns the current palette field unchanged.
	 */
	public int[] getPalette(DocumentSource file, PageImage header) {
		switch (this.bitDepth) {
		case 1:
			if (this.palette == null) {
				this.palette = buildGrayPalette();
			}

			break;
		case 8:
			if (this.palette == null)
				this.palette = buildGrayPalette();
			break;
		default:
			break;
		}

		return this.palette;
	}

	/**
	 * Collects the page's Text annotations as boxes in pixel coordinates at the given resolution,
	 * hiding each one in the page rendering. The crop box offset from the media box, chosen per
	 * page rotation, shifts annotation rectangles into crop-relative space; coordinates are then
	 * mirrored or swapped for the rotation and scaled by resolution / 72. The loop stops early on
	 * cancel, and a cancelled run returns an empty array.
	 */
	private AnnotBox[] getAnnotations(PDPage page, int pageIndex, PDDoc doc, double resolution)
			throws Exception
	{
		// Subtypes are compared by their string form against this atom.
		ASAtom textAtom = ASAtom.fromString("Text");

		int annotCount = PDJNI.PDPageGetNumAnnots(page);

		ASFixedRect cropRect = new ASFixedRect();
		ASFixedRectHolder cropRectHolder = new ASFixedRectHolder(cropRect);
		PDJNI.PDPageGetCropBox(page, cropRectHolder);

		int pageHeight = cropRectHolder.getValue().top.intValue() - cropRectHolder.getValue().bottom.intValue();

		int pageWidth = cropRectHolder.getValue().right.intValue() - cropRectHolder.getValue().left.intValue();

		double scale = resolution / 72.0D;

		ItemList boxes = null;

		// Sides longer than 150 points are shown as 20 points instead: at 144 dpi, maxSize is 300
		// pixels and defaultSize 40.
		double defaultSize = 20.0D / 72.0D * resolution;
		double maxSize = 150.0D / 72.0D * resolution;

		int offsetY = 0;
		int offsetX = 0;

		ASFixedRectHolder boxHolder = new ASFixedRectHolder();
		page.getCropBox(boxHolder);
		ASFixedRect cropBox = boxHolder.getValue();

		page.getMediaBox(boxHolder);
		ASFixedRect mediaBox = boxHolder.getValue();

		int rotate = page.getRotate();

		// Rotations 90 and 270 use the bottom offset for x and the left offset for y; rotation 180
		// uses the crop left itself for x rather than its distance from the media box; any other
		// rotation leaves both offsets 0.
		if (rotate == 0) {
			offsetX = cropBox.left.intValue() - mediaBox.left.intValue();

			offsetY = cropBox.bottom.intValue() - mediaBox.bottom.intValue();
		}
		else if (rotate == 90) {
			offsetX = cropBox.bottom.intValue() - mediaBox.bottom.intValue();

			offsetY = cropBox.left.intValue() - mediaBox.left.intValue();
		}
		else if (rotate == 270) {
			offsetX = cropBox.bottom.intValue() - mediaBox.bottom.intValue();

			offsetY = cropBox.left.intValue() - mediaBox.left.intValue();
		}
		else if (rotate == 180) {
			offsetX = cropBox.left.intValue();
			offsetY = cropBox.bottom.intValue() - mediaBox.bottom.intValue();
		}

		for (int index = 0; (index < annotCount) && (!isCancelled()); index++) {
			PDAnnot annot = PDJNI.PDPageGetAnnot(page, index);

			if (PDJNI.PDAnnotGetSubtype(annot).toString().equals(textAtom.toString()))
			{
				// mark the note annotation as hidden in the rendering
				PDJNI.PDAnnotSetFlags(annot, PDJNI.PDAnnotGetFlags(annot) | 2);

				IntHolder contentsLength = new IntHolder();
				IntHolder titleLength = new IntHolder();

				ASFixedRect annotRect = new ASFixedRect();
				ASFixedRectHolder annotRectHolder = new ASFixedRectHolder(annotRect);
				annot.getRect(annotRectHolder);

				CosObj annotObj = PDJNI.PDAnnotGetCosObj(annot);
				CosObj titleObj = PDJNI.CosDictGet(annotObj, ASAtom.fromString("Title"));

				String title = "";
				short titleType = PDJNI.CosObjGetType(titleObj);
				// Title and Contents are copied only when the entry exists and has type code 5,
				// the type this code reads with CosCopyStringValue; otherwise they stay empty
				// strings.
				if ((titleObj != null) && (titleType == 5)) {
					title = PDJNI.CosCopyStringValue(titleObj, titleLength);
				}
				CosObj contentsObj = PDJNI.CosDictGet(annotObj, ASAtom.fromString("Contents"));

				String contents = "";
				short contentsType = PDJNI.CosObjGetType(contentsObj);
				if ((contentsObj != null) && (contentsType == 5)) {
					contents = PDJNI.CosCopyStringValue(contentsObj, contentsLength);
				}
				if (boxes == null) {
					boxes = new ItemList("jiPDfDecoder:annotList");
				}
				ASFixedRect rect = annotRectHolder.getValue();
				int width = (int)((rect.right.intValue() - rect.left.intValue()) * scale);

				int height = (int)((rect.top.intValue() - rect.bottom.intValue()) * scale);

				int y;
				int x;
				// For 90, x comes from the top edge and y from the left edge; 180 mirrors x
				// against the page width and takes y from the top; 270 mirrors x against the page
				// height and y against the page width.
				if (rotate == 90) {
					x = (int)((rect.top.intValue() - offsetX) / 72.0D * resolution);

					y = (int)((rect.left.intValue() - offsetY) / 72.0D * resolution);
				} else {
					if (rotate == 180) {
						x = (int)((pageWidth - rect.left.intValue() + offsetX) / 72.0D * resolution);

						y = (int)((rect.top.intValue() - offsetY) / 72.0D * resolution);

					}
					else if (rotate == 270) {
						x = (int)((pageHeight - rect.top.intValue() + offsetX) / 72.0D * resolution);

						y = (int)((pageWidth - rect.left.intValue() + offsetY) / 72.0D * resolution);
					} else {
						// Rotation 0 at 144 dpi, crop equal to media, on a 792-point-high page: a
						// note with left 100, top 700, right 120 and bottom 680 is 40 x 40, with x
						// = 100 / 72 * 144 = 200 and y = (792 - 700) * 2 = 184, so its centre is
						// (220, 204).
						x = (int)((rect.left.intValue() - offsetX) / 72.0D * resolution);
						y = (int)((pageHeight - rect.top.intValue() + offsetY) / 72.0D * resolution);
					}
				}
				// Each side is checked separately, so an oversized side becomes the default size
				// while the other keeps its own.
				if (width > maxSize) width = (int)defaultSize;
				if (height > maxSize) height = (int)defaultSize;
				// AnnotBox stores the centre in x and y, which addAnnotations then uses as the
				// origin of its Rectangle.
				int centerX = x + width / 2;
				int centerY = y + height / 2;

				boxes.add(new AnnotBox(centerX, centerY, width, height, title, contents));
			}
		}

		// ItemList contents are copied into an array; no Text annotations or a cancel gives an
		// empty array, never null.
		AnnotBox[] annotBoxes;
		if ((boxes != null) && (!isCancelled())) {
			int count = boxes.size();
			annotBoxes = new AnnotBox[count];
			for (int index = 0; index < count; index++) {
				annotBoxes[index] = (AnnotBox)boxes.get(index);
			}
		}
		else {
			annotBoxes = new AnnotBox[0];
		}

		return annotBoxes;
	}

	/**
	 * Truncates fixed-point coordinates to ints; a null point gives null, which quadToRotatedRect
	 * treats as no rectangle.
	 */
	private Point toPoint(ASFixedPoint fixedPoint) {
		Point point = null;
		if (fixedPoint != null) {
			point = new Point(fixedPoint.h.intValue(), fixedPoint.v.intValue());
		}

		return point;
	}

	public AnnotationList decodeAnnotations(String context, PageImage header, DocumentPanel viewer, int pageNumber) throws Exception {
		return buildAnnotations(context, header, viewer, pageNumber);
	}
	/**
	 * Rotates about the origin by degrees converted to radians, truncating each coordinate toward
	 * zero. For 0 degrees it returns (0, 0) rather than the input; transformPoint only calls it
	 * with -90, 90 and 180.
	 */
	private Point rotatePoint(Point point, int degrees) {
		Point rotated = new Point();
		if (degrees != 0) {
			double radians = degrees * 0.017453292519943295D;
			rotated.x = ((int)(Math.cos(radians) * point.x - Math.sin(radians) * point.y));

			rotated.y = ((int)(Math.sin(radians) * point.x + Math.cos(radians) * point.y));
		}

		return rotated;
	}

	/**
	 * Converts a page-space point into coordinates relative to the crop box after the page
	 * rotation, in points. For rotation 0 it only subtracts the crop origin: with crop left 10 and
	 * bottom 20, (110, 220) becomes (100, 200). The other rotations first turn the point by the
	 * opposite angle and then shift it by the crop size and origin; other rotation values return
	 * the point unchanged.
	 */
	private Point transformPoint(PDPage page, Point point)
			throws PDFLException
	{
		ASFixedRectHolder cropHolder = new ASFixedRectHolder();
		page.getCropBox(cropHolder);
		ASFixedRect cropBox = cropHolder.getValue();

		ASFixedRectHolder mediaHolder = new ASFixedRectHolder();
		page.getMediaBox(mediaHolder);
		mediaHolder.getValue();

		int rotate = page.getRotate();
		if (rotate == 0) {
			point.x -= cropBox.left.intValue();
			point.y -= cropBox.bottom.intValue();
		}
		else if (rotate == 90) {
			point = rotatePoint(point, -90);

			int width = cropBox.right.intValue() - cropBox.left.intValue();

			point.x -= cropBox.bottom.intValue();
			point.y = (width + point.y + cropBox.left.intValue());
		}
		else if (rotate == 270) {
			point = rotatePoint(point, 90);

			point.x = (cropBox.top.intValue() - cropBox.bottom.intValue() + point.x + cropBox.bottom.intValue());
			point.y -= cropBox.left.intValue();
		} else if (rotate == 180) {
			point = rotatePoint(point, 180);

			int width = cropBox.right.intValue() - cropBox.left.intValue();
			int height = cropBox.top.intValue() - cropBox.bottom.intValue();

			point.x = (width + point.x + cropBox.left.intValue());
			point.y = (height + point.y + cropBox.bottom.intValue());
		}

		return point;
	}

	/**
	 * Tries to extend an accumulating hit rectangle with the next quad so words on one line merge
	 * into one highlight. Hit rectangles store right and bottom edges in width and height, so for
	 * rotation 0 the new right edge x + width replaces width, 180 moves the left edge to the
	 * quad's x, 270 sets the bottom to y + height and 90 moves the top to the quad's y. Returns
	 * false when the quad is not on the same line, and the caller starts a new rectangle.
	 */
	public boolean adjustRectForRotation(Rectangle rectangle, RotatedRect rotatedRect, boolean tolerant)
	{
		boolean adjusted = false;

		if ((rectangle != null) && (rotatedRect != null)) {
			int rotation = rotatedRect.getRotation();

			if ((rotation == 270) || (rotation == 90)) {
				if (overlapsHorizontally(rectangle, rotatedRect, tolerant)) {
					if (rotation == 270) {
						rectangle.height = (rotatedRect.y + rotatedRect.height);

						adjusted = true;
					} else if (rotation == 90) {
						rectangle.y = rotatedRect.y;

						adjusted = true;
					}
				}
			}
			else if ((rotation == 0) || (rotation == 180)) {
				if (overlapsVertically(rectangle, rotatedRect, tolerant)) {
					if (rotation == 0) {
						rectangle.width = (rotatedRect.x + rotatedRect.width);

						adjusted = true;
					} else if (rotation == 180) {
						rectangle.x = rotatedRect.x;

						adjusted = true;
					}
				}
			}

		}

		return adjusted;
	}

	/**
	 * Same-line test for horizontal text. Tolerant mode accepts tops within half the quad height,
	 * so tops 100 and 104 with height 10 match; strict mode needs the same top and a stored bottom
	 * edge equal to y + height.
	 */
	protected boolean overlapsVertically(Rectangle rectangle, RotatedRect rotatedRect, boolean tolerant)
	{
		boolean overlaps = false;

		if (tolerant) {
			overlaps = Math.abs(rectangle.y - rotatedRect.y) < rotatedRect.height / 2;
		}
		else {
			overlaps = (rectangle.y == rotatedRect.y) && (rectangle.height == rotatedRect.y + rotatedRect.height);
		}

		return overlaps;
	}

	/**
	 * Same-column test for vertical text, mirroring overlapsVertically on the x axis.
	 */
	protected boolean overlapsHorizontally(Rectangle rectangle, RotatedRect rotatedRect, boolean tolerant)
	{
		boolean overlaps = false;

		if (tolerant) {
			overlaps = Math.abs(rectangle.x - rotatedRect.x) < rotatedRect.width / 2;
		}
		else {
			overlaps = (rectangle.x == rotatedRect.x) && (rectangle.width == rotatedRect.x + rotatedRect.width);
		}

		return overlaps;
	}

	/**
	 * Turns a word quad into its crop-relative bounding box plus a rotation read from its corners:
	 * 270 when the top corners share x and the bottom-left y is less than the bottom-right y, 90
	 * when it is greater, 180 when the top corners share y and the top-left y is less than the
	 * bottom-left y, else 0. Any missing corner gives null.
	 */
	private RotatedRect quadToRotatedRect(ASFixedQuad quad, PDPage page) throws PDFLException {
		Point topLeft = toPoint(quad.tl);
		Point topRight = toPoint(quad.tr);
		Point bottomLeft = toPoint(quad.bl);
		Point bottomRight = toPoint(quad.br);

		if ((topLeft != null) && (topRight != null) && (bottomLeft != null) && (bottomRight != null))
		{
			topLeft = transformPoint(page, topLeft);
			topRight = transformPoint(page, topRight);
			bottomLeft = transformPoint(page, bottomLeft);
			bottomRight = transformPoint(page, bottomRight);

			if ((topLeft != null) && (topRight != null) && (bottomLeft != null) && (bottomRight != null))
			{
				// The bounds cover all four transformed corners, so a rotated word still gets an
				// axis-aligned box.
				Rectangle bounds = new Polygon(new int[] { topLeft.x, topRight.x, bottomLeft.x, bottomRight.x }, new int[] { topLeft.y, topRight.y, bottomLeft.y, bottomRight.y }, 4).getBounds();

				page.getRotate();

				int rotation = 0;
				if ((topLeft.x == topRight.x) && (bottomLeft.y < bottomRight.y)) {
					rotation = 270;
				}
				else if ((topLeft.x == topRight.x) && (bottomLeft.y > bottomRight.y))
				{
					rotation = 90;
				}
				else if ((topLeft.y == topRight.y) && (topLeft.y < bottomLeft.y))
				{
					rotation = 180;
				}

				return new RotatedRect(bounds, rotation);
			}

		}

		return null;
	}

	/**
	 * Splits text into words for matching: the line BreakIterator for the context locale gives
	 * segments, and within a segment delimiters end a word while a normal character after
	 * punctuation starts a new one. Separators stay inside a word when they open the segment or
	 * follow a character from leadingChars. For example "foo bar" yields "foo" and "bar",
	 * "end.Next" yields "end." and "Next", and "3.5" stays one word.
	 */
	private final List splitLines(String text, String punctuation, String delimiters, String leadingChars, String separators, String context)
	{
		List words = new ArrayList();

		BreakIterator breakIterator = BreakIterator.getLineInstance(AppUtil.getLocale(context));

		breakIterator.setText(text);
		int start = breakIterator.first();
		int end = start;

		while (end != -1) {
			end = breakIterator.next();
			if (end != -1) {
				// A separator at the very start of the text, as in ",5", is not split off as its
				// own segment: the boundary right after it is skipped.
				if ((end == 1) && (separators.indexOf(text.charAt(0)) != -1) && (text.length() > 1))
				{
					end = breakIterator.next();
				}

				// Moves the segment end forward by whole break segments while the character at the
				// end is punctuation, so trailing marks stay with the preceding word.
				for (; (end < text.length()) && (punctuation.indexOf(text.charAt(end)) != -1); end = breakIterator.next());
				String word = null;
				StringBuffer buffer = new StringBuffer();
				char[] chars = text.substring(start, end).toCharArray();
				boolean wordComplete = false;
				boolean afterPunctuation = false;

				for (int index = 0; index < chars.length; index++)
				{
					boolean keepSeparator;
					if (index == 0)
						keepSeparator = separators.indexOf(chars[index]) != -1;
					else
						keepSeparator = leadingChars.indexOf(chars[(index - 1)]) != -1;
					if ((keepSeparator) && (separators.indexOf(chars[index]) != -1)) {
						buffer.append(chars[index]);
					}
					else if (punctuation.indexOf(chars[index]) != -1) {
						afterPunctuation = true;
						buffer.append(chars[index]);
					}
					else if (delimiters.indexOf(chars[index]) != -1)
					{
						afterPunctuation = true;
						wordComplete = true;
						word = buffer.toString().trim();
						buffer = new StringBuffer();
					}
					else
					{
						// A normal character after punctuation closes the current word first, so
						// "a.b" within one segment gives "a." and "b".
						if (afterPunctuation)
						{
							wordComplete = true;

							word = buffer.toString().trim();

							buffer = new StringBuffer();
							afterPunctuation = false;
						}
						buffer.append(chars[index]);
					}
					if (wordComplete) {
						if (word.length() > 0) {
							words.add(word);
						}
						wordComplete = false;
						word = null;
					}
				}
				// Whatever remains after the last delimiter becomes a word unless it is blank
				// after trimming.
				if (buffer.length() > 0) {
					String rest = buffer.toString().trim();
					if (rest.length() > 0) words.add(rest);
				}
				start = end;
			}
		}

		return words;
	}

	/**
	 * Searches the document's words for each search term and reports hits page by page to the
	 * SearchHost. Each term becomes a word list; a hit needs consecutive page words matching those
	 * words in order, tested by matchesWord. Matched words become merged highlight rectangles and
	 * a hit text extended by up to four following words. The search honours the application stop
	 * flag and the host's isStopped, releases the page and word list after each page, and once a
	 * word finder exists it ends with searchFinished.
	 */
	public void searchText(SearchResult request, SearchHost searchListener, PageImage header, String context, int pageNumber)
			throws Exception
	{
		if (request == null)
			return;
		boolean trace = jiLogManager.isTrace(jiLogManager.TRACE_FILTER);
		// Without an open document the viewer for the context initializes the library and opens
		// the header's file; if that fails nothing is searched and no callbacks are made.
		if (this.document == null) {
			Object viewerObject = AppUtil.getViewerObject(context);
			if ((viewerObject instanceof DocumentPanel)) {
				DocumentPanel viewer = (DocumentPanel)viewerObject;
				initLibrary(this, viewer);
				this.document = openDocument(viewer, context, header.fileName);
				if (this.document == null)
					log("Potential problem with PDF, open failed#s2.");
			}
			else {
				log("Potential problem with PDF, open failed#s1.");
			}
		}
		if (this.document == null) {
			return;
		}

		List searchTerms = new ArrayList();
		// Each entry of searchTerms is the word list of one term; multi-term requests add one list
		// per term.
		if (request.isMultiTerm()) {
			String[] terms = request.getTerms();
			if (terms != null)
				for (int index = 0; index < terms.length; index++)
					searchTerms.add(splitSearchTerms(terms[index], request.isCaseSensitive()));
		}
		else {
			searchTerms.add(splitSearchTerms(request.getText(), request.isCaseSensitive()));
		}

		PDWordFinder finder;
		// USE_AS_TEXT selects the word finder built with null and zero arguments, whose words
		// getWordText reads as script text; otherwise the extended finder is used.
		if (DocumentFlags.getBoolOptionValue(context, DocumentFlags.USE_AS_TEXT)) {
			finder = this.document.createWordFinder(null, null, null, (short)0, (short)0, null);
		} else {
			finder = this.document.createWordFinderEx();
		}
		boolean stopped = false;
		if (finder != null) {
			PDPage page = null;
			try {
				long lastUpdate = System.currentTimeMillis();
				boolean firstUpdate = true;

				int firstPage = 0;
				int lastPage = this.document.getNumPages();
				// A header fixed to one page limits the search to that page, else a given
				// pageNumber limits it to that page, else every page is searched. Indexes are
				// zero-based, so page 3 searches index 2 only.
				if (header.pageNumberSet) {
					firstPage = header.pageIndex - 1;
					lastPage = header.pageIndex;
				}
				else if (pageNumber != -1) {
					firstPage = pageNumber - 1;
					lastPage = pageNumber;
				}

				// words and wordTexts form a window of page words starting at wordIndex; entries
				// are reused while the window moves, so each word's text is fetched once per term.
				Vector<PDWord> words = new Vector<PDWord>();
				Vector<String> wordTexts = new Vector<String>();
				for (int pageIndex = firstPage; (pageIndex < lastPage) && (!AppUtil.isStopped(context)) && (!stopped); pageIndex++) {
					boolean pageHasHits = false;
					if (page != null) {
						page.release();
						page = null;
					}

					// Hits are reported under the requested pageNumber when one was given, else
					// under the one-based page of the loop.
					int hitPage = pageIndex + 1;
					if (pageNumber != -1)
						hitPage = pageNumber;
					try
					{
						PDWordHolder wordHolder = new PDWordHolder();
						IntHolder wordCountHolder = new IntHolder();
						finder.acquireWordList(pageIndex, wordHolder, null, null, wordCountHolder);

						Iterator iterator = searchTerms.iterator();
						for (; (iterator.hasNext()) && (!AppUtil.isStopped(context)) && (!stopped); stopped = searchListener.isStopped(request))
						{
							List termWords = (List)iterator.next();
							int termCount = termWords.size();

							int wordCount = wordCountHolder.value;

							stopped = searchListener.isStopped(request);

							int wordIndex = 0;
							words.clear();
							wordTexts.clear();
							for (; (wordIndex < wordCount) && (!AppUtil.isStopped(context)) && (!stopped); stopped = searchListener.isStopped(request)) {
								boolean matched = true;

								if (page == null) {
									page = this.document.acquirePage(pageIndex);
								}
								int termIndex = 0;
								// Compares term word termIndex with page word wordIndex +
								// termIndex, taking the text from the window when present and
								// fetching it from the finder otherwise; a word with no text adds
								// nothing to the window and fails the match.
								while ((termIndex < termCount) && (matched) && (wordIndex + termIndex < wordCount) && (!AppUtil.isStopped(context)) && (!stopped))
								{
									matched = false;
									String wordText = null;
									if (words.size() > termIndex) {
										words.elementAt(termIndex);

										wordText = wordTexts.elementAt(termIndex);
									}
									else {
										PDWord word = finder.getNthWord(wordIndex + termIndex);
										String text = getWordText(word);
										try
										{
											if (text != null) {
												wordText = new String(text);
												words.addElement(word);

												wordTexts.addElement(wordText);
											}
										}
										catch (Throwable throwable)
										{
											jiLogManager.handleException(context, throwable);
										}
									}

									if (wordText != null) {
										String compareText;
										if (!request.isCaseSensitive())
											compareText = wordText.toLowerCase();
										else {
											compareText = wordText;
										}
										if (compareText != null) {
											matched = matchesWord(compareText, termIndex == 0, termIndex == termCount - 1, ((String)termWords.get(termIndex)).trim(), request.isWholeWord());
										}

									}

									stopped = searchListener.isStopped(request);

									termIndex++;
								}

								// A match that ran out of page words, leaving fewer cached words
								// than term words, is discarded.
								if ((matched) && (termCount > words.size())) {
									matched = false;
								}
								if ((matched) && (!AppUtil.isStopped(context)) && (!stopped)) {
									pageHasHits = true;
									ASFixedQuadHolder quadHolder = new ASFixedQuadHolder();

									Vector hitRects = new Vector();
									StringBuffer hitText = new StringBuffer();

									Rectangle currentRect = null;
									// Each quad of each matched word becomes a rotated rectangle;
									// quads continuing the current line extend it, others start a
									// new rectangle. Quads after a word's first are merged
									// tolerantly, while a first quad must line up exactly. Only a
									// word's first quad adds its text to the hit text, separated
									// by single spaces.
									for (int hitIndex = 0; (hitIndex < termCount) && (hitIndex < words.size()); hitIndex++) {
										PDWord word = words.elementAt(hitIndex);

										for (int quadIndex = 0; quadIndex < word.getNumQuads(); quadIndex++) {
											if (word.getNthQuad((short)quadIndex, quadHolder))
											{
												RotatedRect rotatedRect = quadToRotatedRect(quadHolder.value, page);

												if (rotatedRect != null) {
													if (trace) {
														log(new StringBuffer().append("search: page:").append(pageIndex).append(" wordIdx:").append(hitIndex).append(" page rotate: ").append(page.getRotate()).append(" word rotate: ").append(rotatedRect.getRotation()).toString());
													}

													if (currentRect == null) {
														currentRect = new Rectangle(rotatedRect.x, rotatedRect.y, rotatedRect.x + rotatedRect.width, rotatedRect.y + rotatedRect.height);

														hitRects.addElement(currentRect);

													}
													else if (!adjustRectForRotation(currentRect, rotatedRect, quadIndex > 0))
													{
														currentRect = new Rectangle(rotatedRect.x, rotatedRect.y, rotatedRect.x + rotatedRect.width, rotatedRect.y + rotatedRect.height);

														hitRects.addElement(currentRect);
													}

													if (quadIndex == 0) {
														if ((hitText.length() > 0) && (" ".indexOf(hitText.charAt(hitText.length() - 1)) == -1))
														{
															hitText.append(" ");
														}

														hitText.append(wordTexts.elementAt(hitIndex));
													}
												}
											}
										}
									}

									// The matched words leave the window and wordIndex skips past
									// them, so overlapping hits are not reported.
									for (int hitIndex = 0; (hitIndex < termCount) && (words.size() > 0); hitIndex++)
									{
										words.removeElementAt(0);
										wordTexts.removeElementAt(0);
									}
									wordIndex += termCount;
									// add up to four following words as context for the hit
									for (int nextIndex = 0; (nextIndex < 4) && (nextIndex + wordIndex < wordCount); nextIndex++) {
										if (words.size() <= nextIndex)
										{
											PDWord word = finder.getNthWord(nextIndex + wordIndex);

											String text = getWordText(word);
											try
											{
												if (text != null) {
													String nextText = new String(text);

													words.addElement(word);

													wordTexts.addElement(nextText);

													if ((hitText.length() > 0) && (" ".indexOf(hitText.charAt(hitText.length() - 1)) == -1))
													{
														hitText.append(" ");
													}

													hitText.append(nextText);
												}
											}
											catch (Throwable throwable)
											{
												jiLogManager.handleException(context, throwable);
											}

										}

									}

									// Every hit is added at once; matchFound is sent for the first
									// hit and then at most once per 500 ms, with a further call
									// after each page in the finally block.
									searchListener.addMatches(hitPage, hitRects, hitText.toString(), request, 1, 72);

									if ((System.currentTimeMillis() - lastUpdate > 500L) || (firstUpdate))
									{
										firstUpdate = false;
										lastUpdate = System.currentTimeMillis();
										searchListener.matchFound(request);
									}
								}
								else {
									// On a miss the window slides by one word.
									if (words.size() > 0) {
										words.removeElementAt(0);
									}
									wordIndex++;
									if (wordTexts.size() > 0) {
										wordTexts.removeElementAt(0);
									}
								}
							}
						}
					}
					catch (Throwable throwable)
					{
						jiLogManager.handleException(context, throwable);
					}
					finally
					{
						try {
							firstUpdate = false;
							lastUpdate = System.currentTimeMillis();
							searchListener.matchFound(request);
						}
						catch (Throwable ignored) {
						}
						double progress = 0.0D;
						try
						{
							// Progress is the page index relative to lastPage in percent, at least
							// 1: with lastPage 10, index 4 reports 40.
							progress = Math.max(100.0D / lastPage * pageIndex, 1.0D);
							searchListener.pageSearched(hitPage, request);
						}
						catch (Throwable ignored)
						{
						}
						try
						{
							searchListener.progress(request, progress, hitPage, pageHasHits);
						} catch (Throwable ignored) {
						}
						try {
							// Each page's word list is released even after an error on that page,
							// which was only logged.
							finder.releaseWordList(pageIndex);
						}
						catch (Throwable ignored)
						{
						}
					}
				}
			}
			finally
			{
				try
				{
					if (page != null)
						page.release();
				} catch (Throwable throwable) {
					jiLogManager.handleException(context, throwable);
				}

				try
				{
					finder.destroy();
				} catch (Throwable ignored) {
				}
				try {
					// searchFinished gets state 3 when the host stopped the search and 1
					// otherwise; an application stop alone still reports 1.
					int state = 1;
					if (stopped) {
						state = 3;
					}
					searchListener.searchFinished(request, pageNumber, state);
				}
				catch (Throwable ignored) {
				}
			}
		}
	}

	/**
	 * Turns a search string into its word list, lowercased unless case sensitive. With
	 * NATIVE_WORD_SPLIT the document splits it and the result is cut at spaces; otherwise
	 * splitLines runs with spaces as delimiters and commas, periods and digits as leading
	 * characters, so "1,000" keeps its comma.
	 */
	private List splitSearchTerms(String text, boolean caseSensitive)
			throws PDFLException
	{
		if (!caseSensitive)
			text = text.toLowerCase();
		List terms;
		if (DocumentFlags.getBoolOptionValue(this.contextId, DocumentFlags.NATIVE_WORD_SPLIT)) {
			terms = new ArrayList();
			String splitText = this.document.getWordSplitString(text);
			StringTokenizer tokenizer = new StringTokenizer(splitText, " ");
			while (tokenizer.hasMoreTokens()) {
				terms.add(tokenizer.nextToken());
			}
		}
		else
		{
			terms = splitLines(text, PUNCTUATION_STRING, " ", ",.1234567890", SEPARATOR_STRING, this.contextId);
		}

		return terms;
	}

	/**
	 * Reads a word's text either as script text from an ASText, destroyed afterwards, or as a
	 * plain string from getString. A library exception is logged and gives null in the first case,
	 * or whatever the holder kept in the second.
	 */
	private final String getWordText(PDWord word) {
		String text = null;

		if (DocumentFlags.getBoolOptionValue(this.contextId, DocumentFlags.USE_AS_TEXT)) {
			ASTextHolder textHolder = new ASTextHolder();
			try {
				word.getASText(0, textHolder);
				return textHolder.value.getScriptText(32);
			} catch (PDFLException exception) {
				jiLogManager.handleException(this.contextId, exception);
			} finally {
				if ((textHolder != null) && (textHolder.value != null)) {
					try {
						textHolder.value.destroy();
					}
					catch (PDFLException ignored) {
					}
					textHolder.value = null;
				}
			}
		} else {
			StringHolder stringHolder = new StringHolder();
			try {
				word.getString(stringHolder);
			} catch (PDFLException exception) {
				jiLogManager.handleException(this.contextId, exception);
			}

			text = stringHolder.value;

		}

		return text;
	}
	/**
	 * Tests one page word against one term word. A trailing space on the page word is dropped
	 * unless the term ends in one. A lone term word matches anywhere inside the word, the first of
	 * several must end the word, the last must start it, and middle words or whole-word searches
	 * need equality. Term "word" matches "keyword" as a first word, "words" as a last word, and
	 * "swordfish" only as a lone word. Both strings must be non-empty, since their last characters
	 * are read.
	 */
	private boolean matchesWord(String word, boolean first, boolean last, String term, boolean wholeWord) {
		String text = word;

		if ((" ".indexOf(term.charAt(term.length() - 1)) == -1) && (" ".indexOf(text.charAt(text.length() - 1)) != -1))
		{
			text = text.substring(0, text.length() - 1);
		}

		if ((first) && (last) && (!wholeWord))
		{
			if (text.indexOf(term) > -1) return true;
		}
		else if ((first) && (!wholeWord)) {
			if (term.length() < text.length()) {
				text = text.substring(text.length() - term.length());
			}

			if (text.equals(term))
				return true;
		}
		else if ((last) && (!wholeWord))
		{
			if (term.length() < text.length()) {
				text = text.substring(0, term.length());
			}

			if (text.equals(term)) return true;
		}
		else if (text.equals(term))
		{
			return true;
		}
		return false;
	}
	/**
	 * Builds locked viewer annotations from the page's Text notes, using the header's resolution
	 * and size for placement. Without a held document it initializes the library and opens the
	 * header's file first. Exceptions are printed and the list built so far is returned;
	 * annotationsDone is set only when nothing threw.
	 */
	private AnnotationList buildAnnotations(String context, PageImage header, DocumentPanel viewer, int pageNumber) throws Exception
	{
		double resolution = header.dpiX;
		int width = header.getWidth();
		int height = header.getHeight();

		AnnotationList annotations = new AnnotationList(context);
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log(new StringBuffer().append("Annotations waiting for PDF library DLL, thread ").append(Thread.currentThread()).toString());
			}

			if (this.document == null) {
				log(new StringBuffer().append("Potential problem with page ").append(pageNumber).append(", we seem to have to open the PDF document before processing annotations").toString());

				initLibrary(this, viewer);
				this.document = openDocument(viewer, context, header.fileName);
				if (this.document == null) {
					log(new StringBuffer().append("Potential problem with page ").append(pageNumber).append(", open failed#6.").toString());
				}

			}

			if (this.document != null) {
				try {
					PDJNI.PDDocGetNumPages(this.document);
				}
				catch (PDFLException exception) {
					exception.printStackTrace();
				}
				String status = null;
				int documentPage = header.pageIndex;

				// header.pageIndex is the one-based document page from resolvePageNumber, so it is
				// reduced by one for acquirePage, while pageNumber stays the viewer page stored on
				// each annotation.
				addAnnotations(annotations, this.document, context, status, documentPage - 1, pageNumber, width, height, resolution, header.silent, header.getOrientation(), viewer);
			}

			if ((header != null) && (this.fileSystem != null)) {
				header.loadedLength = this.fileSystem.getClosedLength();
			}
			else if ((header != null) && (header.fileName != null)) {
				header.loadedLength = DocumentSource.getFileLength(header.fileName, context);
			}

			this.annotationsDone = true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return annotations;
	}

	/**
	 * Creates one annotation per note box: type and style come from viewer options, position from
	 * the box, text from the note's Contents, and the page, image size, resolution and orientation
	 * are attached. Delete, edit, move and resize are all denied, and each starts unselected and
	 * unmodified. The page is always released, and any exception is only printed.
	 */
	private void addAnnotations(AnnotationList annotations, PDDoc doc, String context, String status, int pageIndex, int pageNumber, int width, int height, double resolution, boolean silent, int orientation, DocumentPanel viewer)
			throws Exception
	{
		PDPage page = null;
		try
		{
			page = doc.acquirePage(pageIndex);

			AnnotBox[] annotBoxes = getAnnotations(page, pageIndex, doc, resolution);

			// Status events are sent only when notes exist and the header is not silent.
			if ((annotBoxes.length > 0) && (!silent)) {
				if (this.listener != null) {
					notifyProgress(this.listener, new Event(this, 1, status));
				}
				if ((this.listener != null) && (!silent))
					notifyProgress(this.listener, new Event(this, 9, status));
			}
			for (int index = 0; index < annotBoxes.length; index++) {
				Rectangle bounds = new Rectangle(annotBoxes[index].x, annotBoxes[index].y, annotBoxes[index].width, annotBoxes[index].height);

				Annotation annotation = AnnotationFactory.getInstance().createAnnotation(viewer.getIntOption(DocumentFlags.NOTE_TYPE), viewer, bounds, false, annotBoxes[index].contents, viewer.getIntOption(DocumentFlags.NOTE_STYLE));

				annotation.setSelected(false);
				annotation.setModified(false);
				annotation.setState(2);
				annotation.setPage(pageNumber);
				annotation.setImageInfo(new Dimension(width, height), resolution, resolution, orientation);

				Permissions security = annotation.getPermissions();
				security.setDeletable(false);
				security.setEditable(false);
				security.setMovable(false);
				security.setResizable(false);

				annotations.add(annotation, viewer);
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (page != null)
				page.release();
		}
	}

	/**
	 * Clears the flag polled by render loops, CancelChecker and annotation collection;
	 * decodeHeader and fillDibAction clear it before their work.
	 */
	public final void clearCancel()
	{
		this.cancelState.set(false);
	}

	public void resetFlags() {
		this.authFailed = false;
		this.authCancelled = false;
	}
	public boolean isAuthFailed() {
		return this.authFailed;
	}
	public boolean isAuthCancelled() {
		return this.authCancelled;
	}
	public String getErrorMessage() {
		return this.errorMessage;
	}
	public int getErrorCode() {
		return this.errorCode;
	}
	public final boolean isCancelled() {
		return this.cancelState.get();
	}

	/**
	 * Chooses the one-based document page: a numeric page parameter fixes that page, a non-numeric
	 * one on a single-page viewer fixes page 1, otherwise the requested number is kept; the result
	 * is capped at the page count. For a 3-page document, parameter "5" gives 3 with pageFixed
	 * set. Exceptions leave the value reached so far.
	 */
	private final int resolvePageNumber(PDDoc doc, int pageNumber, Object pageParameter, DocumentPanel viewer)
	{
		int resolved = pageNumber;
		try {
			this.pageFixed = false;

			if (doc != null) {
				if (pageParameter != null) {
					if (AppUtil.isNumber(pageParameter, this.contextId)) {
						int requested = AppUtil.toInt(pageParameter, -1, this.contextId);

						this.pageFixed = (requested != -1);
						if (this.pageFixed)
							resolved = requested;
					}
					else
					{
						try {
							if (viewer.isSinglePage()) {
								resolved = 1;
								this.pageFixed = true;
							}
						}
						catch (Exception ignored)
						{
						}
					}
				}

				resolved = Math.min(resolved, PDJNI.PDDocGetNumPages(doc));
			}
		} catch (Exception ignored) {
		}
		return resolved;
	}

	public void fillDib(FilterContext request, String context) throws Exception
	{
		fillDibAction(request, context);
	}

	/**
	 * Resolves a slash-separated class name, e.g. "java/lang/String" becomes "java.lang.String"; a
	 * failed lookup prints the trace and returns null.
	 */
	public Class classForName(String className)
	{
		String name = className.replace('/', '.');
		Class found = null;
		try
		{
			found = Class.forName(name);
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
		return found;
	}

	/**
	 * Version 7 always uses fixed-point rectangles and 8 or 9 use them only when useFixedMath is
	 * set; any other version returns null, which makes fillDibAction stop before drawing.
	 */
	private final ASRectI createRect() {
		ASRectI rect = null;
		switch (this.libraryVersion) {
		case 7:
			rect = new ASFixedRect();
			break;
		case 8:
		case 9:
			if (this.useFixedMath)
				rect = new ASFixedRect();
			else
				rect = new ASRealRect();
			break;
		default:
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log("Unable to work out the library version");
			break;
		}
		return rect;
	}
	/**
	 * Same version rule as createRect, for matrices.
	 */
	private final ASMatrixI createMatrix() {
		ASMatrixI matrix = null;
		switch (this.libraryVersion) {
		case 7:
			matrix = new ASFixedMatrix();
			break;
		case 8:
		case 9:
			if (this.useFixedMath)
				matrix = new ASFixedMatrix();
			else
				matrix = new ASRealMatrix();
			break;
		default:
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log("Unable to work out the library version");
			break;
		}
		return matrix;
	}
	/**
	 * Forwards a band to the image source with the row range shifted by one, so a 100-row band
	 * starting at row 0 is passed as 1 and 101, together with bytesPerPixel.
	 */
	private final void writeRows(FilterContext request, byte[] data, int length, int firstRow, int rowCount) throws Exception
	{
		request.imageSource.writeRows(data, length, firstRow + 1, firstRow + rowCount + 1, this.bytesPerPixel, true, 0);
	}

	/**
	 * Returns 4 for any input; the RGB image source is configured with it.
	 */
	private int getComponentCount(int bitsPerPixel)
	{
		return 4;
	}

	private String getColorSpace(int bitsPerPixel) {
		if (this.bytesPerPixel == 4)
			return this.rgbColorSpace;
		return this.rgbColorSpace;
	}
	/**
	 * Renders the header's page into request.imageSource in horizontal bands, either to file or through
	 * the shared scratch array, and reports progress. Opens the document first if needed. Any
	 * exception or error ends the render and marks the decode cancelled. The end events always go
	 * to the listener.
	 */
	private void fillDibAction(FilterContext request, String context) throws Exception {
		long startTime = 0L;
		if (debug) {
			startTime = System.currentTimeMillis();
		}
		// The RENDER_FIX setting applies only with version 7 libraries and adds a one-row draw
		// before the first band.
		boolean renderFix = (request.panel.getBooleanSetting(DocumentFlags.RENDER_FIX)) && (this.libraryVersion == 7);

		boolean preview = request.thumbnail;
		try {
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log(new StringBuffer().append("fillDib waiting for PDF library DLL, thread ").append(Thread.currentThread()).toString());
			}

			// Without a held document the library is initialized and the image's file opened; when
			// that fails nothing is drawn, but the image source is still finished and the end
			// events sent.
			if (this.document == null) {
				log(new StringBuffer().append("Potential problem with page ").append(request.pageNumber).append(", we seem to have to open the PDF document before fill dib").toString());

				initLibrary(this, request.panel);
				this.document = openRequestDocument(request, context, request.image.fileName);
				if (this.document == null) {
					log(new StringBuffer().append("Potential problem with page ").append(request.pageNumber).append(", open failed#7.").toString());
				}

			}

			if ((this.document != null) && (request.image.pageNumber > 0)) {
				clearCancel();
				String status;
				// Pages after the first show the update title, the first page the install title.
				if (request.image.pageNumber > 1) {
					status = getUpdateTitle(context);
				} else {
					status = getInstallTitle(context);
				}
				this.progressSuppressed = ((request.hidden) && (request.renderType != 6));

				if ((!this.progressSuppressed) && (!request.silent)) {
					Config.setStatus(status);
				}
				if (this.listener != null) {
					notifyProgress(this.listener, new Event(this, 1, status));
				}

				double resolution = request.image.dpiX;

				PDPage page = null;
				try
				{
					page = this.document.acquirePage(request.image.pageIndex - 1);

					int drawFlags = 1;
					if (request.printing) {
						drawFlags |= 64;
					}
					int smoothFlags = 0;

					boolean useBuffer = false;
					ensureSettings(context);
					String colorSpace;
					int components;
					int bitsPerComponent;
					// Output setup per depth: 1-bit draws 8-bit gray bands and thresholds them;
					// 8-bit draws gray into the image source's own pixel array only when the page
					// area is below the panel's buffer size and drawing to file is off; other
					// depths draw RGB with bytesPerPixel components.
					switch(this.bitDepth){
					case 1:
						useBuffer = true;
						colorSpace = this.monoColorSpace;
						request.imageSource.configure(1, false);
						components = 1;
						bitsPerComponent = 8;
						break;

					case 8:
						colorSpace = this.grayColorSpace;
						if (request.panel.getBooleanSetting(DocumentFlags.DRAW_TO_FILE))
							useBuffer = false;
						else {
							int bufferLimit = request.panel.getBufferSize(2, jiLogManager.isTrace(jiLogManager.TRACE_FILTER) ? this : null, scratch.length());

							if (request.image.getWidth() * request.image.getHeight() < bufferLimit)
								useBuffer = true;
						}
						request.imageSource.configure(3, useBuffer);
						bitsPerComponent = 8;
						components = 1;
						break;
					default:
						request.imageSource.configure(getComponentCount(24), false);
						colorSpace = getColorSpace(24);
						bitsPerComponent = 8;
						components = this.bytesPerPixel;
						break;
					}

					ASAtom colorSpaceAtom = ASAtom.fromString(colorSpace);
					ASRectI destRect = createRect();
					ASRectI fullRect = createRect();
					ASRectI fixRect = null;
					// Returning here skips rendering, but the finally blocks still release the
					// page and send the end events.
					if (destRect == null) {
						return;
					}
					int pageWidth = request.image.getWidth();
					int pageHeight = request.image.getHeight();
					// destRect and fullRect start as the whole page in pixels; destRect is later
					// narrowed to one band per pass while fullRect stays whole.
					destRect.setLeft(0);
					destRect.setRight(request.image.getWidth());
					destRect.setTop(request.image.getHeight());
					destRect.setBottom(0);

					fullRect.setLeft(0);
					fullRect.setRight(request.image.getWidth());
					fullRect.setTop(request.image.getHeight());
					fullRect.setBottom(0);

					// The fixRect row is the first pixel row across the full width.
					if (renderFix) {
						fixRect = createRect();
						fixRect.setLeft(0);
						fixRect.setRight(request.image.getWidth());
						fixRect.setTop(1);
						fixRect.setBottom(0);
					}

					ASFixedRect stripRect = null;
					ASFixedRect fixStripRect = null;

					// The flipped page matrix is scaled by resolution / 72, so at 144 dpi every
					// coefficient and offset doubles.
					double scale = resolution / 72.0D;

					ASFixedMatrixHolder matrixHolder = new ASFixedMatrixHolder();
					PDJNI.PDPageGetFlippedMatrix(page, matrixHolder);

					ASMatrixI matrix = createMatrix();

					matrix.setA(matrixHolder.getValue().a.floatValue() * scale);

					matrix.setD(matrixHolder.getValue().d.floatValue() * scale);

					matrix.setB(matrixHolder.getValue().b.floatValue() * scale);

					matrix.setC(matrixHolder.getValue().c.floatValue() * scale);

					matrix.setTY(matrixHolder.getValue().v.floatValue() * scale);

					matrix.setTX(matrixHolder.getValue().h.floatValue() * scale);

					// Progress uses event 4, or 23 for a progressive thumbnail; the same event
					// object is resent with new percentage values.
					Event progressEvent = new Event(this, 4, "0");
					if ((preview) && (request.image.progressive)) {
						progressEvent = new Event(this, 23, "0");
					}
					ActivationListener progressListener = request.listener;
					CancelChecker cancelChecker = new CancelChecker();
					if (progressListener != null) {
						progressEvent.setValue("0");
						notifyProgress(progressListener, progressEvent);
					}
					if ((progressListener != null) && (!this.progressSuppressed) && (!request.silent) && (preview))
						notifyProgress(progressListener, new Event(this, 13, ""));
					boolean drawToFile = request.panel.getBooleanSetting(DocumentFlags.DRAW_TO_FILE);
					// The condition reduces to DRAW_TO_FILE on a platform that can draw to file
					// with a depth other than 1; only depths 8 and 24 then draw, writing the whole
					// page to the image source's output path after an empty write and finish.
					if ((drawToFile) && (this.bitDepth != 1) && ((!drawToFile) || (Platform.canDrawToFile())))
					{
						switch (this.bitDepth) {
						case 8:
							request.imageSource.setPalette(getPalette(request.source, request.image), request.image);

							request.imageSource.writeBytes(new byte[0], 0, 0, 0, true);
							request.imageSource.finish();

							page.drawContentsToFile(this, drawFlags, matrix, scale, smoothFlags, colorSpaceAtom, bitsPerComponent, components, destRect, progressListener, request.imageSource.getOutputPath(), cancelChecker, null);

							break;
						case 24:
							request.imageSource.writeBytes(new byte[0], 0, 1, 1, true);
							request.imageSource.finish();
							long drawTime = 0L;
							int repeat = 1;
							for (int run = 0; run < repeat; run++) {
								long runStart = System.currentTimeMillis();
								page.drawContentsToFile(this, drawFlags, matrix, scale, smoothFlags, colorSpaceAtom, bitsPerComponent, components, destRect, progressListener, request.imageSource.getOutputPath(), cancelChecker, null);

								drawTime += System.currentTimeMillis() - runStart;
							}
							break;
						default:
							break;
						}
					} else {
						try {
							page.beginDrawPage(this.renderMode);

							// The first draw passes no buffer; its result, doubled, is taken as
							// the total byte size that drives bytesPerRow and the band split.
							int totalSize = page.drawContentsToMemory(drawFlags, matrix, null, 0, colorSpaceAtom, bitsPerComponent, components, destRect, fullRect, (byte[])null, 0, cancelChecker, null) * 2;

							if ((totalSize > 0) && (!isCancelled())) {
								int width = request.image.getWidth();
								int height = request.image.getHeight();
								// rowBytes rounds the width up to a multiple of 4, since + binds
								// tighter than &: 1701 becomes 1704.
								int rowBytes = width + 3 & ~3;
								int bytesPerRow = totalSize / height;
								// Band size: 1-bit and 8-bit use the smaller of totalSize and half
								// the panel's buffer size; 24-bit uses totalSize when it is below
								// the buffer size. rowsPerPass = limit / (rowBytes * components)
								// and passes = ceil(height / rowsPerPass), so a limit of 1,000,000
								// with rowBytes 1704 and one component gives 586 rows per pass and
								// 4 passes for 2200 rows.
								int bufferLimit = request.panel.getBufferSize(1, jiLogManager.isTrace(jiLogManager.TRACE_FILTER) ? this : null, scratch.length());
								if ((this.bitDepth != 1) && (this.bitDepth != 8))
								{
									if ((this.bitDepth == 24) && (totalSize < bufferLimit)) {
										bufferLimit = totalSize;
									}
								}
								else
									bufferLimit = Math.min(totalSize, bufferLimit / 2);
								int rowsPerPass = bufferLimit / (rowBytes * components);
								int passSize = bytesPerRow * rowsPerPass;
								int passes = (int)Math.ceil((float)height / rowsPerPass);

								if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
									log(new StringBuffer().append("number of passes: ").append(passes).toString());
								}
								int row = 0;
								// Each finished pass adds 100 / passes to progress, 25 per pass
								// with 4 passes.
								double progressStep = 100.0F / passes;
								double progress = 0.0D;

								ASFixedRectHolder cropHolder = new ASFixedRectHolder();
								page.getCropBox(cropHolder);
								ASFixedRect cropBox = cropHolder.getValue();

								ASFixedRectHolder mediaHolder = new ASFixedRectHolder();
								page.getMediaBox(mediaHolder);
								ASFixedRect mediaBox = mediaHolder.getValue();

								stripRect = new ASFixedRect();
								if (renderFix) {
									fixStripRect = new ASFixedRect();
								}

								// computeCropRect fixes the strip's extent across the band
								// direction once; computeStripRect then sets the other axis for
								// each pass.
								computeCropRect(cropBox, mediaBox, pageWidth, pageHeight, destRect, stripRect, page.getRotate());

								if (renderFix)
								{
									computeCropRect(cropBox, mediaBox, pageWidth, 1, fixRect, fixStripRect, page.getRotate());
								}

								// Silent version 7 requests with RESOLUTION_FIX draw the page once
								// at scale 1 into the scratch buffer before the bands.
								if ((request.silent) && (this.libraryVersion == 7) && (request.panel.getBooleanSetting(DocumentFlags.RESOLUTION_FIX))) {
									drawTileToScratch(matrixHolder, page, bitsPerComponent, components, colorSpaceAtom, drawFlags, smoothFlags, request, destRect, fullRect, stripRect);
								}

								int progressInterval = 100;
								long lastProgress = System.currentTimeMillis();
								long drawStart = System.currentTimeMillis();
								// The draw event with the status title is sent once, only after
								// drawing has taken longer than PROGRESS_DELAY, and never for
								// hidden, silent or preview renders.
								long progressDelay = DocumentFlags.getLongOption(context, DocumentFlags.PROGRESS_DELAY);
								boolean progressShown = false;
								switch (this.bitDepth) {
								case 1:
								{
									// 1-bit path: each gray band is inverted over the whole
									// scratch array, which may be longer than the band, then read
									// as rows of up to rowBytes bytes at steps of width bytes.
									// Each row is thresholded into runs with the gray palette and
									// handed to the image source as int runs, clipped first when
									// the source clips, or as short runs otherwise.
									byte[] rowData = new byte[rowBytes];

									boolean indexed = request.imageSource.usesIntRuns();
									boolean dithered = request.imageSource.isClipped();
									int pass = 0;
									while ((pass < passes) && (!isCancelled())) {
										if ((!progressShown) && (progressListener != null) && (System.currentTimeMillis() - drawStart > progressDelay))
										{
											progressShown = true;
											if ((progressListener != null) && (!this.progressSuppressed) && (!request.silent) && (!preview))
											{
												notifyProgress(progressListener, new Event(this, 9, status));
											}

										}

										computeStripRect(cropBox, mediaBox, pageHeight, pageWidth, pass, passes, destRect, stripRect, page.getRotate(), scale);

										// The scratch buffer is static and shared by all decoders,
										// so allocating, drawing and reading one band happen under
										// its lock.
										synchronized (scratch) {
											scratch.allocate(passSize);

											// The one-row fixRect draw goes first, only in pass 0,
											// into the same buffer that the band draw then fills.
											if ((renderFix) && (pass == 0)) {
												page.drawContentsToMemory(drawFlags, matrix, fixStripRect, smoothFlags, colorSpaceAtom, bitsPerComponent, components, fixRect, fullRect, scratch.buffer, passSize, cancelChecker, null);
											}

											page.drawContentsToMemory(drawFlags, matrix, stripRect, smoothFlags, colorSpaceAtom, bitsPerComponent, components, destRect, fullRect, scratch.buffer, passSize, cancelChecker, null);

											if (!isCancelled()) {
												int length = scratch.buffer.length;
												for (int index = 0; index < length; index++) {
													scratch.buffer[index] = ((byte)(255 - (scratch.buffer[index] & 0xFF)));
												}

												int stripRows = destRect.getTopInt() - destRect.getBottomInt();

												int offset = 0;
												for (int stripRow = 0; stripRow < stripRows; stripRow++) {
													System.arraycopy(scratch.buffer, offset, rowData, 0, Math.min(rowBytes, scratch.buffer.length - offset));

													offset += width;

													short[] pixels = AppUtil.thresholdRuns(rowData, AppUtil.PIXEL_FORMAT, getPalette(request.source, request.image));

													if (indexed) {
														if (dithered) {
															short[] ditheredPixels = request.imageSource.clipRuns(pixels, pixels.length, row);

															int count = ditheredPixels.length;
															int[] values = new int[count];
															for (int index = 0; index < count; index++) {
																values[index] = ditheredPixels[index];
															}

															request.imageSource.addIntRunRow(values, count, row, false, true);
														}
														else
														{
															int count = pixels.length;
															int[] values = new int[count];
															for (int index = 0; index < count; index++) {
																values[index] = pixels[index];
															}

															request.imageSource.addIntRunRow(values, count, row, false, true);
														}

													}
													else
													{
														request.imageSource.addRunRow(pixels, pixels.length);
													}

													row++;
												}

												// The row count for the next band is trimmed so it
												// does not run past the height; computeStripRect
												// clamps the band rectangle itself.
												if (row + rowsPerPass > height) {
													rowsPerPass = height - row;
												}
												progress += progressStep;
												// Progress events go out for every pass when there
												// are fewer than 100 passes, otherwise only when the
												// truncated progress is a multiple of 5, and at most
												// once per 100 ms unless previewing.
												if ((progressListener != null) && ((passes < 100) || ((int)progress % 5 == 0)))
												{
													if ((System.currentTimeMillis() - lastProgress > progressInterval) || (preview))
													{
														progressEvent.setValue(String.valueOf((int)progress));

														notifyProgress(progressListener, progressEvent);
													}

													lastProgress = System.currentTimeMillis();
												}
											}
											pass++;
										}

									}

									break;
								}
								case 8:
								{
									// 8-bit path: bands are copied into the image source's pixel
									// array at a running offset, clipped to its length, when
									// useBuffer is set, or written through writeBytes otherwise.
									byte[] grayData = null;
									if (useBuffer)
										grayData = request.imageSource.getPixelData();

									request.imageSource.setPalette(getPalette(request.source, request.image), request.image);

									int offset = 0;
									int pass = 0;
									while ((pass < passes) && (!isCancelled())) {
										if ((!progressShown) && (progressListener != null) && (System.currentTimeMillis() - drawStart > progressDelay))
										{
											progressShown = true;
											if ((progressListener != null) && (!this.progressSuppressed) && (!request.silent) && (!preview))
											{
												notifyProgress(progressListener, new Event(this, 9, status));
											}

										}

										synchronized (scratch) {
											scratch.allocate(passSize);

											computeStripRect(cropBox, mediaBox, pageHeight, pageWidth, pass, passes, destRect, stripRect, page.getRotate(), scale);

											if ((renderFix) && (pass == 0)) {
												page.drawContentsToMemory(drawFlags, matrix, fixStripRect, smoothFlags, colorSpaceAtom, bitsPerComponent, components, fixRect, fullRect, scratch.buffer, passSize, cancelChecker, null);

											}

											int drawn = page.drawContentsToMemory(drawFlags, matrix, stripRect, smoothFlags, colorSpaceAtom, bitsPerComponent, components, destRect, fullRect, scratch.buffer, passSize, cancelChecker, null);

											if (!isCancelled()) {
												if (useBuffer)
													System.arraycopy(scratch.buffer, 0, grayData, offset, offset + drawn < grayData.length ? drawn : grayData.length - offset);

												else {
													request.imageSource.writeBytes(scratch.buffer, drawn, row, row, true);
												}

												offset += drawn;

												progress += progressStep;
												if ((progressListener != null) && ((passes < 100) || ((int)progress % 5 == 0)))
												{
													if ((System.currentTimeMillis() - lastProgress > progressInterval) || (preview))
													{
														progressEvent.setValue(String.valueOf((int)progress));

														notifyProgress(progressListener, progressEvent);
													}

													lastProgress = System.currentTimeMillis();
												}
											}
											pass++;
										}

									}

									break;
								}
								default:
								{
									// Other depths: RGB_DIRECT switches the source to true color,
									// and each band goes through writeRows with a row count
									// derived from the bytes drawn: 1,360,000 bytes at width 1700
									// and 4 bytes per pixel is 200 rows.
									if (DocumentFlags.getBoolOptionValue(context, DocumentFlags.RGB_DIRECT)) {
										request.imageSource.setTrueColor(true);
									}

									long drawTime = 0L;
									int repeat = 1;
									for (int run = 0; run < repeat; run++) {
										long runStart = System.currentTimeMillis();
										int pass = 0;
										while ((pass < passes) && (!isCancelled())) {
											if ((!progressShown) && (progressListener != null) && (System.currentTimeMillis() - drawStart > progressDelay))
											{
												progressShown = true;
												if ((progressListener != null) && (!this.progressSuppressed) && (!request.silent) && (!preview))
												{
													notifyProgress(progressListener, new Event(this, 9, status));
												}

											}

											computeStripRect(cropBox, mediaBox, pageHeight, pageWidth, pass, passes, destRect, stripRect, page.getRotate(), scale);

											synchronized (scratch)
											{
												scratch.allocate(passSize);

												if ((renderFix) && (pass == 0))
												{
													page.drawContentsToMemory(drawFlags, matrix, fixStripRect, smoothFlags, colorSpaceAtom, bitsPerComponent, components, fixRect, fullRect, scratch.buffer, passSize, cancelChecker, null);
												}

												// This band draw gets no cancel callback;
												// cancellation is seen between passes through
												// isCancelled.
												int drawn = page.drawContentsToMemory(drawFlags, matrix, stripRect, smoothFlags, colorSpaceAtom, bitsPerComponent, components, destRect, fullRect, scratch.buffer, passSize, null, null);

												int drawnRows = drawn / width / this.bytesPerPixel;

												if ((drawn > -1) && (!isCancelled())) {
													writeRows(request, scratch.buffer, drawn, row, drawnRows);

													row += drawnRows;

													progress += progressStep;
													if ((progressListener != null) && ((passes < 100) || ((int)progress % 5 == 0)))
													{
														if ((System.currentTimeMillis() - lastProgress > progressInterval) || (preview))
														{
															progressEvent.setValue(String.valueOf((int)progress));

															notifyProgress(progressListener, progressEvent);
														}

														lastProgress = System.currentTimeMillis();
													}
												}
												pass++;
											}

										}

										drawTime += System.currentTimeMillis() - runStart;
									}
									break;
								}
								}

							}

							// After the bands a final 100 percent event is sent even if the render
							// was cancelled; endDrawPage runs in every case to pair with
							// beginDrawPage.
							if (progressListener != null) {
								progressEvent.setValue("100");
								notifyProgress(progressListener, progressEvent);
							}
						}
						finally {
							page.endDrawPage();
						}
					}
					// The strip's coordinates are dropped and the destination rectangle's
					// resources released once drawing is over.
					if (stripRect != null) {
						stripRect.left = null;
						stripRect.bottom = null;
						stripRect.top = null;
						stripRect.right = null;
					}
					if (destRect != null) {
						destRect.releaseResources();
					}
				} catch (Exception exception) {
					// Any exception or error marks the decode cancelled and is only printed, so
					// callers see isCancelled rather than an exception.
					exception.printStackTrace();

					this.cancelState.set(true);
				} catch (Error error) {
					error.printStackTrace();

					this.cancelState.set(true);
				}
				finally
				{
					if (page != null)
						page.release();
					Config.setStatus(null);
				}
			}
			// 8-bit sources are finished only if not already, 24-bit ones in every case; 1-bit
			// sources are not finished here.
			if ((this.bitDepth == 8) && (!request.imageSource.isFinished()))
				request.imageSource.finish();
			else if (this.bitDepth == 24) {
				request.imageSource.finish();
			}
			// loadedLength prefers the stream file system's closed length and falls back to the
			// file size on disk.
			if ((request.image != null) && (this.fileSystem != null)) {
				request.image.loadedLength = this.fileSystem.getClosedLength();
			}
			else if ((request.image != null) && (request.fileName != null)) {
				request.image.loadedLength = DocumentSource.getFileLength(request.fileName, context);
			}

			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log(new StringBuffer().append("fillDib finished, thread ").append(Thread.currentThread()).toString());
		}
		finally {
			if (this.listener != null) {
				notifyProgress(this.listener, new Event(this, 8, ""));
				if (!request.silent) {
					notifyProgress(this.listener, new Event(this, 13, ""));
				}
			}
		}
		// dibDone is set after the end events even when nothing was drawn, but not when an
		// exception escapes the outer try.
		this.dibDone = true;

		if (debug) {
			long elapsed = System.currentTimeMillis() - startTime;
			System.out.println(new StringBuffer().append("jiPdfDecoder.fillDibAction(): pdfRenderFix on: ").append(renderFix).append("; time used = ").append(elapsed).append("ms.").toString());
		}
	}

	private void ensureSettings(String context) {
		ensureCache(context);
	}

	/**
	 * Draws the page with its unscaled flipped matrix into the shared scratch buffer, sizing the
	 * buffer with a first draw that has no buffer. The result is left in the scratch buffer.
	 */
	private void drawTileToScratch(ASFixedMatrixHolder matrixHolder, PDPage page, int bitsPerComponent, int components, ASAtom colorSpaceAtom, int drawFlags, int smoothFlags, FilterContext request, ASRectI destRect, ASRectI fullRect, ASFixedRect stripRect)
			throws PDFLException
	{
		double scale = 1.0D;
		ASMatrixI matrix = createMatrix();

		matrix.setA(matrixHolder.getValue().a.floatValue() * scale);

		matrix.setB(matrixHolder.getValue().b.floatValue() * scale);

		matrix.setD(matrixHolder.getValue().d.floatValue() * scale);

		matrix.setC(matrixHolder.getValue().c.floatValue() * scale);

		matrix.setTY(matrixHolder.getValue().v.floatValue() * scale);

		matrix.setTX(matrixHolder.getValue().h.floatValue() * scale);

		int size = page.drawContentsToMemory(drawFlags, matrix, null, 0, colorSpaceAtom, bitsPerComponent, components, destRect, fullRect, (byte[])null, 0, null, null);

		synchronized (scratch) {
			scratch.allocate(size);

			page.drawContentsToMemory(drawFlags, matrix, stripRect, smoothFlags, colorSpaceAtom, bitsPerComponent, components, destRect, fullRect, scratch.buffer, size, null, null);
		}
	}

	/**
	 * Resets the destination to the full width x height and fixes the strip rectangle's cross axis
	 * from the crop box: top and bottom for pages rotated 90 or 270, left and right for 0 and 180.
	 * For 90 and 270 the bottom is the crop bottom's distance from the media bottom. Other
	 * rotations leave the strip unchanged.
	 */
	private void computeCropRect(ASFixedRect cropBox, ASFixedRect mediaBox, int width, int height, ASRectI destRect, ASFixedRect stripRect, int rotate)
	{
		destRect.setLeft(0);
		destRect.setRight(width);
		destRect.setTop(height);
		destRect.setBottom(0);

		if (rotate == 90) {
			int bottom = cropBox.bottom.intValue() - mediaBox.bottom.intValue();

			int top = cropBox.top.intValue();
			stripRect.top = new ASFixed(top);
			stripRect.bottom = new ASFixed(bottom);
		} else if (rotate == 270) {
			int bottom = cropBox.bottom.intValue() - mediaBox.bottom.intValue();

			int top = cropBox.top.intValue();
			stripRect.top = new ASFixed(top);
			stripRect.bottom = new ASFixed(bottom);
		} else if (rotate == 180) {
			int left = cropBox.left.intValue();
			int right = cropBox.right.intValue();
			stripRect.left = new ASFixed(left);
			stripRect.right = new ASFixed(right);
		} else if (rotate == 0) {
			int left = cropBox.left.intValue();
			int right = cropBox.right.intValue();
			stripRect.left = new ASFixed(left);
			stripRect.right = new ASFixed(right);
		}
	}

	/**
	 * Sets destRect to the pixel rows of one pass and maps them to a strip of page space along the
	 * band axis of the rotation. Rows per pass are ceil(height / passes), the last band clipped to
	 * the height; the strip comes from the ratios height / top and height / bottom, rounded
	 * outward, and clamped on one side. A bottom of 0 makes its ratio infinite, putting that edge
	 * exactly on the crop edge. For rotation 0, crop height 792, 1000 rows and 3 passes, pass 0
	 * covers rows 0 to 334 and the strip runs from crop bottom + 527 to crop bottom + 793.
	 */
	private void computeStripRect(ASFixedRect cropBox, ASFixedRect mediaBox, int height, int width, int pass, int passes, ASRectI destRect, ASFixedRect stripRect, int rotate, double scale)
	{
		int rowsPerPass = (int)Math.ceil((double)height / passes);
		destRect.setBottom(rowsPerPass * pass);
		destRect.setTop(rowsPerPass * (pass + 1));
		if (destRect.getTopInt() > height)
		{
			destRect.setTop(height);
		}

		double topRatio = (double)height / destRect.getTopInt();
		double bottomRatio = (double)height / destRect.getBottomInt();

		if (rotate == 90) {
			int span = cropBox.right.intValue() - cropBox.left.intValue();

			double topOffset = span * 1 / topRatio;
			double bottomOffset = span * 1 / bottomRatio;
			double ceil = Math.ceil(topOffset);
			double floor = Math.floor(bottomOffset - 2.0D);
			int limit = cropBox.right.intValue();
			stripRect.right = new ASFixed(cropBox.left.intValue() + (int)ceil);

			stripRect.left = new ASFixed(cropBox.left.intValue() + (int)floor);

			if (stripRect.right.intValue() > limit)
			{
				stripRect.right = new ASFixed(limit);
			}
		} else if (rotate == 270) {
			int span = cropBox.right.intValue() - cropBox.left.intValue();

			double topOffset = span * 1 / topRatio;
			double bottomOffset = span * 1 / bottomRatio;
			double ceil = Math.ceil(topOffset);
			double floor = Math.floor(bottomOffset - 1.0D);
			int limit = cropBox.left.intValue();
			stripRect.bottom = new ASFixed(0);
			stripRect.top = new ASFixed(cropBox.top.intValue());
			stripRect.right = new ASFixed(cropBox.right.intValue() - (int)floor);

			stripRect.left = new ASFixed(cropBox.right.intValue() - (int)ceil);

			if (stripRect.left.intValue() < limit)
			{
				stripRect.left = new ASFixed(limit);
			}
		} else if (rotate == 180) {
			int span = cropBox.top.intValue() - cropBox.bottom.intValue();

			double topOffset = span * 1 / topRatio;
			double floor = Math.floor(span * 1 / bottomRatio);
			double ceil = Math.ceil(topOffset);
			int limit = cropBox.top.intValue();
			stripRect.top = new ASFixed(cropBox.bottom.intValue() + (int)ceil);

			stripRect.bottom = new ASFixed(cropBox.bottom.intValue() + (int)floor);

			if (stripRect.top.intValue() > limit)
			{
				stripRect.top = new ASFixed(limit);
			}
		} else if (rotate == 0) {
			double span = cropBox.top.intValue() - cropBox.bottom.intValue();

			double topOffset = span - span * 1.0D / bottomRatio;
			double bottomOffset = span - span * 1.0D / topRatio;
			double ceil = Math.ceil(topOffset + 1.0D);
			double floor = Math.floor(bottomOffset);
			int limit = cropBox.bottom.intValue();
			stripRect.top = new ASFixed(cropBox.bottom.intValue() + (int)ceil);

			stripRect.bottom = new ASFixed(cropBox.bottom.intValue() + (int)floor);

			if (stripRect.bottom.intValue() < limit)
			{
				stripRect.bottom = new ASFixed(limit);
			}
		}
	}
	/**
	 * 256 opaque gray ARGB entries whose red, green and blue equal the index, e.g. index 128 gives
	 * 0xFF808080.
	 */
	private static int[] buildGrayPalette() {
		int[] grayPalette = new int[256];
		for (int index = 0; index < 256; index++)
			grayPalette[index] = (0xFF000000 | index << 16 | index << 8 | index);
		return grayPalette;
	}
	private PDDoc openRequestDocument(FilterContext request, String context, String path) throws Exception {
		return openDocument(request.panel, context, path);
	}
	/**
	 * Opens a document through the file system registered under a fixed name, building the path as
	 * a POSIX path on platforms that use them and as a C string otherwise. An AuthHandler handles
	 * any password request; if none happened, permissions are read directly. Link errors set
	 * linkFailed and return null; library exceptions try to close a partly opened document and
	 * return null; other exceptions propagate. documentPath records the path even when the result
	 * is null.
	 */
	private PDDoc openDocument(DocumentPanel viewer, String context, String path) throws Exception {
		PDDoc doc = null;
		try {
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log("Open DOC. Loading file system...");
				log("Open DOC. Creating path name...");
				log("Open DOC. Running test1...");
				log(new StringBuffer().append("Open DOC. Test1 result: ").append(PDJNI.ASGetDefaultFileSys()).toString());
				log("Open DOC. Running test2...");
				log(new StringBuffer().append("Open DOC. Test2 result: ").append(PDJNI.ASAtomFromString("Cstring")).toString());
			}
			ASFileSys fileSys = PDJNI.ASFileGetFileSysByName(PDJNI.ASAtomFromString("jiFileFS"));

			ASAtom pathType;
			if (Platform.usesPosixPaths(context))
				pathType = PDJNI.ASAtomFromString("POSIXPath");
			else {
				pathType = PDJNI.ASAtomFromString("Cstring");
			}
			ASPathName pathName = PDJNI.ASFileSysCreatePathName(fileSys, pathType, path, null);

			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log(new StringBuffer().append("Open DOC. Created: ").append(pathName).toString());
				log("Open DOC. Getting FileSystem...");
			}
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log(new StringBuffer().append("Open DOC. Got FileSystem: ").append(fileSys).toString());
				log("Open DOC. Continuing with open...");
			}
			AuthHandler authHandler = new AuthHandler(context, viewer);

			doc = PDJNI.PDDocOpenExI(pathName, fileSys, authHandler, null, true);

			if (!authHandler.wasAuthRequested()) {
				authHandler.readPermissions(doc);
			}
			authHandler.canExtractDoc();
			authHandler.canPrintDoc();
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				log("Open DOC. Opened OK.");
			}

			this.documentPath = path;
			if (doc == null) {
				log("Cannot open document (1).");
			}
			return doc;
		}
		catch (UnsatisfiedLinkError linkError) {
			log(new StringBuffer().append("Cannot open document (2): ").append(linkError).toString());
			this.linkFailed = true;
			linkError.printStackTrace();
			return null;
		} catch (PDFLException pdfException) {
			log(new StringBuffer().append("Cannot open document (3): ").append(pdfException).toString());
			try {
				if (doc != null)
					try {
						log("Trying to close failed doc (3)");
						PDJNI.PDDocCloseI(doc);
					}
					catch (Exception closeException)
					{
						log(new StringBuffer().append("Failed to close failed doc (3): ").append(closeException).toString());
					}
			}
			catch (Exception ignored) {
			}
			log(new StringBuffer().append("").append(pdfException).toString());
			return null;
		}
	}

	/**
	 * Sets the cancel flag; it stays set until clearCancel, which decodeHeader and fillDibAction
	 * call when they start work.
	 */
	public final void cancelDecode() {
		this.cancelState.set(true);
	}

	/**
	 * Cancels any running decode and drops the logger and decoder info; the settings are static,
	 * so clearing them makes every instance rebuild them on its next ensureCache. The document and
	 * native library stay open; releaseAll closes those.
	 */
	public void dispose() {
		cancelDecode();
		try {
			config = null;

			this.logger = null;
			this.decoderInfo = null;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Closes the document, unregisters and disposes the stream file system, and terminates the
	 * native library if initLibrary marked this instance busy, then forgets the document. Every
	 * exception is printed or ignored; a failure while closing skips the rest and leaves document
	 * set.
	 */
	public void releaseAll() {
		try {
			try {
				if (this.document != null)
				{
					PDJNI.PDDocCloseI(this.document);
				}
				try
				{
					if (this.fileSystem != null) {
						PDJNI.PDFLJNIASFileSysReleaseFSObjectI();

						this.fileSystem.dispose();
						this.fileSystem = null;
					}
				}
				catch (RuntimeException ignored) {
				}
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
					log(new StringBuffer().append("Header terminating PDF library for thread ").append(Thread.currentThread()).toString());
				}

				if (isBusy()) {
					PDJNI.PDFLTermI();

					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
						log(new StringBuffer().append("TERM Client count=").append(PDJNI.getClientCount()).append(", docCount=").append(PDJNI.getDocCount()).append(", fileSys=").append(PDJNI.getFileSysCount()).toString());
					}

					setBusy(false);
				}

				this.document = null;
			} catch (PDFLException pdfException) {
				pdfException.printStackTrace();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Closes only the document, keeping the native library and file system; document is cleared
	 * unless the close throws.
	 */
	public void closeDocument()
	{
		try {
			if (this.document != null) {
				PDJNI.PDDocCloseI(this.document);

				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					log(new StringBuffer().append("Header closing PDF document for thread ").append(Thread.currentThread()).toString());
			}
			this.document = null;
		}
		catch (PDFLException pdfException) {
			pdfException.printStackTrace();
		}
	}

	/**
	 * Drops the shared scratch array; the next band allocation creates a new one.
	 */
	public static final void releaseStaticResource()
	{
		scratch.release();
	}

	public boolean isAnnotationsAllowed()
	{
		return DocumentFlags.getBoolOptionValue(this.contextId, DocumentFlags.PDF_ANNOTATIONS);
	}

	/**
	 * The in-use check applies when running from a versioned repository.
	 */
	public boolean isCheckEnabled() {
		return jiRepository.isVersioned(this.contextId);
	}

	/**
	 * For versioned repositories, reports whether the file at path is already loaded as a module
	 * in this process, a nonzero module handle counting as in use; elsewhere it answers false.
	 */
	public boolean isLoadedInProcess(String path) {
		boolean inUse = false;
		NativeHelper helper = null;

		if (jiRepository.isVersioned(this.contextId)) {
			if (helper == null) {
				helper = new NativeHelper();
			}
			if (helper.getModuleHandle(path, this.contextId, null) != 0L) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_REP))
					log("Ignoring library file that is in use");
				inUse = true;
			}
			else if (jiLogManager.isTrace(jiLogManager.TRACE_REP)) {
				log("File does not seem to be a DLL loaded in this process");
			}
		}
		else if (jiLogManager.isTrace(jiLogManager.TRACE_REP)) {
			log("Requested to check if file is already loaded in process but we are not running from a versioned rep dir");
		}

		return inUse;
	}

	public void setDecoderInfo(DecoderInfo info)
	{
		this.decoderInfo = info;
	}

	public void setLogger(jiLogger newLogger) {
		this.logger = newLogger;
	}
	/**
	 * Both log methods forward to the logger set with setLogger and drop messages while none is
	 * set.
	 */
	public void log(String message) {
		if (this.logger != null)
			this.logger.log(message);
	}
	public void log(String message, Throwable throwable) {
		if (this.logger != null)
			this.logger.log(message, throwable);
	}

	/**
	 * Password callback for PDDocOpenExI that also records print and extract permissions. authProc
	 * tries no password, then the saved one when allowed, then up to three dialog prompts; its
	 * result and the decoder's authFailed and authCancelled flags feed decodeHeader's retry loop
	 * and canAutoUpdate.
	 */
	private class AuthHandler
			implements PDAuthProcEx
	{
		private String context;
		private boolean authRequested;
		private boolean passwordAccepted;
		private boolean printAllowed;
		private boolean extractAllowed;
		private DocumentPanel viewer;

		public AuthHandler(String context, DocumentPanel viewer)
		{
			this.authRequested = false;
			this.passwordAccepted = false;
			this.printAllowed = false;
			this.extractAllowed = false;
			this.context = context;
			this.viewer = viewer;
			// Without a viewer the parent object of the context is used, which must be a
			// DocumentPanel for the cast to succeed.
			if (this.viewer == null)
				this.viewer = (DocumentPanel) AppUtil.getParentObject(this.context);
		}

		public boolean wasAuthRequested() {
			return this.authRequested;
		}

		/**
		 * A password is accepted when permRequest with codes 1 and 8 returns 0; authProc first
		 * calls it with null.
		 */
		private boolean checkPassword(PDDoc doc, String password) throws PDFLException {
			if (doc.permRequest(1, 8, password) == 0)
				return true;
			return false;
		}

		/**
		 * Returns opened: true when no password is needed, when the saved pdfOpenPassword or a
		 * dialog entry is correct, when the dialog is cancelled (which also sets authFailed), and
		 * after three wrong entries (which leave authCancelled set). It returns false when the
		 * prompts end without an entry, a cancel or a wrong password, such as when awaitResults
		 * throws on the first attempt.
		 */
		public boolean authProc(PDDoc doc, Object clientData)
				throws PDFLException
		{
			this.authRequested = true;
			jiPdfDecoder.this.authFailed = false;

			boolean opened = checkPassword(doc, null);
			String password = null;

			if (!opened) {
				if (this.viewer.getBooleanSetting(DocumentFlags.USE_SAVED_PASSWORD)) {
					String savedPassword = this.viewer.getParameter("pdfOpenPassword");

					if ((savedPassword != null) && (checkPassword(doc, savedPassword))) {
						this.passwordAccepted = true;
						opened = true;
					}
				}

				if ((!opened) && (!jiPdfDecoder.this.authFailed)) {
					MessageResources.getMessage(774, this.context);
					boolean aborted = false;

					ConversationController dialog = new ConversationController(this.context);

					String passwordKey = "pdfOpenPassword";

					int attempt = 0;
					while ((attempt < 3) && (!opened) && (!aborted)) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
							jiPdfDecoder.this.log(new StringBuffer().append("(").append(attempt + 1).append(") Prompting user to enter password...").toString());
						}

						try
						{
							if (attempt == 0)
								dialog.awaitResults("pdfOpenSecurity");
							else
								dialog.awaitResults("pdfOpenSecurityRetry");
						}
						catch (LocalizedException jiException) {
							DialogUtil.showError(jiException.getMessageWithParentId(this.context), null, this.context);

							jiLogManager.handleException(this.context, jiException);

							aborted = true;
						}
						catch (Exception exception) {
							DialogUtil.showError(exception.getMessage(), null, this.context);

							jiLogManager.handleException(this.context, exception);

							aborted = true;
						}

						// In a headless run the first dialog round ends the loop: its result is
						// checked, kept as the password only if correct, and the document counts
						// as opened either way.
						if (!AppUtil.isHeadless()) {
							if ((!dialog.isCancelled()) && (dialog.hasResult(passwordKey)))
							{
								String entered = dialog.getResult(passwordKey);
								opened = checkPassword(doc, entered);
								// A wrong entry sets authCancelled, which a later correct entry
								// clears; a correct entry is saved back to the viewer as
								// pdfOpenPassword.
								if (!opened) {
									jiPdfDecoder.this.authCancelled = true;

									if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
										jiPdfDecoder.this.log(new StringBuffer().append("(").append(attempt + 1).append(") User entered incorrect password.").toString());
								}
								else {
									jiPdfDecoder.this.authCancelled = false;

									this.viewer.setParameter(passwordKey, entered, true);
									if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
										jiPdfDecoder.this.log(new StringBuffer().append("(").append(attempt + 1).append(") User entered password successfully.").toString());
									password = entered;
								}
							}
							else if (dialog.isCancelled()) {
								// Cancelling the dialog sets opened to true while authFailed marks
								// the cancel, which also skips the permission reads below.
								aborted = true;
								jiPdfDecoder.this.authFailed = true;
								opened = true;
								if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
									jiPdfDecoder.this.log(new StringBuffer().append("(").append(attempt + 1).append(") User cancelled open password input dialog. Document will not be opened.").toString());
							}
							attempt++;
							continue;
						}
						jiPdfDecoder.this.authCancelled = false;
						String entered = dialog.getResult(passwordKey);
						if (checkPassword(doc, entered)) password = entered;
						opened = true;
						break;
					}
					if (dialog != null)
						dialog.close();
				}
				// Still not opened after the prompts: if the last entry was wrong, the failure
				// conversation is shown when not headless and opened is forced to true.
				if (!opened) {
					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
						jiPdfDecoder.this.log("Document will not be opened.");
					}

					if (jiPdfDecoder.this.authCancelled)
					{
						if (!AppUtil.isHeadless()) {
							ConversationController.runConversation(this.context, "pdfOpenSecurityFailed");
						}

						opened = true;
					}
				}

			}

			// passwordAccepted is true only when opened without a wrong last entry.
			this.passwordAccepted = ((opened) && (!jiPdfDecoder.this.authCancelled));

			// Permissions are read with the accepted password, or with null when none was needed
			// or entered.
			if (!jiPdfDecoder.this.authFailed) {
				this.printAllowed = (doc.permRequest(1, 5, password) == 0);
				this.extractAllowed = (doc.permRequest(1, 10, password) == 0);
			}
			return opened;
		}
		public boolean canExtractDoc() {
			return this.extractAllowed;
		}
		public boolean canPrintDoc() {
			return this.printAllowed;
		}

		/**
		 * Used when no password callback happened: reads print and extract permissions without a
		 * password.
		 */
		public void readPermissions(PDDoc doc) throws PDFLException {
			this.printAllowed = (doc.permRequest(1, 5, null) == 0);
			this.extractAllowed = (doc.permRequest(1, 10, null) == 0);
		}
	}

	/**
	 * Cancel callback handed to the native draw calls; it returns the decoder's current cancel
	 * flag, ignoring clientData.
	 */
	private class CancelChecker
			implements CancelProc
	{
		public CancelChecker()
		{
		}

		public final boolean cancel(Object clientData)
		{
			return jiPdfDecoder.this.isCancelled();
		}
	}

	/**
	 * One note found by getAnnotations: x and y hold its centre in pixels, width and height its
	 * size, plus the note's Title and Contents strings.
	 */
	private class AnnotBox
	{
		public int x;

		public int y;

		public int width;

		public int height;

		public String title;

		public String contents;

		public AnnotBox(int x, int y, int width, int height, String title, String contents)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.title = title;
			this.contents = contents;
		}
	}

	/**
	 * Rectangle plus the text rotation read by quadToRotatedRect: 0, 90, 180 or 270.
	 */
	private class RotatedRect extends Rectangle
	{
		private int rotation = 0;

		public RotatedRect(Rectangle rectangle, int rotation)
		{
			super(rectangle);
			this.rotation = rotation;
		}

		public int getRotation() {
			return this.rotation;
		}
	}

	/**
	 * LibraryInfo for the check run by checkViewerInfo: the version parts come from
	 * PDJNI.ViewerVersion with selectors 3, 1 and 2 for major, minor and patch, the title includes
	 * the versioned archive name, and tracing follows the filter trace setting.
	 */
	private class ViewerInfo extends LibraryInfo
	{
		private String title;

		private boolean debugMode;

		private ViewerInfo(String context, String title, boolean debugMode)
		{
			super(context);
			this.title = title;
			this.debugMode = debugMode;
		}

		public int getMajorVersion() {
			return PDJNI.ViewerVersion(this.debugMode, 3);
		}

		public int getMinorVersion() {
			return PDJNI.ViewerVersion(this.debugMode, 1);
		}

		public int getPatchVersion() {
			return PDJNI.ViewerVersion(this.debugMode, 2);
		}

		public String getTitleWithVersion() {
			String zipName = jiPdfDecoder.this.getVersionedZipName();
			String titleWithVersion;
			if (zipName != null) {
				titleWithVersion = new StringBuffer().append(this.title).append(" (").append(zipName).append(")").toString();
			}
			else
			{
				// Without an archive name the title is the literal text "null".
				titleWithVersion = "null";
			}
			return titleWithVersion;
		}

		public boolean isTraceEnabled() {
			return jiLogManager.isTrace(jiLogManager.TRACE_FILTER);
		}

		public String getPackageId() {
			return "garrarel.pdf.jiPDFv2";
		}

		public String getLibraryVersion() {
			return NativeLibs.getVersion();
		}
	}

	/**
	 * Empty class whose instances open stores in marker, either the one static instance or a new
	 * one.
	 */
	private static class Marker
	{
	}

	/**
	 * Process-wide byte array reused for band drawing. Callers lock the instance around allocate
	 * and every use of buffer, and the array may be longer than the last requested size.
	 */
	static class ScratchBuffer
	{
		byte[] buffer = null;

		/**
		 * Reports 0 when no array exists; fillDibAction passes it to getBufferSize.
		 */
		private final int length() {
			synchronized (this) {
				if (this.buffer == null)
					return 0;
				return this.buffer.length;
			}
		}
		/**
		 * Replaces the array when it is null or smaller than size; otherwise keeps the larger
		 * array and zero-fills all of it, so requesting 1000 bytes after 4000 keeps 4000 zeroed
		 * bytes.
		 */
		private final void allocate(int size) {
			synchronized (this) {
				if (this.buffer == null)
					this.buffer = new byte[size];
				else if (this.buffer.length < size)
					this.buffer = new byte[size];
				else if (this.buffer != null)
					for (int index = 0; index < this.buffer.length; index++)
						this.buffer[index] = 0;
			}
		}
		private final void release() {
			synchronized (this) {
				this.buffer = null;
			}
		}
	}

	/**
	 * Process-wide library state guarded by its own lock: loaded caches whether the libraries are
	 * loaded and accepted, and nativeDir is the native directory given with the last library so
	 * uninstallLibs can release it.
	 */
	private static class LibState
	{
		boolean loaded = false;

		String nativeDir = null;
	}
}

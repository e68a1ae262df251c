package viewer.applet;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import app.document.DocumentPanel;
import app.document.DocumentFlags;
import app.util.Platform;
import app.util.AppUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

public class jiApplet extends jiAppletContainer implements SelectionListener, ScriptStateListener, jiTraceParameterProvider
{
	// members
	private Window				parentWindow		= null;
	private DocumentPanel		document			= null;
	private String				baseName			= null;
	private String				fileName			= null;
	private String[]			backgroundImages	= null;
	private String				mayscriptTag		= null;
	private String[]			optionNames			= null;
	private String				eventHandlerName	= null;
	private String[]			argList				= null;
	private SecurityChecker		permissions;
	private String				eventHandlerError	= null;
	
	// inner bounds set from JS, null while unset
	private Rectangle			innerBounds			= null;
	
	/* status members */
	private boolean				instanceId			= false;			// flag to indicate working status of jiApplet
	/**
	 * Only read through getLoadCount().
	 */
	private int					loadCount			= 0;
	private boolean				commandsActive		= true;
	/**
	 * When true, updateViewerBounds leaves the document's bounds alone.
	 */
	private boolean				fixedSize			= false;
	String						logName				= null;
	/**
	 * When false, setBounds resizes the applet but leaves the document panel where it is.
	 */
	boolean						autoLayout			= true;
	Rectangle					currentBounds		= new Rectangle();
	/**
	 * Last bounds passed to either setBounds; used to skip repeated identical requests.
	 */
	Rectangle					requestedBounds		= new Rectangle();
	
	public void setSize(int width, int height)
	{
		// Records the time of the latest size change; setBounds sets the same counter, but only
		// when the bounds actually change.
		AppUtil.counterE0 = System.currentTimeMillis();
		// Every JS entry point traces at level 31; the message is only built when that level is
		// enabled.
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setSize(").append(width).append(", ").append(height).append(")").toString());
		}
		super.setSize(width, height);
		// The layout is revalidated right after resizing, so the children follow the new size.
		validate();
	}
	
	/**
	 * sets the area inside the applet in which the document is shown
	 */
	public void setInnerBounds(int x, int y, int width, int height)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setInnerBounds()").toString());
		}
		innerBounds = null;
		// Stored as a new Rectangle, so later changes to the caller's values cannot reach it. The
		// document is refit at once, whether or not autoLayout is set.
		innerBounds = new Rectangle(x, y, width, height);
		updateViewerBounds();
	}
	
	public final int getImageWidth()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getImageWidth()").toString());
		}
		try
		{
			// A missing document throws a NullPointerException, which is caught here, so JS gets 0
			// both before loading and on any failure.
			return document.getDocumentWidth();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public final int getImageHeight()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getImageHeight()").toString());
		}
		try
		{
			return document.getDocumentHeight();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public final int getXResolution()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getXResolution()").toString());
		}
		try
		{
			// Returns 0 if the document is unset or the call throws.
			return document.getImageWidth();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public final int getYResolution()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getYResolution()").toString());
		}
		try
		{
			return document.getImageHeight();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * applet width, not reduced to the inner bounds
	 */
	public int getWidth()
	{
		int width = 0;
		try
		{
			width = getSize().width;
		}
		catch (Exception e)
		{
			// Failures are logged and reported as width 0, so JS callers never get an exception.
			jiLogManager.handleException(logName, e);
		}
		return width;
	}
	
	/**
	 * width of the inner bounds if set, otherwise the applet width
	 */
	public int getInnerWidth()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getInnerWidth()").toString());
		}
		try
		{
			// The inner width is used once set from JS; otherwise the full applet width, including
			// the parent window fallback.
			if (innerBounds != null)
			{
				return innerBounds.width;
			}
			return getSize().width;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * applet height, not reduced to the inner bounds
	 */
	public int getHeight()
	{
		int height = 0;
		try
		{
			height = getSize().height;
		}
		catch (Exception e)
		{
			jiLogManager.handleException(logName, e);
		}
		return height;
	}
	
	/**
	 * falls back to the parent window's size when the applet itself reports no size
	 */
	public java.awt.Dimension getSize()
	{
		java.awt.Dimension size = super.getSize();
		// The fallback applies only when the applet reports no size (null or 0x0), the platform is
		// window based and a parent window is known. getWidth, getHeight and the inner size
		// getters all go through this override.
		if ((size == null || (size.width == 0 && size.height == 0)) && Platform.isWindowBased() && parentWindow != null)
			size = parentWindow.getSize();
		return size;
	}
	
	/**
	 * height of the inner bounds if set, otherwise the applet height
	 */
	public int getInnerHeight()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getInnerHeight()").toString());
		}
		try
		{
			// The inner height is used once set from JS; otherwise the full applet height,
			// including the parent window fallback.
			if (innerBounds != null)
			{
				return innerBounds.height;
			}
			return getSize().height;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public int getInnerX()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getInnerX()").toString());
		}
		try
		{
			// With no inner bounds set the origin is 0.
			if (innerBounds == null)
			{
				return 0;
			}
			return innerBounds.x;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public int getInnerY()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getInnerY()").toString());
		}
		try
		{
			// With no inner bounds set the origin is 0.
			if (innerBounds == null)
			{
				return 0;
			}
			return innerBounds.y;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public final int getLoadCount()
	{
		return loadCount;
	}
	
	public final void setBounds(int x, int y, int width, int height)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer()
					.append(instanceId)
					.append(">JS: setBounds(")
					.append(x)
					.append(", ")
					.append(y)
					.append(", ")
					.append(width)
					.append(", ")
					.append(height)
					.append(")")
					.toString());
		}
		// Runs on every call, before the equality check, so even a repeated identical setBounds
		// still applies startup settings.
		applyStartupSettings();
		currentBounds.setBounds(x, y, width, height);
		// The incoming bounds go into currentBounds only for comparison; the super call, the
		// timestamp and the refit happen only when they differ from the last bounds requested
		// here, so repeated identical calls are no-ops apart from applyStartupSettings().
		if (!currentBounds.equals(requestedBounds))
		{
			requestedBounds.setBounds(x, y, width, height);
			super.setBounds(x, y, width, height);
			AppUtil.counterE0 = System.currentTimeMillis();
			// When autoLayout is off the applet is resized, but the document panel keeps its
			// bounds.
			if (autoLayout)
				updateViewerBounds(); 
		}
	}
	
	/**
	 * This overload records the request and resizes the applet but never calls
	 * applyStartupSettings() or updateViewerBounds(); only the int overload refits the document
	 * panel.
	 */
	public final void setBounds(Rectangle rectangle)
	{
		if (!requestedBounds.equals(rectangle))
		{
			AppUtil.counterE0 = System.currentTimeMillis();
			requestedBounds.setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
			if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBounds(").append(rectangle).append(")").toString());
			}
			super.setBounds(rectangle);
		}
	}
	
	/**
	 * fits the document panel to the applet bounds or to the inner bounds set from JS
	 */
	private synchronized void updateViewerBounds()
	{
		try
		{
			// check for fixed size document
			if (fixedSize)
			{
				if (document != null)
					document.validate();
			}
			else if (!fixedSize)
			{
				if (innerBounds == null)
				{
					// no inner bounds: document fills the applet
					if (document != null)
					{
						Rectangle bounds = getBounds();
						// The document is placed at 0,0 because its coordinates are relative to
						// the applet; only the width and height of the applet bounds are used.
						document.setBounds(0, 0, bounds.width, bounds.height);
					}
				}
				else if (document != null)
				{
					// only change if needed
					Rectangle currentBounds = document.getBounds();
					// A null result is treated as an empty rectangle at the origin, so the
					// comparisons below cannot throw.
					if (currentBounds == null)
						currentBounds = new Rectangle(0, 0, 0, 0);
					// A 0x0 inner rectangle means keep the document's present size and move it to
					// the origin, rather than shrinking it to nothing.
					if (innerBounds.width == 0 && innerBounds.height == 0)
					{
						// empty inner bounds: keep the current size at the origin
						document.setBounds(0, 0, currentBounds.width, currentBounds.height);
					}
					else if ((currentBounds.width != innerBounds.width) || (currentBounds.height != innerBounds.height)
							|| (currentBounds.x != innerBounds.x) || (currentBounds.y != innerBounds.y))
					{
						document.setBounds(innerBounds);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isEventHandlerOK()
	{
		// checks that the JS event handler exists by calling it once with a test event
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isEventHandlerOK()").toString());
		}
		boolean result = true;
		// Cleared first so that an error left from an earlier check cannot make this one fail.
		eventHandlerError = null;
		if (isMayScript())
		{
			if (eventHandlerName == null)
			{
				eventHandlerError = "No EventHandler tag";
				result = false;
			}
			else
			{
				Object[] args = { new Integer(0), "test" };
				// The handler really receives this test event, id 0 and text "test". The check
				// below assumes the call sets eventHandlerError when it fails; any non-null value
				// is replaced by a fixed message naming the function.
				callEventHandler(eventHandlerName, args, -1);
				if (eventHandlerError != null)
				{
					eventHandlerError = new StringBuffer().append("function ").append(eventHandlerName).append("(id, text) not found").toString();
					result = false;
				}
			}
		}
		else
		{
			eventHandlerError = "No Mayscript tag";
			result = false;
		}
		
		return result;
	}
	
	public String getEventHandlerError()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getEventHandlerError()").toString());
		}
		return eventHandlerError;
	}
	
	/**
	 * isReady - returns false until the viewer is fully loaded
	 * JS should test isReady() before calling anything else
	 */
	public boolean isReady()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isReady()").toString());
		}
		// Until instanceId is true the result is false; after that it is true with no open
		// document, or the render state when one is open.
		boolean result = instanceId;
		if (true == instanceId)
		{
			// When instanceId is true the document is dereferenced without a null check, so the
			// document must be set before instanceId becomes true.
			if (document.getSavedValue() != null)
			{
				// a document is open, so also wait for it to be loaded
				boolean load = document.isRenderReady();
				if (jiLogManager.isTrace(31))
				{
					jiLogManager.logText(logName, new StringBuffer().append(">JS: doc loaded? ").append(load).toString());
				}
				result = load;
			}
			else if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, ">JS: originaldoc is null");
			}
		}
		return result;
	}
	
	public void setDescription(String description)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setDescription(").append(description).append(")").toString());
		}
		// A null description is ignored, as is any call before the viewer is ready.
		if (isReady7() && description != null)
		{
			document.setStatusText(description);
		}
	}
	
	public String getDescription()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getDescription()").toString());
		}
		// Returns null when the viewer is not ready, when no document is set, or when the lookup
		// throws.
		if (isReady7())
		{
			try
			{
				if (document == null)
				{
					return null;
				}
				return document.getDocumentName3();
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	public void setBurnPDFToPDF(boolean b)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPDFToPDF(").append(b).append(")").toString());
		}
		
		// Before the viewer is ready or a document exists the setting is dropped, not kept for
		// later.
		if (isReady7())
		{
			if (document != null)
			{
				document.setDocumentFlag(DocumentFlags.BURN_PDF_TO_PDF, b);
			}
			else if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPDFToPDF(").append(b).append(") failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPDFToPDF(").append(b).append(") failed - JS not ready").toString());
		}
	}
	
	public boolean isBurnPDFToPDF()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPDFToPDF()").toString());
		}
		// Stays false when the viewer is not ready or has no document, so false can mean either
		// unset or unavailable.
		boolean result = false;
		if (isReady7())
		{
			if (document != null)
			{
				result = document.getDocumentFlag(DocumentFlags.BURN_PDF_TO_PDF);
			}
			else if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPDFToPDF() failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: istBurnPDFToPDF() failed - JS not ready").toString());
		}
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: istBurnPDFToPDF() result: ").append(result).toString());
		}
		return result;
	}
	
	public void setBurnDOCXToPDF(boolean b)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnDOCXToPDF(").append(b).append(")").toString());
		}
		
		if (isReady7())
		{
			if (document != null)
			{
				document.setDocumentFlag(DocumentFlags.BURN_DOCX_TO_PDF, b);
			}
			else if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnDOCXToPDF(").append(b).append(") failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnDOCXToPDF(").append(b).append(") failed - JS not ready").toString());
		}
	}
	
	public boolean isBurnDOCXToPDF()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnDOCXToPDF()").toString());
		}
		boolean result = false;
		if (isReady7())
		{
			if (document != null)
			{
				result = document.getDocumentFlag(DocumentFlags.BURN_DOCX_TO_PDF);
			}
			else if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnDOCXToPDF() failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnDOCXToPDF() failed - JS not ready").toString());
		}
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnDOCXToPDF() result: ").append(result).toString());
		}
		return result;
	}
	
	public void setBurnPPTXToPDF(boolean b)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPPTXToPDF(").append(b).append(")").toString());
		}
		
		if (isReady7())
		{
			if (document != null)
			{
				document.setDocumentFlag(DocumentFlags.BURN_PPTX_TO_PDF, b);
			}
			else if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPPTXToPDF(").append(b).append(") failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPPTXToPDF(").append(b).append(") failed - JS not ready").toString());
		}
	}
	
	public boolean isBurnPPTXToPDF()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPPTXToPDF()").toString());
		}
		boolean result = false;
		if (isReady7())
		{
			if (document != null)
			{
				result = document.getDocumentFlag(DocumentFlags.BURN_PPTX_TO_PDF);
			}
			else if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPPTXToPDF() failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPPTXToPDF() failed - JS not ready").toString());
		}
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPPTXToPDF() result: ").append(result).toString());
		}
		return result;
	}
	
	public void save(String filename)
	{
		try
		{
			if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: save(").append(filename).append(")").toString());
			}
			// The save happens only when the viewer is ready and check 3 passes; otherwise the
			// call does nothing, and exceptions are printed rather than passed to JS.
			if (isReady7() && permissions.checkSecurity("save", 3))
			{
				document.restartWithName(filename);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * saves file to a specific type
	 */
	public void saveAsFormat(String filename, String format)
	{
		try
		{
			if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: saveAsFormat(").append(filename).append(", ").append(format).append(")").toString());
			}
			if (isReady7() && permissions.checkSecurity("saveAsFormat", 3))
			{
				document.restartWithKeys(filename, format);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void savePage(String filename)
	{
		try
		{
			if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: savePage(").append(filename).append(")").toString());
			}
			if (isReady7() && permissions.checkSecurity("savePage", 3))
			{
				document.searchCurrentPageWith(filename);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * saveSelected(): saves the selected pages
	 */
	public void saveSelected(String filename)
	{
		try
		{
			if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: saveSelected(").append(filename).append(")").toString());
			}
			if (isReady7() && permissions.checkSecurity("saveSelected", 3))
			{
				document.saveAs(filename);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isSaveComplete()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isSaveComplete()").toString());
		}
		// Reports true while isReady7() is false, so a JS loop polling this returns at once
		// instead of waiting.
		boolean result = true;
		if (isReady7())
		{
			result = document.isFinished();
		}
		return result;
	}
	
	public void setDefaultSaveFilename(String filePath)
	{
		try
		{
			if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setDefaultSaveFilename(").append(filePath).append(")").toString());
			}
			if (isReady7() && permissions.checkSecurity("setDefaultSaveFilename", 3))
			{
				this.document.setDocumentString(DocumentFlags.DEFAULT_SAVE_FILENAME, filePath);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isMultipageTif()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isMultipageTif()").toString());
		}
		// Defaults to true when the viewer is not ready; only a ready viewer can answer false.
		boolean result = true;
		if (isReady7())
		{
			result = this.document.canExportPages();
		}
		return result;
	}
	
	public boolean isMultipageSingleFile()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isMultipageSingleFile()").toString());
		}
		// Defaults to true when the viewer is not ready, as isMultipageTif does.
		boolean result = true;
		if (isReady7())
		{
			result = this.document.canPrintPages();
		}
		return result;
	}
	
	/**
	 * opens a directory given relative to the code base
	 */
	public void openDirectory(String url)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: openDirectory(").append(url).append(")").toString());
		}
		if (isReady7() && permissions.checkSecurity("openDirectory", 2))
		{
			if (document != null)
			{
				// The path is resolved against the code base; only a String result is opened,
				// while null or any other type is traced and ignored.
				Object value = AppUtil.openResource(getCodeBase(), url, logName);
				if (value != null)
				{
					if (value instanceof String)
					{
						String urlBase = (String) value;
						document.openFileOrQueue(urlBase, 1);
					}
					else if (jiLogManager.isTrace(31))
					{
						jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: invalid path specified").toString());
					}
				}
				else if (jiLogManager.isTrace(31))
				{
					jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: invalid path specified").toString());
				}
			}
			else if (jiLogManager.isTrace(31))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: image not ready").toString());
			}
		}
	}
	
	/**
	 * use semi transparent redactions?
	 */
	public void setRedactionIsSemiTransparent(boolean mode)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setRedactionIsSemiTransparent(").append(mode).append(")").toString());
		}
		// Needs security check 8, like the other semi-transparency calls.
		if (isReady7() && permissions.checkSecurity("setRedactionIsSemiTransparent", 8))
		{
			document.setRedactionSemiTransparent(mode);
		}
	}
	
	public void setAnnotationsSemiTransparent(boolean mode, String author)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setAnnotationsSemiTransparent(").append(mode).append(", ").append(author).append(")").toString());
		}
		if (isReady7() && permissions.checkSecurity("setAnnotationsSemiTransparent", 8))
		{
			document.setAnnotationsSemiTransparent(mode, author);
		}
	}
	
	public boolean isAnnotationsSemiTransparent(String author)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isAnnotationsSemiTransparent(").append(author).append(")").toString());
		}
		boolean result = false;
		// Returns false when not ready or when check 8 fails, as well as when the mode is off.
		if (isReady7() && permissions.checkSecurity("isAnnotationsSemiTransparent", 8))
		{
			result = document.isAnnotationsSemiTransparent(author);
		}
		return result;
	}
	
	public void copyPageToClipboard()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: copyPageToClipboard()").toString());
		}
		// Both checks, 5 and 9, must pass; if the first fails the second is not evaluated.
		if (isReady7() && permissions.checkSecurity("copyPageToClipboard", 5) && permissions.checkSecurity("copyPageToClipboard", 9))
		{
			document.copyPage();
		}
	}
	
	public void startCopyAreaToClipboard()
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: startCopyAreaToClipboard()").toString());
		}
		// Same two checks as copyPageToClipboard, evaluated in the same order.
		if (isReady7() && permissions.checkSecurity("startCopyAreaToClipboard", 5) && permissions.checkSecurity("startCopyAreaToClipboard", 9))
		{
			document.copyAreaToClipboard();
		}
	}
	
	public void setBackgroundImageEnabled(boolean b)
	{
		if (jiLogManager.isTrace(31))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBackgroundImageEnabled(").append(b).append(")").toString());
		}
		if (isReady7())
		{
			this.document.setAntialias2(b);
		}
	}
	
	final class FocusTask implements Runnable
	{
		private final jiApplet applet;
		
		FocusTask()
		{
			this.applet = jiApplet.this;
		}
		
		public void run()
		{
			// Does nothing once the applet is closing. If focus is wanted, it goes to the focus
			// target, or to the fallback when there is none; otherwise the request is handed to
			// focusLater.
			if (!jiApplet.isClosing(applet))
			{
				if (jiApplet.isFocusWanted(applet))
				{
					if (jiApplet.getFocusTarget(applet) != null)
						jiApplet.getFocusTarget(applet).requestFocus();
					else
						jiApplet.focusFallback(applet);
				}
				else
				{
					jiApplet.focusLater(applet);
				}
			}
		}
	}
}

/*
 * Forwards printing work for one document to a jiP86 printer, passing jobName on nearly every call
 * so the printer can keep jobs apart. load must come first: it sets jobName (a fixed shared name
 * when the editor's single-instance flag is set, otherwise the path), loads the printer and sets
 * active from the result. drawImage reads an image's pixels into a reused int buffer, in
 * overlapping bands when the image is tall, and hands each block to the printer. endDoc and
 * releaseResources drop that buffer, and releaseResources also discards the printer. The file path
 * and the enabled, debug and messages flags are static, so they are shared by every instance.
 */
package app.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.ImageProducer;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import ji.ext.PrintBase;
import app.image.ImageHelper;
import app.io.DataSource;
import app.io.DocumentSource;
import ji.render.PixelSource;

import valritor.logging.jiLogManager;

import v1com.galranix.v1.v1base.jiP86;

/**
 * Printing adapter
 */
public class PrintAdapter extends PrintBase
{
	/**
	 * Only stored and returned here; hasSource reports whether one has been set.
	 */
	private DataSource	source = null;
	/**
	 * These static flags and the file path are shared by every instance, so setting them on
	 * one adapter changes them for all.
	 */
	private static String		filePath = null;
	/**
	 * Static, so setEnabled on any adapter changes what isEnabled returns on all of them.
	 */
	private	static boolean		enabled = false;
	/**
	 * Per instance; load sets it from printer.isLoaded(). drawRendered and drawImageBanded do
	 * nothing while it is false.
	 */
	private	boolean		active = false;
	/**
	 * Static; setDebug also forwards the value to the printer for this adapter's job only.
	 */
	private static boolean		debug = false;
	private static boolean		messages = true;
	private	jiP86		printer;
	/**
	 * Used only by drawRendered: an image taller than 65 destination rows is read in bands.
	 */
	private int				rowLimit = 65;
	/**
	 * Kept between draws and replaced only when too small for the next read, so it never shrinks
	 * until releasePrintingResources clears it.
	 */
	private int[]			pixelBuffer = null;
	/**
	 * Set by load to the path even in single-instance mode, and passed to ImageHelper for each
	 * read.
	 */
	private String			imageName = null;
	/**
	 * Set by load; releaseResources passes its negation to the printer.
	 */
	private boolean			singleInstance = false;
	/**
	 * Stays null until load runs, so calls made before load reach the printer with a null job
	 * name.
	 */
	private String			jobName = null;

	public PrintAdapter()
	{
		jobName	= null;
		// The printer exists from construction, but it is loaded only by load.
		printer	= new jiP86();
	}

	public void setEnabled(boolean value)
	{
		enabled = value;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setActive(boolean value)
	{
		active = value;
	}

	public void setSource(DataSource		value)
	{
		source = value;
	}

	public boolean hasSource()
	{
		return(source != null);
	}

	public DataSource getSource()
	{
		return(source);
	}

	public void setFilePath(String value, String encoding)
	{
		// The file path is shared by all instances.
		try {
			// A null value clears the shared path; otherwise the converted path from
			// DocumentSource is stored.
			if (value != null) {
				PrintAdapter.filePath = DocumentSource.forPath(value, encoding);
			} else {
				PrintAdapter.filePath = null;
			}
		} catch (Exception ignore) {
			// If the conversion throws, the raw value is stored unchanged.
			PrintAdapter.filePath = value;
		}
	}

	public String getFilePath(String doesItMatter)
	{
		// The argument is ignored; every caller gets the same shared path.
		return PrintAdapter.filePath;
	}

	public boolean isActive()
	{
		return active;
	}

	public final void initTopWindow()
	{
		printer.initTopWindow(jobName);
	}

	public final void reverseMonoColors()
	{
		printer.reverseMonoColors(jobName);
	}

	public final void forgetPrintSettings()
	{
		printer.forgetPrintSettings(jobName);
	}

	public final void setDebug(boolean value)
	{
		debug = value;
		// The static flag changes for every adapter, but the printer is told only about this job.
		printer.setDebug(jobName, value);
	}

	public final void setMessages(boolean value)
	{
		messages = value;
		printer.setMessages(jobName, value);
	}

	/**
	 * Check if image will be larger than destination paper size.
	 * @param pageWidth destination page width
	 * @param pageHeight destination page height
	 * @return true if image width or height greater than destination,
	 * false if fits
	 */
	public boolean isImageLargerThanPage(
		double imageWidth,
		double imageHeight,
		int pageWidth,
		int pageHeight)
	{
		// Stays false if the printer throws, so after the stack trace a failed check reads as
		// "fits".
		boolean result = false;

		try
		{
			result = printer.isImageLargerThanPage(imageWidth, imageHeight, pageWidth, pageHeight, jobName);
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
		}

		return(result);
	}

	public boolean requestPrintJob(String printTitle, int firstPage, int lastPage, 
								   boolean downloadable, int numCopies, boolean doCollate, String paperName, 
								   String printerName, int scaleType, int assignedPrinter, boolean printSingle)
	{
		// The printer is switched by name only when one is given; otherwise it keeps its current
		// selection.
		if (printerName != null) {
			printer.setPrinter(jobName,printerName);
		}
		return printer.getPrintJob(jobName, printTitle, firstPage, lastPage, downloadable, numCopies, doCollate, 
								   paperName, scaleType, assignedPrinter, printSingle);
	}

	public boolean isTopDown()
	{
		return printer.isTopDown(jobName);
	}

	public int getCopies()
	{
		return printer.getCopies(jobName);
	}

	public int getToPage()
	{
		return printer.getToPage(jobName);
	}

	public int getFromPage()
	{
		return printer.getFromPage(jobName);
	}

	public Dimension getPageDimension()
	{
		return printer.getPageDimension(jobName);
	}

	public int getXResolution()
	{
		return printer.getXResolution(jobName);
	}

	public int getYResolution()
	{
		return printer.getYResolution(jobName);
	}

	public int getPageLineHeight()
	{
		return printer.getPageLineHeight(jobName);
	}

	public int getLineHeight(String text, Component component)
	{
		return printer.getLineHeight(jobName, text, component);
	}

	public void setEndOfLastImage(int endOfLastImage)
	{
		printer.setEndOfLastImage(jobName, endOfLastImage);
	}

	public void setImagesPerPage(int value)
	{
		printer.setImagesPerPage(jobName, value);
	}

	public int getEndOfLastImage()
	{
		return printer.getEndOfLastImage(jobName);
	}

	public boolean startDoc(String name, boolean useNotePageTree)
	{
		return printer.startDoc(jobName, name, useNotePageTree);
	}

	public boolean endDoc()
	{
		// The pixel buffer and the printer's printing resources are released before the printer
		// ends the document.
		releasePrintingResources();
		return printer.endDoc(jobName);
	}

	public boolean abortDoc()
	{
		return printer.abortDoc(jobName);
	}

	public boolean startPage(String image, String type, Component context)
	{
		// Also tells the printer whether START_PAGE_OPTION is on for this job.
		return printer.startPage(jobName, image, type, context, FeatureCheck.isFeatureOn(DocumentFlags.START_PAGE_OPTION, jobName));
	}

	public void startPageTrailer(String name, String type, Component context)
	{
		printer.startPageTrailer(name, type, context, jobName, FeatureCheck.isFeatureOn(DocumentFlags.START_PAGE_OPTION, jobName));
	}

	public boolean endPage()
	{
		return printer.endPage(jobName);
	}

	public void drawImage
		(
			Object context,
			Image image,
			int destX,
			int destY,
			int destWidth,
			int destHeight,
			int srcX,
			int srcY,
			boolean singleRotated,
			boolean isDiffKernel,
			int kernelType,
			boolean isForceMono,
			int systemDepth,
			boolean maxKernalWeightForUnMarked)
	{
		ImageProducer producer = image.getSource();
		// A PixelSource producer can hand over rows directly; any other image goes through
		// ImageHelper.
		if (producer instanceof PixelSource) {
			drawRendered(context, (PixelSource) producer, destX, destY, destWidth, destHeight, srcX, srcY, 
						 singleRotated, isDiffKernel, kernelType, isForceMono, systemDepth, maxKernalWeightForUnMarked);
		}
		else {
			drawImageBanded(context, image, destX, destY, destWidth, destHeight, srcX, srcY,
							singleRotated, isDiffKernel, kernelType, isForceMono, systemDepth, maxKernalWeightForUnMarked);
		}
	}

	private void drawRendered(
		Object context,
		PixelSource sourcePixels,
		int destX,
		int destY,
		int destWidth,
		int destHeight,
		int srcX,
		int srcY,
		boolean GreyToMono,
		boolean RGBToMono,
		int percentToWhite,
		boolean DiffuseDither,
		int gsdSystemDepth,
		boolean UseWhiteForPad)
	{
		// Nothing is drawn and no pixels are read unless load found the printer loaded or
		// setActive turned this on.
		if (active)
		{
			boolean begun = false;
			try

			{
				// Rows per band for a budget of 2*1024*1024: srcX 1024 gives 2048 rows, and 512
				// when the pad flag divides by srcX*4. A srcX of zero throws here, and the handler
				// below catches it.
				int rowSize = (2*1024*1024)/srcX; // shoot for 2 MB
				if (UseWhiteForPad)
				{
					rowSize = (2*1024*1024) / (srcX*4);
				}

				// Banding is chosen from rowLimit, not rowSize, so an image 100 rows tall is
				// banded even when rowSize is 2048. The first band is then capped at destHeight
				// and covers the whole image.
				boolean doBanding = (destHeight > rowLimit);

				sourcePixels.begin();
				// Set only after begin returns, so end is called only for a source that actually
				// began.
				begun = true;

				if (doBanding)
				{
					if (pixelBuffer == null)
					{
						// The buffer holds one band of destWidth by rowSize pixels.
						pixelBuffer = new int[(destWidth * rowSize)];
					}
					else if (pixelBuffer.length < (destWidth * rowSize))
					{
						pixelBuffer = new int[(destWidth * rowSize)];
					}

					// consecutive bands overlap by one row
					for
					(
						int i = 0, length = Math.min(rowSize, destHeight);
						(i + 1) < destHeight;
						i += (length - 1), length = ((i + length) < destHeight) ? length : Math.min(destHeight - i, rowSize)
					)
					{
						// Trace for destHeight 100 and rowSize 40: rows 0 to 39, then i=39 gives
						// rows 39 to 78, then i=78 shrinks length to 22 for rows 78 to 99. i then
						// becomes 99, and the loop stops because 100 is not below 100.
						sourcePixels.readRows(0, i, destWidth, length, pixelBuffer);
						drawPixels
						  (pixelBuffer, length * destWidth, destX, destY + i, destWidth, length, srcX, srcY, 
						   GreyToMono, RGBToMono, percentToWhite, DiffuseDither, gsdSystemDepth, UseWhiteForPad);
					}
				}
				else
				{
					if (pixelBuffer == null)
					{
						pixelBuffer = new int[(destWidth * destHeight)];
					}
					else if (pixelBuffer.length < (destWidth * destHeight))
					{
						pixelBuffer = new int[(destWidth * destHeight)];
					}

					// Short images are read in a single call into a buffer of at least
					// destWidth*destHeight.
					sourcePixels.readRows(0, 0, destWidth, destHeight, pixelBuffer);
					drawPixels(pixelBuffer, (destWidth * destHeight), destX, destY, destWidth, destHeight, srcX, srcY, 
							   GreyToMono, RGBToMono, percentToWhite, DiffuseDither, gsdSystemDepth, UseWhiteForPad);
				}

			}
			catch (Throwable throwable)
			{
				// Failures are printed and not rethrown, so the caller continues, and the bands
				// already drawn stay drawn.
				throwable.printStackTrace();
			}
			finally
			{
				if (begun)
				{
					try
					{
						// Runs after a failure as well, so the source gets its end call, and a
						// failure inside end is only printed.
						sourcePixels.end();
					}
					catch (Throwable throwable)
					{
						throwable.printStackTrace();
					}
				}
			}
		}
	}

	private void drawImageBanded
		(
			Object context,
			Image image,
			int destX,
			int destY,
			int destWidth,
			int destHeight,
			int srcX,
			int srcY,
			boolean singleRotated,
			boolean isDifKernel,
			int kernelType,
			boolean isForceMono,
			int systemDepth,
			boolean maxKernalWeightForUnMarked)
	{
		// Nothing is drawn unless active is true.
		if (active)
		{
			try
			{
				int rowSize = (2*1024*1024)/srcX; // shoot for 2 MB
				if (maxKernalWeightForUnMarked)
				{
					rowSize = (2*1024*1024) / (srcX*4);
				}

				// Unlike drawRendered, this path bands only when the image is taller than rowSize
				// itself.
				boolean doBanding = (destHeight > rowSize);
				// One context serves every band of this image and is released after the last band
				// is drawn.
				ImageContext producer = ImageHelper.createContext(image, imageName);

				if (doBanding)
				{
					if (pixelBuffer == null)
					{
						pixelBuffer = new int[(destWidth * rowSize)];
					}
					else if (pixelBuffer.length < (destWidth * rowSize))
					{
						pixelBuffer = new int[(destWidth * rowSize)];
					}

					// consecutive bands overlap by one row
					for
					(
						int i = 0, length = rowSize;
						(i + 1) < destHeight;
						i += (length - 1), length = ((i+length) < destHeight) ? length : Math.min(destHeight - i, rowSize)
					)
					{
						// Fills length rows starting at row i, with a scan width of destWidth,
						// from the front of the shared buffer.
						ImageHelper.fillPixels(imageName, image, producer, 0, i, destWidth, length, destWidth, pixelBuffer);
						drawPixels
							(pixelBuffer, length * destWidth, destX, destY + i, destWidth, length, srcX, srcY, 
							 singleRotated, isDifKernel, kernelType, isForceMono, systemDepth, maxKernalWeightForUnMarked);
					}
				}
				else
				{
					if (pixelBuffer == null)
					{
						pixelBuffer = new int[(destWidth * destHeight)];
					}
					else if (pixelBuffer.length < (destWidth * destHeight))
					{
						pixelBuffer = new int[(destWidth * destHeight)];
					}

					ImageHelper.fillPixels(imageName, image, producer, 0, 0, destWidth, destHeight, destWidth, pixelBuffer);
					drawPixels(pixelBuffer, (destWidth * destHeight), destX, destY, destWidth, destHeight, srcX, srcY, 
							   singleRotated, isDifKernel, kernelType, isForceMono, systemDepth, maxKernalWeightForUnMarked);
				}

				// Reached only when every band was filled and drawn without an exception.
				ImageHelper.release(image, producer);
			}
			catch (Throwable throwable)
			{
				throwable.printStackTrace();
			}
		}
	}

	private void drawPixels
		(int[] pixels, int length, int x, int y, int destWidth, int destHeight, int srcX, int srcY, 
		boolean singleRotated, boolean isDiffKernel, int kernelType, boolean isForceMono, 
		int systemDepth, boolean maxKernalWeightForUnMarked)
	{
		// length is the count of valid pixels, which can be less than pixels.length because the
		// reused buffer may be larger.
		printer.drawImage(jobName, pixels, length, x, y, destWidth, destHeight, srcX, srcY, singleRotated, isDiffKernel, 
						  kernelType, isForceMono, systemDepth, maxKernalWeightForUnMarked);
	}

	public void drawPixels
		(
			Object context,
			int[] pixels,
			int x,
			int y,
			int width,
			int height,
			int srcX,
			int srcY,
			boolean singleRotated,
			boolean isDiffKernel,
			int kernelType,
			boolean isForceMono,
			int systemDepth,
			boolean maxKernalWeightForUnMarked)
	{
		// The whole array length is sent, so the caller's array must hold exactly the pixels to
		// draw.
		int length = pixels.length;

		printer.drawImage
			   (
					jobName, pixels, length, x, y, width, height, srcX, srcY,
					singleRotated, isDiffKernel, kernelType, isForceMono, systemDepth, maxKernalWeightForUnMarked
			   );
	}

	public void drawMonoImage
		(
			Object context,
			byte[] data,
			int x,
			int y,
			int width,
			int height,
			int srcx,
			int srcy,
			byte fore1,
			byte fore2,
			byte back1,
			byte back2,
			boolean isXSwap,
			boolean maskPresent,
			boolean isYSwap,
			int bipolar,
			boolean maskSet,
			int invert,
			boolean imageOrMask)
	{
		// Forwarded whether or not active is set.
		printer.drawMonoImage
			(jobName, data, x, y, width, height, srcx, srcy, fore1, fore2, back1, back2, 
				isXSwap, maskPresent, isYSwap, bipolar, maskSet, invert, imageOrMask);
	}

	public void drawString(String text, int height, Component compo, boolean append, boolean isPad)
	{
		try
		{
			// Any Throwable is dropped without a trace, so a failed string simply does not print.
			printer.drawString(text, height, compo, jobName, append, isPad);
		}
		catch (Throwable ignore) {}
	}

	/**
	 * Passes the document's original page size to the printer.
	 */
	public void setOriginalSize(boolean isOriginalPageSize, double width, double height)
	{
		try
		{
			// Failures are dropped silently, as in drawString.
			printer.setOriginalSize(jobName, isOriginalPageSize, width, height);
		}
		catch (Throwable ignore) {}
	}

	public void printNoteAnnotationPageText(Component font, int colorIndex, String[] fileName, String[] flags, int pageNumber)
	{
		try
		{
			printer.printNoteAnnotationPageText(font, colorIndex, fileName, flags, jobName, pageNumber);
		}
		catch (Throwable throwable)
		{
			// Failures go to jiLogManager under this job name instead of propagating.
			jiLogManager.handleException(jobName, throwable);
		}
	}

	public void endNoteAnnotationPages()
	{
		try
		{
			printer.endNoteAnnotationPages(jobName);
		}
		catch (Throwable throwable)
		{
			jiLogManager.handleException(jobName, throwable);
		}
	}

	public void startNoteAnnotationPages(Component compo)
	{
		try
		{
			printer.startNoteAnnotationPages(compo, jobName);
		}
		catch (Throwable throwable)
		{
			jiLogManager.handleException(jobName, throwable);
		}
	}

	/**
	 * Release the printing resources of the current document.
	 */
	public void releasePrintingResources()
	{
		// Dropping the buffer means the next draw allocates a new one at its own size.
		pixelBuffer = null;
		// printer is null after releaseResources, so this check lets the method be called again
		// afterwards.
		if (printer != null) {
			printer.releasePrintingResources();
		}
	}

	/**
	 * Release all resources used by this document.
	 */
	public void releaseResources()
	{
		try 
		{
			releasePrintingResources();

			// Passes true unless this adapter uses the shared single-instance job name.
			printer.releaseResources(jobName, !singleInstance);	
			// From here on the adapter cannot print, since every forwarding method dereferences
			// printer.
			printer = null;
		}
		catch (Throwable throwable)
		{

			jiLogManager.handleException(jobName, throwable);
		}
	}
	
	/**
	 * Sets the job name for the document and loads the printer for it.
	 */
	public void load(DocumentPanel editor, String pathName, Object[] documentExtensionList)
		throws Exception
	{
		// Every single-instance adapter shares the same job name, so the printer treats them as
		// one job.
		if (editor.getImageAt(DocumentFlags.SINGLE_INSTANCE)) {
			jobName = "SingleInstance";
			singleInstance = true;
		}
		else {
			jobName = pathName;
			singleInstance = false;
		}
		imageName = pathName;
		// jobName is set before this call because every later printer call is keyed on it.
		printer.load(editor, pathName);
		// The result of this load decides drawing for this adapter.
		active = printer.isLoaded();
	}
}

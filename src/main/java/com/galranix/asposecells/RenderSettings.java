/*
 * Holds one renderer's switches and limits as plain mutable fields that start at false and 0. It
 * also owns one status notifier, one logger and one render options object for its whole life. The
 * getters hand back those same objects, so listeners added and options changed through them reach
 * every part given these settings. release empties their listeners and drops the image decoder.
 */
package com.galranix.asposecells;

import com.aspose.cells.ImageOrPrintOptions;
import com.renririx.util.api.MultiFormatImageDecoder;

/**
 * The settings of one ExcelRenderer: view modes, gridlines, hidden cells, the sheet-view size
 * limits in inches and the render options, with the status notifier and logger the renderer's
 * parts report through.
 */
public class RenderSettings {
	/**
	 * Created with the settings and never replaced, so getStatusNotifier returns this same
	 * instance on every call.
	 */
	private StatusNotifier statusNotifier = new StatusNotifier();
	private RenderLogger logger = new RenderLogger();
	/**
	 * Returned as is by getRenderOptions, so callers change the options in place rather than
	 * through a setter.
	 */
	private ImageOrPrintOptions renderOptions = new ImageOrPrintOptions();
	private MultiFormatImageDecoder imageDecoder = null;
	private boolean showGridlines = false;
	private boolean sheetViewMode = false;
	private boolean showHiddenCells = false;
	private boolean forcedPageMode = false;
	private boolean debug = false;
	/**
	 * Both limits start at 0 and are in inches.
	 */
	private double maxSheetViewWidth = 0;
	private double maxSheetViewHeight = 0;

	public StatusNotifier getStatusNotifier() {
		return statusNotifier;
	}

	public RenderLogger getLogger() {
		return logger;
	}

	public ImageOrPrintOptions getRenderOptions() {
		return renderOptions;
	}

	public void setImageDecoder(MultiFormatImageDecoder imageDecoder) {
		this.imageDecoder = imageDecoder;
	}

	public boolean isShowGridlines() {
		return showGridlines;
	}

	public void setShowGridlines(boolean showGridlines) {
		this.showGridlines = showGridlines;
	}

	public boolean isSheetViewMode() {
		return sheetViewMode;
	}

	public void setSheetViewMode(boolean sheetViewMode) {
		this.sheetViewMode = sheetViewMode;
	}

	public boolean isShowHiddenCells() {
		return showHiddenCells;
	}

	public void setShowHiddenCells(boolean showHiddenCells) {
		this.showHiddenCells = showHiddenCells;
	}

	public boolean isForcedPageMode() {
		return forcedPageMode;
	}

	public void setForcedPageMode(boolean forcedPageMode) {
		this.forcedPageMode = forcedPageMode;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public double getMaxSheetViewWidth() {
		return maxSheetViewWidth;
	}

	public void setMaxSheetViewWidth(double maxSheetViewWidth) {
		this.maxSheetViewWidth = maxSheetViewWidth;
	}

	public double getMaxSheetViewHeight() {
		return maxSheetViewHeight;
	}

	public void setMaxSheetViewHeight(double maxSheetViewHeight) {
		this.maxSheetViewHeight = maxSheetViewHeight;
	}

	/** Drops the listeners and the decoder. */
	public void release() {
		// The notifier and logger keep working after release but lose their listeners; listeners
		// must be added again to receive messages.
		statusNotifier.release();
		logger.release();
		imageDecoder = null;
	}
}

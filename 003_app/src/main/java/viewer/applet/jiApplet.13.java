package viewer.applet;

import java.awt.Color;
import java.net.URL;
import app.document.DocumentArray;
import app.document.DocumentPanel;
import app.document.DocumentFlags;
import app.util.AppUtil;
import app.util.DocumentSettings;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

public class jiApplet extends jiAppletContainer implements SelectionListener, ScriptStateListener, jiTraceParameterProvider {

	private DocumentPanel document = null;
	private String baseName = null;
	private String archiveName = null;
	private String appletName2 = null;
	private String fileName = null;
	private String[] documentNames = null;
	private String[] documentUrls = null;
	private String backgroundImageSpec = null;
	private String[] backgroundImages = null;
	private String[] optionNames = null;
	private String bookmarkSpec = null;
	private String overrideForeColorSpec = null;
	private String[] argList = null;
	private SecurityChecker permissions;
	private DocumentSettings settings = null;
	Object[] pages = null;
	URL[] separatorUrls = null;
	Object[] itemCache = null;
	String[] labelTexts = null;
	Color[] labelTextColors = null;
	String[] labelAltTexts = null;
	Color[] labelAltColors = null;
	String[] docLabelTexts = null;
	Color[] docLabelColors = null;
	private boolean instanceId = false;
	private String[] listTitles;
	private String[] listUrls;
	private String[] listLabels;
	String logName = null;
	DocumentArray docList;

	// Moves the focus to the viewer if there is one, otherwise to a fallback target
	final class FocusTask implements Runnable {

		private final jiApplet applet;

		/**
		 * The outer instance is captured once, so each run acts on the applet that created the
		 * task.
		 */
		FocusTask() {
			this.applet = jiApplet.this;
		}

		public void run() {
			if (!jiApplet.isFocusLocked(applet)) {
				if (jiApplet.isViewerVisible(applet)) {
					if (jiApplet.getFocusTarget(applet) != null) {
						jiApplet.getFocusTarget(applet).requestFocus();
					} else {
						jiApplet.focusDefault(applet);
					}
				} else {
					jiApplet.focusFallback(applet);
				}
			}
		}
	}

	//JavaScript API Methods	
	public boolean isBackgroundImageEnabled() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: isBackgroundImageEnabled()").toString());
		}
		// Until the applet is ready this returns true without consulting the document.
		if (isReady7()) {
			return document.isAntialias();
		}
		return true;
	}

	public void setBackgroundImageMode(int mode) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setBackgroundImage(").append(mode).append(")").toString());
		}
		if (isReady7()) {
			document.setBackgroundImageMode(mode);
		}
	}

	public void setBackgroundImage(String backgroundImage, int source) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setBackgroundImage(").append(backgroundImage).append(", ").append(source).append(")").toString());
		}
		if (isReady7()) {
			Object object = AppUtil.openResource(getCodeBase(), backgroundImage, logName);
			if (object != null) {
				// When openResource yields a String, the caller's original argument is passed on,
				// not the returned String. Otherwise the result is used as a URL.
				if (object instanceof String) {
					document.setBackgroundImage(((Object) (backgroundImage)), source);
				} else {
					document.setBackgroundImage(((Object) ((URL) object)), source);
				}
			}
		}
	}

	public void initializeBackgroundImageArray(int numberOfBackgroundImages) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeBackgroundImageArray(").append(numberOfBackgroundImages).append(")").toString());
		}
		try {
			if (isReady7()) {
				// Calling this again discards all earlier entries, and the spec string is reset.
				backgroundImages = new String[numberOfBackgroundImages];
				backgroundImageSpec = null;
			}
		} catch (Exception exception) {
			jiLogManager.handleException(logName, exception);
		}
	}

	public void setBackgroundImageArrayItem(String backgroundImage, int source) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setBackgroundImageArrayItem(").append(backgroundImage).append(", ").append(source).append(")").toString());
		}

		try {
			if (isReady7()) {
				if (backgroundImages == null) {
					jiLogManager.logText(logName, (new StringBuffer()).append("Cannot set the background image ").append(source).append(" as the background images array has not been initialized.").toString());
				} else if (source >= 0 && source < backgroundImages.length) {
					backgroundImages[source] = backgroundImage;
				} else {
					jiLogManager.logText(logName, (new StringBuffer()).append("Cannot set the background image ").append(source).append(" as it is outside the range of the background image array.").toString());
				}
			}
		} catch (Exception exception) {
			jiLogManager.handleException(logName, exception);
		}
	}

	public void useBackgroundImageArray(int mode) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: useBackgroundImageArray(").append(mode).append(")").toString());
		}
		try {
			if (isReady7() && backgroundImages != null) {
				Object[] images = new Object[backgroundImages.length];
				try {
					// If one openResource call throws, the loop stops there. Later slots stay
					// null, and the partly filled array is still passed to the document below.
					for (int i = 0; i < backgroundImages.length; i++) {
						// Entries here resolve against getFileBase(), while setBackgroundImage
						// resolves single images against getCodeBase().
						images[i] = AppUtil.openResource(getFileBase(), backgroundImages[i], logName);
					}

				} catch (Exception exception) {
				}
				document.setBackgroundImages(images, mode);
			}
		} catch (Exception exception) {
			jiLogManager.handleException(logName, exception);
		}
	}

	public void setOverrideImageForeColor(String color) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setOverrideImageForeColor(").append(color).append(")").toString());
		}
		if (isReady7()) {
			document.setOverrideForeColor(AppUtil.parseColor(color));
		}
	}

	public void initializeOverrideForeColorArray(int colorCount) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeOverrideForeColorArray(").append(colorCount).append(")").toString());
		}
		try {
			if (isReady7()) {
				// A new color array replaces any earlier one, and the spec string is reset.
				argList = new String[colorCount];
				overrideForeColorSpec = null;
			}
		} catch (Exception exception) {
		}
	}

	public void setOverrideForeColorArrayItem(String color, int source) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setOverrideForeColorArrayItem(").append(color).append(", ").append(source).append(")").toString());
		}

		try {
			if (isReady7()) {
				// The index is not range-checked. An uninitialized array or an out-of-range index
				// throws, and the exception is ignored.
				argList[source] = color;
			}
		} catch (Exception exception) {
		}
	}

	public void useOverrideForeColorArray() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: useOverrideForeColorArray()").toString());
		}
		try {
			if (isReady7() && argList != null) {
				Color colors[] = new Color[argList.length];
				try {
					// A parse failure stops the loop at that entry. Remaining colors stay null,
					// and the partly filled array is still applied below.
					for (int i = 0; i < argList.length; i++) {
						colors[i] = AppUtil.parseColor(argList[i]);
					}

				} catch (Exception exception) {
				}
				document.setOverrideForeColors(colors);
			}
		} catch (Exception exception) {
		}
	}

	public final void showImageBackColorDialog() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: showImageBackColorDialog()").toString());
		}
		if (isReady7()) {
			document.showImageBackColorDialog();
		}
	}

	public final void showImageForeColorDialog() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: showImageForeColorDialog()").toString());
		}
		if (isReady7()) {
			document.showImageForeColorDialog();
		}
	}

	public void setStickyAnnotations(boolean sticky) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setStickyAnnotations(").append(sticky).append(")").toString());
		}
		if (isReady7()) {
			document.setFlag(DocumentFlags.STICKY_ANNOTATIONS, sticky);
		}
	}

	public void openFile(String path, int index) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openFileName(").append(path).append(", ").append(index).append(")").toString());
		}
		if (isReady7() && permissions.checkSecurity("openFile", 2)) {
			Object object = AppUtil.openResource(getCodeBase(), path, logName);
			if (object != null) {
				// Any active mode is switched off before a new page or URL is opened.
				if (document.isModeActive()) {
					document.setModeActive(false);
				}
				try {
					// openResource yields either a String or a URL, and each type goes to its own
					// open call. A null result means nothing is opened.
					if (object instanceof String) {
						document.openPage(((String) (object)), index);
					} else {
						document.openUrl(((URL) object), index);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	public void openByteArray(byte[] bytes, int index) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openByteStream(<data>, ").append(index).append(")").toString());
		}
		if (isReady7()) {
			// All three permission checks must pass. Evaluation stops at the first one that fails.
			if (permissions.checkSecurity("openByteStream", 2) && permissions.checkSecurity("openByteStream", 3) && permissions.checkSecurity("openByteStream", 9)) {
				// Null data is rejected here and logged only when tracing is on. The permission
				// checks still run first.
				if (bytes != null) {
					document.openBytes(bytes, index);
				} else if (jiLogManager.isTrace(31)) {
					jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openByteStream(<data>, ").append(index).append(") failed - empty data").toString());
				}
			}
		} else if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openByteStream(<data>, ").append(index).append(") failed - JS not ready").toString());
		}
	}

	public void openList(String path, int index) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openList(").append(path).append(", ").append(index).append(")").toString());
		}
		if (isReady7() && permissions.checkSecurity("openList", 2)) {
			Object object = AppUtil.openResource(getCodeBase(), path, logName);
			if (object != null) {
				if (object instanceof String) {
					document.openList(((String) (object)), index);
				} else {
					document.reloadUrl(((URL) object), index);
				}
			}
		}
	}

	public void reloadList() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: reloadList()").toString());
		}
		if (isReady7() && permissions.checkSecurity("reloadList", 2)) {
			document.reloadList();
		}
	}

	public void initializeDocumentArray(int documentCount) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeDocumentArray(").append(documentCount).append(")").toString());
		}
		if (isReady7() && permissions.checkSecurity("initializeDocumentArray", 2)) {
			// The open document is closed and the old array disposed before the new one replaces
			// it. The document source is then cleared so it no longer points at the old array.
			closeDocumentInternal(false);
			if (docList != null) {
				docList.dispose();
			}
			docList = new DocumentArray(documentCount, 0);
			document.setDocumentSource((Object) null);
		}
	}

	public void setDocumentArray(String url, int source) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setDocumentArray(").append(url).append(", ").append(source).append(")").toString());
		}
		if (isReady7() && permissions.checkSecurity("setDocumentArray", 2)) {
			if (docList == null) {
				jiLogManager.logText(logName, (new StringBuffer()).append("Attempt to use setDocumentArray(").append(url).append(", ").append(source).append(") method without a multiple document setup").toString());
				return;
			}
			// Only indices inside the array are stored. Failures from setDocument are logged with
			// their cause and do not propagate.
			if (source >= 0 && source < docList.size()) {
				try {
					docList.setDocument(source, url);
				} catch (Exception exception) {
					jiLogManager.handleException(logName, exception);
					jiLogManager.logText(logName, (new StringBuffer()).append("Could not set document ").append(source).append(" because ").append(exception.toString()).toString());
				}
			} else {
				jiLogManager.logText(logName, (new StringBuffer()).append("Could not set document ").append(source).append(" as it is outside the range of the document array.").toString());
			}
		}
	}

	public void openDocumentArray(int index) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openDocumentArray(").append(index).append(")").toString());
		}

		if (isReady7() && permissions.checkSecurity("openDocumentArray", 2)) {
			if (docList == null) {
				if (jiLogManager.isTrace(31)) {
					jiLogManager.logText(logName, (new StringBuffer()).append("Attempt to use openDocumentArray(").append(index).append(") method without a multiple document setup").toString());
				}
				return;
			}
			try {
				// An array of size zero is reported as undefined documents, and nothing is opened.
				if (docList.size() > 0) {
					// A non-null result names an entry that was never set. In that case nothing is
					// opened and the error is only logged.
					String errorMessage = docList.getUndefinedDocument();
					if (errorMessage != null) {
						jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: Error - openDocumentArray(), document ").append(errorMessage).append(" not defined.").toString());
					} else {
						docList.select(-1);
						// The list shown prefers explicit documentNames, then per-entry document
						// info if that flag is set, and otherwise the plain names from the array.
						if (settings.isSet(DocumentFlags.DOCUMENT_LIST)) {
							if (documentNames != null) {
								document.setDocumentList(documentNames, true);
							} else if (settings.isSet(DocumentFlags.READ_DOCUMENT_INFO)) {
								DocumentArray arrayCopy = docList;
								// The lock is held on the array while every entry's info is read,
								// so the list built from docList reflects one consistent pass.
								synchronized (arrayCopy) {
									int dacount = docList.size();
									for (int i = 0; i < dacount; i++) {
										readDocument(docList, i, true);
									}

								}
								document.setDocumentList(docList, true);
							} else {
								document.setDocumentList(docList.getDocumentNames(), false);
							}
						}
						// The index from script is one-based and is clamped into the array. With
						// five documents, index 3 opens entry 2, index 0 opens entry 0, and index
						// 7 opens entry 4.
						openDoc(Math.max(Math.min(index - 1, docList.size() - 1), 0));
					}
				} else {
					jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: Error - openDocumentArray(), documents not defined.").toString());
				}
			} catch (Exception exception) {
				jiLogManager.handleException(logName, exception);
			}
		}
	}

	public void createBulkJSQueue() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: createNewBulkJSQueue()").toString());
		}
		// Both readiness and a non-null document are required before the queue is touched.
		if (isReady7() && document != null) {
			document.createBulkQueue();
		}
	}

	public void executeBulkJSQueue(boolean redraw) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: executeBulkJSQueue(").append(redraw).append(")").toString());
		}
		if (isReady7() && document != null) {
			document.executeBulkQueue(redraw);
		}
	}

	public void initializePageArray(int pageCount) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializePageArray(").append(pageCount).append(")").toString());
		}
		if (isReady7() && permissions.checkSecurity("initializePageArray", 2)) {
			// When bulk page arrays are enabled, the queue is created before the document is
			// closed, so the later page setup is batched.
			if (document.isSet(DocumentFlags.BULK_PAGE_ARRAY)) {
				document.createBulkQueue();
			}
			closeDocumentInternal(false);
			pages = new Object[pageCount];
			// Setting itemCache to null marks a pages-only setup. initializePageAndThumbsArray
			// allocates it alongside pages instead.
			itemCache = null;
		}
	}

	public void initializePageAndThumbsArray(int pageCount) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializePageAndThumbsArray(").append(pageCount).append(")").toString());
		}
		if (isReady7() && permissions.checkSecurity("initializePageAndThumbsArray", 2)) {
			closeDocumentInternal(false);
			pages = new Object[pageCount];
			itemCache = new Object[pageCount];
		}
	}

	public void initializeLabels(int labelCount) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeLabels(").append(labelCount).append(")").toString());
		}
		if (isReady7()) {
			labelTexts = new String[labelCount];
			labelAltTexts = new String[labelCount];
			labelTextColors = new Color[labelCount];
			labelAltColors = new Color[labelCount];
		}
	}

	public void initializeSeparatorArray(int separatorCount) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeSeparatorArray(").append(separatorCount).append(")").toString());
		}
		if (isReady7()) {
			separatorUrls = new URL[separatorCount];
		}
	}

	public final void setImageSaveURL(String name, int index, boolean flag) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setImageSaveURL(").append(name).append(",").append(index).append(",").append(flag).append(")").toString());
		}
		// This requires a different permission from the open calls, and the document must exist.
		if (isReady7() && permissions.checkSecurity("setImageSaveURL", 3) && document != null) {
			document.setStatus(name, index, flag);
		}
	}

	public void clearLabels() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: clearLabels()").toString());
		}
		try {
			labelTexts = null;
			labelAltTexts = null;
			// Color entries are nulled before the arrays are dropped. The document labels are then
			// cleared in a separate try, so a failure here does not skip it.
			if (labelTextColors != null) {
				for (int i = 0; i < labelTextColors.length; i++) {
					labelTextColors[i] = null;
				}

			}
			if (labelAltColors != null) {
				for (int i = 0; i < labelAltColors.length; i++) {
					labelAltColors[i] = null;
				}

			}
			labelTextColors = null;
			labelAltColors = null;
		} catch (Exception exception) {
		}
		try {
			if (document != null) {
				document.setLabels(null, null, null, null);
			}
		} catch (Exception exception) {
		}
	}

	public void setLabel(String text, String color, String altText, String altColor, int index) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setLabel(").append(text).append(", ").append(color).append(", ").append(altText).append(", ").append(altColor).append(", ").append(index).append(")").toString());
		}
		// The arrays must first be created by initializeLabels. A missing array or an out-of-range
		// index throws, and the exception is discarded without a log.
		try {
			// A null or empty text leaves the slot's previous text in place. A null color, by
			// contrast, clears that slot's color.
			if (text != null && !AppUtil.isEmpty(text)) {
				labelTexts[index] = text;
			}
			if (altText != null && !AppUtil.isEmpty(altText)) {
				labelAltTexts[index] = altText;
			}
			if (color != null) {
				labelTextColors[index] = AppUtil.parseColor(color);
			} else {
				labelTextColors[index] = null;
			}
			if (altColor != null) {
				labelAltColors[index] = AppUtil.parseColor(altColor);
			} else {
				labelAltColors[index] = null;
			}
		} catch (Exception exception) {
		}
	}

	public void useLabels() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: useLabels()").toString());
		}
		try {
			int hasTexts = 0;
			int hasAltTexts = 0;
			if (labelTexts != null) {
				for (int j = 0; j < labelTexts.length; j++) {
					if (!AppUtil.isEmpty(labelTexts[j])) {
						hasTexts = 1;
						break;
					}
				}

			}
			if (labelAltTexts != null) {
				for (int j = 0; j < labelAltTexts.length; j++) {
					if (!AppUtil.isEmpty(labelAltTexts[j])) {
						hasAltTexts = 1;
						break;
					}
				}

			}
			String[] texts = null;
			String[] altTexts = null;
			Color[] colors = null;
			Color[] altColors = null;
			// Texts and their colors are passed only when at least one text is non-empty.
			// Otherwise null is passed for that set, which the clear path also uses.
			if (hasTexts != 0) {
				texts = labelTexts;
				colors = labelTextColors;
			}
			// Alternate texts are judged on their own, so one set can be applied while the other
			// is passed as null.
			if (hasAltTexts != 0) {
				altTexts = labelAltTexts;
				altColors = labelAltColors;
			}
			document.setLabels(texts, colors, altTexts, altColors);
		} catch (Exception exception) {
		}
	}

	public void clearDocLabels() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: clearDocLabels()").toString());
		}
		try {
			docLabelTexts = null;
			if (docLabelColors != null) {
				for (int i = 0; i < docLabelColors.length; i++) {
					docLabelColors[i] = null;
				}

			}
			docLabelColors = null;
		} catch (Exception exception) {
		}
		try {
			if (document != null) {
				document.setDocLabels(((String[]) (null)), ((Color[]) (null)));
			}
		} catch (Exception exception) {
		}
	}

	public void initializeDocLabels(int labelCount) {
		try {
			if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeDocLabels(").append(labelCount).append(")").toString());
			}
			if (isReady7()) {
				docLabelTexts = new String[labelCount];
				docLabelColors = new Color[labelCount];
			}
		} catch (Exception exception) {
		}
	}

	public void setDocLabel(String name, String color, int index) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setDocLabel(").append(name).append(", ").append(color).append(", ").append(index).append(")").toString());
		}
		try {
			// An empty name keeps the previous entry, while a null color clears it. A missing
			// array or a bad index is swallowed silently.
			if (name != null && !AppUtil.isEmpty(name)) {
				docLabelTexts[index] = name;
			}
			if (color != null) {
				docLabelColors[index] = AppUtil.parseColor(color);
			} else {
				docLabelColors[index] = null;
			}
		} catch (Exception exception) {
		}
	}

	public void useDocLabels() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: useDocLabels()").toString());
		}

		try {

			int hasTexts = 0;
			if (docLabelTexts != null) {
				for (int j = 0; j < docLabelTexts.length; j++) {
					if (!AppUtil.isEmpty(docLabelTexts[j])) {
						hasTexts = 1;
						break;
					}
				}

			}
			String[] texts = null;
			Color[] colors = null;
			// Colors are applied only together with at least one non-empty text. Otherwise both
			// are passed as null.
			if (hasTexts != 0) {
				texts = docLabelTexts;
				colors = docLabelColors;
			}
			document.setDocLabels(texts, colors);
		} catch (Exception exception) {
		}
	}

	public void setPageArray(String url, int source) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setPageArray(").append(url).append(", ").append(source).append(")").toString());
		}
		if (isReady7() && permissions.checkSecurity("setPageArray", 2)) {
			if (pages == null) {
				jiLogManager.logText(logName, (new StringBuffer()).append("Could not set page ").append(source).append(" as the page array has not been initialized.").toString());
			} else if (source >= 0 && source < pages.length) {
				try {
					Object object = AppUtil.openResource(getCodeBase(), url, logName);
					if (object != null) {
						// A null result from openResource leaves the slot's previous value
						// unchanged.
						pages[source] = object;
					}
				} catch (Exception exception) {
					jiLogManager.logText(logName, (new StringBuffer()).append("Could not set page ").append(source).append(" because ").append(exception.toString()).toString());
				}
			} else {
				jiLogManager.logText(logName, (new StringBuffer()).append("Could not set page ").append(source).append(" as the page number is outside the size of the initialized array.").toString());
			}
		}
	}

}

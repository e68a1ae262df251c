package viewer.applet;

import java.applet.Applet;
import java.awt.Color;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;

import ji.applet.support.JsLog;
import app.awt.NamedThread;
import app.document.DocumentArray;
import app.document.DocumentEvent2;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.util.AppUtil;
import app.util.DocumentSettings;
import app.util.ReflectiveTarget;
import ji.v1base.jiAppletContainer;
import ji.v1event.DocumentEvent3;
import ji.v1event.SelectionListener;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

public class jiApplet extends jiAppletContainer implements SelectionListener, ScriptStateListener, jiTraceParameterProvider {

	/** No value. */
	private final int noValue = -1;

	private DocumentPanel document = null;

	private Applet delegateApplet = null;

	private String baseUrlParam = null;

	private String scriptParam = null;

	private String baseName = null;

	private String archiveName = null;

	private String fileParam = null;

	private String rawParam = null;

	private String appletName2 = null;

	private String archiveUrl = null;

	private String fileName = null;

	private String[] docRefs = null;

	private String[] layerNames = null;

	private String[] extraParams = null;

	private String[] documentUrls = null;

	private String backgroundPageParam = null;

	private String documentId = null;

	private String backgroundImageSpec = null;

	private String[] backgroundImages = null;

	private String appletTitle = null;

	private String[] fileTypes = null;

	private String sourceObjectParam = null;

	private String backgroundSourceParam = null;

	private String pageSourceParam = null;

	private String fileBase = null;

	private String documentBase = null;

	private String baseDir = null;

	private String outputParam = null;

	private boolean keepOpen = false;

	private String overrideForeColorSpec = null;

	private String[] argList = null;

	private String appletName = null;

	private String productNameInfo = null;

	private String statusParam = null;

	private String bookmarkParam = null;

	private String openSourceA = null;

	private String openSourceB = null;

	private String fileSetting = null;

	private boolean linkEnabled = false;

	private String primaryParam = null;

	private String secondaryParam = null;

	private String tertiaryParam = null;

	private String flagParam = null;

	private String modeParam = null;

	private boolean opening = false;

	private boolean instanceId = false;

	private boolean destroying = false;

	private boolean stopPending = false;

	private String booleanAttrValue = null;

	private String[] listTitles;

	private String[] listUrls;

	private String[] listLabels;

	private String[] listNotes;

	private String[] booleanAttrs;

	private static boolean verboseShutdown = false;

	String logName = null;

	DocumentArray docList;

	/**
	 * Gives focus to focusTarget when the applet is active, otherwise schedules another attempt.
	 * It does nothing once the applet is destroyed.
	 */
	final class FocusTask implements Runnable {
		private final jiApplet applet;

		FocusTask() {
			this.applet = jiApplet.this;
		}

		public void run() {
			if (!isDestroyed(this.applet)) {
				if (isActive(this.applet)) {
					if (focusTarget(this.applet) != null) {
						focusTarget(this.applet).requestFocus();
					} else {
						// No focus target is available, so focus is restored instead.
						restoreFocus(this.applet);
					}
				} else {
					requestFocusLater(this.applet);
				}
			}
		}
	}

	public interface DocumentCallback {
		public void onDocument(DocumentEvent2 event);
	}

	private class ParamHolder {

		private final jiApplet owner;
		String value;

		private ParamHolder() {
			owner = jiApplet.this;
			value = null;
		}

	}

	/**
	 * Sets opening and hands the open work to a NamedThread named after logName, so this returns
	 * before the document is loaded. If AppUtil.isSecondFlag reports a pending shutdown, no thread
	 * is started.
	 */
	private final void startOpenDoc(final boolean rendering) throws Exception {
		this.opening = true;

		if (jiLogManager.isTrace(11)
				|| jiLogManager.showAppletMethods
				|| jiLogManager.showClose
				|| jiLogManager.isTraceTime()) {
			jiLogManager.logText(this.logName, "A-doOpenDoc1");
		}
		if (AppUtil.isSecondFlag(this.logName)) {
			if (verboseShutdown
					|| jiLogManager.showAppletMethods) {
				jiLogManager
						.logText(
								this.logName,
								"doOpenDoc: task start-up aborted due to pending shutown for this task.");
			}
		} else if (!AppUtil.isSecondFlag(this.logName)) {
			NamedThread t = new NamedThread(this.logName, new OpenTask(
					rendering));
			t.start();
		}
		if (jiLogManager.isTrace(11)
				|| jiLogManager.showAppletMethods
				|| jiLogManager.showClose
				|| jiLogManager.isTraceTime()) {
			jiLogManager.logText(this.logName, "A-doOpenDoc2");
		}
	}

	public final boolean isAppletShuttingDown() {
		boolean result = AppUtil.isSecondFlag(this.logName);
		// Every call is logged through JsLog with the result.
		JsLog.log(logName, "isAppletShuttingDown("+this.logName+"): "+result);
		return result;
	}

	private final void openDocAction(boolean rendering) {
		try {
			if (AppUtil.isSecondFlag(this.logName)) {
				if (verboseShutdown
						|| jiLogManager.showAppletMethods) {
					jiLogManager
							.logText(this.logName,
									"OpenDocAction: task aborted due to pending shutown for this task.");
				}
			} else {
				if (jiLogManager.isTrace(11)
						|| jiLogManager.showAppletMethods
						|| jiLogManager.showClose
						|| jiLogManager.isTraceTime()) {
					jiLogManager.logText(this.logName, "A-jiOpenDoc1");
				}
				openDocument(rendering);
				if (jiLogManager.isTrace(11)
						|| jiLogManager.showAppletMethods
						|| jiLogManager.showClose
						|| jiLogManager.isTraceTime()) {
					jiLogManager.logText(this.logName, "A-jiOpenDoc2");
				}
			}
		} catch (Exception ex) {
			// No exception leaves this method. Exceptions whose text contains "null" are printed
			// only when trace level 11 is on; all others are always printed.
			if (ex.toString().toLowerCase().indexOf("null") < 0
					|| jiLogManager.isTrace(11)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Applies page size, status, colours and template sources first, then issues at most one main
	 * open, then waits for rendering and applies display mode and open state. The main source is
	 * chosen in this order: rawParam, fileParam, scriptParam, baseName with archiveName,
	 * layerNames. Only the first one set is used.
	 */
	private final void openDocument(final boolean rendering) throws Exception {
		try {
			boolean openIssued = false;
			String url = null;
			int pageWidth = -1;
			int pageHeight = -1;
			int pageNumber = 1;
			int i = 0;
			String s = null;
			String stringVal = null;
			// While destroying or a stop is pending, all loading is skipped, but the closing
			// section below still runs unless a shutdown is flagged.
			if (!this.destroying && !this.stopPending) {
				if (jiLogManager.isTrace(11)
						|| jiLogManager.showAppletMethods
						|| jiLogManager.showClose
						|| jiLogManager.isTraceTime()) {
					jiLogManager.logText(this.logName, "A-Open1");
				}
				if (this.docList != null) {
					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open2");
					}
					if (this.docList.isPageColorReset()) {
						this.document.clearPageColors(null);
					}

					pageWidth = this.docList.getPageWidth();
					pageHeight = this.docList.getPageHeight();
				}
				// Without a docList, both dimensions stay -1 when passed on.
				this.document.setPageSize(pageWidth, pageHeight);

				URL codebase = getCodeBase();
				if (this.baseUrlParam != null) {
					url = this.baseUrlParam;
					this.document.setStatusText(url);
				}

				if (this.fileSetting != null) {
					s = this.fileSetting;
					this.document.setPageLabel(s);
				}

				// The first status parameter that is set wins. primaryParam gives type 0,
				// secondaryParam type 2 and tertiaryParam type 1.
				if (this.primaryParam != null
						|| this.secondaryParam != null
						|| this.tertiaryParam != null) {
					String statusMessage = null;
					int statusType = 0;
					if (this.primaryParam != null) {
						statusMessage = this.primaryParam;
					} else if (this.secondaryParam != null) {
						statusType = 2;
						statusMessage = this.secondaryParam;
					} else if (this.tertiaryParam != null) {
						statusType = 1;
						statusMessage = this.tertiaryParam;
					}
					boolean alignRight = false;
					if (this.flagParam != null) {
						alignRight = parseFlag(this.flagParam);
					}
					this.document.setStatus(statusMessage, statusType,
							alignRight);
				}

				if (this.modeParam != null) {
					this.document.setFocusGrab(parseFlag(this.modeParam));
				}

				if (this.statusParam != null) {
					DocumentSettings.setBooleanSetting(DocumentFlags.STATUS_SETTING,
							parseFlag(this.statusParam), this.logName);
				}

				if (this.appletTitle != null) {
					stringVal = AppUtil.unwrapValue(this.appletTitle);
					Object hObj = AppUtil.openResource(getFileBase(),
							stringVal, this.logName);
					// openResource may return a String or something else. Anything that is not a
					// String is cast to URL, so any other type throws ClassCastException.
					if (hObj != null) {
						if (hObj instanceof String) {
							this.document.setValueSource((String) hObj);
						} else {
							this.document.setValueUrl((URL) hObj);
						}
					}
				}

				if (this.openSourceA != null) {
					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open3");
					}
					stringVal = AppUtil.unwrapValue(this.openSourceA);
					Object hObj = AppUtil.openResource(getFileBase(),
							stringVal, this.logName);
					if (hObj != null) {
						if (hObj instanceof String) {
							this.document.setOpenSource((String) hObj);
						} else {
							this.document.loadTemplateFile((URL) hObj);
						}
					}
				}

				if (this.openSourceB != null) {
					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open4");
					}
					stringVal = AppUtil.unwrapValue(this.openSourceB);
					Object hObj = AppUtil.openResource(getFileBase(),
							stringVal, this.logName);
					if (hObj != null) {
						if (hObj instanceof String) {
							this.document.setTemplateSource((String) hObj);
						} else {
							this.document.setTemplateUrl((URL) hObj);
						}
					}
				}

				int backgroundPage = 1;
				if (this.documentId != null) {
					int imageQuality = parseIntParam(this.documentId);
					this.document.setRotationValue(imageQuality);
				}

				if (this.backgroundPageParam != null) {
					// The background page is clamped to at least 1, so "0" or "-3" both give page
					// 1.
					backgroundPage = Math.max(parseIntParam(this.backgroundPageParam), 1);
				}

				// Backround image handling.
				if (this.backgroundImageSpec != null) {
					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-OpenBack1");
					}
					Object hObj = AppUtil.openResource(getFileBase(), this.backgroundImageSpec, this.logName);
					if (hObj != null) {
						openIssued = true;
						if (hObj instanceof String) {
							this.document.loadSourceAt((String) hObj,
									backgroundPage);
						} else {
							this.document
									.loadSourceAt((URL) hObj, backgroundPage);
						}
					}
				} else if (this.backgroundImages != null) {
					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-OpenBack2");
					}
					// All entries share one try block. If one lookup throws, that entry and every
					// later one stay null, and the array is still passed at full length. With
					// three names where the second throws, the result is [obj, null, null].
					Object hObjs[] = new Object[this.backgroundImages.length];
					try {
						for (i = 0; i < this.backgroundImages.length; i++) {
							hObjs[i] = AppUtil.openResource(getFileBase(),
									this.backgroundImages[i], this.logName);
						}
					} catch (Exception ex) {
					}
					this.document.loadObjectArray(hObjs, backgroundPage);
				}

				if (this.overrideForeColorSpec != null) {
					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-OpenForeCol1");
					}
					this.document.setForegroundColor(AppUtil
							.parseColor(this.overrideForeColorSpec));
				} else if (this.argList != null) {
					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-OpenForeCol12");
					}
					// Same rule as the background list. A parse failure leaves that colour and the
					// later ones null, and the array keeps argList's length.
					Color hObjs[] = new Color[this.argList.length];
					try {
						for (i = 0; i < this.argList.length; i++) {
							hObjs[i] = AppUtil.parseColor(this.argList[i]);
						}
					} catch (Exception ex) {
					}
					this.document.setForegroundColors(hObjs);
				}

				if (this.fileName != null) {
					pageNumber = parseIntParam(this.fileName);
				}

				if (this.bookmarkParam != null) {
					this.document.setDocumentName(this.bookmarkParam);
				}

				if (this.sourceObjectParam != null) {
					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open5");
					}
					stringVal = this.sourceObjectParam;
					// This resource is resolved against the code base, not getFileBase(). The same
					// applies to backgroundSourceParam, fileParam and pageSourceParam.
					Object hObj = AppUtil.openResource(codebase, stringVal,
							this.logName);
					if (hObj != null) {
						this.document.setSourceObject(hObj);
					}
				}

				if (this.backgroundSourceParam != null) {
					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open5a");
					}
					stringVal = this.backgroundSourceParam;
					Object hObj = AppUtil.openResource(codebase, stringVal,
							this.logName);
					if (hObj != null) {
						this.document.setBackgroundSource(hObj);
					}
				}

				this.document.setRendering(rendering);

				// The shutdown flag is checked again here because it can become set while the
				// settings above are being applied on this thread. Once set, no open is issued and
				// no display state is applied.
				if (!AppUtil.isSecondFlag(this.logName)) {
					if (this.rawParam != null) {
						if (jiLogManager.isTrace(11)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open6");
						}
						s = this.rawParam;
						this.document.loadFileList(s, pageNumber);
						openIssued = true;
					} else if (this.fileParam != null) {
						if (jiLogManager.isTrace(11)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open7");
						}
						stringVal = this.fileParam;
						Object hObj = AppUtil.openResource(codebase, stringVal,
								this.logName);
						if (hObj != null) {
							openIssued = true;
							if (hObj instanceof String) {
								stringVal = (String) hObj;
								this.document.openSource(stringVal, pageNumber);
							} else {
								this.document.reloadUrl((URL) hObj, pageNumber);
							}
						}
					} else if (this.scriptParam != null) {
						if (jiLogManager.isTrace(11)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open8");
						}
						s = this.scriptParam;
						Object hObj = AppUtil
								.openResource(getFileBase(), s, this.logName);
						if (hObj != null) {
							openIssued = true;
							if (hObj instanceof String) {
								stringVal = (String) hObj;
								this.document.openPage(stringVal, pageNumber);
							} else {
								this.document.openUrl((URL) hObj, pageNumber);
							}
						}
					} else if (this.baseName != null && this.archiveName != null) {
						if (jiLogManager.isTrace(11)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open9");
						}
						// Segmented pages.
						i = parseIntParam(this.archiveName);
						// archiveName is read as a page count, and page n is requested as baseName
						// + "&page=" + n, starting at 1. A count of 3 requests base&page=1,
						// base&page=2 and base&page=3. A count of zero or less opens nothing and
						// leaves openIssued false.
						if (i > 0) {
							Object cObjs[] = new Object[i];
							try {
								for (int j = 0; j < i; j++) {
									stringVal = this.baseName + "&page=" + (j + 1);
									cObjs[j] = AppUtil.openResource(getFileBase(), stringVal, this.logName);
								}
							} catch (Exception ex) {
							}
							openIssued = true;
							this.document.openObjectsAt(this.baseName, cObjs,
									pageNumber);
							// Both fields are cleared, so a later openDocument call fails this
							// branch's condition and does not reload the segments.
							this.archiveName = null;
							this.baseName = null;
						}
					} else if (this.layerNames != null) {
						if (jiLogManager.isTrace(11)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open10");
						}
						applySizes();
						if (this.layerNames != null) {
							Object extObjs[] = null;
							if (this.extraParams != null) {
								extObjs = new Object[this.extraParams.length];
								try {
									for (int j = 0; j < this.extraParams.length; j++) {
										stringVal = this.extraParams[j];
										extObjs[j] = AppUtil.openResource(
												getFileBase(), stringVal,
												this.logName);
									}
								} catch (Exception ex) {
								}
							}
							Object cObjs[] = new Object[this.layerNames.length];
							try {
								for (int j = 0; j < this.layerNames.length; j++) {
									stringVal = this.layerNames[j];
									cObjs[j] = AppUtil.openResource(
											getFileBase(), stringVal,
											this.logName);
								}
							} catch (Exception ex) {
							}
							// Open the document.
							openIssued = true;
							stringVal = null;
							if (this.docList != null) {
								stringVal = this.docList.getName();
							}
							if (extObjs != null) {
								this.document.openObjectPairsAt(stringVal, cObjs, extObjs,
										pageNumber);
							} else {
								this.document.openObjectsAt(stringVal, cObjs,
										pageNumber);
							}
						}
					}
					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open11");
					}
					// Display mode is applied once: here, before the render wait, when
					// EARLY_DISPLAY_MODE is on, or at the end when it is off. If the setting
					// changes between the two checks, the mode can be applied twice or not at all.
					if (this.outputParam != null
							&& DocumentSettings.getBooleanSetting(
									DocumentFlags.EARLY_DISPLAY_MODE, this.logName)) {
						this.document.setDisplayMode(parseFlag(this.outputParam),
								null, noValue, false);
					}

					this.document.waitUntilRenderDone();

					if (jiLogManager.isTrace(11)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open12");
					}
					applyColorSettings();

					if (this.pageSourceParam != null) {
						if (jiLogManager.isTrace(11)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open13");
						}
						stringVal = this.pageSourceParam;
						Object hObj = AppUtil.openResource(codebase, stringVal,
								this.logName);
						if (hObj != null) {
							if (hObj instanceof String) {
								stringVal = (String) hObj;
								this.document.loadSource(stringVal);
							} else {
								this.document.loadSource((URL) hObj);
							}
						}
					} else if (this.documentUrls != null) {
						if (jiLogManager.isTrace(11)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open14");
						}
						// Add the document pages.
						Object cObjs[] = new Object[this.documentUrls.length];
						try {
							for (int j = 0; j < this.documentUrls.length; j++) {
								stringVal = this.documentUrls[j];
								cObjs[j] = AppUtil.openResource(getFileBase(),
										stringVal, this.logName);
							}
						} catch (Exception ex) {
						}
						this.document.setPageObjects(cObjs);
					}
				}
			}
			if (jiLogManager.isTrace(11)
					|| jiLogManager.showAppletMethods
					|| jiLogManager.showClose
					|| jiLogManager.isTraceTime()) {
				jiLogManager.logText(this.logName, "A-Open15 openIssued="
						+ openIssued);
			}

			if (!AppUtil.isSecondFlag(this.logName)) {
				// When no open was issued, nothing else has waited for rendering or marked the
				// document ready, so this path does both and refreshes the menus itself.
				if (!openIssued) {
					this.document.waitUntilRenderDone();
				}
				if (this.outputParam != null
						&& !DocumentSettings.getBooleanSetting(
								DocumentFlags.EARLY_DISPLAY_MODE, this.logName)) {
					this.document.setDisplayMode(parseFlag(this.outputParam),
							null, noValue, false);
				}
				if (!openIssued) {
					if (this.document != null) {
						this.document.setReady(true);
					}
					this.document.refreshFlag2();
					this.document.repaintMenus();
				}
				this.document.applyOpenState(true, openIssued,
						this.keepOpen);
			}
			if (jiLogManager.isTrace(11)
					|| jiLogManager.showAppletMethods
					|| jiLogManager.showClose
					|| jiLogManager.isTraceTime()) {
				jiLogManager.logText(this.logName, "A-Open16");
			}

		} finally {
			// This always runs, including after an exception or when destroying/stopPending
			// skipped the work. It clears opening and sets instanceId, which handleLinkCommand
			// requires, then calls closeDocument3.
			this.opening = false;
			this.instanceId = true;
			closeDocument3();
		}
	}

	/** Returns the file base as a URL, resolving a &lt;documentbase&gt; token
	 * when that setting is on, or the code base when no file base is set.
	 *
	 * @return The file base URL. */
	private URL getFileBase() throws Exception {
		URL result;
		// With no file base set, the applet code base is used, and the RESOLVE_BASES setting is
		// not consulted.
		if (this.fileBase != null) {
			if (DocumentSettings.getBooleanSetting(
					DocumentFlags.RESOLVE_BASES, this.logName)) {
				result = resolveUrl(this.fileBase, true);
			} else {
				result = new URL(this.fileBase);
			}
			if (jiLogManager.isTrace(24)) {
				jiLogManager.logText(this.logName, "FileBase Value: "
						+ result.toString());
			}
		} else {
			result = getCodeBase();
		}

		return result;
	}

	/** Returns the document base as a string, resolving a &lt;documentbase&gt;
	 * token when that setting is on, or the fallback base when no document
	 * base is set.
	 *
	 * @return The document base. */
	private String getDocumentBaseValue() throws Exception {
		String result;
		if (this.documentBase != null) {
			if (DocumentSettings.getBooleanSetting(
					DocumentFlags.RESOLVE_BASES, this.logName)) {
				result = resolveUrl(this.documentBase, false).toString();
			} else {
				result = this.documentBase;
			}
			if (jiLogManager.isTrace(24)) {
				jiLogManager.logText(this.logName, "DocumentBase Value: "
						+ result);
			}
		} else {
			// With no document base set, baseDir is returned as is and may be null.
			result = this.baseDir;
		}

		return result;
	}

	/** Replaces a &lt;documentbase&gt; token in the given string with the
	 * parent of the document base, when one is found; otherwise builds the URL
	 * from the string as given.
	 *
	 * @param urlArg
	 *            The string URL to expand
	 * @param useOriginal
	 *            Passed on to the token replacement
	 * @return The expanded URL
	 * @exception Exception
	 *                If an error occurs. */
	private URL resolveUrl(final String urlArg,
			final boolean useOriginal) throws Exception {
		URL result;
		URL urlBase = null;
		// The token lookup is case-insensitive; the English locale keeps the lower-casing
		// independent of the default locale. The original string, not the lower-cased copy, is
		// passed on for replacement.
		String value = urlArg.toLowerCase(Locale.ENGLISH);
		int p = value.indexOf("<documentbase>");
		if (p != -1) {
			urlBase = AppUtil.getParentUrl(getDocumentBase(),
					this.logName);
			if (urlBase != null) {
				result = AppUtil.resolveUrl(urlArg,
						"<documentbase>", urlBase, useOriginal, this.logName);
			} else {
				// If no parent of the document base is found, the token is left in the string and
				// new URL parses it unchanged.
				result = new URL(urlArg);
			}
		} else {
			result = new URL(urlArg);
		}
		return result;
	}

	/** Parses the integer list values and hands them to the document. */
	private final void applySizes() {
		int[] dims = null;
		if (this.fileTypes != null) {
			dims = new int[this.fileTypes.length];
			try {
				for (int i = 0; i < this.fileTypes.length; i++) {
					// Each entry that parseIntOrDefault cannot read becomes 0, because 0 is passed
					// as its default.
					dims[i] = AppUtil.parseIntOrDefault(this.fileTypes[i],
							0);
				}
			} catch (Exception pe) {
			}
			this.document.setPageColors(dims);
		}
	}

	/** Passes a link event to this applet's viewers and, through
	 * performLinkCommand, to the other applets on the page.
	 *
	 * @param event
	 *            The link information. */
	private void handleLinkCommand(final DocumentEvent3 event) {
		// Links are handled only once linkEnabled is set and one openDocument call has finished.
		if (this.linkEnabled && this.instanceId) {
			try {
				if (this.getActualApplet() != null) {
					try {
						Enumeration applets = this.getAppletContext().getApplets();
						while (applets.hasMoreElements()) {
							Applet applet = (Applet) applets.nextElement();
							if (applet != null) {
								boolean processed = true;
								boolean primary = false;
								// The applet itself and its delegate are delivered to directly
								// through dispatchLinkEvent, not by reflection. A non-main-viewer
								// event with no sub window open reaches neither of them.
								if (applet.equals(this)) {
									primary = true;
								}
								if (this.delegateApplet != null
										&& applet.equals(this.delegateApplet)) {
									primary = true;
								}
								if (primary) {
									processed = false;
									if (event.isMainViewerEvent()) {
										this.dispatchLinkEvent(event,
												this.appletName, this.document);
									} else if (this.document.isSubWindowOpen()) {
										this.dispatchLinkEvent(event,
												this.appletName, this.document
														.getSubWindowViewer());
									}
								}
								// Every other applet on the page receives the event and appletName
								// through its performLinkCommand method, if it has one. An applet
								// without that method is skipped.
								if (processed) {
									// Other applets receive the event by reflection.
									ReflectiveTarget ot = null;
									try {
										ot = new ReflectiveTarget(applet, this.logName);
										Method method = ot.findMethod("performLinkCommand");
										if (method != null) {
											ot.invoke(method, event, this.appletName);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									} finally {
										ot.close();
									}
								}
							}
						}
					} catch (Exception e) {
						jiLogManager.handleException(this.logName, e);
					}
				}
			} catch (Exception ex) {
				jiLogManager.handleException(this.logName, ex);
			}
		}
	}

    /**
     * Delegates to handleEvent and returns its result unchanged.
     */
    public final String javaScriptUpdate(final DocumentEvent3 event) {
        return handleEvent(event);
    }

}

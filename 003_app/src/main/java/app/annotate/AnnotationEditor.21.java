package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import app.awt.DimensionRef;
import app.awt.ItemList;
import app.awt.LongRectangle;
import app.awt.NamedThread;
import ji.annotate.api.AnnotationList;
import app.image.ImageView2;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import ji.v1base.MaskedTextField;
import ji.v1event.Event;
import ji.v1event.ActivationListener;
import ji.v1event.ClickEvent;
import ji.v1event.ChangeEvent;
import ji.v1event.ClipboardEvent;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

public class AnnotationEditor {
	private static Object lock = new Object();

	private String text = null;

	private int rotation2;

	private LongRectangle dialogFrame;

	private LongRectangle bottomPanel;

	private boolean paused = false;

	static int instanceCount = 0;

	private DimensionRef activeItem = null;

	private static int handleSize2 = 10;

	private int selectedIndex = -1;

	private long lastTime = -1L;

	private int currentIndex = -1;

	private ImageView2 annotationImage = null;

	private DocumentPanel document = null;

	private static int retryLimit = 3;

	private static int borderWidth = 2;

	private LongRectangle buttonArea = null;

	private int canvasWidth = 40;

	private int buttonSize = 40;

	private int handleSize = 20;

	private int labelWidth = 60;

	private int bufferSize = 4;

	private double rotation = 0.0;

	private int dragStartX = 0;

	private int anchorX = 0;

	private int anchorX2 = 0;

	private int anchorY = 0;

	private int gridCount = 0;

	private int columnCount = 0;

	private boolean enabled = true;

	private static int instanceCounter = 0;

	private NamedThread activeDialog = null;

	private ItemList dialogs = new ItemList(
			"jiAnnotateDialogs");

	private boolean hasErrors = false;

	private boolean active2 = false;

	private ItemList annotationQueue = new ItemList(
			"jiAnnotate1");

	private LongRectangle currentPanel = null;

	private MaskedTextField linkField = null;

	private Component focusComponent = null;

	private Button okButton = null;

	private Button cancelButton = null;

	private Checkbox boldBox = null;

	private Checkbox italicBox = null;

	private Checkbox optionCheckbox3 = null;

	private Checkbox choiceCheck = null;

	private Checkbox hyperlinkBox = null;

	private Button applyButton = null;

	private Button actionButton = null;

	private Annotation annotation = null;

	private Choice annotationChoice = null;

	private MaskedTextField dataModel = null;

	private boolean hasPrevious = true;

	private boolean mouseDown = false;

	private String newTitle = null;

	private String newLink = null;

	private int dragTop = 0;

	private int dragBottom = 0;

	private String errorText = null;

	private ItemList drawer = null;

	private boolean debugMode = false;

	private boolean rendering = false;

	private ItemList dialogListeners = null;

	private String errorText2 = null;

	private int errorCode = 0;

	class ActionFireTask implements Runnable {
		int annotType = 0;

		int delay = 0;

		boolean repeat = true;

		public ActionFireTask(int annotType, int delay, boolean repeat) {
			super();
			this.annotType = annotType;
			this.delay = delay;
			this.repeat = repeat;
		}

		public final void run() {
			try {
				// The task waits Config.eventDelay first. The click fires only if isBusy still
				// holds and getLastSelection is non-negative after the wait.
				StartupUtil.pause(Config.eventDelay, 37,
						getDocumentKey(AnnotationEditor.this));
				if (isBusy(AnnotationEditor.this)
						&& getLastSelection(AnnotationEditor.this) >= 0) {
					// Events are suppressed and the timestamp recorded before the click is
					// dispatched, so both are already in place while it is handled.
					setSuppressEvents(AnnotationEditor.this, true);
					setLastTimestamp(AnnotationEditor.this,
							System.currentTimeMillis());
					dispatchEvent(AnnotationEditor.this, new ClickEvent(
							getImageCache(AnnotationEditor.this),
							1, this.annotType, this.delay,
							getImageCache(AnnotationEditor.this).getViewState(),
							this.repeat,
							getDocumentKey(AnnotationEditor.this)));
				}
			} catch (Exception ex) {
				return;
			} finally {
				// The worker reference is cleared on every exit, whether the click fired, was
				// skipped or threw.
				setWorker(AnnotationEditor.this, null);
			}
		}
	}

	class RefreshTask implements Runnable {
		public void run() {
			try {
				getImageCache(AnnotationEditor.this).refresh(
						getImageCache(AnnotationEditor.this).getCurrentPage(),
						false, AppUtil.refreshFlags);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * These static accessors give the inner task and listener classes access to private state. The
	 * setters return the assigned value so they can be used inside expressions.
	 */
	static LongRectangle setCurrentPanel(AnnotationEditor obj,
			LongRectangle newValue) {
		obj.currentPanel = newValue;
		return newValue;
	}

	static boolean isStopped(AnnotationEditor obj) {
		return obj.debugMode;
	}

	static boolean isSendRequested(AnnotationEditor obj) {
		return obj.rendering;
	}

	static boolean isFinished(AnnotationEditor obj) {
		return obj.active2;
	}

	static int setErrorCode(AnnotationEditor obj, int newValue) {
		obj.errorCode = newValue;
		return newValue;
	}

	static String getErrorText(AnnotationEditor obj) {
		return obj.errorText2;
	}

	static String setErrorText(AnnotationEditor obj,
			String newValue) {
		obj.errorText2 = newValue;
		return newValue;
	}

	static DocumentPanel getDocument(AnnotationEditor obj) {
		return obj.document;
	}

	static ItemList getStatus(AnnotationEditor obj) {
		return obj.dialogListeners;
	}

	static ItemList getDialogs(AnnotationEditor obj) {
		return obj.dialogs;
	}

	static String setMessage(AnnotationEditor obj, String newValue) {
		obj.errorText = newValue;
		return newValue;
	}

	static boolean setHasErrors(AnnotationEditor obj,
			boolean newValue) {
		obj.hasErrors = newValue;
		return newValue;
	}

	/**
	 * This returns annotationQueue, the queue SendThread drains and refills when the user retries.
	 */
	static ItemList getHelpDialogs(AnnotationEditor obj) {
		return obj.annotationQueue;
	}

	static boolean hasErrors(AnnotationEditor obj) {
		return obj.hasErrors;
	}

	static boolean callSaveAnnotations(AnnotationEditor obj,
			AnnotationHandler handler, URL url, String docName,
			Component component, DocumentPanel backup,
			ActivationListener events, String mode, boolean[] flags,
			boolean[] selectionMask) {
		return obj.saveAnnotations(handler, url, docName, component, backup,
				events, mode, flags, selectionMask);
	}

	static boolean callTransmitAnnotations(AnnotationEditor obj,
			AnnotationList list, URL url, String fileName, String docName,
			DocumentPanel doc, ActivationListener events, String mode,
			boolean canPrint, String displayName, boolean[] flags,
			boolean[] selectionMask, boolean forced) {
		return obj.transmitAnnotations(list, url, fileName, docName, doc,
				events, mode, canPrint, displayName, flags, selectionMask,
				forced);
	}

	/** Merges the lowest bit of the given value into the error flag. */
	static boolean updateErrorFlag(AnnotationEditor obj, int v) {
		// This is an OR, so the flag can be raised here but never cleared. For example, false with
		// v = 3 gives true, and false with v = 2 stays false.
		boolean b = obj.hasErrors | (v & 1) != 0;
		obj.hasErrors = b;
		return b;
	}

	static String appendMessage(AnnotationEditor obj,
			Object oAppended) {
		// If errorText is null, string concatenation makes the result begin with "null".
		return obj.errorText = (obj.errorText + oAppended);
	}

	static String getMessage(AnnotationEditor obj) {
		return obj.errorText;
	}

	static NamedThread setActiveDialog(AnnotationEditor obj,
			NamedThread newValue) {
		obj.activeDialog = newValue;
		return newValue;
	}

	static MaskedTextField getHelper(AnnotationEditor obj) {
		return obj.dataModel;
	}

	static Choice getChoice(AnnotationEditor obj) {
		return obj.annotationChoice;
	}

	static Checkbox getShowGrid(AnnotationEditor obj) {
		return obj.boldBox;
	}

	static Checkbox getShowBorders(AnnotationEditor obj) {
		return obj.optionCheckbox3;
	}

	static Checkbox getShowText(AnnotationEditor obj) {
		return obj.choiceCheck;
	}

	static Checkbox getShowNumbers(AnnotationEditor obj) {
		return obj.hyperlinkBox;
	}

	static Checkbox getShowArrows(AnnotationEditor obj) {
		return obj.italicBox;
	}

	static void refreshView(AnnotationEditor obj) {
		obj.flushPending();
	}

	static String getText(AnnotationEditor obj) {
		return obj.newTitle;
	}

	static Annotation getAnnotation(AnnotationEditor obj) {
		return obj.annotation;
	}

	static void updateAnnotation(AnnotationEditor obj,
			Annotation target, DocumentPanel doc) {
		obj.applyAnnotation(target, doc);
	}

	static Component setFocusedComponent(AnnotationEditor obj,
			Component newValue) {
		obj.focusComponent = newValue;
		return newValue;
	}

	static Button getConfirmButton(AnnotationEditor obj) {
		return obj.okButton;
	}

	static void commitAction(AnnotationEditor obj) {
		obj.applyChanges();
	}

	static Button getPreviousButton(AnnotationEditor obj) {
		return obj.applyButton;
	}

	static Button getNextButton(AnnotationEditor obj) {
		return obj.actionButton;
	}

	static boolean setMouseDown(AnnotationEditor obj, boolean newValue) {
		obj.mouseDown = newValue;
		return newValue;
	}

	static Button getCancelButton(AnnotationEditor obj) {
		return obj.cancelButton;
	}

	static boolean isUseSelection(AnnotationEditor obj) {
		return obj.hasPrevious;
	}

	static String setNewLink(AnnotationEditor obj, String newValue) {
		obj.newLink = newValue;
		return newValue;
	}

	static String getPendingText(AnnotationEditor obj) {
		return obj.newLink;
	}

	static void dismissAction(AnnotationEditor obj) {
		obj.startRefreshThread();
	}

	class WindowCloser extends WindowAdapter {
		public void windowClosing(WindowEvent event) {
			closeDialog();
		}
	}

	class RefreshTask2 implements Runnable {
		public void run() {
			try {
				getImageCache(AnnotationEditor.this).redraw(false, false);
			} catch (Exception e) {
			}
		}
	}

	class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			try {
				if (event.getSource().equals(
						getConfirmButton(AnnotationEditor.this))) {
					commitAction(AnnotationEditor.this);
				} else if (event.getSource().equals(
						getCancelButton(AnnotationEditor.this))) {
					closeDialog();
				} else if (event.getSource().equals(
						getPreviousButton(AnnotationEditor.this))) {
					// With hasPrevious set, the link comes from the document's current selection.
					// Otherwise the link is set to null.
					if (isUseSelection(AnnotationEditor.this)) {
						String sSelection = getDocument(AnnotationEditor.this)
								.getSelectedText();
						setNewLink(AnnotationEditor.this, sSelection);
					} else {
						setNewLink(AnnotationEditor.this, null);
					}
					getAnnotation(AnnotationEditor.this).setLink(
							getPendingText(AnnotationEditor.this),
							getDocument(AnnotationEditor.this));
					updateAnnotation(AnnotationEditor.this,
							getAnnotation(AnnotationEditor.this),
							getDocument(AnnotationEditor.this));
				} else if (event.getSource().equals(
						getNextButton(AnnotationEditor.this))) {
					// The annotation's settings are applied to the document before the refresh
					// thread starts.
					getDocument(AnnotationEditor.this).applySettings(
							getAnnotation(AnnotationEditor.this).getSettings());
					dismissAction(AnnotationEditor.this);
				}
			} catch (Exception ex) {
			}
		}
	}

	class MouseHandler extends MouseAdapter {
		public void mousePressed(MouseEvent event) {
			try {
				if (event.getSource().equals(
						getPreviousButton(AnnotationEditor.this))
						|| event.getSource().equals(
								getNextButton(AnnotationEditor.this))) {
					setFocusedComponent(AnnotationEditor.this,
							(Component) event.getSource());
				}
			} catch (Exception ex) {
			}
			// This is set outside the try so the pressed state is recorded even if the focus
			// update throws.
			setMouseDown(AnnotationEditor.this, true);
		}

		public void mouseReleased(MouseEvent event) {
			setMouseDown(AnnotationEditor.this, false);
		}
	}

	class KeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent event) {
			try {
				if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
					closeDialog();
				} else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter commits only when the confirm button itself is the source. Enter on
					// any other component closes the dialog. Enter does nothing when no confirm
					// button exists.
					if (getConfirmButton(AnnotationEditor.this) != null) {
						if (event.getSource().equals(
								getConfirmButton(AnnotationEditor.this))) {
							commitAction(AnnotationEditor.this);
						} else {
							closeDialog();
						}
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	class FocusHandler extends FocusAdapter {
		public void focusGained(FocusEvent event) {
			try {
				setFocusedComponent(AnnotationEditor.this,
						(Component) event.getSource());
			} catch (Exception ex) {
			}
		}
	}

	class ItemChangeHandler implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			try {
				try {
					if (getHelper(AnnotationEditor.this) != null) {
						getHelper(AnnotationEditor.this).setText("");
					}
				} catch (Exception ex) {
				}
				try {
					if (getChoice(AnnotationEditor.this) != null) {
						// A change from any of the option checkboxes empties the choice list.
						// Changes from other sources leave the list as it is.
						if (event.getSource().equals(
								getShowGrid(AnnotationEditor.this))
								|| event.getSource().equals(
										getShowBorders(AnnotationEditor.this))
								|| event.getSource().equals(
										getShowText(AnnotationEditor.this))
								|| event.getSource().equals(
										getShowNumbers(AnnotationEditor.this))) {
							getChoice(AnnotationEditor.this).removeAll();
						}
						if (getShowArrows(AnnotationEditor.this) != null
								&& event.getSource().equals(
										getShowArrows(AnnotationEditor.this))) {
							getChoice(AnnotationEditor.this).removeAll();
						}
					}
				} catch (Exception ex) {
				}
				// Pending input is flushed before the title is read and applied to the annotation.
				refreshView(AnnotationEditor.this);
				getAnnotation(AnnotationEditor.this).setTitle(
						getText(AnnotationEditor.this));
				updateAnnotation(AnnotationEditor.this,
						getAnnotation(AnnotationEditor.this),
						getDocument(AnnotationEditor.this));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	class DelayedEventTask implements Runnable {
		ActivationListener eventTarget = null;

		int delayMs = 2000;

		public DelayedEventTask(ActivationListener target, int ms) {
			super();
			eventTarget = target;
			delayMs = ms;
		}

		public final void run() {
			try {
				StartupUtil.pause(delayMs, 41,
						getDocumentKey(AnnotationEditor.this));
				// Event 10 is sent before event 16. If the pause throws, nothing is sent. If the
				// first send throws, event 16 and the session reset are skipped.
				eventTarget.handleEvent(new Event(this, 10, ""));
				eventTarget.handleEvent(new Event(this, 16, ""));
				Config.resetSession(null);
			} catch (Exception e) {
				return;
			} finally {
				eventTarget = null;
			}
		}
	}

	/**
	 * This class drains the annotation queue one handler at a time. On failure it may prompt the
	 * user and loop again. Its references are nulled as the run ends.
	 */
	class SendThread implements Runnable {
		DocumentPanel document = null;

		URL url = null;

		ActivationListener events = null;

		String docName = null;

		String fileName = null;

		DocumentPanel backup = null;

		String mode = null;

		String displayName = null;

		boolean saveOnly = true;

		boolean[] flags = null;

		boolean[] selectionMask = null;

		boolean sentOk = true;

		boolean forceSend = false;

		public SendThread(URL url, String file,
				String docName, DocumentPanel doc,
				ActivationListener listen, DocumentPanel backup,
				String mode, String name, boolean saveOnly,
				boolean[] flags, boolean[] selectionMask,
				boolean forced) {
			super();
			this.document = doc;
			this.url = url;
			this.fileName = file;
			this.events = listen;
			this.docName = docName;
			this.backup = backup;
			this.mode = mode;
			this.displayName = name;
			this.saveOnly = saveOnly;
			this.flags = flags;
			this.selectionMask = selectionMask;
			this.forceSend = forced;
		}

		/**
		 * This is true until a send fails, so an empty queue reports complete. After a run it
		 * reflects only the last handler sent.
		 */
		public boolean isComplete() {
			return sentOk;
		}

		public void run() {
			// This is paired with resetSession in the outer finally.
			Config.startSession(getDocumentKey(AnnotationEditor.this));
			try {
				// Rendering stays paused for the whole send. It is resumed in the outer finally,
				// including when the loop throws.
				document.setRenderingPaused(true);
				setMessage(AnnotationEditor.this, "");
				boolean retry = true;
				AnnotationHandler ah = null;
				int errLvl = 0;
				// The loop repeats only when the user accepts the retry prompt.
				while (retry) {
					if (jiLogManager.isTrace(12)) {
						jiLogManager.logText(
								getDocumentKey(AnnotationEditor.this),
								"sendThread 1");
					}
					retry = false;
					long iStart = System.currentTimeMillis();
					// The flag is cleared at the start of each pass, so errors from an earlier
					// pass do not decide the prompt for this one.
					setHasErrors(AnnotationEditor.this, false);
					try {
						if (getHelpDialogs(AnnotationEditor.this) != null) {
							if (getHelpDialogs(AnnotationEditor.this).getCount() > 0) {
								while (getHelpDialogs(AnnotationEditor.this).getCount() > 0) {
									ah = (AnnotationHandler) getHelpDialogs(
											AnnotationEditor.this).getItem(0);
									// The snapshot is taken before sending so a failed send can
									// roll the handler back. If copying throws, the send still
									// goes ahead, but with nothing to restore.
									AnnotationHandler saveCopy = null;
									try {
										if (ah != null) {
											saveCopy = (AnnotationHandler) ah
													.createCopy(backup);
										}
									} catch (Exception e) {
										if (jiLogManager.isTrace(12)) {
											jiLogManager.logText(
													getDocumentKey(AnnotationEditor.this),
													"Unable to make backup of annotations before saving");
										}
										jiLogManager.handleException(
												getDocumentKey(AnnotationEditor.this),
												e);
									}
									// The handler leaves the queue before it is sent, so the queue
									// empties even when sends fail. Only the retry prompt puts a
									// handler back.
									getHelpDialogs(AnnotationEditor.this).removeItem(0);
									// With retryCount starting at 1, each handler is attempted
									// once per pass. A further attempt happens only when the user
									// accepts the retry prompt in the finally block, which makes
									// the outer loop run again.
									int retryCount = 1;
									int previousErrors = hasErrors(AnnotationEditor.this) ? 1
											: 0;
									boolean bSuccess = false;
									setHasErrors(AnnotationEditor.this, false);
									// An empty fileName selects a plain save. Otherwise the
									// annotations are transmitted together with the file name and
									// the document's print permission.
									if (AppUtil.isEmpty(fileName)) {
										while (retryCount > 0) {
											if (!(bSuccess = callSaveAnnotations(
													AnnotationEditor.this,
													ah,
													url,
													docName,
													document,
													backup,
													events,
													mode,
													flags,
													selectionMask))) {
												retryCount--;
												if (!hasErrors(AnnotationEditor.this)) {
													setHasErrors(AnnotationEditor.this,
															false);
													if (jiLogManager.isTrace(12)) {
														jiLogManager.logText(
																getDocumentKey(AnnotationEditor.this),
																"Retrying...");
													}
												}
											} else {
												break;
											}
										}
									} else {
										while (retryCount > 0) {
											if (!(bSuccess = callTransmitAnnotations(
													AnnotationEditor.this,
													ah,
													url,
													fileName,
													docName,
													document,
													events,
													mode,
													document.canPrintPages(),
													displayName,
													flags,
													selectionMask,
													forceSend))) {
												retryCount--;
												if (!hasErrors(AnnotationEditor.this)) {
													setHasErrors(AnnotationEditor.this,
															false);
													if (jiLogManager.isTrace(12)) {
														jiLogManager.logText(
																getDocumentKey(AnnotationEditor.this),
																"Retrying...");
													}
												}
											} else {
												break;
											}
										}
									}
									// This puts back any error recorded before this handler was
									// sent. The flag can only be raised here. For example, if an
									// earlier handler failed (previousErrors 1) and this one
									// succeeds, hasErrors stays true.
									updateErrorFlag(AnnotationEditor.this,
											previousErrors);
									sentOk = bSuccess;
									// On failure the handler is cleared and refilled from the
									// snapshot, undoing what the failed attempt changed. sentOk
									// ends up reflecting only the last handler sent.
									if (!sentOk) {
										if (saveCopy != null && ah != null) {
											ah.clear();
											ah.restoreFrom(saveCopy, document);
										}
									}
								}
							} else {
								if (jiLogManager.isTrace(12)) {
									jiLogManager.logText(
											getDocumentKey(AnnotationEditor.this),
											"Annotations not sent (empty)");
								}
							}
						}
					} catch (Exception ex) {
						setHasErrors(AnnotationEditor.this, true);
						setErrorText(AnnotationEditor.this, ex.toString());
						if (jiLogManager.isTrace(12)) {
							jiLogManager.logText(
									getDocumentKey(AnnotationEditor.this),
									"Annotation send failed...");
						}
						ex.printStackTrace();
						try {
							DialogUtil.showTimedMessage(
									describeItem(AnnotationEditor.this, 479),
									describeItem(AnnotationEditor.this, 486)
											+ "\n" + ex.toString(),
									document,
									60,
									null,
									null,
									getDocumentKey(AnnotationEditor.this));
						} catch (Exception ex2) {
						}
					} finally {
						boolean shutdown = false;
						try {
							if (hasErrors(AnnotationEditor.this)) {
								// errLvl is sticky across passes: once any pass has errors it
								// stays 1. This lets a later clean pass be told apart from a
								// first-time success.
								errLvl = 1;
							}
							if (jiLogManager.isTrace(12)
									|| hasErrors(AnnotationEditor.this)) {
								if (hasErrors(AnnotationEditor.this)) {
									jiLogManager.logText(
											getDocumentKey(AnnotationEditor.this),
											"Send complete with errors ("
													+ (System.currentTimeMillis() - iStart)
													+ " milliseconds)");
									if (!AppUtil.isFlagCsOrDefault()) {
										// A message containing "nullpointer" in any letter case
										// skips the retry prompt and leads to the shutdown message
										// below. The check reads getMessage, not the text stored
										// through setErrorText in the catch above.
										if (getMessage(AnnotationEditor.this) != null
												&& AppUtil.toLowerCaseFor(
														getMessage(AnnotationEditor.this),
														4,
														getDocumentKey(AnnotationEditor.this))
														.indexOf("nullpointer") >= 0) {
											shutdown = true;
										}
										if (!shutdown) {
											try {
												// Flag D is lowered only while the prompt or message
												// is up. The finally raises it again even when the
												// dialog throws.
												AppUtil.setFlagD(false);
												if (DocumentSettings.isEnabled(
														DocumentFlags.retryPrompt,
														getDocumentKey(AnnotationEditor.this))) {
													if (jiLogManager.isTrace(12)) {
														jiLogManager.logText(
																getDocumentKey(AnnotationEditor.this),
																"sendThread qr1");
													}
													if (DialogUtil.askQuestion(
															describeItem(AnnotationEditor.this, 479),
															describeItem(AnnotationEditor.this, 486)
																	+ "\n("
																	+ getMessage(AnnotationEditor.this)
																	+ ")\n"
																	+ describeItem(AnnotationEditor.this, 489),
															document,
															events,
															getDocumentKey(AnnotationEditor.this))) {
														// Accepting the prompt re-queues ah, the last
														// handler taken from the queue. It also clears the
														// message so the next pass starts without the old
														// text. Setting retry keeps the outer loop running.
														retry = true;
														getHelpDialogs(AnnotationEditor.this)
																.addItem(ah);
														setMessage(AnnotationEditor.this, null);
													}
												} else {
													if (jiLogManager.isTrace(12)) {
														jiLogManager.logText(
																getDocumentKey(AnnotationEditor.this),
																"sendThread f1");
													}
													retry = false;
													if (DocumentPanel.useOwnerDialogs) {
														DialogUtil.showMessage(
																describeItem(AnnotationEditor.this, 479),
																describeItem(AnnotationEditor.this, 486)
																		+ "\n"
																		+ "\n("
																		+ getMessage(AnnotationEditor.this)
																		+ ")",
																document,
																null,
																null,
																getDocumentKey(AnnotationEditor.this),
																false);
													} else {
														DialogUtil.showSimpleMessage(
																describeItem(AnnotationEditor.this, 479),
																describeItem(AnnotationEditor.this, 486)
																		+ "\n"
																		+ "\n("
																		+ getMessage(AnnotationEditor.this)
																		+ ")",
																null,
																getDocumentKey(AnnotationEditor.this));
													}
												}
											} catch (Exception ex) {
												jiLogManager.handleException(
														getDocumentKey(AnnotationEditor.this),
														ex);
											} finally {
												AppUtil.setFlagD(true);
											}
										} else {
											if (jiLogManager.isTrace(12)) {
												jiLogManager.logText(
														getDocumentKey(AnnotationEditor.this),
														"force shutdown");
											}
											retry = false;
											shutdown = true;
										}
									} else {
										retry = false;
									}
								} else {
									jiLogManager.logText(
											getDocumentKey(AnnotationEditor.this),
											"Send complete ("
													+ (System.currentTimeMillis() - iStart)
													+ " milliseconds)");
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (shutdown) {
							if (jiLogManager.isTrace(12)) {
								jiLogManager.logText(
										getDocumentKey(AnnotationEditor.this),
										"sendThread fs");
							}
							DialogUtil.showMessage(
									describeItem(AnnotationEditor.this, 479),
									describeItem(AnnotationEditor.this, 528)
											+ "\n"
											+ describeItem(AnnotationEditor.this, 529),
									document,
									null,
									null,
									getDocumentKey(AnnotationEditor.this),
									false);
						}
						if (!AppUtil.isFlagCsOrDefault()
								&& !shutdown
								&& !backup.isNavigable()
								&& !backup.isBusy3()) {
							try {
								if (hasErrors(AnnotationEditor.this)) {
									// Change event 23 goes to backup only when this pass ended
									// with errors.
									backup.fireEvent(new ChangeEvent(
											document,
											23,
											backup.getPageIndex2()));
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (!retry) {
							// The delayed reset runs after a recovered failure, or whenever there
							// is no image cache. It is skipped during shutdown, while backup is
							// navigable or busy, or when isFlagCsOrDefault holds.
							if (!AppUtil.isFlagCsOrDefault()
									&& !shutdown
									&& !backup.isNavigable()
									&& !backup.isBusy3()
									&& (errLvl != 0
											&& !hasErrors(AnnotationEditor.this) || getImageCache(AnnotationEditor.this) == null)) {
								if (jiLogManager.isTrace(12)) {
									jiLogManager.logText(
											getDocumentKey(AnnotationEditor.this),
											"sendThread rc");
								}
								// This message shows only when an earlier pass failed and the
								// current pass ended without errors.
								if (errLvl != 0
										&& !hasErrors(AnnotationEditor.this)) {
									DialogUtil.showMessage(
											describeItem(AnnotationEditor.this, 479),
											describeItem(AnnotationEditor.this, 480),
											document,
											null,
											null,
											getDocumentKey(AnnotationEditor.this),
											false);
								}
								NamedThread resetter = new NamedThread(
										getDocumentKey(AnnotationEditor.this),
										new DelayedEventTask(events, 300));
								resetter.start();
							}
							// These are released only after the final pass, because a retry pass
							// still needs them.
							url = null;
							docName = null;
							backup = null;
						}
					}
				}
			} finally {
				// Event 16 reaches the listener on every exit path, so the delayed reset task may
				// deliver it a second time.
				try {
					Config.resetSession(null);
					if (events != null) {
						events.handleEvent(new Event(this, 16, ""));
					}
				} catch (Exception ex) {
				}
				try {
					events = null;
					document.setRenderingPaused(false);
				} finally {
					document = null;
					if (jiLogManager.isTrace(12)) {
						jiLogManager.logText(
								getDocumentKey(AnnotationEditor.this),
								"Send thread finishing");
					}
					setMessage(AnnotationEditor.this, null);
				}
			}
		}
	}

	class EventNotifyTask implements Runnable {
		public void run() {
			if (getImageCache(AnnotationEditor.this) != null) {
				getImageCache(AnnotationEditor.this).postEvent(
						new ClipboardEvent(
								getImageCache(AnnotationEditor.this),
								2));
			}
		}
	}
}

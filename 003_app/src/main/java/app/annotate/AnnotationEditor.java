package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.util.Locale;
import java.util.Vector;
import app.util.ArrayUtil;
import app.util.AppUtil;
import app.util.Config;
import app.awt.DimensionRef;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.NamedThread;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.ColorListener;
import app.graphic.DialogUtil;
import app.graphic.FontChooser;
import app.image.ImageView2;
import app.image.PageImage;
import app.io.DataSource;
import ji.v1base.BaseTask;
import ji.v1base.BasePanel;
import ji.v1base.MaskedTextField;
import ji.v1base.ShutdownDialog;
import ji.v1event.ActivationListener;
import ji.v1event.ClickEvent;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

public class AnnotationEditor {

	class ItemChangeHandler implements ItemListener {
		private final AnnotationEditor owner = AnnotationEditor.this;

		ItemChangeHandler() {
		}

		public void itemStateChanged(ItemEvent itemevent) {
			try {
				// Each step has its own try so that a failure while clearing the helper or the
				// choice does not stop the view refresh and the apply below.
				try {
					if (getHelper(owner) != null) {
						getHelper(owner).setText("");
					}
				}
				catch (Exception _ex) {
				}
				try {
					if (getChoice(owner) != null) {
						if (itemevent.getSource().equals(getShowGrid(owner)) || itemevent.getSource().equals(getShowBorders(owner))
								|| itemevent.getSource().equals(getShowText(owner))
								|| itemevent.getSource().equals(getShowNumbers(owner))) {
							getChoice(owner).removeAll();
						}
						// The arrows checkbox may be absent, so it is checked separately from the
						// four always-present ones.
						if (getShowArrows(owner) != null && itemevent.getSource().equals(getShowArrows(owner))) {
							getChoice(owner).removeAll();
						}
					}
				}
				catch (Exception _ex) {
				}
				// The view is refreshed before the text is copied and the annotation applied, so
				// the apply sees the new display options.
				refreshView(owner);
				getAnnotation(owner).setText(getText(owner));
				applyAnnotation(owner, getAnnotation(owner), getDocument(owner));
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	class DelayedEventTask implements Runnable {
		ActivationListener eventTarget = null;
		int delayMs = 2000;
		private final AnnotationEditor owner = AnnotationEditor.this;

		public DelayedEventTask(ActivationListener eventTarget, int delayMs) {
			this.eventTarget = eventTarget;
			this.delayMs = delayMs;
		}

		public final void run() {
			try {
				// Waits delayMs before delivering anything. The two events always go to the target
				// in this order, and the shared config is reset only after both.
				valritor.util.StartupUtil.waitFor(delayMs, 41, getDocumentKey(owner));
				eventTarget.onActivate(new Event(this, 10, ""));
				eventTarget.onActivate(new Event(this, 16, ""));
				Config.reset(null);
			} catch (Exception _ex) {
			} finally {
				// The target is dropped after a run, so running the task again delivers nothing.
				// The failure that follows is swallowed.
				eventTarget = null;
			}
		}
	}

	class ActionFireTask implements Runnable {
		int annotType = 0;
		int delay = 0;
		boolean repeat = true;
		private final AnnotationEditor owner = AnnotationEditor.this;

		public ActionFireTask(int annotationType, int delay, boolean repeat) {
			this.annotType = annotationType;
			this.delay = delay;
			this.repeat = repeat;
		}

		public final void run() {
			try {
				// The tooltip text is read from the image cache when the delay ends, not when the
				// task is created. Because showTooltip sets the text before scheduling, the text
				// of the last button hovered during the wait is the one shown.
				valritor.util.StartupUtil.waitFor(Config.tooltipDelay, 37, getDocumentKey(owner));
				// Fires only if the owner is still busy and still has a selection when the delay
				// ends, so a hover that was abandoned during the wait shows nothing.
				if (isBusy(owner) && getLastSelection(owner) >= 0) {
					setSuppressEvents(owner, true);
					setLastTimestamp(owner, System.currentTimeMillis());
					dispatchEvent(owner, new ClickEvent(getImageCache(owner), 1,
							annotType, delay, getImageCache(owner).getTooltip(), repeat, getDocumentKey(owner)));
				}
			} catch (Exception e) {
			} finally {
				// Runs on every path, whether the event fired, was skipped or failed, so the
				// worker slot is always cleared and a later task can be started.
				setWorker(owner, null);
			}
		}
	}

	class RefreshTask implements Runnable {
		private final AnnotationEditor owner = AnnotationEditor.this;

		RefreshTask() {
		}

		public void run() {
			try {
				getImageCache(owner).editText(getImageCache(owner).getCurrentAnnotation(), false, AppUtil.textEditMode);
			}
			catch (Exception exception) {
			}
		}
	}

	private static Object sharedLock = new Object();
	private AnnotationHandler handler;
	private boolean initialized = false;
	private boolean disposed = false;
	private String currentAction = null;
	private double scale;
	private int offsetX;
	private int offsetY;
	private LongRectangle panelBounds;
	private LongRectangle viewBounds;
	private LongRectangle pageBounds;
	private LongRectangle clipBounds;
	private int mode;
	private boolean dragging = false;
	private boolean resizing;
	private boolean moving = false;
	private boolean rotating = false;
	private boolean editing = false;
	static int instanceCount = 0;
	private DimensionRef dimensionRef = null;
	private PageImage pageImage = null;
	private static int minHandleSize = 1;
	private static int handleSize = 10;
	private int selectedIndex = -1;
	private long selectionTime = -1L;
	private int previousIndex = -1;
	private ImageView2 annotationImage = null;
	private DocumentPanel document = null;
	private static int clickTolerance = 3;
	private static int borderWidth = 2;
	private LongRectangle toolbarBounds = null;
	private int buttonWidth = 40;
	private int buttonHeight = 40;
	private int buttonGap = 20;
	private int toolbarHeight = 60;
	private int buttonMargin = 4;
	private double toolbarScale = 0.0;
	private int toolbarX = 0;
	private int toolbarY = 0;
	private int toolbarRight = 0;
	private int toolbarBottom = 0;
	private int columnCount = 0;
	private int rowCount = 0;
	private int visibleButtons = 0;
	private long lastPaintTime = 0L;
	private long lastMoveTime = 0L;
	private static boolean drawShadows = true;
	private static boolean drawBorders = true;
	private boolean toolbarShown = false;
	private int pressedIndex = -1;
	private boolean toolbarEnabled = true;
	private int scrollX = 0;
	private int scrollY = 0;
	private int scrollOffset = 0;
	private boolean buttonPressed = false;
	private boolean toolbarLocked = false;
	private boolean repaintNeeded = true;
	private static int defaultTransparency = 100;
	/**
	 * Copied from the static default when the editor is built, so later changes to the default
	 * affect only new editors.
	 */
	private int transparency = AnnotationEditor.defaultTransparency;
	private boolean transparencyChanged = false;
	private ItemList itemList = null;
	private static int sharedWidth = 0;
	private static int sharedHeight = 0;
	private int buttonCount = 0;
	private int firstVisible = 0;
	private int lastVisible = 0;
	private int rowHeight = 0;
	private int columns = 2;
	private BaseTask backgroundTask = null;
	private int hoverIndex = -1;
	private boolean hoveringButton = false;
	private boolean tooltipShown = false;
	private NamedThread tooltipThread = null;
	private NamedThread eventThread = null;
	private long tooltipTime = 0L;
	private boolean customButtonsChanged = false;
	private boolean toolbarDirty = false;
	private boolean layoutDirty = false;
	private boolean sizeDirty = false;
	private int lastMouseX = 0;
	private int lastMouseY = 0;
	private static int dragThreshold = 2;
	private int pressX = -1;
	private int pressY = -1;
	private int dragOffsetX = 0;
	private int dragOffsetY = 0;
	private ColorListener colorListener = null;
	private ItemList dialogList = new ItemList("jiAnnotateDialogs");
	private ArrayUtil buttonCache = new ArrayUtil(true, true);
	private boolean fontChanged = false;
	private boolean colorChanged = false;
	private boolean lineChanged = false;
	private boolean fillChanged = false;
	private boolean showLabels = true;
	private double rotationAngle = 0.0;
	private LongRectangle selectionBounds = null;
	private ItemList annotationList = new ItemList("jiAnnotate1");
	private DataSource dataSource = null;
	private CustomButtonSet defaultButtonSet = null;
	private String lastStatus = null;
	private boolean statusEnabled = true;
	private boolean statusShown = false;
	private LongRectangle statusBounds = null;
	private boolean hasFocus = false;
	private LongRectangle editBounds = null;
	private LongRectangle textBounds = null;
	private Thread editThread = null;
	private String editText = null;
	private ShutdownDialog propertiesDialog = null;
	private BasePanel propertiesPanel = null;
	private MaskedTextField urlField = null;
	private MaskedTextField titleField = null;
	private Thread dialogThread = null;
	private KeyAdapter keyHandler = null;
	private FocusAdapter focusHandler = null;
	private ActionListener actionHandler = null;
	private MouseListener mouseHandler = null;
	private WindowAdapter windowHandler = null;
	private ItemChangeHandler itemHandler = null;
	private Component dialogParent = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private Checkbox gridCheckbox = null;
	private Checkbox bordersCheckbox = null;
	private Checkbox textCheckbox = null;
	private Checkbox numbersCheckbox = null;
	private Checkbox arrowsCheckbox = null;
	private CheckboxGroup checkboxGroup = null;
	private Button applyButton = null;
	private Button browseButton = null;
	private BasePanel securityPanel = null;
	private Annotation editedAnnotation = null;
	private Label titleLabel = null;
	private Label urlLabel = null;
	private Label typeLabel = null;
	private Label sizeLabel = null;
	private Choice typeChoice = null;
	private Choice sizeChoice = null;
	private Checkbox lockCheckbox = null;
	private MaskedTextField textField = null;
	private boolean textEditable = true;
	private boolean textChanged = false;
	private String originalText = null;
	private String originalUrl = null;
	private int caretStart = -1;
	private int caretEnd = -1;
	private String securityLevel = null;
	private String securityGroup = null;
	private AnnotationGroup[] groups = null;
	private int dialogX = 0;
	private int dialogY = 0;
	private int dialogWidth = 0;
	private int dialogHeight = 0;
	private int fieldWidth = 0;
	private int fieldHeight = 0;
	private boolean dialogOpen = false;
	private boolean textMode = false;
	private ToolButton acceptButton = null;
	private ToolButton rejectButton = null;
	private ToolButton moreButton = null;
	private ToolButton lessButton = null;
	private static String configPrefix = null;
	private boolean configLoaded = false;
	private String documentKey = null;
	private String documentName = null;
	private ItemList customItemList = null;
	private int imageWidth = 0;
	private int imageHeight = 0;
	private boolean imageLoaded = false;
	private boolean imageFailed = false;
	private double zoom = 1.0;
	private AnnotationPalette palette = null;
	protected AnnotationRenderer renderer = null;
	private int renderCount = 0;
	private int lastRenderedIndex = -1;
	private Object renderLock = null;
	private boolean suspended = false;
	private int pendingX = 0;
	private int pendingY = 0;
	private boolean showTooltips = false;
	private boolean autoRepaint = true;
	/**
	 * The country is lowercased with a fixed locale so the test does not depend on the default
	 * locale's case rules.
	 */
	private static final boolean TURKISH_LOCALE = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH).startsWith("tr");
	private boolean closing = false;
	private boolean closed = false;
	private ItemList popupList = null;
	boolean busy = false;
	private Object paintLock = new Object();
	private Object eventLock = new Object();
	private String lastAction = null;
	private int actionCount = 0;
	private String actionText = "";
	private ji.res.ButtonImageFactory resources;
	private LongPoint lastPoint;
	private Vector customButtonDefinitions = new Vector<>();
	private Vector customButtonActions = new Vector<>();
	private Vector customButtons = new Vector<>();
	private CustomButtonSet customButtonSet;
	private ActionListener customButtonListener;
	DeferredTask pendingTask = null;

	private synchronized Image createImage(int x, int y, int width, int height, int style, ActivationListener activationlistener, Color color, ji.res.ButtonImageFactory.Observer observer, int options) {
		// The image factory is created on first use and kept. The method is synchronized so two
		// threads cannot create it twice.
		if (resources == null) {
			resources = new ji.res.ButtonImageFactory(documentKey, annotationImage);
		}
		if (resources != null) {
			boolean flag = false;
			// A document's own flag decides when a document is present. The key-based lookup is
			// used only when there is none.
			if (document != null) {
				if (document.hasFlag(DocumentFlags.IMAGE_OBSERVER))
					flag = true;
			}
			else if (DocumentFlags.isSet(documentKey, DocumentFlags.IMAGE_OBSERVER))
				flag = true;
			// the observer is only handed on when the document allows it
			if (flag == false)
				observer = null;
			return resources.createImage(x, y, width, height, style, activationlistener, color, observer, options);
		}
		return null;
	}

	private String resourceString(int stringKey) {
		return ji.res.MessageResources.getString(stringKey, documentKey);
	}

	public final boolean canBurnAnnotation(Annotation annotation, DocumentPanel documentpanel) {
		// Burning is allowed only while the pointer is not over a toolbar button. The arguments
		// are not consulted.
		return hoverIndex < 0;
	}

	public void handleMousePressed(int x, int y, Graphics graphics, DocumentPanel documentpanel, ActivationListener activationlistener) {
		try {
			if (hoverIndex >= 0) {
				ToolButton button = (ToolButton) itemList.itemAt(hoverIndex);
				// Only an enabled hovered button is drawn pressed, and only then are the press
				// coordinates cleared.
				if (isButtonEnabled(button.getAction())) {
					// state 1: pressed
					button.setState(1);
					paintButton(button, graphics, documentpanel, activationlistener, true, annotationImage.getCurrentAnnotation());
					pressX = -1;
					pressY = -1;
				}
			}
		} catch (Exception exception) {
			jiLogManager.handleException(documentKey, exception);
		}
	}

	public void handleMouseReleased(Component component, int x, int y, Graphics graphics, DocumentPanel documentpanel, ActivationListener activationlistener) {
		try {
			if (hoverIndex >= 0) {
				// Set before the action runs so handleMouseMoved stops showing tooltips until the
				// pointer leaves the pressed button.
				buttonPressed = true;
				ToolButton button = (ToolButton) itemList.itemAt(hoverIndex);
				button.setState(2);
				Annotation annotation = annotationImage.getCurrentAnnotation();
				paintButton(button, graphics, documentpanel, activationlistener, true, annotation);
				String action = button.getAction();
				if (action != null && annotationImage != null) {
					// Open dialogs and popups are closed before any command runs, so a command
					// that opens its own dialog starts with none on screen.
					DialogUtil.closeAll();
					hidePopups();
					// The raw button action is resolved before the checks below. It is checked
					// again with isButtonEnabled because the resolved command can differ from the
					// action checked on press.
					String command = AppUtil.resolveAction(action, 4, documentKey);
					closeDialog();
					if (isButtonEnabled(command)) {
						if (button instanceof CustomToolButton) {
							String customAction = ((CustomToolButton) button).getAction();
							// 1001 is ActionEvent.ACTION_PERFORMED. The custom button's own action
							// string is the command sent to the listener.
							ActionEvent event = new ActionEvent(this, 1001, customAction, 0);
							if (event != null) {
								try {
									fireCustomButtonAction(event);
								} finally {
									// Runs even if the listener throws, so the post-action step
									// always follows a custom button press.
									afterCustomButton(customAction, annotation.isBurnedIn());
								}
							}
						} else if (command.equals("annfix")) {
							fixAnnotation();
						} else if (command.equals("annback")) {
							annotationImage.moveBack();
						} else if (command.equals("anndelete")) {
							annotationImage.deleteAnnotation();
						} else if (command.equals("annheadmore")) {
							annotationImage.increaseArrowHead();
						} else if (command.equals("annheadless")) {
							annotationImage.decreaseArrowHead();
						} else if (command.equals("annrotatel")) {
							annotationImage.rotateLeft();
						} else if (command.equals("annrotater")) {
							annotationImage.rotateRight();
						} else if (command.equals("annlinewidthmore")) {
							annotationImage.increaseLineWidth();
						} else if (command.equals("annlinewidthmore2")) {
							annotationImage.increaseLineWidth();
						} else if (command.equals("annlinewidthless")) {
							annotationImage.decreaseLineWidth();
						} else if (command.equals("annlinewidthless2")) {
							annotationImage.decreaseLineWidth();
						} else if (command.equals("annlinecolor")) {
							annotationImage.chooseLineColor();
							// Marking the image changed is best effort. A failure here does not
							// undo the color change above.
							try {
								annotationImage.setChanged(true);
							} catch (Exception exception) {}
						} else if (command.equals("anntxcolor")) {
							annotationImage.chooseTextColor();
						} else if (command.equals("annstrikethrough")) {
							annotationImage.toggleStrikethrough();
							try {
								annotationImage.setChanged(true);
							} catch (Exception exception) {}
						} else if (command.equals("annfillcolor")) {
							annotationImage.chooseFillColor();
							try {
								annotationImage.setChanged(true);
							} catch (Exception exception) {}
						} else if (command.equals("anntransparent")) {
							annotationImage.toggleTransparent();
						} else if (command.equals("annalignmentleft")) {
							annotationImage.alignLeft();
							try {
								annotationImage.setChanged(true);
							} catch (Exception exception) {}
						} else if (command.equals("annalignmentright")) {
							annotationImage.alignRight();
							try {
								annotationImage.setChanged(true);
							} catch (Exception exception) {}
						} else if (command.equals("annalignmentcentre")) {
							annotationImage.alignCentre();
							try {
								annotationImage.setChanged(true);
							} catch (Exception exception) {}
						} else if (command.equals("annedittext")) {
							// Text editing runs on its own thread so this release handler returns
							// before the edit starts.
							new NamedThread(documentKey, new RefreshTask()).start();
						} else if (command.equals("anneditsecurity")) {
							annotationImage.editSecurity();
						} else if (command.equals("annhyperlink")) {
							annotationImage.editHyperlink();
							try {
								annotationImage.setChanged(true);
							} catch (Exception exception) {}
						} else if (command.equals("annangleflip")) {
							annotationImage.flipAngle();
						} else if (command.equals("annfont") && DocumentFlags.forDocument(documentKey).hasFlag(DocumentFlags.FONT_DIALOG)) {
							FontChooser fontChooser = new FontChooser();
							Point locationOnScreen = annotationImage.getLocationOnScreen();
							Dimension size = annotationImage.getSize();
							Rectangle rectangle = new Rectangle(locationOnScreen.x, locationOnScreen.y, size.width,
									size.height);
							// Events are switched off while the modal font dialog is up. The
							// finally turns them back on even if the dialog or applyFont throws.
							annotationImage.setInputEnabled(false);
							try {
								setEventsEnabled(false);
								if (annotation != null) {
									jiLogManager.logAnnotText(documentKey,
											new StringBuffer().append("Annot item is new font: ").append(annotation.isNewFont())
											.toString());
									jiLogManager.logAnnotText(documentKey,
											new StringBuffer().append("Image font size: ")
											.append(annotation.getImageFontSize((AnnotationHost) documentpanel, (ActivationListener) null)).toString());
									jiLogManager.logAnnotText(documentKey,
											new StringBuffer().append("Font resource height: ").append(annotation.getFontResourceHeight())
											.toString());
									jiLogManager.logAnnotText(documentKey,
											new StringBuffer().append("Font item height: ").append(annotation.getFontItem().height).toString());
									jiLogManager.logAnnotText(documentKey,
											new StringBuffer().append("Font item size: ").append(annotation.getFontItem().size).toString());
									jiLogManager.logAnnotText(documentKey,
											new StringBuffer().append("Annot item in font size: ").append(annotation.getFontSize())
											.toString());
									jiLogManager.logAnnotText(documentKey,
											new StringBuffer().append("Annot item in text scale: ").append(annotation.getTextScale())
											.toString());
									jiLogManager.logAnnotText(documentKey,
											new StringBuffer().append("Annot item normalized size: ")
											.append(annotation.getFontResourceHeight() * annotation.getTextScale()).toString());
								}
								ji.font.FontSelection selection = fontChooser.showDialog(annotationImage, documentKey,
										annotationImage.getFontNames(), annotationImage.getFontSizes(), annotation.getFontItem(),
										rectangle, annotation.getTextColor(), annotation.getTextScale(), jiLogManager.isTrace(12));
								if (selection != null) {
									annotationImage.applyFont(selection, fontChooser.isBold(), fontChooser.isItalic(),
											fontChooser.isUnderline(), fontChooser.isStrikethrough(), !fontChooser.isOpaque());
								}
							} finally {
								setEventsEnabled(true);
							}
						} else if (command.equals("annburn") && annotation != null) {
							// Toggles the burned-in state of the current annotation. With no
							// current annotation nothing happens.
							annotationImage.setBurnedIn(annotation, !annotation.isBurnedIn());
						}
					}
				}
			}
		} catch (Exception exception) {
			jiLogManager.handleException(documentKey, exception);
		}
		// Cleared after the try, so the press position is reset even when the action throws.
		pressX = -1;
		pressY = -1;
	}

	public void handleMouseMoved(int x, int y, Graphics graphics, DocumentPanel documentpanel, ActivationListener activationlistener) {
		try {
			if (isReadOnly()) {
				return;
			}
			// Reset on every move, so a release that follows a move off all buttons finds no
			// hovered button and runs no action.
			hoverIndex = -1;
			if (toolbarBounds != null) {
				Annotation annotation = annotationImage.getCurrentAnnotation();
				if (toolbarBounds.contains(x, y)) {
					boolean found = false;
					hoveringButton = true;
					for (int index = 0; index < buttonCount; index++) {
						// buttonCount must not exceed the number of items in itemList.
						ToolButton button = (ToolButton) itemList.itemAt(index);
						LongRectangle bounds = button.getBounds();
						// Every button is visited, not only up to the first match, so any other
						// highlighted button is returned to state 0 in the same pass.
						if (bounds.contains(x, y) && isButtonEnabled(button.getAction())) {
							// state 2: highlighted
							if (button.getState() != 2) {
								button.setState(2);
								paintButton(button, graphics, documentpanel, activationlistener, true, annotation);
							}
							found = true;
							hoverIndex = index;
							setStatus(button.getLabel());
							if (!buttonPressed && showTooltips) {
								// The tooltip is placed two and a half button heights above the
								// button. Multiplying before dividing keeps the half: a height of
								// 3 gives an offset of 7, not 6.
								showTooltip(button.getLabel(), (int) bounds.x, (int) (bounds.y - bounds.height * 5L / 2L), false);
							}
						} else if (button.getState() != 0) {
							buttonPressed = false;
							button.setState(0);
							paintButton(button, graphics, documentpanel, activationlistener, false, annotation);
						}
					}
					if (!found) {
						hoveringButton = false;
						setStatus("");
						hideTooltip();
						buttonPressed = false;
					}
				} else {
					// Outside the toolbar every non-resting button is reset. The status and
					// tooltip are cleared only if at least one button was reset.
					for (int index = 0; index < buttonCount; index++) {
						ToolButton button = (ToolButton) itemList.itemAt(index);
						if (button.getState() != 0) {
							button.setState(0);
							paintButton(button, graphics, documentpanel, activationlistener, false, annotation);
							setStatus("");
							hideTooltip();
						}
					}
					buttonPressed = false;
					hoveringButton = false;
				}
			}
		} catch (Exception exception) {}
	}

	private final void setStatus(String text) {
		try {
			if (annotationImage != null) {
				// Three dots are always appended: "Delete" shows as "Delete...", and clearing with
				// "" shows "...".
				annotationImage.setStatusText(new StringBuffer().append(text).append("...").toString());
			}
		} catch (Exception exception) {}
	}

	private final Dimension getViewSize() {
		try {
			if (annotationImage == null) {
				return null;
			}
			// Returns null when there is no image or the lookup fails, so callers must check.
			return annotationImage.getViewSize();
		} catch (Exception exception) {
			return null;
		}
	}

	private final void hideTooltip() {
		tooltipShown = false;
		// Only the reference is cleared and the pending thread is not interrupted. The next
		// showTooltip therefore schedules a new delayed task.
		tooltipThread = null;
		hoveringButton = false;
		postEvent(new ClickEvent(annotationImage, 2, 0, 0, documentKey));
	}

	public final void setTextMode(boolean textMode) {
		this.textMode = textMode;
	}

	public final void setToolbarLocked(boolean toolbarLocked) {
		this.toolbarLocked = toolbarLocked;
	}

	private final void showTooltip(String text, int x, int y, boolean flag) {
		if (annotationImage != null) {
			if (isReadOnly()) {
				return;
			}
			annotationImage.setTooltip(text);
			if (!tooltipShown) {
				// the first tooltip is shown after a delay
				if (tooltipThread == null) {
					tooltipThread = new NamedThread(documentKey, new ActionFireTask(x, y, flag));
					tooltipThread.start();
				}
			} else {
				postEvent(new ClickEvent(annotationImage, 1, x, y, text, flag, documentKey));
			}
		}
	}

	private final void postEvent(ClickEvent clickEvent) {
		try {
			if (annotationImage != null) {
				annotationImage.postClickEvent(clickEvent);
			}
		} catch (Exception exception) {}
	}

	private final void releaseResources() {
		try {
			if (backgroundTask != null) {
				backgroundTask.cancel();
				backgroundTask = null;
			}
			if (itemList != null) {
				itemList.removeAll();
			}
			// Entries are set to null but the vector keeps its size. The definition and action
			// vectors are dropped, so later lookups return null and rebuilding yields an empty
			// set.
			if (customButtons.size() > 0) {
				for (int index = 0; index < customButtons.size(); index++) {
					customButtons.set(index, null);
				}
				customButtonDefinitions = null;
				customButtonActions = null;
				customButtonSet = null;
				removeCustomButtonListener(customButtonListener);
			}
		} catch (Exception exception) {}
	}

	public void addCustomButtons(String[] definitions) {
		// A null or empty array is ignored. Definitions are appended in order and duplicates are
		// kept.
		if (definitions != null && definitions.length > 0) {
			for (int index = 0; index < definitions.length; index++) {
				customButtonDefinitions.addElement(definitions[index]);
			}
		}
	}

	public String getCustomButtonAction(int index) {
		// Returns null after releaseResources and for entries that are not strings. An index
		// outside the vector throws from elementAt.
		if (customButtonActions != null) {
			Object action = customButtonActions.elementAt(index);
			if (action instanceof String) {
				return ((String) action).toLowerCase();
			}
		}
		return null;
	}

	private final void buildCustomButtons() {
		// Always replaces the set, so with no definitions an empty set takes the place of the
		// previous one.
		customButtonSet = new CustomButtonSet(4);
		try {
			if (customButtonDefinitions != null) {
				int size = customButtonDefinitions.size();
				if (size > 0) {
					Vector labels = new Vector<>();
					Vector commands = new Vector<>();
					// The parse fills the labels and commands vectors, which are then handed to
					// the set in that order.
					customButtonSet.parse(null, null, size, customButtonActions, (String[][]) null, customButtonDefinitions, labels, commands);
					customButtonSet.setLabels(labels);
					customButtonSet.setCommands(commands);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void setCustomButtonListener(ActionListener listener) {
		// The first listener set wins. Later calls are ignored until removeCustomButtonListener
		// clears it.
		if (this.customButtonListener == null) {
			this.customButtonListener = listener;
		}
	}

	public final void removeCustomButtonListener(ActionListener listener) {
		// Clears whatever listener is set, whichever one is passed in.
		if (customButtonListener != null) {
			customButtonListener = null;
		}
	}

	protected final void fireCustomButtonAction(ActionEvent event) {
		// With no listener the event is dropped, and it is logged only when trace level 31 is on.
		if (customButtonListener != null) {
			customButtonListener.actionPerformed(event);
		} else if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(documentKey,
					"Trying to evaluate custom buttons' state, but no action listener has been set at this point");
		}
	}

	public void updateCustomButtonStates() {
		if (customButtonListener != null) {
			// The listener must also be a DocumentPanel, or this cast throws. The changed flag
			// only ever turns on here and is never cleared by this method.
			boolean changed = ((DocumentPanel) customButtonListener).updateCustomButtons(customButtonSet, null);
			customButtonsChanged = customButtonsChanged || changed;
		} else if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(documentKey,
					"Trying to evaluate custom buttons' state, but no action listener has been set at this point");
		}
	}
}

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
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import app.awt.ElementIterator;
import app.net.AttachmentLoader;
import ji.render.RenderContext;
import app.util.DocumentSettings;
import valritor.util.StartupUtil;
import java.awt.Polygon;
import app.awt.PolygonExt;
import app.document.DocumentOptions;
import app.graphic.GraphicsContext;
import app.net.AttachmentLoader;
import app.document.DocumentView;
import app.graphic.GraphicsContext;
import app.util.Platform;
import java.awt.event.WindowEvent;
import app.graphic.GraphicUtil;
import ji.secure.SecurityModel;
import ji.annotate.filter.SearchHost;
import app.awt.Extent;
import app.awt.ImagePanel;
import app.awt.Tooltip;
import ji.font.FontInfo;
import ji.font.FontUtil;
import ji.res.MessageResources;
import ji.secure.Permission;
import app.util.Defaults;
import app.util.Settings;
import java.awt.Font;
import app.util.ScaleMath;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import app.awt.AwtUtil;
import ji.res.AppResources;
import ji.v1base.LayoutBase;
import java.awt.event.InputEvent;
import java.io.FileNotFoundException;
import ji.v1event.ClipboardEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import app.io.DocumentSource;
import app.net.NetErrorUtil;
import app.net.UrlEncoder;
import ji.res.ResourceUtil;
import app.util.AnnotationHttpConnection;
import valritor.zip.ZipArchive;
import java.util.Enumeration;
import java.util.Hashtable;
import java.awt.Toolkit;
import app.util.StringQueue;
import java.util.Date;
import ji.res.ButtonImageFactory.Observer;
import app.document.PanelBuilder;
import app.graphic.GraphicHandle;
import app.graphic.InputDialog;
import app.graphic.InputListener;
import ji.res.jiRepository;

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
				updateAnnotation(owner, getAnnotation(owner), getDocument(owner));
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Waits delayMs, then sends events 10 and 16 to the target in that order and resets the
	 * config. Any exception is dropped. The target reference is always cleared afterwards, so the
	 * task cannot fire twice.
	 */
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
				valritor.util.StartupUtil.pause(delayMs, 41, getDocumentKey(owner));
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

	/**
	 * Runnable that dispatches a ClickEvent for the last selection. It clears the worker reference
	 * on every exit path.
	 */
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
				valritor.util.StartupUtil.pause(Config.tooltipDelay, 37, getDocumentKey(owner));
				// Fires only if the owner is still busy and still hovers a button when the delay
				// ends, so a hover that was abandoned during the wait shows nothing.
				if (isBusy(owner) && getHoverIndex(owner) >= 0) {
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

	/**
	 * This refreshes the page the cache reports as current. Any exception is dropped, so the task
	 * never throws to whatever runs it.
	 */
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
	private AnnotationList handler;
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
	private int handleSize = 20;
	/**
	 * -1 means no annotation type is pending. createAnnotation sets it to the type, resetPending
	 * clears it, and continueAnnotation does nothing while it is negative.
	 * -1 means no selection, and beginDraw and continueDraw refuse to draw.
	 */
	private int selectedIndex = -1;
	private long selectionTime = -1L;
	private int previousIndex = -1;
	/** document image panel */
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
	/** itemList buttons */
	private ItemList itemList = null;
	private static int sharedWidth = 0;
	private static int sharedHeight = 0;
	private int buttonCount = 0;
	private int firstVisible = 0;
	private int lastVisible = 0;
	private int rowHeight = 0;
	private int columns = 2;
	private BaseTask backgroundTask = null;
	/** mouse inside rollover item */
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
	private AnnotationListModel defaultButtonSet = null;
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
	private AnnotationButton acceptButton = null;
	private AnnotationButton rejectButton = null;
	private AnnotationButton moreButton = null;
	private AnnotationButton lessButton = null;
	private static String configPrefix = null;
	private boolean configLoaded = false;
	/** current document id **/
	private String documentKey = null;
	private String documentName = null;
	private ItemList customItemList = null;
	private int imageWidth = 0;
	private int imageHeight = 0;
	private boolean imageLoaded = false;
	private boolean imageFailed = false;
	private double zoom = 1.0;
	private AnnotationPalette palette = null;

  private AnnotationDrawer renderer;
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
	/** True while a text entry field has the focus. */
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
	private AnnotationListModel customButtonSet;
	private ActionListener customButtonListener;
   /**
    * DeferredRefresh resets this to null when its run ends.
    */
   DeferredRefresh pendingTask = null;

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
			else if (DocumentFlags.getBoolOptionValue(documentKey, DocumentFlags.IMAGE_OBSERVER))
				flag = true;
			// the observer is only handed on when the document allows it
			if (flag == false)
				observer = null;
			return resources.createImage(x, y, width, height, style, activationlistener, color, observer, options);
		}
		return null;
	}

	private String resourceString(int stringKey) {
		return ji.res.MessageResources.getMessage(stringKey, documentKey);
	}

	public final boolean canBurnAnnotation(Annotation annotation, DocumentPanel documentpanel) {
		// Burning is allowed only while the pointer is not over a toolbar button. The arguments
		// are not consulted.
		return hoverIndex < 0;
	}

	public void handleMousePressed(int x, int y, Graphics graphics, DocumentPanel documentpanel, ActivationListener activationlistener) {
		try {
			if (hoverIndex >= 0) {
				AnnotationButton button = (AnnotationButton) itemList.elementAt(hoverIndex);
				// Only an enabled hovered button is drawn pressed, and only then are the press
				// coordinates cleared.
				if (isButtonEnabled(button.getName())) {
					// state 1: pressed
					button.setMode(1);
					paintAnnotation(button, graphics, documentpanel, activationlistener, true, annotationImage.getCurrentAnnotation());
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
				AnnotationButton button = (AnnotationButton) itemList.elementAt(hoverIndex);
				button.setMode(2);
				Annotation annotation = annotationImage.getCurrentAnnotation();
				paintAnnotation(button, graphics, documentpanel, activationlistener, true, annotation);
				String action = button.getName();
				if (action != null && annotationImage != null) {
					// Open dialogs and popups are closed before any command runs, so a command
					// that opens its own dialog starts with none on screen.
					DialogUtil.closeAll();
					hideTooltip();
					// The raw button action is resolved before the checks below. It is checked
					// again with isButtonEnabled because the resolved command can differ from the
					// action checked on press.
					String command = AppUtil.resolveAction(action, 4, documentKey);
					closeDialog();
					if (isButtonEnabled(command)) {
						if (button instanceof CheckButton) {
							String customAction = ((CheckButton) button).getName();
							// 1001 is ActionEvent.ACTION_PERFORMED. The custom button's own action
							// string is the command sent to the listener.
							ActionEvent event = new ActionEvent(this, 1001, customAction, 0);
							if (event != null) {
								try {
									fireCustomButtonAction(event);
								} finally {
									// Runs even if the listener throws, so the post-action step
									// always follows a custom button press.
									setButtonChecked(customAction, annotation.isBurnedIn());
								}
							}
						} else if (command.equals("annfix")) {
							annotationImage.fixAnnotation();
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
						} else if (command.equals("annfont") && DocumentFlags.forKey(documentKey).getBoolOption(DocumentFlags.FONT_DIALOG)) {
							FontChooser fontChooser = new FontChooser();
							Point locationOnScreen = annotationImage.getLocationOnScreen();
							Dimension size = annotationImage.getSize();
							Rectangle rectangle = new Rectangle(locationOnScreen.x, locationOnScreen.y, size.width,
									size.height);
							// Events are switched off while the modal font dialog is up. The
							// finally turns them back on even if the dialog or applyFont throws.
							annotationImage.setInputEnabled(false);
							try {
								annotationImage.setInputEnabled(false);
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
								ji.font.FontSpec selection = fontChooser.showDialog(annotationImage, documentKey,
										annotation.getFont(), null, new ji.font.FontSpec(annotation.getFont(), false),
										rectangle, null, annotation.getTextScale(), jiLogManager.isTrace(jiLogManager.TRACE_ANNOT));
								if (selection != null) {
									annotationImage.applyFont(selection, (selection.style & Font.BOLD) != 0, (selection.style & Font.ITALIC) != 0,
											annotation.isUnderline(), annotation.isStrikethrough(), annotation.isTransparent());
								}
							} finally {
								annotationImage.setInputEnabled(true);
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
			if (isDirty2()) {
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
					for (int index = 0; index < itemCount; index++) {
						// itemCount must not exceed the number of items in itemList.
						AnnotationButton button = (AnnotationButton) itemList.elementAt(index);
						LongRectangle bounds = button.getBounds();
						// Every button is visited, not only up to the first match, so any other
						// highlighted button is returned to state 0 in the same pass.
						if (bounds.contains(x, y) && isButtonEnabled(button.getName())) {
							// state 2: highlighted
							if (button.getMode() != 2) {
								button.setMode(2);
								paintAnnotation(button, graphics, documentpanel, activationlistener, true, annotation);
							}
							found = true;
							hoverIndex = index;
							setStatus(button.getDisplayName());
							if (!buttonPressed && showTooltips) {
								// The tooltip is placed two and a half button heights above the
								// button. Multiplying before dividing keeps the half: a height of
								// 3 gives an offset of 7, not 6.
								showTooltip(button.getDisplayName(), (int) bounds.x, (int) (bounds.y - bounds.height * 5L / 2L), false);
							}
						} else if (button.getMode() != 0) {
							buttonPressed = false;
							button.setMode(0);
							paintAnnotation(button, graphics, documentpanel, activationlistener, false, annotation);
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
					for (int index = 0; index < itemCount; index++) {
						AnnotationButton button = (AnnotationButton) itemList.elementAt(index);
						if (button.getMode() != 0) {
							button.setMode(0);
							paintAnnotation(button, graphics, documentpanel, activationlistener, false, annotation);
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
			if (isDirty2()) {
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
		customButtonSet = new AnnotationListModel(4);
		try {
			if (customButtonDefinitions != null) {
				int size = customButtonDefinitions.size();
				if (size > 0) {
					Vector labels = new Vector<>();
					Vector commands = new Vector<>();
					// The parse fills the labels and commands vectors, which are then handed to
					// the set in that order.
					customButtonSet.parseEntries(null, null, size, customButtonActions, (String[][]) null, customButtonDefinitions, labels, commands);
					customButtonSet.setCodes(labels);
					customButtonSet.setNames(commands);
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
		} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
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
		} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(documentKey,
					"Trying to evaluate custom buttons' state, but no action listener has been set at this point");
		}
	}
  private boolean annotationFlag = false;
  private String currentUser = null;
  private double zoomFactor;
  /** rotation angle of the image */
  private int imageRotation;
  private int viewHeight;
  private LongRectangle bounds = null;
  private LongRectangle dialogFrame = null;
  private LongRectangle bottomPanel = null;
  private LongRectangle anchorRect = null;
  private int lineWidth;
  private boolean allowEdit;
  private boolean paused = false;
  private boolean editMode = false;
  private DimensionRef activeItem = null;
  private PageImage activeShape = null;

  /**
   * Drives all handle geometry. With 10, the hit area is 12 px, handleRadius is 6,
   * handleDiameter is 10 and clickCount is 5.
   */
  private static int handleSize2 = 10;
  private long lastTime = -1L;
  private LongRectangle buttonArea = null;
  private int anchorX = 0;
  /**
   * true means no click-placed or drag-sized text has been started. isShapeInProgress returns
   * the inverse.
   */
  private boolean enabled = true;
  private static int defaultLimit = 100;
  /** drawing */
  private boolean drawing = false;
  private BaseTask annotationManager = null;
  private NamedThread labelThread = null;
  private int mouseX = 0;
  private int mouseY = 0;
  /** true while at least one button is enabled */
  private boolean enabled2 = true;
  private boolean canEdit = false;

  private LongRectangle closeArea = null;
  private LongRectangle headerArea = null;

  private AnnotationButton lineHandle = null;
  private AnnotationButton angleFlipButton = null;
  private AnnotationButton draftShape = null;
  private AnnotationButton fontButton = null;
  private boolean bold = false;
  private int annotationVersion = 0;
  private Object monitor = null;
  
  private Vector extraItems = new Vector();

	/** <P>Fires a new refresh in the current panel.</P> */
	class RefreshTask2 implements Runnable {
		public void run() {
			try {
				getImageCache(AnnotationEditor.this).redraw(false, false);
			} catch (Exception e) {
			}
		}
	}

	// Registriert das Drücken der Maus auf den Dialogbuttons.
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

	/** key pressed class */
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

	//Registriert welcher Button im Fokus ist.
	class FocusHandler extends FocusAdapter {
		public void focusGained(FocusEvent event) {
			try {
				setFocusedComponent(AnnotationEditor.this,
						(Component) event.getSource());
			} catch (Exception ex) {
			}
		}
	}

  private final void buildToolbar(Component component, DocumentPanel Viewer) {
    // add all the toolbar buttons
    try {
    	// Built only once. When both objects already exist, nothing is rebuilt. When only itemList
    	// exists, it is emptied and filled again.
    	if ((itemList != null) && (annotationManager != null)) {
    		return;
    	}

    	if (itemList != null) {
    		itemList.clear();
    	}

    	annotationManager = new BaseTask(documentKey);
    	itemList = new ItemList("jiAnnotate2");

    	buildCustomButtons();
    	
    	// Extra items are added before the built-in buttons, so they come first in the list.
    	for (int i = 0; i < extraItems.size(); i++) {
    		itemList.add(extraItems.get(i));
    	}

        itemList.add(new AnnotationButton("annfix", 15, 15, 450, 0, "save"));
        itemList.add(new AnnotationButton("anneditsecurity", 15, 15, 466, 16, "security"));
        itemList.add(new AnnotationButton("annedittext", 15, 15, 458, 5, "text"));

        // The font button exists only when the document has the fontSelection feature. Otherwise
        // fontButton stays null.
        if (DocumentFlags.forKey(documentKey).getBoolOption(DocumentFlags.fontSelection)) {
        		fontButton = new AnnotationButton("annfont", 15, 15, 1267, 23, "changeFont");
        		itemList.add(fontButton);
        }

        itemList.add(new AnnotationButton("annlinewidthmore", 15, 15, 454, 4, "increaseline"));
        itemList.add(new AnnotationButton("annlinewidthmore2", 15, 15, 456, 4, "increasefont"));
        itemList.add(new AnnotationButton("annlinewidthless", 15, 15, 455, 7, "decreaseline"));
        itemList.add(new AnnotationButton("annlinewidthless2", 15, 15, 457, 7, "decreasefont"));
        itemList.add(new AnnotationButton("annlinecolor", 15, 15, 453, 3, "linecolor"));
        itemList.add(new AnnotationButton("annfillcolor", 15, 15, 452, 2, "fillcolor"));
        itemList.add(new AnnotationButton("anntxcolor", 15, 15, 646, 2, "txcolor"));
        itemList.add(draftShape = new AnnotationButton("annstrikethrough", 15, 15, 1089, 19, 20, "strikethrough"));

        itemList.add(lineHandle = new AnnotationButton("anntransparent", 15, 15, 491, 10, 11, "transparent"));

        // Alignment buttons are added only with a non-null viewer that has printing enabled.
        if ((Viewer != null) && (Viewer.isPrintEnabled())) {
	        itemList.add(new AnnotationButton("annalignmentleft", 15, 15, 1802, 21, 22, "alignmentleft"));
	        itemList.add(new AnnotationButton("annalignmentcentre", 15, 15, 1804, 25, 26, "alignmentcentre"));
	        itemList.add(new AnnotationButton("annalignmentright", 15, 15, 1803, 22, 23, "alignmentright"));
        }

        itemList.add(new AnnotationButton("annhyperlink", 15, 15, 460, 6, "hyperlink"));
        itemList.add(new AnnotationButton("annback", 15, 15, 463, 9, "behind"));

        itemList.add(new AnnotationButton("annheadmore", 15, 15, 464, 12, "increasearrowhead"));
        itemList.add(new AnnotationButton("annheadless", 15, 15, 465, 13, "decreasearrowhead"));
        itemList.add(angleFlipButton = new AnnotationButton("annangleflip", 15, 15, 784, 17, 18, "angleflip"));

        if (AppUtil.hasRotateButtons()) {
        	itemList.add(new AnnotationButton("annrotater", 15, 15, 122, 15, "rotater"));
        	itemList.add(new AnnotationButton("annrotatel", 15, 15, 123, 14, "rotatel"));
        }

        itemList.add(new AnnotationButton("annburn", 15, 15, 1518, 24, "burn"));
        itemList.add(new AnnotationButton("anndelete", 15, 15, 451, 1, "delete"));
    } catch (Exception ex) {
      // eat.
    }
  }

  /**
   * initialise later overwrites version, flag and user with its own arguments.
   */
  public AnnotationEditor(String contentKey, int version, boolean today,
                          String user) {
    documentKey = contentKey;
    annotationVersion = version;
    annotationFlag = today;
    this.currentUser = user;
  }
  
  public void initialise(ImageView2 imageview, int options,
                         boolean shiftKeyDown, String user,
                         Object todayJpanel, boolean isMailMode) {
    annotationImage = imageview;
    annotationVersion = options;
    annotationFlag = shiftKeyDown;
    currentUser = user;
    monitor = todayJpanel;
    // The drawer is built after currentUser and annotationFlag are assigned, so it receives the values
    // passed to initialise.
    renderer = new AnnotationDrawer(documentKey, this.currentUser, annotationFlag,
                                    annotationImage, isMailMode);
  }

  public void setEditMode(boolean editAllowed, LongRectangle area) {
    canEdit = editAllowed;
    closeArea = area;
  }

  public void setOptions(boolean editingOn, LongRectangle header,
                         boolean boldOn) {
    editing = editingOn;
    bold = boldOn;
    // A null header keeps the previous headerArea.
    if (header != null) {
      headerArea = new LongRectangle(header);
    }
  }

  public static final Annotation[] filterAnnotations(AnnotationList annotations,
      int page, int type,
      int sortOrder) {

    // as well as finding the required set of annotations, this method will sort
    // them
    // by either position or annotation id dependant upon the requested index

    ItemList newList = new ItemList("jiAnnotate3");
    if ( (annotations != null) && (annotations.size() > 0)) {
      Annotation annotation = null;
      ElementIterator listIterator = annotations.keys();
      // A negative type means every type, and a negative page means every page. The two filters
      // combine into the four branches below.
      if (type >= 0) {  // ie. not all annotations
        if (page >= 0) {  // ie. not all pages
          while (listIterator.hasNext()) {
            annotation = (Annotation) annotations.get(listIterator.next());
            int annotPage = annotation.getPage(page);
            if ( (annotPage == page) && (annotation.getType() == type)) {
              // add the item to the new list
              newList.add(annotation);
            }
          }
        } else {
          while (listIterator.hasNext()) {
            annotation = (Annotation) annotations.get(listIterator.next());
            if (annotation.getType() == type) {
              // add the item to the new list
              newList.add(annotation);
            }
          }
        }
      } else if (page >= 0) {  // ie. not all pages
        while (listIterator.hasNext()) {
          annotation = (Annotation) annotations.get(listIterator.next());
          int annotPage = annotation.getPage(page);
          if (annotPage == page) {
            newList.add(annotation);
          }
        }
      } else { // ie. all pages and all annotations
        while (listIterator.hasNext()) {
          annotation = (Annotation) annotations.get(listIterator.next());
          // add the item to the new list
          newList.add(annotation);
        }
      }
    }

    // Now sort the annotations into position order

    String padded = null;
    ItemList sortdItems = new ItemList("sortdItems");
    Annotation anAnnotation = null;
    for (int i = 0; i < newList.size(); i++) {
      anAnnotation = ( (Annotation) newList.elementAt(i));
      String key = "";
      if (sortOrder == 1) {
        // sort by position
        padded = new StringBuffer().append(
            "0000000000").append(anAnnotation.getPage(1)).toString();
        // Keeps the last 10 characters of the zero-filled value, so 42 becomes "0000000042". A
        // negative value such as -5 becomes "00000000-5", and a value longer than 10 digits keeps
        // only its low 10 digits.
        padded = padded.substring(padded.length() - 10,
                                  padded.length());
        LongPoint position = anAnnotation.getPosition();
        String xText = new StringBuffer().append("0000000000").append(
            position.x).toString();
        xText = xText.substring(xText.length() - 10, xText.length());
        String yText = new StringBuffer().append("0000000000").append(
            position.y).toString();
        yText = yText.substring(yText.length() - 10, yText.length());
        String indexText = new StringBuffer().append("0000000000").append(
            anAnnotation.getIndex()).toString();
        indexText = indexText.substring(indexText.length() - 10, indexText.length());

        // The position key is page, then y, x and index (each padded to 10), then bookmark. The
        // loop position i is appended last, so every annotation gets a distinct key even when
        // page, position, index and bookmark all match.
        key = new StringBuffer().
            append("").append(padded).append(yText).
            append(xText).append(indexText).append(":").append(
                anAnnotation.getBookmark()).append(":").
            append(i).toString();
        sortdItems.put(key, anAnnotation);
      } else {
        // sort by index
        padded = new StringBuffer().append(
            "0000000000").append(anAnnotation.getIndex()).toString();
        padded = padded.substring(padded.length() - 10,
                                  padded.length());
        // The index sort key is the padded index, the bookmark and the loop position. Annotations
        // with equal index and bookmark still get distinct keys.
        key = new StringBuffer().append("").append(padded).append(":").
            append(anAnnotation.getBookmark()).append(":").append(i).toString();
        sortdItems.put(key, anAnnotation);
      }
    }

    // now create an array of the sorted annotations so it can be used

    Annotation[] annots = new Annotation[newList.size()];
    ElementIterator keyIter = sortdItems.keys();
    int count = 0;
    while (keyIter.hasNext()) {
      Annotation sorted = (Annotation) sortdItems.get(keyIter.next());
      annots[count++] = sorted;
    }
    return annots;
  }

  public static Annotation findAnnotation(AnnotationList annotations,
                                          String bookmark,
                                          String contentKey) {
    if ( (annotations != null) && (annotations.size() > 0)) {
      Annotation annotation = null;
      ItemList byIndex = new ItemList("newList");
      int maxIndex = 0;
      ElementIterator firstPass = annotations.keys();
      while (firstPass.hasNext()) {
        annotation = (Annotation) annotations.get(firstPass.next());
        maxIndex = Math.max(maxIndex, annotation.getIndex());
      }
      // Annotations without an index are keyed -2, -3, -4 and so on, so they never share a key
      // with each other.
      int nextKey = -2;
      ElementIterator secondPass = annotations.keys();
      while (secondPass.hasNext()) {
        annotation = (Annotation) annotations.get(secondPass.next());
        if (annotation.hasIndex()) {
          byIndex.put(new StringBuffer().append("").append(
              annotation.getIndex()).toString(), annotation);
        } else {
          String key = new StringBuffer().append("").append(
              nextKey--).toString();
          byIndex.put(key, annotation);
        }
      }
      ElementIterator thirdPass = byIndex.keys();
      String anotherAnnBookmark = null;
      // Both bookmarks go through the same AppUtil.toLowerCaseFor call before comparing. The first
      // match in byIndex key order is returned, and null comes back when the list is null, empty
      // or has no match.
      anotherAnnBookmark = AppUtil.toLowerCaseFor(bookmark, 4, contentKey);
      while (thirdPass.hasNext()) {
        annotation = (Annotation) byIndex.get(thirdPass.next());
        String anotherBookmark = AppUtil.toLowerCaseFor(annotation.getBookmark(), 4, contentKey);
        if (anotherBookmark.equals(anotherAnnBookmark)) {
          return annotation;
        }
      }
    }
    return null;
  }

  public void paintAnnotation(Component component,
                              ActivationListener listener,
                              AnnotationList annotations, PageImage pageImage,
                              int page, DocumentPanel docViewer) {
    docViewer.drawAnnotations(annotations, page, pageImage, listener);
  }

  public final void paintAnnotations(PageImage pageImage, Graphics g,
                                     AnnotationList annotations, double zoom,
                                     int rotation, int height, boolean editable,
                                     LongRectangle boundsRect, LongRectangle frameRect, int width,
                                     boolean edit, DocumentPanel IViewer,
                                     LongRectangle anchor, DimensionRef item,
                                     LongRectangle panelRect, boolean drawOverlays,
                                     boolean drawFixed, boolean drawVisible,
                                     boolean drawTop, int mouseX, int mouseY,
                                     int pageNumber, ActivationListener listener,
                                     AttachmentLoader loader, boolean forceDraw,
                                     boolean drawFlag, int drawMode,
                                     boolean smoothing, boolean drawOption) throws
      Exception {

    // paint the annotations from the specified annotation list;
    // the graphics object may be null, in which case nothing is painted

    Rectangle clip = null;
    try {
      drawing = true;
      // The clip is saved only for a real Graphics. When g is null or a RenderContext, nothing is
      // saved and nothing is restored in the finally block.
      if ( (g == null) || (g instanceof RenderContext)) {
      } else {
        clip = g.getClipBounds();
      }
      if (annotations != null) {
        // The selection is cleared whenever a set is passed, even an empty one.
        clearSelection();
        if (annotations.size() > 0) {

          // set the required values
          zoomFactor = zoom;
          if (g != null) {
            if (g instanceof RenderContext) {
              ((RenderContext) g).setSmoothing(smoothing);
            }
          }
          activeShape = pageImage;
          imageRotation = rotation;
          viewHeight = height;
          // Editing needs both the caller's flag and the document-level annotationEditing setting.
          allowEdit = editable &&
                      DocumentSettings.getBooleanSetting(DocumentFlags.annotationEditing,
              documentKey);
          bounds = new LongRectangle(boundsRect);
          dialogFrame = new LongRectangle(frameRect);
          lineWidth = width;
          editMode = edit;
          anchorRect = anchor;

          activeItem = item;
          bottomPanel = panelRect;
          this.mouseX = mouseX;
          this.mouseY = mouseY;
          // A page number of 0 or less is treated as page 1.
          int page = Math.max(pageNumber, 1);
          ItemList list = new ItemList("newAnnotList");
          if (drawTop) {

            ElementIterator listIterator = annotations.keys();
            // minIndex starts at the set size and maxIndex at 0, so the range always covers every
            // collected index. With size 3 and indexes 5 and 7, the range is 3..7, and keys 3, 4
            // and 6 find nothing.
            int minIndex = annotations.size();
            int maxIndex = 0;
            int counter = 0;
            while (listIterator.hasNext()) {
              Annotation annotation = (Annotation) annotations.get(listIterator.next());
              if ( (annotation != null) && (!annotation.isVisible()) &&
                  (!annotation.isFixed()) &&
                  (annotation.getPage(page) == page) && (counter != 0)) {
                // The key is the annotation index as a string, which is exactly what
                // paintAnnotationRange looks up. Annotations that share an index share a key.
                list.put(new StringBuffer().append("").append(
                    annotation.getIndex()).toString(), annotation);
                maxIndex = Math.max(maxIndex, annotation.getIndex());
                minIndex = Math.min(minIndex, annotation.getIndex());
              }
            }
            if (list.size() > 0) {
              paintAnnotationRange(pageImage, list, g, IViewer, minIndex, maxIndex, page, listener, loader, drawOption);
            }
            listIterator = annotations.keys();
            list.clear();
            minIndex = annotations.size();
            while (listIterator.hasNext()) {
              Annotation annotation = (Annotation) annotations.get(listIterator.next());
              // Collects hidden, non-fixed annotations on the page. The list is cleared first, but
              // maxIndex carries over from the pass above.
              if ( (!annotation.isVisible()) && (!annotation.isFixed()) &&
                  (annotation.getPage(page) == page)) {
                list.put(new StringBuffer().append("").append(
                    annotation.getIndex()).toString(), annotation);
                maxIndex = Math.max(maxIndex, annotation.getIndex());
                minIndex = Math.min(minIndex, annotation.getIndex());
              }
            }
            if (list.size() > 0) {
              paintAnnotationRange(pageImage, list, g, IViewer, minIndex, maxIndex, page, listener, loader, drawOption);
            }
          }
          if (drawVisible) {

            ElementIterator listIterator = annotations.keys();
            list.clear();
            int minIndex = annotations.size();
            int maxIndex = 0;
            while (listIterator.hasNext()) {
              Annotation annotation = (Annotation) annotations.get(listIterator.next());
              boolean bool = ( (annotation.getPage(page) == page) &&
                               (!annotation.isFixed()) &&
                               (annotation.isVisible()));
              // While printing a selection, only annotations marked as included stay in the list.
              if ( (bool) && (IViewer.isPrinting()) && (IViewer.isPrintSelection())) {
                bool = annotation.isIncluded();
              }
              if (bool) {
                // Type 8 annotations in edit mode are collected only when the viewer shows
                // signatures. Every other type passes straight through.
                if ((annotation.getType() == 8) && (edit)) {
                  if (IViewer.showsSignatures()) {
                    list.put(new StringBuffer().append("").append(
                        annotation.getIndex()).toString(), annotation);
                    maxIndex = Math.max(maxIndex, annotation.getIndex());
                    minIndex = Math.min(minIndex, annotation.getIndex());
                  }
                } else {
                  list.put(new StringBuffer().append("").append(
                      annotation.getIndex()).toString(), annotation);
                  maxIndex = Math.max(maxIndex, annotation.getIndex());
                  minIndex = Math.min(minIndex, annotation.getIndex());
                }
              }
            }
            if (list.size() > 0) {
              long currentTime = System.currentTimeMillis();
              paintAnnotationRange(pageImage, list, g, IViewer, minIndex, maxIndex, page, listener, loader, drawOption);
              if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
            	  jiLogManager.logText(documentKey, "drawing annot list took " +
                          (System.currentTimeMillis() - currentTime) +
                          "ms");
              }
            } else {
              if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
                jiLogManager.logText(documentKey, "not drawing annot list");
              }
            }
          }

          if (drawFixed) {
            ElementIterator listIterator = annotations.keys();
            list.clear();
            int minIndex = annotations.size();
            int maxIndex = 0;
            while (listIterator.hasNext()) {
              Annotation annotation = (Annotation) annotations.get(listIterator.next());
              boolean bool = ( (annotation.isVisible()) &&
                               (annotation.isFixed()) &&
                               (annotation.getPage(page) == page));
              if (bool) {
                list.put(new StringBuffer().append("").append(
                    annotation.getIndex()).toString(), annotation);
                maxIndex = Math.max(maxIndex, annotation.getIndex());
                minIndex = Math.min(minIndex, annotation.getIndex());
              }
            }
            if (list.size() > 0) {
              paintAnnotationRange(pageImage, list, g, IViewer, minIndex, maxIndex, page, listener, loader, drawOption);
            }
          }

          if (drawOverlays) {
            ElementIterator listIterator = annotations.keys();
            list.clear();
            int minIndex = annotations.size();
            int maxIndex = 0;
            while (listIterator.hasNext()) {
              boolean bool = false;
              Annotation annotation = (Annotation) annotations.get(listIterator.next());
              // Overlays take every visible annotation on the page, fixed or not. When drawVisible
              // or drawFixed is also set, the same annotation is painted again.
              bool = ( (annotation.isVisible()) &&
                      (annotation.getPage(page) == page));
              if (bool) {
                list.put(new StringBuffer().append("").append(
                    annotation.getIndex()).toString(), annotation);
                maxIndex = Math.max(maxIndex, annotation.getIndex());
                minIndex = Math.min(minIndex, annotation.getIndex());
              }
            }
            if (list.size() > 0) {
              paintAnnotationRange(pageImage, list, g, IViewer, minIndex, maxIndex, page, listener, loader, drawOption);
            }
          }
        }
      }
    } catch (AnnotationException annotationException) {
      // all AnnotationException exceptions are re-thrown
      throw annotationException;
    } catch (Exception ex) {
      jiLogManager.handleException(documentKey, ex);
    } finally {
      //cleanup
      try {
        // Restores the clip saved on entry, whether painting finished or failed.
        if (clip != null) {
          g.setClip(clip.x, clip.y, clip.width,
                    clip.height);
        }
      } catch (Exception ex) {
        // eat.
      }
      // Reset in finally, so drawing is true only while a paint is in progress.
      drawing = false;
    }
  }

  private final void paintAnnotationRange(PageImage pageImage, ItemList itemList,
                                          Graphics g, DocumentPanel IViewer,
                                          int firstIndex, int lastIndex,
                                          int page,
                                          ActivationListener listener,
                                          AttachmentLoader loader, boolean flag)
      throws Exception {
    // Walks every integer from firstIndex to lastIndex and looks each one up as a decimal key, so
    // annotations are painted in ascending index order whatever order the list iterates in. Gaps
    // only cost a lookup that finds nothing. The cost grows with lastIndex - firstIndex, not with
    // the list size.
    for (int index = firstIndex; index <= lastIndex; index++) {
      paintAnnotationByKey(pageImage, itemList, g, IViewer, page, listener, loader,
                     new StringBuffer().append("").append(index).toString(),
                     flag);
    }
  }

  private void paintAnnotationByKey(PageImage pageImage, ItemList itemList,
                                     Graphics g, DocumentPanel IViewer, int page,
                                     ActivationListener listener,
            AttachmentLoader loader, String key, boolean flag) throws
      Exception {
    try {
      Annotation annotation = (Annotation) itemList.get(key);
      // The page is checked again here, because the list may hold entries for other pages.
      if ( (annotation != null) && (annotation.getPage(page) == page)) {
        long currentTime = System.currentTimeMillis();
        // Ranged painting never forces a draw, and always passes drawFlag false and mode 0.
        paintAnnotation(pageImage, g, annotation, IViewer, page, listener,
                        loader, false, false, 0, flag);
        if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
        	jiLogManager.logText(documentKey, "drawing annot took " +
                    (System.currentTimeMillis() - currentTime) + "ms");
        }
      }
    } catch (AnnotationException annotationException) {
      // all AnnotationException exceptions are re-thrown
      throw annotationException;
    } catch (Exception ex) {
      jiLogManager.handleException(documentKey, ex);
    }
  }

  public final void setTargets(LongRectangle boundsRect,
                               LongRectangle frameRect, LongRectangle anchor) {
    // bounds and dialogFrame are copied, while anchorRect keeps the caller's object.
    bounds = new LongRectangle(boundsRect);
    dialogFrame = new LongRectangle(frameRect);
    anchorRect = anchor;
  }

  /** Paint a single annotation.
   *
   * Errors are logged and not thrown. */
  public final void paintSingleAnnotation(PageImage pageImage, Graphics g,
                                          Annotation annotation,
                                          AnnotationList annotations,
                                          double zoom,
                                          int rotation, int height,
                                          boolean editable,
                                          LongRectangle boundsRect,
                                          LongRectangle frameRect, int width,
                                          boolean edit,
                                          DocumentPanel IViewer,
                                          LongRectangle anchor,
                                          DimensionRef item, LongRectangle panelRect,
                                          boolean drawOverlays, boolean drawFixed,
                                          boolean drawVisible, boolean drawTop,
                                          int mouseX, int mouseY,
                                          int pageNumber,
                                          ActivationListener listener,
                                          AttachmentLoader loader,
                                          boolean forceDraw, boolean drawFlag,
                                          int drawMode, boolean smoothing,
                                          boolean drawOption) throws Exception {
    Rectangle clip = null;
    try {
      if ( (g == null) || (g instanceof RenderContext)) {
      } else {
        clip = g.getClipBounds();
      }

      if (annotation != null) {
        // set the required values
        zoomFactor = zoom;
        activeShape = pageImage;
        imageRotation = rotation;
        viewHeight = height;
        allowEdit = editable &&
                    DocumentSettings.getBooleanSetting(DocumentFlags.annotationEditing,
            documentKey);
        bounds = new LongRectangle(boundsRect);
        dialogFrame = new LongRectangle(frameRect);
        lineWidth = width;
        editMode = edit;
        anchorRect = anchor;

        activeItem = item;
        bottomPanel = panelRect;
        this.mouseX = mouseX;
        this.mouseY = mouseY;

        if (g != null) {
          if (g instanceof RenderContext) {
            ((RenderContext) g).setSmoothing(smoothing);
          }
        }
        int page = Math.max(pageNumber, 1);
        boolean draw = false;
        if (!drawTop) {
          draw = true;
        }
        // The draw decision. It starts true only when drawTop is off. A visible annotation also
        // needs drawFixed, and a hidden one needs drawVisible. forceDraw overrides all of these.
        if ( (!drawFixed) && (annotation.isVisible())) {
          draw = false;
        }
        if ( (!drawVisible) && (!annotation.isVisible())) {
          draw = false;
        }
        if (forceDraw) {
          draw = true;
        }

        if (draw) {
          paintAnnotation(pageImage, g, annotation, IViewer, page, listener,
                          loader, forceDraw, drawFlag, drawMode, drawOption);
        }
      }
    } catch (Exception ex) {
      // The clip is put back only on this failure path. Any exception, including
      // AnnotationException, is logged here and not rethrown.
      try {
        if (clip != null) {
          g.setClip(clip.x, clip.y, clip.width,
                    clip.height);
        }
      } catch (Exception ex1) {
        // eat.
      }

      jiLogManager.handleException(documentKey, ex);
    }
  }
	private static Object lock = new Object();
	private boolean textFlag = false;
	private int anchorX2;
	private boolean inSelection = false;
	/**
	 * Set by the toolbar placement loop to the toolbar's x position. buttonSize holds its y,
	 * labelWidth its width and handleSize its height.
	 */
	private int canvasWidth = 40;
	private int bufferSize = 4;
	/** rotation angle */
	private double rotation = 0.0;
	private long anchorX3 = 0L;
	private long anchorY2 = 0L;
	private static boolean averageScale = true;
	/** autoadjust */
	private boolean autoAdjust = false;
	private boolean suppressNotify = false;
	private ArrayUtil flagSet = new ArrayUtil(true, true);
	private boolean drawing2 = false;
	private boolean isDirty = false;
	private boolean currentState = false;
	private ToggleItem firstToggle = null;
	private ToggleItem lineToggle = null;
	private ToggleItem secondToggle = null;
	private int auxValue = 0;
	private boolean auxFlag = false;
	private double zoomFactor2 = 1.0;
	private int renderOption = 0;
	private boolean secondaryMode = false;

	/**
	 * True while an image exists and hasPage is false.
	 */
	public final boolean isImageBusy() {
		if (annotationImage != null) {
			return !annotationImage.hasPage();
		}
		return false;
	}

	public final boolean isReady() {
		return currentState;
	}

	public final boolean isDirty() {
		return isDirty;
	}

	/**
	 * Clears the flag that paintAnnotation sets when it fixes a base size.
	 */
	public final void clearResized() {
		isDirty = false;
	}

	/**
	 * Paints the given annotation.
	 *
	 * @param pageImage
	 *            the page image
	 * @param graphics
	 *            the graphics context
	 * @param annotation
	 *            the annotation to paint
	 * @param document
	 *            the document panel
	 * @param pageNum
	 *            the page number
	 * @param handler
	 *            the listener notified of changes
	 * @param connection
	 *            passed on to the drawer of types 7 and 9
	 * @param simpleDraw
	 *            <code>true</code> to use the simple drawing
	 * @param onlySelected
	 *            passed on to the simple drawing
	 * @param scaleMode
	 *            passed on to the simple drawing
	 * @param forceDraw
	 *            <code>true</code> to paint even hidden annotations in print mode
	 * @throws Exception
	 */
	private final void paintAnnotation(PageImage pageImage, Graphics graphics, Annotation annotation,
			DocumentPanel document, int pageNum, ActivationListener handler, AttachmentLoader connection,
			boolean simpleDraw, boolean onlySelected, int scaleMode, boolean forceDraw) throws Exception {
		// In print mode an annotation hidden in either view or print is skipped unless forceDraw
		// is set.
		if (document.isPrinting() && !forceDraw
				&& (annotation.isHiddenInView() || annotation.isHiddenInPrint())) {
			return;
		}
		if (document.isPreview() && annotation.getVisibility() == 2) {
			return;
		}
		GraphicsContext context = new GraphicsContext(graphics, annotationImage, flagSet.get(),
				document.getIntOption(DocumentOptions.RENDER_FLAGS));
		boolean editable = document.isEditable(annotation, editMode);
		if (document.isUserAware()) {
			boolean owned = annotation.isOwnedBy(currentUser, textFlag);
			boolean applyMode = true;
			// Clip rules apply to owned annotations, or to any annotation while the image is
			// annotating. Read-only annotations are never clipped here.
			if (!owned && !annotationImage.isAnnotating()) {
				applyMode = false;
			}
			if (applyMode && !annotation.isReadOnly()) {
				// low byte holds the mode for front annotations, the next byte the other mode
				int drawModes = document.getIntOption(DocumentOptions.DRAW_MODES);
				int mode;
				if (annotation.isFront()) {
					mode = drawModes & 0xff;
				} else {
					mode = (drawModes & 0xff00) >> 8;
				}
				// With drawModes 0x0201, front annotations get mode 1 (clip only) and the others
				// get mode 2, which changes nothing. Mode 0 also offsets by the anchor, truncated
				// to int.
				if (mode == 0) {
					context.setClipped(true);
					context.setOffset(true, (int) anchorX3, (int) anchorY2);
				} else if (mode == 1) {
					context.setClipped(true);
				}
			}
		}
		try {
			if (editMode) {
				if (annotation.isDeleted()) {
					return;
				}
			} else if (autoAdjust) {
				boolean hasAttribute = annotation.hasAttribute(1);
				if (annotation.isDeleted() && !hasAttribute) {
					return;
				}
				if (document != null && hasAttribute
						&& !document.getBooleanSetting(DocumentOptions.ATTRIBUTE_VISIBLE)) {
					return;
				}
			}
			boolean suspended = AppUtil.isPaintingDisabled();
			// When a viewer exists, its suspended state replaces the global flag.
			if (annotationImage != null && annotationImage.getViewer() != null) {
				suspended = annotationImage.getViewer().isSuspended();
			}
			if (suspended) {
				return;
			}
			if (autoAdjust) {
				boolean strict = false;
				if (document != null) {
					strict = document.isStrict();
				}
				try {
					// A geometry setup failure is ignored. Only strict documents then skip drawing
					// when no base size exists.
					if (annotation.getBaseSize() == null) {
						annotation.setupGeometry(document.getPageInfo(pageNum), document.getWidthInfo(),
								document.getHeightInfo(), document.getLayout().getResolution());
					}
				} catch (Exception e) {
				}
				if (strict && annotation.getBaseSize() == null) {
					return;
				}
			} else {
				annotation.setResolution(pageImage.getXResolution(), pageImage.getYResolution(),
						pageImage.getScaleInfo());
				Dimension pageSize = annotation.getPageSize();
				if (!document.isScaled() && pageSize == null && pageImage != null
						&& pageImage.getImageInfo() != null) {
					Dimension imageSize = pageImage.getImageInfo().getSize();
					if (imageSize != null) {
						annotation.setPageSize(imageSize);
					}
				}
				Dimension baseSize = annotation.getBaseSize();
				Dimension viewSize = getViewSize();
				// The first paint fixes the base size to the view. Listeners are told of a resize
				// only for relative shapes or when the image and view sizes differ. isDirty stays
				// set until clearResized.
				if (baseSize == null) {
					if (annotation.isRelative()) {
						annotation.scaleTo(viewSize, pageImage.getXResolution(), pageImage.getYResolution());
						notifyResized(document, handler, annotation, pageImage, document);
					} else {
						Dimension imageSize = pageImage.getImageInfo().getSize();
						if (!imageSize.equals(viewSize)) {
							annotation.adjustSize(imageSize, pageNum);
						}
						annotation.setBaseSize(viewSize, pageImage.getXResolution(), pageImage.getYResolution(),
								pageImage.getScaleInfo());
						annotation.setResized(true);
						if (!imageSize.equals(viewSize)) {
							notifyResized(document, handler, annotation, pageImage, document);
						}
					}
					isDirty = true;
				} else if (baseSize != null && viewSize != null && !baseSize.equals(viewSize)) {
					annotation.setBaseSize(viewSize, pageImage.getXResolution(), pageImage.getYResolution(),
							pageImage.getScaleInfo());
					annotation.setResized(true);
					notifyResized(document, handler, annotation, pageImage, document);
				}
			}
			// Falls back to the anchor clip only when no draw mode has clipped already.
			if (!context.hasClip() && anchorRect != null) {
				context.setClip(anchorRect.toRectangle());
			}
			if (annotation != null) {
				// Page numbers below 1 are treated as page 1.
				int page = Math.max(pageNum, 1);
				if (annotation.isSimpleDraw() && document.isSimpleMode()) {
					simpleDraw = true;
				}
				if (annotation.isVisible() && annotation.isEnabled() && annotation.getPage(page) == page
						&& annotation.isAllowed(editMode, currentUser, textFlag)) {
					annotation.setAutoAdjust(autoAdjust);
					if (!simpleDraw) {
						annotation.setHighlighted(false);
						annotation.setOutlined(false);
					}
					switch (annotation.getType()) {
					case 1:
						if (simpleDraw) {
							paintLayers(context, annotation, document, onlySelected, handler, scaleMode);
							break;
						}
						drawShape(pageImage, context, annotation, document, handler, editable);
						break;
					case 2:
						if (simpleDraw) {
							paintLayers(context, annotation, document, onlySelected, handler, scaleMode);
							break;
						}
						drawAnnotation(pageImage, context, annotation, document, handler, true, editable);
						break;
					case 3:
					case 6: {
						if (annotation.hasToggleState()) {
							int state = 0;
							if (annotation.hasLineStyle()) {
								state = 1;
							}
							if (lineToggle != null && lineToggle.getState() != state) {
								lineToggle.setState(state);
								if (!suppressNotify) {
									notifyChanged(document, handler, annotation);
								}
							}
						}
						// subtype 8 is drawn with no line width
						int savedLineWidth = this.lineWidth;
						if (annotation.getSubType() == 8) {
							this.lineWidth = 0;
						}
						// The finally block restores the line width even if drawing throws, so
						// other shapes are not drawn at width 0.
						try {
							if (simpleDraw) {
								paintLayers(context, annotation, document, onlySelected, handler, scaleMode);
							} else {
								paintAnnotation(pageImage, context, annotation, document, handler, editable);
							}
						} finally {
							if (annotation.getSubType() == 8) {
								this.lineWidth = savedLineWidth;
							}
						}
						break;
					}
					case 4:
						if (simpleDraw) {
							paintLayers(context, annotation, document, onlySelected, handler, scaleMode);
							break;
						}
						drawArrow(pageImage, context, annotation, document, handler, editable);
						break;
					case 5:
						if (simpleDraw) {
							paintLayers(context, annotation, document, onlySelected, handler, scaleMode);
							break;
						}
						// Arrows are drawn only when editable; otherwise type 5 is drawn as a
						// plain line.
						if (editable) {
							drawArrow(pageImage, context, annotation, document, handler, editable);
							break;
						}
						drawArrow(pageImage, context, annotation, document, handler, editable);
						break;
					case 7:
					case 9:
						if (simpleDraw) {
							paintLayers(context, annotation, document, onlySelected, handler, scaleMode);
							break;
						}
						if (AppUtil.useLocking()) {
							// The lock is static, so this serialises renderer calls across all
							// editors.
							synchronized (lock) {
								if (renderer != null) {
									renderer.draw(pageImage, context, annotation, document, handler, connection, page,
											this, documentKey, anchorRect, editMode, anchorX2, zoomFactor, rotation,
											selectedIndex, lastTime, renderOption, autoAdjust, currentState, isImageBusy(),
											annotationImage.isAnnotating(), allowEdit, zoomFactor2, secondaryMode,
											imageRotation, editable);
								}
							}
							break;
						}
						if (renderer != null) {
							renderer.draw(pageImage, context, annotation, document, handler, connection, page, this,
									documentKey, anchorRect, editMode, anchorX2, zoomFactor, rotation, selectedIndex,
									lastTime, renderOption, autoAdjust, currentState, isImageBusy(),
									annotationImage.isAnnotating(), allowEdit, zoomFactor2, secondaryMode, imageRotation,
									editable);
						}
						break;
					default:
						break;
					}
					// Toggles follow only front annotations, and listeners are notified only on a
					// real state change.
					if (annotation.getType() == 7 || annotation.getType() == 9) {
						if (firstToggle != null && annotation.isFront()) {
							int state = 0;
							if (annotation.isFirstOption()) {
								state = 1;
							}
							if (firstToggle.getState() != state) {
								firstToggle.setState(state);
								if (!suppressNotify) {
									notifyChanged(document, handler, annotation);
								}
							}
						}
						if (secondToggle != null && annotation.isFront()) {
							int state = 0;
							if (annotation.isSecondOption()) {
								state = 1;
							}
							if (secondToggle.getState() != state) {
								secondToggle.setState(state);
								if (!suppressNotify) {
									notifyChanged(document, handler, annotation);
								}
							}
						}
					}
					if (AppUtil.clearStaleFlags && annotation.needsReset(imageRotation)) {
						annotation.setStale(false);
					}
				} else if (annotation.getType() != 16 && annotation.getType() != 17 && currentState
						&& !autoAdjust) {
					annotation.setActive(false);
				}
			}
			// Early returns above skip these flags. They are still set when the annotation was not
			// visible.
			annotation.setDrawn(true);
			annotation.setChanged(false);
		} catch (AnnotationException e) {
			throw e;
		} catch (Exception e) {
			jiLogManager.handleException(documentKey, e);
		}
	}

	/**
	 * Returns the type of the handle at the given point, 999 when the whole
	 * shape is to be moved, or -1 when no handle is hit.
	 */
	public final int hitTest(int x, int y, Annotation annotation) {
		int type = -1;
		inSelection = false;
		if (annotation != null) {
			try {
				int count = annotation.getHandleCount();
				for (int i = 0; i < count; i++) {
					if (annotation.getHandle(i).contains(x, y)) {
						int handleType = annotation.getHandleType(i);
						// A negative handle type, or handle 2 of a line or arrow, means the whole
						// shape is moved. A fixed shape then returns -1 without activating a
						// handle.
						if (handleType < 0) {
							handleType = 999;
							inSelection = true;
						}
						if ((annotation.getType() == 4 || annotation.getType() == 5) && handleType == 2) {
							handleType = 999;
							inSelection = true;
						}
						if (inSelection && !annotation.canMove()) {
							inSelection = false;
							return -1;
						}
						annotation.setActiveHandle(i);
						return handleType;
					}
				}
				return type;
			} catch (Exception e) {
				// Any failure while testing handles counts as no hit.
				return type;
			}
		}
		return type;
	}

	/**
	 * Stores the annotation's current outline as its saved shape, if none is
	 * saved yet.
	 *
	 * @param annotation
	 *            the annotation
	 * @param g
	 *            the g
	 */
	private final void saveShape(Annotation annotation, Graphics g) {
		try {
			if (annotation != null) {
				// The shape is saved once, and resize scales from it until it is cleared
				// elsewhere. Long coordinates are cast to int.
				switch (annotation.getType()) {
				case 1:
					if (annotation.getSavedShape() == null) {
						LongRectangle r2 = annotation.getRectangle();
						PolygonExt ppl = new PolygonExt();
						// Corner order is top-left, top-right, bottom-right, bottom-left. Resize
						// reads indices 0, 1 and 3 for origin, width and height.
						ppl.addPoint((int) r2.x, (int) r2.y);
						ppl.addPoint((int) (r2.x + r2.width), (int) r2.y);
						ppl.addPoint((int) (r2.x + r2.width), (int) (r2.y + r2.height));
						ppl.addPoint((int) r2.x, (int) (r2.y + r2.height));
						annotation.setSavedShape(ppl);
					}
					break;
				case 2:
					if (annotation.getSavedShape() == null) {
						PolygonExt ppl = new PolygonExt();
						LongPoint s = annotation.getStartPoint();
						long x1 = annotation.getEndX();
						long y1 = annotation.getEndY();
						ppl.addPoint(s);
						ppl.addPoint((int) x1, (int) y1);
						annotation.setSavedShape(ppl);
					}
					break;
				case 3:
				case 6:
					if (annotation.getSavedShape() == null) {
						annotation.setSavedShape(annotation.getPolygon());
					}
					break;
				case 4:
				case 5:
					if (annotation.getSavedShape() == null) {
						LongPoint s = annotation.getStartPoint();
						LongPoint s2 = annotation.getEndPoint();
						PolygonExt ppl = new PolygonExt();
						ppl.addPoint(s);
						ppl.addPoint(s2);
						annotation.setSavedShape(ppl);
					}
					break;
				case 9:
					if (annotation.getSavedShape() == null) {
						double scale = annotation.getScale();
						LongRectangle r2 = annotation.getRectangle();
						// Uses the scaled size, or the measured box when the size is not fixed.
						// Corners are stored in the same order as for type 1.
						LongRectangle r7 = new LongRectangle(r2.x, r2.y, (int) (r2.width * scale),
								(int) (r2.height * scale));
						if (!annotation.hasFixedSize()) {
							r7 = new LongRectangle(getAnnotationBounds(annotation, g, activeShape));
						}
						PolygonExt ppl = new PolygonExt();
						ppl.addPoint((int) r7.x, (int) r7.y);
						ppl.addPoint((int) (r7.x + r7.width), (int) r7.y);
						ppl.addPoint((int) (r7.x + r7.width), (int) (r7.y + r7.height));
						ppl.addPoint((int) r7.x, (int) (r7.y + r7.height));
						annotation.setSavedShape(ppl);
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Scales the annotation from its saved shape. Results smaller than
	 * {@link Config#minSize} or reaching outside the page are not applied.
	 */
	public final void resize(Annotation annotation, double xScale, double yScale, Graphics g, PageImage pimg,
			int rx, int ry) {
		// Only rectangle and polygon shapes (types 1, 3 and 6) are averaged by default. Lines (4
		// and 5) are averaged only when both axes changed, so a one-axis drag keeps the other
		// axis. With xScale 1.5 and yScale 1.0, a rectangle gets 1.25 on both axes and a line is
		// left unchanged.
		try {
			if (annotation != null) {
				if (annotation.getSubType() == 9) {
					xScale = (xScale + yScale) / 2.0;
					yScale = xScale;
				} else if (averageScale) {
					if (annotation.getType() != 4 && annotation.getType() != 5) {
						xScale = (xScale + yScale) / 2.0;
						yScale = xScale;
					} else if (xScale != 1.0 && yScale != 1.0) {
						xScale = (xScale + yScale) / 2.0;
						yScale = xScale;
					}
				}
				// The scaling flag is set even when the result is rejected, and nothing here
				// clears it.
				annotation.setScaling(true);
				switch (annotation.getType()) {
				case 1: {
					saveShape(annotation, g);
					PolygonExt ppl = annotation.getSavedShape();
					LongRectangle r = annotation.getRectangle();
					int[] xpoints = ppl.xs();
					int[] ypoints = ppl.ys();
					LongRectangle r2 = new LongRectangle(xpoints[0], ypoints[0], xpoints[1] - xpoints[0],
							ypoints[3] - ypoints[0]);
					LongRectangle r3 = new LongRectangle(r);
					// Width and height are scaled from the saved shape, not the current rect, so
					// repeated drag steps do not compound. The box is re-centred on its old size:
					// a saved width of 100 at xScale 1.2 gives 120, and x moves left by 10.
					r.width = (long) (r2.width * xScale);
					r.height = (long) (r2.height * yScale);
					r.x -= (r.width - r3.width) / 2L;
					r.y -= (r.height - r3.height) / 2L;
					// A result must lie strictly inside the page. Touching x or y 0, or reaching
					// the page width or height, rejects the resize and leaves the annotation as it
					// was.
					if (r.width >= Config.minSize && r.height >= Config.minSize) {
						boolean validResize = true;
						if (r.x <= 0L) {
							validResize = false;
						}
						if (r.y <= 0L) {
							validResize = false;
						}
						if (r.x + r.width >= pimg.width) {
							validResize = false;
						}
						if (r.y + r.height >= pimg.height) {
							validResize = false;
						}
						if (validResize) {
							if (annotation.getSubType() == 9) {
								// For subtype 9 the scale follows the new width relative to the
								// image width.
								annotation.setScale((double) r.width / annotation.getImageWidth());
							}
							annotation.setRectangle(r.x, r.y, r.width, r.height);
							annotation.setScaleX(xScale);
							annotation.setScaleY(yScale);
						}
					}
					break;
				}
				case 2: {
					saveShape(annotation, g);
					PolygonExt secondPoint = annotation.getSavedShape();
					LongPoint firstPoint = annotation.getStartPoint();
					annotation.getEndX();
					annotation.getEndY();
					int[] oXpoints = secondPoint.xs();
					int[] oYpoints = secondPoint.ys();
					// The saved shape's second point is read as the base radii, and the start
					// point is the centre that must stay inside the page.
					long newX = (long) (oXpoints[1] * xScale);
					long newY = (long) (oYpoints[1] * yScale);
					if (newX >= Config.minSize && newY >= Config.minSize) {
						boolean validResize = true;
						if (firstPoint.x - newX <= 0L) {
							validResize = false;
						}
						if (firstPoint.y - newY <= 0L) {
							validResize = false;
						}
						if (firstPoint.x + newX >= pimg.width) {
							validResize = false;
						}
						if (firstPoint.y + newY >= pimg.height) {
							validResize = false;
						}
						if (validResize) {
							annotation.setRadius(newX, newY);
							annotation.setScaleX(xScale);
							annotation.setScaleY(yScale);
						}
					}
					break;
				}
				case 3:
				case 6: {
					saveShape(annotation, g);
					PolygonExt ppl2 = annotation.getSavedShape();
					PolygonExt ppl7 = annotation.getPolygon();
					int npoints = ppl7.count();
					int[] xpoints7 = ppl7.xs();
					int[] ypoints7 = ppl7.ys();
					int[] scX = ppl2.xs();
					int[] scY = ppl2.ys();
					Rectangle er = ppl2.getBounds();
					// Points are scaled about the centre of the saved shape's bounds. Index n is
					// read from both the saved and the current polygon, so both must have the same
					// point count.
					int midX = er.x + er.width / 2;
					int midY = er.y + er.height / 2;
					for (int n = 0; n < npoints; n++) {
						xpoints7[n] = midX + (int) ((scX[n] - midX) * xScale);
						ypoints7[n] = midY + (int) ((scY[n] - midY) * yScale);
					}
					PolygonExt scaled = new PolygonExt(xpoints7, ypoints7, npoints);
					Rectangle scaledBounds = scaled.getBounds();
					if (scaledBounds.width >= Config.minSize && scaledBounds.height >= Config.minSize) {
						boolean validResize = true;
						if (scaledBounds.x <= 0) {
							validResize = false;
						}
						if (scaledBounds.y <= 0) {
							validResize = false;
						}
						if (scaledBounds.x + scaledBounds.width >= pimg.width) {
							validResize = false;
						}
						if (scaledBounds.y + scaledBounds.height >= pimg.height) {
							validResize = false;
						}
						if (validResize) {
							annotation.setPolygon((Polygon) scaled);
							annotation.setScaleX(xScale);
							annotation.setScaleY(yScale);
						}
					}
					break;
				}
				case 4:
				case 5: {
					saveShape(annotation, g);
					PolygonExt secondPoint = annotation.getSavedShape();
					LongPoint firstPoint = annotation.getStartPoint();
					LongPoint s = annotation.getEndPoint();
					int[] xpoints = secondPoint.xs();
					int[] ypoints = secondPoint.ys();
					// Each endpoint keeps its side of the saved midpoint and only its distance
					// from it is scaled. With saved x values 20 and 60, the mid is 40 and xScale
					// 1.5 gives a distance of 30, so the ends become 10 and 70.
					int midX1 = (xpoints[0] + xpoints[1]) / 2;
					int midY1 = (ypoints[0] + ypoints[1]) / 2;
					long dx = Math.abs((long) ((midX1 - xpoints[0]) * xScale));
					if (firstPoint.x <= midX1) {
						firstPoint.x = midX1 - dx;
					} else {
						firstPoint.x = midX1 + dx;
					}
					long dy = Math.abs((long) ((midY1 - ypoints[0]) * yScale));
					if (firstPoint.y <= midY1) {
						firstPoint.y = midY1 - dy;
					} else {
						firstPoint.y = midY1 + dy;
					}
					long dx2 = Math.abs((long) ((xpoints[1] - midX1) * xScale));
					if (s.x >= midX1) {
						s.x = midX1 + dx2;
					} else {
						s.x = midX1 - dx2;
					}
					long dy2 = Math.abs((long) ((ypoints[1] - midY1) * yScale));
					if (s.y >= midY1) {
						s.y = midY1 + dy2;
					} else {
						s.y = midY1 - dy2;
					}
					// If the line is shorter than minSize on both axes, nothing is applied.
					if (Math.abs(s.x - firstPoint.x) < Config.minSize
							&& Math.abs(s.y - firstPoint.y) < Config.minSize) {
						break;
					}
					boolean validResize = true;
					if (firstPoint.x <= 0L) {
						validResize = false;
					}
					if (firstPoint.y <= 0L) {
						validResize = false;
					}
					if (s.x <= 0L) {
						validResize = false;
					}
					if (s.y <= 0L) {
						validResize = false;
					}
					if (firstPoint.x >= pimg.width) {
						validResize = false;
					}
					if (firstPoint.y >= pimg.height) {
						validResize = false;
					}
					if (s.x >= pimg.width) {
						validResize = false;
					}
					if (s.y >= pimg.height) {
						validResize = false;
					}
					if (validResize) {
						annotation.setStartPoint(firstPoint.x, firstPoint.y);
						annotation.setEndPoint(s.x, s.y);
						annotation.setScaleX(xScale);
						annotation.setScaleY(yScale);
					}
					break;
				}
				case 9: {
					saveShape(annotation, g);
					if (!annotation.hasFixedSize()) {
						annotation.computeSize();
					}
					LongRectangle r = annotation.getRectangle();
					if (r.width >= Config.minSize && r.height >= Config.minSize) {
						Dimension d3 = annotation.getImageSize();
						double scale = annotation.getScale();
						// The rx and ry deltas are weighted by the current scale. With aspect
						// kept, the larger delta drives the size: an image of 200x100 with rect
						// 200x100, scale 1, rx 20 and ry 5 becomes 220x110 with scale 1.1. This
						// branch does not check the page bounds.
						long tempGlobalWidth = (long) (r.width + rx * scale);
						long tempGlobalHeight = (long) (r.height + ry * scale);
						// keep the image's aspect ratio, following the larger delta
						if (annotation.keepsAspectRatio()) {
							if (rx > ry) {
								tempGlobalHeight = (int) ((double) tempGlobalWidth * d3.height / d3.width);
							} else {
								tempGlobalWidth = (int) ((double) tempGlobalHeight * d3.width / d3.height);
							}
						}
						annotation.setRectangle(r.x, r.y, tempGlobalWidth, tempGlobalHeight);
						double newXScale = (double) tempGlobalWidth / d3.width / scale;
						double newYScale = (double) tempGlobalHeight / d3.height / scale;
						annotation.setScale(newXScale);
						annotation.setScaleX(newXScale);
						annotation.setScaleY(newYScale);
					}
					break;
				}
				default:
					break;
				}
			}
		} catch (Exception e) {
		}
		// Runs even when the resize was rejected or an exception was swallowed.
		refreshAnnotation(annotation);
	}

	/**
	 * One-way: nothing here turns notifications back on.
	 */
	public final void suppressNotifications() {
		suppressNotify = true;
	}
    private Button undoControl2 = null;
    private ItemList drawer = null;
    private int clickX = 0;

    /**
     * Returns false while buttonArea is null.
     */
    public final boolean hitTest(Point p) {
        boolean result = false;
        if ((buttonArea != null) && (buttonArea.contains(p.x, p.y))) {
            result = true;
        }
        return (result);
    }

    // i is the handle index; 999 rescales the whole annotation by the drag offset.
    public final void adjustAnnotation(int i, int dx, int dy, Annotation a, int rotation, int mirror, Graphics g2d, PageImage imageCache) {
        // A busy editor ignores the adjustment entirely, and removeAnnotation is not reached.
        if (isBusy()) {
            return;
        }
        // A null annotation changes nothing and is not passed to removeAnnotation.
        if (a != null) {
            try {
                drawing2 = true;
                LongRectangle boundsr;
                LongPoint oldOrigin;
                long oldX;
                long oldY;
                LongPoint endp;
                PolygonExt shape;

                // oi is a working copy, so wrapping the vertex index leaves i unchanged.
                int oi = i;

                int j = 0;
                int[] src;

                // Only whole-annotation scaling undoes the view transform here. Rotation 90
                // negates dy, 180 negates both, and 270 negates dx. Mirror bit 1 then negates dx
                // and bit 2 negates dy. Example: rotation 180, mirror 1, (5, 3) becomes (5, -3).
                // Handle drags get the raw deltas, and each type applies its own mapping.
                if (i == 999) {
                    switch (rotation) {
                    case 90:
                        dy = -dy;
                        break;
                    case 180:
                        dx = -dx;
                        dy = -dy;
                        break;
                    case 270:
                        dx = -dx;
                        break;
                    }
                    if ((mirror & 1) > 0) {
                        dx = -dx;
                    }
                    if ((mirror & 2) > 0) {
                        dy = -dy;
                    }
                }

                Rectangle rec;

                double sx = 1.0;
                double sy = 1.0;

                // Stamps use twice Config.minSize as their smallest allowed side, while the other
                // types test against Config.minSize itself.
                int mw = Config.minSize * 2;
                int mh = Config.minSize * 2;
                // Types with no case here only get updateBounds.
                switch (a.getType()) {
                case 1:
                    // Handle 0 moves the left and top edges, 1 the right and top, 2 the right and
                    // bottom, 3 the left and bottom. Moving a left or top edge shifts x or y and
                    // shrinks the size by the same amount, so the opposite edge stays fixed.
                    // Example: x 10, width 50, dx 5 gives x 15, width 45.
                    boundsr = a.getRectangle();
                    switch (i) {
                    case 0: {
                        boundsr.x += dx;
                        boundsr.width -= dx;
                        boundsr.y += dy;
                        boundsr.height -= dy;
                        a.setChanged(true);
                        break;
                    }
                    case 1: {
                        boundsr.width += dx;
                        boundsr.y += dy;
                        boundsr.height -= dy;
                        a.setChanged(true);
                        break;
                    }
                    case 2: {
                        boundsr.width += dx;
                        boundsr.height += dy;
                        a.setChanged(true);
                        break;
                    }
                    case 3: {
                        boundsr.x += dx;
                        boundsr.width -= dx;
                        boundsr.height += dy;
                        a.setChanged(true);
                        break;
                    }
                    case 999:
                        boolean scalable = true;
                        mapPointToGraphics(a, g2d);
                        rec = a.getShape().getBounds();
                        Rectangle r = a.getRectangle().toRectangle();
                        // Integer halves are divided as doubles: rect width 100, shape width 100
                        // and dx 10 give 60 / 50 = 1.2. A shape bound under 2 pixels wide makes
                        // the divisor zero, which yields Infinity or NaN rather than an exception.
                        sx = (double) Math.abs((r.width / 2) + dx) / (double) (rec.width / 2);
                        sy = (double) Math.abs((r.height / 2) + dy) / (double) (rec.height / 2);
                        if (scalable) {
                            resize(a, sx, sy, g2d, imageCache, dx, dy);
                        }
                        break;
                    }
                    // Overhang past the left or top edge is cut from the size so the opposite edge
                    // stays put: x -4, width 30 becomes x 0, width 26. The next two lines trim the
                    // far edge to the image: x 90, width 20 on a 100-wide image gives width 10.
                    if (boundsr.x < 0) {
                        boundsr.width = boundsr.width + boundsr.x;
                        boundsr.x = 0;
                    }
                    if (boundsr.y < 0) {
                        boundsr.height = boundsr.height + boundsr.y;
                        boundsr.y = 0;
                    }
                    boundsr.width = (boundsr.x + boundsr.width) > imageCache.width ? imageCache.width - boundsr.x : boundsr.width;
                    boundsr.height = (boundsr.y + boundsr.height) > imageCache.height ? imageCache.height - boundsr.y : boundsr.height;
                    // The 999 path has already resized through resizeAnnotation. So only handle
                    // drags commit boundsr, and only when both sides reach Config.minSize.
                    if ((boundsr.width >= Config.minSize) && (boundsr.height >= Config.minSize) && i != 999) {
                        a.setRectangle(boundsr.x, boundsr.y, boundsr.width, boundsr.height);
                        a.setPolygon(null);
                    }
                    break;
                case 2:
                    oldOrigin = a.getOrigin();
                    oldX = a.getX();
                    oldY = a.getY();
                    // Any rotation other than 0 or 180 takes this branch, and 270 negates both
                    // deltas relative to 90. Here handles 0 and 3 change X and handles 1 and 2
                    // change Y, the reverse of the other branch. mirror is not read here.
                    if ((rotation != 0) && (rotation != 180)) {
                        int ndx = dx;
                        int ndy = dy;

                        if (rotation == 270) {
                            ndx = -ndx;
                            ndy = -ndy;
                        }

                        switch (i) {
                        case 0: {
                            oldX += -ndx;
                            a.setChanged(true);
                            break;
                        }
                        case 1: {
                            oldY += -ndy;
                            a.setChanged(true);
                            break;
                        }
                        case 2: {
                            oldY += ndy;
                            a.setChanged(true);
                            break;
                        }
                        case 3: {
                            oldX += ndx;
                            a.setChanged(true);
                            break;
                        }
                        case 999:
                            oldX += dx;
                            oldY += dy;
                            mapPointToGraphics(a, g2d);
                            shape = a.getShape();
                            int[] xPoints = shape.xs();
                            int[] yPoints = shape.ys();
                            // The ratio is taken against the second shape point. A shape with
                            // fewer than two points throws into the outer catch. A zero coordinate
                            // there gives Infinity or NaN, not an exception.
                            sx = (double) oldX / (double) xPoints[1];
                            sy = (double) oldY / (double) yPoints[1];
                            resize(a, sx, sy, g2d, imageCache, dx, dy);
                            break;
                        }
                        // This branch has no image-bounds test; only the minimum size and the 999
                        // exclusion gate the commit. The new oldX/oldY go to setOrigin while the
                        // previous origin goes to setAnchor.
                        if ((oldX >= Config.minSize) && (oldY >= Config.minSize) && i != 999) {
                            a.setOrigin(oldX, oldY);
                            a.setAnchor(oldOrigin.x, oldOrigin.y);
                            a.setPolygon(null);
                        }
                    } else {
                        // Rotation 180 negates both deltas, then the mirror bits flip dx and dy.
                        // In this branch handles 0 and 3 change Y and handles 1 and 2 change X.
                        int ndx = dx;
                        int ndy = dy;
                        if (rotation == 180) {
                            ndx = -ndx;
                            ndy = -ndy;
                        }
                        if ((mirror & 1) > 0) {
                            ndx = -ndx;
                        }
                        if ((mirror & 2) > 0) {
                            ndy = -ndy;
                        }
                        switch (i) {
                        case 0: {
                            oldY += (long) -ndy;
                            a.setChanged(true);
                            break;
                        }
                        case 1: {
                            oldX += (long) ndx;
                            a.setChanged(true);
                            break;
                        }
                        case 2: {
                            oldX += (long) -ndx;
                            a.setChanged(true);
                            break;
                        }
                        case 3: {
                            oldY += (long) ndy;
                            a.setChanged(true);
                            break;
                        }
                        case 999:
                            oldX += dx;
                            oldY += dy;
                            mapPointToGraphics(a, g2d);
                            shape = a.getShape();
                            int[] xPoints = shape.xs();
                            int[] yPoints = shape.ys();
                            sx = (double) oldX / (double) xPoints[1];
                            sy = (double) oldY / (double) yPoints[1];
                            resize(a, sx, sy, g2d, imageCache, dx, dy);
                            break;
                        }
                        if ((oldX >= Config.minSize) && (oldY >= Config.minSize) && i != 999) {
                            boolean limits = true;
                            // The change is committed only if origin plus and minus oldX/oldY lies
                            // strictly inside the image. With origin.x 50 and oldX 20 on a
                            // 100-wide page, 30 > 0 and 70 < 100, so it passes. oldX 50 fails
                            // because 0 is not above 0.
                            if ((oldOrigin.x - oldX) <= 0) {
                                limits = false;
                            }
                            if ((oldOrigin.y - oldY) <= 0) {
                                limits = false;
                            }
                            if ((oldOrigin.x + oldX) >= imageCache.width) {
                                limits = false;
                            }
                            if ((oldOrigin.y + oldY) >= imageCache.height) {
                                limits = false;
                            }
                            if (limits) {
                                a.setOrigin(oldX, oldY);
                                a.setAnchor(oldOrigin.x, oldOrigin.y);
                                a.setPolygon(null);
                            }
                        }
                    }
                    break;
                case 3:
                case 6:
                    if (i == 999) {
                        PolygonExt p = a.getPolygon();
                        mapPointToGraphics(a, g2d);
                        rec = a.getShape().getBounds();
                        Rectangle r = p.getBounds();
                        sx = (double) Math.abs((r.width / 2) + dx) / (double) (rec.width / 2);
                        sy = (double) Math.abs((r.height / 2) + dy) / (double) (rec.height / 2);
                        resize(a, sx, sy, g2d, imageCache, dx, dy);
                    } else {
                        PolygonExt p = a.getPolygon();
                        j = p.count();
                        src = p.xs();
                        int[] dest = p.ys();
                        a.setPolygon(null);
                        // The vertex index wraps. With 4 points, i = 4 selects vertex 0 and i = -1
                        // selects vertex 3.
                        if (oi >= j) {
                            oi = 0;
                        }
                        if (oi < 0) {
                            oi = j - 1;
                        }
                        src[oi] += dx;
                        dest[oi] += dy;
                        a.setChanged(true);
                        shape = new PolygonExt(src, dest, j);
                        a.setPolygon((Polygon) shape);
                        a.setPolygon(null);
                    }
                    // j is still 0 on the 999 path. So the current stroke width is re-applied only
                    // after a vertex drag on a three-point freeform shape.
                    if (a.isFreeform()) {
                        if (j == 3) {
                            a.setStrokeWidth(a.getStrokeWidth());
                        }
                    }
                    break;
                case 4:
                case 5:
                    oldOrigin = a.getOrigin();
                    endp = a.getEndPoint();
                    switch (i) {
                    // Handle 0 moves the start point and handle 1 the end point. Handles 2 and 999
                    // both scale the whole line.
                    case 0: {
                        a.setPolygon(null);
                        oldOrigin.x += dx;
                        oldOrigin.y += dy;
                        a.setChanged(true);
                        break;
                    }
                    case 1: {
                        a.setPolygon(null);
                        endp.x += dx;
                        endp.y += dy;
                        a.setChanged(true);
                        break;
                    }
                    case 2:
                    case 999:
                        mapPointToGraphics(a, g2d);
                        shape = a.getShape();
                        int[] xPoints = shape.xs();
                        int[] yPoints = shape.ys();
                        sx = 1.0D;
                        sy = 1.0D;
                        // If this throws, the factors keep 1.0 or whatever was computed first, and
                        // the resize still runs.
                        try {
                            // Equal shape points on an axis keep that factor at 1.0 instead of
                            // dividing by zero. Example: an x span of 0 to 100 drawn from 0 to 100
                            // with dx 10 gives (10 + 50) / 50 = 1.2.
                            if (xPoints[1] != xPoints[0]) {
                                sx = (dx + Math.abs(endp.x - oldOrigin.x) / 2.0D)
                                        / (Math.abs(xPoints[1] - xPoints[0]) / 2.0D);
                            }
                            if (yPoints[1] != yPoints[0]) {
                                sy = (dy + Math.abs(endp.y - oldOrigin.y) / 2.0D)
                                        / (Math.abs(yPoints[1] - yPoints[0]) / 2.0D);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        resize(a, sx, sy, g2d, imageCache, dx, dy);
                        break;
                    }
                    // A span of at least Config.minSize on either axis is enough, so a purely
                    // horizontal or vertical line can be committed. Handle 2 and 999 were already
                    // applied through resizeAnnotation.
                    if ((Math.abs(endp.x - oldOrigin.x) >= Config.minSize
                            || Math.abs(endp.y - oldOrigin.y) >= Config.minSize)
                            && i != 999 && i != 2) {
                        a.setAnchor(oldOrigin.x, oldOrigin.y);
                        a.setEndPoint(endp.x, endp.y);
                        a.setPolygon(null);
                    }
                    // Runs for every handle, including scaling, so the scale always follows the
                    // radius divided by the current zoom.
                    if (a.isScalable()) {
                        a.setScale(a.getRadius() / imageCache.getZoom());
                    }
                    break;
                case 7:
                    // Without a renderer this type is left unchanged apart from updateBounds.
                    if (renderer != null) {
                        renderer.transform(a, i, dx, dy, rotation, mirror, imageCache.width, imageCache.height);
                    }
                    break;
                case 9:
                    // A blended stamp with a renderer is handled entirely by the renderer. It
                    // skips the clamp and setRect below.
                    if ((renderer != null) && a.isBlended()) {
                        renderer.transform(a, i, dx, dy, rotation, mirror, imageCache.width, imageCache.height);
                        break;
                    }
                    boundsr = a.getRectangle();
                    Dimension d = a.getDimension();
                    int rotationa = a.getRotation();
                    int pr = a.getPageRotation();
                    // rr combines getPageIndex() with the annotation's own rotation. When rr is 90
                    // or 270, the branches below route dx into height and dy into width, since the
                    // stamp's axes are then crossed with the screen's.
                    int rr = AppUtil.normalizeAngle(pr + rotationa);
                    long oldW = boundsr.width;
                    long oldH = boundsr.height;
                    switch (i) {
                    case 0: {
                        if (rotationa == 180) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.y += dy;
                                boundsr.height += dy;
                                boundsr.width += dx;
                                boundsr.x += dx;
                            } else {
                                boundsr.x += dx;
                                boundsr.height += dx;
                                boundsr.width += dy;
                                boundsr.y += dy;
                            }
                        } else {
                            if (rotationa == 90) {
                                if ((rr == 90) || (rr == 270)) {
                                    boundsr.y += dy;
                                    boundsr.width -= dy;
                                    boundsr.height += dx;
                                    boundsr.x += dx;
                                } else {
                                    boundsr.y += dy;
                                    boundsr.height -= dy;
                                    boundsr.x += dx;
                                    boundsr.width += dx;
                                }
                            } else if (rotationa == 270) {
                                if ((rr != 90) && (rr != 270)) {
                                    boundsr.width -= dx;
                                    boundsr.height += dy;
                                    boundsr.x += dx;
                                    boundsr.y += dy;
                                } else {
                                    boundsr.width += dy;
                                    boundsr.y += dy;
                                    boundsr.x += dx;
                                    boundsr.height -= dx;
                                }
                            } else {
                                boundsr.x += dx;
                                boundsr.y += dy;
                                if ((rr == 90) || (rr == 270)) {
                                    boundsr.width -= dy;
                                    boundsr.height -= dx;
                                } else {
                                    boundsr.width -= dx;
                                    boundsr.height -= dy;
                                }
                            }
                        }
                        // Only the dimension that did not change is recomputed from d. For d of
                        // 200 x 100, a new width of 80 forces height 40. If the width is
                        // unchanged, the width follows the new height instead.
                        if (a.isFixedAspect()) {
                            if (oldW != boundsr.width) {
                                boundsr.height = (int) ((double) boundsr.width * (double) d.height / (double) d.width);
                            } else {
                                boundsr.width = (int) ((double) boundsr.height * (double) d.width / (double) d.height);
                            }
                        }
                        if ((boundsr.width < mw) || (boundsr.height < mw)) {
                            // This break leaves only the switch on i, so the clamp below still
                            // runs. The size test before setRect still keeps an undersized
                            // rectangle from being committed, but setChanged and the resize are
                            // skipped. The same holds for the matching breaks in the other handle
                            // cases and in the 999 case.
                            break;
                        }
                        a.setChanged(true);
                        // With noStampRescale set, handle drags change the rectangle but skip
                        // resizeAnnotation. Whole-stamp scaling at 999 always resizes.
                        if (!DocumentSettings.getBooleanSetting(DocumentFlags.noStampRescale, documentKey)) {
                            resize(a, 1.0D, 1.0D, g2d, imageCache, 0, 0);
                        }
                        break;
                    }
                    case 1: {
                        if (rotationa == 180) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.y += dy;
                                boundsr.height += dy;
                                boundsr.width -= dx;
                            } else {
                                boundsr.y += dy;
                                boundsr.width += dy;
                                boundsr.height -= dx;
                            }
                        } else if (rotationa == 90) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.x += dx;
                                boundsr.height += dy;
                                boundsr.width += dx;
                            } else {
                                boundsr.width += dy;
                                boundsr.height += dx;
                                boundsr.x += dx;
                            }
                        } else if (rotationa == 270) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.x += dx;
                                boundsr.width -= dx;
                                boundsr.height -= dy;
                            } else {
                                boundsr.width -= dy;
                                boundsr.x += dx;
                                boundsr.height -= dx;
                            }
                        } else {
                            if ((rr == 90) || (rr == 270)) {
                                boundsr.width -= dy;
                                boundsr.y += dy;
                                boundsr.height += dx;
                            } else {
                                boundsr.width += dx;
                                boundsr.y += dy;
                                boundsr.height -= dy;
                            }
                        }
                        if (a.isFixedAspect()) {
                            if (oldW != boundsr.width) {
                                boundsr.height = (int) ((double) boundsr.width * (double) d.height / (double) d.width);
                            } else {
                                boundsr.width = (int) ((double) boundsr.height * (double) d.width / (double) d.height);
                            }
                        }
                        if ((boundsr.width < mw) || (boundsr.height < mw)) {
                            break;
                        }
                        a.setChanged(true);
                        if (!DocumentSettings.getBooleanSetting(DocumentFlags.noStampRescale, documentKey)) {
                            resize(a, 1.0D, 1.0D, g2d, imageCache, 0, 0);
                        }
                        break;
                    }
                    case 2: {
                        if (rotationa == 180) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.width -= dx;
                                boundsr.height -= dy;
                            } else {
                                boundsr.height -= dx;
                                boundsr.width -= dy;
                            }
                        } else if (rotationa == 90) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.width -= dx;
                                boundsr.height += dy;
                            } else {
                                boundsr.width += dy;
                                boundsr.height -= dx;
                            }
                        } else if (rotationa == 270) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.width += dx;
                                boundsr.height -= dy;
                            } else {
                                boundsr.width -= dy;
                                boundsr.height += dx;
                            }
                        } else {
                            if ((rr == 90) || (rr == 270)) {
                                boundsr.width += dy;
                                boundsr.height += dx;
                            } else {
                                boundsr.width += dx;
                                boundsr.height += dy;
                            }
                        }
                        if (a.isFixedAspect()) {
                            if (oldW != boundsr.width) {
                                boundsr.height = (int) ((double) boundsr.width * (double) d.height / (double) d.width);
                            } else {
                                boundsr.width = (int) ((double) boundsr.height * (double) d.width / (double) d.height);
                            }
                        }
                        if ((boundsr.width < mw) || (boundsr.height < mw)) {
                            break;
                        }
                        a.setChanged(true);
                        if (!DocumentSettings.getBooleanSetting(DocumentFlags.noStampRescale, documentKey)) {
                            resize(a, 1.0D, 1.0D, g2d, imageCache, 0, 0);
                        }
                        break;
                    }
                    case 3: {
                        if (rotationa == 180) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.height -= dy;
                                boundsr.width += dx;
                                boundsr.x += dx;
                            } else {
                                boundsr.x += dx;
                                boundsr.height += dx;
                                boundsr.width -= dy;
                            }
                        } else if (rotationa == 90) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.width -= dx;
                                boundsr.height -= dy;
                                boundsr.y += dy;
                            } else {
                                boundsr.height -= dx;
                                boundsr.width -= dy;
                                boundsr.y += dy;
                            }
                        } else if (rotationa == 270) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.width += dx;
                                boundsr.height += dy;
                                boundsr.y += dy;
                            } else {
                                boundsr.height += dx;
                                boundsr.width += dy;
                                boundsr.y += dy;
                            }
                        } else {
                            if ((rr == 90) || (rr == 270)) {
                                boundsr.x += dx;
                                boundsr.width += dy;
                                boundsr.height -= dx;
                            } else {
                                boundsr.x += dx;
                                boundsr.width -= dx;
                                boundsr.height += dy;
                            }
                        }
                        if (a.isFixedAspect()) {
                            if (oldW != boundsr.width) {
                                boundsr.height = (int) ((double) boundsr.width * (double) d.height / (double) d.width);
                            } else {
                                boundsr.width = (int) ((double) boundsr.height * (double) d.width / (double) d.height);
                            }
                        }
                        if ((boundsr.width < mw) || (boundsr.height < mw)) {
                            break;
                        }
                        a.setChanged(true);
                        if (!DocumentSettings.getBooleanSetting(DocumentFlags.noStampRescale, documentKey)) {
                            resize(a, 1.0D, 1.0D, g2d, imageCache, 0, 0);
                        }
                        break;
                    }
                    case 999: {
                        // With plainStampScaling unset, which edges move depends on both rotationa
                        // and rr. Rotation values other than 0, 90, 180 or 270 leave boundsr
                        // unchanged in this branch. With the setting on, only the size grows,
                        // swapped when rr is 90 or 270.
                        if (!DocumentSettings.getBooleanSetting(DocumentFlags.plainStampScaling, documentKey)) {
                            if (rr == 0) {
                                boundsr.width += dx;
                                boundsr.height += dy;
                            } else {
                                switch (rotationa) {
                                case 0:
                                    switch (rr) {
                                    case 90: {
                                        boundsr.y -= dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 180: {
                                        boundsr.x -= dx;
                                        boundsr.y -= dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 270: {
                                        boundsr.x -= dx;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    }
                                    break;
                                case 90:
                                    switch (rr) {
                                    case 90: {
                                        boundsr.x += dx;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 180: {
                                        boundsr.x += dx;
                                        boundsr.y -= dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 270: {
                                        boundsr.y -= dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    }
                                    break;
                                case 180:
                                    switch (rr) {
                                    case 90: {
                                        boundsr.y += dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 180: {
                                        boundsr.x += dx;
                                        boundsr.y += dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 270: {
                                        boundsr.x += dx;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    }
                                    break;
                                case 270:
                                    switch (rr) {
                                    case 90: {
                                        boundsr.x -= dx;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 180: {
                                        boundsr.x -= dx;
                                        boundsr.y += dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 270: {
                                        boundsr.y += dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    }
                                    break;
                                }
                            }
                        } else if ((rr == 90) || (rr == 270)) {
                            boundsr.width += dy;
                            boundsr.height += dx;
                        } else {
                            boundsr.width += dx;
                            boundsr.height += dy;
                        }
                        // Whole-stamp scaling always keeps the previous proportions, whatever
                        // isFixedAspect says: 100 x 50 widened by 20 becomes 120 x 60.
                        if (oldW != boundsr.width) {
                            boundsr.height = (int) ((double) boundsr.width * (double) oldH / (double) oldW);
                        } else {
                            boundsr.width = (int) ((double) boundsr.height * (double) oldW / (double) oldH);
                        }
                        if ((boundsr.width < mw) || (boundsr.height < mw)) {
                            break;
                        }
                        a.setChanged(true);
                        resize(a, 1.0D, 1.0D, g2d, imageCache, 0, 0);
                        break;
                    }
                    }
                    // Unlike the rectangle case, a negative x or y is zeroed without shortening
                    // the size, so the far edge shifts. x -4, width 30 becomes x 0, width 30
                    // before the right-edge trim.
                    boundsr.x = boundsr.x < 0 ? 0 : boundsr.x;
                    boundsr.y = boundsr.y < 0 ? 0 : boundsr.y;
                    boundsr.width = (boundsr.x + boundsr.width) > imageCache.width ? imageCache.width - boundsr.x : boundsr.width;
                    boundsr.height = (boundsr.y + boundsr.height) > imageCache.height ? imageCache.height - boundsr.y : boundsr.height;
                    // A stamp that is not floating never gets setRect here, even after an
                    // otherwise valid drag.
                    if ((boundsr.width < mw) || (boundsr.height < mw) || !a.isFloating()) {
                        break;
                    }
                    a.setRectangle(boundsr.x, boundsr.y, boundsr.width, boundsr.height);
                    a.setPolygon(null);
                    break;
                }
                // Skipped when anything above throws, for example an index error from a shape with
                // too few points. The outer catch swallows the error, so the caller sees no
                // failure.
                a.updateBounds();
            } catch (Exception ex) {
                // ignore
            }
            // Runs for every non-null annotation, whether the switch finished or threw, and
            // whether or not any geometry was committed.
            removeAnnotation(a);
        }
    }
    private boolean ownerCheck = false;
    private static int retryLimit = 3;
    private int dragStartX = 0;
    private int anchorY = 0;
    private int gridCount = 0;
    private int deltaX = 0;
    /** item count */
    private int itemCount = 0;
    private boolean painting = false;
    private boolean active2 = false;
    private double savedZoomLevel = 0;
    private LongRectangle hoverArea = null;
    private int alignIndex = 0;
    private int clickY = 0;
    private boolean embedded = false;
    private int hotspotX = 0;
    private int endRow = 0;
    private LongPoint referencePoint;

	/**
	 * Routes action events from the confirm, cancel, previous and next buttons. Text fields also
	 * post here and match none of them. Exceptions are discarded without a message.
	 */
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
							getAnnotation(AnnotationEditor.this).getViewState());
					dismissAction(AnnotationEditor.this);
				}
			} catch (Exception ex) {
			}
		}
	}

    public final Annotation findAnnotationAt(Annotation annotation, PageImage pageImage,
                                       int x, int y, AnnotationList annotationList, double zoomLevel,
                                       LongRectangle target, LongRectangle viewport, Graphics graphics,
                                       int rotation, int height, boolean includeOverlays, boolean includeOthers, int page,
                                       boolean stampsOnly, boolean dispatchSelection, boolean compareText,
                                       DocumentPanel documentPanel) {

        if (annotationList == null) {
            return null;
        }
        try {
            // A point inside buttonArea returns the given annotation without any hit test,
            // provided one was passed.
            if (buttonArea != null && buttonArea.contains(x, y) && annotation != null) {
                return annotation;
            }
            int maxOrder;
            int minOrder;
            // The drawer cache is keyed by order as a string and is filled only when it is null.
            // clickX and clickY keep the highest and lowest order seen, so later calls reuse that
            // range. clearSelection, or any exception below, drops the cache so the next call
            // rebuilds it.
            if (drawer == null) {
                drawer = new ItemList("selectItems");

                annotationList.bind(documentPanel);
                maxOrder = 0;
                // minOrder starts at the list size and maxOrder at 0, so when nothing matches, the
                // walk below runs at most once. Visible annotations on the page widen the range
                // even when isAcceptable rejects them.
                minOrder = annotationList.size();

                try {
                	ElementIterator elementIterator = annotationList.keys();

                    while (elementIterator.hasNext()) {
                        Annotation annotation2 = (Annotation)annotationList.get(elementIterator.next());
                        if (annotation2.getPage(page) == page && annotation2.isVisible()) {
                            if (stampsOnly) {
                                if (annotation2.getType() == 8) {
                                    if (isAcceptable(annotation2)) {
                                        drawer.put(annotation2.getOrder() + "", annotation2);
                                    }
                                    maxOrder = Math.max(maxOrder, annotation2.getOrder());
                                    minOrder = Math.min(minOrder, annotation2.getOrder());
                                }
                            }
                            else {
                            	if (isAcceptable(annotation2)) {
                                    drawer.put(annotation2.getOrder() + "", annotation2);
                                }
                                maxOrder = Math.max(maxOrder, annotation2.getOrder());
                                minOrder = Math.min(minOrder, annotation2.getOrder());
                            }
                        }
                    }
                }
                catch (Exception e) {
                    jiLogManager.handleException(documentKey, e);
                }

                clickX = maxOrder;
                clickY = minOrder;
            }
            else {
                maxOrder = clickX;
                minOrder = clickY;
            }

            Annotation annotation3 = null;
            Object o = null;

            // padding added around each annotation's hit area
            int newX = 6;
            int newY = newX / 2;
            if (drawer != null) {
                // The page is raised to at least 1 only here, after the cache was built with the
                // page as passed.
                page = Math.max(page, 1);
                this.activeShape = pageImage;
                this.zoomFactor = zoomLevel;
                this.dialogFrame = new LongRectangle(target);
                this.bottomPanel = viewport;
                this.imageRotation = rotation;
                this.viewHeight = height;
                // walk the annotations from the highest order down
                for (int i = maxOrder, k = minOrder - 1;
                     containsPoint(i, k); --i) {
                    Annotation annotation4 = null;
                    try {
                        annotation4 = (Annotation) drawer.get(i + "");
                    }
                    catch (Exception e1) {
                    }
                    if (annotation4 == null || annotation4.getPage(page) != page) {
                        continue;
                    }
                    boolean include = true;
                    // When both includeOverlays and includeOthers are false, no annotation can be
                    // returned.
                    if (!includeOverlays && annotation4.isOverlay()) {
                        include = false;
                    }
                    if (!includeOthers && !annotation4.isOverlay()) {
                        include = false;
                    }
                    // In an editable, shaded panel only fixed annotations can be hit.
                    if (documentPanel.canEditAnnotations() &&
                        documentPanel.isShaded() && !annotation4.isFixed()) {
                        include = false;
                    }
                    if (!include) {
                        continue;
                    }

                    // isRotated is passed as includeDisplayBounds, so only rotated annotations
                    // have their display bounds merged into the hit area.
                    LongRectangle rect = computeAnnotationBounds(annotation4, graphics,annotation4.isRotated(), true, pageImage);
                    if (rect == null) {
                        continue;
                    }
                    // Bounds at least 6 wide that are not rotated grow by 1 on each side; narrower
                    // or rotated ones grow by newY, which is 3, on each side. With the step below,
                    // a rectangle at x 10, width 20 ends at x 8, width 23.
                    if (rect.width >= newX && !annotation4.isRotated()) {
                        rect.x -= 1;
                        rect.width += 2;
                    }
                    else {
                        rect.x -= newY;
                        rect.width += newX;
                    }

                    if (rect.height >= newX && !annotation4.isRotated()) {
                        rect.y -= 1;
                        rect.height += 2;
                    }
                    else {
                        rect.y -= newY;
                        rect.height += newX;
                    }
                    if (annotation4.isRotated()) {
                        rect.width += this.alignIndex;
                        rect.height += this.alignIndex;
                    }
                    // Moves the left and top edges out by one more pixel and leaves the right and
                    // bottom edges where they were.
                    rect.x -= 1;
                    rect.y -= 1;
                    rect.width += 1;
                    rect.height += 1;

                    // At 180 degrees only width and height grow, so the extra 4 pixels fall on the
                    // right and bottom edges.
                    if (rotation == 180) {
                        rect.width += 4;
                        rect.height += 4;
                    }

                    // Without compareText, the first hit decides the result and stops the walk.
                    // With compareText, the first hit is kept and later hits matter only when
                    // anchored; an anchored hit settles the result by its text match. A first hit
                    // that find cannot resolve returns null at once.
                    if (rect.contains(x, y)) {
                        if (dispatchSelection) {
                            // Fires for every hit when dispatchSelection is set, before the
                            // overlap test and regardless of its result.
                            annotationImage.dispatchEvent(new Event(this.annotationImage, 51, annotation4.getKey(documentPanel)));

                            boolean overlaps = false;
                            try {
                                LongRectangle rect2;
                              
                                ElementIterator elementIterator = annotationList.keys();
                                // An overlap is any annotation from another group whose order is
                                // not lower and whose bounds intersect. Annotations of the same
                                // group, including this one, never count.
                                long groupId = annotation4.getGroupId();
                                LongRectangle rect3 = annotation4.getBounds();
                                int order = annotation4.getOrder();

                                while (elementIterator.hasNext()) {
                                    Annotation annotation5 = (Annotation) annotationList.get(elementIterator.next());
                                    if (
                                        /* do not compare annotations of the same group */
                                        annotation5.getGroupId() != groupId &&
                                        order <= annotation5.getOrder()) {
                                        rect2 = annotation5.getBounds();
                                        if (rect2 == null) {
                                            continue;
                                        }

                                        LongRectangle rect4 = rect2.intersect(rect3);
                                        // Only negative sizes reject a pair, so an intersection of
                                        // zero width or height still counts as an overlap.
                                        if (rect4 == null ||
                                            rect4.width < 0 ||
                                            rect4.height < 0) {
                                            continue;
                                        }

                                        overlaps = true;
                                        break;
                                    }
                                }
                            }
                            catch (Exception e2) {
                                e2.printStackTrace();
                                // A failure while scanning is treated as an overlap, so the change
                                // notice is still sent when the other conditions hold.
                                overlaps = true;
                            }
                            // The change notice goes out only for a selectable annotation that
                            // overlaps another, and only when the panel has no document state.
                            if (annotationList.canSelect(annotation4, false, (AnnotationHost) documentPanel) &&
                                !documentPanel.hasDocumentState() && overlaps) {
                                annotationImage.notifyAnnotationChanged(annotation4);
                            }
                        }

                        Annotation selected = annotationList.find(annotation4);
                        if (!compareText) {
                            Annotation annotation5 = annotationList.find(annotation4);
                            if (annotation5 != null) {
                                if (annotation5.matchesText(currentUser, ownerCheck)) {
                                    annotation3 = annotation5;
                                }
                                else {
                                    annotation3 = null;
                                }
                            }
                            else {
                                annotation3 = null;
                            }
                            break;
                        }
                        else {

                            if (annotation3 == null) {
                                annotation3 = selected;
                            }
                            if (annotation3 == null) {
                                return (null);
                            }
                            else if (selected.isAnchored()) {
                                if (selected.matchesText(currentUser, ownerCheck)) {
                                    annotation3 = selected;
                                }
                                else {
                                    annotation3 = null;
                                }
                                break;
                            }
                        }
                    }

                }
            }
            return ( (annotation3 == null) ? null : annotation3);
        }
        catch (Exception e) {
            // Clearing the cache on failure makes the next call rebuild it from the list.
            this.clearSelection();
            jiLogManager.handleException(documentKey, e);
        }
        return (null);
    }

    /**
     * True while i is above j; serves as the loop bound with j one below the lowest order.
     */
    private boolean containsPoint(int i, int j) {
        return (i > j);
    }

    /**
     * Dropping drawer forces findAnnotationAt to rebuild the order cache and its range on the next
     * call.
     */
    public final void clearSelection() {
        try {
            if (drawer != null) {
                drawer.clear();
                drawer = null;
            }
        }
        catch (Exception e) {
        }
    }

    public final LongRectangle getAnnotationBounds(Annotation annotation, Graphics graphics, PageImage pageImage) {

        return computeAnnotationBounds(annotation, graphics, false, true, pageImage);
    }

    private final LongPoint mapPointForAnnotation(LongPoint point, Annotation annotation, PageImage pageImage) {
        return mapPoint(point.x, point.y, annotation, pageImage);
    }

    /**
     * Snapshots rotation, anchorY and gridCount into the fields mapPoint uses while painting; the
     * argument is copied into hoverArea.
     */
    public final void saveState(LongRectangle LongRectangle) {
        this.savedZoomLevel = this.rotation;
        this.columnCount = this.anchorY;
        this.deltaX = this.gridCount;
        this.hoverArea = new LongRectangle(LongRectangle);
    }

    /**
     * Restores the snapshot and zeroes it, which switches mapPoint back to the live fields.
     * Without a prior saveState it sets rotation, anchorY and gridCount to 0.
     */
    public final void refresh() {
        this.rotation = this.savedZoomLevel;
        this.anchorY = this.columnCount;
        this.gridCount = this.deltaX;

        this.savedZoomLevel = 0;
        this.columnCount = 0;
        this.deltaX = 0;
        this.hoverArea = null;

    }

    public final void setHotspot(int hotspotX2, int endRow2) {
        this.hotspotX = hotspotX2;
        this.endRow = endRow2;

    }

    public final void setEmbedded(boolean embedded) {
        this.embedded = embedded;

    }

    /**
     * Read by applyClipOffset; no piece sets them, so the plain clip origin applies.
     */
    private LongPoint renderOrigin = null;
    private boolean useRenderOrigin = false;
    private boolean useViewOffset = false;

	// offsets a point by the origin of the current rendering target
	private final LongPoint applyClipOffset(long x, long y, Graphics graphics) {
		long offsetX;
		long offsetY;
		// Null or non-RenderContext graphics use anchorX3 and anchorY2 instead of the clip origin.
		if (graphics != null && graphics instanceof RenderContext) {
			Rectangle clipBounds = graphics.getClipBounds();
			offsetX = clipBounds.x;
			offsetY = clipBounds.y;
			if (canEdit) {
				// In this mode the offset is the negated closeArea origin, cut to int.
				offsetX = (int) -closeArea.x;
				offsetY = (int) -closeArea.y;
			} else if (useRenderOrigin) {
				if (Platform.isActive() && !embedded) {
					if (offsetX >= 0L) {
						offsetX = -1L;
					}
					if (offsetY >= 0L) {
						offsetY = -1L;
					}
					if (useViewOffset) {
						offsetX = annotationImage.getViewOffsetX();
						offsetY = annotationImage.getViewOffsetY();
					}
				} else if (embedded) {
					if (useViewOffset) {
						if (renderOrigin != null) {
							offsetX = (int) renderOrigin.x;
							offsetY = (int) renderOrigin.y + annotationImage.getViewOffsetY();
						} else {
							if (offsetX >= 0L) {
								offsetX = -1L;
							}
							if (offsetY >= 0L) {
								offsetY = -1L;
							}
						}
					} else {
						if (offsetX >= 0L) {
							offsetX = -1L;
						}
						if (offsetY >= 0L) {
							offsetY = -1L;
						}
					}
				} else {
					offsetX = (int) renderOrigin.x;
					offsetY = (int) renderOrigin.y;
					if (useViewOffset && annotationImage.hasViewOffset()) {
						offsetX = annotationImage.getViewOffsetX();
						offsetY = annotationImage.getViewOffsetY();
					}
				}
			} else {
				// A non-negative offset is forced to -1, so with a clip origin of (0, 0) the point
				// (10, 10) comes out at (9, 9).
				if (offsetX >= 0L) {
					offsetX = -1L;
				}
				if (offsetY >= 0L) {
					offsetY = -1L;
				}
			}
		} else {
			offsetX = anchorX3;
			offsetY = anchorY2;
		}
		// autoAdjust adds 2 to both offsets after every branch, turning (9, 9) in the example
		// above into (11, 11).
		if (autoAdjust) {
			offsetX += 2L;
			offsetY += 2L;
		}
		return new LongPoint(x + offsetX, y + offsetY);
	}

	protected final LongRectangle rotatedBoundsInContext(LongRectangle LongRectangle, GraphicsContext graphicsContext,
			Annotation annotation) {
		Graphics graphics = graphicsContext.getBaseGraphics();
		return rotatedBounds(LongRectangle, graphics, annotation);
	}

	protected final LongPoint mapPointToContext(LongPoint point, GraphicsContext graphicsContext) {
		Graphics graphics = graphicsContext.getBaseGraphics();
		return applyClipOffset(point.x, point.y, graphics);
	}

	protected final LongPoint mapPointToGraphics(LongPoint point, Graphics graphics) {

		return applyClipOffset(point.x, point.y, graphics);
	}

	private final LongRectangle computeBoundsInContext(Annotation annotation, GraphicsContext graphicsContext,
			boolean includeDisplayBounds, boolean useContentBounds, PageImage pageImage) {
		Object bounds = null;

		// content bounds are only used when they are not empty
		if (((annotation.getType() == 9)
				|| (annotation.getType() == 7)
				|| (annotation.getType() == 5))) {
			// Type 5 uses content bounds only when useContentBounds is set; types 9 and 7 always
			// try them.
			if ((annotation.getType() == 5)) {
				if (useContentBounds) {
					bounds = annotation.getContentBounds();
					if ((bounds != null) && ((((LongRectangle) bounds).width <= 0)
							|| (((LongRectangle) bounds).height <= 0))) {
						bounds = null;
					}
				}
			} else {
				bounds = annotation.getContentBounds();
				if ((bounds != null) && ((((LongRectangle) bounds).width <= 0)
						|| (((LongRectangle) bounds).height <= 0))) {
					bounds = null;
				}
			}
		}

		// The fallback maps the annotation bounds onto the view, rotates them and keeps width and
		// height at least 1, so a zero-size annotation still has a 1 by 1 hit area.
		if (bounds == null) {
			Graphics localGraphics = graphicsContext.getGraphics();
			bounds = rotatedBounds(mapRect(annotation.getBounds(), annotation, pageImage),
					localGraphics, annotation);
			((LongRectangle) bounds).width = Math.max(((LongRectangle) bounds).width, 1);
			((LongRectangle) bounds).height = Math.max(((LongRectangle) bounds).height, 1);

		}
		// grow the bounds to include the display bounds
		if ((includeDisplayBounds) && (annotation.getType() != 9)
				&& (annotation.getType() != 7)) {
			// Types 9 and 7 never reach this merge, and a null display bound leaves the bounds
			// unchanged.
			LongRectangle displayBounds;
			if (((displayBounds = annotation.getDisplayBounds()) != null) && (bounds != null)) {
				// Coordinates are narrowed to int for the union. Bounds (10, 10, 5, 5) with
				// display bounds (8, 12, 4, 10) become (8, 10, 7, 12).
				int i = Math.min((int) displayBounds.x, (int) ((LongRectangle) bounds).x);
				int j = Math.min((int) displayBounds.y, (int) ((LongRectangle) bounds).y);
				int k = Math.max((int) (displayBounds.x + displayBounds.width),
						(int) (((LongRectangle) bounds).x + ((LongRectangle) bounds).width));
				int m = Math.max((int) (displayBounds.y + displayBounds.height),
						(int) (((LongRectangle) bounds).y + ((LongRectangle) bounds).height));

				((LongRectangle) bounds).x = i;
				((LongRectangle) bounds).y = j;
				((LongRectangle) bounds).width = (k - i);
				((LongRectangle) bounds).height = (m - j);
			}
		}
		return ((LongRectangle) bounds);
	}

	private final LongRectangle computeAnnotationBounds(Annotation annotation, Graphics graphics,
			boolean includeDisplayBounds, boolean useContentBounds, PageImage pageImage) {
		return computeBoundsInContext(annotation,
				new GraphicsContext(graphics, this.annotationImage, this.flagSet.get(),
						this.annotationImage.getDocument().getBooleanSetting(DocumentFlags.renderOption)),
				includeDisplayBounds, useContentBounds, pageImage);
	}

	/**
	 * Returns 1 unless autoAdjust is set. Only one axis decides: the width ratio applies when base
	 * width times the multiplier differs from the image width, otherwise the height ratio. A base
	 * of 100 by 50 with multiplier 2 on an image 400 wide gives 2.0.
	 */
	private final double getScaleFactor(Annotation annotation, PageImage pageImage, DocumentPanel document) {
		double d = 1;

		if (document.hasFlag(DocumentFlags.pageDepthScaling)) {
			Dimension dimension = null;

			if (this.autoAdjust) {
				if (annotation != null) {
					dimension = annotation.getBaseSize();
				}

				// The multiplier is the image depth, or 1 without an image. When the document is
				// render ready and isMultiPage, it becomes getPageCount4, raised to the current
				// page's depth if that is larger.
				int i = (pageImage == null) ? 1 : pageImage.getDepth();
				if (document.isRenderReady()) {
					int i2 = i;
					if (document.isMultiPage()) {
						i = document.getPageCount();
						DocumentView document2 = document.getDocument();
						if (document2 != null) {
							PageImage page = document2.getCurrentPage();
							if (page != null) {
								i2 = page.getDepth();
							}
						}
						if (i2 > i) {
							i = i2;
						}
					}
				}

				if (dimension != null && pageImage != null) {
					long j = dimension.width * i;
					long k = dimension.height * i;

					if (j != pageImage.getWidth()) {
						d = d * pageImage.getWidth() / j;
					}

					else if (k != pageImage.getHeight()) {
						d = d * pageImage.getHeight() / k;
					}

				}
			}

		}

		else if (this.autoAdjust) {

			Dimension dimension = null;
			// Without pageDepthScaling, getPageCount4 is the multiplier.
			int i = document.getPageCount();

			if (annotation != null) {
				dimension = annotation.getBaseSize();
			}
			if (dimension != null && pageImage != null) {
				long j = dimension.width * i;
				long k = dimension.height * i;

				if (j != pageImage.getWidth()) {
					d = d * pageImage.getWidth() / j;
				} else

				if (k != pageImage.getHeight()) {
					d = d * pageImage.getHeight() / k;
				}

			}
		}

		return (d);
	}

	/**
	 * Works like getScaleFactor but compares the page size directly with no multiplier; flag and
	 * document are not read.
	 */
	private final double getFitScale(Annotation annotation, PageImage pageImage, boolean flag, DocumentPanel document) {
		double d = 1;

		if (this.autoAdjust) {
			Dimension dimension = null;

			if (annotation != null) {
				dimension = annotation.getPageSize();
			}
			if (dimension != null && pageImage != null) {
				if (dimension.width != pageImage.getWidth()) {
					d = d * pageImage.getWidth() / dimension.width;
				} else if (dimension.height != pageImage.getHeight()) {
					d = d * pageImage.getHeight() / dimension.height;
				}

			}
		}

		return (d);
	}

	private final LongPoint mapPoint(long x, long y, Annotation annotation, PageImage pageImage) {
		long PrimitiveX = x;
		long PrimitiveY = y;

		long longPrimitiveX = 0;
		long longPrimitiveY = 0;

		// With autoAdjust, each axis is scaled on its own from page size to image size using long
		// division. A page 1000 wide shown 500 wide maps x 333 to 166.
		if (this.autoAdjust) {
			Dimension dimension = null;

			if (annotation != null) {
				dimension = annotation.getPageSize();
			}
			if (dimension != null && pageImage != null) {
				if (dimension.width != pageImage.getWidth()) {
					PrimitiveX = ((PrimitiveX * pageImage.getWidth()) / dimension.width);
				}
				if (dimension.height != pageImage.getHeight()) {
					PrimitiveY = ((PrimitiveY * pageImage.getHeight()) / dimension.height);
				}
			}
		}

		long swap;
		// When savedZoomLevel is nonzero and painting is set, the copies taken by saveState
		// replace anchorY, gridCount and rotation as extents and multiplier.
		if (this.savedZoomLevel != 0 && this.painting) {
			// mirror by the flip flags, then rotate within the page extent
			if ((this.dragStartX & 1) > 0) {
				PrimitiveX = (this.columnCount - PrimitiveX);
			}

			if ((this.dragStartX & 2) > 0) {
				PrimitiveY = (this.deltaX - PrimitiveY);
			}
			switch (this.anchorX) {
			case 90: {
				swap = PrimitiveX;

				PrimitiveX = (this.deltaX - PrimitiveY);
				PrimitiveY = swap;

				break;
			}
			case 270: {
				swap = PrimitiveY;

				PrimitiveY = (this.columnCount - PrimitiveX);
				PrimitiveX = swap;

				break;
			}
			case 180: {
				PrimitiveX = (this.columnCount - PrimitiveX);

				PrimitiveY = (this.deltaX - PrimitiveY);

				break;
			}
			}
			longPrimitiveX = (long) (PrimitiveX * this.savedZoomLevel);
			longPrimitiveY = (long) (PrimitiveY * this.savedZoomLevel);

		} else {
			// mirror by the flip flags, then rotate within the page extent
			if ((this.dragStartX & 1) > 0) {
				PrimitiveX = (this.anchorY - PrimitiveX);
			}
			if ((this.dragStartX & 2) > 0) {
				PrimitiveY = (this.gridCount - PrimitiveY);
			}
			// anchorX values other than 90, 180 and 270 leave the point unrotated. At 90 with
			// gridCount 800, the point (100, 50) becomes (750, 100), and a rotation of 0.5 below
			// gives (375, 50).
			switch (this.anchorX) {
			case 90: {
				swap = PrimitiveX;

				PrimitiveX = (this.gridCount - PrimitiveY);
				PrimitiveY = swap;

				break;
			}
			case 270: {
				swap = PrimitiveY;

				PrimitiveY = (this.anchorY - PrimitiveX);
				PrimitiveX = swap;

				break;
			}
			case 180: {
				PrimitiveX = (this.anchorY - PrimitiveX);

				PrimitiveY = (this.gridCount - PrimitiveY);

				break;
			}
			}
			// The product is truncated toward zero by the cast to long.
			longPrimitiveX = (long) (PrimitiveX * this.rotation);
			longPrimitiveY = (long) (PrimitiveY * this.rotation);
		}
		return (new LongPoint(longPrimitiveX, longPrimitiveY));
	}

	/**
	 * Converts coordinates in the specified polygon to view coordinates.
	 */
	private final PolygonExt mapPolygon(PolygonExt polygon, Annotation annotation, PageImage pageImage) throws Exception {
		// A null polygon yields an empty one; points are mapped in order.
		PolygonExt polygon2 = new PolygonExt();

		if (polygon != null) {
			int cntX = polygon.count();
			int i = 0;

			for (i = 0; i < cntX; i++) {
				polygon2.addPoint(
						mapPointForAnnotation(polygon.getPoint(i), annotation, pageImage));
			}
		}

		return (polygon2);
	}

	private final LongRectangle mapRect(LongRectangle LongRectangle, Annotation annotation, PageImage pageImage) {

		// All four corners are mapped because mirroring or rotation can send any corner to the top
		// left. The result is the bounding box of the mapped quadrilateral.
		LongPoint point = mapPoint(LongRectangle.x, LongRectangle.y, annotation, pageImage);
		LongPoint point2 = mapPoint(LongRectangle.x + LongRectangle.width, LongRectangle.y, annotation, pageImage);
		LongPoint point3 = mapPoint(LongRectangle.x + LongRectangle.width, LongRectangle.y + LongRectangle.height,
				annotation, pageImage);
		LongPoint point4 = mapPoint(LongRectangle.x, LongRectangle.y + LongRectangle.height, annotation, pageImage);

		PolygonExt PolygonExt = new PolygonExt();

		PolygonExt.addPoint(point);
		PolygonExt.addPoint(point2);
		PolygonExt.addPoint(point3);
		PolygonExt.addPoint(point4);

		return (new LongRectangle(PolygonExt.getBounds()));

	}

    // Maps three corners of the rectangle through applyClipOffset, shifting them by the
    // combination of view rotation and annotation rotation/orientation, and rebuilds the bounds.
    protected final LongRectangle rotatedBounds(LongRectangle r, Graphics g, Annotation a) {
        LongRectangle rot = new LongRectangle();

        LongPoint p1 = null;
        LongPoint p2 = null;
        LongPoint p3 = null;

        // noRotation chooses between the branches below and the plain mapping at the end. Any
        // branch that clears it must assign all three points, because p1, p2 and p3 are read
        // unconditionally once the plain mapping is skipped. The viewHeight tests only match 0 to
        // 3, and inner branches without an else assign nothing for other values. Under imageRotation 0
        // and 90, an annotation rotation other than 90, 180 or 270 leaves noRotation true and
        // takes the plain mapping.
        boolean noRotation = true;
        // Rotated placement needs all three: the ROTATE_FLAG on documentKey, annotation type 7 and
        // a nonzero rotation. If any is missing, the plain three-corner mapping at the end is
        // used.
        if (DocumentFlags.getBoolOptionValue(documentKey, DocumentFlags.ROTATE_FLAG) && (a.getType() == 7) && (a.getRotation() != 0)) {
            // Exact matches on 0, 90, 180 and 270 with no default. Any other imageRotation leaves
            // noRotation true.
            switch (imageRotation) {
                case 0:
                    if (a.getRotation() == 90) {
                        switch (a.getOrientation()) {
                            case 0:
                            case 2:
                                // Orientations 0 and 2 keep the same size but move the span
                                // sideways by one width. With x = 100 and width 20, viewHeight 0
                                // or 2 gives p1.x 80 and p2.x 100, while 1 or 3 gives 120 and 140.
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y + r.height, g);
                                }
                                break;

                            // Covers every orientation except 0 and 2. Both viewHeight groups
                            // produce the unshifted corners.
                            default:
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                }
                                break;
                        }

                        noRotation = false;
                    } else if (a.getRotation() == 180) {
                        switch (a.getOrientation()) {
                            case 0:
                                // Each viewHeight picks one diagonal neighbour of r. For r = (100,
                                // 50, 20, 10), p1's input is (80,40) for 0, (120,40) for 1,
                                // (80,60) for 2 and (120,60) for 3.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height + r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y + r.height + r.height, g);
                                }
                                break;

                            case 1:
                                // x stays put. viewHeight 0 and 1 move the span up by one height,
                                // and 2 and 3 move it down by one height.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height + r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height + r.height, g);
                                }
                                break;

                            case 2:
                            case 3:
                                // Same corners as the plain mapping, but noRotation is still
                                // cleared below.
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;
                        }

                        noRotation = false;
                    } else if (a.getRotation() == 270) {
                        switch (a.getOrientation()) {
                            case 0:
                                // Orientations 0 and 1 are identical here. viewHeight 2 or 3 moves
                                // the span down by one height, and 0 or 1 moves it up.
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    // r.height * 2L equals the r.height + r.height used elsewhere.
                                    // The 2L literal keeps the product in long arithmetic.
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height * 2L, g);
                                } else if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                }
                                break;

                            case 1:
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height * 2L, g);
                                } else if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                }
                                break;

                            case 2:
                            case 3:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                // p3 steps upward to y - height. The height taken from p2 to p3 is
                                // still r.height because of the abs below.
                                p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                break;
                        }

                        noRotation = false;
                    }
                    break;

                case 90:
                    if (a.getRotation() == 90) {
                        switch (a.getOrientation()) {
                            case 0:
                            case 2:
                                // p2 and p3 sit one width to the left of p1, so rot.x stays at
                                // p1's x rather than the smaller one. viewHeight 0 or 2 moves the
                                // span up by one height, and 1 or 3 moves it down.
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y + r.height + r.height, g);
                                }
                                break;

                            case 1:
                            case 3:
                                // Both viewHeight groups give the same points.
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                }
                                break;
                        }

                        noRotation = false;
                    } else if (a.getRotation() == 180) {
                        switch (a.getOrientation()) {
                            case 0:
                                // The diagonal neighbours are arranged differently from imageRotation
                                // 0: viewHeight 0 is up-right, 1 down-right, 2 up-left and 3
                                // down-left. For r = (100, 50, 20, 10), p1's input is (120,40),
                                // (120,60), (80,40) and (80,60) respectively.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y + r.height + r.height, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height + r.height, g);
                                }
                                break;

                            case 1:
                                // p1 keeps r.y. In viewHeight 1 and 2, p3 goes up to y - height
                                // instead of down, so the abs in the height is what keeps it
                                // positive.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y - r.height, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                }
                                break;

                            case 2:
                            case 3:
                                // Only the direction of p3 changes with viewHeight, and the height
                                // is the same in every case.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                }
                                break;
                        }

                        noRotation = false;
                    } else if (a.getRotation() == 270) {
                        // Cleared before the switch. An orientation outside 0 to 3 reaches none of
                        // the cases and leaves the points unassigned.
                        noRotation = false;

                        switch (a.getOrientation()) {
                            case 0:
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                } else {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                }
                                break;

                            case 1:
                                // Same points as orientation 0, selected with explicit viewHeight
                                // tests instead of an else.
                                if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                } else if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                }
                                break;

                            case 2:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;

                            case 3:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;
                        }
                    }

                    break;

                case 180:

                    // No noRotation assignment inside these branches, because it is cleared for
                    // all of imageRotation 180 after the if chain.
                    if (a.getRotation() == 90) {
                        switch (a.getOrientation()) {
                            case 0:
                            case 2:
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    // p1 is one width right of p2 for viewHeight 0 or 2, and one
                                    // width left of p2 for 1 or 3. The width is r.width either
                                    // way.
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                }
                                break;

                            case 1:
                            case 3:
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                }
                                break;
                        }
                    } else if (a.getRotation() == 270) {
                        switch (a.getOrientation()) {
                            case 0:
                                // p1.y is y + height but p2.y is y. rot.y comes from p1 while the
                                // height is measured only between p2 and p3.
                                if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                }
                                break;

                            case 1:
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    // p3 lies two heights above r.y. From p2 at y - height, the
                                    // distance is one height.
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height * 2L, g);
                                } else if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                }
                                break;

                            case 2:
                            case 3:
                                // The two viewHeight groups give identical points.
                                if ((viewHeight == 0) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                }
                                break;
                        }
                    } else if (a.getRotation() == 0) {
                        p1 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                        p2 = applyClipOffset(r.x, r.y + r.height, g);
                        p3 = applyClipOffset(r.x, r.y, g);
                    } else if (a.getRotation() == 180) {
                        switch (a.getOrientation()) {
                            case 0:
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                }
                                break;

                            case 1:
                                // These are two separate ifs, not else-if. The viewHeight groups
                                // do not overlap, so at most one of them assigns.
                                if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                }
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                }
                                break;

                            case 2:
                                // Orientations 2 and 3 both fall back to the unshifted corners.
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;

                            case 3:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;
                        }
                    }

                    // This runs for every rotation value that reaches imageRotation 180, including
                    // ones none of the branches above handle. Any such value therefore needs its
                    // own assignment of the points.
                    noRotation = false;

                    break;

                case 270:
                    // Cleared before testing a.getRotation(), so under imageRotation 270 every
                    // annotation rotation skips the plain mapping. Each one needs a branch that
                    // sets the points.
                    noRotation = false;

                    if (a.getRotation() == 270) {
                        switch (a.getOrientation()) {
                            case 0:
                                // viewHeight 0 or 1 anchors p1 one width left of r.x. 2 or 3
                                // anchors it one width right, with p2 at x + 2 * width.
                                if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                } else if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y - r.height, g);
                                }
                                break;

                            case 1:
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    // r.width * 2L equals the r.width + r.width used in
                                    // orientation 0.
                                    p2 = applyClipOffset(r.x + r.width * 2L, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width * 2L, r.y - r.height, g);
                                } else if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                }
                                break;

                            case 2:
                            case 3:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;
                        }
                    } else if (a.getRotation() == 180) {
                        switch (a.getOrientation()) {
                            case 0:
                                // As under imageRotation 0, each viewHeight picks a diagonal
                                // neighbour, but the vertical direction is swapped. For r = (100,
                                // 50, 20, 10), p1's input is (80,60), (80,40), (120,60) and
                                // (120,40) for viewHeight 0 to 3.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y + r.height + r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                }
                                break;

                            case 1:
                                if (viewHeight == 0) {
                                    // p1 and p2 share r.y and only p3 moves. For viewHeight 0 it
                                    // goes down by one height, and for the others it goes up.
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                }
                                break;

                            case 2:
                                // Unlike orientation 3, p2 always steps right here. Only
                                // viewHeight 0 keeps p3 below r.y.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                }
                                break;

                            case 3:
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if (viewHeight == 2) {
                                    // For viewHeight 2 and 3, p2 and p3 step left of r.x. rot.x
                                    // then stays at p1's x, the right end of the span.
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                }
                                break;
                        }
                    } else if (a.getRotation() == 0) {
                        p1 = applyClipOffset(r.x, r.y + r.height, g);
                        p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                        p3 = applyClipOffset(r.x, r.y, g);
                    } else if (a.getRotation() == 90) {
                        switch (a.getOrientation()) {
                            case 0:
                            case 2:
                                // p3 reuses r.x rather than x + width, which has no effect because
                                // p3.x is never read. The height from p2 to p3 is one r.height in
                                // both groups.
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    // Moves the span up by one height. p3 sits at y - 2 * height,
                                    // so the height from p2 is still r.height.
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height - r.height, g);
                                }
                                break;

                            case 1:
                            case 3:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;
                        }
                    }

                    break;
            }
        }

        // Unrotated corners: top-left, top-right and bottom-right of r, in r's own coordinates
        // before applyClipOffset.
        if (noRotation) {
            p1 = applyClipOffset(r.x, r.y, g);
            p2 = applyClipOffset(r.x + r.width, r.y, g);
            p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
        }

        // The origin comes from p1 alone, not from the smallest of the mapped coordinates. So the
        // corner each branch passes as p1 decides where the result is anchored, even when p2 lies
        // on the negative side of it. p3.x is never read.
        rot.x = p1.x;
        rot.y = p1.y;
        // Width is measured from p1 to p2 and height from p2 to p3. abs keeps both nonnegative
        // when a branch steps backwards, such as p2 at x - width. For r = (100, 50, 20, 10) on the
        // plain path, the inputs to applyClipOffset are (100,50), (120,50) and (120,60), whose
        // differences are 20 and 10.
        rot.width = Math.abs(p2.x - p1.x);
        rot.height = Math.abs(p3.y - p2.y);

        return rot;
    }
	
	private String strDebug = null;
	
	private static int HANDLE_SIZE = 10;
	private int pageHeight = 0;

	private boolean canUndo = false;

	private boolean dirty3 = false;

	private final PolygonExt transformPath(PolygonExt polygon, GraphicsContext context)
	{
		return transformPoints(polygon, context.getGraphics());
	}

	private final PolygonExt transformPoints(PolygonExt polygon, Graphics graphics)
	{
		LongPoint point = null;
		PolygonExt result = new PolygonExt();
		// A null polygon yields an empty result, never null.
		if (polygon != null)
		{
			int index = 0;
			int count = polygon.count();

			for (index = 0; index < count;)
			{
				point = mapPointToGraphics(polygon.getPoint(index), graphics);
				result.addPoint(point);
				++index;
			}
		}
		return result;
	}

	public final long scaleLength(long length, Annotation annotation, PageImage pageImage)
	{
		// Lengths are multiplied by the stored rotation value. Example: 4 times 1.5 gives 6. With
		// auto adjust, an original width of 1000 against an image width of 2000 then gives 12.
		// Multiplying before dividing keeps integer precision.
		long scaled = (long)((double) length * rotation);
		Dimension originalSize = null;
		if (autoAdjust)
		{
			if (annotation != null)
			{
				originalSize = annotation.getOriginalSize();
			}

			if (originalSize != null && pageImage != null)
			{
				// Width is compared first. Height is only used when the widths are equal.
				if (originalSize.width != pageImage.getWidth())
				{
					scaled = scaled * pageImage.getWidth() / originalSize.width;
				}
				else if (originalSize.height != pageImage.getHeight())
				{
					scaled = scaled * pageImage.getHeight() / originalSize.height;
				}
			}
		}
		return scaled;
	}

	public final void drawIfVisible(Component component, ActivationListener listener, Annotation annotation, double newRotation, int newAnchorX, int newDragStartX, int newPage, PageImage pageImage, DocumentPanel documentPanel) throws Exception
	{
		// refreshState runs first on every call, so the stored view state is updated even when the
		// annotation alone asks for a refresh.
		if (refreshState(newRotation, newAnchorX, newDragStartX, newPage, pageImage) || annotation.needsRefresh())
		{
			drawAnnotation(component, listener, annotation, pageImage, documentPanel);
		}
	}

	protected final void drawAnnotation(Component component, ActivationListener activationListener, Annotation annotation, PageImage pageImage, DocumentPanel documentpanel) throws Exception
	{
		if (annotation != null)
		{
			// Coordinates are only rescaled for adjustable annotations whose page matches the
			// stored page.
			if (annotation.isAdjustable() && annotation.getPage(anchorX2) == anchorX2)
			{
				annotation.prepare(documentpanel, activationListener, pageImage, this.strDebug, documentpanel);
				switch (annotation.getType())
				{
					case 1:
						annotation.setScaledLineWidth(scaleLength(annotation.getRawLineWidth(), annotation, pageImage));
						break;
					case 2:
						annotation.setStart(mapPointForAnnotation(annotation.getStartPoint(), annotation, pageImage));
						annotation.setSecondPoint(mapPointForAnnotation(annotation.getSecondPoint(), annotation, pageImage));
						annotation.setThirdPoint(mapPointForAnnotation(annotation.getThirdPoint(), annotation, pageImage));
						break;
					case 3:
					case 6:
						annotation.setScaledSize(scaleLength(annotation.getRawSize(), annotation, pageImage));
						break;
					case 4:
					case 5:
						annotation.setStart(mapPointForAnnotation(annotation.getStartPoint(), annotation, pageImage));
						annotation.setEnd(mapPointForAnnotation(annotation.getEndPoint(), annotation, pageImage));
						break;
					case 7:
					case 9:
						annotation.setStart(mapPointForAnnotation(annotation.getStartPoint(), annotation, pageImage));
						if (annotation.hasBox())
						{
							long boxWidth = 0;
							long boxHeight = 0;
							if (annotation.isCompactBox())
							{
								// Compact boxes are kept at least 1 unit on each side, other boxes
								// at least 20.
								boxWidth = Math.max(annotation.getBoxWidth(), 1L);
								boxHeight = Math.max(annotation.getBoxHeight(), 1L);
							}
							else
							{
								boxWidth = Math.max(annotation.getBoxWidth(), 20L);
								boxHeight = Math.max(annotation.getBoxHeight(), 20L);
							}
							LongPoint start = annotation.getStartPoint();
							LongRectangle box = new LongRectangle(start.x, start.y, boxWidth, boxHeight);
							annotation.setBox(new LongRectangle(mapRect(box, annotation, pageImage)));
						}
						break;
					default:
						break;
				}
			}

			if (annotation.getType() == 9 && !annotation.isComplete())
			{
				if (annotation.getType() == 9)
				{
					annotation.setScaledBounds(getScaleFactor(annotation, pageImage, documentpanel));
				}
			}
			else
			{
				annotation.setScaledBounds(computeScaledBounds(annotation, pageImage, documentpanel.getRenderContext(), documentpanel));
			}
		}
	}

	public final void setOrigin(long x, long y)
	{
		anchorX3 = x;
		anchorY2 = y;
	}

	public final void drawAll(Component component, ActivationListener listener, AnnotationList annotations, double newRotation, int newAnchorX, int newDragStartX, int newPage, PageImage pageImage, DocumentPanel documentPanel)
	{
		try
		{
			if (annotations != null && pageImage != null && refreshState(newRotation, newAnchorX, newDragStartX, newPage, pageImage))
			{
				if (annotations.size() > 0)
				{
					ElementIterator iterator = annotations.keys();
					Annotation annotation = null;

					// An exception from one annotation ends the loop, so the rest of the list is
					// not drawn. It is only printed.
					while (iterator.hasMoreElements())
					{
						annotation = (Annotation) annotations.get(iterator.nextElement());
						drawAnnotation(component, listener, annotation, pageImage, documentPanel);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final boolean refreshState(double newRotation, int newAnchorX, int newDragStartX, int newPage, PageImage pageImage)
	{
		boolean checked = false;
		boolean updated = false;
		try
		{
			if (pageImage != null)
			{
				int height = 0;
				int width = 0;
				// At or above fit zoom the height is at least the view height. Below it the width
				// is at least the view width.
				if (pageImage.getZoom() >= pageImage.getFitZoom())
				{
					height = Math.max(pageImage.viewHeight, pageImage.getHeight());
					width = pageImage.getWidth();
				}
				else
				{
					height = pageImage.getHeight();
					width = Math.max(pageImage.viewWidth, pageImage.getWidth());
				}
				// A change in any view value, or in the effective width or height, replaces the
				// whole stored state. The page is stored as at least 1.
				if (rotation != newRotation || anchorX != newAnchorX || dragStartX != newDragStartX || anchorX2 != newPage || anchorY != width || pageHeight != height)
				{
					rotation = newRotation;
					anchorX = newAnchorX;
					dragStartX = newDragStartX;
					anchorX2 = Math.max(newPage, 1);
					anchorY = width;
					pageHeight = height;
					updated = true;
				}
			}
		}
		catch (Exception ex)
		{
		}
		return true;
	}

	public final static Color colorFor(Annotation annotation, boolean selected, DocumentPanel documentPanel, int lighten, boolean invert)
	{
		return adjustColor(annotation.getFillColor(), selected || annotation.isSolidColor(), lighten, invert);
	}

	static final public Color baseColorFor(Annotation annotation, boolean selected, DocumentPanel documentPanel, int lighten, boolean invert)
	{
		// When selected, the panel's selected colour replaces the line colour.
		Color color = annotation.getLineColor();
		if (selected)
		{
			color = documentPanel.getColor(DocumentFlags.SELECTED_COLOR);
		}
		return adjustColor(color, selected || annotation.isSolidColor(), lighten, invert);
	}

	/**
	 * Returns null for a null colour. Lightening is skipped when the shade is kept, which happens
	 * for selected or solid annotations. Inversion is applied after lightening.
	 */
	private static final Color adjustColor(Color color, boolean keepShade, int lightenPercent, boolean invert)
	{
		Color result = color;
		if (color != null)
		{
			if (lightenPercent != 0 && !keepShade && result != null)
			{
				// Example: 20 percent gives an offset of 51, so a red of 230 is clamped to 255.
				int offset = lightenPercent * 255 / 100;
				result = new Color(Math.min(result.getRed() + offset, 255), Math.min(result.getGreen() + offset, 255), Math.min(result.getBlue() + offset, 255));
			}
			if (invert)
			{
				result = new Color(255 - result.getRed(), 255 - result.getGreen(), 255 - result.getBlue());
			}
		}

		return result;
	}

	public final void setOpacity(double value)
	{
		scale = value;
	}

	public final void resetRenderer()
	{
		if (renderer != null)
		{
			renderer.reset();
		}
	}

	private final void drawShape(PageImage pageImage, GraphicsContext context, Annotation annotation, DocumentPanel documentPanel, ActivationListener listener, boolean highlight) throws Exception
	{
		if (checkBounds(annotation.getBounds(), annotation, context, pageImage))
		{
			if (!autoAdjust)
			{
				annotation.setDrawn(true);
			}
			if (annotation.isSelected())
			{
				annotation.resetSelection();
			}
			LongRectangle drawnBounds = null;
			PolygonExt corners = buildCorners(context, annotation);
			drawnBounds = new LongRectangle();
			PolygonExt polygon = null;
			int lineWidth = getLineWidth(annotation, pageImage);
			if (annotation.excludesOthers() && documentPanel.isMapMode())
			{
				// In map mode, an annotation that excludes others collects the corner polygons of
				// every other excludable annotation on its page that is neither selected nor
				// hidden. With the filter present and enabled, only active ones are collected.
				Vector exclusions = new Vector();
				AnnotationList pageAnnotations = documentPanel.getAnnotations(annotation.getPage(-1));
				ElementIterator iterator = pageAnnotations.keys();
				Annotation other = null;
				boolean activeOnly = false;
				if (documentPanel.isFiltered() && documentPanel.isFilterEnabled())
				{
					activeOnly = true;
				}

				while (iterator.hasMoreElements())
				{
					other = (Annotation) pageAnnotations.get(iterator.nextElement());
					boolean include = false;
					if (other.isExcludable() && !other.isSelected() && !other.isHidden())
					{
						if (activeOnly)
						{
							include = other.isActive();
						}
						else
						{
							include = true;
						}

						if (include)
						{
							other.setScaledLineWidth(scaleLength(other.getRawLineWidth(), annotation, pageImage));
							polygon = buildCorners(context, other);
							exclusions.add(polygon);
						}
					}
				}

				if (exclusions.size() > 0)
				{
					PolygonExt[] exclusionArray = new PolygonExt[exclusions.size()];
					for (int index = 0; index < exclusionArray.length; ++index)
					{
						exclusionArray[index] = (PolygonExt) exclusions.get(index);
					}

					// Exclusions are only set on the context when at least one polygon was
					// collected.
					context.setExclusions(exclusionArray);
				}
			}

			boolean outlined = false;
			if (annotation.isExcludable() && documentPanel.isMapMode())
			{
				// Because && binds tighter than ||, the filter test only outlines inactive
				// annotations. Selected, hidden or locked ones are outlined regardless of the
				// filter.
				if (annotation.isSelected() || annotation.isHidden() || annotation.isLocked() || documentPanel.isFiltered() && !annotation.isActive())
				{
					outlined = true;
				}
			}
			else
			{
				outlined = annotation.isOutlined();
			}


			polygon = drawAnnotation(context, corners, annotation, annotation.isFilled(), outlined, documentPanel, lineWidth, false, drawnBounds, null, 0, highlight, highlight);
			// The context is flushed before selection bounds are computed from the rendered
			// polygon.
			context.flush();

			if (annotation.isSelected())
			{
				LongRectangle selectionBounds = drawShape(context, annotation, polygon, documentPanel, documentPanel, AnnotationLayout.create(1, annotation, pageImage, rotation, autoAdjust), listener);
				if (selectionBounds != null)
				{
					annotation.setSelectionBounds(selectionBounds.x, selectionBounds.y, selectionBounds.width, selectionBounds.height);
				}
			}
			// drawnBounds starts empty and is handed to renderPolygon before being stored here.
			annotation.setDrawnBounds(drawnBounds);
		}
		else
		{
			// An annotation out of bounds is only marked as not drawn when dirty3 is set and auto
			// adjust is off.
			if (dirty3 && !autoAdjust)
			{
				annotation.setDrawn(false);
			}
		}
	}

	private PolygonExt buildCorners(GraphicsContext context, Annotation annotation)
	{
		LongRectangle rect = rotatedBoundsInContext(annotation.getRectangle(), context, annotation);
		LongPoint topLeft = new LongPoint(rect.x, rect.y);
		LongPoint topRight = new LongPoint(rect.x + rect.width, rect.y);
		LongPoint bottomRight = new LongPoint(rect.x + rect.width, rect.y + rect.height);
		LongPoint bottomLeft = new LongPoint(rect.x, rect.y + rect.height);
		PolygonExt polygon = new PolygonExt();

		// The corner order starts at the corner that is top left after rotation
		switch (AppUtil.normalizeAngle(imageRotation + annotation.getRotation()))
		{
			case 90:
				polygon.addPoint(topRight);
				polygon.addPoint(bottomRight);
				polygon.addPoint(bottomLeft);
				polygon.addPoint(topLeft);
				break;
			case 180:
				polygon.addPoint(bottomRight);
				polygon.addPoint(bottomLeft);
				polygon.addPoint(topLeft);
				polygon.addPoint(topRight);
				break;
			case 270:
				polygon.addPoint(bottomLeft);
				polygon.addPoint(topLeft);
				polygon.addPoint(topRight);
				polygon.addPoint(bottomRight);
				break;
			case 0:
			default:
				polygon.addPoint(topLeft);
				polygon.addPoint(topRight);
				polygon.addPoint(bottomRight);
				polygon.addPoint(bottomLeft);
		}
		return polygon;
	}

	private final void drawArrow(PageImage pageImage, GraphicsContext context, Annotation annotation, DocumentPanel documentPanel, ActivationListener listener, boolean highlight) throws Exception
	{
		LongPoint start = annotation.getStartPoint();
		LongPoint end = annotation.getEndPoint();
		LongPoint displayStart = mapPointToContext(annotation.getDisplayStart(), context);
		LongPoint displayEnd = mapPointToContext(annotation.getDisplayEnd(), context);
		boolean visible = true;
		if (start.x == end.x && start.y == end.y)
		{
			visible = false;
		}
		LongRectangle previousBounds = annotation.getPreviousBounds();
		if (visible && previousBounds != null)
		{
			visible = checkBounds(previousBounds, annotation, context, pageImage);
		}
		if (visible)
		{
			if (!autoAdjust)
			{
				annotation.setDrawn(true);
			}
			annotation.resetDisplayArea();
			if (annotation.isSelected())
			{
				annotation.resetSelection();
			}
			Object object = null;
			PolygonExt line = new PolygonExt();
			line.addPoint(displayStart);
			line.addPoint(displayEnd);
			PolygonExt outline = line.copy();
			PolygonExt endHead = null;
			PolygonExt startHead = null;
			PolygonExt hitPath = null;
			// A plain single-headed arrow of a type other than 5 has no heads, and its hit path is
			// just the line.
			if (annotation.getType() != 5 && !annotation.isDoubleHeaded())
			{
				hitPath = line.copy();
			}
			else
			{
				hitPath = new PolygonExt();
				hitPath.addPoint(displayStart);
				endHead = new PolygonExt();
				// Both deltas zero cannot reach here, because an arrow whose start equals its end
				// is not visible. With dx zero the double division gives an infinite slope, so
				// atan returns plus or minus PI/2 and no exception is thrown.
				int dx = (int)(end.x - start.x);
				int dy = (int)(end.y - start.y);
				// Direction of the line, brought into the range 0..2*PI
				double angle = 4.71238898038469D - Math.atan((double) dy / dx);
				// Half a turn is added when dx is positive, or when dx is zero with a non-zero dy,
				// so that direction is told apart from the opposite one that has the same slope.
				if (dx > 0 && dy > 0)
				{
					angle = 3.141592653589793D + angle;
				}
				if (dx > 0 && dy < 0)
				{
					angle = 3.141592653589793D + angle;
				}
				if (dx == 0 && dy != 0)
				{
					angle = 3.141592653589793D + angle;
				}
				if (dy == 0 && dx > 0)
				{
					angle = 3.141592653589793D + angle;
				}
				if (angle > 6.283185307179586D)
				{
					angle -= 6.283185307179586D;
				}
				// Half the opening angle of the arrow head
				double headAngle = 0.4363323129985824D;
				int thickness = annotation.getLineThickness();
				// In an enlarged panel the thickness is doubled, then cut to 100/125 at zoom 100
				// or below. For example 5 becomes 10, then 8.
				if (documentPanel.isEnlarged())
				{
					thickness *= 2;
					if (pageImage.getZoom() <= 100.0D)
					{
						thickness = thickness * 100 / 125;
					}
				}
				// Example: thickness 3 and head scale 1 give 6, plus 15 when not auto-adjusting,
				// so the head is 21 long. With a pixel multiplier of 2 the added part is 30
				// instead.
				int headSize = thickness * 2 * annotation.getHeadScale();
				if (!autoAdjust)
				{
					if (pageImage.hasPixelMultiplier())
					{
						headSize += 15 * pageImage.getPixelMultiplier();
					}
					else
					{
						headSize += 15;
					}
				}
				int cosPlus = (int)((double) headSize * Math.cos(angle + headAngle));
				int sinPlus = (int)((double) headSize * Math.sin(angle + headAngle));
				int cosMinus = (int)((double) headSize * Math.cos(angle - headAngle));
				int sinMinus = (int)((double) headSize * Math.sin(angle - headAngle));
				LongPoint tip = new LongPoint(end.x, end.y);
				// The wings subtract sine from x and cosine from y, which matches the angle
				// measured above. The tail wings below add the same offsets to point the opposite
				// way.
				LongPoint wing1 = new LongPoint(end.x - sinPlus, end.y - cosPlus);
				LongPoint wing2 = new LongPoint(end.x - sinMinus, end.y - cosMinus);
				PolygonExt shaft = new PolygonExt();
				if (!annotation.isDoubleHeaded())
				{
					shaft.addPoint(start);
					// The shaft stops halfway into the arrow head
					shaft.addPoint((int)(end.x - headSize / 2 * Math.cos(1.5707963267948966D - angle)), (int)(end.y - headSize / 2 * Math.sin(1.5707963267948966D - angle)));
				}
				else
				{
					shaft.addPoint(start);
					shaft.addPoint(end);
				}

				line = transformPath(mapPolygon(shaft, annotation, pageImage), context);
				LongPoint mappedTip = mapPointToContext(mapPointForAnnotation(tip, annotation, pageImage), context);
				LongPoint mappedWing1 = mapPointToContext(mapPointForAnnotation(wing1, annotation, pageImage), context);
				LongPoint mappedWing2 = mapPointToContext(mapPointForAnnotation(wing2, annotation, pageImage), context);
				endHead.addPoint(mappedTip);
				endHead.addPoint(mappedWing1);
				endHead.addPoint(mappedWing2);
				outline.addPoint(mappedTip);
				outline.addPoint(mappedWing1);
				outline.addPoint(mappedWing2);
				hitPath.addPoint(mappedTip);
				Rectangle headBox = endHead.getBoundingBox();
				Rectangle outlineBox = outline.getBoundingBox();
				// The heads count as dominant when the end head's bounding area is at least that
				// of the whole outline, meaning the arrow is mostly head.
				if (headBox.width * headBox.height >= outlineBox.width * outlineBox.height)
				{
					annotation.setHeadsDominant(true);
				}
				else
				{
					annotation.setHeadsDominant(false);
				}

				if (annotation.isDoubleHeaded())
				{
					LongPoint tail = new LongPoint(start.x, start.y);
					LongPoint tailWing1 = new LongPoint(start.x + sinPlus, start.y + cosPlus);
					LongPoint tailWing2 = new LongPoint(start.x + sinMinus, start.y + cosMinus);
					LongPoint mappedTail = mapPointToContext(mapPointForAnnotation(tail, annotation, pageImage), context);
					LongPoint mappedTailWing1 = mapPointToContext(mapPointForAnnotation(tailWing1, annotation, pageImage), context);
					LongPoint mappedTailWing2 = mapPointToContext(mapPointForAnnotation(tailWing2, annotation, pageImage), context);
					startHead = new PolygonExt();
					startHead.addPoint(mappedTail);
					startHead.addPoint(mappedTailWing1);
					startHead.addPoint(mappedTailWing2);
					outline.addPoint(mappedTail);
					outline.addPoint(mappedTailWing1);
					outline.addPoint(mappedTailWing2);
					hitPath.addPoint(mappedTail);

					try
					{
						LongPoint shaftStart = shaft.getPoint(0);
						LongPoint shaftEnd = shaft.getPoint(1);
						long lengthX = shaftEnd.x - shaftStart.x;
						long lengthY = shaftEnd.y - shaftStart.y;
						// For a double-headed arrow the shaft runs from start to end, so this is
						// the full arrow length in annotation coordinates.
						annotation.setLength(Math.sqrt(lengthX * lengthX + lengthY * lengthY));
					}
					catch (Exception ex)
					{
					}
				}
			}

			PolygonExt allPoints = new PolygonExt(line);
			if (endHead != null)
			{
				for (int index = 0; index < endHead.count(); ++index)
				{
					allPoints.addPoint(endHead.getPoint(index));
				}
			}
			if (startHead != null)
			{
				for (int index = 0; index < startHead.count(); ++index)
				{
					allPoints.addPoint(startHead.getPoint(index));
				}
			}
			LongRectangle arrowBounds = new LongRectangle(allPoints.getBoundingBox());
			boolean inView = checkBounds(arrowBounds, annotation, context, pageImage);
			annotation.setDrawnBounds(arrowBounds);
			if (inView)
			{
				boolean drawLine = true;
				LongRectangle headBounds = null;
				LongRectangle displayArea = null;
				if (endHead != null)
				{
					if (headBounds == null)
					{
						headBounds = new LongRectangle();
					}
					if (annotation.isDoubleHeaded())
					{
						PolygonExt wing = new PolygonExt();
						wing.addPoint(endHead.getPoint(0));
						wing.addPoint(endHead.getPoint(1));
						drawAnnotation(context, wing, annotation, false, false, documentPanel, 1, false, headBounds, null, 0, highlight, highlight);
						PolygonExt otherWing = new PolygonExt();
						otherWing.addPoint(endHead.getPoint(0));
						otherWing.addPoint(endHead.getPoint(2));
						drawAnnotation(context, otherWing, annotation, false, false, documentPanel, 1, false, headBounds, null, 0, highlight, highlight);
					}
					else
					{
						drawAnnotation(context, endHead, annotation, true, true, documentPanel, 1, false, headBounds, null, 0, highlight, highlight);
						if (line.count() == 2)
						{
							// These arrays belong to line itself, so writing into them moves the
							// line's end points in place.
							int[] xpoints = line.xpoints;
							int[] ypoints = line.ypoints;
							int pointCount = line.npoints;
							LongPoint lineStart = line.getPoint(0);
							LongPoint lineEnd = line.getPoint(1);
							// If both ends lie inside the head, the shaft is hidden by it and is
							// not drawn at all.
							if (endHead.contains(lineStart.x, lineStart.y) && endHead.contains(lineEnd.x, lineEnd.y))
							{
								drawLine = false;
							}
							else
							{
								// Cut the line off where it enters the arrow head
								LongPoint crossing = intersectSegments(endHead.getPoint(1), endHead.getPoint(2), lineStart, lineEnd);
								// The end that lies inside the head is the one moved to the
								// crossing point with the head's base.
								if (endHead.contains(lineStart.x, lineStart.y))
								{
									xpoints[0] = (int) crossing.x;
									ypoints[0] = (int) crossing.y;
								}
								else
								{
									xpoints[1] = (int) crossing.x;
									ypoints[1] = (int) crossing.y;
								}
							}
						}
					}
					displayArea = annotation.getDisplayArea();
				}
				if (startHead != null)
				{
					if (headBounds == null)
					{
						headBounds = new LongRectangle();
					}
					if (annotation.isDoubleHeaded())
					{
						PolygonExt wing = new PolygonExt();
						wing.addPoint(startHead.getPoint(0));
						wing.addPoint(startHead.getPoint(1));
						drawAnnotation(context, wing, annotation, false, false, documentPanel, 1, false, headBounds, null, 0, highlight, highlight);
						PolygonExt otherWing = new PolygonExt();
						otherWing.addPoint(startHead.getPoint(0));
						otherWing.addPoint(startHead.getPoint(2));
						drawAnnotation(context, otherWing, annotation, false, false, documentPanel, 1, false, headBounds, null, 0, highlight, highlight);
					}
					displayArea = annotation.getDisplayArea();
				}
				LongRectangle lineBounds = new LongRectangle();
				if (drawLine)
				{
					drawAnnotation(context, line, annotation, false, true, documentPanel, getLineWidth(annotation, pageImage), false, lineBounds, null, 0, highlight, highlight && annotation.getStyle() != 4 && annotation.getStyle() != 5);
				}
				if (displayArea != null)
				{
					LongRectangle combined = annotation.getDisplayArea().union(displayArea);
					annotation.setDisplayArea(combined.x, combined.y, combined.width, combined.height);
				}
				if (headBounds != null)
				{
					// The head bounds and, when drawn, the line bounds are merged through their
					// corner points into one box. The casts to int truncate long coordinates.
					PolygonExt corners = new PolygonExt();
					corners.addPoint((int) headBounds.x, (int) headBounds.y);
					corners.addPoint((int)(headBounds.x + headBounds.width), (int)(headBounds.y + headBounds.height));
					if (drawLine)
					{
						corners.addPoint((int) lineBounds.x, (int) lineBounds.y);
						corners.addPoint((int)(lineBounds.x + lineBounds.width), (int)(lineBounds.y + lineBounds.height));
					}
					lineBounds = new LongRectangle(corners.getBounds());
				}

				annotation.setDrawnBounds(lineBounds);
				if (annotation.isSelected())
				{
					annotation.setDrawnBounds(lineBounds);
					boolean sloped = true;
					if (start.x == end.x || start.y == end.y)
					{
						sloped = false;
					}
					// Selection hit bounds are only computed for screen output, never while
					// printing.
					if (!context.isPrinting())
					{
						LongRectangle selectionBounds = paintAnnotation(context, annotation, hitPath, documentPanel, documentPanel, AnnotationLayout.create(1, annotation, pageImage, rotation, autoAdjust), allPoints, sloped, listener, false, false);
						if (selectionBounds != null)
						{
							annotation.setSelectionBounds(selectionBounds.x, selectionBounds.y, selectionBounds.width, selectionBounds.height);
						}
					}
				}
			}
		}
		else
		{
			if (dirty3 && !autoAdjust)
			{
				annotation.setDrawn(false);
			}
		}
	}
   private int viewRotation;

   private boolean hideInvisible = false;

   private final void paintAnnotation(
         PageImage imageCache,
         GraphicsContext g,
         Annotation annotation,
         DocumentPanel document,
         ActivationListener listener,
         boolean refreshing) throws Exception
   {
      int inset = 0;
      PolygonExt rPoly = transformPath( annotation.getPolygon(), g );
      LongRectangle annotationRectangle = new LongRectangle( rPoly.getBounds() );
      int curve = 0;

      // arrow annotations get an extra inset
      if ( annotation.getType() == 8 )
      {
         curve = inset = bufferSize;
      }

      // For stacks above one, this replaces the arrow padding in curve but leaves inset at
      // bufferSize.
      int maxOffsetCount = annotation.getStackCount();
      if ( maxOffsetCount > 1 )
         curve = maxOffsetCount * 5;

      // This pads the box before the visibility test. An arrow 100 px wide with bufferSize 4 gets
      // curve 4 and width 100 + 8 + 2 = 110. A stack of 3 sets curve to 15 regardless of type.
      annotationRectangle.x -= curve;
      annotationRectangle.y -= curve;
      annotationRectangle.width += 2 * curve + bufferSize / 2;
      annotationRectangle.height += 2 * curve + bufferSize / 2;
      // Inside the padded box the annotation is reactivated unless autoAdjust is on. Outside it,
      // the annotation is deactivated only when hideInvisible is set and autoAdjust is off.
      if ( checkBounds( annotationRectangle, annotation, g, imageCache ) )
      {
         // make it visible again if it's hidden
         if ( !autoAdjust )
            annotation.setActive( true );

         if ( annotation.needsLabel() )
            annotation.refreshLabel(); 

         LongRectangle rectangle = new LongRectangle();
         
         // draw path
         ///////////////////////////////
         boolean stacking = annotation.isRotated();
         int lineWidth = getLineWidth( annotation, imageCache );
         
         // Only type 10 is drawn as a non-regular shape.
         boolean regularShape = (annotation.getType() != 10);
         
         PolygonExt textShape = drawAnnotation( g, rPoly, annotation,
               stacking,
               annotation.isFilled(),
               document,
               lineWidth,
               false,
               rectangle,
               null,
               0,
               refreshing,
               regularShape);

         // when annotation is arc or circle
         ///////////////////////////////
         if ( annotation.isArc() && rPoly.count() == 3 )
         {
            LongPoint topPoint = rPoly.getPoint( 0 );
            LongPoint centrePoint = rPoly.getPoint( 1 );
            LongPoint bottomPoint = rPoly.getPoint( 2 );

            // minimal size of the arc path
            int minSize = 
                  Math.max( (int)Math.round( 2 * lineWidth + 25 * rotation ), 1 );
            
            double angleBegin = 0;
            double angleEnd = 0;
            // Any failure here leaves both angles at 0, and the circle below is still drawn with
            // them.
            try
            {
               // calculate begin and end angles
               angleBegin = angleBetween( topPoint, centrePoint, annotation );
               angleEnd = angleBetween( bottomPoint, centrePoint, annotation );
               // reversed arcs swap their angles
               if ( annotation.isReversed() )
               {
                  double dummy = angleBegin;
                  angleBegin = angleEnd;
                  angleEnd = dummy;
               }
               //
               double arcValue = 0;
               // The sweep runs from begin down to end and is kept non-negative by adding 2π when
               // end is larger. For begin π/2 and end 3π/2 the sweep is π, stored as 180 degrees.
               // The stored angle stays within [0, 360).
               if ( angleEnd > angleBegin )
                  arcValue = angleBegin - ( angleEnd - 2 * Math.PI );
               else
                  arcValue = angleBegin - ( angleEnd );
               // set arc in annotation
               annotation.setAngle( 360 * arcValue / ( 2 * Math.PI ) );
            }
            catch ( Exception e )
            {
            }

            // finalize arc painting
            PolygonExt arcPoly = new PolygonExt();
            // arcPoly starts from two corners of rectangle, so its bounds cover at least that box.
            arcPoly.addPoint(
                  new LongPoint( rectangle.x, rectangle.y ) );
            arcPoly.addPoint(
                  new LongPoint( rectangle.x + rectangle.width, rectangle.y + rectangle.height ) );

            // draw additional minimal arc path if needed
            Rectangle pathBounds = textShape.getBounds();
            // The circle and the recomputed bounds apply only when the path exceeds minSize in
            // both directions. Otherwise rectangle stays as it was after the path drawAnnotation
            // call.
            if ( pathBounds.width > minSize && pathBounds.height > minSize )
            {
               // draw circle annotation
               arcPoly.addPolygon(
                     drawCircleAnnotation(
                           g,
                           (int)centrePoint.x,
                           (int)centrePoint.y,
                           minSize, minSize,
                           lineWidth,
                           annotation,
                           document, listener,
                           angleBegin, angleEnd,
                           refreshing )
               );
               // widen the bounds for thin lines
               rectangle = new LongRectangle( arcPoly.getBounds() );
               // Lines of 2 px or less get one extra pixel on every side.
               if ( lineWidth <= 2 )
               {
                  --rectangle.x;
                  --rectangle.y;
                  rectangle.width += 2;
                  rectangle.height += 2;
               }
            }
         }
         // when annotation is arrow type
         ///////////////////////////////
         if ( annotation.getType() == 8 )
         {
            PolygonExt arrowPoly = new PolygonExt( textShape );
            // double arrow
            if ( annotation.isDoubleHeaded() )
            {
               int backLineWidth = getLineWidth(
                     annotation, imageCache );

               // get arrow
               PolygonExt arrowBox = annotation.getArrowShape();
               Color arrowColor = annotationColor( annotation, refreshing, document );
               arrowColor = arrowColor.darker();
               Color arrowBackColor = Color.black;
               int b2 = arrowBox.getBounds().width / 6;
               // This writes the bufferSize field, not a local. Later annotations painted by this
               // editor pad their bounds and arrow insets with this value, and the renderer below
               // receives it too. For an arrow box 60 wide, b2 is 10 and the copied shape shifts
               // by 5.
               bufferSize = b2;

               LongRectangle lineRect = new LongRectangle();

               //----- top
               ///////////////////
               // draw top arrow index
               PolygonExt arrowRect = annotation.getArrowShape().copy();
               arrowRect.translate( b2 / 2, b2 / 2 );
               PolygonExt tp = new PolygonExt();
               LongPoint p0 = arrowRect.getPoint( 1 );
               LongPoint p1 = arrowRect.getPoint( 2 );
               LongPoint p2 = arrowRect.getPoint( 3 );
               tp.addPoint( (int)p0.x, (int)p0.y + b2 / 2 );
               tp.addPoint( (int)p1.x, (int)p1.y );
               tp.addPoint( (int)p2.x + b2 / 2, (int)p2.y );
               // The outline width is one more than b2 scaled for this annotation.
               int bw2 = 1 + (int)scaleLength( b2, annotation, imageCache );
               LongRectangle backLineRect = new LongRectangle();

               // draw outline of composite
               arrowPoly.addPolygon(
                     drawAnnotation( g, transformPath( mapPolygon( tp, annotation, imageCache ), g ),
                           annotation, false, false,
                           document,
                           bw2, false,
                           backLineRect, arrowBackColor,
                           bw2, refreshing, refreshing ));

               //-----
               // draw middle line
               drawAnnotation( g, rPoly, annotation,
                     annotation.isRotated(),
                     annotation.isFilled(),
                     document,
                     getLineWidth( annotation, imageCache ),
                     false,
                     lineRect,
                     null,
                     0,
                     refreshing, refreshing );
                              
               // draw arrow line in arrow colour
               drawAnnotation( g, textShape, annotation, true,
                     false, 
                     document,
                     backLineWidth, false,
                     new LongRectangle(), arrowColor,
                     1, 
                     refreshing, refreshing );
            }
            else
            {
               // back line
               LongRectangle textBounds = new LongRectangle( textShape.getBounds() );
               int backLineWidth = getLineWidth(
                     annotation, imageCache );
               int arrowInset = inset ;
               int quarterHeight = (int)( textBounds.height / 4 ) ;

               // get arrow rectangles
               PolygonExt arrowBox = annotation.getArrowShape();
               arrowBox.getPoint( 1 );
               LongPoint arrowCorner2 = arrowBox.getPoint( 2 );
               LongPoint arrowCorner3 = arrowBox.getPoint( 3 );
               arrowBox.getPoint( 4 );
               Color arrowColor = annotationColor( annotation, refreshing, document );
               arrowColor = arrowColor.darker();
               Color arrowBackColor = Color.black;
               // During a refresh the outline is passed no colour.
               if ( refreshing )
                  arrowBackColor = null;
               int b2 = arrowBox.getBounds().width / 6;
               // This is the same field overwrite as in the double-arrow branch, and it persists
               // past this annotation.
               bufferSize = b2;
               LongRectangle lineRect = new LongRectangle();
               // draw top arrow index
               PolygonExt arrowRect = annotation.getArrowShape().copy();
               arrowRect.translate( b2 / 2, b2 / 2 );
               PolygonExt tp = new PolygonExt();
               LongPoint p0 = arrowRect.getPoint( 1 );
               LongPoint p1 = arrowRect.getPoint( 2 );
               LongPoint p2 = arrowRect.getPoint( 3 );
               LongPoint p3 = arrowRect.getPoint( 4 );
               tp.addPoint( (int)p0.x, (int)p0.y + b2 / 2 );
               tp.addPoint( (int)p1.x, (int)p1.y - b2 / 2 );
               tp.addPoint( (int)p2.x - b2 / 2, (int)p2.y );
               tp.addPoint( (int)p3.x + b2 / 2, (int)p3.y );
               int bw2 = 1 + (int)scaleLength( b2, annotation, imageCache );
               LongRectangle backLineRect = new LongRectangle();
               // draw outline of composite
               arrowPoly.addPolygon(
                     drawAnnotation( g, transformPath( mapPolygon( tp, annotation, imageCache ), g ),
                           annotation, false, false,
                           document,
                           bw2, false,
                           backLineRect, arrowBackColor,
                           bw2, refreshing, false )
               );

               //-----
               // draw middle line
               arrowPoly.addPolygon(
                     drawAnnotation( g, rPoly, annotation,
                           annotation.isRotated(),
                           annotation.isFilled(),
                           document,
                           getLineWidth( annotation, imageCache ),
                           false,
                           lineRect,
                           null,
                           0,
                           refreshing, refreshing ) 
               );

               // draw rect;
               ///////////////////////////
               PolygonExt rp = annotation.getArrowShape().copy();
               LongPoint f0 = rp.getPoint( 2 );
               LongPoint f1 = rp.getPoint( 3 );
               PolygonExt cp = new PolygonExt();
               // This takes x from corner 3 and y from corner 2, shifted by half the inset.
               LongPoint nP2 = new LongPoint( arrowCorner3.x, arrowCorner2.y + arrowInset / 2 );
               cp.addPoint( nP2 );
               cp.addPoint( (int)f1.x, (int)f0.y );
               cp.addPoint( f0 );
               cp.addPoint( f1 );
               LongRectangle cornerRect = new LongRectangle();
               // draw outline of composite
               arrowPoly.addPolygon(
                     drawAnnotation( g, transformPath( mapPolygon( cp, annotation, imageCache ), g ),
                           annotation, false, true,
                           document,
                           backLineWidth, false,
                           cornerRect, arrowColor, 0,
                           refreshing,
                           refreshing
                     )
               );

               // draw arrow line in arrow colour
               arrowPoly.addPolygon(
                     drawAnnotation( g, textShape, annotation, true, false,
                           document, backLineWidth, false,
                           new LongRectangle(), arrowColor,
                           1, refreshing, 
                           refreshing )
               );
            }
            // From here the label and the stored bounds use the box around every piece added to
            // arrowPoly, not the bare path.
            textShape = new PolygonExt( arrowPoly.getBounds() );
            rectangle = new LongRectangle( arrowPoly.getBounds() );
         }
         
         // Bounds are stored before the label is laid out, so they exclude the label, which keeps
         // its own bounds.
         annotation.setBounds( rectangle );

         // draw annotation label
         ///////////////////////////////
         if ( annotation.needsLabel() )
         {
            LongRectangle textRectangle = drawShape(
                  g, annotation, textShape, document, document,
                  AnnotationLayout.create(
                        1,
                        annotation, imageCache,
                        rotation, autoAdjust ),
                  listener );

            // A null result leaves the earlier label bounds in place.
            if ( textRectangle != null )
               annotation.setLabelBounds(
                     textRectangle.x,
                     textRectangle.y,
                     textRectangle.width,
                     textRectangle.height );
         }
         
         try
         {
            // Only arrow annotations go to the renderer. Its exceptions are logged under
            // documentKey, and painting continues without them propagating.
            if ( annotation.getType() == 8 )
            {
               renderer.render(
                     g, annotation, zoomFactor, imageCache,
                     document, this, anchorRect, textShape, bufferSize,
                     editMode, viewRotation );
            }
         }
         catch ( Exception exc )
         {
            jiLogManager.handleException( documentKey, exc );
         }
      }
      else if ( hideInvisible )
      {
         // annotation is not in view, so hide it
         if ( !autoAdjust )
            annotation.setActive( false );
      }
   }

   /**
    * The result always lies in [0, 2π). Points with equal x give π/2 or 3π/2 instead of dividing
    * by zero, and coincident points give π/2. The annotation argument is not read.
    */
   private final double angleBetween(LongPoint p0, LongPoint p1, Annotation annotation)
   {
      double angle = 0;
      if ( p0.x - p1.x != 0 )
         angle = Math.atan( (double)( p0.y - p1.y ) / (double)( p0.x - p1.x ) );
         // case when line is vertical
      else
      if ( p0.y > p1.y )
         angle = -Math.PI / 2;
      else
         angle = +Math.PI / 2;
      if ( p0.x > p1.x )
         angle += Math.PI;
      else
      if ( p0.y > p1.y )
         angle += 2 * Math.PI;
      //
      return( angle );
   }

   /**
    * This is true only in edit mode, for arrow annotations, under render mode 1.
    */
   private boolean isShapeDrawable(Annotation annotation, GraphicsContext g)
   {
      boolean drawShape = editMode && annotation.getType() == 8 && g.getRenderMode() == 1;
      return( drawShape );
   }
  private boolean drawDisabled_ = false;
  private String currentText_ = null;

  private LongRectangle _anchorRect;

  private int _lineWidth;

  private boolean _allowEdit;

  /**
   * When set, a light gray box is drawn around each painted annotation.
   */
  private boolean _pauseDrawing = false;

  private boolean _showDrawBoxes = false;

  private PageImage _activeShape = null;

  private static int _handleSize = 10;

  private ImageView2 _anchorRectImage = null;

  /**
   * Margin added around callout annotations when checking their bounds
   */
  private int _fudgeFactor = 4;

  /**
   * x-adjustment for annotation display position
   */
  private long _shiftX = 0L;

  /**
   * y-adjustment for annotation display position
   */
  private long _shiftY = 0L;

  /**
   * Set while the bounds of an annotation are being checked.
   */
  private boolean _currentlyPainting = false;

  private boolean _active = false;

  private boolean _enabled = true;

  private LongRectangle hoverBounds = null;

  private boolean _canEdit = false;

  private LongRectangle _closeRect = null;

  private boolean _doingAction = false;

  /**
   * Context passed along when exceptions are logged.
   */
  private String _logContext = null;

  private ItemList _lastClick = null;

  private int _lastClickX = 0;

  private int _lastClickY = 0;

  private boolean _dragging = false;

  private boolean _boldSticky = false;

  private double _scaleFactor = 1.0;

  private CenteredPainter _centeredPainter = null;

  protected AnnotationState _annoState = null;

  private int _annoState_version = 0;

  /**
   * Draws the annotation's shape, widened to the line width where needed, and
   * returns the outline that was drawn. The drawn bounds are stored in outRect
   * and on the annotation.
   */
  protected final PolygonExt drawAnnotation(
    GraphicsContext g, PolygonExt shape, Annotation anno, boolean drawAreas,
    boolean profTab, DocumentPanel diffPanel,
    int arrowMargin, boolean returnAreas,
    LongRectangle outRect,
    Color drawColor,
    int boxMargin,
	boolean dontDrawInterior,
	boolean useColorChangeDuplicate)
    throws Exception
  {
    // For example, dontDrawInterior true with useColorChangeDuplicate false gives outlineOnly
    // true, addColors false and drawSegments true. drawSegments is false only when addColors is
    // true.
    boolean isContexted = g.isEmulated();
    boolean addColors = dontDrawInterior && useColorChangeDuplicate;
    boolean outlineOnly = dontDrawInterior && !useColorChangeDuplicate;
    boolean drawSegments = !dontDrawInterior || outlineOnly;
    // Annotations of type 7 never get the forced default outline below.
    boolean excludedType = anno.getType() == 7;

    shape = AppUtil.removeOversizedShapes(shape);

    PolygonExt planetShape = new PolygonExt();

    PolygonExt miterShapePlacement = new PolygonExt();

    Rectangle mPlaceRectangle = shape.getBoundingBox();

    //Collects every drawn point; used for the annotation bounds
    PolygonExt write_the_file = new PolygonExt();

    int arrowSize = arrowMargin;

    boolean highlight = dontDrawInterior || anno.isSelected();
    boolean alwaysVisible = isAnnoAlwaysVisible(anno, g);
    Color displayColor = colorFor(anno, dontDrawInterior, diffPanel, _lineWidth, _allowEdit);
    Color displayColor2 = baseColorFor(anno, dontDrawInterior, diffPanel, _lineWidth, _allowEdit);
    Color finalDrawColor = null;
    if (drawColor != null)
      finalDrawColor = adjustColor(drawColor, highlight, _lineWidth, _allowEdit);

    //Annotations without a visible outline are drawn with a thin black one; the original values are restored at the end
    boolean outlineForced = false;
    Color savedColor = null;
    int savedLineWidth = 0;
    // When dontDrawInterior is set, that alone is enough. Otherwise the annotation must have
    // neither a fill color nor a positive line width.
    if (anno.needsDefaultOutline() && !excludedType
        && (dontDrawInterior || anno.getFillColor() == null && anno.getLineWidth() <= 0))
    {
      savedColor = anno.getColor();
      savedLineWidth = anno.getLineWidth();
      outlineForced = true;
      anno.setLineWidth(1);
      anno.setColor(Color.black);
    }

    new Point(mPlaceRectangle.x + mPlaceRectangle.width / 2, mPlaceRectangle.y + mPlaceRectangle.height / 2);

    // A positive boxMargin replaces arrowMargin as the stroke width. For example, arrowMargin 6
    // with boxMargin 3 gives arrowSize 3.
    if (boxMargin > 0)
      arrowSize = boxMargin;

    // The interior is filled only in profTab mode on an emulated context, and before the outline,
    // so the outline paints over it.
    if (profTab && isContexted)
    {
      if (alwaysVisible)
      {
        g.setColor(AppUtil.getNeutralFillColor());
      }
      else if (highlight)
      {
        setPaintColor(g, diffPanel, displayColor, finalDrawColor);
      }
      else
      {
        Color fillColor = finalDrawColor;
        if (fillColor == null)
          fillColor = displayColor;
        g.setColor(fillColor);
      }

      if (anno.hasRoundedCorners() && diffPanel.isRoundedFillEnabled())
        g.fillRoundRect(shape.getBounds(), anno.getCornerRadius());
      else
        g.fillPolygon(shape);

      // Only the highlight branch may have set a pattern color, so only that branch resets the
      // paint.
      if (!alwaysVisible && highlight)
        g.setPaintMode();
    }

    if (isContexted)
    {
      Color lineColor = finalDrawColor;
      if (lineColor == null)
        lineColor = displayColor2;
      g.setColor(lineColor);
    }

    PolygonExt finalShape;
    // With no line width and no box margin, the outline is the shape itself, and every point maps
    // to itself.
    if ((anno.getLineWidth() <= 0) && (boxMargin < 1))
    {
      finalShape = shape.copy();
      int count = shape.count();
      for (int i = 0; i < count; i++)
        anno.setPointMapping(i, i);
    }
    else if (arrowSize <= 2)
    {
      //Thin line. Directly draw.
      if (isContexted)
      {
        if (drawAreas)
          g.drawPolygon(shape);
        else
          g.drawPolyline(shape.xpoints, shape.ypoints, shape.count());
      }

      finalShape = shape.copy();
      int count = shape.count();
      for (int i = 0; i < count; i++)
        anno.setPointMapping(i, i);
    }
    else
    {
      int point_len = shape.count();
      int points[] = shape.xpoints;
      int points2[] = shape.ypoints;
      int i = 0;

      double two_pi = Math.PI * 2;
      double half_pi = Math.PI / 2;

      // This is the half width on each side of the centre line. For example, arrowSize 8 gives 4
      // pixels each way.
      double pixel_size = arrowSize / 2.0;

      // Fewer than two points cannot be widened, so the shape is kept as is.
      if (point_len < 2)
      {
        finalShape = shape.copy();
        int count = shape.count();
        for (int j = 0; j < count; j++)
          anno.setPointMapping(j, j);
      }
      else if (point_len >= 3)
      {
        PolygonExt borderPlacementShape = null;
        PolygonExt dogPlacementShape = null;

        if (outlineOnly && isContexted)
        {
          borderPlacementShape = new PolygonExt();
          dogPlacementShape = new PolygonExt();
        }

        LongPoint pendingBorderPoint = null;
        LongPoint pendingDogPoint = null;

        finalShape = new PolygonExt();
        // A closed path drawn as lines starts the outline with its last point (the open outline
        // below puts it last); drawn as an area, the corners at points 1 to n-1 and then 0 follow
        // its first point, so outline vertex k lies at point k.
        if (!anno.isOpenPath())
        {
          finalShape.addPoint(points[drawAreas ? 0 : point_len - 1], points2[drawAreas ? 0 : point_len - 1]);
        }

        //Each pass handles two adjacent segments and the corner between them
        for (int k = 0; k < point_len; k++)
        {
          try
          {
            int x1 = points[k];
            int y1 = points2[k];
            int x2;
            int y2;
            // Neighbours wrap around the point list. With 4 points, k = 2 takes point 0 as its
            // third point, and k = 3 takes points 0 and 1.
            if (k + 1 < point_len)
            {
              x2 = points[k + 1];
              y2 = points2[k + 1];
            }
            else
            {
              x2 = points[0];
              y2 = points2[0];
            }
            int x3;
            int y3;
            if (k + 2 < point_len)
            {
              x3 = points[k + 2];
              y3 = points2[k + 2];
            }
            else if (k + 1 < point_len)
            {
              x3 = points[0];
              y3 = points2[0];
              // When areas are not drawn, the loop ends here at the second-to-last point. It adds
              // the wrapped point, swaps the mappings of the first and last points, and maps point
              // k to the last outline vertex.
              if (!drawAreas)
              {
                anno.setPointMapping(point_len - 1, 0);
                anno.setPointMapping(0, point_len - 1);
                anno.setPointMapping(k, finalShape.count() - 1);
                finalShape.addPoint(x3, y3);
                break;
              }
            }
            else
            {
              x3 = points[1];
              y3 = points2[1];
            }

            int dx1 = x1 - x2;
            int dy1 = y1 - y2;
            // Lengths are truncated to int. A repeated point gives 0, and its corner is skipped by
            // the check below, so it adds no vertex.
            int len1 = (int) Math.sqrt(dx1 * dx1 + dy1 * dy1);
            int dx2 = x2 - x3;
            int dy2 = y2 - y3;
            int len2 = (int) Math.sqrt(dx2 * dx2 + dy2 * dy2);

            // A zero-length segment has no direction, so no corner is produced for this k.
            if (len1 != 0.0 && len2 != 0.0)
            {
              // len1 is the floor of a root of dx1*dx1 + dy1*dy1, so it is never below |dy1|. The
              // asin argument therefore stays within [-1, 1] and cannot give NaN. The asin result
              // covers only a half turn, so when the segment runs rightwards (x1 < x2) it is
              // mirrored to PI - asin to cover the other half.
              double asin = Math.asin((double) dy1 / len1);
              if (x1 < x2)
              {
                asin = Math.PI - asin;
              }
              double angleIn = asin + half_pi;
              if (angleIn < 0.0)
              {
                angleIn += two_pi;
              }
              double angleOut = -(Math.asin((double) dy2 / len2) - half_pi);
              if (x3 < x2)
              {
                angleOut = two_pi - angleOut;
              }
              // The two directions are averaged after adding a full turn, then wrapped back. This
              // keeps the bisector on the correct side when angleOut is below angleIn.
              double bisector = (angleIn + angleOut + two_pi) / 2.0;
              if (bisector > two_pi)
              {
                bisector -= two_pi;
              }
              double normal = angleIn + half_pi;
              if (normal > two_pi)
              {
                normal -= two_pi;
              }
              double opposite = bisector + Math.PI;
              if (opposite > two_pi)
              {
                opposite -= two_pi;
              }
              double miterAngle = opposite - normal;
              double cornerAngle = bisector - half_pi;
              double startAngle = two_pi - angleIn;

              int startOffsetX = (int) (pixel_size * Math.cos(startAngle));
              int startOffsetY = (int) (pixel_size * Math.sin(startAngle));
              LongPoint startLeft = new LongPoint(x1 + startOffsetX, y1 - startOffsetY);
              LongPoint startRight = new LongPoint(x1 - startOffsetX, y1 + startOffsetY);

              double endAngle = two_pi - angleOut + half_pi;
              int endOffsetX = (int) (pixel_size * Math.sin(endAngle));
              int endOffsetY = (int) (pixel_size * Math.cos(endAngle));
              LongPoint endLeft = new LongPoint(x3 + endOffsetX, y3 + endOffsetY);
              LongPoint endRight = new LongPoint(x3 - endOffsetX, y3 - endOffsetY);

              // This is negative for a positive arrowSize and grows without bound as
              // cos(miterAngle) nears zero. For example, arrowSize 8 and miterAngle 0 give -4.
              // Sharp corners are clamped below.
              double miter_length = -(arrowSize / (2.0 * Math.cos(miterAngle)));
              double miter_length2 = miter_length;
              if (miter_length < 0.0)
              {
                Math.max(-len1 + pixel_size, -len2 + pixel_size);
              }
              else
              {
                Math.min(len1 - pixel_size, len2 - pixel_size);
              }

              //Turn angle at the corner, in degrees
              double rad2 = 360.0 * (angleIn - angleOut) / two_pi;
              planetShape = new PolygonExt();
              // Turns within plus or minus 4 degrees get no miter point, because the miter length
              // is barely bounded there. Each segment becomes its own quad, offset by the half
              // width.
              if (rad2 <= 4.0 && rad2 >= -4.0)
              {
                //Nearly straight: draw each segment as its own quad
                LongPoint cornerLeft = new LongPoint(startLeft.x + (x2 - x1), startLeft.y + (y2 - y1));
                LongPoint cornerRight = new LongPoint(startRight.x + (x2 - x1), startRight.y + (y2 - y1));
                if (anno.isOpenPath())
                {
                  if (finalShape.count() > 0)
                  {
                    anno.setPointMapping(k, finalShape.count() - 1);
                  }
                  else
                  {
                    anno.setPointMapping(k, point_len - 1);
                  }
                }
                finalShape.addPoint(cornerLeft);
                planetShape.addPoint(startLeft);
                planetShape.addPoint(cornerLeft);
                planetShape.addPoint(cornerRight);
                planetShape.addPoint(startRight);
                miterShapePlacement.addPoint(startLeft);
                miterShapePlacement.addPoint(cornerLeft);
                miterShapePlacement.addPoint(cornerRight);
                miterShapePlacement.addPoint(startRight);
                if (isContexted && drawSegments)
                {
                  g.fillPolygon(planetShape);
                }
                planetShape = new PolygonExt();
                planetShape.addPoint(endLeft);
                planetShape.addPoint(cornerLeft);
                planetShape.addPoint(cornerRight);
                planetShape.addPoint(endRight);
                miterShapePlacement.addPoint(endLeft);
                miterShapePlacement.addPoint(cornerLeft);
                miterShapePlacement.addPoint(cornerRight);
                miterShapePlacement.addPoint(endRight);
                if (isContexted && drawSegments)
                {
                  g.fillPolygon(planetShape);
                }
              }
              else
              {
                // Only one side is clamped to plus or minus arrowSize. A turn from 0 to 180
                // degrees clamps the right side (miter_length2); any other turn clamps the left
                // side. For example, with arrowSize 8 a miter of -20 becomes -8.
                if (!(rad2 > 180.0) && !(rad2 < 0.0))
                {
                  if (miter_length2 < 0.0)
                  {
                    miter_length2 = Math.max(miter_length2, -arrowSize);
                  }
                  else
                  {
                    miter_length2 = Math.min(miter_length2, arrowSize);
                  }
                }
                else if (miter_length < 0.0)
                {
                  miter_length = Math.max(miter_length, -arrowSize);
                }
                else
                {
                  miter_length = Math.min(miter_length, arrowSize);
                }
                LongPoint cornerLeft = new LongPoint((int) (x2 + miter_length * Math.cos(cornerAngle)),
                    (int) (y2 + miter_length * Math.sin(cornerAngle)));
                LongPoint cornerRight = new LongPoint((int) (x2 - miter_length2 * Math.cos(cornerAngle)),
                    (int) (y2 - miter_length2 * Math.sin(cornerAngle)));
                planetShape.addPoint(startLeft);
                planetShape.addPoint(cornerLeft);
                planetShape.addPoint(endRight);
                // The border shapes exist only for outline-only drawing on an emulated context.
                // Otherwise both are null and these steps are skipped.
                if (borderPlacementShape != null)
                {
                  if (borderPlacementShape.npoints == 0)
                  {
                    borderPlacementShape.addPoint(startLeft);
                    borderPlacementShape.addPoint(cornerLeft);
                    borderPlacementShape.addPoint(endRight);
                  }
                  else
                  {
                    // A new edge is intersected with the last edge kept. When they cross, the
                    // crossing point is added and endRight is held back in pendingBorderPoint. The
                    // next corner then tests against the held point, which keeps self-crossing
                    // spikes out of the border.
                    LongPoint primary = pendingBorderPoint;
                    LongPoint secondary = borderPlacementShape.getPoint(borderPlacementShape.npoints - 1);
                    if (pendingBorderPoint == null)
                    {
                      primary = secondary;
                      secondary = borderPlacementShape.getPoint(borderPlacementShape.npoints - 2);
                    }
                    LongPoint intersection = intersectSegments(primary, secondary, cornerLeft, endRight);
                    int insertIndex = 0;
                    if (intersection != null)
                    {
                      borderPlacementShape.addPoint(intersection);
                      pendingBorderPoint = endRight;
                    }
                    else
                    {
                      borderPlacementShape.addPoint(endRight);
                      pendingBorderPoint = null;
                    }
                  }
                }
                planetShape.addPoint(endLeft);
                planetShape.addPoint(cornerRight);
                planetShape.addPoint(startRight);
                if (dogPlacementShape != null)
                {
                  if (dogPlacementShape.npoints == 0)
                  {
                    dogPlacementShape.addPoint(startRight);
                    dogPlacementShape.addPoint(cornerRight);
                    dogPlacementShape.addPoint(endLeft);
                  }
                  else
                  {
                    LongPoint primary = pendingDogPoint;
                    LongPoint secondary = dogPlacementShape.getPoint(dogPlacementShape.npoints - 1);
                    if (pendingDogPoint == null)
                    {
                      primary = secondary;
                      secondary = dogPlacementShape.getPoint(dogPlacementShape.npoints - 2);
                    }
                    LongPoint intersection = intersectSegments(primary, secondary, cornerRight, endLeft);
                    if (intersection != null)
                    {
                      dogPlacementShape.addPoint(intersection);
                      pendingDogPoint = endLeft;
                    }
                    else
                    {
                      dogPlacementShape.addPoint(endLeft);
                      pendingDogPoint = null;
                    }
                  }
                }
                miterShapePlacement.addPoint(startLeft);
                miterShapePlacement.addPoint(cornerLeft);
                miterShapePlacement.addPoint(endRight);
                miterShapePlacement.addPoint(endLeft);
                miterShapePlacement.addPoint(cornerRight);
                miterShapePlacement.addPoint(startRight);
                if (anno.isOpenPath())
                {
                  if (finalShape.count() > 0)
                  {
                    anno.setPointMapping(k, finalShape.count() - 1);
                  }
                  else
                  {
                    anno.setPointMapping(k, point_len - 1);
                  }
                }
                else if (finalShape.count() > 1)
                {
                  anno.setPointMapping(k, k);
                }
                // This picks which of the two miter points becomes the outline vertex, based on
                // the turn angle.
                if (rad2 <= 0.0 && rad2 >= -180.0 || rad2 >= 270.0)
                {
                  finalShape.addPoint(cornerRight);
                }
                else
                {
                  finalShape.addPoint(cornerLeft);
                }
                // outlineOnly implies dontDrawInterior, so together with drawSegments this is true
                // exactly when dontDrawInterior is false. The outline-only mode fills the combined
                // border polygon after the loop instead.
                if (isContexted && drawSegments && (!dontDrawInterior || !outlineOnly))
                {
                  g.fillPolygon(planetShape);
                }
              }
            }
          }
          catch (Exception e)
          {
            jiLogManager.handleException(_logContext, e);
          }
        }

        if (isContexted && dontDrawInterior)
        {
          if (outlineOnly)
          {
            PolygonExt bordHilitePoly = new PolygonExt();
            // Points still held back are flushed unless they repeat the last vertex, so no
            // zero-length edge is added.
            if (pendingBorderPoint != null && !pendingBorderPoint.equals(borderPlacementShape.getPoint(borderPlacementShape.npoints - 1)))
              borderPlacementShape.addPoint(pendingBorderPoint);
            if (pendingDogPoint != null && !pendingDogPoint.equals(dogPlacementShape.getPoint(dogPlacementShape.npoints - 1)))
              dogPlacementShape.addPoint(pendingDogPoint);

            //Outline: one side forwards, the other side backwards
            bordHilitePoly.addPolygon(borderPlacementShape);
            // The second side is appended in reverse so that the two sides join into one closed
            // ring around the stroke.
            for (int q = dogPlacementShape.npoints - 1; q >= 0; q--)
              bordHilitePoly.addPoint(dogPlacementShape.getPoint(q));

            // The fill uses the highlight paint. The previous color is restored before the outline
            // is stroked, so the edge keeps the line color.
            Color mOriginalColor = g.getColor();
            setPaintColor(g, diffPanel, displayColor, finalDrawColor);
            g.fillPolygon(bordHilitePoly);
            g.setPaintMode();
            g.setColor(mOriginalColor);
            g.drawPolygon(bordHilitePoly);
          }
          else if (addColors)
          {
            if (profTab)
            {
              if (alwaysVisible)
              {
                g.setColor(AppUtil.getNeutralFillColor());
              }
              else if (highlight)
              {
                setPaintColor(g, diffPanel, displayColor, finalDrawColor);
              }
              else
              {
                Color fillColor = finalDrawColor;
                if (fillColor == null)
                  fillColor = displayColor;
                g.setColor(fillColor);
              }
              g.fillPolygon(finalShape);
              if (!alwaysVisible && highlight)
              {
                g.setPaintMode();
              }
            }

            Color lineColor = finalDrawColor;
            if (lineColor == null)
              lineColor = displayColor2;
            g.setColor(lineColor);

            if (drawAreas)
            {
              Color originalLineColor = displayColor2;
              g.drawPolygon(finalShape);
            }
            else
            {
              // The open outline is reordered as the last point, then points 1 to n-2, then the
              // first point. For 5 points the order is 4, 1, 2, 3, 0.
              Polygon polygon = new PolygonExt();
              polygon.addPoint(finalShape.xpoints[finalShape.npoints - 1], finalShape.ypoints[finalShape.npoints - 1]);
              for (int q = 1; q < finalShape.npoints - 1; q++)
                polygon.addPoint(finalShape.xpoints[q], finalShape.ypoints[q]);
              polygon.addPoint(finalShape.xpoints[0], finalShape.ypoints[0]);
              g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
            }
          }
        }
      }
      else
      {
        //Two points: a single thick line
        finalShape = new PolygonExt();
        int startX = points[0];
        int startY = points2[0];
        int endX = points[1];
        int endY = points2[1];

        anno.setPointMapping(0, 0);
        anno.setPointMapping(1, 1);

        finalShape.addPoint(startX, startY);
        finalShape.addPoint(endX, endY);
        // Points 0 to 3 of the arrow shape are used. The fill polygon repeats point 1 to close
        // itself.
        PolygonExt arrowShape = buildArrowHead(activeShape, anno, shape, arrowSize);

        planetShape = new PolygonExt();
        planetShape.addPoint(arrowShape.getPoint(1));
        planetShape.addPoint(arrowShape.getPoint(0));
        planetShape.addPoint(arrowShape.getPoint(3));
        planetShape.addPoint(arrowShape.getPoint(2));
        planetShape.addPoint(arrowShape.getPoint(1));

        miterShapePlacement.addPoint(arrowShape.getPoint(0));
        miterShapePlacement.addPoint(arrowShape.getPoint(3));
        miterShapePlacement.addPoint(arrowShape.getPoint(2));
        miterShapePlacement.addPoint(arrowShape.getPoint(1));

        if (isContexted)
        {
          if (highlight && !alwaysVisible)
          {
            if (!drawSegments)
            {
              g.drawPolyline(finalShape.xpoints, finalShape.ypoints, finalShape.npoints);
            }
            else
            {
              Color originalColor = g.getColor();
              setPaintColor(g, diffPanel, displayColor, finalDrawColor);
              g.fillPolygon(planetShape);
              g.setPaintMode();
              g.setColor(originalColor);
              g.drawPolygon(planetShape);
            }
          }
          else if (drawSegments)
          {
            g.fillPolygon(planetShape);
          }
        }
      }
      // After widening, the drawn bounds come from the widened pieces rather than the input shape.
      mPlaceRectangle = miterShapePlacement.getBounds();
    }

    for (int cs6 = 0; cs6 < planetShape.count(); cs6++)
    {
      write_the_file.addPoint(planetShape.getPoint(cs6));
    }
    for (int cs6 = 0; cs6 < miterShapePlacement.count(); cs6++)
    {
      write_the_file.addPoint(miterShapePlacement.getPoint(cs6));
    }
    for (int cs6 = 0; cs6 < shape.count(); cs6++)
    {
      write_the_file.addPoint(shape.getPoint(cs6));
    }
    PolygonExt boundsShape = AppUtil.removeOversizedShapes(write_the_file);
    AppUtil.removeOversizedShapes(planetShape);
    // A non-empty outRect coming in is merged into the new bounds, not replaced. Its long values
    // are cast to int here.
    if (outRect.width > 0L && outRect.height > 0L)
    {
      boundsShape.addPoint((int) outRect.x, (int) outRect.y);
      boundsShape.addPoint((int) outRect.x + (int) outRect.width, (int) outRect.y + (int) outRect.height);
    }

    Rectangle bounds = boundsShape.getBounds();
    outRect.x = bounds.x;
    outRect.y = bounds.y;
    outRect.width = bounds.width;
    outRect.height = bounds.height;

    // Thin lines gain one pixel on each side. For example, x 10 and width 20 become x 9 and width
    // 22.
    if (arrowSize <= 2)
    {
      outRect.x -= 1L;
      outRect.y -= 1L;
      outRect.width += 2L;
      outRect.height += 2L;
    }

    // Screen bounds are stored only when drawing goes directly to the graphics.
    if (g.isDirectDraw())
    {
      updateClip(anno, g.getGraphics(),
                 outRect.x,
                 outRect.y,
                 outRect.width,
                 outRect.height);
    }

    // The annotation keeps the widened-piece bounds. These differ from outRect, which also covers
    // the input points and the earlier outRect.
    anno.setDrawnBounds(new LongRectangle(mPlaceRectangle));

    if (_pauseDrawing && isContexted)
    {
      g.setColor(Color.lightGray);
      // The debug box is grown by half the stroke width on each side, so it encloses the stroke.
      g.drawRect(mPlaceRectangle.x - arrowSize / 2, mPlaceRectangle.y - arrowSize / 2,
            mPlaceRectangle.width + arrowSize, mPlaceRectangle.height + arrowSize);
    }

    // This runs after all drawing, so the forced black outline is never left on the annotation.
    if (outlineForced)
    {
      anno.setLineWidth(savedLineWidth);
      anno.setColor(savedColor);
    }

    return finalShape;

  }

  /**
   * Sets the paint used to fill a highlighted annotation
   */
  private void setPaintColor(GraphicsContext g, DocumentPanel diffPanel,
                             Color displayColor, Color drawColor)
  {
    // An explicit draw color wins over the display color, and no pattern is set in that case.
    if ((drawColor != null))
    {
      g.setColor(drawColor);
    }
    else
    {
      Color _colorGCPaint = displayColor;
      if (g.isDirectDraw())
      {
        g.setColor(_colorGCPaint);
      }
      else
      {
        // When not drawing directly, the base color is the panel background brightened twice, and
        // the display color is used only as the pattern color.
        g.setColor(diffPanel.getBackground().brighter().brighter());
      }
      g.setColor(_colorGCPaint);
    }
  }

  /**
   * Stores the on-screen bounds of the annotation, shifted by the clip origin
   */
  private void updateClip(Annotation anno,
                          Graphics g,
                          long left, long top,
                          long width, long height)
  {
    LongRectangle shapeBounds = new LongRectangle(left, top,
                                              width, height);

    Rectangle clipBounds = g.getClipBounds();
    int clipBoundsX = clipBounds.x;
    int clipBoundsY = clipBounds.y;
    // A clip origin that is zero or positive is treated as -1. For example, clip x 0 shifts the
    // bounds by +1, while clip x -30 shifts them by +30, before _shiftX is added.
    if (clipBoundsX >= 0)
    {
      clipBoundsX = -1;
    }

    if (clipBoundsY >= 0)
    {
      clipBoundsY = -1;
    }

    shapeBounds.x = shapeBounds.x - clipBoundsX + _shiftX;
    shapeBounds.y = shapeBounds.y - clipBoundsY + _shiftY;

    anno.setDisplayArea(shapeBounds.x, shapeBounds.y, shapeBounds.width, shapeBounds.height);
  }

  /**
   * Returns true if an acceptable annotation of the given type exists on the given page
   */
  public final boolean hasMatchingAnnotation(
      AnnotationList annotations, int pageNumber, boolean matchOnOriginator, boolean includeDeletions, String type, boolean onlyCheckSelfPostedAnnotations)
  {
    int annotationsCount = annotations.size();

    // An empty list always gives false.
    if (annotationsCount > 0)
    {
      int numRemaining = 0;
      for (int i = 0; i < annotationsCount; i++)
      {
        Annotation annotation = (Annotation) annotations.get(i);

        // check for page number match
        if (annotation.getPage(pageNumber)
            == pageNumber)
        {
          if (matchOnOriginator ? annotation.matchesOriginator(type, includeDeletions) :
              annotation.matchesType(type, includeDeletions))
          {
            // check for matching of user
            if (isAcceptable(annotation))
            {
              // The first acceptable match returns at once. Unless onlyCheckSelfPostedAnnotations
              // is set, the match must also be active.
              if (onlyCheckSelfPostedAnnotations) {
                  return true;
              } else if (annotation.isActive()) {
                  return true;
              }
            }
          }
        }
      }
      return false;
    }

    return false;
  }

  /**
   * Checks ownership and viewer permissions for the annotation.
   */
  public final boolean isAcceptable(Annotation annotation)
  {
    // An annotation that is neither owned nor shared is rejected when there is no image. It is
    // accepted when the image does not enforce ownership; otherwise the checks below decide.
    if (!annotation.isOwnedBy(currentUser, textFlag) &&
        !annotation.isShared())
    {
      if (annotationImage == null)
      {
        return false;
      }
      if (!annotationImage.enforcesOwnership())
      {
        return true;
      }
    }

    // Permission to edit all annotations accepts regardless of the busy state.
    if ((annotationImage != null) && annotationImage.canEditAllAnnotations())
    {
      return true;
    }

    return !isBusy();
  }

  /**
   * Checks whether the annotation's bounds, widened by a margin, intersect the
   * area that is shown.
   *
   * @param clipRect Not used
   * @param anno The annotation to check
   * @param g The graphics context for the current paint operation
   * @param image The page image
   *
   * @return True if the annotation needs to be drawn.
   */
  private final boolean checkBounds(
      LongRectangle clipRect, Annotation anno, GraphicsContext g, PageImage image)
  {
    int unusedMargin = 0;
    boolean visible;
    try
    {
      // Acceptability is checked first, so an unacceptable annotation is never visible, even
      // during an action or when draw boxes are shown.
      if (!isAcceptable(anno))
      {
        return false;
      }

      if (_doingAction)
      {
        return true;
      }

      if (_showDrawBoxes == true)
      {
        return true;
      }

      // The flag is cleared in the finally block on every path, including the early returns above.
      _currentlyPainting = true;

      LongRectangle shiftedBounds = computeBoundsInContext(anno, g, false, false, image);

      if (shiftedBounds != null)
      {
        int arrowMargin = 0;
        // For example, type 5 with line width 3 gets a margin of 26. Subtype 8 replaces any
        // earlier margin with 2 * _fudgeFactor + 1, which is 9 with the default of 4.
        if (anno.getType() == 5)
        {
          arrowMargin = 20 +
                        (2 * anno.getLineWidth());
        }
        if (anno.getSubType() == 8)
        {
          arrowMargin = (2 * _fudgeFactor + 1);
        }

        shiftedBounds.x -= (long) arrowMargin;
        shiftedBounds.y -= (long) arrowMargin;
        shiftedBounds.width += (long) (2 * arrowMargin);
        shiftedBounds.height += (long) (2 * arrowMargin);

        // The graphics clip narrows the bounds only when not drawing directly, and only if it has
        // some width or height.
        if (!(g.isDirectDraw()))
        {
          Rectangle gc_bounds = g.getClipBounds();
          if (gc_bounds != null && ((gc_bounds.width > 0) ||
              (gc_bounds.height > 0)))
          {
            shiftedBounds = shiftedBounds.intersect(new LongRectangle(gc_bounds));
          }
        }

        LongRectangle intersect_rect = null;

        // The comparison area is taken in priority order: the close rectangle while editing, then
        // the hover bounds, then the anchor rectangle.
        if (canEdit && (closeArea != null))
        {
          intersect_rect = closeArea.intersect(shiftedBounds);
        }
        else if (hoverBounds != null)
        {
          intersect_rect = hoverBounds.intersect(shiftedBounds);
        }
        else
        {
          intersect_rect = anchorRect.intersect(shiftedBounds);
        }

        if (intersect_rect.width > 0L &&
            intersect_rect.height > 0L)
        {
          visible = true;
        }
        else
        {
          visible = false;
        }
      }
      else
      {
        // An annotation whose bounds cannot be computed is treated as visible.
        visible = true;
      }
    }
    finally
    {
      _currentlyPainting = false;
    }

    return visible;
  }
    private boolean autoSave = true;
    private Object buttonLock= new Object();

	/** window closing class */
	class WindowCloser extends WindowAdapter {
		public void windowClosing(WindowEvent event) {
			closeDialog();
		}
	}
    
   	/**
	 * draw circle annotation shape
	 * 
	 * @param g
	 *            graphics
	 * @param x
	 *            x coordinate pixel
	 * @param y
	 *            y coordinate pixel
	 * @param width
	 *            width pixel
	 * @param height
	 *            height pixel
	 * @param lineWidth
	 *            line width
	 * @param annot
	 *            annotation
	 * @param p
	 *            display panel
	 * @param observer
	 *            event listener
	 * @param startAngle
	 *            start angle
	 * @param endAngle
	 *            end angle
	 * @param isRollover
	 *            draw rollover shape or not
	 * @return polygon with the four extreme points of the shape
	 */
	private final PolygonExt drawCircleAnnotation(GraphicsContext g,
	    int x, int y, int width, int height, int lineWidth,
	    Annotation annot, DocumentPanel p, ActivationListener observer,
	    double startAngle, double endAngle, boolean isRollover)
	    throws Exception {
		boolean rendering = g.isRendering();
	    PolygonExt pl = new PolygonExt();
	    int lineW = lineWidth;
	    boolean fill = (isRollover
	        || annot.hasInteriorPaint());
	    
	    Color fillColor = colorFor(annot, isRollover, p, this.lineWidth, allowEdit);
	    Color linecolor = baseColorFor(annot, isRollover, p, this.lineWidth, allowEdit);
	    // Grows each radius by half the stroke so the stroke is centred on the ellipse edge. The
	    // origin moves back by the same amount, and k adds it again below, so the centre stays
	    // put. With lineWidth 6 at x=100 and radius 40, x becomes 97, k is 3, the centre stays at
	    // 100 and the radius becomes 43.
	    if (lineW > 1) {
	        x -= lineW / 2;
	        y -= lineW / 2;
	        width += lineW / 2;
	        height += lineW / 2;
	    }
	    int n = 0; //number of points 
	    // Uses about one point per 3 pixels of circumference, with width and height taken as
	    // radii, and keeps the count between 2 and 360. A radius of 30 gives 2π·30/3 ≈ 62 points,
	    // a radius of 200 is capped at 360, and a radius of 0 is raised to 2.
	    n = (int) (Math.PI * 2 * (Math.max(width, height))
	            / 3);
	    n = Math.max(n, 2);
	    n = Math.min(n, 360);
	    
	    PolygonExt border = new PolygonExt();
	    // Every point is offset by k, half the line width, which undoes the origin shift made
	    // above.
	    int k = lineWidth / 2; //adjustment for line width
	    PolygonExt filledPoints = new PolygonExt();
	    // Unequal angles draw an open arc and equal angles draw a closed ellipse. drawAnnotation
	    // passes 0 for both, so it always gets the closed ellipse.
	    if (startAngle != endAngle) {
	        int sx = x;
	        int sy = y;

	        // When endAngle is greater than startAngle the sweep wraps through 2π. For start π/2
	        // and end π, delta is π/2 − (π − 2π) = 3π/2. Otherwise delta is start − end.
	        double delta = endAngle > startAngle ? startAngle
	            - (endAngle - 2.0 * Math.PI) : startAngle - endAngle;
	        // The arc uses one point per degree of sweep and replaces the size-based count, so a
	        // π/2 sweep gives 90 points.
	        n = (int) (360.0 * delta / (2.0 * Math.PI)); //number of points for arc
	        // The -100 start makes sure the first point is never treated as a repeat of the
	        // previous one.
	        int oldX = -100;
	        int oldY = -100;

	        for (int i = 0; i < n; i++) {
	            // The angle runs from startAngle − π and falls by delta/n at each step.
	            double angle = -Math.PI
	                + (startAngle
	                - i * delta
	                / n);
	            int py = y + k
	                + (int) (height * Math.sin(angle));
	            int px = x + k
	                + (int) (width * Math.cos(angle));
	            // Consecutive repeated pixels are skipped. Points with x or y of 0 or less are
	            // left out of the arc but still update oldX and oldY.
	            if (!(px == oldX && py == oldY)) {
	                if (px > 0 && py > 0) {
	                    border.addPoint(px, py);
	                }

	                oldX = px;
	                oldY = py;
	            }
	        }
	    } else {
	        // The full ellipse is also copied into filledPoints, which the rollover branch fills
	        // and outlines.
	        for (int i = 0; i < n; i++) {
	            int py = (y + k)
	                + (int) (height * Math.sin(i * 2 * Math.PI / n));
	            int px = (x + k)
	                + (int) (width * Math.cos(i * 2 * Math.PI / n));
	            border.addPoint(px, py);
	            filledPoints.addPoint(px, py);
	        }
	    }

	    if (rendering) {
	        g.setColor(fillColor);
	    }

	    // For a thick closed ellipse the stroke is built as a band. border holds the outer ring
	    // followed by an inner ring, and fillPolygon(border) paints the stroke.
	    if (lineWidth > 2 && startAngle == endAngle) {
	            if (annot.isFilled() && !isRollover) {
	                PolygonExt pol = new PolygonExt();
	                // The interior fill radius is cut by half the line width so the fill ends
	                // under the middle of the stroke. Radius 40 with lineWidth 6 gives 37.
	                int width2 = width - lineWidth / 2;
	                int height2 = height - lineWidth / 2;

	                for (int i = 0; i < n; i++) {
	                    int py = (y + k)
	                        + (int) (height2 * Math.sin(i * 2 * Math.PI / n));
	                    int px = (x + k)
	                        + (int) (width2 * Math.cos(i * 2 * Math.PI
	                        / n));
	                    pol.addPoint(px, py);
	                    filledPoints.addPoint(px, py);
	                }

	                if (rendering) {
	                    	if(fill)
	                    	{
	                    		setPaintColor(g,p,linecolor,null);
	                    	}else
	                    	{
	                    		g.setColor(linecolor);
	                    	}
	                    	
	                        // resetPaint and then setColor(fillColor) restore the stroke colour
	                        // that was set before this branch.
	                        g.fillPolygon(pol);
	                        g.setPaintMode();
	                        g.setColor(fillColor);
	                }
	            }

	            // The inner ring is one full line width inside the outer one, so radius 40 with
	            // lineWidth 6 gives 34.
	            int width2 = width - lineWidth;
	            int height2 = height - lineWidth;

	            for (int i = 0; i < n; i++) {
	                int py = (y + k)
	                    + (int) (height2 * Math.sin(i * 2 * Math.PI / n));
	                int px = (x + k)
	                    + (int) (width2 * Math.cos(i * 2 * Math.PI / n));
	                border.addPoint(px, py);
	            }

	            // fill is always true when isRollover is, so this branch runs exactly when the
	            // shape is not a rollover.
	            if (!fill || !isRollover) {
	                if (rendering) {
	                    g.fillPolygon(border);
	                }

	                // A lineW−1 by 2 strip at angle zero, starting at the inner ring's x, where
	                // both rings begin.
	                int py = (y + k) - 2;
	                int px = (x + k) + width - lineW;

	                if (rendering) {
	                    g.fillRect(px, py, (lineW - 1), 2);
	                }
	            } else {
	                if (rendering) {
	                    if (annot.isFilled()) {
	                    	setPaintColor(g,p,linecolor,null);
	                        g.fillPolygon(filledPoints);
	                        g.setPaintMode();
	                        g.setColor(fillColor);
	                    }

	                    g.drawPolygon(filledPoints);
	                }
	            }
        
	            // The bounding zone covers both rings. When paused, it is also drawn as a
	            // rectangle.
	            LongRectangle boundingZone = new LongRectangle(border.getBoundingBox());
	            annot.setDrawnBounds(boundingZone);
	            if(paused )
	            {
	            	boundingZone = new LongRectangle(border.getBoundingBox());
	            	  if (rendering) {
	                      g.drawRect((int) boundingZone.x,
	                          (int) boundingZone.y,
	                          (int) boundingZone.width,
	                          (int) boundingZone.height);
	                      
	            	  }
	            	
	            }
	        } else {
	            // Thin strokes fill only closed ellipses. An arc is drawn as an open polyline and
	            // a closed ellipse as a polygon.
	            if (annot.isFilled()) {
	                if (startAngle == endAngle) {
	                    if (rendering) {
	                        	if(fill)
	                        	{
	                        		setPaintColor(g,p,linecolor,null);
	                        	}else
	                        	{
	                        		g.setColor(linecolor);
	                        	}
	                            g.fillPolygon(border);
	                            g.setPaintMode();
	                            g.setColor(fillColor);
	                    }
	                }
	            }

	           
	                if (rendering) {
	                    if (startAngle != endAngle) {
	                        g.drawPolyline(border.xs(),
	                            border.ys(), border.count());
	                    } else {
	                        g.drawPolygon(border);
	                    }
	                }
	           
	            LongRectangle boundingZone = new LongRectangle(border.getBoundingBox());
	            annot.setDrawnBounds(boundingZone);
	            if(paused )
	            {
	            	boundingZone = new LongRectangle(border.getBoundingBox());
	            	  if (rendering) {
	                      g.drawRect((int) boundingZone.x,
	                          (int) boundingZone.y,
	                          (int) boundingZone.width,
	                          (int) boundingZone.height);
	                      
	            	  }
	            	
	            }
	        }

        
	        // The returned polygon holds the top, right, left and bottom midpoints of the border
	        // bounds, in that order.
	        Rectangle bounds = border.getBounds();
	        pl.addPoint(bounds.x + bounds.width / 2, bounds.y);
	        pl.addPoint((bounds.x + bounds.width),
	            (bounds.y + bounds.height / 2));
	        pl.addPoint(bounds.x, bounds.y + bounds.height / 2);
	        pl.addPoint(bounds.x + bounds.width / 2,
	            (bounds.y + bounds.height));

	    // The clip area is widened by the bounds of those four points, which equal the border
	    // bounds.
	    if (g.isClipping()) {
	        Rectangle rect = pl.getBounds();
	        updateClip(annot,
	            g.getGraphics(), rect.x, rect.y, rect.width,
	            rect.height);
	    }

	    return pl;
	}

	/**
	 * draw circle annotation
	 * 
	 * @param p
	 *            page image
	 * @param g
	 *            graphics instance
	 * @param a
	 *            annotation
	 * @param e
	 *            display panel
	 * @param observer
	 *            event listener
	 * @param updateBoundingZone
	 *            flag to indicate whether the hot area is updated
	 * @param isRollover
	 *            draw rollover shape or not
	 */
	private final void drawAnnotation(PageImage p, GraphicsContext g,Annotation a,DocumentPanel e, ActivationListener observer, boolean updateBoundingZone, boolean isRollover)
	    throws Exception {
        
		LongPoint pt = a.getCenter();
     	LongPoint pt1 = mapPointToContext(a.getAnchor(),g);
     	long width=a.getRadiusX();
	    long height=a.getRadiusY();
	    long width1 = scaleLength(width, a, p);
	    long height1 = scaleLength(height, a, p);
	    // At 90 and 270 degrees the radii are swapped before scaling. Radii of 50 by 20 are then
	    // drawn 20 wide by 50 high.
	    if(imageRotation == 90 || imageRotation == 270)
	    {
	    	width1=scaleLength(height, a, p);
	    	height1=scaleLength(width, a, p);
	    }
	    LongRectangle rect=null;

	    // The bounds check uses the unscaled radii around the centre, while the shape is drawn at
	    // pt1 with scaled radii. A centre of (100,80) with radii 50 and 20 gives (50,60,100,40).
	    rect = new LongRectangle(pt.x - width, pt.y - height, 2L * width, 2L * height);

	    if ( checkBounds(rect,a,g,p)) {
	        
	// In-view is only set when autoAdjust is off. An annotation outside the bounds is always
	// marked out of view.
	if (!autoAdjust) {
	            a.setInView(true);
	        } 
	        if (a.hasHotArea()) {
	        	a.clearHotArea();
	        } 
	         

	        int line_width;
	       
	        line_width = getLineWidth(a, p);

	        int startAngle = 0;
	        int endAngle = 0;
	      
	        PolygonExt polygon = drawCircleAnnotation(g, (int) pt1.x,
	                (int) pt1.y, (int) width1, (int) height1, line_width, a, e,
	                observer, startAngle, endAngle, isRollover);
	        if (a.hasHotArea()) {
	        int n = polygon.count();

	        for (int p2 = 0; p2 < n; p2++) {
	        	a.setPointMapping(p2, p2);
	        }
			
			rect = drawShape(g,a, polygon, e,e, AnnotationLayout.create(1,
	                a, p, rotation, autoAdjust), observer);

	        if (rect != null) {
	            // The hot area is replaced only when the caller asks for it.
	            if (updateBoundingZone) {
	            	a.setHotArea(rect.x, rect.y, rect.width,
	            		rect.height);
	            }
	        }
	        }
	    } else {
	        a.setInView(false);
	    }
	}
	
    /**
	 * count enabled items
	 * 
	 * @param a
	 *            Annotation shape
	 * @return int enabled items
	 */
	private final int countSelectedItems(Annotation a, DocumentPanel p) {
	    // Refreshes the button states before counting, so the count reflects the current rules. A
	    // null annotation skips the refresh, and an exception returns the partial count.
	    int count = 0;

	    try {
	        updateButtonStates(a,p);

	        for (int i = 0; i < itemCount; i++) {
	            AnnotationButton b = (AnnotationButton) itemList.elementAt(i);

	            if (b.isEnabled()) {
	                count++;
	            }
	        }
	    } catch (Exception ex) {
	    }

	    return count;
	}
    
    /**
	 * update the annotation panel button states for the given annotation
	 * 
	 * @param a
	 *            Annotation shape
	 */
	public final void updateButtonStates(Annotation a, DocumentPanel p) 
	{
	    if (a == null) {return;	    }

	    try 
	    {
	        // Every button-state change in this method runs under buttonLock.
	        synchronized (buttonLock)
	        {
	            // reset
	            for (int i = 0; i < itemCount;     i++)
	            {
	                // Enables every button except CheckButtons, which keep their current state.
	                // The rules below then disable what does not apply.
	                AnnotationButton b = (AnnotationButton) itemList.elementAt(i);	                
	                if( !((b instanceof CheckButton )))
	                	b.setEnabled(true);
	            }

	         
			    // selectItemByName shows or hides an item, while setButtonEnabled only greys it
			    // out. All items are shown here, and the permission check at the end can hide them
			    // again.
			    if (!annotationImage.isReady6() || hasPermission(a,documentKey)) 
			    {
			        for (int i = 0; i < itemCount; i++) 			        
			            selectItemByName(((AnnotationButton) itemList.elementAt(i)).getName(),true);		        			    
			    } 			    
			    // Text editing starts disabled. Only type 3 with sub-type 8 turns it back on.
			    setButtonEnabled( "annedittext", false);
			    if (AppUtil.isRestricted(annotationVersion,documentKey)  && !(Platform.isPrivileged())) 
		        {
			    	setButtonEnabled("anneditsecurity", false);
		        }else
		        {
		        	  setButtonEnabled("anneditsecurity", a.canEditSecurity(currentUser,ownerCheck)  && a.getSource() == 2);
		        
		        }  
	         	
			    // The font button is shown when font change is allowed but starts disabled. Types
			    // 7 and 9/7 enable it.
			    selectItemByName("annfont",DocumentFlags.forKey(documentKey).getBoolOption(DocumentFlags.FONT_CHANGE) && canChangeFont(a));			    
	            selectItemByName("annlinewidthmore", true);
	            selectItemByName("annlinewidthmore2", true);
	            selectItemByName("annlinewidthless", true);
	            // The second line-width-less button is hidden once the annotation is at its
	            // minimum width.
	            selectItemByName("annlinewidthless2",!a.isAtMinimumWidth(p));
	            setButtonEnabled("annfont", false);
	          	setButtonEnabled("annlinewidthmore2", false);
	            setButtonEnabled("annlinewidthless2", false);
	            setButtonEnabled("anntransparent", false);
	            setButtonEnabled("annalignmentleft", false);
	            setButtonEnabled("annalignmentcentre", false);
	            setButtonEnabled("annalignmentright", false);
	            setButtonEnabled("annheadmore", false);
	            setButtonEnabled("annheadless", false);
	            setButtonEnabled("annrotatel", false);
	            setButtonEnabled("annrotater", false);
	            setButtonEnabled("anndelete",  a.canDelete(currentUser, ownerCheck));
	            setButtonEnabled("anntxColor", false);
	            setButtonEnabled("annangleflip", false);
	            setButtonEnabled("annstrikethrough", false);
	            setButtonEnabled("annburn", false);
	            
	            // The burn button is enabled and shown only when the document is not licensed for
	            // edit, or isReady6 holds, and canBurn allows it. Its checked state mirrors
	            // isBurnMarked.
	            if (!annotationImage.getDocument().isLicensedForEdit()|| annotationImage.isReady6()) 
	            {
	                if (AnnotationParser.canBurn(annotationImage.getDocument(),a)) 
	                {
	                    setButtonEnabled("annburn", true);
	                    selectItemByName("annburn", true);
	                    
	                     if(a!=null)
	                     { 
	                    	 setButtonChecked("annburn", a.isBurnMarked()); 
	                      }                
	                }
	            }
	            
	            // Sub-type 9 can be rotated only when the image has angle 0 and transform code 0.
	            boolean angle0transformation0 = (annotationImage.getAngle() == 0) && (annotationImage.getTransformCode() == 0);
	            boolean plForeignSource=annotationImage.getDocument().hasDocumentState();
	            
	            // break typeRules leaves this whole block, skipping the sub-type switch. The
	            // hidden-button pass after the block still runs.
	            typeRules:
	            {
	            switch (a.getType()) 
	            {
	                case 1:
	                    break;

	                // The inner breaks leave only the sub-type switch, so type 3 still reaches the
	                // shared sub-type rules below.
	                case 3:
	                    switch (a.getSubType()) 
	                    {
	                        case 8:
	                            setButtonEnabled("annlinewidthmore", false);
	                            setButtonEnabled("annlinewidthless", false);
	                            setButtonEnabled("annlinecolor", false);
		                        setButtonEnabled("annedittext", true);
	                            if(plForeignSource)
	                            {
	                            	 setButtonEnabled("annfillcolor", false);
	                            }
	                            break;
	                        case 14:
	                            setButtonEnabled("annedittext", false);
	                            break;
	                    }

	                    break;

	                case 4:
	                    setButtonEnabled("annfillcolor", false);

	                    if (a.hasFixedLineWidth()) {
	                        setButtonEnabled("annlinewidthmore", false);
	                        setButtonEnabled("annlinewidthless", false);
	                    }

	                   break typeRules;

	                case 5:
	                    setButtonEnabled("annfillcolor", false);
	                    setButtonEnabled("annheadmore", true);
	                    setButtonEnabled("annheadless", true);

	                    break typeRules;
	                case 6:
	                    setButtonEnabled("annfillcolor", false);

	                    if (a.isAngled()) {
	                        setButtonEnabled("annlinewidthmore", false);
	                        setButtonEnabled("annlinewidthless", false);
	                        setButtonEnabled("annangleflip", true);
	                    }
	                    
	                    break typeRules;
	                case 7:
	                	setButtonEnabled("annlinewidthmore", false);
	                    setButtonEnabled("annlinewidthless", false);
	                    setButtonEnabled("annlinewidthmore2", true);
	                    setButtonEnabled("annlinewidthless2", true);
	                     if(DocumentFlags.forKey(documentKey).getBoolOption(DocumentFlags.FONT_CHANGE) && canChangeFont(a)  )
	                   {
	                        setButtonEnabled("annfont", true);
	                    }

			            setButtonEnabled("anntransparent",true);
			            
			            boolean iPrintEnabled=p.isPrintEnabled();
			            
			            if(iPrintEnabled)
			            {
			            	setButtonEnabled("annalignmentleft",true);
			            	setButtonEnabled("annalignmentright",true);					            				            	
			            	setButtonEnabled("annalignmentcentre",true);	
			            }
	                           	            	
			            setButtonEnabled("annstrikethrough",true);
			            // Rotation is always allowed when the document has no document state.
			            // Otherwise it needs a rotatable annotation or the TEXT_ROTATION flag.
			            if (!plForeignSource) {
			                setButtonEnabled("annrotatel", true);
			                setButtonEnabled("annrotater", true);
			            } else {
			                    boolean flag = ((a.getType() == 9)
			                    		|| a.isRotatable());
			                    if(!flag)
			                    {
			                    	flag=annotationImage.getDocument().hasFlag(DocumentFlags.TEXT_ROTATION);
			                    }
			                    if (flag) {
			                        setButtonEnabled("annrotatel", true);
			                        setButtonEnabled("annrotater", true);
			                    }
			               
			            }
	                  break typeRules;

	                case 9:

	                    switch (a.getSubType()) {
	                        case 7:
	                            setButtonEnabled("annlinewidthmore", false);
	                            setButtonEnabled("annlinewidthless", false);
	                            setButtonEnabled("annlinewidthmore2", true);
	                            setButtonEnabled("annlinewidthless2", true);
	                            if(DocumentFlags.forKey(documentKey).getBoolOption(DocumentFlags.FONT_CHANGE) && canChangeFont(a) )
	                                        {
	                                            setButtonEnabled("annfont", true);
	                                        }
	                            setButtonEnabled("anntransparent",true);
	                            if(p.isPrintEnabled())
	            	            {
	                            	setButtonEnabled("annalignmentleft",true);
	                            	setButtonEnabled("annalignmentcentre",true);	
	                            	setButtonEnabled("annalignmentright",true);		
	            	            
	            	            }
	    	                    setButtonEnabled("annrotatel",true);
	    	                    setButtonEnabled("annrotater",true);
	    	                    setButtonEnabled("annstrikethrough",true);
	                            break;

	                        case 9:
	                            setButtonEnabled("annlinewidthmore", false);
	                            setButtonEnabled("annlinewidthless", false);
	                            setButtonEnabled("annlinecolor", false);
	                            setButtonEnabled("annfillcolor", false);
	                            setButtonEnabled("annedittext", false);
	                            if(!plForeignSource )
	                                                {
	                                                    setButtonEnabled("annrotatel",angle0transformation0);         setButtonEnabled("annrotater",angle0transformation0);
	                                                }

	                            break;
	                    }

	                    break typeRules;

	                default:
	                    break typeRules;
			    }

	            // only types 1 and 3 reach the sub-type rules
	            switch (a.getSubType()) {
	                case 9:
	                    setButtonEnabled("annlinewidthmore", false);
	                    setButtonEnabled("annlinewidthless", false);
	                    setButtonEnabled("annlinecolor", false);
	                    setButtonEnabled("annfillcolor", false);
	                    setButtonEnabled("annedittext", false);
	                    if(!plForeignSource )
	                    {
	                        setButtonEnabled("annrotatel",angle0transformation0);
	                        setButtonEnabled("annrotater",angle0transformation0);
	                    }
	                    break;
	                case 11:
	                    setButtonEnabled("annedittext", false);
	                    break;
	                case 13:
	                    setButtonEnabled("annedittext", false);
	                    break;
	            }
	            }
	            //disable the buttons that are hidden for this annotation type
		    	ItemList hiddenButtons=null;

		    	if (annotationImage.getDocument() != null) 
		    	{						
		    		// Each button the document hides is hidden for every annotation type.
		    		String[] hidden = annotationImage.getDocument().getHiddenButtons();
		    		hiddenButtons = new ItemList("hiddenButtons");
		    		for (int h = 0; h < hidden.length; h++)
		    			hiddenButtons.put(hidden[h], new String[0]);
		    	}
		    	
		    	
		    	// hiddenButtons maps a tooltip to annotation type names. An empty array disables
		    	// that button for every annotation, and a listed name disables it only for that
		    	// type. Names on both sides go through normaliseCase before comparing.
		    	if (hiddenButtons!=null&&hiddenButtons.size()>0)
		        {
		    		String annotName=a.getTypeName();
		    		annotName=AppUtil.toLowerCaseFor(annotName,4,documentKey);
		        	for (int i = 0; i < itemCount; i++) 
				    {
		        		AnnotationButton b = (AnnotationButton) itemList.elementAt(i);         		
		        		String[] visibleitemlist= (String[]) hiddenButtons.get(b.getTooltip());// check for tooltip
		        		if(visibleitemlist!=null)
		        		{
		        			if(visibleitemlist.length==0)
		        			{
		        				setButtonEnabled(b.getName(), false);
		        			}else
		        			{
			        			for (int i1 = 0; i1 <visibleitemlist.length; i1++) 
					    		{   
					        		String itemname=visibleitemlist[i1];     
					        		itemname=AppUtil.toLowerCaseFor(itemname,4,documentKey);
					        		if(itemname.equals(annotName))
					        		{
					        			setButtonEnabled(b.getName(), false);
					        		}
					    		}
		        		     
		        			}
		        		}
				    }
		        
		        	// enabled2 is recomputed only when a hidden-button map is present.
		        	enabled2=false;
			        for (int i = 0; i < itemCount; i++) 
			        {
			        	if(((AnnotationButton) itemList.elementAt(i)).isEnabled())
			        	{
			        		enabled2=true;
			        		break;
			        	}
			        }
					
		        }
	            
		        // Without permission while isReady6 holds, every item except annburn is hidden.
		        if(annotationImage.isReady6() && !hasPermission(a,documentKey)   )
		        {	        	
		        	for (int i = 0; i < itemCount; i++) 
				    {
		        		String btnname=((AnnotationButton) itemList.elementAt(i)).getName();
		        		if(!"annburn" .equals(btnname))
		        			selectItemByName(btnname,false);
				    }	        	
		        }

	        }
	    } catch (Exception ex) {       
	    }
	}
    
	 
	/**
     * enable/disable button by name
     */
    private final void setButtonEnabled(String buttonName,
            boolean enable) {
    	// The name is matched after normaliseCase on both sides. Every matching button changes,
    	// not just the first. A null name does nothing, and an exception can leave the update half
    	// done.
    	if(buttonName!=null) 	       
            // enable/disable
		try {
			buttonName= AppUtil.toLowerCaseFor(buttonName,4,documentKey);
	            for (int i = 0; i < itemCount; i++) {
	                AnnotationButton b = (AnnotationButton) itemList
	                    .elementAt(i);
	                String name=b.getName();
	                if(name!=null)
	                {
                        name=AppUtil.toLowerCaseFor(name,4,documentKey);
		                if(name.equals(buttonName))
		                {
		                	b.setEnabled(enable);
		                }
	                }
	            }
    	}catch (Exception exc)
    	{
    		
    	}
       
    }
    
	/**
	 * check/uncheck button by name
	 */
	private final void setButtonChecked(String buttonName, boolean enable) {
		if (buttonName != null)
			try {
				buttonName = AppUtil.toLowerCaseFor(buttonName,
						4,documentKey);

				for (int i = 0; i < itemCount; i++) {
					AnnotationButton b = (AnnotationButton) itemList
							.elementAt(i);
					String name = b.getName();
					if (name != null) {
						name = AppUtil.toLowerCaseFor(name,
								4,documentKey);
						if (name.equals(buttonName)) {
							// The checked state is stored through setHovered. Failures are logged
							// rather than ignored.
							b.setHovered(enable);
						}
					}
				}
			} catch (Exception exc) {

				jiLogManager.handleException(documentKey,exc);
			}

	}
    
    /**
   	 * select item by name
   	 * 
   	 * @param itemName
   	 *            item name
   	 * @param showItem
   	 *            show/hide item
   	 * @return int item index
   	 */
    private final int selectItemByName(String itemName, boolean showItem) {
        // Returns the index of the last matching item, or -1 when the name is null or nothing
        // matches.
        int index = -1;

        if (itemName != null) {
            try {
                itemName = AppUtil.toLowerCaseFor(itemName,
                        4,documentKey);

                for (int i = 0; i < itemCount; i++) {
                    AnnotationButton b = (AnnotationButton) itemList.elementAt(i);

                    String name = b.getName();

                    if (name != null) {
                        name = AppUtil.toLowerCaseFor(name,
                                4,documentKey);

                        if (name.equals(itemName)) {
                            index = i;
                            b.setVisible(showItem);

                            // Hiding an item drops the hover and resets its index to 0, so it
                            // cannot keep a rollover look when shown again.
                            if (!showItem) {
                                if (i == hoverIndex) {
                                    hoverIndex = -1;
                                }

                                if (b.getIndex() != 0) {
                                    b.setIndex(0);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        return index;
    }
    
    /**
	 * repaint the rollover button when its mode changed
	 * 
	 * @param a
	 *            current annotation
	 * @param g
	 *            Graphics
	 * @param e
	 *            display panel
	 * @param observer
	 *            event listener
	 */
	public final void paintSelection(Annotation a, Graphics g, DocumentPanel e, ActivationListener observer ) {
		try {
			// hoverIndex of -1 means nothing is hovered. A button is repainted only when its mode
			// actually changes.
			if (hoverIndex >= 0) {
				AnnotationButton b = (AnnotationButton) itemList.elementAt(hoverIndex);
				if (lineHandle != null && b.equals(lineHandle)) {
					// The line handle applies to types 7 and 9, and the draft toggle only to type
					// 7.
					if (a.getType() == 7
							|| a.getType() == 9) {
						int mode = 0;
						if(a.isLineHandleActive()) {mode = 1;}

						if (lineHandle.getMode() != mode) {
							lineHandle.setMode(mode);
							paintAnnotation(b,g, e, observer,false,a);
						}
					}

					if (a.getType() == 7) {
						int mode = 0;

						if (a.isDraftActive()) {
							mode = 1;
						}

						if (draftShape.getMode() != mode) {
							draftShape.setMode(mode);
							paintAnnotation(b,g, e, observer,false,a);
						}
					}
				}

				if (angleFlipButton != null && b.equals(angleFlipButton)) {
					if (a.getType() == 6) {
						int mode = 0;

						if (a.isAngleFlipped()) {
							mode = 1;
						}

						if (angleFlipButton.getMode() != mode) {
							angleFlipButton.setMode(mode);
							paintAnnotation(b,g, e, observer,false,a);
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}
    

	public final synchronized void paintAll(boolean autoSave,Graphics g,DocumentPanel e,ActivationListener observer) {
        try {
            // autosave
    		this.autoSave = autoSave;
			

            // Nothing is painted unless isDirty2 reports a change. Buttons with a null name are
            // skipped.
            if (isDirty2()) {
                int index = 0;

                for (int i = 0; i < itemCount; i++) {
                    AnnotationButton b = (AnnotationButton) itemList.elementAt(i);

                    if (b.getName() != null) {
                    	
                        // Inactive buttons are reset to index 0. The hovered active button gets
                        // index 2, and other active buttons keep their index.
                        if(!b.isActive())
                        {
                        	if (b.getIndex() != 0) {
                        		b.setIndex( 0 );                          		
                        	}
                        }else{                    	                        
	                        if (i == hoverIndex) {
	                            index = 2;
	
	                            if (b.getIndex() != index) {
	                                b.setIndex(index);
	                            }
	                        }
                        }

                      Annotation a=annotationImage.getCurrentAnnotation();
                      if(i == hoverIndex)
                        paintAnnotation(b, g, e, observer,true,a);
                      else
                          paintAnnotation(b, g, e, observer,false,a);
                    }
                }
            }
        } 
        catch (Exception ex)
        {
        	
        	
        	
        }
    }
    
    /**
	 * check button availability
	 * 
	 * @param buttonName
	 *            button name
	 * @return boolean button availability
	 */
	private final boolean isButtonEnabled(String buttonName) {
		if (buttonName != null) {
			try {
				buttonName = AppUtil.toLowerCaseFor(buttonName,
						4,documentKey);

				for (int i = 0; i < itemCount; i++) {
					AnnotationButton b = (AnnotationButton) itemList
							.elementAt(i);

					String name = b.getName();

					if (name != null) {
						name = AppUtil.toLowerCaseFor(name,
								4,documentKey);

						if (name.equals(buttonName)) { 
							
							// Reports the first matching button's isActive. Unknown names and
							// exceptions both report true.
							return b.isActive();
						}
					}
				}
			} catch (Exception ex) {
				return true;
			}
		}

		return true;
	}

	
	private static final boolean isEditable(Annotation a, String user,boolean checkOwner,DocumentPanel mdoc){
		boolean result=true;
		// Hidden or locked annotations are not editable. isVisibleItem checks only hidden, so a
		// locked annotation can still be visible.
		if (a.isHidden()|| a.isLocked())
			result=false;
		else if (!isAnnotationVisible(a,user,checkOwner,mdoc)) 
			result=false;
		return result;
	}
	private static final boolean isVisibleItem(Annotation a, String user,boolean checkOwner,DocumentPanel mdoc){
		boolean result=true;
		if (a.isHidden())
			result=false;			
		else if (!isAnnotationVisible(a,user,checkOwner,mdoc)) 
			result=false;
		return result;
	}

	
	protected final LongRectangle drawShape(GraphicsContext g, Annotation a,PolygonExt shapePoly, Component c,DocumentPanel cc, int index,ActivationListener observer) {        
        // Draws through paintAnnotation_BAK with null and fixed flags in place of the extra
        // arguments.
        return paintAnnotation(g,a,shapePoly,c,cc,index,null,true,observer,false,false);
    }
	private static int instanceCounter = 0;
	private int buttonSize = 40;
	private int labelWidth = 60;
	private int clickCount = 0;
	private int handleDiameter = 0;
	private int handleRadius = 0;
	private int contentWidth = 0;
	private int contentHeight = 0;
	private static int idCounter = 0;
	private int buttonPadding = 0;
	private int buttonSpacing = 2;
	// guards against re-entrant painting
	private boolean paintingAnnotation = false;
	private int activeMask = 0;
	private int layoutFlags = 0;
	private String paintUser = null;
	/**
	 * Index of the toolbar placement tried last. When a fit is found, this is the placement that
	 * was used.
	 */
	private int activeIndex = -1;
	AnnotationMarker pendingDraw = null;


	/**
	 * Returns the expand box rectangle. It is non-null only when inSelection is true and the
	 * annotation is visible. The do/while(false) lets every early break fall through to the
	 * return, and the finally still restores XOR mode and smoothing.
	 */
	protected final LongRectangle paintAnnotation(GraphicsContext gc, Annotation annotation, 
										PolygonExt points, Component imageView, DocumentPanel document, 
										int area, PolygonExt clip, boolean inSelection, 
										ActivationListener container, boolean paintAll, boolean pendingUndo) {
		boolean isDrawing = gc.canDraw();
		Rectangle savedClip = null;
		LongRectangle resultBox = null;
		
		do {
			if (gc.isClosed()) {
				break;
			}
			
			boolean pushed = gc.isSmoothing();
			Color brush = null;

			if (isDrawing) {
				brush = gc.getXorColor();
				// XOR is switched off for handle drawing and switched back on at the end. This
				// only happens when it was on.
				if (brush != null) gc.setPaintMode();
				gc.setSmoothing(false);
			}
			
			try {
				if (points == null || activeItem == null) break;

				if (paintingAnnotation) break;
				
				try {
					// Set before any work so that a nested call stops at the guard above. The
					// finally clears it even when painting throws.
					paintingAnnotation = true;

					boolean drawActive = true;

					if (!annotation.isActive()) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER))
							jiLogManager.logText(documentKey, "ann actd=false");
				    	drawActive = false;							
					}

					if (!pendingUndo && annotationImage.undoDepth() > 0 && pendingDraw != null) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER))
							jiLogManager.logText(documentKey, "ann actd=false");
						drawActive = false;				
					}
					
					annotation.setPoints(points);
					annotation.setClipShape(clip);
					
					if (paintAll) {
						if (anchorRect != null) {
							// Only the first clip saved is kept, so the restore at the end returns
							// to the caller's clip and not to one set in between.
							if (savedClip == null) savedClip = gc.getClipBounds();
							gc.setClip(anchorRect.toRectangle());
						}
					} else {
						Rectangle clipRect = annotation.getClipRect(anchorRect);
						if (clipRect != null && gc.getClipBounds() == null) {
							if (savedClip == null) savedClip = gc.getClipBounds();
							gc.setClip(clipRect);
						}
					}
					
					
					if (drawActive && gc.getClipBounds() != null) {
						if (savedClip == null) savedClip = gc.getClipBounds();
						
						gc.setClip((int) anchorRect.x, (int) anchorRect.y,
								(int) anchorRect.width,	(int) anchorRect.height);
					}

					int numPoints = points.count();
					// Starts at the item size and at 0, so the min/max passes shrink and grow from
					// there.
					int minX = activeItem.width;
					int minY = activeItem.height;
					int maxX = 0;
					int maxY = 0;

					if (drawActive) annotation.setAnchorsShown(true);
					
					LongPoint polyPoint = null;
					
					
					// Without editing, bounds come from the raw points and the anchors are reset.
					// With editing, the loop below recomputes them with handle margins.
					if (!isEditable(annotation, paintUser, ownerCheck, document)) {
						for (int i = 0; i < numPoints; i++) {
							polyPoint = points.getPoint(i);
							minX = Math.min(minX, (int) polyPoint.x);
							minY = Math.min(minY, (int) polyPoint.y);
							maxX = Math.max(maxX, (int) polyPoint.x);
							maxY = Math.max(maxY, (int) polyPoint.y);
						}
						annotation.resetAnchors();								
						annotation.clearHandleAreas();							
					} else {
						minX = activeItem.width;
						minY = activeItem.height;
						maxX = 0;
						maxY = 0;
					}

					
					numPoints = points.count();
					// With handleSize2 = 10: hit area 12, handleRadius 6, fill square 10 drawn
					// from point - 5. The squares are centered on each point.
					int zoomAll = handleSize2 + 2;
					handleRadius = zoomAll / 2;
					handleDiameter = zoomAll - 2;
					clickCount = handleDiameter / 2;
					int activePoint = annotation.getSelectedPoint();
	
					if (activePoint < 0) this.inSelection = false;					
					
					annotation.clearHandleAreas();
					
					if (isDrawing) gc.setColor(Color.yellow);
					
					int fuzzyMask = numPoints - 1;

					if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER))
						jiLogManager.logText(documentKey, "ann anch 1");
					
					if (isEditable(annotation, paintUser, ownerCheck, document)) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER))
							jiLogManager.logText(documentKey, "ann anch 2");

						if (isDrawing) {
							for (int i = 0; i < numPoints; i++) {
								polyPoint = points.getPoint(i);

								// The point being dragged takes the selection color. Null or
								// yellow becomes red so it stands out from the yellow handles.
								if (activePoint == i && annotationImage.isDragging()) {
									Color color = annotation.getSelectionColor();
									if (color != null) {
										if (color.equals(Color.yellow)) 
											color = Color.red;
									} else {
										color = Color.red;
									}
									gc.setColor(color);
								} else {
									gc.setColor(Color.yellow);
								}
								if (drawActive)
									gc.fillRect((int) (polyPoint.x - clickCount), 
											(int) (polyPoint.y - clickCount), 
											handleDiameter, handleDiameter);

								gc.setColor(Color.black);
								if (drawActive) {
									// A 3 px tick marks the exact point inside its handle.
									gc.drawLine((int) (polyPoint.x - 1), (int) polyPoint.y, 
											(int) (polyPoint.x + 1), (int) polyPoint.y);
								}
							}
						}
					}

					if (isDrawing) gc.setColor(Color.black);
					
					int thickness = 1;
					boolean hasControlPoints = true;
					
					if (isEditable(annotation, paintUser, ownerCheck, document)) {
						for (int i = 0; i < numPoints; i++) {
							polyPoint = points.getPoint(i);

							if (isDrawing && drawActive) {
								// Each extra stroke is inset by one pixel on every side, which
								// thickens the outline inward.
								for (int s = 0; s < thickness; s++)
								gc.drawRect((int) (polyPoint.x - clickCount + s), 
										(int) (polyPoint.y - clickCount + s), 
										handleDiameter - 2*s, handleDiameter - 2*s);
							}
							// The hit area is 12x12 around the point, 2 px larger than the drawn
							// square. The bounds also grow by handleRadius.
							annotation.addHandleArea(polyPoint.x - handleRadius, polyPoint.y - handleRadius, 
									zoomAll, zoomAll);
							minX = Math.min(minX, (int) (polyPoint.x - handleRadius));
							minY = Math.min(minY, (int) (polyPoint.y - handleRadius));
							maxX = Math.max(maxX, (int) (polyPoint.x + handleRadius));
							maxY = Math.max(maxY, (int) (polyPoint.y + handleRadius));
						}
					}

					
					LongRectangle boundsRect = annotation.getTextBounds();
					
					if (boundsRect != null) {
						minX = Math.min(minX, (int) boundsRect.x);
						minY = Math.min(minY, (int) boundsRect.y);
						// Only the top-left corner of the text bounds is merged.
						maxX = Math.max(maxX, (int) boundsRect.x);
						maxY = Math.max(maxY, (int) boundsRect.y);
					}
					
					// Types 7, 8 and 9 skip label bounds. A label of zero width or height turns
					// off the border below.
					if (annotation.getType() != 9
							&& annotation.getType() != 8
							&& annotation.getType() != 7) {
						LongRectangle handleRect = annotation.getLabelBounds();
						if (handleRect != null) {
							if (handleRect.width == 0 || handleRect.height == 0) {
								hasControlPoints = false;
							} else {
								minX = Math.min(minX, (int) handleRect.x);
								minY = Math.min(minY, (int) handleRect.y);
								maxX = Math.max(maxX, (int) (handleRect.x + handleRect.width));
								maxY = Math.max(maxY, (int) (handleRect.y + handleRect.height));
							}
						}
					}


					boolean focusable = isVisibleItem(annotation, paintUser, ownerCheck, document);
					if (inSelection && focusable) {						
						int margin = 2;
						// The expand box is a square of side 2*clickCount (10). It sits just past
						// the bottom-right corner at maxX+1, maxY+1, with a plus sign of arm
						// length margin at its center.
						alignIndex = 2 * clickCount;
						resultBox = new LongRectangle(maxX + 1, maxY + 1, alignIndex, alignIndex);
						
						if (isDrawing) {
							// The field, not the parameter: white while a point is selected, pink
							// otherwise.
							if (this.inSelection) {
								gc.setColor(Color.white);
							} else {
								gc.setColor(Color.pink);
							}
							
							if (drawActive) {
								gc.fillRect((int) resultBox.x, (int) resultBox.y,
										(int) resultBox.width, (int) resultBox.height);								
							}
							gc.setColor(Color.black);
							
							if (drawActive) {
								gc.drawRect((int) resultBox.x, (int) resultBox.y,
										(int) resultBox.width, (int) resultBox.height);								
								gc.drawLine(maxX + 1 + clickCount - margin, maxY + 1 + clickCount, 
										maxX + 1 + clickCount + margin, maxY + 1 + clickCount);
								gc.drawLine(maxX + 1 + clickCount, maxY + 1 + clickCount - margin, 
										maxX + 1 + clickCount, maxY + 1 + clickCount + margin);
							}
						}
					}

					annotation.setExpandShown(inSelection);


					// The +1 makes the bounds pixel-inclusive. For example, minX 10 and maxX 20
					// give a width of 11.
					LongRectangle bounds = new LongRectangle(minX, minY, maxX - minX, maxY - minY);
					bounds.width = bounds.width + 1;
					bounds.height = bounds.height + 1;


					if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER))
						jiLogManager.logText(documentKey, "ann dr 1");

					if (hasControlPoints) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER))
							jiLogManager.logText(documentKey, "ann dr 2");
						// Type 7 gets a border only when it is filled.
						if (annotation.getType() == 7) {
							if (annotation.isFilled()) {
								if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER))
									jiLogManager.logText(documentKey, "ann dr 3");
								if (drawActive) {
									if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER))
										jiLogManager.logText(documentKey, "ann dr 4");
									drawBorder(gc, bounds, Color.gray, imageView, borderWidth);
								}
							}
						} else {
							if (drawActive) {
								drawBorder(gc, bounds, Color.gray, imageView, borderWidth);
							}
						}						
					}
					
					
					if (!annotation.isToolbarHidden()) {
						try {
							if (annotationImage != null && annotation.hasToolbar()) {
								buildToolbar(imageView, document);
								updateCustomButtonStates();
								if (drawing2) {
									int buttonCount = 0;
									buttonCount = countSelectedItems(annotation, 
											document);
									// Each button is 16 px. With 3 buttons, padding 0 and spacing
									// 2: 48 + 4 - 1 + 4 = 55 wide.
									contentWidth = buttonCount * 16;
									contentHeight = buttonCount * 16;
									
									int candidateWidth = contentWidth + 4 + (2*buttonPadding - 1) + buttonSpacing * (buttonCount - 1);
									int candidateHeight = idCounter + 4 + (2*buttonPadding - 1);
									int altCandidateHeight = contentHeight + 3 + (2*buttonPadding - 1) + buttonSpacing * (buttonCount - 1);
									int altCandidateWidth = instanceCounter + 5 + (2*buttonPadding - 1);								
									Rectangle r = gc.getClipBounds();
									
									int place = 0;
									boolean found = false;
									int dx = 3;
									
									// try positions around the bounds until the label box fits inside the clip
									try {
										// Placements 0 to 15 are tried in order, first above and
										// below, then left and right, then the corners. The first
										// that fits inside the clip with a 4 px margin wins. Past
										// 15, the default case always ends the loop.
										do {
											switch (place) {
												case 0:
													labelWidth = candidateWidth;
													handleSize = candidateHeight;
													canvasWidth = (int) bounds.x;
													buttonSize = (int) (bounds.y - handleSize - dx);
													activeIndex = place;
													break;
												case 1:
													labelWidth = candidateWidth;
													handleSize = candidateHeight;
													canvasWidth = (int) (bounds.x + bounds.width - labelWidth);
													buttonSize = (int) (bounds.y - handleSize - dx);
													activeIndex = place;
													break;
												case 2:
													labelWidth = candidateWidth;
													handleSize = candidateHeight;
													canvasWidth = (int) bounds.x;
													buttonSize = (int) (bounds.y + bounds.height + dx + 2 + handleRadius);
													activeIndex = place;
													break;
												case 3:
													labelWidth = candidateWidth;
													handleSize = candidateHeight;
													canvasWidth = (int) (bounds.x + bounds.width - labelWidth) - 3;
													buttonSize = (int) (bounds.y + bounds.height + dx);
													activeIndex = place;
													break;
												case 4:
													labelWidth = altCandidateWidth;
													handleSize = altCandidateHeight;
													canvasWidth = (int) (bounds.x - labelWidth - dx);
													buttonSize = (int) bounds.y;
													activeIndex = place;
													break;											
												case 5:
													labelWidth = altCandidateWidth;
													handleSize = altCandidateHeight;
													canvasWidth = (int) (bounds.x - labelWidth - dx);
													buttonSize = (int) (bounds.y + bounds.height - handleSize);
													activeIndex = place;
													break;											
												case 6:
													labelWidth = altCandidateWidth;
													handleSize = altCandidateHeight;
													canvasWidth = (int) (bounds.x + bounds.width + dx + 2 + handleRadius);
													buttonSize = (int) bounds.y;
													activeIndex = place;
													break;											
												case 7:
													labelWidth = altCandidateWidth;
													handleSize = altCandidateHeight;
													canvasWidth = (int) (bounds.x + bounds.width + dx);
													buttonSize = (int) (bounds.y + bounds.height - handleSize) - 3;
													activeIndex = place;
													break;											
												case 8:
													labelWidth = candidateWidth;
													handleSize = candidateHeight;
													canvasWidth = (int) (bounds.x - labelWidth - dx);
													buttonSize = (int) (bounds.y - handleSize - dx);
													activeIndex = place;
													break;											
												case 9:
													labelWidth = candidateWidth;
													handleSize = candidateHeight;
													canvasWidth = (int) (bounds.x + bounds.width + dx);
													buttonSize = (int) (bounds.y - handleSize - dx);
													activeIndex = place;
													break;											
												case 10:
													labelWidth = candidateWidth;
													handleSize = candidateHeight;
													canvasWidth = (int) (bounds.x - labelWidth - dx);
													buttonSize = (int) (bounds.y + bounds.height + dx);
													activeIndex = place;
													break;											
												case 11:
													labelWidth = candidateWidth;
													handleSize = candidateHeight;
													canvasWidth = (int) (bounds.x + bounds.width + dx + handleRadius) + 2;
													buttonSize = (int) (bounds.y + bounds.height + dx + handleRadius) + 2;
													activeIndex = place;
													break;											
												case 12:
													labelWidth = altCandidateWidth;
													handleSize = altCandidateHeight;
													canvasWidth = (int) (bounds.x - labelWidth - dx);
													buttonSize = (int) (bounds.y - handleSize - dx);
													activeIndex = place;
													break;
												case 13:
													labelWidth = altCandidateWidth;
													handleSize = altCandidateHeight;
													canvasWidth = (int) (bounds.x + bounds.width + dx);
													buttonSize = (int) (bounds.y - handleSize - dx);
													activeIndex = place;
													break;											
												case 14:
													labelWidth = altCandidateWidth;
													handleSize = altCandidateHeight;
													canvasWidth = (int) (bounds.x - labelWidth - dx);
													buttonSize = (int) (bounds.y + bounds.height + dx);
													activeIndex = place;
													break;
												case 15:
													labelWidth = altCandidateWidth;
													handleSize = altCandidateHeight;
													canvasWidth = (int) (bounds.x + bounds.width + dx);
													buttonSize = (int) (bounds.y + bounds.height + dx);
													activeIndex = place;
													break;					
												default:
													try {
														// Falls back to the overlap of anchorRect and the
														// bounds. If that throws, it falls back to the spot
														// above the bounds, the same as case 0.
														LongRectangle innerRect = anchorRect.intersect(bounds);
														labelWidth = candidateWidth;
														handleSize = candidateHeight;
														canvasWidth = (int) innerRect.x;
														buttonSize = (int) innerRect.y;
														buttonArea = new LongRectangle(canvasWidth, buttonSize, labelWidth, handleSize);
														found = true;
														activeIndex = place;
													} catch (Exception e) {
														labelWidth = candidateWidth;
														handleSize = candidateHeight;
														canvasWidth = (int) bounds.x;
														buttonSize = (int) (bounds.y - handleSize - dx);
														buttonArea = new LongRectangle(canvasWidth, buttonSize, labelWidth, handleSize);													
														found = true;
														activeIndex = place;
													}
											}
											if (!found) {
												buttonArea = new LongRectangle(canvasWidth, buttonSize, labelWidth + 4, handleSize + 4);
												// If the clip is null this throws and the loop ends.
												// The line after the loop then uses the values of
												// the placement last computed.
												Rectangle test = r.intersection(buttonArea.toRectangle());
												// Fits only when the whole margined box lies inside
												// the clip.
												if (!(test.width < labelWidth + 4 || test.height < handleSize + 4)) {
													buttonArea = new LongRectangle(canvasWidth, buttonSize, labelWidth, handleSize);
													found = true;
													// found is now true, so the loop condition ends the
													// loop.
													continue;
												}
												place++;
											}
										} while (!found);
									} catch (Exception e) {										
									}
										
									// Always rebuilt without the 4 px margin, whichever way the
									// loop ended.
									buttonArea = new LongRectangle(canvasWidth, buttonSize, labelWidth, handleSize);																	
								}

								drawLabel(imageView, container, annotation);	
							}
						} catch (Exception e) {
						}					
					}


					// Covers the handle overhang. With radius 6: x - 6 and width + 19.
					bounds.x -= handleRadius;
					bounds.y -= handleRadius;
					bounds.width += 1 + 3 * handleRadius;
					bounds.height += 1 + 3 * handleRadius;
					
					
					// Adds the toolbar area, with 2 px extra on the left and top and 12 px on the
					// right and bottom.
					if (buttonArea != null) {
						int x = (int) Math.min(bounds.x, buttonArea.x);
						int y = (int) Math.min(bounds.y, buttonArea.y);
						int width = Math.max((int) (bounds.x + bounds.width), (int) (buttonArea.x + buttonArea.width));
						int height = Math.max((int) (bounds.y + bounds.height), (int) (buttonArea.y + buttonArea.height));
						bounds.x = x - 2;
						bounds.y = y - 2;
						bounds.width = width - bounds.x + 12;
						bounds.height = height - bounds.y + 12;						
					}
					
					// Extends left and top to the clip shape's origin. Width and height become at
					// least the clip's width and height.
					if (clip != null) {
						Rectangle clipBounds = clip.getBounds();
						if (clipBounds.x < bounds.x) {
							bounds.width += bounds.x - clipBounds.x;
							bounds.x = clipBounds.x; 
						}
						if (clipBounds.y < bounds.y) {
							bounds.height += bounds.y - clipBounds.y;
							bounds.y = clipBounds.y;
						}
						bounds.width = Math.max(bounds.width, clipBounds.width);
						bounds.height = Math.max(bounds.height, clipBounds.height);
					}
					// One more pixel on every side.
					bounds.x -= 1;
					bounds.y -= 1;
					bounds.width += 2;
					bounds.height += 2;


					// Adds the label rectangle by taking the bounds of both rectangles' corners.
					LongRectangle handleRect = annotation.getLabelBounds();
					if (handleRect != null && handleRect.width > 0 && handleRect.height > 0) {
						PolygonExt p = new PolygonExt();
						p.addPoint((int) handleRect.x, (int) handleRect.y);
						p.addPoint((int) (handleRect.x + handleRect.width), (int) (handleRect.y + handleRect.height));
						p.addPoint((int) bounds.x, (int) bounds.y);
						p.addPoint((int) (bounds.x + bounds.width), (int) (bounds.y + bounds.height));
						bounds = new LongRectangle(p.getBounds());
					}						


					annotation.setDrawnBounds(bounds);
				} catch (Exception e) {
					jiLogManager.handleException(documentKey, e);
				} finally {
					paintingAnnotation = false;
				}

				// Runs after the inner finally, so the clip is restored even when painting failed.
				if (savedClip != null) {
					try {
						gc.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);							
					} catch (Exception e) { }
				}
			} finally {
				if (brush != null) gc.setXorMode(brush);
				// Smoothing is switched back on only when it was on before.
				if (pushed) gc.setSmoothing(pushed);
			}
			
		} while (false);

		return resultBox;
	}

	
	/**
	 * Mode bit 4 paints only the focus layer. Otherwise layers 1 and 2 are painted once when
	 * anchored and painted again when anchoring ends. The highlighted flag keeps each of these
	 * from running twice.
	 */
	private final void paintLayers(GraphicsContext gc, Annotation annotation, Component c, boolean anchored, ActivationListener container, int mode) {
		if (gc.isClosed()) return;

		if ((mode & 4) > 0) {

			paintLayer(gc, annotation, c, anchored, container, mode, 4);

		} else if (anchored) {
			
			if (!annotation.isHighlighted()) {
				// The mode is stored so the un-highlight pass uses the same layers that were
				// drawn.
				activeMask = mode;
				paintAllLayers(gc, annotation, c, anchored, container, mode);
				annotation.setHighlighted(true);
			}
			
		} else if (annotation.isHighlighted()) {
			// A second XOR pass of the brackets erases them. The border layer is painted over from
			// the canvas because highlighted is still true.
			paintAllLayers(gc, annotation, c, anchored, container, activeMask);
			annotation.setHighlighted(false);
		}

	}


	private final void paintAllLayers(GraphicsContext gc, Annotation annotation, Component c, boolean anchored, ActivationListener container, int mode) {
		paintLayer(gc, annotation, c, anchored, container, mode, 1);				
		paintLayer(gc, annotation, c, anchored, container, mode, 2);				
	}

	/**
	 * Paints one layer, and only when its bit is set in both masks. Hidden or inactive annotations
	 * are skipped.
	 */
	private final void paintLayer(GraphicsContext gc, Annotation annotation, Component c, boolean anchored, ActivationListener container, int tagMask, int layerMask) {
		do {
			if (!annotation.isVisible() || !annotation.isActive()) break;

			GraphicsContext br = gc.copy();
			Graphics layerGraphics = br.getGraphics();
			Color directorySeparator = java.awt.Color.white;

			LongRectangle boundRect = annotation.getBounds();

			Color borderColor = Color.gray;

			// Layer 1 is a gray border 2 px outside the shape. Layer 2 is XOR corner brackets.
			// Layer 4 is a blue border 5 px outside.
			switch (tagMask & layerMask) {
			case 1:

				int thickness = 1;
				int padding = 1;

				LongRectangle b2 = new LongRectangle(boundRect.toRectangle());
				b2.x = b2.x - thickness - padding;
				b2.y = b2.y - thickness - padding;
				b2.width += 2 * (thickness + padding);
				b2.height += 2 * (thickness + padding);

				br.setPaintMode();
				borderColor = Color.gray;
				br.setColor(borderColor);
				// When not yet highlighted, draws the border. When highlighted, repaints the
				// canvas over the border area to erase it.
				if (!annotation.isHighlighted()) {
					drawBorder(br, b2, borderColor, c, borderWidth);
				} else {
					Rectangle clip = br.getClipBounds();
					br.setClip(b2.toRectangle());
					annotationImage.getCanvas().paint(layerGraphics);
					br.setClip(clip);
					annotation.setBorderPending(false);
				}
				break;
			case 2:
				br.setXorMode(Color.black);

				int bracketSize = 12;
				int bracketWidth = 4;
				int dx = 5;

				// Small shapes push the brackets further out. The minimum size is 2*4 + 2*12 + 4 =
				// 36, so a width of 10 gives dx = (36 - 10) / 4 = 6.
				if ((boundRect.width < (2 * bracketWidth + 2* bracketSize + 4))) {
					dx = (int) Math.max(dx, ((2 * bracketWidth + 2* bracketSize + 4) - boundRect.width) / 4);
				}

				if ((boundRect.height < (2 * bracketWidth + 2* bracketSize + 4))) {
					dx = (int) Math.max(dx, ((2 * bracketWidth + 2* bracketSize + 4) - boundRect.height) / 4);
				}

				Rectangle brBounds = new Rectangle(boundRect.toRectangle());

				brBounds.x = brBounds.x - dx - bracketWidth;
				brBounds.y = brBounds.y - dx - bracketWidth;
				brBounds.width = brBounds.width + 1 + 2 * (dx + bracketWidth);
				brBounds.height = brBounds.height + 1 + 2 * (dx + bracketWidth);

				layerGraphics.setColor(directorySeparator);
				// Each corner gets a 12x4 horizontal bar and a 4x8 vertical bar. Together they
				// form an L.
				layerGraphics.fillRect(brBounds.x, brBounds.y, 
						bracketSize, bracketWidth);
				layerGraphics.fillRect(brBounds.x, brBounds.y + brBounds.height - bracketWidth, 
						bracketSize, bracketWidth);
				layerGraphics.fillRect(brBounds.x + brBounds.width - bracketSize, brBounds.y, 
						bracketSize, bracketWidth);
				layerGraphics.fillRect(brBounds.x + brBounds.width - bracketSize, 
						brBounds.y + brBounds.height - bracketWidth, bracketSize, bracketWidth);

				//left, right

				layerGraphics.fillRect(brBounds.x, brBounds.y + bracketWidth, 
						bracketWidth, bracketSize - bracketWidth);
				layerGraphics.fillRect(brBounds.x + brBounds.width - bracketWidth, brBounds.y + bracketWidth, 
						bracketWidth, bracketSize - bracketWidth);
				layerGraphics.fillRect(brBounds.x , brBounds.y + brBounds.height - bracketSize, 
						bracketWidth, bracketSize - bracketWidth);
				layerGraphics.fillRect(brBounds.x + brBounds.width - bracketWidth, brBounds.y + brBounds.height - bracketSize, 
						bracketWidth, bracketSize - bracketWidth);

				br.setPaintMode();
				break;
			case 4:				
				thickness = 4;
				padding = 1;

				b2 = new LongRectangle(boundRect.toRectangle());
				b2.x = b2.x - thickness - padding;
				b2.y = b2.y - thickness - padding;
				b2.width += 2 * (thickness + padding);
				b2.height += 2 * (thickness + padding);

				br.setPaintMode();
				borderColor = Color.blue;
				br.setColor(borderColor);
				// When not focused, the canvas is repainted over the blue border to remove it.
				if (annotation.isFocused()) {
					drawBorder(br, b2, borderColor, c, 0);
				} else {
					Rectangle clip = br.getClipBounds();
					br.setClip(b2.toRectangle());
					annotationImage.getCanvas().paint(layerGraphics);
					br.setClip(clip);
					annotation.setBorderPending(false);
				}				
				break;
			default:
				break;
			}
		} while (false);

	}


	/**
	 * Uses the buttonArea left by the last paintAnnotation call. It may be null if no toolbar was
	 * placed.
	 */
	public final void drawLabel(Component imageView, ActivationListener container, Annotation annotation) {
		scheduleDraw(buttonArea, imageView, annotationImage, container, annotation);
	}
   private boolean active = false;
   private int padding = 0;
   private int cursorType = 2;
   /**
    * -1 means no drag point has been stored yet. See movedEnough.
    */
   private int lastX = -1;
   private int lastY = -1;
   private boolean enabled3 = true;
   private LongRectangle currentPanel = null;
   private int columnCount2 = 0;
   private int dragRight = 0;
   private int dragTop = 0;
   private int dragBottom = 0;
   /**
    * Static, so it is shared by every instance.
    * Written by every encodeAnnotations call and shared by all instances.
    */
   private static String encoding = null;
   private boolean locked = false;
   private boolean dirty4 = false;
   private boolean rendering = false;
   private LongPoint anchorPoint;

   /**
    * Paints the annotation toolbar only when the annotation is visible, the view is not dragging,
    * the annotation has a toolbar and the current user may edit it. When a delay applies, or
    * painting cannot run now, the work goes to a single DeferredRefresh thread. Any exception is
    * swallowed.
    */
   private final void scheduleDraw(LongRectangle bounds, Component component, ImageView2 view, ActivationListener listener, Annotation annotation) {
      if (!annotation.isHidden()) {
         if (!view.isDragging()) {
            if (annotation.hasToolbar()) {
               if (annotation.isEditableBy(this.currentUser, this.ownerCheck)) {
                  try {
                     this.locked = true;
                     if (AppUtil.enhancedEditing && annotation.usesMode(this.imageRotation)) {
                        if (annotation.getEditDelay() > 0L) {
                           // At most one DeferredRefresh exists at a time. A second request while
                           // one is pending only moves that task to the new annotation and bounds
                           // instead of starting another thread.
                           if (this.pendingTask == null) {
                              this.pendingTask = new DeferredRefresh(bounds, component, view, listener, annotation);
                              NamedThread thread = new NamedThread(this.documentKey, this.pendingTask);
                              thread.start();
                           } else {
                              this.pendingTask.setTarget(annotation, bounds);
                           }

                           return;
                        }
                     } else if (annotation.getDisplayDelay() > 0L) {
                        if (this.pendingTask == null) {
                           this.pendingTask = new DeferredRefresh(bounds, component, view, listener, annotation);
                           NamedThread thread = new NamedThread(this.documentKey, this.pendingTask);
                           thread.start();
                        } else {
                           this.pendingTask.setTarget(annotation, bounds);
                        }

                        return;
                     }

                     // Records the bounds that paintAnnotations copies and then compares against.
                     // A later call that changes them while a paint is running makes that paint
                     // lay out again.
                     this.currentPanel = new LongRectangle(bounds);
                     if (this.eventThread != null) {
                        return;
                     }

                     if (this.enabled3) {
                        if (this.enabled2) {
                           try {
                              // Final copies so the anonymous Runnable can capture them. The draw
                              // graphics are fetched when the Runnable runs, not when it is
                              // queued.
                              final ImageView2 paintView = view;
                              final ActivationListener paintListener = listener;
                              Runnable painter = null;
                              if (paintView != null) {
                                 painter = new Runnable() {
                                    public void run() {
                                       Graphics g = paintView.getDrawGraphics();
                                       AnnotationEditor.this.drawAnnotations(g, paintView, paintListener);
                                       if (g != null) g.dispose();
                                    }
                                 };
                              }

                              if (painter != null) {
                                 Config.runTask(painter, true, this.documentKey);
                              }
                              return;
                           } catch (Exception exception) {
                              jiLogManager.handleException(this.documentKey, exception);
                              return;
                           }
                        }
                        return;
                     }

                     // With painting disabled, falls back to one deferred thread. Nothing starts
                     // when one is already pending.
                     if (this.pendingTask != null) {
                        return;
                     }

                     this.pendingTask = new DeferredRefresh(bounds, component, view, listener, annotation);
                     NamedThread thread = new NamedThread(this.documentKey, this.pendingTask);
                     thread.start();
                  } catch (Exception ignored) {
                  }
               }
            }
         }
      }
   }

   public final void clearDirty() {
      this.dirty4 = false;
   }

   public final boolean isDirty2() {
      return this.dirty4;
   }

   private final void drawAnnotations(Graphics graphics, ImageView2 view, ActivationListener listener) {
      GraphicsContext context = new GraphicsContext(graphics, view, this.flagSet.get(), view.getSettings().getBoolOption(DocumentFlags.ANNOTATION_SCALING));
      this.paintAnnotations(context, view, listener);
   }

   private final void paintAnnotations(GraphicsContext context, ImageView2 view, ActivationListener listener) {
      boolean painting = context.isPainting();
      // Reentrant calls, and calls made while the image is dragging or still has pending work,
      // return without painting. The rendering flag is cleared in the finally block, so an
      // exception cannot leave painting blocked.
      if (!this.annotationImage.isDragging() && this.annotationImage.getPendingCount() == 0 && !this.rendering) {
         try {
            this.rendering = true;
            synchronized(this.buttonLock) {
               // Works on a copy so that a change to currentPanel during painting can be detected
               // in the loop below.
               LongRectangle area = new LongRectangle(this.currentPanel);
               boolean relayout = true;
               if (this.enabled2) {
                  Annotation selected = this.annotationImage.getSelectedAnnotation();

                  // repeat while the panel bounds change during painting
                  while (relayout && selected != null) {
                     relayout = false;
                     this.layoutAnnotations(area);
                     Color background = view.getBackground();
                     // layoutAnnotations clears drawing2 after a layout, so the selection is
                     // cleared only once layout has run.
                     if (!this.drawing2) {
                        this.clearSelection();
                     }

                     // paintAnnotation skips buttons when a selection exists unless this flag is
                     // set. Setting it here makes every button paint during this pass, until
                     // clearDirty resets it.
                     this.dirty4 = true;
                     if (painting) {
                        context.setColor(background);
                        context.fillRect((int)area.x + 1, (int)area.y + 1, (int)area.width, (int)area.height);
                        context.setColor(background.darker());
                        context.drawRect((int)area.x, (int)area.y, (int)area.width, (int)area.height);
                     }

                     for(int index = 0; index < this.itemCount; ++index) {
                        AnnotationButton button = (AnnotationButton)this.itemList.elementAt(index);
                        if (button instanceof CheckButton) {
                           ((CheckButton)button).setComponent((Component)view);
                        }

                        // State 2 is painted as pressed. Every other state is painted as not
                        // pressed.
                        if (button.getMode() == 2) {
                           this.paintAnnotation(button, context.getGraphics(), view, listener, true, selected);
                        } else {
                           this.paintAnnotation(button, context.getGraphics(), view, listener, false, selected);
                        }

                        // When the panel bounds moved while buttons were being painted, the rest
                        // of the buttons are abandoned. The outer loop then repaints everything
                        // into the new area.
                        if (this.currentPanel != null && (area.x != this.currentPanel.x || area.y != this.currentPanel.y || area.width != this.currentPanel.width || area.height != this.currentPanel.height)) {
                           area = new LongRectangle(this.currentPanel);
                           this.layoutAnnotations(area);
                           relayout = true;
                           break;
                        }
                     }
                  }

                  if (selected != null) {
                     selected.setToolbarShown(true);
                     if (!selected.isFrameShown() && AppUtil.enhancedEditing && selected.usesMode(this.imageRotation)) {
                        PolygonExt outline = selected.getShape();
                        if (outline != null) {
                           this.paintOutline(context, selected, outline, view, view.getSettings(), AnnotationLayout.create(1, selected, this.activeShape, this.rotation, this.autoAdjust), selected.getStyle(), false, listener, true, false);
                        }

                        // Draws the frame only when a frame colour is set and the left edge is not
                        // negative.
                        if (selected.hasFrame() && selected.getFrameColor() != null && selected.getFrameLeft() >= 0 && selected.isFrameShown()) {
                           context.setColor(selected.getFrameColor());
                           int left = selected.getFrameLeft();
                           int right = selected.getFrameRight();
                           int top = selected.getFrameTop();
                           int bottom = selected.getFrameBottom();
                           int corner = 0;
                           if (selected.hasRoundedCorners()) {
                              corner = 5;
                           }

                           // Round corners leave a 5-pixel gap at each corner. In the square,
                           // enhanced case every edge moves one pixel inward. For example, with
                           // left=10 and right=50 the top edge runs from 11 to 49 and the bottom
                           // edge from 11 to 48.
                           if (selected.hasRoundedCorners() || !AppUtil.enhancedEditing) {
                              context.drawLine(left + corner, top, right - corner, top);
                              context.drawLine(left, top + corner, left, bottom - corner);
                              context.drawLine(right, top + corner, right, bottom - corner);
                              context.drawLine(left + corner, bottom, right - corner, bottom);
                           } else {
                              context.drawLine(left + corner + 1, top, right - corner - 1, top);
                              context.drawLine(left + 1, top + corner + 1, left + 1, bottom - corner - 1);
                              context.drawLine(right - 1, top + corner + 1, right - 1, bottom - corner - 1);
                              context.drawLine(left + corner + 1, bottom - 1, right - corner - 2, bottom - 1);
                           }

                           selected.setFrameDrawn(true);
                        }

                        PolygonExt labelShape = selected.getLabelShape();
                        if (labelShape != null && this.renderer != null) {
                           this.renderer.drawLabel(labelShape, context, selected.getLabel(), selected.getLabelStyle(), AppUtil.enhancedEditing && selected.usesMode(this.imageRotation), this.anchorRect, this, selected);
                        }
                     }
                  }
               }
            }
         } finally {
            this.rendering = false;
         }
      }

   }

   private final void paintAnnotation(AnnotationButton button, Graphics graphics, Component component, ActivationListener listener, boolean pressed, Annotation selected) {
      boolean painting = this.flagSet.get();
      if (button.isActive()) {
         if (selected == null || this.dirty4) {
            LongRectangle bounds = button.getBounds();
            if (painting) {
               graphics.setColor(component.getBackground());
               graphics.fillRect((int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height);
            }

            try {
               // The image inset is 2 pixels, or 3 when the button is down, so a pressed button's
               // image moves one pixel right and down.
               int offset = 2;
               if (button.getMode() == 1 || button.isHovered()) {
                  ++offset;
               }

               if (painting) {
                  Image image;
                  if (DocumentFlags.getBoolOptionValue(this.documentKey, DocumentFlags.FLAT_TOOLBAR)) {
                     if (pressed && button.isEnabled()) {
                        graphics.setColor(Config.getTheme(this.documentKey).getSelectedColor(this.documentKey));
                        image = button.getIconFor(listener, Config.getTheme(this.documentKey).getSelectedColor(this.documentKey));
                        if (DocumentSettings.isSet(DocumentFlags.GRADIENT_TOOLBAR, this.documentKey) && Config.supportsGradients() && Config.getTheme(this.documentKey).useGradient(this.documentKey)) {
                           Rectangle rectangle = bounds.toRectangle();
                           // The gradient fill stops 2 pixels short on the right and 1 pixel short
                           // at the bottom of the button bounds.
                           rectangle.width -= 2;
                           rectangle.height--;
                           GraphicUtil.fillGradient(graphics, rectangle, Config.getTheme(this.documentKey).getSelectedColor(this.documentKey), Config.getTheme(this.documentKey).getGradientColor(this.documentKey), true);
                        } else {
                           graphics.fillRect((int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height);
                        }
                     } else {
                        graphics.setColor(component.getBackground());
                        image = button.getIcon(listener);
                        graphics.fillRect((int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height);
                     }
                  } else {
                     image = button.getIcon(listener);
                  }

                  if (image != null) {
                     if (button.getMode() != 1 && !button.isHovered()) {
                        graphics.drawImage(image, (int)(bounds.x + 1L + (long)offset), (int)(bounds.y + (long)offset), null);
                     } else {
                        graphics.drawImage(image, (int)(bounds.x + 1L + (long)offset), (int)(bounds.y + (long)offset), null);
                     }
                  }
               }
            } catch (Exception ignored) {
            }

            this.annotationManager.setBounds(bounds.toRectangle());
            if (button.isEnabled() && (pressed || button.isHovered())) {
               Color highlight = this.annotationManager.getHighlightColor();
               // Colours the manager does not supply fall back to the document theme.
               if (highlight == null) {
                  highlight = Config.getTheme(this.documentKey).getHighlightColor();
               }

               Color shadow = this.annotationManager.getShadowColor();
               if (shadow == null) {
                  shadow = Config.getTheme(this.documentKey).getShadowColor();
               }

               int left = (int)bounds.x;
               int top = (int)bounds.y;
               // Subtracting 1 keeps the bevel lines inside the bounds. For example, x=10 and
               // width=20 give right=29.
               int right = (int)(bounds.x + bounds.width - 1L);
               int bottom = (int)(bounds.y + bounds.height - 1L);
               // A raised button gets a light top-left edge and a dark bottom-right edge. A button
               // in state 1, or one that is pressed, gets the reverse, so it looks sunken.
               if (button.getMode() != 1 && !button.isHovered()) {
                  graphics.setColor(highlight);
               } else {
                  graphics.setColor(shadow);
               }

               graphics.drawLine(left, top, left, bottom);
               graphics.drawLine(left, top, right, top);
               if (button.getMode() != 1 && !button.isHovered()) {
                  graphics.setColor(shadow);
               } else {
                  graphics.setColor(highlight);
               }

               graphics.drawLine(right, top, right, bottom);
               graphics.drawLine(left, bottom, right, bottom);
            }

         }
      }
   }

   private boolean isMirroredNow() {
      // Reports left-to-right when there is no image or no settings.
      if (this.annotationImage != null && this.annotationImage.getSettings() != null) {
         return this.annotationImage.getSettings().getBoolOption(DocumentFlags.RIGHT_TO_LEFT);
      }

      return false;
   }

   /**
    * A null annotation counts as editable. A locked or protected annotation, or a document marked
    * read-only, does not.
    */
   private boolean isReadOnly(Annotation annotation) {
      if (annotation == null) {
         return false;
      } else if (annotation.isLocked()) {
         return true;
      } else if (annotation.isProtected()) {
         return true;
      } else {
         if (this.annotationImage != null && this.annotationImage.getSettings() != null) {
            if (this.annotationImage.getSettings().getBoolOption(DocumentFlags.READ_ONLY)) {
               return true;
            }
         }

         return false;
      }
   }

   /** The view moves, sizes or deletes an annotation only when this holds: not while it is read-only. */
   public final boolean canChangeAnnotation(Annotation annotation) {
      return !this.isReadOnly(annotation);
   }

   // Flows the visible buttons into rows, right to left when mirrored.
   private final void layoutAnnotations(LongRectangle area) {
      // Runs only once per request. drawing2 is cleared at the start, so repeated paints reuse the
      // stored button bounds.
      if (this.drawing2) {
         this.drawing2 = false;
         boolean mirrored = this.isMirroredNow();
         // In right-to-left mode rows start at the right edge and move left.
         long rowStart = area.x + (long)this.padding;
         if (mirrored) {
            rowStart = area.x + area.width - (long)this.padding;
         }

         long currentX = rowStart;
         long currentY = area.y + (long)this.padding;
         long rowHeight = 0L;
         // The toolbar's whole bounds: the area and every row the buttons flow into.
         this.toolbarBounds = new LongRectangle(area);

         for(int index = 0; index < this.itemCount; ++index) {
            AnnotationButton button = (AnnotationButton)this.itemList.elementAt(index);
            if (button.isActive()) {
               DimensionRef size = button.getSize();
               long buttonX = currentX + 1L;
               if (mirrored) {
                  // Each button box is 3 pixels wider and 2 pixels taller than its image size.
                  buttonX = currentX - size.width - 3L;
               }

               LongRectangle buttonBounds = new LongRectangle(buttonX, currentY + 1L, size.width + 3L, size.height + 2L);
               rowHeight = Math.max(rowHeight, size.height);
               if (!mirrored) {
                  currentX += size.width + 1L + (long)this.cursorType;
                  // The wrap check runs after the button is placed, so the button that crosses the
                  // limit stays on the current row and the next one starts a new row. For example,
                  // with area.x=0, width=100, padding=0, cursorType=2 and 20-wide buttons, buttons
                  // sit at 1, 24, 47, 70 and 93. The sixth starts the next row.
                  if (currentX > area.x + area.width - 4L) {
                     currentX = rowStart;
                     // Rows advance by the tallest image on the row plus 3 pixels.
                     currentY += rowHeight + 3L;
                     rowHeight = 0L;
                  }
               } else {
                  currentX -= size.width + 1L + (long)this.cursorType;
                  if (currentX < area.x + (long)this.padding + 4L) {
                     currentX = rowStart;
                     currentY += rowHeight + 3L;
                     rowHeight = 0L;
                  }
               }

               button.setBounds(buttonBounds);
               this.toolbarBounds = this.toolbarBounds.union(buttonBounds);
            }
         }

      }
   }

   /**
    * Returns null until a button area has been set.
    */
   public final Rectangle getSelectedBounds() {
      return this.buttonArea != null ? this.buttonArea.toRectangle() : null;
   }

   public final LongRectangle getSelectedArea() {
      return this.buttonArea;
   }

   public final int getSelectedIndex() {
      return this.activeIndex;
   }

   public final boolean canAnnotate(ImageView2 view) {
      return false;
   }

   public final void reset() {
      this.active = false;
      this.hoverIndex = -1;
      this.inSelection = false;
      this.resetHover();
      this.lastX = -1;
      this.lastY = -1;
   }

   private void drawDashedLine(GraphicsContext context, long x1, long y1, long x2, long y2, Color color, Component component, int dashLength) {
      boolean painting = context.isPainting();
      if (painting) {
         context.setColor(color);
      }

      if (dashLength > 0) {
         // retryLimit sets the drawn part of each step: each step is retryLimit+dashLength long
         // and dashLength of it is left blank. For example, a 60-pixel span with dashLength 3
         // gives 10 steps of 6, each drawing 3 pixels. Callers pass x2>=x1 and y2>=y1.
         int dashCount = Math.max((int)((x2 - x1) / (long)(retryLimit + dashLength)), (int)((y2 - y1) / (long)(retryLimit + dashLength)));
         double stepX = ((double)x2 - (double)x1) / (double)dashCount;
         double dashX = Math.max(stepX - (double)dashLength, 0.0D);
         double stepY = ((double)y2 - (double)y1) / (double)dashCount;
         double dashY = Math.max(stepY - (double)dashLength, 0.0D);
         double currentX = (double)x1;
         double currentY = (double)y1;

         for(int index = 0; index < dashCount; ++index) {
            if (painting) {
               context.drawLine((int)currentX, (int)currentY, (int)(currentX + dashX), (int)(currentY + dashY));
            }

            currentX += stepX;
            currentY += stepY;
         }

         // Not when printing: caps the far end of the line so it reaches x2 or y2 exactly,
         // whatever rounding the dash steps left.
         if (!context.isPrinting() && painting) {
            context.drawLine((int)((double)x2 - dashX), (int)y1, (int)x2, (int)y1);
            context.drawLine((int)x2, (int)((double)y2 - dashY), (int)x2, (int)y2);
         }
      } else {
         context.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
      }

   }

   private void drawBorder(GraphicsContext context, LongRectangle rect, Color color, Component component, int dashLength) {
      if (color == null) {
         color = Color.gray;
      }

      if (dashLength > 0) {
         this.drawDashedLine(context, rect.x, rect.y, rect.x + rect.width, rect.y, color, component, dashLength);
         this.drawDashedLine(context, rect.x + rect.width, rect.y, rect.x + rect.width, rect.y + rect.height, color, component, dashLength);
         this.drawDashedLine(context, rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height, color, component, dashLength);
         this.drawDashedLine(context, rect.x, rect.y, rect.x, rect.y + rect.height, color, component, dashLength);
      } else {
         // The solid edges start or stop one pixel short, so the top-left, top-right and
         // bottom-right corner pixels are each drawn by only one edge.
         this.drawDashedLine(context, rect.x, rect.y, rect.x + rect.width, rect.y, color, component, dashLength);
         this.drawDashedLine(context, rect.x + rect.width, rect.y + 1L, rect.x + rect.width, rect.y + rect.height, color, component, dashLength);
         this.drawDashedLine(context, rect.x, rect.y + rect.height, rect.x + rect.width - 1L, rect.y + rect.height, color, component, dashLength);
         this.drawDashedLine(context, rect.x, rect.y + 1L, rect.x, rect.y + rect.height, color, component, dashLength);
      }

   }

   public void removeAnnotation(Annotation annotation) {
      try {
         this.annotationImage.remove(annotation);
      } catch (Exception ignored) {
      }

   }

   private final int flipX(PageImage image, int x, int flags) {
      // Bit 1 of flags mirrors x across the image width. For example, width 100 and x=30 give 70.
      return (flags & 1) > 0 ? image.getWidth() - x : x;
   }

   private final int flipY(PageImage image, int y, int flags) {
      // Bit 2 of flags mirrors y across the image height.
      return (flags & 2) > 0 ? image.getHeight() - y : y;
   }

   /**
    * Returns null when adding annotations is disabled for the panel. If setup or adding fails, the
    * exception is logged and the annotation is still returned.
    */
   public final Annotation createAnnotation(DocumentPanel panel, int page, AnnotationList handler) {
      if (!this.isEditPermitted(panel)) {
         jiLogManager.logAnnotText(this.documentKey, "Adding an annotation has been disabled");
         return null;
      } else {
         Annotation annotation = AnnotationFactory.getInstance().createNamed("pagerotation", panel);
         annotation.setInternal(true);

         try {
            annotation.initData(16, new String[0]);
            annotation.setState(2);
            annotation.setPage(page);
            annotation.setRotation(0);
            handler.addAnnotation(annotation, false, panel);
         } catch (Exception exception) {
            jiLogManager.handleException(this.documentKey, exception);
         }

         SecurityModel security = annotation.getSecurityModel();
         // Server-managed, secured panels take default properties. Elsewhere the panel's security
         // info is applied when present, and the owner is set afterwards.
         if (panel.isServerManaged() && panel.isSecured()) {
            AnnotationUtil.applySecurityModel(annotation, security, panel);
         } else {
            if (panel.getSecurityInfo() != null) {
               security = this.applySecurity(annotation, security, panel);
            }

            security.setOwner(this.currentUser);
         }

         return annotation;
      }
   }

   public void applyAnnotInfo(DocumentPanel panel, int page, AnnotationList handler, String filterId, String filterVersion, boolean perPage) {
      String name = "ANNOTINFO";
      // Per-page entries are named with the page appended, for example "ANNOTINFO3". The shared
      // entry always uses page -1.
      if (perPage) {
         name = new StringBuffer().append("ANNOTINFO").append(page).toString();
      } else {
         page = -1;
      }

      Annotation info = handler.findAnnotation(name);
      if (info == null) {
         this.createAnnotInfo(panel, handler, filterId, filterVersion, page);
      } else {
         this.updateAnnotInfo(panel, info, filterId, filterVersion, page);
      }

   }

   public final void createAnnotInfo(DocumentPanel panel, AnnotationList handler, String filterId, String filterVersion, int page) {
      Annotation info = AnnotationFactory.getInstance().createForPage(page, panel);

      try {
         info.initData(20, Annotation.buildInfoData(page, filterId, filterVersion));
         info.setState(2);
         // A page of -1 leaves the page unset on the new entry.
         if (page != -1) {
            info.setPage(page);
         }

         handler.addAnnotation(info, false, panel);
      } catch (Exception exception) {
         jiLogManager.handleException(this.documentKey, exception);
      }

      SecurityModel security = info.getSecurityModel();
      if (panel.isServerManaged() && panel.isSecured()) {
         AnnotationUtil.applySecurityModel(info, security, panel);
      } else {
         if (panel.getSecurityInfo() != null) {
            security = this.applySecurity(info, security, panel);
         }

         security.setOwner(this.currentUser);
      }

      jiLogManager.logAnnotText(this.documentKey, new StringBuffer().append("Created ANNOTINFO - filterId: ").append(filterId).append(", filterVersion: ").append(filterVersion).append(", page: ").append(page).toString());
   }

   public void updateAnnotInfo(DocumentPanel panel, Annotation info, String filterId, String filterVersion, int page) {
      if (info.getData() != null) {
         String currentId = info.getProperty("FILTERID");
         String currentVersion = info.getProperty("FILTERVERSION");
         // With page -1 the stored PAGE is not read and counts as matching. Otherwise PAGE must
         // hold an integer, or parseInt throws out of this method.
         int currentPage = -1;
         if (page != -1) {
            currentPage = Integer.parseInt(info.getProperty("PAGE"));
         }

         // filterId and filterVersion must not be null here. Unchanged data is left as it is, so
         // no needless update is made.
         if (filterId.equals(currentId) && filterVersion.equals(currentVersion) && page == currentPage) {
            jiLogManager.logAnnotText(this.documentKey, "The ANNOTINFO has not changed - not updating");
         } else {
            String[] data = Annotation.buildInfoData(page, filterId, filterVersion);

            try {
               info.setData(data);
               // A changed entry is set to state 1. Newly created entries use state 2.
               info.setState(1);
            } catch (Exception exception) {
               jiLogManager.handleException(this.documentKey, exception);
            }

            jiLogManager.logAnnotText(this.documentKey, new StringBuffer().append("Updated ANNOTINFO - filterId: ").append(filterId).append(", filterVersion: ").append(filterVersion).append(", page: ").append(page).toString());
         }
      } else {
         jiLogManager.logAnnotText(this.documentKey, "The ANNOTINFO does not contain any data");
      }

   }
	private AnnotationHelper helper;
	private boolean checkOwner = false;
	private String userName = null;
	private ImagePanel imagePanel = null;
	private static int margin = 10;
	/**
	 * -1 or 0 means the next click starts a new shape. Higher values count completed clicks or the
	 * vertex being dragged.
	 */
	private int currentIndex = -1;
	private static int threshold = 3;
	private int delay = 40;
	private boolean firstPoint = true;
	private Tooltip tooltip = null;
	private boolean finished = false;
	private int startX = -1;
	private int startY = -1;
	/**
	 * isBusy reports true while this is non-null. ClickTask clears it when it ends.
	 */
	private Thread worker = null;
	private Button button = null;
	private boolean changed = false;
	private int securityMode = 0;

	// Dispatches a single click from a background thread.
	class ClickTask implements Runnable
	{
		int x = 0;
		int y = 0;
		boolean toggle = true;
		private final AnnotationEditor editor;

		public ClickTask(int x, int y, boolean toggle)
		{
			editor = AnnotationEditor.this;
			this.x = x;
			this.y = y;
			this.toggle = toggle;
		}

		/**
		 * Any exception skips the click without reporting it.
		 */
		public final void run()
		{
			try
			{
				StartupUtil.pause(Defaults.traceCategory, 37, editor.documentKey);
				if (isBusy(editor) && getHoverIndex(editor) >= 0)
				{
					editor.active2 = true;
					editor.lastTime = System.currentTimeMillis();
					editor.postEvent(new ClickEvent(getImageCache(editor), 1, x, y,
						getImageCache(editor).getModifiers(), toggle, editor.documentKey));
				}
			}
			catch (Exception ex)
			{
				return;
			}
			finally
			{
				// Cleared in finally so isBusy drops back even when the click is skipped or fails.
				editor.worker = null;
			}
		}
	}

	/**
	 * Builds a new annotation of the given type at the screen point and returns it. Returns null
	 * when adding is disabled, when the filter rejects the type, or when an exclusive annotation
	 * already exists for the layer.
	 */
	public Annotation createAnnotation(PageImage pageImage, int page,
		int type, int screenX, int screenY, Color color, Color fillColor, int layer,
		DocumentPanel documentPanel, double scale, String text, int style,
		FontInfo targetDevice, int fontSize, int degree, AnnotationList annotationList,
		ActivationListener listener, String creator, String subject, String title,
		Annotation2 defaults) throws Exception
	{
		// This refusal is only logged; no dialog is shown.
		if (!isEditPermitted(documentPanel))
		{
			jiLogManager.logAnnotText(documentKey,
				"Adding an annotation has been disabled");
			return null;
		}
		else if (documentPanel.hasAnnotationFilter() && !SearchHost.accepts(
			type, AnnotationUtil.getProperty(documentPanel, null,
				Annotation.typeFor(type, defaults), "burnable"),
			documentPanel.getBooleanSetting(DocumentFlags.BURN_ENABLED), documentPanel.getAllowedTypes()))
		{
			// A type rejected by the filter is reported to the user by name (message 1714).
			String typeName = AnnotationUtil.getTypeName(type, documentKey);
			DialogUtil.showError(MessageResources.getMessage(1714, documentKey,
				new Object[]{typeName}), documentPanel, documentKey);
			return null;
		}
		// isNew comes from PRESERVE_SELECTION and decides whether new text starts selectable.
		boolean isNew = documentPanel.getBooleanSetting(DocumentFlags.PRESERVE_SELECTION);
		// A non-null defaults replaces the caller's colour, fill, font and degree even with nulls.
		// A null backgroundColor therefore turns fill off, and degree takes defaults.fontSize.
		if (defaults != null) color = defaults.foregroundColor;
		if (defaults != null) fillColor = defaults.backgroundColor;
		if (defaults != null) targetDevice = defaults.fontInfo;
		if (defaults != null) degree = defaults.fontSize;
		// These hold the image-space x and y of the screen point, not scales. Every shape starts
		// at this point.
		int scaleFactor = flipX(pageImage, screenX, page);
		int scaleFactor2 = flipY(pageImage, screenY, page);
		boolean showInfo = false, flyout = false, editable = false;
		if (defaults != null) showInfo = defaults.highlightEnabled;
		if (defaults != null) flyout = defaults.useDash;
		if (defaults != null) editable = defaults.solidFill;
		double ratio = 1.0;
		if (defaults != null) ratio = defaults.scaleFactor;
		dragging = false;
		// Layers below 1 become 1, so 0 or -3 both give layer 1. The value is used as index, in
		// the duplicate check and in the history stamp.
		int layerNumber = Math.max(layer, 1);
		int styleId = AnnotationFactoryHelper.computeStyle(
			type, false, (fillColor != null), defaults, documentPanel, scale, layerNumber);
		Annotation annot = null;
		// Must run before selectedIndex is set. resetPending reports the previous selection and
		// sets selectedIndex back to -1.
		resetPending();
		selectedIndex = type;
		currentIndex = -1;
		firstPoint = true;
		canUndo = false;
		int labelId = 0;
		boolean usePolygon = documentPanel.isCompatMode();
		String label = AnnotationFactoryHelper.label(
			type, style, annotationList, documentKey);
		switch (type)
		{
			case 1:
			{
				Color lineColor = documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR);
				annot = AnnotationFactory.getInstance().createRect(
					fillColor, lineColor, styleId, documentPanel, new Rectangle(scaleFactor,
					scaleFactor2, 0, 0));
				annot.setLabel(label);
				if (color != null) annot.setColor(color);
			}
			break;
			case 9:
			{
				if (color == null) color = documentPanel.getColor(DocumentFlags.DEFAULT_TEXT_COLOR);
				String content = AppUtil.normalize(text);
				annot = AnnotationFactory.getInstance().create(
					label, color, styleId, documentPanel);
				annot.setPageScale(pageImage.getOffsetX(), pageImage.getOffsetY(),
					pageImage.getScale());
				// Type 9 content goes through the security step before the inline-editable branch,
				// so both paths see it.
				setAnnotationText(documentPanel, annot, content);
				if (annot.isInlineEditable())
				{
					if (usePolygon) annot.setAlign(0);
					// The font size is rescaled by angle only when the annotation already reports
					// a non-zero size.
					if (annot.getFontSize() != 0)
					{
						fontSize = AnnotationUtil.scaleByAngle(fontSize, 0, annot.getFontAngle(), usePolygon);
					}
					// targetDevice is the caller's FontInfo, or defaults.fontInfo, and the lines
					// below change it in place.
					annot.setFont(targetDevice);
					if (annot.isCustomFont())
					{
						annot.setSize(fontSize);
						int height = AnnotationUtil.scaleByAngle(annot.getFontResourceHeight(),
							annot.getFontSize(), annot.getFontAngle(), usePolygon);
						targetDevice.font = new Font(FontUtil.getDefaultFontName(),
							documentPanel.getIntOption(DocumentFlags.FONT_STYLE), height);
						targetDevice.family = FontUtil.getFamily(targetDevice.font, Locale.ENGLISH);
						// Ascent and descent are both set to the point size. For example, a
						// 12-point font gives 12 and 12.
						targetDevice.ascent = targetDevice.font.getSize();
						targetDevice.descent = targetDevice.font.getSize();
						targetDevice.bold = targetDevice.font.isBold();
						targetDevice.italic = targetDevice.font.isItalic();
						targetDevice.plain = targetDevice.font.isPlain();
						annot.setFont(targetDevice);
					}
					else annot.setSize(fontSize);
					annot.setContent(userName, 9, 0, content,
						scaleFactor, scaleFactor2, isNew);
					if (color != null) annot.setColor(color);
					annot.bindDocument(documentPanel, documentKey, listener,
						pageImage.getSource());
					if (DocumentSettings.isEnabled(DocumentFlags.TEXT_SELECTABLE, documentKey))
					{
						boolean selectable = isNew;
						// Starts from isNew, but a type 7 result is made unselectable when
						// ALLOW_ADJUST is off and the page number or rotation is non-zero.
						if (selectable && !DocumentFlags.getBoolOptionValue(documentKey,
							DocumentFlags.ALLOW_ADJUST) && annot.getType() == 7
							&& (documentPanel.getPageNumber() != 0 ||
								documentPanel.getRotation() != 0))
						{
							selectable = false;
						}
						annot.refreshBounds();
						annot.setSelectable(selectable);
					}
					annot.setRotation(degree);
					if (usePolygon) annot.setFilled(true);
					// A null fill hides the annotation. defaults.fillMode then overrides this: 0
					// hides, 1 shows, any other value leaves it as it is.
					if (fillColor == null) annot.setVisible(false);
					if (defaults != null)
					{
						switch (defaults.fillMode)
						{
							case 0x00000000:
							{
								annot.setVisible(false);
								break;
							}
							case 1:
							{
								annot.setVisible(true);
								break;
							}
							default:{}
						}
					}
					// This break leaves the switch, so inline-editable text never gets
					// setScaleFactor or setAutoFit.
					break;
				}
				annot.setContent(userName, 9, 0, content,
					scaleFactor, scaleFactor2, isNew);
				if (color != null) annot.setColor(color);
				annot.setScaleFactor(ratio);
				annot.setAutoFit(DocumentSettings.isEnabled(DocumentFlags.AUTO_FIT, documentKey));
			}
			break;
			case 7:
			{
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_TEXT_COLOR), styleId, documentPanel);
				annot.setPageScale(pageImage.getOffsetX(),
					pageImage.getOffsetY(), pageImage.getScale());
				annot.setMultiline(true);
				annot.setWrap(true);
				if (usePolygon) annot.setAlign(0);
				annot.setFont(targetDevice);
				if (annot.getFontSize() != 0)
				{
					fontSize = AnnotationUtil.scaleByAngle(
						fontSize, 0, annot.getFontAngle(), usePolygon);
				}
				if (DocumentFlags.forKey(documentKey).getBoolOption(
					DocumentFlags.USE_FONT_SERVICE))
				{
					String fontName = FontUtil.resolveFont(documentKey,
						FontUtil.getDefaultFontName(), documentPanel, listener,
						jiLogManager.isTrace(jiLogManager.TRACE_ANNOT));
					// An empty name or "v1bitmap" keeps the name but resets the font instead of
					// building a FontInfo.
					if (AppUtil.isEmpty(fontName) ||
						"v1bitmap".equals(fontName))
					{
						annot.setFontName(fontName);
						annot.setSize(fontSize);
						annot.resetFont();
					}
					else
					{
						annot.setFontName(fontName);
						annot.setSize(fontSize);
						int height = AnnotationUtil.scaleByAngle(
							annot.getFontResourceHeight(), annot.getFontSize(),
							annot.getFontAngle(), usePolygon);
						targetDevice.font = FontUtil.resolveFontObject(fontName,
							documentPanel.getIntOption(DocumentFlags.FONT_STYLE),
							height, listener, documentPanel, documentKey,
							jiLogManager.isTrace(jiLogManager.TRACE_ANNOT));
						targetDevice.family = FontUtil.getFamily(targetDevice.font, Locale.ENGLISH);
						targetDevice.ascent = targetDevice.font.getSize();
						targetDevice.descent = targetDevice.font.getSize();
						targetDevice.bold = targetDevice.font.isBold();
						targetDevice.italic = targetDevice.font.isItalic();
						targetDevice.plain = targetDevice.font.isPlain();
						annot.setFont(targetDevice);
					}
				}
				else annot.setSize(fontSize);
				// The text starts as a single space. The real text only goes through the security
				// step below, and only when it is non-empty.
				annot.setContent(userName, 7, 0, " ",
					scaleFactor, scaleFactor2, isNew);
				annot.bindDocument(documentPanel, documentKey,
					listener, pageImage.getSource());
				annot.setRotation(degree);
				if (usePolygon) annot.setFilled(true);
				if (color != null) annot.setColor(color);
				if (fillColor == null) annot.setVisible(false);
				if (defaults != null)
				{
					switch (defaults.fillMode)
					{
						case 0x00000000:
						{
							annot.setVisible(false);
							break;
						}
						case 1:
						{
							annot.setVisible(true);
							break;
						}
						default:
						{
						}
					}
				}
				if (!AppUtil.isEmpty(text)) setAnnotationText(documentPanel, annot, text);
				if (!DocumentFlags.getBoolOptionValue(documentKey,
					DocumentFlags.ALLOW_ADJUST))
				{
					if (annot.getType() == 7)
					{
						if (documentPanel.getPageNumber() != 0 ||
							documentPanel.getRotation() != 0)
							annot.setSelectable(false);
					}
				}
			}
			break;
			case 2:
			{
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				// Starts as a 1 by 1 box at the point, to be grown while dragging.
				annot.setRectangle(scaleFactor, scaleFactor2, 1L, 1L);
				if (color != null) annot.setColor(color);
			}
			break;
			case 3:
			{
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				Polygon points = new Polygon();
				// Polygon types start with one point; further points are added while editing.
				points.addPoint(scaleFactor, scaleFactor2);
				annot.setShape(type, points);
				if (color != null) annot.setColor(color);
			}
			break;
			case 6:
			{
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				Polygon points = new Polygon();
				points.addPoint(scaleFactor, scaleFactor2);
				annot.setShape(type, points);
				if (flyout) annot.setCurved(true);
				if (editable) annot.setClosed(true);
				if (color != null) annot.setColor(color);
			}
			break;
			case 10:
			{
				// Only type 10 enables undo here.
				canUndo = true;
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				Polygon points = new Polygon();
				points.addPoint(scaleFactor, scaleFactor2);
				annot.setShape(type, points);
				if (color != null) annot.setColor(color);
			}
			break;
			case 12:
			{
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				Polygon points = new Polygon();
				points.addPoint(scaleFactor, scaleFactor2);
				annot.setShape(type, points);
				if (color != null) annot.setColor(color);
			}
			break;
			case 14:
			{
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				Polygon points = new Polygon();
				points.addPoint(scaleFactor, scaleFactor2);
				annot.setShape(type, points);
				annot.setFilled(true);
				if (color != null) annot.setColor(color);
			}
			break;
			case 4:
			{
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				// Start and end are the same point, so the line has zero length until dragged.
				annot.setLine(scaleFactor, scaleFactor2, scaleFactor, scaleFactor2);
				if (showInfo) annot.setBorderVisible(true);
				if (color != null) annot.setColor(color);
			}
			break;
			case 5:
			{
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				annot.setLine(scaleFactor, scaleFactor2, scaleFactor, scaleFactor2);
				if (color != null)
				{
					annot.setColor(color);
					// For arrows a given colour also becomes the fill colour.
					annot.setFillColor(color);
				}
			}
			break;
			case 11:
			{
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				annot.setPoint(type, scaleFactor, scaleFactor2, 0L, 0L);
				if (color != null) annot.setColor(color);
				if (defaults != null) annot.setArrowStyle(defaults.arrowStyle);
			}
			break;
			case 13:
			{
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				annot.setPoint(type, scaleFactor, scaleFactor2, 0L, 0L);
				annot.setFilled(true);
				if (color != null) annot.setColor(color);
				if (style == 1)
				{
					// With style 1 the fill is cleared and fillColor is nulled, so the fill block
					// below skips this annotation.
					annot.setFillColor((Color) null);
					fillColor = null;
				}
			}
			break;
			case 8:
			{
				// Only type 8 sets this. It lets SECURITY_ID set the security level further down.
				labelId = 1;
				annot = AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel);
				// Notes get a default width and height rather than zero size.
				annot.setNoteBounds(scaleFactor, scaleFactor2,
					AppUtil.getDefaultWidth(),
					AppUtil.getDefaultHeight(),
					"", documentPanel.getBooleanSetting(DocumentFlags.SHOW_OUTLINE));
				annot.setHidden(false);
			}
			break;
			default:{}
		}
		if (annot != null)
		{
			annot.setModified(true);
			String documentProcedure = documentPanel.getDescription();
			if (defaults != null && defaults.lineWidth && annot.supportsWidth())
			{
				// The annotation has already been built; a duplicate for this layer and user drops
				// it before anything else is applied.
				if (annotationList.isDuplicate(layerNumber, userName, checkOwner))
				{
					DialogUtil.showError(MessageResources.getMessage(
						1782, documentKey), null, documentKey);
					return null;
				}
				else annot.setExclusive(defaults.lineWidth);
			}
			if (defaults != null) annot.setAlpha(defaults.opacity);
			if (defaults != null && defaults.labelText != null) annot.setLabel(defaults.labelText);
			if (defaults != null && defaults.description != null) annot.setTooltip(defaults.description);
			if (usePolygon && documentPanel.isHistoryEnabled())
			{
				annot.setHistoryId(annot.getId());
				AnnotationUtil.stampType(annot,
					new StringBuffer("<type> ").append(Integer.toString(layerNumber)).
						append('-').append(annot.getTypeName()).toString(), documentPanel);
			}
			//attach the security if applicable
			SecurityModel security = annot.getSecurityModel();
			// With compat mode and history both on, the security model comes from AnnotationUtil.
			// Otherwise the custom library is consulted only when a library name is set, and the
			// context is always set to the user.
			if (!usePolygon || !documentPanel.isHistoryEnabled())
			{
				if (documentPanel.getSecurityLibraryName() != null)
					security = applySecurity(annot, security, documentPanel);
				security.setContext(userName);
			}
			else security = AnnotationUtil.applySecurityModel(annot, security, documentPanel);
			if (AppUtil.isEnabledFor(securityMode, documentKey))
			{
				if (labelId == 1 && documentPanel.getIntOption(DocumentFlags.SECURITY_ID) != -1)
					security.setLevel(documentPanel.getIntOption(DocumentFlags.SECURITY_ID));
			}
			// The layer is always 2; the clamped layer number goes into the index.
			annot.setLayer(2);
			annot.setIndex(layerNumber);
			annot.setPersistent(true);
			annot.setViewBounds(new Dimension(pageImage.getWidth(), pageImage.getHeight()),
				pageImage.getOffsetX(), pageImage.getOffsetY(), pageImage.getScale());
			annot.setTransform(pageImage.getTransform());
			// Fill rules by type. 7 enables fill but stays unfilled. 1 keeps its own colour. 11,
			// 12, 3, 6 and 10 use the fill as line colour only when no colour was given. 13 and 14
			// do the same only when style is not 1. 5 ignores the fill. Every other type has its
			// colour replaced by the fill.
			if (fillColor != null)
			{
				if (annot.getType() == 7)
				{
					annot.setFillEnabled(true);
					annot.setFillColor(fillColor);
					annot.setFilled(false);
				}
				else if (annot.getType() == 1)
				{
					annot.setFillEnabled(true);
					annot.setFillColor(fillColor);
				}
				else if (annot.getType() == 11)
				{
					if (color == null) annot.setColor(fillColor);
					annot.setFillEnabled(true);
					annot.setFillColor(fillColor);
				}
				else if (annot.getType() == 12)
				{
					if (color == null) annot.setColor(fillColor);
					annot.setFillEnabled(true);
					annot.setFillColor(fillColor);
				}
				else if (annot.getType() == 13)
				{
					if (style != 1)
					{
						if (color == null) annot.setColor(fillColor);
						annot.setFillEnabled(true);
						annot.setFillColor(fillColor);
					}
				}
				else if (annot.getType() == 14)
				{
					if (style != 1)
					{
						if (color == null) annot.setColor(fillColor);
						annot.setFillEnabled(true);
						annot.setFillColor(fillColor);
					}
				}
				else if (annot.getType() == 3)
				{
					if (color == null) annot.setColor(fillColor);
					annot.setFillEnabled(true);
					annot.setFillColor(fillColor);
				}
				else if (annot.getType() == 6)
				{
					if (color == null) annot.setColor(fillColor);
					annot.setFillEnabled(true);
					annot.setFillColor(fillColor);
				}
				else if (annot.getType() == 10)
				{
					if (color == null) annot.setColor(fillColor);
					annot.setFillEnabled(true);
					annot.setFillColor(fillColor);
				}
				else if (annot.getType() == 5) {}
				else {annot.setColor(fillColor); annot.setFillEnabled(true); annot.setFillColor(fillColor);}
			}
			// The metadata setters below sit between enabling and disabling security; keep them
			// inside this bracket.
			annot.getSecurityModel().setEnabled(true);
			// A non-null defaults replaces creator, subject and title even with nulls; null values
			// are then not written.
			if (defaults != null) creator = defaults.creatorName;
			if (defaults != null) subject = defaults.subjectName;
			if (defaults != null) title = defaults.dateValue;
			if (creator != null) annot.getSecurityModel().setCreator(
				AppUtil.encodeSecretSafe(creator));
			if (subject != null) annot.getSecurityModel().setSubject(
				AppUtil.encodeSecretSafe(subject));
			if (title != null) annot.getSecurityModel().setTitle(
				AppUtil.encodeSecretSafe(title));
			if (defaults != null) annot.getSecurityModel().setAuthorFlags(defaults.layerOrder);
			if (defaults != null) annot.getSecurityModel().setFlags(defaults.opacityValue);
			if (defaults != null) annot.getSecurityModel().setKeywords(defaults.gridStep);
			if (defaults != null) annot.getSecurityModel().setMode(defaults.handleCount);
			if (defaults != null) annot.getSecurityModel().setOpacity(defaults.borderStyle);
			if (defaults != null) annot.getSecurityModel().setPermissionFlag(defaults.offsetFlag);
			if (defaults != null && defaults.extraInfo != null)
				annot.getSecurityModel().setExtra(defaults.extraInfo);
			annot.getSecurityModel().setEnabled(false);
			annot.setVisibleFlag(true, userName, checkOwner);
			annot.setPinned(true);
			lastTime = annot.getCreated();
			annot.setNote(AppUtil.now(), userName, true);
			annot.setComment((String) null);
			annot.setFocused(false);
			// Permissions from DEFAULT_SETTINGS are applied only when that setting exists.
			if ((DocumentSettings.getStringSetting(DocumentFlags.DEFAULT_SETTINGS, documentKey)) != null)
				AnnotationUtil.applyPermissions(annot,
					(DocumentSettings.getStringSetting(DocumentFlags.
						DEFAULT_SETTINGS, documentKey)), null, userName, documentPanel);
			if (AnnotationUtil.isRedactType(documentPanel, annot, defaults))
			{
				jiLogManager.logAnnotText(documentKey,
					"Annotation item is a redact type");
				annot.setRedact(true);
				// Burn state is set only when defaults carries a non-null value; otherwise it is
				// left as is.
				if (defaults != null && defaults.burnState != null)
				{
					jiLogManager.logAnnotText(documentKey,
						"Setting burn state to " + defaults.burnState.booleanValue());
					annot.setBurnState(defaults.burnState.booleanValue());
				}
			}
			if (!AppUtil.isEmpty(documentProcedure))
			{
				jiLogManager.logAnnotText(documentKey,
					"Applying initial defaults to annotation item: " + documentProcedure);
				// A failure here is logged and the annotation is still returned.
				try
				{
					AnnotationUtil.applyDefaults(annot, documentProcedure, documentPanel, true);
				}
				catch (Exception ex)
				{
					jiLogManager.logAnnotText(documentKey,
						"Failed to applying initial defaults to annotation item: " + ex.getMessage());
				}
			}
		}
		annot.setSaved(true);
		// Announces the new annotation with the pending type (event 19).
		annotationImage.dispatchEvent(
			new Event(annotationImage, 19, selectedIndex));
		return annot;
	}

	/**
	 * Loads the custom library on every call and adds any returned permission to
	 * annotation.getSecurity(). The model argument is returned as given.
	 */
	private SecurityModel applySecurity(Annotation annotation, SecurityModel model, DocumentPanel panel)
	{
		SecurityLibrary lib = loadSecurityLibrary(documentKey, panel);
		if (lib != null)
		{
			String docID = panel.getDocumentId(annotation.getPage(-1)), url = null;
			url = panel.getStringSetting(DocumentFlags.REQUEST_URL);
			boolean showUser = false;
			String permission = null;
			try
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(documentKey,
					"Calling Custom Security dialog for new annotation - " +
					"docID=" + docID + " annotationID=null" +
					" requestURL=" + url + " show:" + showUser);
				permission = lib.requestPermission(docID,
					annotation.getId(), url, showUser);
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(documentKey,
					"Data returned from security dialog:" + permission);
			}
			catch (Exception e)
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(documentKey,
					"Failed during call to Custom Security library: " + e.getMessage());
				// On failure permission stays null, so no permission is added.
				jiLogManager.handleException(permission, e);
			}
			if (permission != null)
			{
				Permission fromLib = new Permission(permission, 1, 0);
				annotation.getSecurityModel().addPermission(fromLib);
			}
			// Cleanup is attempted whether or not the request succeeded. Its failure is only
			// traced.
			try
			{
				lib.release();
				lib = null;
			}
			catch (Exception e)
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(documentKey,
					"Failed during call to clean up Custom Security library");
			}
		}
		return model;
	}

	/**
	 * True only with a panel, BURN_ANNOTATIONS set and AnnotationUtil allowing burn for this
	 * annotation.
	 */
	public static boolean isBurnEnabled(DocumentPanel
		panel, Annotation annot)
	{
		if (panel != null)
		{
			boolean burnEnabled = panel.getBooleanSetting(DocumentFlags.BURN_ANNOTATIONS);
			if (AnnotationUtil.isBurnAllowed(panel, annot) && burnEnabled)
				return true;
			return false;
		}
		else return false;
	}

	/**
	 * Depends only on REDACT_ENABLED; the annotation argument is not read.
	 */
	public static boolean isRedactEnabled(DocumentPanel panel, Annotation unused)
	{
		boolean redactEnabled = true;
		if (panel == null) return false;
		else if (panel.getBooleanSetting(DocumentFlags.REDACT_ENABLED))
			redactEnabled = true;
		else redactEnabled = false;
		return redactEnabled;
	}

	/**
	 * Load a Custom Security library if configured.
	 */
	private final SecurityLibrary loadSecurityLibrary(String key, DocumentPanel panel)
	{
		// Returns null when no name is configured or loading fails. The failure is logged with its
		// stack trace and creation continues without the library.
		SecurityLibrary library = null;
		Class library_class = null;
		String libraryName = panel.getSecurityLibraryName();
		if (AppUtil.isEmpty(libraryName)) return null;
		else
		{
			try
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(key,
					"Loading " + libraryName + "...");
				// The configured name must be a fully qualified class name on the classpath.
				library_class = Class.forName(libraryName);
				library = new SecurityLibrary(library_class, key);
			}
			catch (Exception e)
			{
				jiLogManager.logText(key,
					"Failed to load Custom Security library: " + libraryName);
				jiLogManager.logTraceStackTrace(key, e);
			}
		}
		return library;
	}

	private final void requestRepaint()
	{
		try
		{
			// Any exception here is ignored.
			annotationImage.setRepaintNeeded(true);
		}
		catch (Exception e) {}
	}

	// Ends the creation of an annotation; one that is too small is discarded.
	public boolean finishAnnotation(Annotation annot, AnnotationList annotationList, EditContext context)
	{
		if (annot != null)
		{
			annot.setEditing(false);
			finished = true;
			if (annot.getType() == 7)
			{
				// Base type 7 is kept only with non-empty text.
				if (!AppUtil.isEmpty(annot.getText()))
				{
					annotationImage.dispatchEvent(new Event(annotationImage, 21, selectedIndex));
					return true;
				}
			}
			else
			{
				// Base type 9 and type 8 are always kept, without commitAnnotation.
				if (annot.getType() == 9)
				{
					annotationImage.dispatchEvent(new Event(annotationImage, 21, selectedIndex));
					return true;
				}
				if (annot.getType() == 8)
				{
					annotationImage.dispatchEvent(new Event(annotationImage, 21, selectedIndex));
					return true;
				}
				if (annot.getType() != 3 && annot.getType() != 6)
				{
					Extent extent = annot.getExtent();
					// One dimension is enough and the test is strict. With a minimum of 5, a 40 by
					// 0 line is kept and a 5 by 5 box is discarded.
					if (extent != null && (extent.width > Defaults.minimumSize
						|| extent.height > Defaults.minimumSize))
					{
						commitAnnotation(annot);
						annotationImage.dispatchEvent(new Event(annotationImage, 21, selectedIndex));
						return true;
					}
				}
				else if (annot.getPolygon() != null)
				{
					PolygonExt points = annot.getPolygon();
					if (points.count() > 0)
					{
						// Polylines (base 3 and 6) are measured by the bounding box of their
						// points.
						Rectangle boundingBox = points.getBoundingBox();
						if (boundingBox != null && (boundingBox.width > Defaults.minimumSize
							|| boundingBox.height > Defaults.minimumSize))
						{
							commitAnnotation(annot);
							annotationImage.dispatchEvent(new Event(annotationImage, 21, selectedIndex));
							return true;
						}
					}
				}
			}
		}
		// Every path that does not return true ends here, including a null annotation.
		annotationList.discard(annot, context);
		return false;
	}

	public final boolean isBusy()
	{
		boolean helperActive = false;
		if (helper != null)
		{
			helperActive = helper.isActive();
		}
		// Busy while a click worker exists, the helper is active, or the busy flag is set.
		return worker != null || helperActive || busy;
	}

	public void resetPending()
	{
		cancelPending();
		// The reset event (20) is sent only when something was pending; the start point is always
		// cleared.
		if (selectedIndex >= 0)
		{
			annotationImage.dispatchEvent(new Event(annotationImage, 20, selectedIndex));
			selectedIndex = -1;
			currentIndex = -1;
			canUndo = false;
			lastTime = -1L;
		}
		startX = -1;
		startY = -1;
	}

	public boolean continueAnnotation(PageImage pageImage, int page, int x, int y,
		Annotation annot, int step, int modifiers, boolean released,
		DocumentPanel documentPanel, ActivationListener listener)
	{
		if (selectedIndex < 0)
		{
			return false;
		}
		// Steps 0 and 1 return false; only later steps extend the annotation.
		if (step > 1)
		{
			return drawAndNotify(pageImage, page, x, y, annot, step, modifiers, released,
				documentPanel, listener);
		}
		return false;
	}
    static int sharedCount = 0;
    private int boxWidth = 40;
    private int boxHeight = 20;
    private int actionState = 0;
    private static int defaultSpan = 100;
    private boolean inPlace = false;
    private boolean dirty = false;
    private int callCount = 0;
    private int dragSteps = 0;
    private static int dragTolerance = 2;
    private boolean moved = false;
    private boolean showHandles = true;

    public boolean beginDraw(PageImage src, int style, int px, int py,
                             Annotation annot, int mode,
                             boolean flag1, DocumentPanel doc,
                             ActivationListener aplc) {
        // A negative selectedIndex means nothing is selected, so no drawing starts.
        if (selectedIndex < 0)
            return false;
        // The caller's mode is passed on as the rotation direction. drawShape always receives mode
        // 1 here, which is the point-adding branch for polygons.
        return drawAndNotify(src, style, px, py, annot, 1, mode, flag1, doc, aplc);
    }

    public boolean isShapeInProgress() {
        return !enabled;
    }

    // Page width corrected for unequal horizontal and vertical resolution
    static final int nextDrawIndex(PageImage img) {
        if (img.getXResolution() == img.getYResolution()) {
            return img.getWidth();
        } else if (img.getXResolution() > img.getYResolution()) {
            return img.getWidth();
        }
        // When the vertical resolution is finer, the width is stretched by yRes/xRes so both axes
        // count in the finer unit. For example, width 1000 at xRes 100 and yRes 200 gives
        // (1000*200)/100 = 2000. The multiplication comes before the division to keep the
        // fraction.
        return (int) ((img.getWidth() * img.getYResolution()) / img.getXResolution());
    }

    // Page height corrected for unequal horizontal and vertical resolution
    static final int isReadOnly(PageImage img) {
        if (img.getXResolution() == img.getYResolution()) {
            return img.getHeight();
        } else if (img.getXResolution() > img.getYResolution()) {
            // This mirrors nextDrawIndex. When the horizontal resolution is finer, the height is
            // stretched by xRes/yRes. For example, height 1100 at xRes 200 and yRes 100 gives
            // 2200.
            return (int) ((img.getHeight() * img.getXResolution()) / img.getYResolution());
        }
        return img.getHeight();
    }

    /**
     * Sends change event 23 with the image's current mode. A missing or failing image is ignored
     * so drawing can continue.
     */
    private final void notifyStateChanged() {
        try {
            if (annotationImage != null) {
                annotationImage.dispatchEvent(
                        new Event(annotationImage, 23, annotationImage.getMode()));
            }
        } catch (Exception e) {
            // ignore - annotation image may not be available
        }
    }

    private boolean drawAndNotify(PageImage src, int style, int px, int py,
                                   Annotation annot, int mode,
                                   int direction, boolean flag1,
                                   DocumentPanel doc,
                                   ActivationListener aplc) {
        int prev = currentIndex;
        boolean result = drawShape(src, style, px, py, annot, mode, direction, flag1, doc, aplc);
        // Listeners are told only when a click moved the shape to another stage, that is, when
        // currentIndex changed.
        if (currentIndex != prev) {
            notifyStateChanged();
        }
        return result;
    }

    private boolean drawShape(PageImage src, int style, int px, int py, Annotation annot, int mode,
                              int dir, boolean flag1, DocumentPanel doc, ActivationListener aplc) {

        try {
            boolean flag2 = doc.hasRotation();

            annot.setComplete(false);

            // The point is clamped only from above, to the resolution-corrected page size.
            int vx = Math.min(px, AnnotationEditor.nextDrawIndex(src));
            int vy = Math.min(py, AnnotationEditor.isReadOnly(src));

            // The anchor keeps the clamped page point, while the shape geometry uses the point as
            // mapped by flipX and flipY for style.
            int xOut = flipX(src, vx, style);
            int yOut = flipY(src, vy, style);

            annot.setDrawing(true);
            annot.setAnchorX(vx);
            annot.setAnchorY(vy);

            // flag3 is false only when the document has rotation and AppUtil.supports rejects this
            // version and key. In that case the shape keeps no counter-rotation.
            boolean flag3 = (flag2 && !AppUtil.supports(annotationVersion, documentKey)) ? false : true;
            switch (annot.getType()) {
            case 1:
                if (currentIndex <= 0) {
                    annot.setRectangle(xOut, yOut, 1, 1);
                    currentIndex = 1;
                } else {
                    if (currentIndex == 1) {
                        requestRepaint();
                    }
                }
                break;

            case 2:
                if (currentIndex <= 0) {
                    annot.setPosition(xOut, yOut);
                    annot.setRadius(1, 1);
                    currentIndex = 1;
                } else {
                    if (currentIndex == 1) {
                        requestRepaint();
                    }
                }
                break;

            case 3:
            case 6:
                // Type 8 places a pointer in one click and returns before currentIndex changes, so
                // drawAndNotify sends no change event.
                if (annot.getType() == 8) {
                    int pw = -1;
                    int ph = -1;

                    if (doc.isScaledView() && doc.isPointerScaled()) {
                        // Both dimensions are scaled by the X resolution, so the scaled pointer
                        // stays square.
                        pw = ScaleMath.scaleRound(AppUtil.getPointerSize(), src.getXResolution());
                        ph = ScaleMath.scaleRound(AppUtil.getPointerSize(), src.getXResolution());
                    } else {
                        pw = AppUtil.getPointerWidth();
                        ph = AppUtil.getPointerHeight();
                    }
                    annot.setPointer(annot.buildPointer(xOut, yOut, pw * src.getScale(), ph * src.getScale()));
                    inPlace = false;
                    dirty = false;
                    return true;
                }

                if (currentIndex <= 0) {
                    PolygonExt poly = annot.getPolygon();
                    int np = poly.count();

                    // With fewer than two points, the shape starts as two coincident vertices.
                    // Vertex 1 is the one the following drag moves.
                    if (np < 2) {
                        PolygonExt npoly = new PolygonExt();
                        npoly.addPoint(new LongPoint(xOut, yOut));
                        npoly.addPoint(new LongPoint(xOut, yOut));
                        annot.setPolygon(new PolygonExt(npoly));
                        currentIndex = 1;
                    } else if (np > 0) {
                        int[] xp = poly.xs();
                        int[] yp = poly.ys();

                        xp[0] = xOut;
                        yp[0] = yOut;
                        xp[1] = xOut;
                        yp[1] = yOut;
                        annot.setPolygon(new PolygonExt(xp, yp, np));
                        currentIndex = 1;
                    }
                } else {
                    if (mode <= 1) {
                        PolygonExt poly = annot.getPolygon();
                        int np = poly.count();

                        if (np > 0) {
                            if (canUndo) {
                                int limit = doc.getIntOption(DocumentFlags.POLYGON_POINT_LIMIT);
                                if (limit > 0 && np >= limit) {
                                    return false;
                                }
                            }
                            int xp[] = poly.xs();
                            int yp[] = poly.ys();
                            LongRectangle lr = new LongRectangle(xp[0] - 3, yp[0] - 3, 6, 6);

                            // a click on the first point closes the shape
                            if (lr.contains(xOut, yOut) && !canUndo) {
                                requestRepaint();
                                break;
                            }
                            boolean delit = false;
                            int cs = 2;

                            // Every vertex except the last is tested with a 4x4 box. A hit drops
                            // the final vertex, because the polygon is rebuilt with np-1 points;
                            // the clicked vertex is not the one removed.
                            for (int i = 0, j = np - 1; i < j && !canUndo; i++) {
                                if (new LongRectangle(xp[i] - cs, yp[i] - cs, 2 * cs, 2 * cs).contains(xOut, yOut)) {
                                    delit = true;
                                    break;
                                }
                            }

                            boolean update = true;

                            if (delit && !canUndo) {
                                annot.setPolygon(new PolygonExt(xp, yp, np - 1));
                                requestRepaint();
                            } else {
                                update = true;
                                if (canUndo) {
                                    // skip points too close to the last one
                                    int dx = (int) (Math.abs(xOut - xp[xp.length - 1]) * zoomFactor);
                                    int dy = (int) (Math.abs(yOut - yp[yp.length - 1]) * zoomFactor);

                                    if (dx < 3 && dy < 3) {
                                        update = false;
                                    }
                                }
                                if (update) {
                                    // A three-point angle measure or a two-point length measure
                                    // takes no further vertex. The click only finalises the value.
                                    if (annot.isAngleMeasure() && np == 3) {
                                        annot.setAngle(annot.computeAngle());
                                        requestRepaint();
                                    } else if (annot.isLengthMeasure() && np == 2) {
                                        annot.setLength(annot.computeLength() / src.getScale());
                                    } else {
                                        poly.addPoint(new LongPoint(xOut, yOut));
                                        annot.setPolygon(new PolygonExt(poly));
                                        // currentIndex tracks the vertex that dragShape moves,
                                        // through xp[currentIndex].
                                        currentIndex++;
                                    }
                                }
                            }

                            // In canUndo mode this returns before the shared reset of inPlace and
                            // dirty at the end of the method.
                            if (canUndo) {
                                return true;
                            }
                        }
                    } else {
                        requestRepaint();
                    }
                }
                break;

            case 4:
            case 5:
                if (currentIndex <= 0) {
                    annot.setPosition(xOut, yOut);
                    annot.setStartPosition(xOut, yOut);
                    currentIndex = 1;
                } else if (currentIndex == 1) {
                    requestRepaint();
                }
                break;

            case 7:
                if (annot.isSizedByDrag()) {
                    if (currentIndex <= 0) {
                        annot.setBox(new LongRectangle(xOut, yOut, 1, 1));
                        currentIndex = 1;
                        annot.setPosition(xOut, yOut);
                        if (DocumentFlags.getBoolOptionValue(documentKey, DocumentFlags.ROTATED_TEXT_BOX)) {
                            if (annot.getType() == 7) {
                                anchorPoint = new LongPoint(xOut, yOut);
                            }
                        }

                        if (!flag2) {
                            if (flag3) {
                                annot.setRotation(-dir);
                            }
                        } else if (flag3) {
                            annot.setRotation(-dir);
                        } else if (doc.getBooleanSetting(DocumentFlags.KEEP_TEXT_ROTATION)) {
                            annot.setTextRotation(dir);
                        }

                        annot.setOrientation(style);
                        annot.setOption(flag1);
                    } else if (currentIndex == 1) {
                        // The second click sizes the box from the first-click anchor. anchorPoint
                        // is set only on the first click when ROTATED_TEXT_BOX is on and the type
                        // is 7, so both clicks must see the same flag.
                        LongPoint lp = annot.getOrigin();
                        long xd, yd;

                        if (DocumentFlags.getBoolOptionValue(documentKey, DocumentFlags.ROTATED_TEXT_BOX)) {
                            if (annot.getType() == 7) {
                                lp = anchorPoint;
                            }
                        }

                        // Width and height are taken before lp is moved, so they always measure
                        // from the original anchor.
                        xd = Math.abs(xOut - lp.x);
                        yd = Math.abs(yOut - lp.y);
                        if (DocumentFlags.getBoolOptionValue(documentKey, DocumentFlags.ROTATED_TEXT_BOX)) {
                            if (annot.getType() == 7) {
                                // dir is an int compared against exact right angles. Any other
                                // value leaves lp unchanged.
                                if (dir == 0.0) {
                                    if (xOut < lp.x) lp.x = xOut;
                                    if (yOut < lp.y) lp.y = yOut;
                                } else if (dir == 90.0) {
                                    if (annot.getAnchorCorner() == 3) {
                                        if (xOut < lp.x) lp.x = xOut;
                                        if (yOut < lp.y) lp.y = yOut;
                                    } else if (style == 2 && annot.getAnchorCorner() == 2) {
                                        // do nothing
                                    } else {
                                        if (xOut < lp.x) lp.x = xOut;
                                        if (yOut > lp.y) lp.y = yOut;
                                    }
                                } else if (dir == 180.0) {
                                    if (annot.getAnchorCorner() == 2 || annot.getAnchorCorner() == 3) {
                                        if (xOut < lp.x) lp.x = xOut;
                                        if (yOut < lp.y) lp.y = yOut;
                                    } else {
                                        if (annot.getAnchorCorner() == 1) {
                                            if (xOut < lp.x) lp.x = xOut;
                                        } else {
                                            if (xOut > lp.x) lp.x = xOut;
                                        }
                                        if (yOut > lp.y) lp.y = yOut;
                                    }
                                } else if (dir == 270.0) {
                                    if (annot.getAnchorCorner() == 1 || annot.getAnchorCorner() == 3) {
                                        if (xOut < lp.x) lp.x = xOut;
                                    } else {
                                        if (xOut > lp.x) lp.x = xOut;
                                    }
                                    if (yOut < lp.y) lp.y = yOut;
                                }
                            } else {
                                if (xOut < lp.x) lp.x = xOut;
                                if (yOut < lp.y) lp.y = yOut;
                            }
                        } else {
                            if (xOut < lp.x) lp.x = xOut;
                            if (yOut < lp.y) lp.y = yOut;
                        }

                        annot.setBox(new LongRectangle(lp.x, lp.y, xd, yd));

                        // A value above 5 lets continueDraw keep forwarding to drawShape while
                        // inPlace is set.
                        callCount = 6;

                        // Below 20 in either dimension, a box holding text other than "" or " " is
                        // raised to Config.minSize. Any other box receives the default size.
                        if (xd < 20 || yd < 20) {
                            boolean create = true;

                            if (annot.getType() == 7 && !doc.getBooleanSetting(DocumentFlags.NO_MIN_TEXT_SIZE)) {
                                String str = annot.getText();
                                if (str != null && !str.equals(" ") && !str.equals("")) {
                                    if (annot.minWidth < Config.minSize) {
                                        annot.minWidth = Config.minSize;
                                        annot.setBox(new LongRectangle(annot.getRectangle().x, annot.getRectangle().y, annot.getRectangle().width, Config.minSize));
                                    }
                                    if (annot.minHeight < Config.minSize) {
                                        annot.minHeight = Config.minSize;
                                        annot.setBox(new LongRectangle(annot.getRectangle().x, annot.getRectangle().y, Config.minSize, annot.getRectangle().height));
                                    }
                                    create = false;
                                }
                            }
                            if (create) {
                                annot.applyDefaultSize();
                            }
                        } else {
                            annot.setAutoWidth(false);
                            annot.setAutoHeight(false);
                        }
                        // With enabled false, isShapeInProgress reports true until something sets
                        // it back.
                        enabled = false;
                        return true;
                    }
                } else if (enabled) {
                    annot.setPosition(xOut, yOut);

                    if (!flag2) {
                        if (flag3) {
                            annot.setRotation(-dir);
                        }
                    } else if (flag3) {
                        annot.setRotation(-dir);
                    } else if (doc.getBooleanSetting(DocumentFlags.KEEP_TEXT_ROTATION)) {
                        annot.setTextRotation(dir);
                    }

                    annot.setOrientation(style);
                    annot.setOption(flag1);
                    inPlace = false;
                    dirty = false;
                    enabled = false;
                    return true;
                } else {
                    clearEdit();
                    requestRepaint();
                    break;
                }
                break;

            case 9:
                if (enabled) {
                    annot.setPosition(xOut, yOut);

                    if (!flag2) {
                        if (flag3) {
                            annot.setRotation(-dir);
                        }
                    } else if (flag3) {
                        annot.setRotation(-dir);
                    } else if (doc.getBooleanSetting(DocumentFlags.KEEP_TEXT_ROTATION)) {
                        annot.setTextRotation(dir);
                    }

                    annot.setOrientation(style);
                    annot.setOption(flag1);
                    inPlace = false;
                    dirty = false;
                    enabled = false;

                    // Shape type 9 leaves currentIndex unchanged, so the change event is sent here
                    // directly; drawAndNotify would skip it.
                    try {
                        annotationImage.dispatchEvent(
                                new Event(annotationImage, 23, annotationImage.getMode()));
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                } else {
                    requestRepaint();
                    break;
                }
            }

            // Every path that breaks out of the switch lands here, clears inPlace and dirty, and
            // reports false. The early returns skip this reset.
            inPlace = false;
            dirty = false;
            return false;
        } catch (Exception e) {
            jiLogManager.handleException(documentKey, e);
        }
        return false;
    }

    public boolean continueDraw(PageImage src, int style, int px, int py, Annotation annot, int dir,
                                boolean fl, DocumentPanel doc, ActivationListener aplc) {
        if (selectedIndex < 0)
            return false;

        int phase = 1;
        annot.setComplete(false);
        // Types 8 and 9 finish on the first click. Later calls report success without drawing.
        if (annot.getType() == 8)
            return true;

        if (annot.getType() == 9) {
            return true;
        }

        if (annot.getType() == 7 && annot.isSizedByDrag()) {
            return drawAndNotify(src, style, px, py, annot, phase, dir, fl, doc, aplc);
        }

        // In canUndo mode phase 2 is passed on. drawShape then only refreshes a polygon instead of
        // adding a vertex, since vertices are added while dragging.
        if (canUndo)
            phase = 2;
        if (inPlace && (callCount > 5))
            return drawAndNotify(src, style, px, py, annot, phase, dir, fl, doc, aplc);
        // dirty is set by dragShape, so this forwards only after a drag has occurred.
        if (canUndo && dirty)
            return drawAndNotify(src, style, px, py, annot, phase, dir, fl, doc, aplc);

        return false;
    }

    public boolean forceDraw(PageImage src, int style, int px, int py, Annotation annot, int dir,
                             boolean fl, DocumentPanel doc, ActivationListener aplc) {

        // Unlike beginDraw and continueDraw, this does not require a selection.
        return drawAndNotify(src, style, px, py, annot, 1, dir, fl, doc, aplc);
    }

    // Stores the point and returns true only when it moved beyond the drag tolerance
    private final boolean movedEnough(int px, int py) {
        int xd, yd;
        xd = AnnotationEditor.dragTolerance + 1;
        yd = AnnotationEditor.dragTolerance + 1;

        // Before any point is stored (-1), the difference defaults to tolerance+1 so the first
        // call always counts as moved.
        if (lastX >= 0) {
            xd = px - lastX;
        }
        if (lastY >= 0) {
            yd = py - lastY;
        }

        if (Math.abs(xd) <= AnnotationEditor.dragTolerance && Math.abs(yd) <= AnnotationEditor.dragTolerance) {
            return false;
        } else {
            // The point is stored only when it counts as moved, so small steps add up against the
            // last accepted point. With tolerance 2, moving from 10 to 12 is ignored and moving to
            // 13 is accepted.
            lastX = px;
            lastY = py;
            return true;
        }
    }

    public final boolean isOutsideTolerance(int xd, int yd) {
        if (Math.abs(xd) <= AnnotationEditor.dragTolerance && Math.abs(yd) <= AnnotationEditor.dragTolerance) {
            return false;
        } else {
            return true;
        }
    }

    public boolean dragShape(PageImage src, int style, int px, int py, Annotation annot,
                             DocumentPanel doc, ActivationListener aplc) {

        if (isBusy()) {
            return false;
        }

        int xOut = flipX(src, px, style);
        int yOut = flipY(src, py, style);
        inPlace = false;

        if (currentIndex >= 0) {
            if (!movedEnough(xOut, yOut))
                return false;

            if (!inPlace)
                dragSteps = 0;
            dragSteps++;
            // Marks a drag so continueDraw can forward in canUndo mode.
            dirty = true;

            switch (annot.getType()) {
            case 1:
                if (currentIndex == 0) {
                    annot.setRectangle(xOut, yOut, 1, 1);
                    annot.setAnchorX(xOut);
                    annot.setAnchorY(yOut);
                } else {
                    LongRectangle rect = annot.getRectangle();
                    // imageRotation has only a default branch, so every rotation normalises the same
                    // way.
                    switch (imageRotation) {
                    default:
                        // The anchor stays fixed and the rectangle flips around it. For example,
                        // anchor (100,100) and point (80,130) give x 80, width 20, y 100, height
                        // 30. A zero size becomes 1.
                        if (yOut < annot.getAnchorY()) {
                            rect.height = annot.getAnchorY() - yOut;
                            rect.y = yOut;
                        } else {
                            rect.height = yOut - annot.getAnchorY();
                        }
                        if (xOut < annot.getAnchorX()) {
                            rect.width = annot.getAnchorX() - xOut;
                            rect.x = xOut;
                        } else {
                            rect.width = xOut - annot.getAnchorX();
                        }
                        if (rect.width == 0)
                            rect.width = 1;
                        if (rect.height == 0)
                            rect.height = 1;
                        annot.setRectangle(rect.x, rect.y, rect.width, rect.height);
                        break;
                    }
                }
                return true;

            case 2:
                if (currentIndex == 0) {
                    annot.setPosition(xOut, yOut);
                    annot.setRadius(1, 1);
                } else {
                    LongPoint lp = annot.getOrigin();
                    long xd, yd;
                    xd = Math.abs(xOut - lp.x);
                    yd = Math.abs(yOut - lp.y);
                    if (xd == 0)
                        xd = 1;
                    if (yd == 0)
                        yd = 1;
                    // Each radius is clamped so origin±radius stays between 1 and pixel size - 1.
                    // For example, origin x 10 dragged to x 50 gives radius 40, which is cut to 9.
                    if (lp.x - xd < 1)
                        xd = lp.x - 1;
                    if (lp.x + xd >= src.pixelWidth)
                        xd = src.pixelWidth - lp.x - 1;
                    if (lp.y - yd < 1)
                        yd = lp.y - 1;
                    if (lp.y + yd >= src.pixelHeight)
                        yd = src.pixelHeight - lp.y - 1;
                    annot.setRadius(xd, yd);
                }
                return true;

            case 3:
            case 6:
                // In canUndo mode every accepted drag step adds a vertex through forceDraw. The
                // raw px and py are passed because drawShape applies flipX and flipY itself.
                if (canUndo) {
                    return forceDraw(src, style, px, py, annot, imageRotation,
                            allowEdit, doc, aplc);
                }

                if (currentIndex == 0) {
                    PolygonExt poly = annot.getPolygon();
                    int np = poly.count();

                    if (np > 0) {
                        int[] xp = poly.xs();
                        int[] yp = poly.ys();

                        xp[0] = xOut;
                        yp[0] = yOut;

                        annot.setPolygon(new PolygonExt(xp, yp, np));
                    }
                } else if (currentIndex > 0) {
                    PolygonExt poly = annot.getPolygon();
                    int np = poly.count();

                    if (np > 0) {
                        int[] xp = poly.xs();
                        int[] yp = poly.ys();

                        xp[currentIndex] = xOut;
                        yp[currentIndex] = yOut;

                        annot.setPolygon(new PolygonExt(xp, yp, np));

                        if (annot.isAngleMeasure() && np == 3) {
                            annot.setAngle(annot.computeAngle());
                            // The measurement display receives the raw pointer position, not the
                            // mapped one.
                            annotationImage.updateMeasurement(annot.getId(), px, py, annot);
                        }
                    }
                }
                return true;

            case 4:
            case 5:
                if (currentIndex == 0) {
                    annot.setPosition(xOut, yOut);
                    annot.setStartPosition(xOut, yOut);
                } else {
                    annot.setPosition(xOut, yOut);
                }
                if (annot.isLengthMeasure()) {
                    annot.setLength(annot.computeLength() / src.getScale());
                    annotationImage.updateMeasurement(annot.getId(), px, py, annot);
                }
                return true;

            case 7:
                if (annot.isSizedByDrag()) {
                    LongPoint lp = annot.getOrigin();
                    long xd, yd;

                    xd = Math.abs(xOut - lp.x);
                    yd = Math.abs(yOut - lp.y);

                    // For a rotated type-7 text box, the anchor corner moves according to page
                    // rotation and style. Width and height are still measured from anchorPoint.
                    if (DocumentFlags.getBoolOptionValue(documentKey, DocumentFlags.ROTATED_TEXT_BOX)) {
                        if (annot.getType() == 7) {
                            LongPoint op = anchorPoint;

                            xd = Math.abs(xOut - op.x);
                            yd = Math.abs(yOut - op.y);

                            if (doc.getRotationAngle() == 0.0) {

                                if (xOut < op.x)
                                    lp.x = xOut;
                                if (yOut < op.y)
                                    lp.y = yOut;
                            } else if (doc.getRotationAngle() == 90.0) {
                                if (style == 0 || style == 1) {
                                    if (xOut < op.x)
                                        lp.x = xOut;
                                    if (yOut > op.y)
                                        lp.y = yOut;
                                } else if (style == 2 || style == 3) {
                                    if (xOut < op.x)
                                        lp.x = xOut;
                                    if (yOut < op.y)
                                        lp.y = yOut;
                                }
                            } else if (doc.getRotationAngle() == 180.0) {

                                if (style == 0) {
                                    if (xOut > op.x)
                                        lp.x = xOut;
                                    if (yOut > op.y)
                                        lp.y = yOut;
                                } else if (style == 1) {
                                    if (xOut < op.x)
                                        lp.x = xOut;
                                    if (yOut > op.y)
                                        lp.y = yOut;
                                } else if (style == 2 || style == 3) {
                                    if (xOut < op.x)
                                        lp.x = xOut;
                                    if (yOut < op.y)
                                        lp.y = yOut;
                                }
                            } else if (doc.getRotationAngle() == 270.0) {
                                if (style == 0 || style == 2) {
                                    if (xOut > op.x)
                                        lp.x = xOut;
                                    if (yOut < op.y)
                                        lp.y = yOut;
                                } else if (style == 1 || style == 3) {
                                    if (xOut < op.x)
                                        lp.x = xOut;
                                    if (yOut < op.y)
                                        lp.y = yOut;
                                }
                            }
                        } else {
                            if (xOut < lp.x)
                                lp.x = xOut;
                            if (yOut < lp.y)
                                lp.y = yOut;
                        }
                    } else {
                        if (xOut < lp.x)
                            lp.x = xOut;
                        if (yOut < lp.y)
                            lp.y = yOut;
                    }

                    annot.setBox(new LongRectangle(lp.x, lp.y, xd, yd));
                    return true;
                }
                break;
            default:
                break;
            }
        }
        return false;
    }

	public boolean drawAnnotation(PageImage image, int x, int y, int mode, Annotation annotation,
			DocumentPanel parent, ActivationListener listener) {
		if (isBusy())
			return false;
		// Returns false while busy or when nothing is selected. selectedIndex is -1 for no
		// selection.
		if (selectedIndex < 0) {
			return false;
		} else {
			// callCount restarts at the first call of a sequence, while inPlace is false, and
			// counts calls made after that.
			if (!inPlace)
				callCount = 0;
			dirty = false;
			boolean flag = dragShape(image, mode, x, y, annotation, parent, listener);
			callCount++;
			inPlace = true;
			return flag;
		}
	}

	public long getAnnotationId(Annotation annotation) {
		return annotation.getId();
	}

	public PolygonExt getDisplayInfo(Annotation annotation) {
		return annotation.getDisplayInfo();
	}

	public boolean isEditable(Annotation annotation) {
		return annotation.isEditable();
	}

	public boolean isVisible(Annotation annotation) {
		return annotation.isVisible();
	}

	public LongRectangle getDialogContainer(Annotation annotation) {
		return annotation.getDialogContainer();
	}

	public boolean isHighlighted(Annotation annotation) {
		return annotation.isHighlighted();
	}

	private void resetState(Annotation annotation) {
		// Only type 7 annotations leave editing mode on selection.
		if (annotation.getType() == 7)
			annotation.setEditing(false);
	}

	public void setSelected(Annotation annotation, boolean flag) {
		annotation.setSelected(flag);
		// Deselecting drops the dialog container and marks the annotation dirty. Selecting goes
		// through resetState instead.
		if (!flag) {
			annotation.setDialogContainer((LongRectangle) null);
			annotation.setDirty(true);
		} else {
			resetState(annotation);
		}
	}

	public void setDisplayInfo(Annotation annotation, PolygonExt p) {
		annotation.setDisplayInfo(p);
	}

	public double getScaleX(Annotation annotation) {
		return annotation.getScaleX();
	}

	public double getScaleY(Annotation annotation) {
		return annotation.getScaleY();
	}

	public void setScaleX(Annotation annotation, double d) {
		annotation.setScaleX(d);
	}

	public void setScaleY(Annotation annotation, double d) {
		annotation.setScaleY(d);
	}

	private final void releaseSecurityHandler() {
		try {
			if (model != null) {
				model.dispose();
				model = null;
			}
		} catch (Exception e) {
		}
	}

	protected final boolean initSecurityHandler(AttachmentLoader loader, DocumentPanel parent,
			ActivationListener listener, String key) {
		boolean loaded = false;
		try {
			// A model that is already loaded is reused. Otherwise a fresh one is built and loaded,
			// and it is released again if loading fails.
			if (model == null)
				model = new AnchorState(key);
			loaded = model.isLoaded();
			if (!loaded) {
				model = new AnchorState(key);
				loaded = model.load(parent, listener, loader, encoding);
				if (!model.isLoaded() || !loaded)
					releaseSecurityHandler();
			}
		} catch (Exception e) {
			// Any failure during loading shows the error, releases the model and returns false.
			DialogUtil.showError(e, "Security Problem", parent, 30, listener, key);
			e.printStackTrace();
			releaseSecurityHandler();
		}
		return loaded;
	}

	public boolean saveAnnotation(Annotation annotation, AttachmentLoader loader,
			DocumentPanel parent, ActivationListener listener, String s) {
		String storedPassword = null;
		// The security-handler path is taken before any password lookup, so those annotations
		// never get the password prompt.
		if (parent.usesSecurityHandler()) {
			if (AppUtil.isCeSecurity(annotationVersion, s))
				return runP8Security(annotation, parent, s);
			return saveWithSecurity(annotation, loader, parent, listener, s);
		}
		int continueFlag = 1;
		SecurityModel securityModel = annotation.getSecurityModel();
		storedPassword = securityModel.getPassword();
		// Falls back from the annotation's own password to the default one, then to the type
		// password for type 7. The fallback runs only while ownerCheck is false.
		if (AppUtil.isEmpty(storedPassword) &&
				!ownerCheck)
				storedPassword = securityModel.getDefaultPassword();
		if (AppUtil.isEmpty(storedPassword) &&
				!ownerCheck &&
				annotation.getType()
				== 7)
				storedPassword = securityModel.getTypePassword();
		if (!AppUtil.isEmpty(storedPassword) &&
				!ownerCheck) {
				// A prompt appears only for a protected, still-locked annotation whose password is
				// not already remembered for this key.
				if (securityModel.isPasswordProtected() &&
						!annotation.isUnlocked())
					if (!AppUtil.isPasswordKnown(storedPassword, s)) {
						String enteredPassword = AppUtil.trim(DialogUtil.promptText(resourceString(569),
								resourceString(653), "", false, true, s, 20, '*', true, false, null, false, 0));
						if (AppUtil.isEmpty(enteredPassword))
							continueFlag = 0;
						else {
							// The entry and the stored password are encoded the same way before
							// they are compared.
							enteredPassword = AppUtil.encode(enteredPassword, 2, s);
							if (AppUtil.checkPassword(enteredPassword, AppUtil.encode(
									storedPassword, 2, s), loader, parent, s, listener))
								AppUtil.rememberPassword(enteredPassword, s);
							else {
								continueFlag = 0;
								DialogUtil.showMessage(resourceString(569),
										resourceString(654), parent, s);
							}
						}
					}
			}
		if (continueFlag != 0) {
			if (AppUtil.isEmpty(parent.getCustomSecurityClass())) {
				showAnnotationDialog(annotation, loader, parent, listener, s, null);
				// All three passwords are remembered after confirmation, so later checks for this
				// key find them known and do not prompt.
				if (annotation.isConfirmed()) {
					SecurityModel securitymodel1 = annotation.getSecurityModel();
					AppUtil.rememberPassword(securitymodel1.getDefaultPassword(), s);
					AppUtil.rememberPassword(securitymodel1.getPassword(), s);
					AppUtil.rememberPassword(securitymodel1.getTypePassword(), s);
					removeAnnotation(annotation);
					return true;
				}
				return false;
			} else {
				return runCustomSecurity(annotation, loader, parent, listener, s);
			}
		} else {
			return false;
		}
	}

	private boolean saveWithSecurity(Annotation annotation,
			AttachmentLoader attachmentLoader, DocumentPanel documentPanel2,
			ActivationListener activationListener, String s) {
		boolean loaded;
		if (annotationVersion == 0) {
			loaded = initSecurityHandler(attachmentLoader,
					documentPanel2, activationListener, s);
		} else {
			loaded = true;
		}

		// Reads as (model == null && annotationVersion != 1) || !loaded. Version 1 may go on with
		// a null model. Any version other than 0 skips loading, so only the model check applies to
		// it.
		if (model == null && annotationVersion != 1 || !loaded)
			return false;
		showAnnotationDialog(annotation, attachmentLoader, documentPanel2, activationListener, s, model);
		if (annotation.isConfirmed()) {
			removeAnnotation(annotation);
			return true;
		}

		return false;
	}

	private boolean runP8Security(Annotation annotation, DocumentPanel parent, String key)
	{
		if (annotation == null || parent == null)
			{
				throw new IllegalArgumentException("Item or parent is null");
			}
		boolean bSave = false;
		try{
		//Parameter set up
		String ID = null;
		String requestURL = null;
		String fnAnnotatedID = null;
		boolean show = true;

		//get any existing security XML
		SecurityModel securityModel = annotation.getSecurityModel();
		String p8SecurityXML = getPrimarySecurityXml(securityModel);

		SecurityLibrary securityLibrary = loadSecurityLibrary(key, (AnnotationHost) parent);
		if (securityLibrary != null)
		{
			requestURL = parent.getRequestUrl();
			ID = annotation.getDocumentId();
			fnAnnotatedID = annotation.getAnnotatedId();
			String result;
			if (p8SecurityXML == null)
			{
				if (fnAnnotatedID == null)
					throw new IllegalArgumentException("fn_AnnotatedId paramater not set");

				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
					jiLogManager.logText(key,
							"Calling P8 Security dialog for annotation (no previous xml)" +
							" - docID=" + ID +
							" annotationID=" + fnAnnotatedID +
							" requestURL=" + requestURL +
							" show:" + show );

				result =
					securityLibrary.showDialog(ID, fnAnnotatedID, requestURL, show);

				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
					jiLogManager.logText(key, "XML returned from security dialog:" + result);
			}
			else
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
					jiLogManager.logText(key, "Calling P8 Security dialog for annotation (existing xml)" +
							" - docID=" + ID +
							" annotationID=" + fnAnnotatedID +
							" requestURL=" + requestURL +
							" xml:" + p8SecurityXML );

				result =
					securityLibrary.showDialog(ID, fnAnnotatedID, requestURL, p8SecurityXML);

				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
					jiLogManager.logText(key, "XML returned from security dialog:" + result);
			}

			if (result != null)
			{
				//remove old
				Permission perm;
				// The old permission is removed before the new one is added, so one entry of kind
				// 0 remains. Any non-null result counts as a save, even if it is unchanged.
				if (p8SecurityXML != null)
				{
					perm = new Permission (p8SecurityXML,0,0);
					annotation.getSecurityModel().removePermission(perm);
				}

				//add the new one
				perm = new Permission (result,0,0);
				annotation.getSecurityModel().addPermission(perm);
				bSave = true;
			}

			//release the security library
			try
			{
				securityLibrary.release();
				securityLibrary = null;
			}
			catch (Exception e)
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
					jiLogManager.logText(key, "Failed during call to clean up Ce Security library");
			}

		}

		}

			catch (Exception e)
			{
				e.printStackTrace();
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
				jiLogManager.logText(key, "Failed during call to Filenet Ce Security library");
			}


		return bSave;
	}

	private void showAnnotationDialog(Annotation annotation,
			AttachmentLoader loader, DocumentPanel parent,
			ActivationListener listener, String s, AnchorState securityHandler) {
		LayoutBase layoutbase = null;
		Window container = AwtUtil.getParentWindow(parent);
		// The dialog is owned by the panel's Frame or Dialog if there is one. Otherwise a
		// temporary LayoutBase is made and disposed after close.
		if (container instanceof Frame)
			annotationDialog = new AnnotationDialog(
					(Frame) container, annotation, s, securityHandler, annotationVersion, this, loader, listener,
					parent, ownerCheck, currentUser);
		else if (container instanceof Dialog)
			annotationDialog = new AnnotationDialog(
					(Dialog) container, annotation, s, securityHandler, annotationVersion, this, loader, listener,
					parent, ownerCheck, currentUser);
		else
		{
			layoutbase = new LayoutBase();
			annotationDialog = new AnnotationDialog(layoutbase,
					annotation, s, securityHandler, annotationVersion, this, loader, listener, parent, ownerCheck,
					currentUser);
		}
		annotationDialog.show();
		// Blocks until the dialog closes, so isConfirmed is read only after the user is done.
		annotationDialog.waitForClose();
		if (layoutbase != null)
		{
			layoutbase.dispose();
			layoutbase = null;
		}
	}

	private boolean runCustomSecurity(Annotation annotation,
			AttachmentLoader attachmentLoader, DocumentPanel parent,
			ActivationListener activationListener, String s) {
		if (annotation == null || parent == null)
		{
			throw new IllegalArgumentException("Item or parent is null");
		}
		boolean bSave = false;
		try{
		//Parameter set up
		String securityXML = null;
		String ID = null;
		String requestURL = null;
		String fnAnnotatedID = null;
		boolean show = true;

		//get any existing security text
		SecurityModel securityModel = annotation.getSecurityModel();
		String existingSecurity = getSecondarySecurityXml(securityModel);

		SecurityLibrary securityLibrary = loadSecurityLibrary(s, parent);
		if (securityLibrary != null)
		{
			requestURL = parent.getStringSetting(DocumentFlags.securityUrl);
			ID = parent.getDocumentId(annotation.getPage(-1));
			fnAnnotatedID = annotation.getPluginId();

			if (existingSecurity == null)
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
					jiLogManager.logText(s,
							"Calling Custom Security dialog for annotation (no previous text)" +
							" - docID=" + ID +
							" annotationID=" + fnAnnotatedID +
							" requestURL=" + requestURL +
							" show:" + show );

				String result =
					securityLibrary.showDialog(ID, fnAnnotatedID, requestURL, show);

				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
					jiLogManager.logText(s, "XML returned from security dialog:" + result);


				if (result != null)
				{
					securityXML = result;
					bSave = true;
				}


			}
			else
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
					jiLogManager.logText(s, "Calling P8 Security dialog for annotation (existing xml)" +
							" - docID=" + ID +
							" annotationID=" + fnAnnotatedID +
							" requestURL=" + requestURL +
							" xml:" + existingSecurity );

				String result =
					securityLibrary.showDialog(ID, fnAnnotatedID, requestURL, existingSecurity);

				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
					jiLogManager.logText(s, "Text returned from security dialog:" + result);

				if (result != null)
				{
					securityXML = result;
					bSave = true;
				}

				// only save when the text has changed
				if (result != null && existingSecurity != null)
				{
					bSave = !result.equals(existingSecurity);
				}
			}

			if (bSave == true)
			{
				//remove old
				Permission perm;
				if (existingSecurity != null)
				{
					// Custom security uses permission kind 1. Primary security uses kind 0.
					perm = new Permission (existingSecurity,1,0);
					annotation.getSecurityModel().removePermission(perm);
				}

				//add the new one
				perm = new Permission (securityXML,1,0);
				annotation.getSecurityModel().addPermission(perm);

			}

			//release the security library
			try
			{
				securityLibrary.release();
				securityLibrary = null;
			}
			catch (Exception e)
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
					jiLogManager.logText(s, "Failed during call to clean up Custom Security library");
			}

		}

		}

			catch (Exception e)
			{
				e.printStackTrace();
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) )
				jiLogManager.logText(s, "Failed during call to Custom Security library");
			}


		return bSave;
	}

	private String getPrimarySecurityXml(SecurityModel filemodel)
	{
		String retVal = null;
		if (filemodel != null)
		{
			ItemList list = filemodel.getPermissions(0);
			if (list != null)
			{

				// Only exactly one entry yields a value. With two or more, null is returned and
				// the count is only logged.
				if (list.size() > 1)
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
						jiLogManager.logText(documentKey,"There are " +
								list.size() + " securityXML present. There should be just one");

					}
				}
				else if (list.size() > 0)
				{

					String result = ((Permission) list.elementAt(0)).value;
					if (result != null)
					{
						retVal = result;
					}

				}
			}
		}
		return retVal;
	}
	private String getSecondarySecurityXml(SecurityModel filemodel)
	{
		String retVal = null;
		if (filemodel != null)
		{
			ItemList list = filemodel.getPermissions(1);
			if (list != null)
			{

				if (list.size() > 1)
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
						jiLogManager.logText(documentKey,"There are " +
								list.size() + " securityXML present. There should be just one");

					}
				}
				else if (list.size() > 0)
				{

					String result = ((Permission) list.elementAt(0)).value;
					if (result != null)
					{
						retVal = result;
					}

				}
			}
		}
		return retVal;
	}


	private void closeAnnotationDialog() {
		try {
			// The reference is cleared so a later close does nothing.
			if (annotationDialog != null) {
				annotationDialog.close();
				annotationDialog = null;
			}
		} catch (Exception e) {
		}
	}

	public boolean showTextDialog(Annotation entry, String key, boolean flag2,
			boolean isTextAnnotation) {
		try {
			// Only type 8 annotations have a text dialog. Other types return false.
			if (entry.getType() == 8) {
				boolean flag = true;
				ColorListener textDialog;
				if (AppUtil.multipleTextDialogs) {
					if (dialogListeners != null) {
						// A listener whose id matches this annotation means its dialog is already
						// open. That dialog gets focus back and no second one is created.
						if (dialogListeners.size() > 0)
							flag = false;
						for (int i = 0; i < dialogListeners.size(); i++) {
							TextEntryListener nTextDialog = (TextEntryListener) dialogListeners.elementAt(i);
							// a dialog for this annotation is already open
							if (nTextDialog.getId() == entry.getId()) {
								nTextDialog.restoreFocus();
								return true;
							}

						}

					}
					textDialog = new ColorListener(key);
					// In multi-dialog mode every call makes a new dialog. Otherwise one shared
					// dialog is reused.
					dialogs.add(textDialog);
				} else {
					if (activeGraphic == null)
						activeGraphic = new ColorListener(key);
					textDialog = activeGraphic;
				}
				String messageText = new StringBuffer()
						.append(resourceString(485)).append(" ")
						.append(AppUtil.format(entry.getAuthor(), key))
						.append("\n").append(resourceString(484))
						.append(" ")
						.append(AppUtil.formatDateTime(entry.getDate(), key))
						.toString();
				String defaultText = entry.getText();
				if (AppUtil.isEmpty(defaultText))
					defaultText = "";

				try {
					boolean flag1 = false;
					// In single-dialog mode dragging stays true while the dialog is open. The
					// finally block clears it.
					if (!AppUtil.multipleTextDialogs)
						dragging = true;
					try {
						flag1 = annotationImage.isInputEnabled();
					} catch (Exception e1) {
					}
					TextEntryListener textDialogListener = null;
					if (AppUtil.multipleTextDialogs) {
						textDialogListener = new TextEntryListener(
								textDialog, entry.getId(), isTextAnnotation,
								defaultText, flag2);
						if (dialogListeners == null)
							dialogListeners = new ItemList("jiAnnotateDialogListeners");
						dialogListeners.add(textDialogListener);
					}
					// True only in multi-dialog mode when other text dialogs were already open as
					// this one started.
					boolean flag4 = (AppUtil.multipleTextDialogs)
							&& !flag;


					// Marked open before showing. dialogClosed in the finally block runs on every
					// exit path.
					annotationImage.setDialogOpen(true);


					String titleText = resourceString(482);

					String n = null;
					// The label is placed before an ellipsis in the title if one exists. Otherwise
					// it is appended.
					if (titleText.indexOf("...") >= 0)
						titleText = AppUtil.replaceAll(titleText, "...",
								" " + entry.getLabel() + "...");
					else
						titleText = titleText + " " + entry.getLabel();

					boolean inputRequired = true;

					// ask again while the entered text is longer than allowed
					for (String textInput = entry.getText(); inputRequired; textInput = n) {
						inputRequired = false;
						// The two calls differ only in the last argument, which follows the text
						// dialog option.
						if (DocumentSettings.getBooleanSetting(DocumentFlags.textDialogOption, key))
							n = textDialog.show(resourceString(302)+" "+entry.getPage(-1)+": "+titleText,
									messageText, textInput, this.annotationImage, true,
									false, key, 48, '\000', flag1, !AppUtil.multipleTextDialogs, flag2,
									textDialogListener, flag4, errorCode, 1);
						else
							n = textDialog.show(resourceString(302)+" "+entry.getPage(-1)+": "+titleText,
									messageText, textInput, this.annotationImage, true,
									false, key, 48, '\000', flag1, !AppUtil.multipleTextDialogs, flag2,
									textDialogListener, flag4, errorCode, 0);
						if (AppUtil.multipleTextDialogs) {
							break;
						}


						// A limit of 0 or less means no limit. With a limit of 100, a
						// 120-character entry shows the message and reopens the dialog holding
						// those 120 characters.
						if (n != null &&
								DocumentFlags.getIntOption(key,DocumentFlags.maxTextLength)
							> 0
								&& n.length() >
								DocumentFlags.getIntOption(key,DocumentFlags.maxTextLength)
								) {

							String s11 = AppUtil.replaceAll(
									resourceString(1090), "<#>",
									"" +

									DocumentFlags.getIntOption(key,DocumentFlags.maxTextLength)
									);
							DialogUtil.showMessage(
									AppResources.getTitle(key), s11,
									annotationImage,key);
							inputRequired = true;
							textInput = n;
							// The cursor position is kept in errorCode so the reopened dialog can
							// put the cursor back. It is reset to 0 once a valid entry ends the
							// loop.
							errorCode = textDialog.getCursorPosition();
							continue;
						}
					}
					errorCode = 0;

					if (AppUtil.multipleTextDialogs) {
						return true;
					}

					return updateText(entry, n, defaultText, flag2);
				} catch (Exception exception) {
					return false;
				} finally {
					try {
						annotationImage.dialogClosed();
					} catch (Exception exception1) {
					}
					if (!AppUtil.multipleTextDialogs)
						dragging = false;
				}
			}
			return false;
		} catch (Exception exception2) {
			return false;
		}
	}

	public final boolean isCancelled() {
		return closed;
	}

	public final boolean updateText(Annotation annotation,
			String newText, String textInput,
			boolean allowEmpty) {
		if (newText != null) {
			if (AppUtil.isEmpty(newText))
				newText = "";
			// Empty text is accepted only when allowEmpty is set. A null entry, such as a cancelled
			// dialog, always returns false.
			if (!AppUtil.isEmpty(newText) || allowEmpty) {
				boolean changed = true;
				// No change is recorded when the entry equals the previous text. Example: previous
				// "abc", entry "abc" gives changed false, so the result is just allowEmpty.
				if ((!AppUtil.isEmpty(textInput) || allowEmpty) && newText.equals(textInput))
					changed = false;
				if (changed) {
					setAnnotationText(document, annotation, newText, true);
					annotation.setLastModified(AppUtil.now(), currentUser);
					annotation.setImageSize(new Dimension(activeShape.getWidth(), activeShape.getHeight()),
							activeShape.resolution);
					removeAnnotation(annotation);
				}
				return changed || allowEmpty;
			}
		}
		return false;
	}

	public void showInfoDialog(Annotation annotation) {
		try {
			if (annotation.getType() == 8) {
				String infoText = annotation.getText();
				// Empty text is replaced with a resource string. The author follows after blank
				// lines.
				if (AppUtil.isEmpty(infoText))
					infoText = resourceString(483);
				infoText = infoText + " \n \n";
				infoText = infoText + AppUtil.format(annotation.getAuthor(), documentKey);

				if (activeGraphic == null)
					activeGraphic = new ColorListener(documentKey);

				if (DocumentSettings.getBooleanSetting(DocumentFlags.textDialogOption, documentKey)) {
					activeGraphic.show(
						resourceString(482), "", infoText,
							annotationImage, true, false, documentKey, 48, (char) 0, false,
							true, false, null, AppUtil.multipleTextDialogs, 0, 1);
				}
				else{
					activeGraphic.show(
							resourceString(482), "", infoText,
								annotationImage, true, false, documentKey, 48, (char) 0, false,
								true, false, null, AppUtil.multipleTextDialogs, 0, 0);
				}

			}
		} catch (Exception exception) {
			jiLogManager.handleException(documentKey,exception);
		}
	}

	private AnnotationDialog annotationDialog = null;
	private ItemList dialogs = new ItemList("jiAnnotateDialogs");
	private Button actionButton = null;
	private ColorListener activeGraphic = null;
	private int selectedIndex2 = -1;
	private int errorCode = 0;
	protected AnchorState model = null;
	/**
	 * Starts null. clearGraphics and removeAnnotationGraphic skip it while it is null.
	 */
	private ItemList dialogListeners = null;
    private AnnotationSaveListener annotationModel=null;
    private String cacheKey=null;
    private Component focusComponent=null;
    
    
    private boolean pageMouseDown=false;
        
        /**
         * Creates the annotation model matching the given flags,
         * unless the current one is already of that type.
         */
        final public void setAnnotationModel( AnnotationHost host, boolean useFile, boolean cacheRead, int annotations ) {

        	try{

        		// The cached model is used only when both cacheRead and useFile are set. The model
        		// is replaced only when it is missing or of the other type. On failure, the
        		// previous model stays.
        		int rt=0;
        		if( cacheRead && useFile ){
        			rt=1;
        		}

        		if( annotationModel==null || annotationModel.getType() != rt ){
        			switch(rt){

        			case 0:
        				annotationModel = new DefaultAnnotationModel( host, documentKey );
        				break;

        			case 1:
        				annotationModel = new CachedAnnotationModel( documentKey, host, annotations );
        				break;
        			}
        		}

        	} catch(Exception e ) {
        		e.printStackTrace();
        	}
        }

        /**
         * close current annotations 
         */
		final public void closeAnnotation() {
			
			try{
				
				if( annotationModel != null )
					annotationModel.close();

			}catch(Exception e){
			}

			// The model is dropped even when close throws.
			annotationModel=null;
			
		}    

		/**
		 * reset 
		 */
		public void releaseAll() {

			// Any exception in these steps skips the ones after it. The listener and dialog loops
			// each have their own try, so one failing does not stop the other.
			try{

				lineHandle = null;
				fontButton = null;
				draftShape = null;
				angleFlipButton = null;

				closeDialog();

				clearSelection();

				closeAnnotation();

				releaseResources();

				releaseQueue();
				
				releaseSecurityHandler();

				buttonArea = null;

				reset();
				annotationImage=null;
				release();

				if(renderer!=null)
					renderer.dispose();

				try{
					if( activeGraphic != null )
						activeGraphic.dispose();
				}catch(Exception e){/* not needed */}

				// remove dialog listeners
				try{
					if( dialogListeners != null ){
						for( int ii=0; ii<dialogListeners.size(); ii++ )
							((TextEntryListener)dialogListeners.get( ii )).release();
						dialogListeners.clear();
					}
				}catch(Exception e){/* not needed */}


				try{
					if( dialogs != null ){
						for( int ii=0; ii<dialogs.size(); ii++ )
							((ColorListener)dialogs.get( ii )).dispose();
						dialogs.clear();
					}
				}catch(Exception e){/* not needed */}
				
				// The field is nulled, so a second reset skips the release.
				if(resources!=null){
					resources.release();
					resources=null;
				}

			}catch(Exception e){/* not needed */}

		}
            
    	/**
         * Sets the text for an annotation.
         * @param t new text
         */
        final public void setAnnotationText( AnnotationHost host, Annotation annot_use, String t ) {
        	setAnnotationText( host, annot_use, t, false );
        }

        /**
         * Sets the text for an annotation.
         * @param t new text
         * @param force passed on when the annotation flag is shown
         */
        final public void setAnnotationText( AnnotationHost host, Annotation annot_use, String t, boolean force ) {

        	// Every branch ends by setting the text, even when it is unchanged. The placeholder is
        	// cleared only when existing text becomes null or different text.
        	final String temp =annot_use.getText();
        	if( temp==null || t==null ){
        		if(temp==null && t !=null){
        			annot_use.setText( host, t );
        		}else if(temp!=null && t ==null){
					if( annot_use.isPlaceholderShown() || annot_use.hasPlaceholder() )
						annot_use.clearPlaceholder();
        			annot_use.setText( host, t );
        		}else
        			annot_use.setText( host, t );
        	}else if( !temp.equals(t) ){
				if( annot_use.isPlaceholderShown() || annot_use.hasPlaceholder() )
					annot_use.clearPlaceholder();
				annot_use.setText( host, t );
			}else
				annot_use.setText( host, t );

        	// The flag is refreshed after every set, including when the text is unchanged.
        	if( annotationImage != null )
        		annotationImage.showAnnotationFlag( annotationImage.getMode(), force );

        }

    public boolean acceptsKey(KeyEvent e, Annotation activeAnnot ){

    	int keyCode = e.getKeyCode();
        char keyChar = e.getKeyChar();

        // Key codes from VK_SPACE up are accepted unless the annotation's font cannot show the
        // character. The font check is skipped when the document sets SKIP_FONT_CHECK or the font
        // is null.
        if (keyCode >= KeyEvent.VK_SPACE) {

        	if(!DocumentFlags.getBoolOptionValue( documentKey, DocumentFlags.SKIP_FONT_CHECK )){
        		// check font can handle key
        		Font inFont = activeAnnot.getFont();
        		if(inFont!=null && !inFont.canDisplay(e.getKeyChar()))
        			return false;
        	}
            return true;
        
        } else if (keyCode == KeyEvent.VK_ENTER) {
        	
            return true;

        } else if (keyCode == KeyEvent.VK_UNDEFINED && keyChar != KeyEvent.CHAR_UNDEFINED){

        	return true;
        
        }else
            return false;
    }

   /**
    * Processes keyboard input for the text of the active annotation,
    * including any key events still waiting in pendingKeys, and adds
    * the area to repaint to comp.
    * @return true if the key moved the caret
    */
   final public boolean processKey(final DocumentPanel panel, Annotation activeAnnot, KeyEvent e, PolygonExt comp, ItemList pendingKeys  ) { 
   
       boolean consumeEvent=false;
       int tempIndex=0;
       boolean contentVisualChange=false, fixedSelection=false;
       int keyCode=e.getKeyCode();
      
       String startTxt=activeAnnot.getText(),text1;
       // This is clamped at 0 so it can index the glyph arrays.
       int caretPos=Math.max(activeAnnot.getCaretPosition(), 0), selStart, selEnd;

       int[] old_x=null, old_y=null, old_w=null, old_h=null;
       String[] old_i=null;
       Rectangle target=activeAnnot.getBounds().toRectangle();
       
       PolygonExt change_area=new PolygonExt();

       int margin=4;
       
       selStart=activeAnnot.getSelectionStart();
       selEnd=activeAnnot.getSelectionEnd();
       boolean changed=false;

       activeAnnot.setSelectionChanged( false );

       // keep a copy of the glyph layout to work out the changed area afterwards
       if(activeAnnot.getGlyphX()!=null){
    	   int[] temp_var=activeAnnot.getGlyphX();
    	   old_x=new int[temp_var.length];
    	   System.arraycopy(temp_var, 0, old_x, 0, temp_var.length);
    	   temp_var=activeAnnot.getGlyphY();
    	   old_y=new int[temp_var.length];
    	   System.arraycopy(temp_var, 0, old_y, 0, temp_var.length);
    	   temp_var=activeAnnot.getGlyphWidths();
    	   old_w= new int[temp_var.length];
    	   System.arraycopy(temp_var, 0, old_w, 0, temp_var.length);
    	   temp_var=activeAnnot.getGlyphHeights();
    	   old_h=new int[temp_var.length];
    	   System.arraycopy(temp_var, 0, old_h, 0, temp_var.length);

    	   String[]  temp_var2=activeAnnot.getGlyphIds();
    	   old_i=new String[temp_var2.length];
    	   System.arraycopy(temp_var2, 0, old_i, 0, temp_var2.length);
       }

       try {

    	   // The renderer is called whenever the partial repaint path below will not be used.
    	   if( (!AppUtil.partialTextRepaint || !activeAnnot.supportsPartialRepaint( imageRotation )) && renderer != null ) {
    		   renderer.isRendering( true );
    	   }

    	   boolean zoom=AppUtil.partialTextRepaint && activeAnnot.supportsPartialRepaint( imageRotation );
    	   boolean finishedInput=true;

    	   // Each pass handles one event. pendingKeys is then drained from the front, so the
    	   // caller's list is empty on return. Modifiers are read again from the current event on
    	   // every pass.
    	   while(finishedInput){
    		   finishedInput=false;

    		   final boolean shiftDown = (e.getModifiers()& InputEvent.SHIFT_MASK)>0,
    		   controlDown  = (e.getModifiers()& InputEvent.CTRL_MASK)>0,
    		   commandDown  = (e.getModifiers()& InputEvent.ALT_MASK)>0;

    		   text1=activeAnnot.getText();

    		   switch(keyCode){
    		   case KeyEvent.VK_BACK_SPACE:

    		       // The caret is moved left before cutting, so the character removed is the one
    		       // at the new insert index.
    		       if(!AppUtil.isBlank(text1)){
    		           activeAnnot.beginEdit();
    		           activeAnnot.moveLeft( false );
    		           setAnnotationText( panel, activeAnnot, text1.substring(0, activeAnnot.getInsertIndex())+text1.substring(activeAnnot.getInsertIndex()+1));
    		           changed=true;
    		       }
    		       break;

    		   case KeyEvent.VK_TAB:
    		       initBlankBuffer();
    		       insertText(panel, activeAnnot, cacheKey, false, encoding );
    		       contentVisualChange=true;
    		       changed=true;
    		       break;

    		   case KeyEvent.VK_PAGE_UP:
    		   case KeyEvent.VK_PAGE_DOWN:
    		       break;

    		   case KeyEvent.VK_END:

    		       consumeEvent=true;
    		       // Extending a selection counts as a change, so the layout is updated
    		       // afterwards. Plain caret moves only repaint.
    		       if(shiftDown){
    		           changed=true;
    		       }

    		       if(controlDown){
    		           activeAnnot.moveToTextEnd( shiftDown );
    		       }else{
    		           activeAnnot.moveToLineEnd( shiftDown );
    		       }
    		       break;

    		   case KeyEvent.VK_HOME:

    		       consumeEvent=true;
    		       if(shiftDown){
    		           changed=true;
    		       }

    		       if(controlDown){
    		           activeAnnot.moveToTextStart( shiftDown );
    		       }else{
    		           activeAnnot.moveToLineStart( shiftDown );
    		       }
    		       break;

    		   case KeyEvent.VK_LEFT:

    		       consumeEvent=true;
    		       if(shiftDown){
    		           changed=true;
    		       }

    		       if(controlDown){
    		           activeAnnot.moveWordLeft( shiftDown );
    		       }else{
    		           activeAnnot.moveLeft( shiftDown );
    		       }
    		       break;

    		   case KeyEvent.VK_UP:

    		       if(shiftDown){
    		           changed=true;
    		       }
    		       consumeEvent=true;
    		       activeAnnot.moveUp(shiftDown);
    		       break;

    		   case KeyEvent.VK_RIGHT:

    		       consumeEvent=true;
    		       if(shiftDown){
    		           changed=true;
    		       }

    		       if(controlDown){
    		           activeAnnot.moveWordRight( shiftDown );
    		       }else{
    		           activeAnnot.moveRight( shiftDown );
    		       }
    		       break;

    		   case KeyEvent.VK_DOWN:

    		       consumeEvent=true;
    		       if(shiftDown){
    		           changed=true;
    		       }

    		       activeAnnot.moveDown(shiftDown);
    		       break;

    		   case KeyEvent.VK_DELETE:
    		       if(!AppUtil.isBlank( text1 )){
    		           // With a selection, Delete removes the selected range and also places it on
    		           // the clipboard. The break leaves the switch, so no single character is
    		           // deleted as well.
    		           if(activeAnnot.getSelectionStart()>=0 && activeAnnot.getSelectionEnd()>=0){

    		               copyOrCutSelection( activeAnnot, true, true, panel );
    		               changed=true;
    		               fixedSelection=true;
    		               break;
    		           }

    		           // A single character is deleted only when the insert index is before the
    		           // end of the text.
    		           if(activeAnnot.getInsertIndex() < AppUtil.safeLength(activeAnnot.getText())){

    		               activeAnnot.beginEdit();
    		               setAnnotationText( panel, activeAnnot, text1.substring(0, activeAnnot.getInsertIndex())+text1.substring(activeAnnot.getInsertIndex()+1));
    		               changed=true;
    		           }
    		       }
    		       break;

    		   case KeyEvent.VK_INSERT:

    		       if(shiftDown){
    		           // Shift+Insert pastes the annotation's own clipboard text, not the system
    		           // clipboard.
    		           insertText( panel, activeAnnot, activeAnnot.getClipboardText(), true, encoding );
    		           contentVisualChange=true;
    		           changed=true;
    		       }

    		       break;

    		   default:
    		   {
    		       boolean processed=true;

    		       // lower case codes are accepted as well as the VK_ values
    		       if(controlDown){
    		           if(keyCode == 'x' || keyCode == KeyEvent.VK_X){
    		               copyOrCutSelection( activeAnnot, true, true, panel );
    		               fixedSelection=true;
    		               // Clearing processed stops the key from also being typed as a character
    		               // below.
    		               processed=false;
    		               changed=true;
    		           }else if(keyCode == 'v' || keyCode == KeyEvent.VK_V){
    		               // readClipboard returns "" when there is no image. A blank result falls
    		               // back to the annotation's own clipboard text. A null result inserts
    		               // nothing.
    		               String itext = readClipboard();
    		               if(itext!=null){
    		                   if(AppUtil.isBlank(itext))
    		                       itext = activeAnnot.getClipboardText();

    		                   insertText( panel, activeAnnot, itext, true, encoding );
    		                   contentVisualChange=true;
    		                   processed=false;
    		                   changed=true;
    		               }
    		           }else if(keyCode == 'z' || keyCode == KeyEvent.VK_Z){
    		               applyFormat( activeAnnot, panel );
    		               changed=true;
    		               processed=false;
    		           }else if(keyCode == 'c' || keyCode == KeyEvent.VK_C){
    		               copyOrCutSelection( activeAnnot, true, false, panel );
    		               fixedSelection=true;
    		               changed=true;
    		               processed=false;
    		           }
    		       }
    		       
    		       KeyMapping keysList=AppUtil.getAnnotationSet();
    		       
    		       // A mapping matches when its upper-cased key equals the key text and all three
    		       // modifiers agree. Every matching entry inserts its text, and a selection is
    		       // cut without touching the clipboard first.
    		       for(int i=0;i<keysList.size();i++){
    		           if(keysList.getKey(i).toUpperCase().equals(KeyEvent.getKeyText(keyCode))&&
    		                   (keysList.hasCtrl(i)==controlDown)&&
    		                   (keysList.hasShift(i)==shiftDown)&&
    		                   (keysList.hasAlt(i)==commandDown)){
    		               
    		               if(activeAnnot.getSelectionStart()>=0 && activeAnnot.getSelectionEnd()>=0){
    		            	   copyOrCutSelection( activeAnnot, false, true, panel );
    		            	   fixedSelection=true;
    		               }
    		               insertText( panel, activeAnnot, keysList.getText(i), true, encoding );
    		               contentVisualChange=true;
    		               changed=true;
    		               processed=false;
    		           }
    		       }
    		       
    		       
    		       if(processed && acceptsKey( e, activeAnnot )){

    		           // typed text replaces the selection
    		           if(activeAnnot.getSelectionStart()>=0 && activeAnnot.getSelectionEnd()>=0){
    		               copyOrCutSelection( activeAnnot, false, true, panel );
    		               fixedSelection=true;
    		           }

    		           insertText( panel, activeAnnot, ""+e.getKeyChar(), true, encoding );
    		           contentVisualChange=true;
    		           changed=true;
    		       }
    		       break;
    		   }
    		   }

    		   if( pendingKeys != null && pendingKeys.size() > 0 ){
    			   e = (KeyEvent) pendingKeys.get( 0 );
    			   pendingKeys.remove( 0 );
    			   finishedInput=true;
    		   }

    	   }

    	   if( zoom && AppUtil.partialTextRepaint && activeAnnot.supportsPartialRepaint( imageRotation ) ) {

    		   if( changed )
    			   activeAnnot.updateLayout( panel, activeShape );

    		   try{
    			   // give repaint area if changed
    			   if( old_x!=null ){

    				   int[] new_x=activeAnnot.getGlyphX();
    				   int[] new_y=activeAnnot.getGlyphY();
    				   int[] new_w=activeAnnot.getGlyphWidths();
    				   int[] new_h=activeAnnot.getGlyphHeights();
    				   String[] new_i=activeAnnot.getGlyphIds();

    				   try{
    					   int l2=0;
    					   int newLength=activeAnnot.getText().length();
    					   int oldLength=startTxt.length();
    					   int oldFirst=oldLength, oldLast=-1, newFirst=newLength, newLast=-1;

    					   // old glyphs which have gone
    					   for(int aa=0;aa<oldLength;aa++){
    						   boolean exists=false;
    						   String glyphId=old_i[aa];
    						   for(int bb=0;bb<newLength;bb++){
    							   if(new_i[bb].equals( glyphId )){
    								   exists=true;
    								   break;
    							   }
    						   }

    						   if( (!exists) && aa<oldLength){
    							   change_area.addPoint(old_x[aa], old_y[aa]);
    							   change_area.addPoint(old_x[aa]+old_w[aa], old_y[aa]+old_h[aa]);
    							   oldFirst=Math.min(aa, oldFirst);
    							   oldLast=Math.max(aa, oldLast);
    						   }
    					   }

    					   // new glyphs which were not there before
    					   for(int aa=0;aa<newLength;aa++){
    						   boolean exists=false;
    						   String glyphId=new_i[aa];

    						   // Unless the annotation is disallowed on the panel and is not
    						   // grouped, the lookup below is skipped, so every new glyph counts
    						   // as new and the whole new text joins the repaint area.
    						   if( (!panel.isAnnotationAllowed( activeAnnot, false ) )
    								   && !activeAnnot.isGrouped() ){
    							   for(int bb=0;bb<old_i.length;bb++){
    								   if(old_i[bb].equals( glyphId )){
    									   exists=true;
    									   break;
    								   }
    							   }
    						   }

    						   if(!exists){
    							   change_area.addPoint(new_x[aa], new_y[aa]);
    							   change_area.addPoint(new_x[aa]+new_w[aa], new_y[aa]+new_h[aa]);

    							   newFirst=Math.min(aa, newFirst);
    							   newLast=Math.max(aa, newLast);
    						   }
    					   }

    					   // When text was inserted, glyphs from the old caret up to the glyph
    					   // before the new caret are added, each three glyph widths wide. Any
    					   // overrun of the arrays ends the loop early.
    					   if(contentVisualChange){
    						   try{
    							   int lastIndex=Math.max(activeAnnot.getCaretPosition()-1, 0);
    							   for(int ii=caretPos;ii<=lastIndex;ii++){
    								   change_area.addPoint(new_x[ii], new_y[ii]);
    								   change_area.addPoint(new_x[ii]+(new_w[ii]*3), new_y[ii]+new_h[ii]);
    								   newFirst=Math.min(ii, newFirst);
    								   newLast=Math.max(ii, newLast);
    							   }
    						   }catch(Exception ee){
    							   //allow for Array Overflow
    						   }
    					   }

    					   int selStart2 = activeAnnot.getSelectionStart();
    					   int selEnd2 = activeAnnot.getSelectionEnd();

    					   // characters newly selected
    					   if(selStart2>=0 && selEnd2>=0){
    						   // Selection ranges are inclusive, hence selEnd+1. Only indices
    						   // outside the previous selection are added.
    						   for(int ii = selStart2; ii < (selEnd2+1);ii++){
    							   if(selStart>=0 && selEnd>=0){
    								   if((ii<selStart || ii>selEnd) && ii < new_x.length){
    									   change_area.addPoint(new_x[ii], new_y[ii]);
    									   change_area.addPoint(new_x[ii] + new_w[ii], new_y[ii] + new_h[ii]);
    									   newFirst=Math.min(ii, newFirst);
    									   newLast=Math.max(ii, newLast);
    								   }
    							   }else if( ii<new_x.length ){
    								   change_area.addPoint( new_x[ii], new_y[ii] );
    								   change_area.addPoint( new_x[ii] + new_w[ii], new_y[ii] + new_h[ii] );
    								   newFirst=Math.min(ii, newFirst);
    								   newLast=Math.max(ii, newLast);
    							   }
    						   }
    					   }

    					   // characters no longer selected
    					   if(selStart>=0 && selEnd>=0){
    						   // These are indices that were selected before but lie outside the
    						   // new selection, taken from the old layout.
    						   for(int ii = selStart; ii < (selEnd+1);ii++){
    							   if(selStart2>=0 && selEnd2>=0){
    								   if((ii<selStart2 || ii>selEnd2) && ii < old_x.length){
    									   change_area.addPoint(old_x[ii], old_y[ii]);
    									   change_area.addPoint(old_x[ii]+old_w[ii], old_y[ii]+old_h[ii]);
    									   oldFirst=Math.min(ii, oldFirst);
    									   oldLast=Math.max(ii, oldLast);
    								   }
    							   }else if( ii<old_x.length ){
    								   change_area.addPoint( old_x[ii], old_y[ii] );
    								   change_area.addPoint( old_x[ii] + old_w[ii], old_y[ii] + old_h[ii] );
    								   oldFirst=Math.min(ii, oldFirst);
    								   oldLast=Math.max(ii, oldLast);
    							   }
    						   }
    					   }

    					   // This fills the gap between the first and last changed glyph. The last
    					   // one is excluded because it was already added above.
    					   for(int ll=oldFirst;ll<oldLast;ll++){
    						   change_area.addPoint( old_x[ll], old_y[ll] );
    						   change_area.addPoint( old_x[ll] + old_w[ll], old_y[ll] + old_h[ll] );
    					   }

    					   for(int ll=newFirst;ll<newLast;ll++){
    						   change_area.addPoint(new_x[ll], new_y[ll]);
    						   change_area.addPoint( new_x[ll] + new_w[ll], new_y[ll] + new_h[ll] );
    					   }

    					   // nothing changed but the caret moved, so repaint around the old caret position
    					   if( change_area.count() == 0 && caretPos!=Math.max(activeAnnot.getCaretPosition(), 0) && caretPos < oldLength ){
    						   change_area.addPoint( old_x[caretPos] - 4, old_y[caretPos] );
    						   change_area.addPoint( old_x[caretPos] + old_w[caretPos] + 4, old_y[caretPos] + old_h[caretPos] );
    					   }

    				   }catch(Exception ee){}

    			   }
    		   }catch(Exception ee){
    			   //allow for Array Overflow
    		   }

    		   // When a selection was cut or copied, no repaint area is given. The annotation is
    		   // flagged instead.
    		   if( fixedSelection ){
    			   activeAnnot.setSelectionChanged( true );
    		   }else{

    			   // The minimum handles a negative width. The maximum gives the bottom edge, from
    			   // which glyph y values are measured upwards.
    			   int x_off=Math.min(target.x, target.x+target.width);
    			   int y_off=Math.max(target.y, target.y+target.height);
    			   PolygonExt paintArea = new PolygonExt();

    			   // Unrotated glyph y is measured from the top of the bounds, rotated glyph y
    			   // from the bottom. For example, with y 100 and height 50, y_off is 150, and a
    			   // glyph at y 10 maps to 110 unrotated or 140 rotated.
    			   try{
    				   if ((activeAnnot.getRotation()+activeAnnot.getPageRotation())==0){
    					   for(int i=0; i<change_area.count();i++){
    						   LongPoint rr=change_area.getPoint(i);
    						   paintArea.addPoint((int)(x_off+rr.x),(int)(y_off-(target.height-rr.y)));
    					   }
    				   }else{
    					   for(int i=0; i<change_area.count();i++){
    						   LongPoint rr=change_area.getPoint(i);
    						   paintArea.addPoint((int)(x_off+rr.x),(int)(y_off-rr.y));
    					   }
    				   }
    			   }catch(Exception dd){/**/}

    			   Rectangle combinedRectangle=paintArea.getBounds();

    			   // The margins add 4 pixels on the left and 6 on the right. For example, x 20
    			   // and width 30 (20 to 50) become x 16 and width 40 (16 to 56). Height is left
    			   // unchanged.
    			   combinedRectangle.width = combinedRectangle.width + 2;
    			   combinedRectangle.x = combinedRectangle.x - 4;

    			   combinedRectangle.width = combinedRectangle.width + 8;

    			   if( !activeAnnot.isHidden() )
    				   comp.addRectangle( new LongRectangle( combinedRectangle ) );
    		   }
    	   }

       } catch (Exception ee) {
       }

       /** Set up so Control-Click and double click can be checked */
       if( !consumeEvent )
    	   activeAnnot.setLastKeyTime( System.currentTimeMillis() );

       return consumeEvent;

   }

    /**
     * Requests the clipboard contents and waits up to 10 seconds for them.
     * @return clipboard text
     */
	private final String readClipboard() {
		
    	String newText="";
    	try{
    		if(annotationImage!=null){
				
				// The override is cleared first, so a value left from an earlier read does not end
				// the wait at once.
				AppUtil.clearOverride();

                //call clip listener on event thread
				new NamedThread(documentKey, new EventNotifyTask()).start();

				// This polls every 100 ms for up to 10 seconds, blocking the calling thread. On
				// timeout it returns whatever override is set.
				int sleepTime = 100;
				int timeWaiting = 0, maxWaitTime = 10000;
    				
    			while(!AppUtil.hasOverride() && timeWaiting < maxWaitTime) {
                    timeWaiting = timeWaiting + sleepTime;

					StartupUtil.pause( sleepTime, 1002, documentKey );
    			}
    			
    			//get result
				newText = AppUtil.getOverride();
    		}
    		
    	}catch(Exception d){
			//ignore
		}
		
		return newText;
    	
    }

    /**
     * Builds the blank string inserted for a tab.
     */
	private final void initBlankBuffer() {
		try {
            // This is built only once. Later changes to TAB_SIZE are ignored. For example, a size
            // of 4 gives four spaces. If building fails, cacheKey stays null and the next tab
            // tries again.
            if (cacheKey == null) {
                int tab_size = DocumentFlags.getIntOption(documentKey, DocumentFlags.TAB_SIZE);

                char[] buffer = new char[tab_size];
                for (int i = 0; i < buffer.length; i++)
                    buffer[i] = ' ';

                cacheKey = new String(buffer);
    		}
    	}catch(Exception v){
    		//ignore if out of bounds
    	}
    }

    /**
     * Handles Ctrl+Z for the annotation.
     */
	private final void applyFormat( Annotation activeAnnot, DocumentPanel panel ) {
		   try{
			   activeAnnot.undo( panel );
		   }catch(Exception ve){
		   }
	}

    /**
     * code to handle copy or cut from an annotation
     * @param copy put the selection on the clipboard
     * @param delete remove the selection from the text
     * @return selected text
     */
	private final String copyOrCutSelection( Annotation activeAnnot, boolean copy, boolean delete, DocumentPanel panel ) {

		String itext = null;

		try{
			String text=activeAnnot.getText();

    	   if( !AppUtil.isBlank( text ) ) {
    		   itext = extractSelection( activeAnnot,copy );

    		   if( !AppUtil.isBlank( itext ) && itext!=null && delete ) {
    			   int tempIndex = activeAnnot.getInsertIndex();

    			   activeAnnot.beginEdit();

    			   setAnnotationText( panel, activeAnnot, text.substring(0,activeAnnot.getSelectionStart())+text.substring(activeAnnot.getSelectionEnd()+1));
    			   activeAnnot.clearTextSelection();
    			   // The insert index is restored after the text is replaced and the selection is
    			   // cleared.
    			   activeAnnot.setInsertIndex(tempIndex);
    		   }
	       }

		}catch (Exception ee){
		}

		return itext;

    }

    /**
     * Returns the selected text, or all text if nothing is selected,
     * and copies it to the clipboard if copy is set.
     */
	public final String extractSelection( Annotation activeAnnot, boolean copy ) {

        String itext = null;
		try{
			String text=activeAnnot.getText();

    	   if( !AppUtil.isBlank( text ) ) {

    	   if(activeAnnot.getSelectionStart()>=0 && activeAnnot.getSelectionEnd()>=0){
    		   // The selection end is inclusive. For example, start 2 and end 4 in "abcdefg" give
    		   // "cde". With no selection, the whole text is used.
    		   itext= text.substring( activeAnnot.getSelectionStart(), activeAnnot.getSelectionEnd() + 1 );
    	   }else
    		   itext = text;

    	   if( !AppUtil.isBlank( itext ) && copy ) {

				activeAnnot.setClipboardText(itext);

				if( annotationImage !=null ){
					annotationImage.dispatchFilterEvent( new ClipboardEvent( annotationImage, 1, itext ) );
				}

            }
	       }

		}catch (Exception ee){
		}

		return itext;

    }

    /**
     * public method to allow definite insertion of text
     * @param itext text to insert
     * @param replaceSelectedText prepare the annotation for editing first
     * @param encoding charset to pass the text through, or null
     */
	public final void insertText( AnnotationHost host, Annotation activeAnnot, String itext, boolean replaceSelectedText, String encoding ) {

		try{
			// Blank text inserts nothing.
			if( !AppUtil.isBlank( itext ) ){

				String original_itext=itext;

				// The text is passed through the charset. If that fails, the original text is
				// kept.
				if(encoding!=null){
					try {
		        		   itext=new String(itext.getBytes(encoding), encoding);
		        	   } catch (Exception e) {
		        		   e.printStackTrace();
						itext = original_itext;
		        	   }
		           }

			String text = activeAnnot.getText();

	        	   if( AppUtil.isBlank( text ) )
	        		   text = "";
	        	   
	        	   int copyStart=0;
	        	   
					if( replaceSelectedText ) {
				activeAnnot.beginEdit();
	        	   }
	        	   
	        	   if( AppUtil.isBlank( text ) ){

					setAnnotationText( host, activeAnnot, itext );

						activeAnnot.moveToLineEnd( false );
	        	   }else{

					if( activeAnnot.isCaretAtEnd() ){

						setAnnotationText( host, activeAnnot, text + itext );

						activeAnnot.moveToTextEnd( false );
	        		   } else {

					// The insert index is clamped to the text length. For example, "abef" with
					// index 2 and "cd" becomes "abcdef", and the caret then moves right twice.
					final String temp1=text.substring(0, Math.min( activeAnnot.getInsertIndex(),text.length())), temp2 = text.substring(Math.min( activeAnnot.getInsertIndex(),text.length()));
					setAnnotationText( host, activeAnnot, temp1+itext+temp2);

					for( int q=0; q < itext.length(); q++ )
							activeAnnot.moveRight( false );

	        		   }
	        	   }
	        }

		}catch (Exception ee){
		}

    }

    /**
     * Returns the layout index of the annotation on the given page image.
     */
	public final int layoutIndexFor( Annotation activeAnnot, PageImage currentData ) {

		return AnnotationLayout.indexFor( activeAnnot, currentData, rotation, autoAdjust );

	}

    /**
     * switch renderer on/off
     */
	public final void setRendererEnabled( boolean state ) {

		if(renderer!=null)
    		renderer.setEnabled(state);
    }

	public final boolean isRendererReady( boolean cleanup ) {
    	
    	// Both ready and idle checks return false when there is no renderer. The idle check passes
    	// false to the renderer.
    	if(renderer!=null)
    		return renderer.isRendering( cleanup );
    	else
    		return false;
    }

	public final boolean isRendererIdle( ) {

    	if(renderer!=null)
			return renderer.isRendering( false );
    	else
    		return false;
    }


	public final void markMouseDown( MouseEvent e ) {
    	// This only records the button state. It is cleared on release.
    	pageMouseDown=true;
    }
    
	public final boolean isMouseDown() {
    	return pageMouseDown;
    }
    
	public final void markMouseUp( MouseEvent e ) {
    	pageMouseDown=false;
    }

	public final void setAnnotationAllowed( boolean allowPageChange ) {

    	if( jiLogManager.isTrace( 23 ) )
			jiLogManager.logText( documentKey, "ann allow g=" + allowPageChange );

        // Trace logging does not affect the change.
        flagSet.set( allowPageChange );

    }

	public final void setEncoding( String s ) {
    	// The field is static, so the encoding is shared by all editors.
    	AnnotationEditor.encoding=s;
    }

	public final String getEncoding() {
    	return encoding;
    }

    /**
     * wrapper method to load text resource with check that exists.
     * Throws exception if text required.
     */
	private String[] loadLines(String res, AnnotationHost host, String encoding, boolean caseInsensitive, boolean textOptional) throws Exception {
    	
    	try {
			String[] lines = AppUtil.loadText(res, host, encoding, documentKey, caseInsensitive, false);
    		
    		// A null result is an error only when the text is required. In that case the message
    		// names the resource. Other exceptions are printed and give null.
    		if((!textOptional) && (lines==null)){
				res += "\n ----- " + resourceString( 286 ) + " -----";
    			throw new FileNotFoundException(res);
    		}
    		
    		return lines;

    	} catch (FileNotFoundException e) {
    		throw e;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
	public final void postEvent( ActivationListener ref, String oString )
    {
    	// A null listener is ignored.
    	if( ref != null )
			ref.onActivate( new Event( this, 1, oString ) );
    }

	public final void postEvent( ActivationListener ref, Event event )
    {
    	if( ref != null )
			ref.onActivate( event );
    }

	class EventNotifyTask implements Runnable {
		public void run() {
			if (getImageCache(AnnotationEditor.this) != null) {
				getImageCache(AnnotationEditor.this).dispatchFilterEvent(
						new ClipboardEvent(
								getImageCache(AnnotationEditor.this),
								2));
			}
		}
	}
    private static int ANNO_SIZE = 10;

    private NamedThread activeDialog = null;
    private boolean hasErrors = false;
    private String errorText;

    private ItemList annotationQueue = new ItemList("jiAnnotate1");

    
    public final boolean sendAnnotations(AnnotationList list, URL destURL, String mode, String comp, DocumentPanel panel,
                                  ActivationListener listener, DocumentPanel parent,
                                  boolean waitFlag, String encoding, String note,
                                  boolean yesToAll, boolean[] lockFlags,
                                  boolean[] acrFlags, boolean applyAnno)
    {
        boolean isOk = true;

        try
        {
            if(annotationQueue != null)
            {
                annotationQueue.addElement(list);
                           
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                    jiLogManager.logText(documentKey, "Annotations queued for sending to " + destURL);
    
                SendThread thread = null;
    
                // While a send thread is active, the list is only queued, and isOk stays true for
                // this call.
                if(activeDialog == null)
                {
                    if(listener != null)
                    {
                        Config.setStatus(resourceString(487));
                        listener.onActivate(new Event(this, 9, ""));
                        listener.onActivate(new Event(this, 15, ""));
                    }
                    
                    thread = new SendThread(destURL, mode, comp, panel,
                                            listener, parent, encoding,
                                            note, yesToAll, lockFlags, acrFlags, applyAnno);
                    
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(documentKey, "sendThread create ");
                    if (!yesToAll)
                    {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                            jiLogManager.logText(documentKey, "sendThread run");
                        // Without yesToAll, the send runs on the caller's thread and has finished
                        // before this method goes on.
                        thread.run();                
                    }
                    else
                    {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                            jiLogManager.logText(documentKey, "sendThread start");
                        activeDialog = new NamedThread(documentKey, thread);
                        activeDialog.start();
                    }
                }
    
                // Waiting happens only for a send started on its own thread, and only when the
                // caller asks for it.
                if(waitFlag && yesToAll && (activeDialog != null))
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(documentKey, "sendThread w/cr");
    
                    //check for platform issue
                    if(Platform.isJava2())
                    {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                            jiLogManager.logText(documentKey, "j2 sendThread j");

                        AppUtil.joinThread(activeDialog, documentKey);
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                            jiLogManager.logText(documentKey, "j2 sendThread finished ");
                    }
                    else
                    {
                        int i = 0;
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                            jiLogManager.logText(documentKey, "msvm sendThread s");
                        // The send thread clears activeDialog as it finishes. The loop ends then or
                        // when the application is stopping, polling every 100 ms.
                        while((activeDialog != null) && (!Platform.isStopping()))
                        {
                            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                                jiLogManager.logText(documentKey, "msvm Waiting for sendThread to finish count "
                                                + ++i);
                            StartupUtil.pause(100, 40, documentKey);
                        }
                    }
                }
                else
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(documentKey, "sendThread go");
                }
    
                // The result comes from the thread only when this call created it; otherwise isOk
                // stays true.
                if(thread != null)
                {
                    isOk = thread.isComplete();
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(documentKey, "sendThread s: " + isOk);
                }
            }
        }
        catch (Exception e)
        {
            // The listener gets the same pair of events that DelayedEventTask sends, so it is not
            // left waiting on the events sent at the start.
            isOk = false;
            jiLogManager.handleException(documentKey, e);
            try
            {
                if(listener != null)
                {
                    listener.onActivate(new Event(this, 10, ""));
                    listener.onActivate(new Event(this, 16, ""));
                }
            }
            catch(Exception exception)
            {
                jiLogManager.handleException(documentKey, exception);
            }
        }
        return isOk;
    }


    /**
     * Listener failures are ignored so that a progress update cannot abort a send.
     */
    private final void reportProgress(ActivationListener listener, int level)
    {
        try
        {
            if(listener != null)
            {
                listener.onActivate(new Event(this, 4, "" +  level));
            }
        }
        catch(Exception exception)
        {
            //suppressed
        }
    }

    
    private final boolean transmitAnnotations(AnnotationList list,
                                URL destURL,
                                String mode,
                                String component,
                                DocumentPanel document,
                                ActivationListener listener,
                                String encoding,
                                boolean saveToDisk,
                                String note,
                                boolean[] lockFlags,
                                boolean[] acrFlags,
                                boolean useCaches)
    {
        boolean isOk = true;

        boolean isServletReply = true;

        AnnotationHttpConnection connection = null;

        String docIdMsg = "";

        boolean postOptionFlag = DocumentFlags.getBoolOptionValue(documentKey, DocumentFlags.POST_OPTION);
     
    try
        {
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                jiLogManager.logText(documentKey, "Sending annotations encoding : " + encoding);

            if(annotationQueue != null)
            {
                // A mode starting with "post", in any case, sends with sendPost; any other mode,
                // including null, uses send.
                if((mode != null) && ((AppUtil.toLowerCaseFor(mode, 4, documentKey)).startsWith("post")))
                    isServletReply = false;
    
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                {
                    if (isServletReply)
                        jiLogManager.logText(documentKey, "Sending annotations " + "to servlet " + destURL);
                    else
                        jiLogManager.logText(documentKey, "Sending annotations " + "using POST " + destURL);
                }
    
                postEvent(listener, resourceString(487) + "...");

                byte byteArray[] = encodeAnnotations(list, document, document, false, lockFlags,
                                                     encoding, saveToDisk, !"viewone".equals(document.getStringSetting(DocumentFlags.VIEWER_TYPE)),
                                                     acrFlags, useCaches, null);
    
                boolean gzippedPayload = false;
                    
                // The body is compressed only when no viewer configuration is posted, so a
                // form-encoded body is never gzipped.
                if(!document.getBooleanSetting(DocumentFlags.POST_VIEWER_CONFIG) && document.getBooleanSetting(DocumentFlags.ANNOTATION_GZIP))
                {
                    byteArray = ZipArchive.gzip(byteArray);
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                    {
                        jiLogManager.logText(documentKey, "Annotation Data is being sent with a GZIP content encoding.");
                        jiLogManager.logText(documentKey, "GZipped Data: \n" + new String(byteArray));
                    }
                        
                    gzippedPayload = true;
                }

                String type = null;

                if(document.getBooleanSetting(DocumentFlags.POST_VIEWER_CONFIG))
                {
                    String charset = encoding;
                        
                    if (charset == null)
                        charset = AppUtil.getDefaultEncoding(documentKey);
                        
                    ByteArrayOutputStream configStream = new ByteArrayOutputStream();
                    // The parameters are written in the same charset that the form fields are
                    // decoded and URL-encoded with below.
                    document.writeParameters(configStream, charset, AppUtil.currentLocale());
                         
                    configStream.flush();
                    StringBuffer buffer = new StringBuffer();

                    // The body becomes "viewerConfig=<encoded parameters>&annotations=<encoded
                    // annotations>", and the content type is set to match.
                    buffer.append("viewerConfig");
                    buffer.append("=");

                    buffer.append(UrlEncoder.encode(new String(configStream.toByteArray(), charset), charset));
                    buffer.append("&annotations=");
                    buffer.append(UrlEncoder.encode(new String(byteArray, charset), charset));

                    // byteArray is replaced here, so the length passed to the connection below is
                    // the length of the form body.
                    byteArray = buffer.toString().getBytes(charset);

                    type = "application/x-www-form-urlencoded;charset=" + charset;
                }
                else
                {
                    if (encoding == null) 
                    {
                        // Charset not specified, use the default encoding in the content type
                        encoding = AppUtil.getDefaultEncoding(documentKey);
                    }
                    type = "text/plain;charset=" + encoding;
                }

                // The connection is created only after the body is final, because it takes the
                // final length and the gzip flag.
                connection = new AnnotationHttpConnection(destURL, documentKey, isServletReply,
                                                          type, byteArray.length, document, gzippedPayload);
    
                String statusMsg = resourceString(1100) + "...";
                Event statusEvent = new Event(document, 17, statusMsg);
                statusEvent.setBusy(true);
                statusEvent.setProgress(0);
                statusEvent.setMessage(statusMsg);
                postEvent(listener, statusEvent);

                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                    jiLogManager.logText(documentKey, "Sending total of " + byteArray.length + " bytes...");
    
                if(isServletReply)
                    connection.send(listener, byteArray);
                else
                    connection.sendPost(listener,
                                        byteArray,
                                        (document.isEmbedded() && document.isAuthenticated()),
                                        postOptionFlag, encoding, note, gzippedPayload);
    
                String statusMsg3 = resourceString(1091) + "...";
                Event statusEvent3 =
                    new Event(document, 17, statusMsg3);
                statusEvent3.setBusy(true);
                statusEvent3.setProgress(0);
                statusEvent3.setMessage(statusMsg3);
                postEvent(listener, statusEvent3);

                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                    jiLogManager.logText(documentKey, "Waiting for reply...");
                    
                String outText = connection.readHeaderResponse();
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                    jiLogManager.logText(documentKey, "Header response: " + outText);

                String serverReply = null;
                    
                if(outText != null)
                {
                    serverReply = AnnotationHttpConnection.parseReply(outText, documentKey, false);
                }

                // A reply is an error only when it is non-null, non-empty and not an OK reply. A
                // missing or empty header reply lets the body decide.
                boolean errFlag = serverReply != null;
                if (serverReply != null)
                {
                    errFlag = errFlag & !serverReply.equals("") & !AnnotationHttpConnection.isOkReply(serverReply);
                }

                // The body is read only when the header reply did not already signal an error.
                if (!errFlag)
                {
                    try
                    {
                        outText = connection.readResponse(1024);
                    }
                    catch(IOException e)
                    {
                        //get error status
                        String headerField = connection.getConnection().getHeaderField(0);
                        // For HttpURLConnection, header field 0 is the HTTP status line, so the
                        // rethrown message names the server's status.
                        if(headerField != null)
                            throw new IOException((new StringBuffer()).append("Error saving annotations, server returned: ").append(headerField).toString());
                        else
                            throw new IOException("Error saving annotations");
                    }
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(documentKey, "Response3: " + outText);

                    if(outText != null)
                    {
    
                        // A body containing an HTML doctype counts as success: it is replaced by
                        // "<ok>", so the check below sees an OK reply.
                        if((AppUtil.toLowerCaseFor(outText, 4, documentKey)).indexOf("doctype html") >= 0)
                        {
                            outText = "<ok>";
                        }
                        else
                        if(outText.indexOf("docid") != -1)
                        {
                            // Everything from "docid" onward is appended to the success message
                            // logged at the end.
                            docIdMsg = ", " + outText.substring(outText.indexOf("docid"));
                        }
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                            jiLogManager.logText(documentKey, "Response4: " + outText);
    
                        // A body starting with "RESPONSE", in any case, carries ID replacements
                        // and is not parsed as a status reply; errFlag keeps the header's result.
                        if(!outText.toUpperCase().startsWith("RESPONSE"))
                        {
                            serverReply = AnnotationHttpConnection.parseReply(outText, documentKey, jiLogManager.isTrace(jiLogManager.TRACE_ANNOT));

                            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                                jiLogManager.logText(documentKey, "Response5: " + serverReply);

                            errFlag = !serverReply.equals("") && !AnnotationHttpConnection.isOkReply(serverReply);
                        } else
                        {
                            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                                jiLogManager.logText(documentKey, "Replacing FileNET ID's");

                            String tag = "<N>";
                            int index = 0;
    
                            boolean tagNotFound = false;
    
                            // skip past the leading tags whose value starts with '#'
                            while(!tagNotFound)
                            {
                                // The first tag follows "RESPONSE", so starting the search at 1
                                // still finds it. Adding 2 leaves index on the tag's closing '>',
                                // and charAt(index + 1) is the first character of its value. Tags
                                // whose value starts with '#' are skipped. For
                                // "RESPONSE<N>#x<N>a=b<N>status=0": the first pass gives index 10
                                // and '#' at 11, so it continues; the second gives index 15 and
                                // 'a' at 16, so it stops.
                                index = outText.indexOf(tag, index + 1) + 2;
    
                                if(index != -1 && outText.charAt(index + 1) == '#')
                                    continue;
                                tagNotFound = true;
                            }
    
                            // constBuf starts just after the last skipped tag; in the example
                            // above it is "a=b<N>status=0".
                            String constBuf = outText.substring(index + 1);                        
                            tagNotFound = false;
    
                            index = 0;
                            String tagId = "";
                            String tagValue = null;

                            // name=value pairs separated by tags, up to the status entry
                            while(!tagNotFound)
                            {
                                // Each entry is "oldId=newId" and entries are separated by "<N>".
                                // In "a=b<N>status=0" the '=' is at 1 and the tag at 3, which
                                // gives replaceId("a", "b"). The next entry, starting at 6, is
                                // "status", and that ends the loop.
                                int equalsIndex = constBuf.indexOf('=', index);
                                int tagIndex = constBuf.indexOf(tag, index);

                                if(equalsIndex != -1)
                                {
                                    tagId = constBuf.substring(index, equalsIndex).trim();

                                    // The "status" entry marks the end of the ID list; nothing
                                    // after it is read as a replacement.
                                    if((AppUtil.toLowerCaseFor(tagId, 4, documentKey)).equals("status"))
                                    {
                                        tagNotFound = true;    
                                    }
                                    else
                                    {
                                        if(tagIndex != -1)
                                        {
                                            tagValue = constBuf.substring(equalsIndex + 1, tagIndex).trim();
                                        }
                                        else
                                        {
                                            tagNotFound = true;
                                            tagValue = constBuf.substring(equalsIndex + 1).trim();
                                        }
    
                                        // An empty value leaves the annotation's ID unchanged.
                                        if(tagValue.length() > 0)
                                        {

                                            replaceId(tagId, tagValue, list);
                                        }
                                        // The tag "<N>" is 3 characters, so this moves index to
                                        // the start of the next entry.
                                        index = tagIndex + 3;
                                    }
                                } 
                                else
                                {
                                    tagNotFound = true;
                                }
                            }
                        }
                    }
                }
    
                if(errFlag)
                {
                    hasErrors = true;
                    isOk = false;

                    String lowerReply = AppUtil.toLowerCaseFor(serverReply, 4, documentKey);

                    String diagInfo = null;
                    // Text after "<dialog>" (8 characters) is shown to the user in place of the
                    // generic message.
                    if(serverReply != null && (lowerReply.indexOf("<dialog>") > -1))
                        diagInfo = serverReply.substring(lowerReply.indexOf("<dialog>") + 8);
                    if(diagInfo != null)
                    {
                        errorText += diagInfo;
                    } else
                    {
                        jiLogManager.logText(documentKey, "Annotation Save: Server response: " + serverReply);
                        errorText += resourceString(1197);
                    }
    
                    if(jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                    {
                        jiLogManager.logText(documentKey, errorText);
    
                        if(AppUtil.isEmpty(outText))
                            jiLogManager.logText(documentKey, "Reply received: <EMPTY>");
                        else
                            jiLogManager.logText(documentKey, "Reply received ("
                                            + outText.length() + " bytes): " + outText);
                    }
    
                    if((document.getStringSetting(DocumentFlags.SAVE_RESPONSE_HANDLER) != null) && (serverReply != null))
                    {
                        // An empty reply is passed to the response handler as "<EMPTY>".
                        if(serverReply.equals(""))
                            Config.reportServerResponse("<EMPTY>", document, documentKey);
                        else
                            Config.reportServerResponse(serverReply, document, documentKey);
                    }
                } else
                {
                    if(jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) && isServletReply)
                    {
                        if(AppUtil.isEmpty(outText))
                            jiLogManager.logText(documentKey, "Reply received: <EMPTY>");
                        else
                            jiLogManager.logText(documentKey, "Reply received ("
                                            + outText.length() + " bytes): " + outText);
                    }
                }
    
                connection.endResponse();
    
                if(jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                {
                    if(isServletReply)
                        jiLogManager.logText(documentKey, "Closing servlet stream...");
                    else
                        jiLogManager.logText(documentKey, "Closing POST stream...");
                }
    
                connection.closeStream();
                    
                if(jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                {
                    if(isServletReply)
                        jiLogManager.logText(documentKey, "Closed servlet stream.");
                    else
                        jiLogManager.logText(documentKey, "Closed POST stream.");
                }
    
                if(jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                {
                    if(hasErrors)
                        jiLogManager.logText(documentKey, "Send failed");
                    else
                        jiLogManager.logText(documentKey, "Sent OK");
                }
    
                reportProgress(listener, 0);
    
                // hasErrors is a field that nothing in this class clears. A failure from an
                // earlier send therefore makes this one report failure and skip onSaved as well.
                if(hasErrors)
                {
                    postEvent(listener, resourceString(486) + ".");
                    Config.setStatus(resourceString(486));
                    if(listener != null)
                        listener.onActivate(new Event(this, 9, ""));
                } else
                {
                    postEvent(listener, resourceString(480) + ".");
                    Config.setStatus(resourceString(480));
                    if(listener != null)
                        listener.onActivate(new Event(this, 9, ""));
                }
                    
                // The model is notified and the document marked saved only when no error has been
                // recorded.
                if(!hasErrors)
                {
                    if(annotationModel != null)
                    {
                        annotationModel.onSaved(list, annotationVersion, useCaches, documentKey);
                    }
                    document.markAnnotationsSaved();
                }
            } else
            {
                hasErrors = true;
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                    jiLogManager.logText(documentKey, "Send aborted");
            }
        }
        catch(Exception e)
        {                
            e.printStackTrace();
            isOk = false;
            errorText += e.toString();
            hasErrors = true;
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                jiLogManager.logText(documentKey, "Annotation send failed...");

            if(listener != null)
                listener.onActivate(new Event(this, 1, MessageResources.getMessage(486, documentKey) + "."));

            try
            {
                jiLogManager.logText(documentKey, destURL.toString());
            }
            catch(Exception exception)
            {
                //suppressed
            }
            try
            {
                if (connection != null)
                {
                    String errDetails = NetErrorUtil.describe(connection.getConnection(), documentKey);
                    jiLogManager.logText(documentKey, errDetails);
                    if(NetErrorUtil.shouldShowDialog())
                    {
                        AppUtil.setInteractive(false);
                        DialogUtil.showTimedMessage(resourceString(479), resourceString(486)
                                            + "#1: " + errDetails, null,
                                            120, null, null,
                                            documentKey);
                    }
                }
            }
            catch (Exception exception)
            {
                //suppressed
            } finally
            {
                // Interactive mode is restored even when no dialog was shown or the dialog threw.
                AppUtil.setInteractive(true);
            }
        }
    finally
        {
            reportProgress(listener, 0);
            try
            {
                // release runs on every path, including failures before or during the send.
                if (connection != null)
                    connection.release();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        
        // The logged message includes any docid text taken from a successful reply.
        if(isOk)
        {
            document.logEvent(this, 24, "annotationsave: ok" + docIdMsg, 1, 1, 0, 0);
        }
        else
        {
            document.logEvent(this, 25, "annotationsave: failed", 1, 1, 0, 0);
        }
        return isOk;
    }
 
    /**
     * Only the first annotation whose ID equals oldId is changed, and the search stops there.
     * Annotations without an ID are skipped.
     */
    private final boolean replaceId(String oldId, String newId, AnnotationList list)
    {
        boolean replaced = false;
        int count = list.size();

        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
            jiLogManager.logText(documentKey, "Replacing ID:" + oldId + " with:" + newId);

        if (count > 0)
        {
            ElementIterator cit = list.keys();
             
            while(cit.hasMoreElements() && !replaced) 
            {
                Annotation annotation = (Annotation)list.get(cit.nextElement());
                if (annotation != null)
                { 
                   String id = annotation.getKey(null);
                   if (id != null)
                   {
                       if (id.equals(oldId))
                       {
                           annotation.setId(newId);
                           replaced = true;
                       }
                   }
                }
            }
        }

        return replaced;
    }

    private final boolean saveAnnotations(AnnotationList list,
                                       URL destURL,
                                       String mode,
                                       Component component,
                                       DocumentPanel document,
                                       ActivationListener listener,
                                       String encoding,
                                       boolean[] lockFlags,
                                       boolean[] acrFlags)
    {
        boolean isOk = true;
        String localFile = null;
    
        if(annotationQueue != null)
        {
            try
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                    jiLogManager.logText(documentKey, "Sending annotations");
    
                postEvent(listener, resourceString(487) + "...");
                
                /* write annotations out to a file */
                localFile = saveAnnotations(list, document, true, null, lockFlags, encoding,
                                            document.isSaveToDisk(), acrFlags, document.getBooleanSetting(DocumentFlags.SAVE_GZIP));
                
                // On this path only SAVE_GZIP controls compression. ANNOTATION_GZIP has no effect
                // here, which is logged.
                if(document.getBooleanSetting(DocumentFlags.ANNOTATION_GZIP) && !document.getBooleanSetting(DocumentFlags.SAVE_GZIP))
                    jiLogManager.logAnnotText(documentKey, "Annotation Data not gzipped by the annotationGZip parameter when using annotationSave parameter.");                            
                   
                if(mode == null)
                    mode = "-";
    
                isOk = AnnotationHttpConnection.uploadFile(destURL.toString(), localFile, documentKey, listener, this, document);
            }
            catch(Exception exception)
            {
                isOk = false;
                exception.printStackTrace();
            }
    
            // The temporary file is deleted whether or not the upload succeeded.
            try
            {
                /* delete the localFile */
                if(localFile != null && DocumentSource.exists(localFile, documentKey))
                    DocumentSource.delete(localFile, documentKey);
            }
            catch(Exception exception)
            {
                jiLogManager.handleException(documentKey, exception);  
            }
         }
        else
        {
            hasErrors = true;
            errorText += "Send aborted";
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                jiLogManager.logText(documentKey, errorText);
        }
    
        return isOk;
    }
    private static boolean cursorVisible = true;
	private boolean autoScroll = false;
    private DataSource outputStream = (DataSource)null;
	private ShutdownDialog dialog = (ShutdownDialog)null;
    private BasePanel contentPanel = (BasePanel)null;
	private MaskedTextField dialogModel = (MaskedTextField)null;
	private MaskedTextField linkField = (MaskedTextField)null;
    private KeyAdapter keyListener = (KeyAdapter)null;
    private FocusAdapter focusListener = (FocusAdapter)null;
    private ActionListener actionListener = (ActionListener)null;
    private MouseListener mouseListener = (MouseListener)null;
    private WindowAdapter windowListener = (WindowAdapter)null;
    private ItemChangeHandler itemListener = null;
    private Checkbox boldBox = (Checkbox)null;
    private Checkbox italicBox = (Checkbox)null;
    private Checkbox optionCheckbox3 = (Checkbox)null;
    private Checkbox choiceCheck = (Checkbox)null;
    private Checkbox hyperlinkBox = (Checkbox)null;
    private CheckboxGroup alignGroup = (CheckboxGroup)null;
    private BasePanel mainPanel = (BasePanel)null;
    private Annotation annotation = (Annotation)null;
	private Label nameLabel = (Label)null;
    private Label colorLabel = (Label)null;
	private Label fontLabel = (Label)null;
	private Choice annotationChoice = (Choice)null;
    private Choice choiceBox2 = (Choice)null;
	private Checkbox lockBox = (Checkbox)null;
 	private MaskedTextField dataModel = (MaskedTextField)null;
	private String fontName = (String)null;
	private String fontStyle = (String)null;
	/**
	 * -1 until refreshChoices has shown a link type. It then holds that type so lists are not
	 * rebuilt.
	 */
	private int editIndex = -1;

    class DialogCloser extends WindowAdapter
    {
        DialogCloser()
        {
            super();
        }

        /**
         * Closing the window takes the same teardown path as the cancel button.
         */
        public void windowClosing(WindowEvent event)
        {
            AnnotationEditor.this.closeDialog();
        }
    }

    class DialogActionHandler implements ActionListener
    {
        DialogActionHandler()
        {
        }

        public void actionPerformed(ActionEvent event)
        {
            // Any exception in an action is dropped. The dialog stays as it was, and no error
            // reaches the AWT event thread.
            try
            {
                if(event.getSource().equals(AnnotationEditor.getConfirmButton(AnnotationEditor.this)))
                {
                    AnnotationEditor.commitAction(AnnotationEditor.this);
                }
                else if(event.getSource().equals(AnnotationEditor.getCancelButton(AnnotationEditor.this)))
                {
                    AnnotationEditor.this.closeDialog();
                }
                else if(event.getSource().equals(AnnotationEditor.getPreviousButton(AnnotationEditor.this)))
                {
                    // take the document's current selection as the new value, or clear it
                    if(AnnotationEditor.isUseSelection(AnnotationEditor.this))
                    {
                        AnnotationEditor.setNewLink(AnnotationEditor.this, AnnotationEditor.getDocument(AnnotationEditor.this).getSelectedText());
                    }
                    else
                    {
                        AnnotationEditor.setNewLink(AnnotationEditor.this, null);
                    }
                    // The value is applied to the annotation before applyChanges, so applyChanges
                    // sees the updated annotation.
                    AnnotationEditor.getAnnotation(AnnotationEditor.this).applyValue(AnnotationEditor.getPendingText(AnnotationEditor.this), AnnotationEditor.getDocument(AnnotationEditor.this));
                    AnnotationEditor.updateAnnotation(AnnotationEditor.this, AnnotationEditor.getAnnotation(AnnotationEditor.this), AnnotationEditor.getDocument(AnnotationEditor.this));
                }
                else if(event.getSource().equals(AnnotationEditor.getNextButton(AnnotationEditor.this)))
                {
                    // Navigation happens before finishAction.
                    AnnotationEditor.getDocument(AnnotationEditor.this).navigateTo(AnnotationEditor.getAnnotation(AnnotationEditor.this).getTarget());
                    AnnotationEditor.dismissAction(AnnotationEditor.this);
                }
            }
            catch(Exception e1)
            {
            }
        }
    }

    class DialogMouseHandler extends MouseAdapter
    {
        DialogMouseHandler()
        {
            super();
        }

        public void mousePressed(MouseEvent event)
        {
            try
            {
                // Only the apply and action buttons are recorded as the pressed component.
                if(event.getSource().equals(AnnotationEditor.getPreviousButton(AnnotationEditor.this)) || event.getSource().equals(AnnotationEditor.getNextButton(AnnotationEditor.this)))
                {
                    AnnotationEditor.setFocusedComponent(AnnotationEditor.this, (Component)event.getSource());
                }
            }
            catch(Exception e1)
            {
            }
            // This is outside the try, so the pressed flag is set even when the source check
            // fails.
            AnnotationEditor.setMouseDown(AnnotationEditor.this, true);
        }

        public void mouseReleased(MouseEvent event)
        {
            AnnotationEditor.setMouseDown(AnnotationEditor.this, false);
        }
    }

    class DelayedNotifier implements Runnable
    {
        ActivationListener listener = null;
        /**
         * The 2000 default is always replaced by the constructor argument.
         */
        int delay = 2000;

        public DelayedNotifier(ActivationListener listener, int delay)
        {
            this.listener = listener;
            this.delay = delay;
        }

        /**
         * The two events are dispatched in this order, and only after the pause. If the pause or a
         * dispatch throws, the rest is skipped, including Config.clear.
         */
        public final void run()
        {
            try
            {
                // wait, then notify the listener with events 10 and 16
                StartupUtil.pause(this.delay, 41, AnnotationEditor.getDocumentKey(AnnotationEditor.this));
                this.listener.onActivate(new Event(this, 10, ""));
                this.listener.onActivate(new Event(this, 16, ""));
                Config.reset(null);
            }
            catch(Exception e1)
            {
                return;
            }
            finally
            {
                // The listener is released whether or not the run succeeded, so this runnable can
                // dispatch at most once.
                this.listener = null;
            }
        }
    }

    class ViewerRefresher implements Runnable
    {
        ViewerRefresher()
        {
        }

        public void run()
        {
            try
            {
                // Redisplays the current page in place. Any failure is ignored.
                AnnotationEditor.getImageCache(AnnotationEditor.this).showPage(AnnotationEditor.getImageCache(AnnotationEditor.this).getCurrentPage(), false, AppUtil.SHOW_MODE);
            }
            catch(Exception e1)
            {
            }
        }
    }
    
public final byte[] encodeAnnotations(AnnotationList pendingAnnotations,Component parentFrame,DocumentPanel docPanel,boolean annotOnly,boolean[] flags,String sourceUrl ,boolean saveBlank,boolean parseIfNeeded,boolean[] saveFlags,boolean selectOnly,ResourceListener resourceListener) throws Exception
    {
        byte[] encodedData     = null;
        AnnotationList pendingPageList = null;
        boolean isPending  = false;
        // A null sourceUrl is replaced by the document's default encoding. It is later used as a
        // charset name when logging, so it must name a valid charset.
        if(sourceUrl  == null )
        {
            sourceUrl  = AppUtil.getDefaultEncoding(AnnotationEditor.this.documentKey);
        }

        // Static, so every instance sees the encoding of the most recent encode call.
        AnnotationEditor.encoding = sourceUrl ;
	    // parseIfNeeded is combined with markClicked() before preparing the model. If
	    // parseIfNeeded is false, markClicked() is never called.
	    AnnotationEditor.this.setAnnotationModel(docPanel,parseIfNeeded && docPanel.markClicked(), docPanel.hasDocumentState(),AnnotationEditor.this.annotationVersion);
		
		if(Config.isSet(docPanel.getResourceName()))
		{
			Vector availablePages = docPanel.getPendingList();
			
			if(availablePages != null)
			{
				int pendingCount = availablePages.size();
			
				if(pendingCount > 0)
				{
					Hashtable uniquePageHash = null;
					Enumeration uniquePagesEnum = null;
					Annotation newAnnotation = null;
				
					isPending = true;
				
					// drop duplicate page entries
					uniquePageHash = new Hashtable();
				
					for(int i = 0 ; i < pendingCount ;  i ++)
					{
						uniquePageHash.put(availablePages.elementAt(i),availablePages.elementAt(i));
					}
					
					uniquePagesEnum = uniquePageHash.keys();
					pendingPageList = new AnnotationList(AnnotationEditor.this.documentKey);
					
					while(uniquePagesEnum.hasMoreElements())
					{
						// Pending entries must be Strings; any other type throws
						// ClassCastException here.
						int pageIndex = AppUtil.toInt((String)uniquePageHash.get(uniquePagesEnum.nextElement()),1);
										
						// Only pages reporting changes are collected. Unchanged pending pages are
						// left out of the encoded list.
						if(AnnotationLayout.hasPageChanges(pageIndex,AnnotationEditor.this.documentKey,docPanel,false))
						{
							if(jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
							{
								jiLogManager.logText(AnnotationEditor.this.documentKey , "Sending update for annotations on page: " + pageIndex);
							}
										
							if(AnnotationLayout.collectPage(pageIndex,docPanel.getDocumentData(),pendingPageList,AnnotationEditor.this.documentKey,docPanel,false))
							{
								// If a changed page collected successfully but holds no
								// annotation, a placeholder with status 1 for that page is added.
								// The encoded output then still names the now-empty page.
								if(pendingPageList.countOnPage(pageIndex) == 0)
								{
									newAnnotation = AnnotationFactory.getInstance().create(docPanel);
						
									newAnnotation.setAttribute(18,(String[])null);
									newAnnotation.setPage(pageIndex);
									newAnnotation.setStatus(1);

									pendingPageList.add(newAnnotation,docPanel);
								}
							}
						}
					}
					
					// Once this branch runs, pendingAnnotations is ignored. isPending keeps the
					// fallback encode below from running as well.
					pendingPageList.setComplete(true);

					encodedData = AnnotationEditor.this.annotationModel.encode(pendingPageList ,docPanel  , annotOnly , flags , sourceUrl  , saveBlank , AnnotationEditor.this.ownerCheck , saveFlags,selectOnly,resourceListener);
				}
			}
		}
		
		if(!isPending)
		{
			encodedData = AnnotationEditor.this.annotationModel.encode(pendingAnnotations ,docPanel  , annotOnly , flags , sourceUrl  , saveBlank , AnnotationEditor.this.ownerCheck , saveFlags,selectOnly,resourceListener);
		}
	
		if(jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
		{
			String encodedString = new String(encodedData,sourceUrl );
			
			// When the document has state and markClicked() holds, the log shows the unescaped
			// form. The bytes returned are unchanged.
			if(docPanel.hasDocumentState() && docPanel.markClicked())
			{
                encodedString = AppUtil.unescape(encodedString);
                
				jiLogManager.logText(AnnotationEditor.this.documentKey , "Sending Unescape for Reference:\n" +  encodedString );
			}
			else
			{
				jiLogManager.logText(AnnotationEditor.this.documentKey , "Sending:\n" +  encodedString );
			}
		}
		
		
		return encodedData;
    }
	
    /**
     * Maps the model's format code to a name: 0 gives "ini" and 1 gives "fnxml". Any other code,
     * or no model, gives null.
     */
    public String getFormatName()
    {
        String name = null;
        
        if(this.annotationModel != null)
        {
            switch(this.annotationModel.getFormat())
            {
            case 0:
                name = "ini";
                break;
            case 1:
                name = "fnxml";
                break;
                    
            default:
                break;    
            }
        }
        
        return name;
    }
    
	public final String saveAnnotations(AnnotationList pendingAnnotations,DocumentPanel docPanel,boolean annotOnly,String outputFileName,boolean[] flags, String sourceUrl ,boolean saveBlank,boolean[] saveFlags,boolean isDatastream) throws Exception
    {
        String fileName   = null;
        byte[] encodedData        = null;
		
        // docPanel also serves as the parent component. parseIfNeeded and selectOnly are fixed to
        // false for file saves.
        encodedData = this.encodeAnnotations(pendingAnnotations,docPanel,docPanel,annotOnly,flags,sourceUrl ,saveBlank,false,saveFlags,false,(ResourceListener)null);

		
        // When encoding yields null, nothing is written and null is returned.
        if(encodedData != null)
        {
			// Compression happens before the file name is chosen, so a datastream save writes gzip
			// bytes to either kind of target.
			if(isDatastream)
			{
				encodedData = ZipArchive.gzip(encodedData);
				
				if(jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
				{
					jiLogManager.logText(AnnotationEditor.this.documentKey , "Annotation Data saved to file is being gzipped.");
					jiLogManager.logText(AnnotationEditor.this.documentKey , "GZipped Data: \n"+ new String(encodedData));
				}
			}
			
            if(outputFileName != null)
            {
                fileName = outputFileName;
            }
            else
            {
                // A DataSource is created on first use and reused, so later saves without a name
                // take their temp file name from the same source.
                if(this.outputStream == null)
                {
                    this.outputStream = DataSource.getInstance(AnnotationEditor.this.documentKey);
                }
                fileName = this.outputStream.createTempName();
            }
            
            // The existing file is deleted first so a shorter payload cannot leave old trailing
            // bytes behind.
            if(DocumentSource.exists(fileName , AnnotationEditor.this.documentKey))
            {
                DocumentSource.delete(fileName  , AnnotationEditor.this.documentKey);
            }
                
            DocumentSource writeDocSrc = new DocumentSource(fileName  ,true,false,0,false, AnnotationEditor.this.documentKey);
            writeDocSrc.write(encodedData );
            writeDocSrc.close();
        }
		
        return fileName;
    }	
 
	/**
	 * Clears and drops the queue. A second call finds it null and does nothing.
	 */
	private final void releaseQueue()
    {
        try
        {
            if(this.annotationQueue != null)
            {
                this.annotationQueue.clear();
                this.annotationQueue = (ItemList)null;
            }
        }
        catch(Exception e)
        {
        }

        try
        {
            if(this.outputStream != null)
            {
                this.outputStream = null;
            }
        }
        catch(Exception e)
        {
        }
    }
  
	public final AnnotationList readAnnotations(String annotationText,AnnotationHost docPanel,ActivationListener eventListener,String sourceUrl ,boolean isGzipped,boolean encodeHex,boolean logText,boolean isReference) throws Exception
    {
		long annotationTime = System.currentTimeMillis();
		
        // Reading is timed separately from parsing. Both times are logged only under trace.
        String[] annotationArray = this.loadLines(annotationText,docPanel ,sourceUrl ,  isGzipped,isReference);
        
		if(jiLogManager.isTraceNet() || jiLogManager.isTrace(jiLogManager.TRACE_DECOMP))
		{
			jiLogManager.logText(AnnotationEditor.this.documentKey, this.autoAdjust + ": Read annotations in " + (System.currentTimeMillis() - annotationTime) + " milliseconds");
		}
		
		jiLogManager.logAnnotText(AnnotationEditor.this.documentKey, "Parsing annotations :  " + AppUtil.normalizeVirtualPath(annotationText) + "\n");
		
		annotationTime = System.currentTimeMillis();
        
        AnnotationList oldAnnotations = null;
        
        if(docPanel != null)
        {
            // Any previous message is cleared before parsing starts.
            docPanel.setMessage((String)null);
        }
          
        // A null line array skips parsing, and null is returned.
        if (annotationArray != null)
        {
            // Lines read here are parsed as mutable. Strict parsing follows the document option.
            oldAnnotations = this.parseAnnotationStrings(docPanel,eventListener, sourceUrl , annotationArray,true,docPanel.hasFlag(DocumentFlags.STRICT_PARSING),isGzipped);
        }

		if(jiLogManager.isTraceNet() || jiLogManager.isTrace(jiLogManager.TRACE_DECOMP))
		{
			jiLogManager.logText(AnnotationEditor.this.documentKey, this.autoAdjust + ": Parsed annotations in " + (System.currentTimeMillis() - annotationTime) + " milliseconds");
		}

        return oldAnnotations;
    }

    public final AnnotationList parseAnnotationString(String annotationText,AnnotationHost docPanel,ActivationListener eventListener,String sourceUrl ) throws Exception
    {
        String[] annotationArray = null;
        AnnotationList oldAnnotations = null;

        // When the option is set, line breaks are converted to CRLF before splitting.
        annotationText = AppUtil.convertLineBreaks(annotationText ,docPanel.hasFlag(DocumentFlags.CONVERT_LINE_BREAKS),"\r\n");
		
		if(docPanel.hasFlag(DocumentFlags.RAW_BYTES))
		{
			// getBytes() uses the platform default charset. Those bytes, not the string, are
			// decoded into lines.
			annotationArray =  AppUtil.decodeLines(annotationText.getBytes(),docPanel ,sourceUrl ,"JS",AnnotationEditor.this.documentKey,true);
		}
		else
		{
			annotationArray =  AppUtil.loadTextOrPrompt(annotationText,docPanel .getComponent(),"JS",AnnotationEditor.this.documentKey,true,docPanel.getFrame());
		}

        // Strings passed in directly are parsed as immutable and never treated as encoded.
        oldAnnotations = this.parseAnnotationStrings(docPanel,eventListener, sourceUrl , annotationArray,false,docPanel.hasFlag(DocumentFlags.STRICT_PARSING),false);

        return oldAnnotations;
    }
	
	public final AnnotationList parseAnnotationStrings(AnnotationHost docPanel,ActivationListener eventListener,String sourceUrl , String[] annotationArray,boolean mutable,boolean logText,boolean isEncoded) throws Exception
    {
		// A new parser is built on every call. It captures the version, currentUser and ownerCheck as they
		// are at this moment.
		AnnotationParser parser = new AnnotationParser(AnnotationEditor.this.documentKey,AnnotationEditor.this.annotationVersion,AnnotationEditor.this.currentUser,AnnotationEditor.this.ownerCheck,docPanel,null,null);
        
        return parser.parse(docPanel,eventListener, sourceUrl , annotationArray,mutable,logText,isEncoded);
    }
	 
    /**
     * Tears down the edit dialog. Listeners are unhooked from each control before it is removed
     * from its panel, and every field is nulled so a later open starts from scratch.
     */
    public final boolean closeDialog()
    {
		boolean resetModel = false;

        // autoScroll is the re-entry guard for teardown. A nested close, such as windowClosing
        // fired by setVisible(false), returns false while a close is already running. The finally
        // block always clears it.
        if(this.autoScroll != true)
        {
            try
            {
				this.closeAnnotationDialog();

                this.autoScroll = true;
                this.editIndex = -1;
                this.document = (DocumentPanel)null;
        
                if(this.dialog != null)
                {
                    // The result is true only when a dialog existed. It stays true even if
                    // teardown later throws.
                    resetModel = true;
                    try
                    {
                       try
                       {
                           if(this.activeGraphic != null)
                           {
                                this.activeGraphic.dispose();
                                this.activeGraphic = (ColorListener)null;
                           }
                       }
                       catch(Exception e)
                       {
                       }
                       
                        this.dialog.setVisible(false);

                        // Puts back the label and value held in fontName and fontStyle. This must
                        // happen before annotation is set to null below.
                        if(AnnotationEditor.cursorVisible)
                        {
                            if (this.annotation != null)
                            {
                                this.annotation.setLabel(this.fontName);
                                this.annotation.applyValue(this.fontStyle,this.document);
                            }
                        }
                    

						this.focusComponent = (Component)null;
                        
                        this.annotation = (Annotation)null;

                        if(this.contentPanel != null)
                        {
							if(this.dialogModel != null)
							{
								if (this.keyListener != null)
								{
                                    this.dialogModel.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.dialogModel.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.dialogModel.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.dialogModel.removeMouseListener(this.mouseListener);
                                }
                                
                               
								this.contentPanel.remove(this.dialogModel);
								this.dialogModel = (MaskedTextField)null;
							}

							if(this.linkField != null)
							{
								if (this.keyListener != null)
								{
                                    this.linkField.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.linkField.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.linkField.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.linkField.removeMouseListener(this.mouseListener);
                                }
                                
                               
								this.contentPanel.remove(this.linkField);
								this.linkField = (MaskedTextField)null;
							}

							if(this.boldBox != null)
							{
								if (this.keyListener != null)
								{
                                    this.boldBox.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.boldBox.removeFocusListener(this.focusListener);
								}

								if(this.itemListener != null)
								{
									 this.boldBox.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.boldBox.removeMouseListener(this.mouseListener);
                                }						
							
								this.contentPanel.remove(this.boldBox);
							
								this.boldBox = (Checkbox)null;
							}
						
							if(this.italicBox != null)
							{
								if (this.keyListener != null)
								{
                                    this.italicBox.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.italicBox.removeFocusListener(this.focusListener);
								}

								if(this.itemListener != null)
								{
									 this.italicBox.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.italicBox.removeMouseListener(this.mouseListener);
                                }		

								this.contentPanel.remove(this.italicBox);
							
								this.italicBox = (Checkbox)null;
							}
						
							if(this.optionCheckbox3 != null)
							{
								if (this.keyListener != null)
								{
									this.optionCheckbox3.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.optionCheckbox3.removeFocusListener(this.focusListener);
								}

								if(this.itemListener != null)
								{
									 this.optionCheckbox3.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
									this.optionCheckbox3.removeMouseListener(this.mouseListener);
                                }						
							
								this.contentPanel.remove(this.optionCheckbox3);
							
								this.optionCheckbox3 = (Checkbox)null;
							}
						
							if(this.choiceCheck != null)
							{
								if (this.keyListener != null)
								{
									this.choiceCheck.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.choiceCheck.removeFocusListener(this.focusListener);
								}

								if(this.itemListener != null)
								{
									this.choiceCheck.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
									this.choiceCheck.removeMouseListener(this.mouseListener);
                                }						
							
								this.contentPanel.remove(this.choiceCheck);
							
								this.choiceCheck = (Checkbox)null;
							}
						
							if(this.hyperlinkBox != null)
							{
								if (this.keyListener != null)
								{
									this.hyperlinkBox.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.hyperlinkBox.removeFocusListener(this.focusListener);
								}
	
								if(this.itemListener != null)
								{
									 this.hyperlinkBox.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
									 this.hyperlinkBox.removeMouseListener(this.mouseListener);
                                }						
							
								this.contentPanel.remove(this.hyperlinkBox);
							
								this.hyperlinkBox = (Checkbox)null;
							}
						
							if(this.lockBox != null)
							{
								if (this.keyListener != null)
								{
									this.lockBox.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.lockBox.removeFocusListener(this.focusListener);
								}
							
								if(this.itemListener != null)
								{
									 this.lockBox.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
									this.lockBox.removeMouseListener(this.mouseListener);
                                }	
						
								this.contentPanel.remove(this.lockBox);
								
								this.lockBox = (Checkbox)null;
							}

							if(this.titleLabel != null)
							{
								if (this.keyListener != null)
								{
									this.titleLabel.removeKeyListener(this.keyListener);
								}

                                if(this.mouseListener != null)
                                {
									this.titleLabel.removeMouseListener(this.mouseListener);
                                }	
                        
								this.contentPanel.remove(this.titleLabel);
								this.titleLabel = (Label)null;
							}

							if(this.nameLabel != null)
							{
								if (this.keyListener != null)
								{
									this.nameLabel.removeKeyListener(this.keyListener);
								}

                                if(this.mouseListener != null)
                                {
									this.nameLabel.removeMouseListener(this.mouseListener);
                                }	
                        
								this.contentPanel.remove(this.nameLabel);
								this.nameLabel = (Label)null;
							}

							if(this.colorLabel != null)
							{
								if (this.keyListener != null)
								{
									this.colorLabel.removeKeyListener(this.keyListener);
								}

                                if(this.mouseListener != null)
                                {
									this.colorLabel.removeMouseListener(this.mouseListener);
                                }	
                        
								this.contentPanel.remove(this.colorLabel);
								this.colorLabel = (Label)null;
							}

							if(this.fontLabel != null)
							{
								if (this.keyListener != null)
								{
									this.fontLabel.removeKeyListener(this.keyListener);
								}

                                if(this.mouseListener != null)
                                {
									this.fontLabel.removeMouseListener(this.mouseListener);
                                }	
                        
                                // fontLabel, dataModel and both choices live in mainPanel, not
                                // contentPanel. They are removed from mainPanel only while it
                                // still exists.
                                if(this.mainPanel != null)
                                {
									this.mainPanel.remove(this.fontLabel);
                                }
								this.fontLabel = (Label)null;
							}
							
                            if(this.dataModel != null)
							{
								if (this.keyListener != null)
								{
									this.dataModel.removeKeyListener(this.keyListener);
								}
								if (this.focusListener != null)
								{
									this.dataModel.removeFocusListener(this.focusListener);
								}
								if (this.mouseListener != null)
								{
									this.dataModel.removeMouseListener(this.mouseListener);
								}
								if (this.actionListener != null)
								{
									this.dataModel.removeActionListener(this.actionListener);
								}
                               
                                if(this.mainPanel != null)
                                {
                                    this.mainPanel.remove(this.dataModel);
                                }
								this.dataModel = (MaskedTextField)null;
							}
							
							if(this.annotationChoice != null)
							{
								this.annotationChoice.removeAll();
						
								if (this.keyListener != null)
								{
									this.annotationChoice.removeKeyListener(this.keyListener);
								}
								if (this.focusListener != null)
								{
									this.annotationChoice.removeFocusListener(this.focusListener);
								}
                            
								if (this.mouseListener != null)
								{
									this.annotationChoice.removeMouseListener(this.mouseListener);
								}
                            
                                if(this.mainPanel != null)
                                {
                                    this.mainPanel.remove(this.annotationChoice);
                                }
								this.annotationChoice = (Choice)null;
							}

							if(this.choiceBox2 != null)
							{
								this.choiceBox2.removeAll();
						
								if (this.keyListener != null)
								{
									this.choiceBox2.removeKeyListener(this.keyListener);
								}
								if (this.focusListener != null)
								{
									this.choiceBox2.removeFocusListener(this.focusListener);
								}
                            
								if (this.mouseListener != null)
								{
									this.choiceBox2.removeMouseListener(this.mouseListener);
								}
                            
                                if(this.mainPanel != null)
                                {
									this.mainPanel.remove(this.choiceBox2);
                                }
								this.choiceBox2 = (Choice)null;
							}
						
							if(this.alignGroup != null)
							{
								this.alignGroup = (CheckboxGroup)null;
							}

                            // mainPanel goes after its children so that removeAll and dispose act
                            // on an emptied panel. The buttons below belong to contentPanel and
                            // are unaffected.
                            if(this.mainPanel != null)
                            {
                                this.mainPanel.removeAll();
						
                                if (this.keyListener != null)
                                {
                                    this.mainPanel.removeKeyListener(this.keyListener);
                                }

                                if (this.focusListener != null)
                                {
                                    this.mainPanel.removeFocusListener(this.focusListener);
                                }

                                if (this.mouseListener != null)
                                {
                                    this.mainPanel.removeMouseListener(this.mouseListener);
                                }

                            
                                this.contentPanel.remove(this.mainPanel);
                            
                                this.mainPanel.dispose();
                            
                                this.mainPanel = (BasePanel)null;
                            }
							
							if(this.applyButton != null)
							{
								if (this.keyListener != null)
								{
									this.applyButton.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.applyButton.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.applyButton.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.applyButton.removeMouseListener(this.mouseListener);
                                }
                                
                               
								this.contentPanel.remove(this.applyButton);
								this.applyButton = (Button)null;
							}							
							
							if(this.actionButton != null)
							{
								if (this.keyListener != null)
								{
									this.actionButton.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.actionButton.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.actionButton.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.actionButton.removeMouseListener(this.mouseListener);
                                }
                                
                               
								this.contentPanel.remove(this.actionButton);
								this.actionButton = (Button)null;
							}

							if(this.okButton != null)
							{
								if (this.keyListener != null)
								{
									this.okButton.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.okButton.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.okButton.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.okButton.removeMouseListener(this.mouseListener);
                                }
                                
                               
								this.contentPanel.remove(this.okButton);
								this.okButton = (Button)null;
							}
						
							if(this.cancelButton != null)
							{
								if (this.keyListener != null)
								{
									this.cancelButton.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.cancelButton.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.cancelButton.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.cancelButton.removeMouseListener(this.mouseListener);
                                }
                                
								
								this.contentPanel.remove(this.cancelButton);
								this.cancelButton = (Button)null;
							}

							if(this.mouseListener != null)
							{
								this.dialog.removeMouseListener(this.mouseListener);
							}
				
							if (this.keyListener != null)
							{
								this.dialog.removeKeyListener(this.keyListener);
							}

							
							// Listeners are dropped only after every component has been detached,
							// because each detach step checks them for null first.
							this.focusListener = (FocusAdapter)null;
							this.actionListener = (ActionListener)null;
							this.itemListener = (ItemChangeHandler)null;
							this.mouseListener = (MouseListener)null;
							this.keyListener = (KeyAdapter)null;
                            this.dialog.remove(this.contentPanel);
                            this.contentPanel.dispose();
                            this.contentPanel = (BasePanel)null;
                        }
                    } 
                    catch(Exception e)
                    {
                    }
                    
                    // This sits outside the inner try, so the window listener and the dialog
                    // reference are released even if component teardown threw.
                    if(this.dialog != null)
                    {
        				if(this.windowListener != null)
                        {
        					this.dialog.removeWindowListener(windowListener);
        					this.windowListener = (WindowAdapter)null;
                        }
						
						// Once dialog is null, a second closeDialog call skips all teardown and
						// returns false.
						this.dialog = (ShutdownDialog)null;
                    }
                }
            }
            catch(Exception ex)
            {
            	return resetModel;
            }
            finally
            {
                this.autoScroll = false;
            }
        }
		
		return resetModel;
    }
    
    /**
     * Disposes every graphic and text-entry listener and empties both lists. Returns true if
     * anything was disposed.
     */
    public final boolean clearGraphics()
    {
		boolean showSelItems = false;
        
        // active2 guards against re-entry. A dispose that calls back into clearGraphics returns
        // false at once instead of walking the same lists again. The finally block always resets
        // it.
        if(this.active2 != true)
        {
            try
            {
                this.active2 = true;
                
                try
                {
                    if(this.dialogs != null)
                    {
                        // The outer loop makes at most twice as many passes as there were graphics
                        // at the start. For example, 3 graphics allow at most 6 passes. Each pass
                        // disposes every graphic still in the list. The loop stops after a pass
                        // that finds the list empty.
                        int count = 2 * this.dialogs.size();
                        boolean more = true;
                        
                        while(more && count > 0)
                        {
                            count -=1;
                            more = false;
        
                            for(int i = 0 ;i < this.dialogs.size();i++)
                            {
                                showSelItems = true;
        
                                ((ColorListener)this.dialogs.get(i)).dispose();

                                more = true;
                            }
                        }
            
                        // Cleared even when the passes ran out with graphics still listed, so none
                        // of them is disposed again by a later call.
                        this.dialogs.clear();
                    }
                }
                catch(Exception e)
                {
					// A failure here is printed, but the listener pass below still runs. Failures
					// in the listener pass are dropped silently.
					e.printStackTrace();
                }
                
                try
                {
                    if(this.dialogListeners != null)
                    {
                        for(int i = 0 ; i < this.dialogListeners.size() ;i ++)
                        {
                            showSelItems = true;
                            ((TextEntryListener)this.dialogListeners.get(i)).release();
                        }
                        
                        this.dialogListeners.clear();
                    }
                }
                catch(Exception e)
                {
                }
            }
            catch(Exception ex)
            {
            	return showSelItems;
            }
            finally
            {
                this.active2 = false;
            }
        }
		
		return showSelItems;
    }
	
	/**
	 * Detaches the graphic and the text-entry listener tied to one annotation. Returns true if the
	 * graphic list was walked or a listener was removed.
	 */
	public final boolean removeAnnotationGraphic(Annotation annotation)
	{
		boolean removeSelItems = false;
		
		// A null annotation throws on getId() once a listener is present. That exception is
		// swallowed and false is returned.
		try
		{
			ColorListener colorListener = (ColorListener)null;
			
			if (this.dialogListeners != null)
			{
				for(int i = 0 ;i <  this.dialogListeners.size();i++)
				{
					TextEntryListener listener = ((TextEntryListener)this.dialogListeners.get(i));
					
					// Listeners are matched to annotations by id. Only the first match is used.
					if(listener.getId() == annotation.getId())
					{
						colorListener = listener.getElement();
						break;
					}
				}
			}
		
			// Without a listener for this annotation, neither list is touched and false is
			// returned.
			if(colorListener != null)
			{
				try
				{
					if(this.dialogs != null)
					{
						ColorListener graphic2 = null;
					
						// removeSelItems becomes true as soon as any graphic is examined, whether
						// or not one matches.
						for(int i = 0 ; i < this.dialogs.size();i++)
						{
							removeSelItems = true;
							graphic2 = ((ColorListener)this.dialogs.get(i));
										
							if(graphic2.equals(colorListener))
							{
								// Removing and then breaking means no element is skipped by the
								// index shift from remove.
								this.dialogs.remove(i);
							
								graphic2.dispose();
																
								break;
							}
						}
					}
				}
				catch(Exception e){}
				
				try
				{
					if (this.dialogListeners != null)
					{
						for(int i = 0 ;i <  this.dialogListeners.size();i++)
						{
							TextEntryListener listener = ((TextEntryListener)this.dialogListeners.get(i));
							
							if(listener.getId() == annotation.getId())
							{
								this.dialogListeners.remove(i);
								listener.release();	
								
								removeSelItems = true;
							
								break;
							}
						}
					}
				}
				catch(Exception e){}
			}
		}
		catch(Exception exception)
		{
			
		}
		
		return removeSelItems;
	}
    private boolean hasPrevious = true;
    private int rowNumber = -1;
    private String newTitle = null;
    private String newLink = null;
    /**
     * Parallel to annotationChoice: item i displays listEntries[i].
     */
    private LinkTarget[] listEntries = null;
    private int listChoiceWidth = 0;

    /**
     * Builds and shows the editor for one annotation. Does nothing when annotation is null or
     * this.dialog is already set. The link section (radio buttons, mainPanel, apply and action
     * buttons) is built only when the annotation is linkable and canEdit(currentUser, ownerCheck) is true.
     * Otherwise the dialog is 180 px high instead of 430. Exceptions are printed and stop the
     * build part way.
     */
    public final void showDialog(final Annotation annotation, DocumentPanel docPanel) {
        try {
            if ((annotation != null) && (this.dialog == null)) {
                this.document = docPanel;
                AnnotationEditor.cursorVisible = true;
                int extended = (annotation.isLinkable(docPanel) && annotation.isEditableBy(this.currentUser, this.ownerCheck)) ? 1 : 0;
                // Snapshots of the link (fontName) and view state (fontStyle) when the dialog
                // opens. newTitle and newLink start as copies. applyChanges compares each pair and
                // restores the snapshot when they match.
                this.fontName = annotation.getLink(docPanel);
                this.newTitle = fontName;
                this.fontStyle = annotation.getViewState();
                this.newLink = fontStyle;

                int dialogWidth = 530;
                int dialogHeight = 430;
                int j = 0;
                mouseListener = new MouseHandler();
                keyListener = new KeyHandler();
                Window targetFrame = AwtUtil.getParentWindowOrNew(this.annotationImage, this.documentKey);
                String dialogTitle;
                if (annotation.isLinkable(docPanel)) {
                    dialogTitle = resourceString(492);
                } else {
                    dialogTitle = resourceString(493);
                }
                if (targetFrame instanceof Frame) {
                    this.dialog = new ShutdownDialog(this.documentKey, (Frame) targetFrame, dialogTitle, true) { public String getTypeName() { return "Annotation"; } public void releaseResources() {} };
                } else if (targetFrame instanceof Dialog) {
                    this.dialog = new ShutdownDialog(this.documentKey, (Dialog) targetFrame, dialogTitle, true) { public String getTypeName() { return "Annotation"; } public void releaseResources() {} };
                }
                this.dialog.setResizable(false);
                this.dialog.addKeyListener(keyListener);
                this.dialog.addMouseListener(mouseListener);
                this.windowListener = new WindowCloser();
                this.dialog.addWindowListener(windowListener);
                this.contentPanel = new BasePanel(this.documentKey);
                this.contentPanel.setBorderThickness(0);
                this.dialog.asContainer().add(this.contentPanel, "Center");
                // dialogModel holds the annotation's name and linkField its title. Their labels
                // are 494 and 495.
                this.dialogModel = new MaskedTextField(this.documentKey, annotation.getName());
                // The field stays enabled if locked editing is allowed, the document has no state,
                // or markClicked is false. It is disabled only when all three fail. The title
                // field below follows the same rule.
                if (DocumentSettings.getBooleanSetting(DocumentFlags.ALLOW_LOCKED_EDIT,
                        this.documentKey) || !docPanel.hasDocumentState() || !docPanel.markClicked()) {
                } else {
                    this.dialogModel.setEnabled(false);
                }
                dialogModel.addMouseListener(mouseListener);
                dialogModel.addKeyListener(keyListener);

                linkField = new MaskedTextField(this.documentKey, annotation.getTitle());
                if (DocumentSettings.getBooleanSetting(DocumentFlags.ALLOW_LOCKED_EDIT,
                        this.documentKey) || !docPanel.hasDocumentState() || !docPanel.markClicked()) {
                } else {
                    this.linkField.setEnabled(false);
                }
                linkField.addMouseListener(mouseListener);
                linkField.addKeyListener(keyListener);

                this.dataModel = new MaskedTextField(this.documentKey);
                dataModel.addMouseListener(mouseListener);
                dataModel.addKeyListener(keyListener);

                this.focusListener = new FocusHandler();
                this.dialogModel.addFocusListener(focusListener);
                this.linkField.addFocusListener(focusListener);
                this.dataModel.addFocusListener(focusListener);

                if (extended != 0) {
                    this.hasPrevious = true;

                    this.applyButton = new Button(resourceString(515));
                    Config.applyTheme(this.applyButton, this.documentKey);
                    applyButton.addMouseListener(mouseListener);
                    applyButton.addKeyListener(keyListener);
                    this.actionButton = new Button(resourceString(517));
                    Config.applyTheme(this.actionButton, this.documentKey);
                    actionButton.addMouseListener(mouseListener);
                    actionButton.addKeyListener(keyListener);
                }

                this.okButton = new Button(resourceString(232));
                Config.applyTheme(this.okButton, this.documentKey);
                okButton.addMouseListener(mouseListener);
                okButton.addKeyListener(keyListener);
                this.cancelButton = new Button(resourceString(235));
                Config.applyTheme(this.cancelButton, this.documentKey);
                cancelButton.addMouseListener(mouseListener);
                cancelButton.addKeyListener(keyListener);

                this.okButton.addFocusListener(focusListener);
                this.cancelButton.addFocusListener(focusListener);

                this.annotation = annotation;
                this.actionListener = new ButtonListener();
                this.okButton.addActionListener(actionListener);
                this.cancelButton.addActionListener(actionListener);

                if (extended != 0) {
                    applyButton.addActionListener(actionListener);
                    actionButton.addActionListener(actionListener);
                }

                dialogModel.addActionListener(actionListener);
                linkField.addActionListener(actionListener);
                dataModel.addActionListener(actionListener);

                // With a null layout every control gets absolute bounds. Rows run: title label 10,
                // title field 30, name label 60, name field 80, link heading 120, then radio
                // buttons from 150 in 30 px steps.
                this.contentPanel.setLayout(null);
                this.titleLabel = new Label(resourceString(495) + ":");
                this.nameLabel = new Label(resourceString(494) + ":");
                this.colorLabel = new Label(resourceString(499) + ":");
                this.fontLabel = new Label(resourceString(505));
                fontLabel.setAlignment(Label.LEFT);
                titleLabel.addMouseListener(mouseListener);
                titleLabel.addKeyListener(keyListener);
                nameLabel.addMouseListener(mouseListener);
                nameLabel.addKeyListener(keyListener);
                colorLabel.addMouseListener(mouseListener);
                colorLabel.addKeyListener(keyListener);
                fontLabel.addMouseListener(mouseListener);
                fontLabel.addKeyListener(keyListener);

                int dx = 10;
                // Controls are 530 - 20 = 510 px wide, leaving 10 px on each side.
                int dx2 = dialogWidth - (10 + dx);
                int nextIndex = dx;
                int animFrames = dx;
                int dy = 20;
                this.titleLabel.setBounds(nextIndex, animFrames, dx2, dy);
                animFrames += 20;
                this.contentPanel.add(this.titleLabel);

                this.linkField.setBounds(dx, animFrames, dx2, dy);
                animFrames += 30;
                this.contentPanel.add(this.linkField);
                this.nameLabel.setBounds(nextIndex, animFrames, dx2, dy);
                animFrames += 20;
                this.contentPanel.add(this.nameLabel);

                this.dialogModel.setBounds(nextIndex, animFrames, dx2, dy);
                animFrames += 40;
                this.contentPanel.add(this.dialogModel);

                if (extended != 0) {
                    this.colorLabel.setBounds(nextIndex, animFrames, dx2, dy);
                    animFrames += 30;
                    this.contentPanel.add(this.colorLabel);
                    // The five link-type checkboxes share alignGroup, so at most one is selected.
                    // All start unselected and refreshChoices picks one.
                    this.alignGroup = new CheckboxGroup();
                    this.itemListener = new ItemChangeHandler();
                    nextIndex += 20;
                    dx2 = 100;
                    // Radio buttons are indented to x 30 and are 100 wide. That leaves j = 530 -
                    // 100 - 20 - 30 = 380 for mainPanel, which starts at x 130.
                    j = dialogWidth - dx2 - 20 - nextIndex;
                    int panelHeight = 165;
                    // Radio buttons
                    this.hyperlinkBox = new Checkbox(resourceString(504), this.alignGroup, false);
                    this.hyperlinkBox.setBounds(nextIndex, animFrames, dx2, dy);
                    this.hyperlinkBox.addItemListener(itemListener);
                    this.hyperlinkBox.addMouseListener(mouseListener);
                    this.hyperlinkBox.addKeyListener(keyListener);
                    this.hyperlinkBox.addFocusListener(focusListener);
                    this.contentPanel.add(this.hyperlinkBox);
                    animFrames += 30;

                    this.mainPanel = new BasePanel(this.documentKey);
                    this.mainPanel.setLayout(null);
                    // Panel top is 180 - 10 - 30 = 140, so its row 10 (fontLabel) sits level with
                    // hyperlinkBox at 150.
                    this.mainPanel.setBounds(nextIndex + dx2, animFrames - 10 - 30, j,
                            panelHeight
                    );
                    this.mainPanel.addMouseListener(mouseListener);
                    this.mainPanel.addKeyListener(keyListener);
                    // dragRight = 355 is the widest control. dragTop and listChoiceWidth are both
                    // 235. choiceX = (380 - 355) / 2 = 12 centres a 355-wide control.
                    this.dragRight = j - 25;
                    this.dragTop = this.dragRight - 120;
                    this.listChoiceWidth = this.dragRight - 120;

                    int dragLeft = 120;
                    int choiceX = (j - this.dragRight) / 2;
                    int choiceY = 10;
                    this.dragBottom = 20;
                    this.annotationChoice = new Choice();
                    this.choiceBox2 = new Choice();
                    this.rowNumber = choiceY + 30;

                    this.dataModel.setBounds(choiceX, choiceY, this.dragTop, this.dragBottom);
                    this.annotationChoice.setBounds(choiceX, choiceY, this.dragRight / 2,
                            this.dragBottom
                    );
                    this.annotationChoice.addFocusListener(focusListener);
                    this.annotationChoice.addMouseListener(mouseListener);
                    this.annotationChoice.addKeyListener(keyListener);

                    this.choiceBox2.setBounds(choiceX + this.dragRight + 10, choiceY, dragLeft, this.dragBottom);
                    this.choiceBox2.addFocusListener(focusListener);
                    this.choiceBox2.addMouseListener(mouseListener);
                    this.choiceBox2.addKeyListener(keyListener);
                    this.fontLabel.setBounds(choiceX, choiceY, this.dragRight,
                            this.dragBottom
                    );
                    this.boldBox =
                            new Checkbox(resourceString(500), this.alignGroup, false);
                    this.boldBox.setBounds(nextIndex, animFrames, dx2, dy);
                    this.boldBox.addMouseListener(mouseListener);
                    this.boldBox.addKeyListener(keyListener);
                    this.boldBox.addItemListener(itemListener);
                    this.boldBox.addFocusListener(focusListener);
                    this.contentPanel.add(this.boldBox);
                    animFrames += 30;

                    // italicBox (resource 501) is left out for restricted resources, and the later
                    // radio buttons then move up one 30 px row.
                    if (!Config.isRestricted(docPanel.getResourceName())) {
                        this.italicBox = new Checkbox(resourceString(501), this.alignGroup,
                                false
                        );
                        this.italicBox.setBounds(nextIndex, animFrames, dx2, dy);
                        this.italicBox.addItemListener(itemListener);
                        this.italicBox.addMouseListener(mouseListener);
                        this.italicBox.addKeyListener(keyListener);
                        this.italicBox.addFocusListener(focusListener);
                        this.contentPanel.add(this.italicBox);
                        animFrames += 30;
                    }

                    this.optionCheckbox3 = new Checkbox(resourceString(502), this.alignGroup,
                            false
                    );
                    this.optionCheckbox3.setBounds(nextIndex, animFrames, dx2, dy);
                    this.optionCheckbox3.addItemListener(itemListener);
                    this.optionCheckbox3.addMouseListener(mouseListener);
                    this.optionCheckbox3.addKeyListener(keyListener);
                    this.optionCheckbox3.addFocusListener(focusListener);
                    this.contentPanel.add(this.optionCheckbox3);
                    animFrames += 30;

                    this.choiceCheck = new Checkbox(resourceString(503), this.alignGroup, false);
                    this.choiceCheck.setBounds(nextIndex, animFrames, dx2, dy);
                    this.choiceCheck.addMouseListener(mouseListener);
                    this.choiceCheck.addKeyListener(keyListener);
                    this.choiceCheck.addItemListener(itemListener);
                    this.choiceCheck.addFocusListener(focusListener);
                    this.contentPanel.add(this.choiceCheck);
                    animFrames += 30;

                    mainPanel.add(this.annotationChoice);
                    mainPanel.add(this.choiceBox2);

                    mainPanel.add(this.dataModel);
                    mainPanel.add(this.fontLabel);

                    this.contentPanel.add(this.mainPanel);
                    animFrames += 30;
                }

                int dx3 = 85;
                dy = 25;
                int gap = 10;
                if (extended != 0) {
                    // refreshChoices uses the controls and apply button created above, so it must
                    // run after the link section is built.
                    refreshChoices(annotation, docPanel);
                } else {
                    dialogHeight = 180;
                }
                // Buttons are placed from the dialog's bottom. Apply and action go at 430 - 45 -
                // 70 = 315, OK and Cancel at 430 - 45 - 20 = 365, or at 115 in the 180-high
                // dialog.
                animFrames = dialogHeight - 45;
                if (extended != 0) {
                    // Apply and action split the panel width, (380 - 10) / 2 = 185 each, at x 130
                    // and 325.
                    int actionWidth = (j - 10) / 2;
                    this.applyButton.setBounds(nextIndex + dx2, animFrames - 70, actionWidth, dy);
                    this.contentPanel.add(this.applyButton);
                    this.actionButton.setBounds(nextIndex + dx2 + actionWidth + 10, animFrames - 70, actionWidth, dy);
                    this.contentPanel.add(this.actionButton);
                }

                animFrames -= 20;
                // OK and Cancel (85 wide, 10 apart) are centred: (530 - 170 - 10) / 2 = 175, so OK
                // is at 175 and Cancel at 270.
                nextIndex = (dialogWidth - (dx3 * 2) - gap) / 2;
                this.okButton.setBounds(nextIndex, animFrames, dx3, dy);
                this.contentPanel.add(this.okButton);
                nextIndex += gap + dx3;
                this.cancelButton.setBounds(nextIndex, animFrames, dx3, dy);
                this.contentPanel.add(this.cancelButton);
                // Centres the dialog on the screen; on 1920x1080 it opens at (695, 325).
                nextIndex = Toolkit.getDefaultToolkit().getScreenSize().width / 2 -
                        dialogWidth / 2;
                j = Toolkit.getDefaultToolkit().getScreenSize().height / 2 -
                        dialogHeight / 2;
                this.dialog.setBounds(nextIndex, j, dialogWidth, dialogHeight);
                this.dialog.show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Encodes the link chosen in the link section into newTitle. Checkboxes are tested in this
     * order: hyperlinkBox (no link), boldBox (page, type 0), optionCheckbox3 (text, type 2),
     * choiceCheck (text with target, type 3), italicBox (annotation, type 1). If none is selected,
     * newTitle keeps its previous value. Any exception sets newTitle to null, the same value as
     * the no-link choice.
     */
    private final void flushPending() {
        try {
            this.resourceString(302);
            if (this.hyperlinkBox.getState()) {
                this.newTitle = null;
            } else {
                if (this.boldBox.getState()) {
                    // getSelectedIndex is -1 when the list is empty. In that case, and for an
                    // empty slot, page 1 is used as the target.
                    if (annotationChoice.getSelectedIndex() >= 0) {
                        if (this.listEntries[annotationChoice
                                .getSelectedIndex()] != null) {
                            this.newTitle = this.listEntries[annotationChoice
                                    .getSelectedIndex()].encode();
                        } else {
                            this.newTitle = new LinkTarget(0, 1, this.documentKey)
                                    .encode();
                        }
                    } else {
                        this.newTitle = new LinkTarget(0, 1, this.documentKey).encode();
                    }
                } else {
                    if (this.optionCheckbox3.getState()) {
                        this.newTitle = new LinkTarget(2, this.dataModel.getText(), this.documentKey).encode();
                    } else {
                        if (this.choiceCheck.getState()) {
                            String[] choices = Config.getTargetValues(this.documentKey);
                            int index = 0;
                            try {
                                // getSelectedIndex is -1 with no selection, so clamping to 0 picks
                                // the first configured target. The index into getTargetValues must
                                // line up with the getTargetLabels order used to fill choiceBox2.
                                index = Math.max(choiceBox2.getSelectedIndex(), 0);
                            } catch (Exception e) {
                            }
                            this.newTitle = new LinkTarget(3, this.dataModel.getText(), choices[index],
                                    this.documentKey).encode();
                        } else {
                            // italicBox is null for restricted resources, hence the null check.
                            // Its fallback target is a type-1 target named "-".
                            if ((this.italicBox != null) && (this.italicBox.getState())) {
                                if (annotationChoice.getSelectedIndex() >= 0) {
                                    if (this.listEntries[annotationChoice
                                            .getSelectedIndex()] != null) {
                                        this.newTitle = this.listEntries[annotationChoice
                                                .getSelectedIndex()].encode();
                                    } else {
                                        this.newTitle = new LinkTarget(1, "-", this.documentKey)
                                                .encode();
                                    }
                                } else {
                                    this.newTitle = new LinkTarget(1, "-", this.documentKey).encode();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            this.newTitle = null;
        }
    }

    /**
     * Sets the selected radio button, the list contents and which control is visible to match the
     * annotation's current link. Runs only for linkable annotations whose link section was built
     * (boldBox non-null). Any exception is discarded, which can leave the controls partly updated.
     */
    private final void refreshChoices(Annotation annotation, DocumentPanel docPanel) {
        if (annotation.isLinkable(docPanel)) {
            try {
                if ((this.boldBox != null) && (annotation != null)) {
                    annotation.getLink(docPanel);

                    int fontStyle2 = -1;
                    this.hasPrevious = false;
                    boolean existing = annotation.hasViewState(docPanel);
                    // With a stored view state, applyButton gets label 516 and actionButton is
                    // enabled. Without one, applyButton gets label 515 and actionButton is
                    // disabled.
                    if (existing) {
                        this.applyButton.setLabel(resourceString(516));
                        this.actionButton.setEnabled(true);
                        this.hasPrevious = false;
                    } else {
                        this.applyButton.setLabel(resourceString(515));
                        this.actionButton.setEnabled(false);
                        this.hasPrevious = true;
                    }
                    if (annotation.getLink(docPanel) != null) {
                        LinkTarget ei2 = new LinkTarget(annotation.getLink(docPanel),
                                this.documentKey);
                        fontStyle2 = ei2.getType();

                        this.resourceString(302);

                        switch (fontStyle2) {
                            case 0:
                                // page number
                                if ((this.editIndex != fontStyle2) || (this.editIndex < 0)) {
                                    this.listEntries = null;

                                    annotationChoice.removeAll();

                                    int pages = this.annotationImage.getPageCount();
                                    this.listEntries = new LinkTarget[pages];
                                    for (int i = 0; i < pages; ++i) {
                                        this.listEntries[i] =
                                                new LinkTarget(0, i + 1, this.documentKey);
                                        annotationChoice.add(this.listEntries[i].getDisplayText());
                                    }
                                }

                                Point pt = annotationChoice.getLocation();
                                // Rows in mainPanel are 30 px apart from rowNumber (40): page list
                                // at 40, annotation list at 70, text at 100, text with target at
                                // 130. The panel's top is at 140, so row 40 lands at 180, level
                                // with boldBox.
                                annotationChoice.setBounds(pt.x, this.rowNumber, this.dragRight / 2,
                                        this.dragBottom
                                );
                                // Pages are 1-based and list indexes 0-based, hence the -1.
                                annotationChoice.select(ei2.getPage() - 1);

                                this.boldBox.setState(true);

                                annotationChoice.setVisible(true);
                                dataModel.setVisible(false);
                                fontLabel.setVisible(false);
                                this.choiceBox2.setVisible(false);
                                break;

                            case 1:
                                // An annotation list already built for type 1 is kept as is.
                                if ((this.editIndex == fontStyle2) && (this.editIndex >= 0)) {
                                    break;
                                }

                                annotationChoice.removeAll();
                                AnnotationList annotImports = this.annotationImage.getAnnotations();
                                if (annotImports != null) {
                                    if (annotImports.size() > 0) {
                                        String none = resourceString(507);
                                        this.annotation.getKeySuffix();
                                        int selected = 0;
                                        String cmp2 = "";
                                        this.annotationImage.getPageCount();

                                        // listEntries is sized for every annotation but filled
                                        // from index 0 without gaps. Hidden annotations and those
                                        // with a negative page leave null slots only at the end,
                                        // so item i in annotationChoice matches listEntries[i],
                                        // which flushPending relies on.
                                        this.listEntries = new LinkTarget[annotImports.size()];

                                        int c = 0;
                                        ItemList sm = new ItemList("newAnnotList2");
                                        ElementIterator ee7 = annotImports
                                                .keys();
                                        StringQueue keyList = new StringQueue(annotImports.size());
                                        String temp;
                                        while (ee7.hasNext()) {
                                            Annotation thisKid = (Annotation) annotImports
                                                    .get(ee7.next());
                                            // Annotations for which isVisible(currentUser, ownerCheck) is
                                            // false are not offered.
                                            if (!thisKid.isVisible(currentUser, ownerCheck))
                                                continue;

                                            // Zero-padded page first so the keys order by page
                                            temp = AppUtil.zeroPad(thisKid.getPage(-1), 10);
                                            String key =
                                                    temp + thisKid.getName() + thisKid.getTypeName() +
                                                            thisKid.getKeySuffix();
                                            sm.put(key,
                                                    thisKid
                                            );

                                            keyList.add(key);
                                        }

                                        for (int i = 0; i < sm.size(); i++) {
                                            Annotation thisNext = (Annotation) sm
                                                    .get(keyList.poll());
                                            String annotTyp = thisNext.getName();

                                            if (thisNext.getPage(-1) >= 0) {
                                                // An annotation with an empty name is listed under
                                                // resource string 507.
                                                if (AppUtil.isEmpty(annotTyp)) {
                                                    this.listEntries[c] =
                                                            new LinkTarget(1, none, this.documentKey);
                                                } else {
                                                    this.listEntries[c] =
                                                            new LinkTarget(1, annotTyp, this.documentKey);
                                                }
                                                this.listEntries[c].setPage(thisNext.getPage(-1));
                                                c++;
                                            }
                                        }

                                        // Select the entry that matches the current link
                                        cmp2 = ei2.encode();

                                        for (c = 0; c < this.listEntries.length;
                                             ++c) {
                                            if (this.listEntries[c] != null) {
                                                annotationChoice.add(this.listEntries[c].getDisplayText());
                                                // The current link is matched case-insensitively
                                                // against each entry's encoding. With no match,
                                                // index 0 is selected.
                                                if (cmp2.toLowerCase().equals(
                                                        this.listEntries[c].encode().toLowerCase())) {
                                                    selected = c;
                                                }
                                            }
                                        }

                                        pt = annotationChoice.getLocation();
                                        // One row below the page list, and listChoiceWidth (235)
                                        // wide instead of dragRight / 2 (177).
                                        annotationChoice.setBounds(pt.x, this.rowNumber + 30,
                                                this.listChoiceWidth, this.dragBottom
                                        );
                                        annotationChoice.select(selected);
                                    } else {
                                        // A null or empty annotation collection falls through to
                                        // the no-link state below.
                                        fontStyle2 = -1;
                                    }
                                } else {
                                    fontStyle2 = -1;
                                }
                                if ((fontStyle2 >= 0) && (this.italicBox != null)) {
                                    this.italicBox.setState(true);
                                    this.fontLabel.setVisible(false);
                                    annotationChoice.setVisible(true);
                                    this.choiceBox2.setVisible(false);
                                    this.dataModel.setVisible(false);
                                }
                                break;

                            case 2:
                                this.dataModel.setText(ei2.getDisplayText());

                                pt = this.dataModel.getLocation();
                                this.dataModel.setBounds(pt.x, this.rowNumber + 60, this.dragRight,
                                        this.dragBottom
                                );
                                this.optionCheckbox3.setState(true);

                                this.dataModel.setVisible(true);
                                this.fontLabel.setVisible(false);
                                annotationChoice.setVisible(false);
                                this.choiceBox2.setVisible(false);
                                break;

                            case 3:
                                this.dataModel.setText(ei2.getDisplayText());

                                // Target labels are added only while choiceBox2 is empty, so
                                // repeated calls do not duplicate them.
                                if (this.choiceBox2.getItemCount() == 0) {
                                    String[] ti2 = Config.getTargetLabels(this.documentKey);
                                    for (int i = 0; i < ti2.length; ++i) {
                                        this.choiceBox2.addItem(ti2[i]);
                                    }
                                }

                                pt = this.dataModel.getLocation();
                                this.dataModel.setBounds(pt.x, this.rowNumber + 90, this.dragTop,
                                        this.dragBottom
                                );
                                // Moves choiceBox2 next to the text field: x = 12 + 235 + 2 = 249,
                                // ending at 369 inside the 380-wide panel.
                                this.choiceBox2.setLocation(pt.x + this.dragTop + 2, this.rowNumber + 90);

                                this.choiceBox2.select(Config.indexOfTarget(ei2.getTarget(), this.documentKey));

                                this.choiceCheck.setState(true);

                                this.choiceBox2.setVisible(true);
                                this.dataModel.setVisible(true);
                                this.fontLabel.setVisible(false);
                                annotationChoice.setVisible(false);
                                break;

                            default:
                                // An unknown link type is shown as no link.
                                fontStyle2 = -1;
                        }
                    }
                    // Also reached when the annotation has no link at all.
                    if (fontStyle2 < 0) {
                        this.hyperlinkBox.setState(true);
                        annotationChoice.setVisible(false);
                        this.choiceBox2.setVisible(false);
                        this.dataModel.setVisible(false);
                        this.fontLabel.setVisible(true);
                    }
                    // Records the type now shown, so the next call can skip rebuilding its list.
                    this.editIndex = fontStyle2;
                }
            } catch (Exception e) {
            }
        }
    }

    private final void applyChanges() {
        try {
            if (this.annotation != null) {
                // flushPending must run first: it turns the selected radio button and list entry
                // into newTitle, and the comparison with fontName below depends on that value.
                this.flushPending();

                // cursorVisible is static, so clearing it affects every editor instance.
                // showDialog sets it back to true.
                AnnotationEditor.cursorVisible = false;
                boolean modifiedTitle = Config.isChanged(this.annotation.getName(),
                        this.dialogModel.getText()
                );
                boolean modifiedLink = Config.isChanged(this.annotation.getTitle(),
                        this.linkField.getText()
                );
                boolean modifiedName = Config.isChanged(this.newTitle, this.fontName);
                boolean modifiedLink2 = Config.isChanged(this.newLink, this.fontStyle);

                String annotName = this.dialogModel.getText();
                String annotCompName;
                // The name is stored lower-case, and an empty name is stored as "". Typing "Intro"
                // stores "intro".
                if (AppUtil.isEmpty(annotName)) {
                    annotCompName = "";
                } else {
                    annotCompName = annotName.toLowerCase();
                }
                if (modifiedTitle) {
                    this.annotation.setName(annotCompName.toLowerCase());
                }
                if (modifiedLink) {
                    this.annotation.setTitle(this.linkField.getText());
                }
                // Unchanged link and view state are written back from the snapshots taken in
                // showDialog. While the dialog is open, ItemChangeHandler calls setLink and the
                // previous-button path calls setViewState on the annotation directly. Without this
                // write-back, a value changed through those controls and then changed back would
                // keep the in-between value.
                if (!modifiedName) {
                    this.annotation.setLink(this.fontName);
                }

                if (!modifiedLink2) {
                    this.annotation.setViewState(this.fontStyle, this.document);
                }

                // removeAnnotation is reached only when at least one of name, title, link or view
                // state differs from its starting value.
                if (modifiedTitle || modifiedLink || modifiedName ||
                        modifiedLink2) {
                    if (modifiedName) {
                        this.annotation.setLink(this.newTitle);
                    }
                    if (modifiedLink2) {
                        this.annotation.setViewState(this.newLink, this.document);
                    }
                    this.removeAnnotation(this.annotation);
                }
            }

            // Runs even when no annotation is set. An exception above skips it and leaves the
            // dialog open.
            this.closeDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when RESTRICT_LOCKED_EDIT is set, the document has state, markClicked is
     * true, the annotation type index is 0 and Permission.level is "(NONE)". Every other
     * combination returns true. This flag differs from the ALLOW_LOCKED_EDIT flag that disables
     * fields in showDialog.
     */
    public final boolean isEditPermitted(DocumentPanel docPanel) {
        if (DocumentSettings.getBooleanSetting(DocumentFlags.RESTRICT_LOCKED_EDIT,
                this.documentKey) && docPanel.hasDocumentState() && docPanel.markClicked()) {
            if (docPanel.getAnnotationTypeIndex() == 0) {
                if (!Permission.level.equals(
                        "(NONE)")) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }
    private boolean suppressEvents = false;

    /**
     * Loads the set and prepares every annotation for display and editing. A null set is returned
     * unchanged. Authorship fields are rewritten only when the document has the propagate flag.
     */
    public final AnnotationList loadAnnotations(String resData, String name, DocumentPanel doc, String docType, ActivationListener listener, String docName, boolean hasPermission) throws Exception {
        AnnotationList list = parseAnnotationString(resData, doc, listener, name);
        if (list != null) {
            ElementIterator iter = list.keys();
            while (iter.hasNext()) {
                Annotation ann = (Annotation) list.get(iter.next());
                ann.setStatus(2);
                ann.setDisplayOptions(true, docName, hasPermission);
                ann.setReadOnly(false);
                if (doc.hasFlag(DocumentFlags.propagate)) {
                    String modifiedBy = ann.getAuthor();
                    String bwName = ann.getBWName();
                    Date bwTime = ann.getDate();
                    // Without a BW name the annotation gets a modified date (now if it has none)
                    // and an author (docName if blank), and its modified-by is cleared. With a BW
                    // name, the existing author name is reapplied instead.
                    if (AppUtil.isBlank(bwName)) {
                        if (bwTime == null) {
                            bwTime = AppUtil.now();
                        }
                        if (AppUtil.isBlank(modifiedBy)) {
                            modifiedBy = docName;
                        }
                        ann.setModifiedInfo(bwTime, modifiedBy, true);
                        ann.setModifiedBy((String) null);
                    } else {
                        ann.setAuthorName(modifiedBy, true);
                    }
                    // Per-type defaults apply only when a setting exists for docType, and they
                    // receive the author resolved above.
                    if (DocumentSettings.getStringSetting(DocumentFlags.settingsKey, docType) != null) {
                        AnnotationParser.applyDefaults(ann, DocumentSettings.getStringSetting(DocumentFlags.settingsKey, docType), null, modifiedBy, doc);
                    }
                }
            }
        }
        return list;
    }

    // Lays out an arrow annotation (shaft and head) and draws it.
    private final void computeDrawArrow(PageImage page, GraphicsContext gc, Annotation ann, DocumentPanel doc, ActivationListener listener, boolean isEditing) throws Exception {
        boolean isValid;
        LongPoint startLogical = ann.getStartPoint();
        LongPoint endLogical = ann.getEndPoint();
        LongPoint startPixel = mapPointToContext(ann.getHandle1(), gc);
        LongPoint endPixel = mapPointToContext(ann.getHandle2(), gc);
        // A zero-length arrow is never drawn. At the end its highlight is cleared, but only when
        // dirty3 is set and autoAdjust is off.
        if (startLogical.x == endLogical.x && startLogical.y == endLogical.y) {
            isValid = false;
        } else {
            isValid = true;
        }
        LongRectangle previousBounds = ann.getRegion();
        // An existing region must pass checkBounds before any geometry is rebuilt.
        if (isValid && previousBounds != null) {
            isValid = checkBounds(previousBounds, ann, gc, page);
        }
        if (isValid) {
            LongPoint tip = null;
            LongPoint leftWing = null;
            LongPoint rightWing = null;
            if (!autoAdjust) {
                ann.setHighlighted(true);
            }
            ann.resetGeometry();
            if (ann.isDashed()) {
                ann.applyDashStyle();
            }
            PolygonExt lineSegments = new PolygonExt();
            lineSegments.addPoint(startPixel);
            lineSegments.addPoint(endPixel);
            PolygonExt combinedPath = lineSegments.copy();
            PolygonExt arrowHeadPolygon = null;
            PolygonExt anchorPath;
            if (ann.getType() == 5) {
                anchorPath = new PolygonExt();
                anchorPath.addPoint(startPixel);
                arrowHeadPolygon = new PolygonExt();
                int dx = (int) (endLogical.x - startLogical.x);
                int dy = (int) (endLogical.y - startLogical.y);
                // direction of the arrow in radians, normalized to [0, 2*pi]
                double angle = 4.71238898038469D - Math.atan((double) dy / dx);
                // Adding pi for dx > 0 and for vertical shafts moves those directions half a turn.
                // With dx 10, dy 10 the angle goes 5*pi/4, then 9*pi/4, then pi/4 after the wrap.
                if (dx > 0 && dy > 0) {
                    angle = 3.141592653589793D + angle;
                }
                if (dx > 0 && dy < 0) {
                    angle = 3.141592653589793D + angle;
                }
                if (dx == 0 && dy != 0) {
                    angle = 3.141592653589793D + angle;
                }
                if (dy == 0 && dx > 0) {
                    angle = 3.141592653589793D + angle;
                }
                if (angle > 6.283185307179586D) {
                    angle -= 6.283185307179586D;
                }
                // half the opening angle of the arrow head
                double halfAngle = 0.4363323129985824D;
                int lineWidth = ann.getLineWidth();
                if (doc.isPrinting()) {
                    lineWidth *= 2;
                    // Printing doubles the width, and at zoom 100 or below scales it by 100/125 in
                    // integer math: width 3 becomes 6, then 4.
                    if (page.getZoom() <= 100.0d) {
                        lineWidth = lineWidth * 100 / 125;
                    }
                }
                // Head size grows with both line width and arrow size. Unless autoAdjust is on, a
                // fixed 15 is added, multiplied by the rotation steps on rotated pages. Example:
                // width 2 and size 3 give 12, plus 15 is 27.
                int headExtent = lineWidth * 2 * ann.getArrowSize();
                if (!autoAdjust) {
                    if (page.isRotated()) {
                        headExtent += 15 * page.getRotationSteps();
                    } else {
                        headExtent += 15;
                    }
                }
                // Sine feeds the x offset and cosine the y offset, since the lines below subtract
                // offsetY from x and offsetX from y. For angle pi/2 and extent 20 the wings land
                // at (end.x-18, end.y+8) and (end.x-18, end.y-8), 25 degrees either side of the
                // shaft, behind the tip.
                int offsetXLeft = (int) (headExtent * Math.cos(angle + halfAngle));
                int offsetYLeft = (int) (headExtent * Math.sin(angle + halfAngle));
                int offsetXRight = (int) (headExtent * Math.cos(angle - halfAngle));
                int offsetYRight = (int) (headExtent * Math.sin(angle - halfAngle));
                tip = new LongPoint(endLogical.x, endLogical.y);
                leftWing = new LongPoint(endLogical.x - offsetYLeft, endLogical.y - offsetXLeft);
                rightWing = new LongPoint(endLogical.x - offsetYRight, endLogical.y - offsetXRight);
                PolygonExt tempLinePoly = new PolygonExt();
                // Unless the annotation is simple, the shaft stops headExtent/2 (integer division)
                // short of the tip, so it ends inside the head. For angle pi/2 and extent 20 it
                // ends at (end.x-10, end.y).
                if (!ann.isSimple()) {
                    tempLinePoly.addPoint(startLogical);
                    tempLinePoly.addPoint((int) (endLogical.x - headExtent / 2 * Math.cos(1.5707963267948966D - angle)), (int) (endLogical.y - headExtent / 2 * Math.sin(1.5707963267948966D - angle)));
                } else {
                    tempLinePoly.addPoint(startLogical);
                    tempLinePoly.addPoint(endLogical);
                }
                // Points are built in logical coordinates and mapped through the annotation and
                // page mapping first, then into context pixels. All geometry from here on works in
                // those pixels.
                lineSegments = transformPath(mapPolygon(tempLinePoly, ann, page), gc);
                tip = mapPointToContext(mapPointForAnnotation(tip, ann, page), gc);
                leftWing = mapPointToContext(mapPointForAnnotation(leftWing, ann, page), gc);
                rightWing = mapPointToContext(mapPointForAnnotation(rightWing, ann, page), gc);
                arrowHeadPolygon.addPoint(tip);
                arrowHeadPolygon.addPoint(leftWing);
                arrowHeadPolygon.addPoint(rightWing);
                combinedPath.addPoint(tip);
                combinedPath.addPoint(leftWing);
                combinedPath.addPoint(rightWing);
                anchorPath.addPoint(tip);
                Rectangle headBounds = arrowHeadPolygon.getBoundingBox();
                Rectangle unionBounds = combinedPath.getBoundingBox();
                // The head is flagged only when its box is at least as large as the box of head
                // plus shaft ends, meaning the head covers the whole arrow.
                if (headBounds.width * headBounds.height >= unionBounds.width * unionBounds.height) {
                    ann.setArrowHead(true);
                } else {
                    ann.setArrowHead(false);
                }
            } else {
                // Without a head (any type other than 5) the anchor path is the shaft itself, and
                // arrowHeadPolygon stays null.
                anchorPath = lineSegments.copy();
            }
            PolygonExt pathPolygon = new PolygonExt(lineSegments);
            if (arrowHeadPolygon != null) {
                for (int i = 0; i < arrowHeadPolygon.count(); i++) {
                    pathPolygon.addPoint(arrowHeadPolygon.getPoint(i));
                }
            }
            // The bounds of shaft plus head are stored even when checkBounds rejects them; drawing
            // only happens on a pass.
            LongRectangle pathBounds = new LongRectangle(pathPolygon.getBounds());
            isValid = checkBounds(pathBounds, ann, gc, page);
            ann.setDrawnBounds(pathBounds);
            if (isValid) {
                PolygonExt shaftPolygon = buildArrowHead(page, ann, lineSegments, computeArrowSize(ann, page));
                combinedPath.addPoint(lineSegments.getPoint(1));
                PolygonExt shapePolygon = new PolygonExt();
                // exactly one end of the shaft lies inside the head: outline the head together with the shaft
                if ((arrowHeadPolygon.contains(lineSegments.getPoint(0).toAwtPoint()) && !arrowHeadPolygon.contains(lineSegments.getPoint(1).toAwtPoint())) || (!arrowHeadPolygon.contains(lineSegments.getPoint(0).toAwtPoint()) && arrowHeadPolygon.contains(lineSegments.getPoint(1).toAwtPoint()))) {
                    // The outline runs tip, left wing, right band edge crossing, band corners 1
                    // and 0, left band edge crossing, right wing and back to the tip. A crossing
                    // that comes back null is left out, and the outline joins its neighbours
                    // directly.
                    LongPoint leftEdgeInt = intersectSegments(shaftPolygon.getPoint(0), shaftPolygon.getPoint(3), leftWing, rightWing);
                    LongPoint rightEdgeInt = intersectSegments(shaftPolygon.getPoint(1), shaftPolygon.getPoint(2), leftWing, rightWing);
                    shapePolygon.addPoint(tip);
                    shapePolygon.addPoint(leftWing);
                    if (rightEdgeInt != null) {
                        shapePolygon.addPoint(rightEdgeInt);
                    }
                    shapePolygon.addPoint(shaftPolygon.getPoint(1));
                    shapePolygon.addPoint(shaftPolygon.getPoint(0));
                    if (leftEdgeInt != null) {
                        shapePolygon.addPoint(leftEdgeInt);
                    }
                    shapePolygon.addPoint(rightWing);
                    shapePolygon.addPoint(tip);
                } else {
                    // Otherwise the head alone is drawn as a closed triangle.
                    shapePolygon.addPoint(tip);
                    shapePolygon.addPoint(leftWing);
                    shapePolygon.addPoint(rightWing);
                    shapePolygon.addPoint(tip);
                }
                LongRectangle drawnBounds = new LongRectangle();
                drawAnnotation(gc, shapePolygon, ann, true, true, doc, 1, false, drawnBounds, null, 0, isEditing, isEditing);
                LongRectangle textBounds = ann.getBounds();
                if (textBounds != null) {
                    LongRectangle tempBB = ann.getBounds().union(textBounds);
                    ann.setDisplayArea(tempBB.x, tempBB.y, tempBB.width, tempBB.height);
                }
                // The final bounding box is the one drawArrowShape filled in, replacing the path
                // bounds set earlier.
                ann.setDrawnBounds(drawnBounds);
                if (ann.isDashed()) {
                    ann.setDrawnBounds(drawnBounds);
                    boolean proceed = true;
                    // Horizontal or vertical shafts, judged in logical coordinates, pass proceed =
                    // false to the text bounds step.
                    if (startLogical.x == endLogical.x || startLogical.y == endLogical.y) {
                        proceed = false;
                    }
                    // Text bounds are neither computed nor updated for a mirrored context.
                    if (!gc.isMirror()) {
                        int layout = AnnotationLayout.create(1, ann, page, this.rotation, this.autoAdjust);
                        LongRectangle nestedTextBounds = paintAnnotation(gc, ann, anchorPath, doc, doc, layout, pathPolygon, proceed, listener, false, false);
                        if (nestedTextBounds != null) {
                            ann.setTextBounds(nestedTextBounds.x, nestedTextBounds.y, nestedTextBounds.width, nestedTextBounds.height);
                        }
                    }
                }
            }
        } else if (this.dirty3 && !autoAdjust) {
            ann.setHighlighted(false);
        }
    }

    /**
     * Highlighted annotations take the host's default color instead of their own base color.
     */
    private final Color pickColor(Annotation ann, boolean highlight, AnnotationHost host) {
        if (highlight) {
            return host.getColor(DocumentFlags.defaultColor);
        }
        return ann.getBaseColor();
    }

    // Four corners of a band of the given width around the first segment of the polygon.
    private PolygonExt buildArrowHead(PageImage pageRef, Annotation ann, PolygonExt linePoly, int arrowSize) {
        double PI_2 = 6.283185307179586D;
        double part = 1.5707963267948966D;
        int endX = linePoly.xpoints[0];
        int endY = linePoly.ypoints[0];
        int startX = linePoly.xpoints[1];
        int startY = linePoly.ypoints[1];
        int vectorX = endX - startX;
        int vectorY = endY - startY;
        double deltaX = vectorX;
        double deltaY = vectorY;
        // This is the direction of point 0 as seen from point 1. asin only covers -pi/2..pi/2, so
        // leftward vectors are mirrored with pi - theta. Coincident points give 0/0 and theta
        // becomes NaN. The int casts below then yield 0, which collapses the band onto the
        // segment.
        double theta = Math.asin(deltaY / Math.sqrt(deltaX * deltaX + deltaY * deltaY));
        if (endX < startX) {
            theta = 3.141592653589793D - theta;
        }
        double leftTheta = theta + part;
        if (leftTheta < 0.0d) {
            leftTheta += PI_2;
        }
        double rightTheta = PI_2 - leftTheta;
        // Example: point 0 at (0,0), point 1 at (10,0), arrowSize 8. Then theta is pi, rightTheta
        // is pi/2 and the offsets are (0,4). The corners are (0,-4), (0,4), (10,4), (10,-4).
        double halfWidth = arrowSize / 2.0d;
        int leftRelX = (int) (halfWidth * Math.cos(rightTheta));
        int leftRelY = (int) (halfWidth * Math.sin(rightTheta));
        LongPoint leftInnerPoint = new LongPoint(endX + leftRelX, endY - leftRelY);
        LongPoint rightInnerPoint = new LongPoint(endX - leftRelX, endY + leftRelY);
        LongPoint leftOuterPoint = new LongPoint(leftInnerPoint.x + (startX - endX), leftInnerPoint.y + (startY - endY));
        LongPoint rightOuterPoint = new LongPoint(rightInnerPoint.x + (startX - endX), rightInnerPoint.y + (startY - endY));
        // Corners 0 and 1 sit at point 0, and corners 2 and 3 at point 1, so edges 0-3 and 1-2 run
        // along the segment. computeDrawArrow depends on this order.
        PolygonExt arrowPoly = new PolygonExt();
        arrowPoly.addPoint(leftInnerPoint);
        arrowPoly.addPoint(rightInnerPoint);
        arrowPoly.addPoint(rightOuterPoint);
        arrowPoly.addPoint(leftOuterPoint);
        return arrowPoly;
    }

    // Crossing point of the segments headPt1-headPt2 and other1-other2, or null when they do not meet.
    private LongPoint intersectSegments(LongPoint headPt1, LongPoint headPt2, LongPoint other1, LongPoint other2) {
        double intersectX = -1.0d;
        double intersectY = -1.0d;
        // A shared endpoint is returned as is, before any slope is computed.
        if (headPt1.equals(other1)) {
            return headPt1;
        }
        if (headPt1.equals(other2)) {
            return headPt1;
        }
        if (headPt2.equals(other1)) {
            return headPt2;
        }
        if (headPt2.equals(other2)) {
            return headPt2;
        }
        // When one segment is a single point, the result is where the perpendicular from that
        // point meets the other segment's line. The box test below keeps it only if it coincides
        // with that point. Two single points give null.
        if (headPt1.equals(headPt2) || other1.equals(other2)) {
            if (headPt1.equals(headPt2) && other1.equals(other2)) {
                return null;
            }
            LongPoint tempNewPt1;
            LongPoint p2;
            LongPoint p3;
            if (headPt1.equals(headPt2)) {
                tempNewPt1 = headPt1;
                p2 = other1;
                p3 = other2;
            } else {
                tempNewPt1 = other1;
                p2 = headPt1;
                p3 = headPt2;
            }
            if (p2.x == p3.x) {
                intersectX = headPt1.x;
                intersectY = tempNewPt1.y;
            } else if (p2.y == p3.y) {
                intersectX = tempNewPt1.x;
                intersectY = headPt1.y;
            } else {
                double m2 = ((double) p2.y - p3.y) / ((double) p2.x - p3.x);
                double b2 = p2.y - ((double) p2.y - p3.y) / ((double) p2.x - p3.x) * p2.x;
                intersectX = (tempNewPt1.y + tempNewPt1.x / m2 - b2) / (m2 + 1.0d / m2);
                intersectY = -intersectX / m2 + tempNewPt1.y + tempNewPt1.x / m2;
            }
        } else {
            // Slopes are doubles, so a vertical segment gives an infinite slope rather than an
            // exception. Equal slopes mean parallel lines and return null. Example: (0,0)-(10,10)
            // against (0,10)-(10,0) gives slopes 1 and -1 and the crossing (5,5).
            double m1 = (double) (headPt1.y - headPt2.y) / (headPt1.x - headPt2.x);
            double b1 = headPt2.y - m1 * headPt2.x;
            double m2 = (double) (other1.y - other2.y) / (other1.x - other2.x);
            double b2 = other2.y - m2 * other2.x;
            if (m1 == m2) {
                return null;
            }
            if (headPt1.x == headPt2.x || other1.x == other2.x) {
                if (headPt1.x == headPt2.x && other1.x == other2.x) {
                    if (headPt1.x != other1.x) {
                        return null;
                    }
                    int maxY = (int) Math.max((int) Math.max((int) Math.max(headPt1.y, headPt2.y), other1.y), other2.y);
                    int minY = (int) Math.min((int) Math.min((int) Math.min(headPt1.y, headPt2.y), other1.y), other2.y);
                    intersectX = headPt1.x;
                    intersectY = minY + ((maxY - minY) / 2);
                } else if (headPt1.x == headPt2.x) {
                    intersectX = headPt1.x;
                    intersectY = (m2 * intersectX) + b2;
                } else {
                    intersectX = other1.x;
                    intersectY = (m1 * intersectX) + b1;
                }
            } else if (headPt1.y == headPt2.y || other1.y == other2.y) {
                if (headPt1.y == headPt2.y && other1.y == other2.y) {
                    int maxX = (int) Math.max((int) Math.max((int) Math.max(headPt1.x, headPt2.x), other1.x), other2.x);
                    int minX = (int) Math.min((int) Math.min((int) Math.min(headPt1.x, headPt2.x), other1.x), other2.x);
                    intersectY = headPt1.y;
                    intersectX = minX + ((maxX - minX) / 2);
                } else if (headPt1.y == headPt2.y) {
                    intersectY = headPt1.y;
                    intersectX = (intersectY - b2) / m2;
                } else {
                    intersectY = other1.y;
                    intersectX = (intersectY - b1) / m1;
                }
            } else {
                intersectX = (other1.y - headPt1.y + (m1 * headPt1.x) - (m2 * other1.x)) / (m1 - m2);
                // y comes from the second line unless its slope or intercept is not finite.
                if (Double.isNaN(m2) || Double.isInfinite(m2) || Double.isNaN(b2) || Double.isInfinite(b2)) {
                    intersectY = (m1 * intersectX) + b1;
                } else {
                    intersectY = (m2 * intersectX) + b2;
                }
            }
        }
        // The crossing must lie within both segments' bounding boxes, not merely on both lines;
        // otherwise the result is null. The long cast truncates the coordinates toward zero.
        long minX1 = Math.min(headPt1.x, headPt2.x);
        long maxX1 = Math.max(headPt1.x, headPt2.x);
        long minY1 = Math.min(headPt1.y, headPt2.y);
        long maxY1 = Math.max(headPt1.y, headPt2.y);
        long minX2 = Math.min(other1.x, other2.x);
        long maxX2 = Math.max(other1.x, other2.x);
        long minY2 = Math.min(other1.y, other2.y);
        long maxY2 = Math.max(other1.y, other2.y);
        long maxMinX = Math.max(minX1, minX2);
        long maxMinY = Math.max(minY1, minY2);
        long minMaxX = Math.min(maxX1, maxX2);
        long minMaxY = Math.min(maxY1, maxY2);
        if (intersectX < maxMinX || intersectX > minMaxX || intersectY < maxMinY || intersectY > minMaxY) {
            return null;
        }
        return new LongPoint((long) intersectX, (long) intersectY);
    }

    /**
     * Runs RefreshTask2 on its own thread named by documentKey; updateView failures are swallowed
     * there.
     */
    private final void startRefreshThread() {
        new NamedThread(this.documentKey, new RefreshTask2()).start();
    }
    private boolean pendingLabel = false;
    private long lastRenderMillis = 0;
    private String prefix = "";

    /**
     * EDIT access allows any annotation. SAVE access allows only annotations whose shape is
     * drawable. Anything else is refused.
     */
    public static final boolean hasPermission(Annotation ann, String resName) {
        if (DocumentFlags.forKey(resName).isAllowed(DocumentFlags.accessMode, DocumentFlags.Access.EDIT)) {
            return true;
        }
        if (!ann.isShapeDrawable()) {
            return false;
        }
        if (DocumentFlags.forKey(resName).isAllowed(DocumentFlags.accessMode, DocumentFlags.Access.SAVE)) {
            return true;
        }
        return false;
    }

    /**
     * A name match is required. In a document that can edit annotations, the permission check must
     * pass as well.
     */
    public static final boolean isAnnotationVisible(Annotation ann, String currentName, boolean rememberName, DocumentPanel doc) {
        boolean visible = false;
        if (ann.isOwnedBy(currentName, rememberName)) {
            visible = true;
            if (doc.canEditAnnotations()) {
                visible = hasPermission(ann, doc.getResourceName());
            }
        }
        return visible;
    }

    /**
     * Writing needs both isAllowedFor and visibility; failing visibility always makes the result
     * false.
     */
    public static final boolean isAnnotationWritable(Annotation ann, String currentName, boolean rememberName, DocumentPanel doc) {
        boolean writable = false;
        if (ann.isEditableBy(currentName, rememberName)) {
            writable = true;
            if (!isAnnotationVisible(ann, currentName, rememberName, doc)) {
                writable = false;
            }
        }
        return writable;
    }

    /**
     * Returns null when the class cannot be loaded; the failure is logged, never thrown. A blank
     * class name from the host falls back to a fixed default.
     */
    public static final SecurityLibrary loadSecurityLibrary(String contractError, AnnotationHost host) {
        SecurityLibrary security = null;
        String libName = host.getSecurityClassName();
        if (AppUtil.isBlank(libName)) {
            libName = "com.filenet.wcm.apps.client.securityDlg.WcmSecurityInterface";
        }
        try {
            // The load attempt is logged only when trace level 12 is on.
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(contractError, "Loading " + libName + "...");
            }
            security = new SecurityLibrary(Class.forName(libName), contractError);
        } catch (Exception ex) {
            jiLogManager.logText(contractError, "Failed to load Filenet CE Security library: " + libName);
            jiLogManager.logTraceStackTrace(contractError, ex);
        }
        return security;
    }

    static int setInstanceCounter(int i) {
        instanceCounter = i;
        return i;
    }

    static int setIdCounter(int i2) {
        idCounter = i2;
        return i2;
    }

    /**
     * Font changes apply to text annotations: type 7, or type 9 with sub-type 7.
     */
    private final boolean canChangeFont(Annotation annotation) {
        return annotation.getType() == 7 || (annotation.getType() == 9 && annotation.getSubType() == 7);
    }

    /**
     * The annotation's line width scaled to the page, the same way scaleLength scales other
     * lengths.
     */
    private final int getLineWidth(Annotation annotation, PageImage pageImage) {
        return (int) scaleLength(annotation.getLineWidth(), annotation, pageImage);
    }

    /**
     * Adds to contentWidth and returns the new total.
     */
    static int addOffsetX(AnnotationEditor annotationEditor, int i2) {
        int i3 = annotationEditor.contentWidth + i2;
        annotationEditor.contentWidth = i3;
        return i3;
    }

    static int addOffsetY(AnnotationEditor annotationEditor, int i2) {
        int i3 = annotationEditor.contentHeight + i2;
        annotationEditor.contentHeight = i3;
        return i3;
    }

    /**
     * Returns the count before incrementing: with itemCount 3 it returns 3 and leaves 4.
     */
    static int nextDrawIndex(AnnotationEditor annotationEditor) {
        int i1 = annotationEditor.itemCount;
        annotationEditor.itemCount = i1 + 1;
        return i1;
    }

    static boolean isReadOnly(AnnotationEditor editor) {
        return editor.dirty4;
    }

    static ImageView2 getImageCache(AnnotationEditor editor) {
        return editor.annotationImage;
    }

    static void paintImage(AnnotationEditor editor, Graphics graphics, ImageView2 imageCache, ActivationListener eventTarget) {
        editor.drawAnnotations(graphics, imageCache, eventTarget);
    }

    static String getDocumentKey(AnnotationEditor editor) {
        return editor.documentKey;
    }

    static boolean isEnabled(AnnotationEditor editor) {
        return editor.autoSave;
    }

    static Image renderImage(AnnotationEditor editor, int x, int y, int width, int height, int style, ActivationListener eventTarget, Color bgColor, Observer observer, int options) {
        return editor.createImage(x, y, width, height, style, eventTarget, bgColor, observer, options);
    }

    static String getStatusText(AnnotationEditor editor) {
        return editor.prefix;
    }

    static String describeItem(AnnotationEditor editor, int index) {
        return editor.resourceString(index);
    }

    static Vector getItemList(AnnotationEditor editor) {
        return editor.extraItems;
    }

    static boolean isBusy(AnnotationEditor editor) {
        return editor.busy;
    }

    static int getHoverIndex(AnnotationEditor editor) {
        return editor.hoverIndex;
    }

    static boolean setSuppressEvents(AnnotationEditor editor, boolean flag) {
        editor.pendingLabel = flag;
        return flag;
    }

    static long setLastTimestamp(AnnotationEditor editor, long timestamp) {
        editor.lastRenderMillis = timestamp;
        return timestamp;
    }

    static void dispatchEvent(AnnotationEditor editor, ClickEvent event) {
        editor.postEvent(event);
    }

    static NamedThread setWorker(AnnotationEditor editor, NamedThread namedThread) {
        editor.labelThread = namedThread;
        return namedThread;
    }

    static boolean setLocked(AnnotationEditor editor, boolean flag) {
        editor.locked = flag;
        return flag;
    }

    static boolean isLocked(AnnotationEditor editor) {
        return editor.locked;
    }

    static int getImageRotation(AnnotationEditor editor) {
        return editor.imageRotation;
    }

    static String getCurrentUser(AnnotationEditor annotationEditor) {
        return annotationEditor.currentUser;
    }

    static boolean isOwnerCheck(AnnotationEditor editor) {
        return editor.ownerCheck;
    }

	private boolean mouseDown = false;

	private String errorText2 = null;

	/**
	 * These static accessors give the inner task and listener classes access to private state. The
	 * setters return the assigned value so they can be used inside expressions.
	 */
	static LongRectangle setCurrentPanel(AnnotationEditor obj,
			LongRectangle newValue) {
		obj.currentPanel = newValue;
		return newValue;
	}

	static boolean isPaintingAnnotation(AnnotationEditor obj) {
		return obj.paintingAnnotation;
	}

	static boolean isRendering(AnnotationEditor obj) {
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
			AnnotationList handler, URL url, String docName,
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
				AnnotationList ah = null;
				int errLvl = 0;
				// The loop repeats only when the user accepts the retry prompt.
				while (retry) {
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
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
							if (getHelpDialogs(AnnotationEditor.this).size() > 0) {
								while (getHelpDialogs(AnnotationEditor.this).size() > 0) {
									ah = (AnnotationList) getHelpDialogs(
											AnnotationEditor.this).elementAt(0);
									// The snapshot is taken before sending so a failed send can
									// roll the handler back. If copying throws, the send still
									// goes ahead, but with nothing to restore.
									AnnotationList saveCopy = null;
									try {
										if (ah != null) {
											saveCopy = ah
													.createCopy(backup);
										}
									} catch (Exception e) {
										if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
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
									getHelpDialogs(AnnotationEditor.this).remove(0);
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
													if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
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
													if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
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
								if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
									jiLogManager.logText(
											getDocumentKey(AnnotationEditor.this),
											"Annotations not sent (empty)");
								}
							}
						}
					} catch (Exception ex) {
						setHasErrors(AnnotationEditor.this, true);
						setErrorText(AnnotationEditor.this, ex.toString());
						if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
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
							if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)
									|| hasErrors(AnnotationEditor.this)) {
								if (hasErrors(AnnotationEditor.this)) {
									jiLogManager.logText(
											getDocumentKey(AnnotationEditor.this),
											"Send complete with errors ("
													+ (System.currentTimeMillis() - iStart)
													+ " milliseconds)");
									if (!AppUtil.isCancelRequested()) {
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
													if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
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
																.addElement(ah);
														setMessage(AnnotationEditor.this, null);
													}
												} else {
													if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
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
														DialogUtil.showMessage(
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
											if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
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
							if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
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
						if (!AppUtil.isCancelRequested()
								&& !shutdown
								&& !backup.isNavigable()
								&& !backup.isLoading()) {
							try {
								if (hasErrors(AnnotationEditor.this)) {
									// Change event 23 goes to backup only when this pass ended
									// with errors.
									backup.fireEvent(new Event(
											document,
											23,
											backup.getPageNumber()));
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (!retry) {
							// The delayed reset runs after a recovered failure, or whenever there
							// is no image cache. It is skipped during shutdown, while backup is
							// navigable or busy, or when isCancelRequested holds.
							if (!AppUtil.isCancelRequested()
									&& !shutdown
									&& !backup.isNavigable()
									&& !backup.isLoading()
									&& (errLvl != 0
											&& !hasErrors(AnnotationEditor.this) || getImageCache(AnnotationEditor.this) == null)) {
								if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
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
						events.onActivate(new Event(this, 16, ""));
					}
				} catch (Exception ex) {
				}
				try {
					events = null;
					document.setRenderingPaused(false);
				} finally {
					document = null;
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
						jiLogManager.logText(
								getDocumentKey(AnnotationEditor.this),
								"Send thread finishing");
					}
					setMessage(AnnotationEditor.this, null);
					setActiveDialog(AnnotationEditor.this, null);
				}
			}
		}
	}
    private Vector customItems = new Vector();

    /**
     * Waits until the annotation is ready and then repaints it in the view.
     */
    class DeferredRefresh implements Runnable {
        LongRectangle target;
        Component anchor;
        ActivationListener action;
        Annotation annotation = null;
        long startTime = 0;
        ImageView2 imageSource = null;

        public DeferredRefresh(LongRectangle anPos, Component anAnchor, ImageView2 aView2,
                ActivationListener anAction, Annotation anAnnotation) {
            anchor = anAnchor;
            imageSource = aView2;
            action = anAction;
            annotation = anAnnotation;
            target = anPos;
        }

        /**
         * Setzt den zugrundeliegenden Zeiger auf eine potentielle Annotation und die Position.
         * @param anAnnotation A potentially valid Annotation.
         * @param anPos New position.
         */
        public void setTarget(Annotation anAnnotation, LongRectangle anPos) {
            // The waiting loops read these fields on every check, so a new target applies to the
            // running task.
            annotation = anAnnotation;
            target = anPos;
        }

        /**
         * Waits until the annotation's pending refresh has settled, then paints it once. The
         * locked flag is cleared at the start of each pass, so another pass runs only if the flag
         * is set again while painting. Any exception ends the task silently.
         */
        public void run() {
            try {
                setLocked(AnnotationEditor.this, true);

                while (isLocked(AnnotationEditor.this)) {
                    setLocked(AnnotationEditor.this, false);

                    long time = 250;
                    boolean go = false;

                    // Selected annotations (while AppUtil.partialTextRepaint is set) and annotations whose
                    // source no longer matches are timed by their change time and also wait for
                    // undoDepth() to reach 0. All others are timed by their modify time.
                    if ((AppUtil.partialTextRepaint && annotation.isSelectedAt(getImageRotation(AnnotationEditor.this)))
                            || !annotation.matchesSource(getCurrentUser(AnnotationEditor.this), isOwnerCheck(AnnotationEditor.this))) {
                        if ((annotation.getChangeTime() > 0) && annotation.isRefreshPending()) {
                            // The loop also ends without painting when the refresh flag is cleared
                            // or the change time drops to 0 or below elsewhere; go then stays
                            // false.
                            while ((annotation.getChangeTime() > 0) && annotation.isRefreshPending()) {
                                // Paints only once at least 250 ms have passed since the last
                                // change, and only while undoDepth() is 0. For example, a change
                                // at t=1000 is painted no earlier than t=1250.
                                if ((System.currentTimeMillis() - annotation.getChangeTime()) >= time) {
                                    if (imageSource.undoDepth() == 0) {
                                        go = true;

                                        break;
                                    }

                                    StartupUtil.pause(100, 4000, getDocumentKey(AnnotationEditor.this));
                                } else
                                    StartupUtil.pause(100, 4000, getDocumentKey(AnnotationEditor.this));
                            }
                        } else if ((annotation.getChangeTime() <= 0) && annotation.isRefreshPending()) {
                            while (annotation.isRefreshPending()) {
                                if (imageSource.undoDepth() == 0) {
                                    go = true;

                                    break;
                                }

                                StartupUtil.pause(100, 4000, getDocumentKey(AnnotationEditor.this));
                            }
                        }
                    } else {
                        // Here the 250 ms quiet period alone is enough; the undo depth is not
                        // checked while a modify time is set.
                        if ((annotation.getModifyTime() > 0) && annotation.isRefreshPending()) {
                            while ((annotation.getModifyTime() > 0) && annotation.isRefreshPending()) {
                                if ((System.currentTimeMillis() - annotation.getModifyTime()) >= time) {
                                    go = true;

                                    break;
                                } else
                                    StartupUtil.pause(100, 4000, getDocumentKey(AnnotationEditor.this));
                            }
                        } else if ((annotation.getModifyTime() <= 0) && annotation.isRefreshPending()) {
                            // Without a timestamp there is no quiet period; the only condition is
                            // undoDepth() reaching 0.
                            while (annotation.isRefreshPending()) {
                                if (imageSource.undoDepth() == 0) {
                                    go = true;

                                    break;
                                }

                                StartupUtil.pause(100, 4000, getDocumentKey(AnnotationEditor.this));
                            }
                        }
                    }

                    if (go) {
                        // Local copies keep the annotation and view for the painting Runnable,
                        // because the finally block nulls the fields.
                        Annotation annotation0 = annotation;
                        ImageView2 aView = imageSource;

                        // Zeichnet die Annotation.
                        Runnable graphicsRunnable = null;

                        if ((annotation0 != null) && (aView != null)) {
                            // The flag and times are reset before painting, so a later pass does
                            // not paint the same change twice.
                            if (annotation0.isRefreshPending()) {
                                setCurrentPanel(AnnotationEditor.this, target);
                                annotation0.clearRefreshPending();
                                annotation0.resetTimes();

                                // Painting is held back while an annotation or the annotations are being
                                // painted.
                                while (isPaintingAnnotation(AnnotationEditor.this) || isRendering(AnnotationEditor.this)) {
                                    StartupUtil.pause(100, 4001, getDocumentKey(AnnotationEditor.this));
                                }

                                graphicsRunnable = new Runnable() {

                                        public void run() {
                                            paintImage(AnnotationEditor.this,
                                                aView.getGraphicsContext(), aView, action);
                                        }
                                    };
                            }

                            if (graphicsRunnable != null)
                                Config.runTask(graphicsRunnable,
                                    true, getDocumentKey(AnnotationEditor.this));
                        }
                    }
                }
            } catch (Exception ex) {
            } finally {
                // Clearing pendingTask lets a new DeferredRefresh be scheduled. The other fields
                // are dropped so the finished task holds no references.
                pendingTask = null;
                annotation = null;
                target = null;
                anchor = null;
                imageSource = null;
                action = null;
            }
        }
    }

    /** Builds the custom annotation buttons and updates their states. */
    public class AnnotationListModel extends PanelBuilder {
        public AnnotationListModel(int mode) {
            super(mode);
        }

        public boolean addButtons(DocumentPanel panel, int visible, int index, GraphicHandle mirror) {
            boolean aBool = false;
            // The index must address a CheckButton in the item list, or the cast fails. Entries
            // are appended by fillEntry in call order.
            CheckButton me = (CheckButton) AnnotationEditor.getItemList(AnnotationEditor.this).get(index);

            // Returns true only when the state bits differ from the last call for this button. A
            // state of 7 enables, shows and hovers the button; 5 enables and shows it without
            // hover. With bit 1 clear, only enabled is changed, and visibility and hover keep
            // their previous values.
            if (me.state != visible) {
                me.state = visible;
                aBool = true;
            }

            // Bit 1: enabled, bit 4: visible, bit 2: hovered.
            if ((visible & 1) == 1) {
                me.setEnabled(true);

                if ((visible & 4) == 4) {
                    me.setVisible(true);
                } else
                    me.setVisible(false);

                if ((visible & 2) == 2)
                    me.setHovered(true);
                else
                    me.setHovered(false);
            } else
                me.setEnabled(false);

            return aBool;
        }

        public void setHeaderSizes(String[][] sizes) {
        }

        public void fillEntry(Vector labels, Vector values,
            String[][] sizes, int index, int id, String tooltip, String typeName,
            String emptyTypeName, String status) {
            // typeName and emptyTypeName become the enabled and disabled icon names. The id
            // becomes the label lookup index, and the literal 1 becomes the normal icon index.
            // Labels, values, sizes and status are not used.
            CheckButton aButton = new CheckButton("customannot" + id, 15, 15,
                    id, 1, tooltip, typeName,
                    emptyTypeName);
            AnnotationEditor.getItemList(AnnotationEditor.this).add(aButton);
        }
    }

    /**
     * Toolbar button for a custom annotation with icons from the repository.
     */
    class CheckButton extends AnnotationButton {
        String enabledIconName;
        Image enabledIcon = null;
        String disabledIconName;
        Image disabledIcon = null;
        Component component;
        int state = 0;

        public CheckButton(String name, int x, int y, int index, int mode,
            String tooltip) {
            super(name, x, y, index, mode, tooltip);
        }

        public CheckButton(String name, int x, int y, int index, int mode,
            String tooltip, String enabledIcon, String disabledIcon) {
            this(name, x, y, index, mode, tooltip);
            enabledIconName = enabledIcon;
            disabledIconName = disabledIcon;
        }

        public Component getComponent() {
            return component;
        }

        public void setComponent(Component aComp) {
            component = aComp;
        }

        public Image buildIcon(ActivationListener rcl, Color aColor) {
            if (enabledIcon == null) {
                try {
                    // The icon is loaded on first request and the color is ignored. A failed load
                    // is logged and leaves the icon null, so the next call tries again.
                    enabledIcon = jiRepository.getImage(getComponent(),
                            enabledIconName, null, null, getDocumentKey(AnnotationEditor.this));
                } catch (Exception ex) {
                    jiLogManager.logAnnotText(getDocumentKey(AnnotationEditor.this),
                        "Trying to retrieve the custom-context-annotation-toolbar-button enabled image " +
                        enabledIconName + " but exception caugth.");
                    jiLogManager.handleException(getDocumentKey(AnnotationEditor.this),
                        ex);
                }
            }

            return enabledIcon;
        }

        public Image getDisabledIconFor(ActivationListener rcl) {
            if (disabledIcon == null) {
                try {
                    disabledIcon = jiRepository.getImage(getComponent(),
                            disabledIconName, null, null, getDocumentKey(AnnotationEditor.this));
                } catch (Exception ex) {
                    jiLogManager.logAnnotText(getDocumentKey(AnnotationEditor.this),
                        "Trying to retrieve the custom-context-annotation-toolbar-button disabled image " +
                        disabledIconName + " but exception caugth.");
                    jiLogManager.handleException(getDocumentKey(AnnotationEditor.this),
                        ex);
                }
            }

            return disabledIcon;
        }

        public String getDisplayName() {
            // Returns the tooltip alone, without the status text the base class appends.
            return getTooltip();
        }
    }

    /**
     * A toolbar button for an annotation type.
     */
    class AnnotationButton implements Observer {
        int x;
        int y;
        String name;
        String tooltip = null;
        LongRectangle bounds = new LongRectangle(0L, 0L, 0L, 0L);
        int flags = 0;
        String cachedLabel = null;
        int lookupIndex = -1;
        Image imageNormal = null;
        Image imageSelected = null;
        Image imageDisabled = null;
        int iconNormalIndex = 0;
        int iconSelectedIndex = 0;
        int iconWidth = 11;
        int iconHeight = 11;
        boolean visible = true;
        boolean enabled = true;
        boolean hovered = false;
        int mode = 0;

        public AnnotationButton(String name, int x, int y, int lookupIndex, int open, String tooltip) {
            this(name, x, y, lookupIndex, open, -1, tooltip);
        }

        public AnnotationButton(String name, int x, int y, int lookupIndex, int open, int close, String tooltip) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.lookupIndex = lookupIndex;
            iconNormalIndex = open;
            iconSelectedIndex = close;
            this.tooltip = tooltip;
            // Every construction has layout side effects. The editor's button width and height are
            // set from x and y, and its offsets grow by x+1 and y+1, for example 16 each for a 15x15
            // button. The draw index also advances.
            AnnotationEditor.setInstanceCounter(Math.max(x, this.x));
            AnnotationEditor.setIdCounter(Math.max(y, this.y));
            addOffsetX(AnnotationEditor.this, x + 1);
            addOffsetY(AnnotationEditor.this, y + 1);
            nextDrawIndex(AnnotationEditor.this);
        }

        public void setImage(int stateType, Image aImage) {
            // A null image is ignored and the current one is kept. State 0 is normal, 1 disabled
            // and 2 selected. Other values store nothing but still reach the repaint check.
            if (aImage == null)
                return;

            switch (stateType) {
            case 0:
                imageNormal = aImage;

                break;
            case 1:
                imageDisabled = aImage;

                break;
            case 2:
                imageSelected = aImage;

                break;
            }

            try {
                // Repaints only when the editor is read-only and a current annotation exists.
                if (!isReadOnly(AnnotationEditor.this) || (getImageCache(AnnotationEditor.this).getCurrentAnnotation() == null)) {
                    return;
                }

                final ImageView2 iv2 = getImageCache(AnnotationEditor.this);

                Runnable paintTask = null;

                if (iv2 != null) {
                    paintTask = new Runnable() {
                            public void run() {
                                paintImage(AnnotationEditor.this, iv2.getGraphicsContext(), iv2, null);
                            }
                        };
                }

                if (paintTask != null) {
                    Config.runTask(paintTask, true, getDocumentKey(AnnotationEditor.this));
                }
            } catch (Exception ex) {
            }
        }

        public String getTooltip() {
            return tooltip;
        }

        public void setVisible(boolean isVisible) {
            this.visible = isVisible;
        }

        public boolean isActive() {
            // Names ending in "2" do not depend on the editor's state.
            if (!getName().endsWith("2")) {
                return visible && AnnotationEditor.isEnabled(AnnotationEditor.this);
            } else {
                return visible;
            }
        }

        public void setEnabled(boolean isEnabled) {
            this.enabled = isEnabled;
        }

        public void setHovered(boolean isHovered) {
            this.hovered = isHovered;
        }

        public boolean isHovered() {
            return hovered;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Image getIcon(ActivationListener rcl) {
            return getIconFor(rcl, null);
        }

        public Image getIconFor(ActivationListener rcl, Color aColor) {
            if (isActive()) {
                return buildIcon(rcl, aColor);
            } else
                return getDisabledIconFor(rcl);
        }

        public final void setMode(int aMode) {
            mode = aMode;
        }

        public final int getMode() {
            return mode;
        }

        public Image buildIcon(ActivationListener rcl, Color aColor) {
            try {
                // With a non-zero mode, both images come from iconSelectedIndex; otherwise they
                // come from iconNormalIndex. A non-null color picks the selected image and null
                // picks the normal one. The first image created is cached, so a later call with a
                // different color returns the cached image unchanged.
                if (mode != 0) {
                    if (aColor != null) {
                        if (imageSelected == null) {
                            Image aImage = AnnotationEditor.this.createImage(
                                    iconSelectedIndex, 0,
                                    iconWidth, iconHeight,
                                    4, rcl, aColor, this,
                                    2);
                            if (aImage != null)
                                imageSelected = aImage;
                        }

                        return imageSelected;
                    }

                    if (imageNormal == null) {
                        Image aImage = AnnotationEditor.this.createImage(
                                iconSelectedIndex, 0,
                                iconWidth, iconHeight,
                                4, rcl, null, this,
                                0);
                        if (aImage != null)
                            imageNormal = aImage;
                    }

                    return imageNormal;
                }

                if (aColor != null) {
                    if (imageSelected == null) {
                        Image aImage = AnnotationEditor.this.createImage(
                                iconNormalIndex, 0,
                                iconWidth, iconHeight,
                                4, rcl, aColor, this,
                                2);
                        if (aImage != null)
                            imageSelected = aImage;
                    }

                    return imageSelected;
                }

                if (imageNormal == null) {
                    Image aImage = AnnotationEditor.this.createImage(
                            iconNormalIndex, 0, iconWidth,
                            iconHeight, 4, rcl,
                            null, this, 0);
                    if (aImage != null)
                        imageNormal = aImage;
                }
            } catch (Exception ex) {
                // On failure the normal image is returned, possibly null, even when a selected
                // image was asked for.
                jiLogManager.handleException(getDocumentKey(AnnotationEditor.this), ex);
            }

            return imageNormal;
        }

        public Image getDisabledIconFor(ActivationListener rcl) {
            try {
                // The disabled image is built once from the normal icon index and then cached. A
                // null result is retried on the next call.
                if (imageDisabled == null) {
                    Image aImage = AnnotationEditor.this.createImage(
                            iconNormalIndex, 1,
                            iconWidth, iconHeight,
                            4, rcl, null, this,
                            1);
                    if (aImage != null)
                        imageDisabled = aImage;
                }
            } catch (Exception ex) {
                jiLogManager.handleException(getDocumentKey(AnnotationEditor.this),
                    ex);
            }

            return imageDisabled;
        }

        public String getName() {
            return name;
        }

        public DimensionRef getSize() {
            return new DimensionRef(x, y);
        }

        public void setBounds(LongRectangle bounds) {
            // Copies the values, so later changes to the caller's rectangle don't move the button.
            // getBounds returns the internal instance, so changes made through it do.
            this.bounds.x = bounds.x;
            this.bounds.y = bounds.y;
            this.bounds.width = bounds.width;
            this.bounds.height = bounds.height;
        }

        public LongRectangle getBounds() {
            return this.bounds;
        }

        public void setIndex(int index) {
            flags = index;
        }

        public int getIndex() {
            return flags;
        }

        public String getDisplayName() {
            // When no label resolves, string concatenation puts the text "null" before the status
            // text.
            return resolveName() + getStatusText(AnnotationEditor.this);
        }

        private String resolveName() {
            // A found label is cached. A null from describeItem is not, so that lookup repeats. A
            // negative lookup index never has a label.
            if (cachedLabel != null)
                return cachedLabel;

            if (lookupIndex >= 0) {
                cachedLabel = resourceString(lookupIndex);

                return cachedLabel;
            }

            return null;
        }
    }

    /**
     *  Receives the text entered for an annotation.
     */
    class TextEntryListener implements InputListener {
        long id = -1;
        boolean keepAlive = true;
        String label = null;
        boolean closeOnExit = false;
        ColorListener element = null;
        InputDialog focusTarget = null;

        public TextEntryListener(ColorListener anElement, long anId,
            boolean keep, String aLabel, boolean doClose) {
            element = anElement;
            id = anId;
            keepAlive = keep;
            label = aLabel;
            closeOnExit = doClose;
        }

        public void setFocusTarget(InputDialog used) {
            focusTarget = used;
        }

        public final void restoreFocus() {
            if (focusTarget != null) {
                focusTarget.requestFocus();
            }
        }

        public final ColorListener getElement() {
            return element;
        }

        public final long getId() {
            return id;
        }

        public final void release() {
            try {
                // Only the first entry equal to this listener is removed from the status list, and
                // only the first equal to its element from the dialog list. Each removal has its
                // own try, so a failure in one does not skip the other.
                if (getStatus(AnnotationEditor.this) != null) {
                    for (int i2 = 0; i2 < getStatus(AnnotationEditor.this).size(); i2++) {
                        TextEntryListener test = (TextEntryListener) getStatus(AnnotationEditor.this).elementAt(i2);

                        if (test.equals(this)) {
                            getStatus(AnnotationEditor.this).remove(i2);

                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            try {
                if (getDialogs(AnnotationEditor.this) != null) {
                    for (int i2 = 0; i2 < getDialogs(AnnotationEditor.this).size(); i2++) {
                        ColorListener test = (ColorListener) getDialogs(AnnotationEditor.this).elementAt(i2);

                        if (test.equals(element)) {
                            getDialogs(AnnotationEditor.this).remove(i2);

                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            element = null;
            focusTarget = null;
        }

        /**
         * Called when the text input was confirmed or cancelled.
         * @param src The input dialog.
         * @param dialogOutput Resulting text string.
         * @param isOK The input was confirmed.
         */
        public void commitText(InputDialog src, String dialogOutput,
            boolean isOK) {
            boolean reopen = false;
            Annotation anno = null;

            try {
                boolean realSave = false;
                boolean doAppRefresh = true;
                // The annotation is looked up by the id as a string. When none is found, nothing
                // is saved or reopened, but the listener is still released.
                anno = (Annotation) getImageCache(AnnotationEditor.this).getAnnotations().find("" + id);

                if (anno != null) {
                    // A confirmed entry while not finished only restores a previously recorded
                    // error text. The dialog output itself is saved only in the other branch.
                    if (isOK && !isFinished(AnnotationEditor.this)) {
                        if (isOK && (getErrorText(AnnotationEditor.this) != null)) {
                            anno.restoreText(getDocument(AnnotationEditor.this), getErrorText(AnnotationEditor.this));
                            setErrorText(AnnotationEditor.this, null);
                        }
                    } else {
                        // Text longer than the configured maximum: show a message and open the input again.
                        if ((DocumentFlags.getIntOption(getDocumentKey(AnnotationEditor.this),
                                DocumentFlags.ANNOT_TEXT_MAX_LENGTH) > 0)
                                && (dialogOutput.length() > DocumentFlags.getIntOption(getDocumentKey(AnnotationEditor.this),
                                        DocumentFlags.ANNOT_TEXT_MAX_LENGTH))) {
                            // A limit of 0 or below disables the check. With a limit of 200, a
                            // 250-character text shows message 1090 with "<#>" replaced by 200,
                            // skips the refresh and reopens the input. updateText still runs for
                            // the over-long text.
                            String msg = AppUtil.replaceAll(resourceString(1090),
                                    "<#>", "" + DocumentFlags.getIntOption(getDocumentKey(AnnotationEditor.this),
                                            DocumentFlags.ANNOT_TEXT_MAX_LENGTH));
                            DialogUtil.showMessage(AppResources.getTitle(getDocumentKey(AnnotationEditor.this)),
                                msg, getImageCache(AnnotationEditor.this), getDocumentKey(AnnotationEditor.this));
                            doAppRefresh = false;
                            setErrorCode(AnnotationEditor.this, src.getValue());

                            if (getErrorText(AnnotationEditor.this) == null) {
                                // Only the first label is kept as error text until a refresh
                                // clears it.
                                setErrorText(AnnotationEditor.this, label);
                            }
                        }

                        realSave = updateText(anno, dialogOutput, label,
                                closeOnExit);
                    }

                    if (doAppRefresh) {
                        setErrorText(AnnotationEditor.this, null);
                        getImageCache(AnnotationEditor.this).selectAnnotation(anno, realSave, keepAlive);
                    } else {
                        reopen = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                //Freischalten der Eintragsfelder.
                release();
            }

            // Reopening happens after release, so release does not remove the new input.
            if (reopen) {
                getImageCache(AnnotationEditor.this).runAnnotationAction(anno, keepAlive, closeOnExit);
            }

            anno = null;
        }

        public void onFocusGained(InputDialog source, FocusEvent e) {
            closed = true;
        }

        public void onFocusLost(InputDialog source, FocusEvent e) {
            closed = false;
        }
    }

	// ---- members the pieces call and none of them holds

	/** Stops the click task waiting to fire, if any. */
	private final void cancelPending() {
		Thread pending = worker;
		worker = null;
		if (pending != null) {
			pending.interrupt();
		}
	}

	/** Ends the text placed by the last click, so the next click starts a new one. */
	private final void clearEdit() {
		enabled = true;
		currentIndex = -1;
	}

	/** Drops what the editor holds for its document: pending tasks and the document itself. */
	private final void release() {
		cancelPending();
		pendingTask = null;
		tooltipThread = null;
		document = null;
	}

	/** The colour an annotation's arrow heads are drawn in. */
	private final Color annotationColor(Annotation annotation, boolean selected, DocumentPanel document) {
		Color color = baseColorFor(annotation, selected, document, 0, false);
		return color == null ? Color.black : color;
	}

	/** A new annotation large enough to keep: it is marked changed and the view repainted. */
	private final void commitAnnotation(Annotation annotation) {
		annotation.setChanged(true);
		annotation.setComplete(true);
		requestRepaint();
	}

	/** The width of an arrow's shaft, in page pixels. */
	private final int computeArrowSize(Annotation annotation, PageImage pageImage) {
		return Math.max(getLineWidth(annotation, pageImage), 1);
	}

	/** The scale an annotation is shown at on the view: the view's own scale factor for it. */
	private final double computeScaledBounds(Annotation annotation, PageImage pageImage, ImageView2 view,
			DocumentPanel document) {
		return getScaleFactor(annotation, pageImage, document);
	}

	/** A redaction stays visible whatever is selected, and is drawn in the neutral fill. */
	private final boolean isAnnoAlwaysVisible(Annotation annotation, GraphicsContext context) {
		return annotation.isRedact() && !annotation.isSelected();
	}

	/** Tells the listener that a toggle of the annotation's tools changed. */
	private final void notifyChanged(DocumentPanel document, ActivationListener listener, Annotation annotation) {
		if (listener != null) {
			listener.onActivate(new Event(this, 23, annotation.getKey(document)));
		}
	}

	/** Tells the listener that the annotation was fitted to a new view size. */
	private final void notifyResized(DocumentPanel document, ActivationListener listener, Annotation annotation,
			PageImage pageImage, DocumentPanel panel) {
		annotation.setChanged(true);
		if (listener != null) {
			listener.onActivate(new Event(this, 22, annotation.getKey(document)));
		}
	}

	/** Shows a changed annotation again. */
	private final void refreshAnnotation(Annotation annotation) {
		if (annotation != null) {
			annotation.setChanged(true);
			requestRepaint();
		}
	}

	/** Takes the dialog's changes to the annotation into the view. */
	private final void applyAnnotation(Annotation annotation, DocumentPanel document) {
		annotation.setChanged(true);
		removeAnnotation(annotation);
	}

	/** No toolbar button is hovered any more. */
	private final void resetHover() {
		hoveringButton = false;
		tooltipShown = false;
	}

	/** Maps the annotation's outline onto the graphics, kept as its display shape. */
	private final void mapPointToGraphics(Annotation annotation, Graphics graphics) {
		annotation.setDisplayInfo(transformPoints(annotation.getShape(), graphics));
	}

	/** Draws the outline of the selected annotation, gray, and answers its bounds. */
	private final LongRectangle paintOutline(GraphicsContext gc, Annotation annotation, PolygonExt outline,
			Component view, DocumentSettings settings, int area, int style, boolean inSelection,
			ActivationListener listener, boolean paintAll, boolean pendingUndo) {
		gc.setColor(Color.gray);
		gc.drawPolygon(outline);
		return new LongRectangle(outline.getBounds());
	}
}

package app.annotate;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import app.awt.DimensionRef;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.document.PanelBuilder;
import app.graphic.ColorListener;
import app.graphic.DialogUtil;
import app.graphic.GraphicHandle;
import app.graphic.InputDialog;
import app.graphic.InputListener;
import app.image.ImageView2;
import ji.res.AppResources;
import ji.res.icons.Observer;
import ji.res.jiRepository;
import app.util.AppUtil;
import app.util.Config;
import ji.v1event.ActivationListener;
import ji.v1event.ClickEvent;
import ji.v1event.Event;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

/**
 * This class renders an annotation dialog onto the image view. The user can type text info into it.
 */
public class AnnotationEditor {
    private static Object lock = new Object();

    private String text = null;

    private double zoomFactor;

    private int rotation2;

    private LongRectangle dialogFrame;

    private LongRectangle bottomPanel;

    private boolean paused = false;

    private boolean editMode = false;

    static int instanceCount = 0;

    private DimensionRef activeItem = null;

    private DocumentPanel document = null;

    private int buttonSize = 40;

    private int anchorX = 0;

    private int anchorX2 = 0;

    private boolean enabled = true;

    private boolean active2 = false;

    private Button actionButton = null;

    private static String encoding = null;

    private boolean locked = false;
    private String documentKey = null;
    private String errorText = null;

    private ItemList drawer = null;
    private boolean dirty4 = false;

    /** True while a text entry field has the focus. */
    boolean closed = false;
    private LongPoint anchorPoint;
    private Vector customItems = new Vector();
    /**
     * DeferredRefresh resets this to null when its run ends.
     */
    DeferredRefresh pendingTask = null;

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

                    // Selected annotations (while AppUtil.flagEs is set) and annotations whose
                    // source no longer matches are timed by their change time and also wait for
                    // undoDepth() to reach 0. All others are timed by their modify time.
                    if ((AppUtil.flagEs && annotation.isSelectedAt(selectedAnnotationIndex(AnnotationEditor.this)))
                            || !annotation.matchesSource(getSourceName(AnnotationEditor.this), isDirty(AnnotationEditor.this))) {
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

                                // Painting is held back while the editor is stopped or a send is
                                // requested.
                                while (isStopped(AnnotationEditor.this) || isSendRequested(AnnotationEditor.this)) {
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
                                Config.invoke(graphicsRunnable,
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

    /** <P>Fires a click event for the last selection after a delay.</P> */
    class ActionFireTask implements Runnable {
        int annotType = 0;
        int delay = 0;
        boolean repeat = true;

        /**
         * @param anAnnotationType Annotationstyp.
         * @param aDelay Wert, der an das Ereignis weitergegeben wird.
         */
        public ActionFireTask(int anAnnotationType, int aDelay, boolean doRepeat) {
            annotType = anAnnotationType;
            delay = aDelay;
            repeat = doRepeat;
        }

        public final void run() {
            try {
                StartupUtil.pause(Config.actionDelay,
                    37, getDocumentKey(AnnotationEditor.this));

                // The click is fired only while the editor is busy and a selection exists. Events
                // are suppressed and the timestamp is set before the dispatch.
                if (isBusy(AnnotationEditor.this) && (getLastSelection(AnnotationEditor.this) >= 0)) {
                    setSuppressEvents(AnnotationEditor.this, true);
                    setLastTimestamp(AnnotationEditor.this, System.currentTimeMillis());
                    AnnotationEditor.this.dispatchEvent(new ClickEvent(getImageCache(AnnotationEditor.this),
                            1, annotType, delay,
                            getImageCache(AnnotationEditor.this).getAnnotationText(), repeat,
                            getDocumentKey(AnnotationEditor.this)));
                }
            } catch (Exception ex) {
            } finally {
                // The error text is cleared even when no event was fired or the dispatch threw.
                setErrorText(AnnotationEditor.this, null);
            }
        }
    }

    /** <P>Fires a new refresh in the current panel.</P> */
    class RefreshTask2 implements Runnable {
        public RefreshTask2() {
        }

        public void run() {
            try{
                getImageCache(AnnotationEditor.this).updateView(false, false);
            }catch(Exception e){}
        }
    }

    /** <P>Runs the action of the current annotation again.</P> */
    class RefreshTask implements Runnable {
        public RefreshTask() {
        }

        public void run() {
            try{
                getImageCache(AnnotationEditor.this).runAnnotationAction(
                    getImageCache(AnnotationEditor.this).getCurrentAnnotation(),
                    false, AppUtil.flagEt);
            }catch(Exception e){}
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

    /** Closes the dialog when its window is closed. */
    class WindowCloser extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            closeDialog();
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
            // Every construction has layout side effects. The editor's pending counts are set from
            // x and y, and its offsets grow by x+1 and y+1, for example 16 each for a 15x15
            // button. The draw index also advances.
            AnnotationEditor.setPendingOpenCount(Math.max(x, this.x));
            AnnotationEditor.setPendingCloseCount(Math.max(y, this.y));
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
                    Config.invoke(paintTask, true, getDocumentKey(AnnotationEditor.this));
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
                return visible && areButtonsEnabled(AnnotationEditor.this);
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
                            Image aImage = AnnotationEditor.this.createButtonImage(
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
                        Image aImage = AnnotationEditor.this.createButtonImage(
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
                        Image aImage = AnnotationEditor.this.createButtonImage(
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
                    Image aImage = AnnotationEditor.this.createButtonImage(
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
                    Image aImage = AnnotationEditor.this.createButtonImage(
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
            // getBounds2 returns the internal instance, so changes made through it do.
            this.bounds.x = bounds.x;
            this.bounds.y = bounds.y;
            this.bounds.width = bounds.width;
            this.bounds.height = bounds.height;
        }

        public LongRectangle getBounds2() {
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
                cachedLabel = describeItem(lookupIndex);

                return cachedLabel;
            }

            return null;
        }
    }

    // Registriert das Drücken der Maus auf den Dialogbuttons.
    class MouseHandler extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            try {
                // Only the previous and next buttons are recorded as focused on a press.
                // Mouse-down is set even if this check throws.
                if (e.getSource().equals(getPrevButton(AnnotationEditor.this))
                        || e.getSource().equals(getNextButton(AnnotationEditor.this))) {
                    setFocusedComponent(AnnotationEditor.this, (Component) e.getSource());
                }
            } catch (Exception ex) {
            }

            setMouseDown(AnnotationEditor.this, true);
        }

        public void mouseReleased(MouseEvent e) {
            setMouseDown(AnnotationEditor.this, false);
        }
    }

    //KeyListener, um Events im Dialog zu registrieren.
    class KeyHandler extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            try {
                // Escape always closes. Enter commits only when pressed on the action button and
                // closes from any other component. It does nothing while there is no action
                // button.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    closeDialog();
                } else if ((e.getKeyCode() == KeyEvent.VK_ENTER) &&
                        (getActionButton(AnnotationEditor.this) != null)) {
                    if (e.getSource().equals(getActionButton(AnnotationEditor.this))) {
                        commitAction(AnnotationEditor.this);
                    } else {
                        closeDialog();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    //Registriert welcher Button im Fokus ist.
    class FocusHandler extends FocusAdapter {
        public void focusGained(FocusEvent e) {
            try {
                setFocusedComponent(AnnotationEditor.this, (Component) e.getSource());
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sends the annotation events to a listener after a delay.
     */
    class DelayedEventTask implements Runnable {
        ActivationListener eventTarget = null;
        int delayMs = 2000;

        public DelayedEventTask(ActivationListener dst, int delay){
            eventTarget = dst;
            delayMs=delay;
        }

        public final void run() {
            try {
                StartupUtil.pause(delayMs,
                    41, getDocumentKey(AnnotationEditor.this));
                // Event 10 is sent before event 16. If either throws, the rest, including
                // Config.clear, is skipped. The target is released afterwards, so this task cannot
                // fire it again.
                eventTarget.onActivate(new Event(this, 10, ""));
                eventTarget.onActivate(new Event(this, 16, ""));
                Config.clear(null);
            } catch (Exception ex) {
            } finally {
                eventTarget = null;
            }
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
                            getStatus(AnnotationEditor.this).removeAt(i2);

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
                            getDialogs(AnnotationEditor.this).removeAt(i2);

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
                        if ((DocumentFlags.getInt(getDocumentKey(AnnotationEditor.this),
                                DocumentFlags.ANNOT_TEXT_MAX_LENGTH) > 0)
                                && (dialogOutput.length() > DocumentFlags.getInt(getDocumentKey(AnnotationEditor.this),
                                        DocumentFlags.ANNOT_TEXT_MAX_LENGTH))) {
                            // A limit of 0 or below disables the check. With a limit of 200, a
                            // 250-character text shows message 1090 with "<#>" replaced by 200,
                            // skips the refresh and reopens the input. updateText still runs for
                            // the over-long text.
                            String msg = AppUtil.replace(describeItem(1090),
                                    "<#>", "" + DocumentFlags.getInt(getDocumentKey(AnnotationEditor.this),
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

    /**
     *  Handles the buttons of the dialog.
     */
    class ButtonListener implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent event) {
            try {
                if (event.getSource().equals(getActionButton(AnnotationEditor.this))) {
                    commitAction(AnnotationEditor.this);
                } else if (event.getSource().equals(getCancelButton(AnnotationEditor.this))) {
                    closeDialog();
                } else if (event.getSource().equals(getPrevButton(AnnotationEditor.this))) {
                    if (isUseSelection(AnnotationEditor.this)) {
                        // With selection in use, the document's save state becomes the text input.
                        // The pending text is applied to the annotation before the annotation is
                        // applied to the document.
                        setTextInput(AnnotationEditor.this, getDocument(AnnotationEditor.this).encodeStateForSave());
                    } else {
                        setTextInput(AnnotationEditor.this, null);
                    }

                    getAnnotation(AnnotationEditor.this).applyText(getPendingText(AnnotationEditor.this),
                        getDocument(AnnotationEditor.this));

                    applyAnnotation(AnnotationEditor.this, getAnnotation(AnnotationEditor.this),
                        getDocument(AnnotationEditor.this));
                } else if (event.getSource().equals(getNextButton(AnnotationEditor.this))) {
                    // States are opened before the action is dismissed.
                    getDocument(AnnotationEditor.this).openStates(getAnnotation(AnnotationEditor.this).getStates());
                    dismissAction(AnnotationEditor.this);
                }
            } catch (Exception ex) {
            }
        }
    }
}

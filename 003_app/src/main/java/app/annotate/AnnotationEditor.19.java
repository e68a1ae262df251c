package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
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
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import app.awt.AwtUtil;
import app.awt.ElementIterator;
import app.awt.ItemList;
import app.awt.LongRectangle;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.ImageView2;
import ji.secure.Permission;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.StringQueue;
import ji.v1base.BasePanel;
import ji.v1base.MaskedTextField;
import ji.v1base.ShutdownDialog;

// Modal dialog for editing an annotation's title, name and link.
public class AnnotationEditor {
    private boolean dirty2 = false;
    private String text = null;
    private LongRectangle dialogFrame;
    private LongRectangle bottomPanel;
    static int instanceCount = 0;
    private static int handleSize2 = 10;
    private int currentIndex = -1;
    private ImageView2 annotationImage = null;
    private DocumentPanel document = null;
    private int anchorX2 = 0;
    private int anchorY = 0;
    private static boolean cursorVisible = true;
    private int handleRadius = 0;
    private ShutdownDialog dialog = null;
    private BasePanel contentPanel = null;
    private MaskedTextField dialogModel = null;
    private MaskedTextField linkField = null;
    private KeyAdapter keyListener = null;
    private FocusAdapter focusListener = null;
    private ActionListener actionListener = null;
    private MouseListener mouseListener = null;
    private WindowAdapter windowListener = null;
    private ItemChangeHandler itemListener = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private Checkbox boldBox = null; // page
    private Checkbox italicBox = null;
    private Checkbox optionCheckbox3 = null;
    private Checkbox choiceCheck = null;
    private Checkbox hyperlinkBox = null;
    private CheckboxGroup alignGroup = null;
    private Button applyButton = null;
    private Button actionButton = null;
    private BasePanel mainPanel = null;
    private Annotation annotation = null;
    private Label titleLabel = null;
    private Label label2 = null;
    private Label colorLabel = null;
    private Label fontLabel = null;
    private Choice annotationChoice = null;
    private Choice choiceBox2 = null;
    private MaskedTextField dataModel = null;
    private boolean hasPrevious = true;
    private String fontName = null;
    private String fontStyle = null;
    /**
     * -1 until refreshChoices has shown a link type. It then holds that type so lists are not
     * rebuilt.
     */
    private int editIndex = -1;
    private int rowNumber = -1;
    private String newTitle = null;
    private String newLink = null;
    /**
     * Parallel to annotationChoice: item i displays listEntries[i].
     */
    private LinkTarget[] listEntries = null;
    private int dragRight = 0;
    private int dragTop = 0;
    private int listChoiceWidth = 0;
    private int dragBottom = 0;
    private String documentKey = null;

    class WindowCloser extends WindowAdapter {
        private final AnnotationEditor owner;

        WindowCloser() {
            this.owner = AnnotationEditor.this;
        }

        public void windowClosing(WindowEvent e) {
            this.owner.closeDialog();
        }
    }

    /**
     * Routes action events from the confirm, cancel, previous and next buttons. Text fields also
     * post here and match none of them. Exceptions are discarded without a message.
     */
    class ButtonListener implements ActionListener {
        private final AnnotationEditor owner;

        ButtonListener() {
            this.owner = AnnotationEditor.this;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                if (e.getSource().equals(AnnotationEditor.getConfirmButton(this.owner))) {
                    AnnotationEditor.commitAction(this.owner);
                } else {
                    if (e.getSource().equals(AnnotationEditor.getCancelButton(this.owner))) {
                        this.owner.closeDialog();
                    } else {
                        if (e.getSource().equals(AnnotationEditor.getPreviousButton(this.owner))) {
                            // The view state written is the document's encoded state when
                            // isUseSelection is true, otherwise null. It is applied to the
                            // annotation at once, before OK.
                            if (AnnotationEditor.isUseSelection(this.owner)) {
                                AnnotationEditor.setTextInput(this.owner, AnnotationEditor.getDocument(this.owner).encodeStateForSave());
                            } else {
                                AnnotationEditor.setTextInput(this.owner, null);
                            }
                            AnnotationEditor.getAnnotation(this.owner).setViewState(AnnotationEditor.getPendingText(this.owner), AnnotationEditor.getDocument(this.owner));
                            AnnotationEditor.applyAnnotation(this.owner, AnnotationEditor.getAnnotation(this.owner), AnnotationEditor.getDocument(this.owner));
                        } else {
                            if (e.getSource().equals(AnnotationEditor.getNextButton(this.owner))) {
                                // Reopens the annotation's stored view state in the document, then
                                // dismisses.
                                AnnotationEditor.getDocument(this.owner).openStates(AnnotationEditor.getAnnotation(this.owner).getViewState());
                                AnnotationEditor.dismissAction(this.owner);
                            }
                        }
                    }
                }
            } catch (Exception exc) {
            }
        }
    }

    class MouseHandler extends MouseAdapter {
        private final AnnotationEditor owner;

        MouseHandler() {
            this.owner = AnnotationEditor.this;
        }

        public void mousePressed(MouseEvent me) {
            try {
                // Only the previous and next buttons record focus on press. Other components
                // record it through FocusHandler.
                if ((me.getSource().equals(AnnotationEditor.getPreviousButton(this.owner))) || (me.getSource().equals(AnnotationEditor.getNextButton(this.owner)))) {
                        AnnotationEditor.setFocusedComponent(this.owner, (Component) me.getSource());
                }
            } catch (Exception exception) {
            }

            // Outside the try, so the mouse-down flag is set even when the check above throws.
            AnnotationEditor.setMouseDown(this.owner, true);
        }

        public void mouseReleased(MouseEvent me) {
            AnnotationEditor.setMouseDown(this.owner, false);
        }
    }

    class KeyHandler extends KeyAdapter {
        private final AnnotationEditor owner;

        KeyHandler() {
            this.owner = AnnotationEditor.this;
        }

        public void keyPressed(KeyEvent ke) {
            try {
                // Escape closes from any component. Enter commits only on the confirm button and
                // closes the dialog from any other component. Enter is ignored while
                // getConfirmButton returns null.
                if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    this.owner.closeDialog();
                } else {
                    if ((ke.getKeyCode() == KeyEvent.VK_ENTER) && (AnnotationEditor.getConfirmButton(this.owner) != null)) {
                        if (ke.getSource().equals(AnnotationEditor.getConfirmButton(this.owner))) {
                            AnnotationEditor.commitAction(this.owner);
                        } else {
                            this.owner.closeDialog();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    class FocusHandler extends FocusAdapter {
        private final AnnotationEditor owner;

        FocusHandler() {
            this.owner = AnnotationEditor.this;
        }

        public void focusGained(FocusEvent fe) {
            try {
                AnnotationEditor.setFocusedComponent(this.owner, (Component) fe.getSource());
            } catch (Exception e) {
            }
        }
    }

    class ItemChangeHandler implements ItemListener {
        private final AnnotationEditor owner;

        ItemChangeHandler() {
            this.owner = AnnotationEditor.this;
        }

        /**
         * Each radio change writes the link into the annotation and applies it before OK. The
         * first two steps have their own try blocks, so a failure there does not stop the refresh
         * and apply.
         */
        public void itemStateChanged(ItemEvent ie) {
            try {
                try {
                    if (AnnotationEditor.getHelper(this.owner) != null) {
                        AnnotationEditor.getHelper(this.owner).setText("");
                    }
                } catch (Exception e2) {
                }

                try {
                    if (AnnotationEditor.getChoice(this.owner) != null) {
                        if ((ie.getSource().equals(AnnotationEditor.getShowGrid(this.owner))) || (ie
                                .getSource().equals(AnnotationEditor.getShowBorders(this.owner))) || (ie
                                .getSource().equals(AnnotationEditor.getShowText(this.owner))) || (ie
                                .getSource().equals(AnnotationEditor.getShowNumbers(this.owner)))) {
                            AnnotationEditor.getChoice(this.owner).removeAll();
                        }

                        // showArrows is compared only when it exists. Selecting it, like the four
                        // show items above, empties the choice list.
                        if ((AnnotationEditor.getShowArrows(this.owner) != null) &&
                                (ie.getSource().equals(AnnotationEditor.getShowArrows(this.owner)))
                        ) {
                            AnnotationEditor.getChoice(this.owner).removeAll();
                        }
                    }
                } catch (Exception e2) {
                }

                AnnotationEditor.refreshView(this.owner);
                AnnotationEditor.getAnnotation(this.owner).setLink(AnnotationEditor.getText(this.owner));
                AnnotationEditor.applyAnnotation(this.owner, AnnotationEditor.getAnnotation(this.owner),
                        AnnotationEditor.getDocument(this.owner));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    class RefreshTask implements Runnable {
        private final AnnotationEditor owner;

        RefreshTask() {
            this.owner = AnnotationEditor.this;
        }

        /**
         * Refreshes the current page; failures are ignored.
         */
        public void run() {
            try {
                AnnotationEditor.getImageCache(this.owner).refresh(AnnotationEditor.getImageCache(this.owner).getCurrentPage(), false,
                        AppUtil.flagEt
                );
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Builds and shows the editor for one annotation. Does nothing when annotation is null or
     * this.dialog is already set. The link section (radio buttons, mainPanel, apply and action
     * buttons) is built only when the annotation is linkable and canEdit(text, dirty2) is true.
     * Otherwise the dialog is 180 px high instead of 430. Exceptions are printed and stop the
     * build part way.
     */
    public final void showDialog(final Annotation annotation, DocumentPanel docPanel) {
        try {
            if ((annotation != null) && (this.dialog == null)) {
                this.document = docPanel;
                AnnotationEditor.cursorVisible = true;
                int extended = (annotation.isLinkable(docPanel) && annotation.canEdit(this.text, this.dirty2)) ? 1 : 0;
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
                    this.dialog = new AnnotationEditor$2(this, this.documentKey, (Frame) targetFrame, dialogTitle, true);
                } else if (targetFrame instanceof Dialog) {
                    this.dialog = new AnnotationEditor$3(this, this.documentKey, (Dialog) targetFrame, dialogTitle, true);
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
                    Config.styleButton(this.applyButton, this.documentKey);
                    applyButton.addMouseListener(mouseListener);
                    applyButton.addKeyListener(keyListener);
                    this.actionButton = new Button(resourceString(517));
                    Config.styleButton(this.actionButton, this.documentKey);
                    actionButton.addMouseListener(mouseListener);
                    actionButton.addKeyListener(keyListener);
                }

                this.okButton = new Button(resourceString(232));
                Config.styleButton(this.okButton, this.documentKey);
                okButton.addMouseListener(mouseListener);
                okButton.addKeyListener(keyListener);
                this.cancelButton = new Button(resourceString(235));
                Config.styleButton(this.cancelButton, this.documentKey);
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
                this.label2 = new Label(resourceString(494) + ":");
                this.colorLabel = new Label(resourceString(499) + ":");
                this.fontLabel = new Label(resourceString(505));
                fontLabel.setAlignment(Label.LEFT);
                titleLabel.addMouseListener(mouseListener);
                titleLabel.addKeyListener(keyListener);
                label2.addMouseListener(mouseListener);
                label2.addKeyListener(keyListener);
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
                this.label2.setBounds(nextIndex, animFrames, dx2, dy);
                animFrames += 20;
                this.contentPanel.add(this.label2);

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
                                        while (ee7.hasMore()) {
                                            Annotation thisKid = (Annotation) annotImports
                                                    .get(ee7.next());
                                            // Annotations for which isVisible(text, dirty2) is
                                            // false are not offered.
                                            if (!thisKid.isVisible(text, dirty2))
                                                continue;

                                            // Zero-padded page first so the keys order by page
                                            temp = AppUtil.zeroPad(thisKid.getPage(-1), 10);
                                            String key =
                                                    temp + thisKid.getName() + thisKid.getKeyPart() +
                                                            thisKid.getKeySuffix();
                                            sm.put(key,
                                                    thisKid
                                            );

                                            keyList.add(key);
                                        }

                                        for (int i = 0; i < sm.size(); i++) {
                                            Annotation thisNext = (Annotation) sm
                                                    .get(keyList.next());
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

}

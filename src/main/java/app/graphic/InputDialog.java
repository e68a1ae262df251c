/*
 * Shows a dialog that collects one text value as a masked single-line field, a multi-line text
 * area or a single-line field with an optional extra component above it. init builds the chosen
 * panel and the buttons, then positions the window either centred or cascaded. It returns the text
 * through ColorListener and InputCallback. Each way of closing (OK, Cancel, Enter, Escape, Insert,
 * the window's close box, an Alt release followed by a text change) sets the cancelled flag and
 * calls closeInput. closeInput records the caret result and the window location, notifies both
 * listeners and disposes. The static lastX/lastY are shared by every instance, both for window
 * placement and for the caret calls made through PositionUtil.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import ji.applet.support.JsLog;
import app.awt.BoldLabel;
import app.awt.PositionUtil;
import app.document.DocumentFlags;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.Config;
import app.util.Platform;
import ji.v1base.BaseDialog;
import ji.v1base.BasePanel;
import ji.v1base.InputField;
import ji.v1base.PushButton;
import ji.v1base.TextAreaField;

import valritor.logging.jiLogManager;

/**
 * Registered as a focus listener on whichever input field init creates, so field focus changes
 * reach the InputCallback through focusGained and focusLost.
 */
public class InputDialog extends BaseDialog implements FocusListener {

	/**
	 * Multi-line layout: a TextAreaField in the centre, with the title's lines stacked as centred
	 * labels below it.
	 */
	class TextAreaPanel extends BasePanel {
		private final InputDialog dialog;

		private TextAreaField textField;

		private InputDialog owner;

		private Label labels[] = null;

		private Panel labelPanel = null;

		private boolean editable;

		public void requestFocus() {
			if (textField != null) {
				Config.requestFocusOn(textField);
			}
		}

		public void addFocusListener(FocusListener focusListener) {
			if (textField != null) {
				textField.addFocusListener(focusListener);
			}
		}

		public void removeFocusListener(FocusListener focusListener) {
			if (textField != null) {
				textField.removeFocusListener(focusListener);
			}
		}

		/**
		 * Moves the caret through PositionUtil, passing the shared static lastY, so the result
		 * depends on where the last dialog was placed.
		 */
		public void setValue(int i) {
			if (textField != null) {
				PositionUtil.setCaretPosition(textField, i, lastY);
			}
		}

		/**
		 * Reads the caret through PositionUtil with the same static lastY. It returns 0 when no
		 * field exists; getValue and closeInput use this as the dialog's result.
		 */
		public int markClicked() {
			if (textField != null) {
				return PositionUtil.getCaretPosition((Object) textField, lastY);
			}
			return 0;
		}

		/**
		 * title supplies the label text, s2 the initial text (null becomes ""), and j is passed to
		 * TextAreaField as its last argument.
		 */
		public TextAreaPanel(String s, InputDialog owner,String title, String s2, boolean editable,
				int j) {
			super(s);
			int i = 0;
			this.dialog = InputDialog.this;
			this.owner = owner;
			this.editable = editable;
			setBorderThickness(0);
			try {
				if (title != null) {
					int i1 = 0;
					// A title with no non-empty lines (for example "" or "\n\n") gives zero
					// tokens, so labels stays null, the loop never runs and no label panel is
					// added.
					StringTokenizer st = new StringTokenizer(title, "\n");

					i1 = st.countTokens();
					if (i1 > 0) {
						labels = new Label[i1];
					}

					i = 0;
					while (st.hasMoreTokens()) {
						labels[i++] = new Label(st.nextToken(), Label.CENTER);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			setLayout(new BorderLayout());

			// The custom-paint mode gets a smaller text area; both sizes are handed to
			// TextAreaField as they stand.
			int cols = 9;
			int rows = 40;
			if (usesCustomPaint()) {
				cols = 8;
				rows = 25;
			}

			if (s2 != null) {
				textField = new TextAreaField(s2, cols, rows, j);
			} else {
				textField = new TextAreaField("", cols, rows, j);
			}

			textField.setEditable(editable);

			// The key handler gives Escape and Insert their meaning here. The text listener closes
			// the dialog on the first text change after an Alt release.
			textField.addKeyListener(new KeyHandler());

			textField.addTextListener(new TextChangeHandler());

			add(textField, "Center");

			if (labels != null) {
				labelPanel = new Panel();
				labelPanel.setLayout(new GridLayout(labels.length, 1));
				for (i = 0; i < labels.length; i++) {
					labelPanel.add(labels[i]);
				}
				add("South", labelPanel);
			}

			// When Config allows focus handling, focus goes to the text area as soon as it is
			// built, before the dialog is shown.
			if (Config.isFocusEnabled()) {
				Config.requestFocusOn(textField);
			}

			Config.registerComponent(this, s);
		}

		public TextAreaField getField() {
			return textField;
		}

		public java.awt.Insets getInsets() {
			return new java.awt.Insets(5, 5, 5, 5);
		}

		public void setBackground(Color c) {
			try {
				super.setBackground(c);
				if (labels != null) {
					for (int i = 0; i < labels.length; i++) {
						labels[i].setBackground(c);
					}
				}
				if (labelPanel != null) {
					labelPanel.setBackground(c);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Masked-input layout: the s1 label lines and the field share a flow row at the bottom, and
	 * the s2 lines sit above them.
	 */
	class PasswordPanel extends BasePanel {
		private final InputDialog dialog;

		private InputField passwordField;

		private InputDialog owner;

		private Label labels[] = null;

		private Label bottomLabels[] = null;

		private Panel labelPanel = null;

		private Panel bottomPanel = null;

		private boolean editable;

		public void requestFocus() {
			if (passwordField != null) {
				Config.requestFocusOn(passwordField);
			}
		}

		public void addFocusListener(FocusListener focusListener) {
			if (passwordField != null) {
				passwordField.addFocusListener(focusListener);
			}
		}

		public void removeFocusListener(FocusListener focusListener) {
			if (passwordField != null) {
				passwordField.removeFocusListener(focusListener);
			}
		}

		public void setValue(int i) {
			if (passwordField != null) {
				PositionUtil.setCaretPosition(passwordField, i, lastY);
			}
		}

		public int markClicked() {
			if (passwordField != null) {
				return PositionUtil.getCaretPosition((Object) passwordField, lastY);
			}
			return 0;
		}

		/**
		 * s1 gives the labels beside the field, s2 the lines above it, s3 the initial text, i an
		 * optional width argument (used only when non-zero) and c the echo character.
		 */
		public PasswordPanel(String s, InputDialog owner, String s1, String s2, String s3, int i,
				char c, boolean editable) {
			super(s);
			this.dialog = InputDialog.this;
			this.owner = owner;
			this.editable = editable;
			setBorderThickness(0);
			setLayout(new BorderLayout());
			// The s1 labels are added to topPanel before the field, so they appear to the left of
			// it in the flow row.
			Panel topPanel = new Panel(new FlowLayout());
			int j = 0;
			try {
				if (s1 != null) {
					int j1 = 0;
					StringTokenizer st = new StringTokenizer(s1, "\n");

					j1 = st.countTokens();
					if (j1 > 0) {
						labels = new Label[j1];
					}

					j = 0;
					while (st.hasMoreTokens()) {
						labels[j++] = new Label(st.nextToken(), Label.CENTER);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (labels != null) {
				labelPanel = new Panel(new GridLayout(labels.length, 1));
				for (j = 0; j < labels.length; j++) {
					labelPanel.add(labels[j]);
				}
				topPanel.add(labelPanel);
			}

			try {
				if (s2 != null) {
					int j1 = 0;
					StringTokenizer st = new StringTokenizer(s2, "\n");

					j1 = st.countTokens();
					if (j1 > 0) {
						bottomLabels = new Label[j1];
					}

					j = 0;
					while (st.hasMoreTokens()) {
						String buf = st.nextToken();
						// A line starting with "^b" drops those two characters and is shown in
						// bold. For example, "^bWarning" becomes a bold label reading "Warning".
						if (buf.startsWith("^b")) {
							bottomLabels[j++] = new BoldLabel(buf.substring(2),
									Label.CENTER);
						} else {
							bottomLabels[j++] = new Label(buf, Label.CENTER);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bottomLabels != null) {
				bottomPanel = new Panel(new GridLayout(bottomLabels.length,
						1));
				for (j = 0; j < bottomLabels.length; j++) {
					bottomPanel.add(bottomLabels[j]);
				}
				// Despite its field name, bottomPanel goes in the North slot, and topPanel is
				// placed South.
				add(bottomPanel, "North");
			}

			// One of four InputField constructors is chosen, depending on whether initial text and
			// a non-zero i were supplied.
			if (s3 != null) {
				if (i != 0) {
					passwordField = new InputField(s, s3, i);
				} else {
					passwordField = new InputField(s, s3);
				}
			} else {
				if (i != 0) {
					passwordField = new InputField(s, i);
				} else {
					passwordField = new InputField(s);
				}
			}

			// Masking applies only when c is above 0; a zero char leaves the text visible.
			if (c > 0) {
				passwordField.setEchoChar(c);
			}
			passwordField.setEditable(editable);
			passwordField.addKeyListener(new KeyHandler());
			topPanel.add(passwordField);
			add(topPanel, "South");

			passwordField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
			// Enter inside the field fires this action listener, which accepts or cancels without
			// needing a button.
			passwordField.addActionListener(new PasswordActionHandler());

			if (Config.isFocusEnabled()) {
				Config.requestFocusOn(passwordField);
			}

			Config.registerComponent(this, s);
		}

		public InputField getField() {
			return passwordField;
		}

		public Insets getInsets() {
			return new Insets(5, 5, 5, 5);
		}

		public void setBackground(Color c) {
			try {
				super.setBackground(c);
				for (int i = 0; bottomLabels != null && i < bottomLabels.length; i++) {
					bottomLabels[i].setBackground(c);
				}
				for (int i = 0; i < labels.length; i++) {
					labels[i].setBackground(c);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Handles an action from the masked field. An empty entry counts as a cancel unless
		 * emptyAllowed is set; any other text counts as an accept. The dialog closes either way.
		 */
		class PasswordActionHandler implements ActionListener {
			private final InputDialog.PasswordPanel panel;

			public void actionPerformed(ActionEvent e) {
				if (getPasswordPanel(getOwner(panel)).getField().getText().length() == 0
						&& !isEmptyAllowed(getOwner(panel))) {
					InputDialog.setCancelled(getOwner(panel), true);
				} else {
					setCancelled(getOwner(panel), false);
				}
				closeInputDialog(getOwner(panel));
			}

			PasswordActionHandler() {
				panel = PasswordPanel.this;
			}
		}

		/**
		 * Static helper so the nested handler can reach the enclosing dialog through the panel's
		 * stored reference.
		 */
		static InputDialog getOwner(PasswordPanel pp) {
			return pp.dialog;
		}
	}

	/**
	 * Single-line layout: any labels from s1, left-aligned, followed by the InputField. It is also
	 * the base for ComponentInputPanel.
	 */
	class SingleInputPanel extends BasePanel {
		protected InputField textField;

		protected InputDialog owner;

		protected Component labels[] = null;

		protected Panel labelPanel = null;

		protected boolean editable;

		private final InputDialog dialog;

		public void requestFocus() {
			if (textField != null) {
				Config.requestFocusOn(textField);
			}
		}

		public void addFocusListener(FocusListener focusListener) {
			if (textField != null) {
				textField.addFocusListener(focusListener);
			}
		}

		public void removeFocusListener(FocusListener focusListener) {
			if (textField != null) {
				textField.removeFocusListener(focusListener);
			}
		}

		public void setValue(int i) {
			if (textField != null) {
				PositionUtil.setCaretPosition(textField, i, lastY);
			}
		}

		public int markClicked() {
			if (textField != null) {
				return PositionUtil.getCaretPosition((Object) textField, lastY);
			}
			return 0;
		}

		public SingleInputPanel(String s,InputDialog owner, String s1, String s2, int i,
				char c, boolean editable) {
			super(s);
			this.dialog = InputDialog.this;
			this.owner = owner;
			this.editable = editable;
			setBorderThickness(0);
			// FlowLayout is set only in custom-paint mode; otherwise BasePanel's own layout
			// arranges the labels and the field.
			if (usesCustomPaint()) {
				setLayout(new FlowLayout());
			}
			// createLabels adds its label panel to this panel straight away, so the labels come
			// before the field that is added below.
			labels = createLabels(s1, this, Label.LEFT);

			if (s2 != null) {
				if (i != 0) {
					textField = new InputField(s, s2, i);
				} else {
					textField = new InputField(s, s2);
				}
			} else {
				if (i != 0) {
					textField = new InputField(s, i);
				} else {
					textField = new InputField(s);
				}
			}

			if (c > 0) {
				textField.setEchoChar(c);
			}

			textField.setEditable(editable);

			textField.addKeyListener(new KeyHandler());

			add(textField);
			textField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
			// Enter in the field closes the dialog through SingleActionHandler, using the same
			// empty-text rule as the OK button.
			textField.addActionListener(new SingleActionHandler());

			Config.registerComponent(this, s);
		}

		public InputField getField() {
			return textField;
		}

		public Insets getInsets() {
			return new Insets(5, 5, 5, 5);
		}

		public void setBackground(Color c) {
			try {
				super.setBackground(c);
				if (labels != null) {
					for (int i = 0; i < labels.length; i++) {
						labels[i].setBackground(c);
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Same rule as PasswordActionHandler, applied to the single-line field.
		 */
		class SingleActionHandler implements ActionListener {
			private final InputDialog.SingleInputPanel panel;

			public void actionPerformed(ActionEvent e) {
				if (getSinglePanel(getOwner(panel)).getField().getText().length() == 0
						&& !isEmptyAllowed(getOwner(panel))) {
					InputDialog.setCancelled(getOwner(panel), true);
				} else {
					setCancelled(getOwner(panel), false);
				}
				closeInputDialog(getOwner(panel));
			}

			SingleActionHandler() {
				panel = SingleInputPanel.this;
			}
		}

		static InputDialog getOwner(SingleInputPanel sp) {
			return sp.dialog;
		}
	}

	/**
	 * Single-line layout with an extra caller-supplied component shown above the labels and field.
	 */
	class ComponentInputPanel extends SingleInputPanel {
		private final InputDialog dialog;

		/**
		 * Once the peer exists, this requests focus on the dialog's focusComponent. init sets that
		 * field before calling pack, and pack creates the peers, so it is already filled in here.
		 */
		public void addNotify() {
			if (AppUtil.isJvmCheckEnabled()) {
				super.addNotify();
				if (Config.isFocusEnabled()) {
					Config.requestFocusOn(dialog.focusComponent);
				}
			} else {
				super.addNotify();
			}
		}

		public ComponentInputPanel(String s, InputDialog owner, String s2,String s1, int in,
				char c, boolean cIn, Component cIn2) {
			super(s,  owner, s2, s1, in,c,cIn );
			dialog = InputDialog.this;
			if (cIn2 != null) {
				// When the base constructor has already added children, they are moved into a
				// nested panel so the extra component can sit above them in a grid.
				if (getComponentCount( ) > 0) {
					// Move the existing content into a nested panel placed below the extra component
					BasePanel p = new BasePanel(s);
					p.setBorderThickness(0);
					Config.applyBackground(p, Config.getSettings(s).getBackground(), true);
					p.setLayout(getLayout());
					// The children are copied out first because adding a component to p removes it
					// from this panel, which would shift the getComponent indices during the loop.
					Component[] comps = new Component[getComponentCount()];
					for (int i = 0; i < comps.length; ++i) {
						comps[i] = getComponent(i);
					}
					for (int i = 0; i < comps.length; ++i) {
						p.add(comps[i]);
					}
					
					// GridBagLayout with gridx 0 and rising gridy puts the extra component in row
					// 0 and the moved content in row 1. Both rows use fill BOTH, because c2 is
					// reused.
					setLayout(new GridBagLayout());
					GridBagConstraints c2 = new GridBagConstraints();
					int y = 0;
					c2.gridx = 0;
					c2.gridy = y++;
					c2.fill = GridBagConstraints.BOTH;
					add(cIn2, c2);
					c2.gridx = 0;
					c2.gridy = y++;
					add(p, c2);
					if (cIn2 instanceof BasePanel) {
						Config.applyBackground((BasePanel) cIn2, Config
								.getSettings(s).getBackground(), true);
					}
				} else {
					// With no existing children, the extra component is inserted at index 0 so it
					// comes first.
					add(cIn2, 0);
				}
			}
		}
	}

	/**
	 * Closing the window counts as a cancel.
	 */
	class WindowCloseHandler extends WindowAdapter {
		private final InputDialog dialog;

		public void windowClosing(WindowEvent e) {
			setCancelled(getOwner(this), true);
			closeInputDialog(getOwner(this));
		}

		WindowCloseHandler() {
			dialog = InputDialog.this;
		}

		static InputDialog getOwner(WindowCloseHandler wch) {
			return wch.dialog;
		}
	}

	class CancelHandler implements ActionListener {
		private final InputDialog dialog;

		public void actionPerformed(ActionEvent e) {
			JsLog.log(InputDialog.getTitle(getOwner(this)),
					"Cancel button pressed");
			InputDialog.setCancelled(getOwner(this), true);
			closeInputDialog(getOwner(this));
		}

		CancelHandler() {
			dialog = InputDialog.this;
		}

		static InputDialog getOwner(CancelHandler ch) {
			return ch.dialog;
		}
	}

	/**
	 * Shared key listener for the input fields and both buttons. It turns Enter, Escape, Insert
	 * and an Alt release into close decisions; any exception in it is swallowed.
	 */
	class KeyHandler extends KeyAdapter {
		private final InputDialog dialog;

		/**
		 * With altEnabled set, releasing Alt only raises altReleased. The dialog closes later, in
		 * TextChangeHandler, on the next text change.
		 */
		public void keyReleased(KeyEvent e) {
			try {
				// Alt key
				if ((isAltEnabled(getOwner(this)))
						&& e.getKeyCode() == KeyEvent.VK_ALT) {
					setAltReleased(getOwner(this),true);
				}
			} catch (Exception e2) {
			}
		}

		public void keyPressed(KeyEvent e) {
			try {
				// Enter: accept when the source button is the OK button, otherwise cancel
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// okLabel is lower-cased and normalised, then searched for inside the pressed
					// button's normalised, lower-cased label. A match (indexOf at 0 or more) means
					// the Enter came on the OK button.
					String keyTitle = getInputTitle(getOwner(this))
							.toLowerCase();
					keyTitle = AppUtil.normalizeText(keyTitle);
					// The event source is cast to PushButton. If the cast fails, the catch below
					// absorbs the exception and the dialog stays open.
					if (AppUtil.normalizeText(
							((PushButton) e.getSource()).getLabel()).toLowerCase().indexOf(
									keyTitle) >= 0) {
						// The mode flags decide which panel's text is checked. Empty text without
						// emptyAllowed is treated as a cancel.
						if (usesTextArea(getOwner(this))) {
							if (getTextAreaPanel(getOwner(this)).getField()
									.getText().length() == 0
									&& !isEmptyAllowed(getOwner(this))) {
								setCancelled(getOwner(this), true);
							} else {
								setCancelled(getOwner(this), false);
							}
						} else if (usesPasswordPanel(getOwner(this))) {
							if (getPasswordPanel(getOwner(this)).getField()
									.getText().length() == 0
									&& !isEmptyAllowed(getOwner(this))) {
								setCancelled(getOwner(this), true);
							} else {
								setCancelled(getOwner(this), false);
							}
						} else {
							if (getSinglePanel(getOwner(this)).getField()
									.getText().length() == 0
									&& !isEmptyAllowed(getOwner(this))) {
								setCancelled(getOwner(this), true);
							} else {
								setCancelled(getOwner(this), false);
							}
						}
						closeInputDialog(getOwner(this));
					} else {
						setCancelled(getOwner(this), true);
						closeInputDialog(getOwner(this));
					}
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// Escape
					setCancelled(getOwner(this), true);
					closeInputDialog(getOwner(this));
				} else if (e.getKeyCode() == KeyEvent.VK_INSERT) {
					// Insert
					setCancelled(getOwner(this), false);
					// Insert accepts and closes without the empty-text check.
					closeInputDialog(getOwner(this));
				}

			} catch (Exception e2) {
			}
		}

		KeyHandler() {
			dialog = InputDialog.this;
		}

		static InputDialog getOwner(KeyHandler kh) {
			return kh.dialog;
		}
	}

	/**
	 * Only acts while altReleased is set. Any text change then accepts and closes the dialog.
	 */
	class TextChangeHandler implements TextListener {
		private final InputDialog dialog;

		public void textValueChanged(TextEvent e) {
			if (isAltReleased(getOwner(this))) {
				setCancelled(getOwner(this), false);
				closeInputDialog(getOwner(this));
			}
		}

		TextChangeHandler() {
			dialog = InputDialog.this;
		}

		static InputDialog getOwner(TextChangeHandler tch) {
			return tch.dialog;
		}
	}

	/**
	 * Applies the empty-text rule to the active mode's field, then closes the dialog.
	 */
	class OkHandler implements ActionListener {
		private final InputDialog dialog;

		public void actionPerformed(ActionEvent e) {
			JsLog.log(InputDialog.getTitle(getOwner(this)),
					"OK button pressed");
			if (usesTextArea(getOwner(this))) {
				if (getTextAreaPanel(getOwner(this)).getField().getText()
						.length() == 0
						&& !isEmptyAllowed(getOwner(this))) {
					setCancelled(getOwner(this), true);
				} else {
					setCancelled(getOwner(this), false);
				}
			} else if (usesPasswordPanel(getOwner(this))) {
				if (getPasswordPanel(getOwner(this)).getField().getText()
						.length() == 0
						&& !isEmptyAllowed(getOwner(this))) {
					setCancelled(getOwner(this), true);
				} else {
					setCancelled(getOwner(this), false);
				}
			} else {
				if (getSinglePanel(getOwner(this)).getField().getText()
						.length() == 0
						&& !isEmptyAllowed(getOwner(this))) {
					setCancelled(getOwner(this), true);
				} else {
					setCancelled(getOwner(this), false);
				}
			}
			closeInputDialog(getOwner(this));
		}

		OkHandler() {
			dialog = InputDialog.this;
		}

		static InputDialog getOwner(OkHandler oh) {
			return oh.dialog;
		}
	}

	private TextAreaPanel textAreaPanel;

	private PasswordPanel passwordPanel;

	/**
	 * Receives inputDone with the final text on close, whether or not the dialog was cancelled.
	 */
	private ColorListener inputListener = null;

	private boolean altEnabled = false;

	/**
	 * Set by an Alt release when altEnabled is true, and read by TextChangeHandler.
	 */
	private boolean altReleased = false;

	/**
	 * When false, empty text on OK or Enter is turned into a cancel.
	 */
	private boolean emptyAllowed = false;

	private InputCallback callback = null;

	/**
	 * Holds the ok key from init, not the window title; it is used for logging, settings and
	 * DocumentFlags lookups.
	 */
	private String title = null;


	/**
	 * True only when a text area was requested and no s2 text was given, because s2 forces the
	 * masked layout.
	 */
	private boolean useTextArea = false;

	private boolean usePasswordPanel = false;

	private boolean active = true;

	private static int altKeyCode = 18;

	private Panel buttonPanel = new Panel();

	private SingleInputPanel singlePanel;

	private PushButton okButton;

	private String okLabel = "";

	private PushButton cancelButton;

	/**
	 * The outcome passed to callback.inputClosed and returned by isCancelled. The handlers set it
	 * just before calling closeInput.
	 */
	private boolean cancelled;

	private boolean showCancel = true;

	/**
	 * The caret result saved at close time. getValue falls back to it once the panels have been
	 * released.
	 */
	private int lastResult = 0;

	private int initialValue = 0;

	private boolean cascade = false;

	/**
	 * Static and shared by every instance, so successive cascaded dialogs step further from the
	 * centre until the offset wraps.
	 */
	static int cascadeOffset = 0;

	/**
	 * Top-left of the last placed or closed dialog. It is shared by every instance and also passed
	 * into the PositionUtil caret calls.
	 */
	private static int lastX = 0;

	private static int lastY = 0;

	/**
	 * The field that gets initial focus. ComponentInputPanel.addNotify reads it during pack.
	 */
	Component focusComponent = null;

	/**
	 * Both constructors pass modal only to BaseDialog and hand everything else to init, with the
	 * owner frame or dialog as the registered component.
	 */
	public InputDialog(Frame frame, ColorListener colorlistener,
			String title, String s1, String s2, String field, int i,
			boolean useTextArea, boolean showCancel, String ok, char c,
			boolean editable, boolean emptyallowed, boolean modal,
			InputCallback callback, boolean cascade, int initialValue,
			int columns, Component secondaryComponent) {
		super(ok, frame, title, modal);
		init(frame, colorlistener, title, s1, s2, field, i, useTextArea,
				showCancel, ok, c, editable, emptyallowed, callback, cascade,
				initialValue, columns, secondaryComponent);
	}

	public InputDialog(Dialog dialog, ColorListener colorlistener,
			String title, String s1, String s2, String field, int i,
			boolean useTextArea, boolean showCancel, String ok, char c,
			boolean editable, boolean emptyallowed, boolean modal,
			InputCallback callback, boolean cascade, int initialValue,
			int columns, Component secondaryComponent) {
		super(ok, dialog, title, modal);
		init(dialog, colorlistener, title, s1, s2, field, i,
				useTextArea, showCancel, ok, c, editable, emptyallowed,
				callback, cascade, initialValue, columns, secondaryComponent);
	}

	/**
	 * Building order: keys are disabled, the buttons are created, and one panel is picked. The
	 * panel is picked by the first of these that holds: s2 present, useTextArea, a
	 * secondaryComponent, or none of them. Then comes pack, followed by the listeners, focus,
	 * positioning, background, the initial caret and callback attachment. Any exception is
	 * printed, leaving the dialog partly built.
	 */
	public void init(Component component, ColorListener colorlistener, String title, String s1, String s2, String field, int i, boolean useTextArea, boolean showCancel, String ok,  char c,boolean editable, boolean emptyallowed, InputCallback callback, boolean cascade, int initialValue, int columns,  Component secondaryComponent) {
		try {
			this.title = ok;
			// Keys stay disabled while the dialog is open; closeInput turns them back on.
			AppUtil.setKeysEnabled(false);
			Config.registerComponent(component, ok);
			inputListener = colorlistener;
			this.cascade = cascade;
			this.initialValue = initialValue;

			this.callback = callback;
			// altEnabled takes the showCancel argument, and the editable argument decides both
			// whether the field is editable and whether Cancel is added and wired.
			altEnabled = showCancel;
			this.showCancel = editable;
			this.emptyAllowed = emptyallowed;
			// okLabel is both the OK button's text and the string the Enter handler looks for in a
			// button label.
			okLabel = MessageResources.getMessage(232, ok);
			okButton = new PushButton(ok, okLabel);
			cancelButton = new PushButton(ok, MessageResources.getMessage(235, ok));
			buttonPanel.add(okButton);
			if (editable) {
				buttonPanel.add(cancelButton);
			}
			getContentPane().setLayout(new BorderLayout());
			this.useTextArea = useTextArea && s2 == null;

			if (s2 != null) {
				usePasswordPanel = true;
				passwordPanel = new PasswordPanel(ok, this, s1, s2,
						field, i, c, editable);
				passwordPanel.addFocusListener(this);
				getContentPane().add(passwordPanel, "Center");
				getContentPane().add(buttonPanel, "South");
				setResizable(false);

				focusComponent = passwordPanel.getField();
			} else if (useTextArea) {
				textAreaPanel = new TextAreaPanel(ok, this, s1, field,
						editable, columns);
				textAreaPanel.addFocusListener(this);
				getContentPane().add(textAreaPanel, "Center");
				getContentPane().add(buttonPanel, "South");
				setResizable(true);

				focusComponent = textAreaPanel.getField();
			} else if (secondaryComponent != null) {
				singlePanel = new ComponentInputPanel(ok, this, s1,
						field, i, c, editable, secondaryComponent);
				singlePanel.addFocusListener(this);
				getContentPane().add(singlePanel, "Center");
				getContentPane().add(buttonPanel, "South");
				setResizable(false);

				focusComponent = singlePanel.getField();
			} else {
				singlePanel = new SingleInputPanel(ok, this, s1, field,
						i, c, editable);
				singlePanel.addFocusListener(this);
				getContentPane().add(singlePanel, "Center");
				getContentPane().add(buttonPanel, "South");
				setResizable(false);

				focusComponent = singlePanel.getField();
			}

			// pack runs after the panel is added so that positionWindow can centre on the packed
			// size.
			pack();

			addWindowListener(new WindowCloseHandler());

			okButton.addActionListener(new OkHandler());
			okButton.addKeyListener(new KeyHandler());

			// requestFocusInWindow is used when Platform reports version 1.4 or later; older
			// runtimes fall back to requestFocus.
			if (focusComponent != null) {
				Object mainComponent = null;
				if (Platform.isAtLeast(1, 4)) {
					focusComponent.requestFocusInWindow();
				} else {
					focusComponent.requestFocus();
				}
			}

			if (editable) {
				cancelButton.addActionListener(new CancelHandler());
				cancelButton.addKeyListener(new KeyHandler());
			}

			// Positioning runs before the initial caret is set, so setValue below sees the lastY
			// this dialog has just stored.
			positionWindow();
			setBackground(Config.getSettings(ok).getBackground());

			// A caret position is applied only for positive initialValue; 0 or less leaves the
			// field's default caret.
			if (initialValue > 0) {
				if (passwordPanel != null) {
					passwordPanel.setValue(initialValue);
				} else if (textAreaPanel != null) {
					textAreaPanel.setValue(initialValue);
				} else if (singlePanel != null) {
					singlePanel.setValue(initialValue);
				}
			}

			if (callback != null) {
				callback.attach(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the first panel present (masked, then text area, then single) for its caret result.
	 * With no panel, it returns lastResult.
	 */
	public int getValue() {
		if (passwordPanel != null) {
			return passwordPanel.markClicked();
		}
		if (textAreaPanel != null) {
			return textAreaPanel.markClicked();
		} else if (singlePanel != null) {
			return singlePanel.markClicked();
		} else {
			return lastResult;
		}
	}

	/**
	 * Sends focus to whichever panel exists, in the same order as getValue.
	 */
	public final void requestFocus() {
		if (passwordPanel != null) {
			passwordPanel.requestFocus();
		} else if (textAreaPanel != null) {
			textAreaPanel.requestFocus();
		} else if (singlePanel != null) {
			singlePanel.requestFocus();
		}
	}

	/**
	 * Focus events are forwarded to the callback only; with no callback they are dropped.
	 */
	public void focusGained(FocusEvent focusevent) {
		if (callback != null) {
			callback.focusGained(this, focusevent);
		}
	}

	public void focusLost(FocusEvent focusevent) {
		if (callback != null) {
			callback.focusLost(this, focusevent);
		}
	}

	/**
	 * External way to close the dialog as cancelled; it goes through the same closeInput path.
	 */
	public void cancel() {
		cancelled = true;
		closeInput();
	}

	/**
	 * Detaches the focus listeners and the callback, drops the component references, then hides
	 * and disposes.
	 */
	public void releaseResources() {
		// Each step has its own try, so a failure on one panel does not stop the others from being
		// detached.
		try {
			if (singlePanel != null) {
				singlePanel.removeFocusListener(this);
			}
		} catch (Exception e) {
		}
		try {
			if (passwordPanel != null) {
				passwordPanel.removeFocusListener(this);
			}
		} catch (Exception e) {
		}
		try {
			if (textAreaPanel != null) {
				textAreaPanel.removeFocusListener(this);
			}
		} catch (Exception e) {
		}

		try {
			if (callback != null) {
				callback.detach();
				callback = null;
			}
		} catch (Exception e) {
		}

		inputListener = null;

		okButton = null;
		cancelButton = null;
		buttonPanel = null;

		singlePanel = null;
		textAreaPanel = null;
		passwordPanel = null;

		focusComponent = null;

		JsLog.log(title, "about to call hide");
		hide();
		try {
			super.dispose();
		} catch (Exception e) {
			jiLogManager.handleException(title, e);
		}
	}

	/**
	 * The window is centred on the screen after adding 5 to the packed height. For example, a
	 * 1280x1024 screen and a 300x120 dialog give height 125, x=(1280-300)/2=490 and
	 * y=(1024-125)/2=449.
	 */
	private void positionWindow() {
		Dimension dimension = getSize();
		dimension.height += 5;
		Dimension dimension1 = getToolkit().getScreenSize();
		int i = (dimension1.width - dimension.width) / 2;
		int j = (dimension1.height - dimension.height) / 2;
		if (cascade) {
			// Reuse the last position, or step each new dialog diagonally from the centre
			if (initialValue > 0 && lastX > 0 && lastY > 0) {
				i = lastX;
				j = lastY;
			} else {
				// The offset rises by one per dialog and wraps to 0 on reaching MAX_CASCADE_STEPS.
				// If that option were 5 and the step size 20, offsets run 1,2,3,4,0, so the fifth
				// dialog lands back at the centre and the first sits 20 pixels right and down.
				cascadeOffset++;
				if (cascadeOffset >= DocumentFlags
						.getIntOption(title, DocumentFlags.MAX_CASCADE_STEPS)) {
					cascadeOffset = 0;
				}
				i += cascadeOffset
						* DocumentFlags.getIntOption(title, DocumentFlags.CASCADE_STEP_SIZE);
				j += cascadeOffset
						* DocumentFlags.getIntOption(title, DocumentFlags.CASCADE_STEP_SIZE);
			}
		} else {
			// A non-cascaded dialog resets the shared offset, so the next cascaded one restarts
			// one step from the centre.
			cascadeOffset = 0;
		}
		// The chosen position is stored even when not cascading, so a later cascaded dialog with
		// initialValue above 0 reuses it.
		lastX = i;
		lastY = j;
		setBounds(i, j, dimension.width, dimension.height);
	}

	/**
	 * Background is reapplied on every show. Only for a modeless dialog is focus then requested,
	 * on the active mode's field, after showWithTimeout returns.
	 */
	public void show() {
		setBackground(Config.getSettings(title).getBackground());
		if (!isModal()) {
			super.showWithTimeout(0);
			if (Config.isFocusEnabled()) {
				if (useTextArea) {
					Config.requestFocusOn(textAreaPanel.getField());
				} else if (usePasswordPanel) {
					Config.requestFocusOn(passwordPanel.getField());
				} else {
					Config.requestFocusOn(singlePanel.getField());
				}
			}
		} else {
			super.showWithTimeout(0);
		}
	}

	public void hide() {
		super.requestHide();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Colours the dialog, each panel present, the button panel and both buttons; any exception is
	 * printed rather than thrown.
	 */
	public void setBackground(Color color) {
		try {
			super.setBackground(color);
			if (singlePanel != null) {
				singlePanel.setBackground(color);
			}
			if (textAreaPanel != null) {
				textAreaPanel.setBackground(color);
			}
			if (passwordPanel != null) {
				passwordPanel.setBackground(color);
			}
			buttonPanel.setBackground(color);
			okButton.setBackground(color);
			cancelButton.setBackground(color);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs only while the dialog is visible, so a call on a hidden dialog does nothing.
	 */
	private void closeInput() {
		JsLog.log(title, "Requesting close of input");
		if (isVisible()) {
			active = false;

			try {
				// Re-enables the keys that init disabled.
				AppUtil.setKeysEnabled(true);
			} catch (Exception e) {
			}

			// The caret result is captured before dispose, so getValue can still return it after
			// the panels are released.
			lastResult = getValue();
			try {
				// Saving the final location lets the next cascaded dialog open where this one was
				// closed.
				Point point = getLocation();
				lastX = point.x;
				lastY = point.y;
			} catch (Exception e) {
			}

			// The listener gets the text from the active mode's field without the cancelled flag.
			// A failing listener is ignored, so dispose still runs.
			if (inputListener != null) {
				try {
					if (useTextArea) {
						textAreaPanel.getField().getText();
						inputListener.inputDone(this, textAreaPanel
								.getField().getText());
					} else if (usePasswordPanel) {
						inputListener.inputDone(this, passwordPanel
								.getField().getText());
					} else {
						inputListener.inputDone(this, singlePanel
								.getField().getText());
					}
				} catch (Exception e) {
				}
			}

			// The callback gets the same text plus the cancelled flag; its exceptions are ignored
			// too.
			if (callback != null) {
				try {
					if (useTextArea) {
						textAreaPanel.getField().getText();
						callback.inputClosed(this, textAreaPanel.getField()
								.getText(), cancelled);
					} else if (usePasswordPanel) {
						callback.inputClosed(this, passwordPanel.getField()
								.getText(), cancelled);
					} else {
						callback.inputClosed(this, singlePanel.getField()
								.getText(), cancelled);
					}
				} catch (Exception e) {
				}
			}

			dispose();
		}
	}

	/**
	 * Splits labelText on newlines into one label per line, stacked in a one-column grid that is
	 * added to panel. StringTokenizer skips empty lines, so "a\n\nb" gives two labels. A null or
	 * empty text adds nothing and returns null. alignment is passed through to each label.
	 */
	public static Component[] createLabels(String labelText, Container panel, int alignment) {
		Component labels[] = null;
		try {
			int index = 0;
			if (labelText != null) {
				StringTokenizer st = new StringTokenizer(labelText, "\n");
				int len = st.countTokens();
				if (len > 0) {
					labels = new Component[len];
				}
				index = 0;
				while (st.hasMoreTokens()) {
					String buf = st.nextToken();
					if (buf == null) {
						buf = "";
					}
					// Lines starting with "^b" are shown in bold
					if (buf.startsWith("^b")) {
						// substring(2) strips the marker; for example "^bTotal" becomes a bold
						// label reading "Total".
						labels[index++] = new BoldLabel(buf.substring(2), alignment);
					} else {
						labels[index++] = new Label(buf, alignment);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (labels != null) {
			Panel labelPanel = new Panel(new GridLayout(labels.length, 1));
			for (int i = 0; i < labels.length; i++) {
				labelPanel.add(labels[i]);
			}
			panel.add(labelPanel);
		}
		return labels;
	}

	public String getTypeName() {
		return "Input";
	}

	/**
	 * Static accessors that give the inner handler classes access to the owner dialog's private
	 * panels and flags.
	 */
	static TextAreaPanel getTextAreaPanel(InputDialog inputDialog) {
		return inputDialog.textAreaPanel;
	}

	static SingleInputPanel getSinglePanel(InputDialog inputDialog) {
		return inputDialog.singlePanel;
	}

	static PasswordPanel getPasswordPanel(InputDialog inputDialog) {
		return inputDialog.passwordPanel;
	}

	static void closeInputDialog(InputDialog inputDialog) {
		inputDialog.closeInput();
	}

	static String getTitle(InputDialog inputDialog) {
		return inputDialog.title;
	}

	/**
	 * Returns okLabel, the OK button text that the Enter handler matches against button labels.
	 */
	static String getInputTitle(InputDialog inputDialog) {
		return inputDialog.okLabel;
	}

	/**
	 * The setters return the value they assign.
	 */
	static boolean setAltReleased(InputDialog inputDialog, boolean flag) {
		return inputDialog.altReleased = flag;
	}

	static boolean setCancelled(InputDialog inputDialog, boolean flag) {
		return inputDialog.cancelled = flag;
	}

	static boolean isAltReleased(InputDialog inputDialog) {
		return inputDialog.altReleased;
	}

	static boolean isAltEnabled(InputDialog inputDialog) {
		return inputDialog.altEnabled;
	}

	static boolean isEmptyAllowed(InputDialog inputDialog) {
		return inputDialog.emptyAllowed;
	}

	static boolean usesTextArea(InputDialog inputDialog) {
		return inputDialog.useTextArea;
	}

	static boolean usesPasswordPanel(InputDialog inputDialog) {
		return inputDialog.usePasswordPanel;
	}
}

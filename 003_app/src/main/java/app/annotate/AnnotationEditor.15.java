package app.annotate;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import app.awt.AwtUtil;
import app.awt.DimensionRef;
import app.awt.ItemList;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.ColorListener;
import app.graphic.DialogUtil;
import app.image.ImageView2;
import app.image.PageImage;
import app.net.AttachmentLoader;
import ji.res.AppResources;
import ji.secure.Permission;
import ji.secure.SecurityModel;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import ji.v1base.LayoutBase;
import ji.v1event.ActivationListener;
import ji.v1event.ClickEvent;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/**
 * Edits annotations on the image: drawing, text and info dialogs and annotation security.
 */
public class AnnotationEditor {

	class RefreshTask2 implements Runnable {

		public void run() {
			try {
				AnnotationEditor.getImageCache(AnnotationEditor.this).refresh(false, false);
			} catch (Exception e) {
			}

		}

	}

	class ButtonListener implements ActionListener {

		public void actionPerformed(ActionEvent event) {
			try {
				if (event.getSource().equals(
						AnnotationEditor.getConfirmButton(AnnotationEditor.this))) {
					AnnotationEditor.commitAction(AnnotationEditor.this);
				} else if (event.getSource().equals(
						AnnotationEditor.getCancelButton(AnnotationEditor.this))) {
					AnnotationEditor.this.closeDialog();
				} else if (event.getSource().equals(
						AnnotationEditor.getPreviousButton(AnnotationEditor.this))) {
					// When the selection is in use, the document's encoded state is stored before
					// the annotation restores state from the pending text. Otherwise null is
					// stored.
					if (AnnotationEditor.isUseSelection(AnnotationEditor.this))
						AnnotationEditor.setTextInput2(AnnotationEditor.this,
								AnnotationEditor.getDocument(AnnotationEditor.this).encodeStateForSave());
					else
						AnnotationEditor.setTextInput2(AnnotationEditor.this, null);
					AnnotationEditor.getAnnotation(AnnotationEditor.this).restoreState(
							AnnotationEditor.getPendingText(AnnotationEditor.this),
							AnnotationEditor.getDocument(AnnotationEditor.this));
					AnnotationEditor.applyAnnotation(AnnotationEditor.this,
							AnnotationEditor.getAnnotation(AnnotationEditor.this),
							AnnotationEditor.getDocument(AnnotationEditor.this));
				} else if (event.getSource().equals(
						AnnotationEditor.getNextButton(AnnotationEditor.this))) {
					// The annotation's state is handed to the document before the dialog is
					// dismissed.
					AnnotationEditor.getDocument(AnnotationEditor.this).openStates(
							AnnotationEditor.getAnnotation(AnnotationEditor.this).getState());
					AnnotationEditor.dismissAction(AnnotationEditor.this);
				}
			} catch (Exception e) {
			}

		}

		ButtonListener() {
			super();
		}
	}

	class FocusHandler extends FocusAdapter {

		public void focusGained(FocusEvent event) {
			try {
				AnnotationEditor.setFocusedComponent(AnnotationEditor.this, (Component) event.getSource());
			} catch (Exception e) {
			}

		}

		FocusHandler() {
			super();
		}

	}

	class ItemChangeHandler implements ItemListener {

		public void itemStateChanged(ItemEvent event) {
			try {
				// Each cleanup step has its own try so a failure there still lets the view refresh
				// and the options apply.
				try {
					if (AnnotationEditor.getHelper(AnnotationEditor.this) != null)
						AnnotationEditor.getHelper(AnnotationEditor.this).setText("");
				} catch (Exception e) {
				}
				try {
					if (AnnotationEditor.getChoice(AnnotationEditor.this) != null) {
						// Switching one of these display toggles clears the choice list.
						if (event.getSource().equals(AnnotationEditor.getShowGrid(AnnotationEditor.this))
								|| event.getSource().equals(
										AnnotationEditor.getShowBorders(AnnotationEditor.this))
								|| event.getSource().equals(
										AnnotationEditor.getShowText(AnnotationEditor.this))
								|| event.getSource().equals(
										AnnotationEditor.getShowNumbers(AnnotationEditor.this)))
							AnnotationEditor.getChoice(AnnotationEditor.this).removeAll();
						if (AnnotationEditor.getShowArrows(AnnotationEditor.this) != null && event.getSource().equals(
								AnnotationEditor.getShowArrows(AnnotationEditor.this)))
							AnnotationEditor.getChoice(AnnotationEditor.this).removeAll();
					}
				} catch (Exception e) {
				}

				AnnotationEditor.refreshView(AnnotationEditor.this);
				AnnotationEditor.getAnnotation(AnnotationEditor.this).setOptions(
						AnnotationEditor.getText(AnnotationEditor.this));
				AnnotationEditor.applyAnnotation(AnnotationEditor.this,
						AnnotationEditor.getAnnotation(AnnotationEditor.this),
						AnnotationEditor.getDocument(AnnotationEditor.this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ItemChangeHandler() {
			super();
		}
	}

	class DelayedEventTask implements Runnable {

		public final void run() {
			try {
				valritor.util.StartupUtil.waitFor(edx, 41,
						AnnotationEditor.getDocumentKey(AnnotationEditor.this));
				activeTarget.handleEvent(new Event(this, 10, ""));
				activeTarget.handleEvent(new Event(this, 16, ""));
				Config.setPendingEvent(null);
			} catch (Exception e) {
			} finally {
				// The target is dropped in every case, so each task fires its two events at most
				// once.
				activeTarget = null;
			}

		}

		public DelayedEventTask(ActivationListener target, int delay) {
			activeTarget = null;
			// Default delay, always replaced by the constructor argument.
			edx = 2000;
			activeTarget = target;
			edx = delay;

		}

		ActivationListener activeTarget;
		int edx;
	}

	class ActionFireTask implements Runnable {

		public final void run() {
			try {
				valritor.util.StartupUtil.waitFor(Config.clickDelay, 37,
						AnnotationEditor.getDocumentKey(AnnotationEditor.this));
				// A click is dispatched only while busy and with a selection of 0 or more. Events
				// are suppressed and the timestamp is set first.
				if (AnnotationEditor.isBusy(AnnotationEditor.this)
						&& AnnotationEditor.getLastSelection(AnnotationEditor.this) >= 0) {
					AnnotationEditor.setSuppressEvents(AnnotationEditor.this, true);
					AnnotationEditor.setLastTimestamp(AnnotationEditor.this, System.currentTimeMillis());
					AnnotationEditor.dispatchEvent(AnnotationEditor.this, new ClickEvent(
							AnnotationEditor.getImageCache(AnnotationEditor.this), 1, annotType, delay,
							AnnotationEditor.getImageCache(AnnotationEditor.this).getZoomLevel(), repeat,
							AnnotationEditor.getDocumentKey(AnnotationEditor.this)));
				}
			} catch (Exception e) {
			} finally {
				// Runs whether or not a click was sent or an exception occurred.
				AnnotationEditor.dispatchEvent(AnnotationEditor.this, null);
			}

		}

		public ActionFireTask(int type, int delayTime, boolean repeatEvent) {
			annotType = 0;
			delay = 0;
			repeat = true;
			annotType = type;
			delay = delayTime;
			repeat = repeatEvent;

		}

		int annotType;
		int delay;
		boolean repeat;
	}

	class RefreshTask implements Runnable {

		public void run() {
			try {
				AnnotationEditor.getImageCache(AnnotationEditor.this).redraw(
						AnnotationEditor.getImageCache(AnnotationEditor.this).getCurrentPage(), false,
						AppUtil.refreshAll);
			} catch (Exception e) {
			}

		}

		RefreshTask() {
		}
	}

	public boolean drawAnnotation(PageImage image, int x, int y, int mode, Annotation annotation,
			DocumentPanel parent, ActivationListener listener) {
		if (isBusy2())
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
			boolean flag = dragShape(image, x, y, mode, annotation, parent, listener);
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
			DialogUtil.showException(e, "Security Problem", parent, 30, listener, key);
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
		// password for type 7. The fallback runs only while dirty2 is false.
		if (AppUtil.isEmpty(storedPassword) &&
				!dirty2)
				storedPassword = securityModel.getDefaultPassword();
		if (AppUtil.isEmpty(storedPassword) &&
				!dirty2 &&
				annotation.getType()
				== 7)
				storedPassword = securityModel.getTypePassword();
		if (!AppUtil.isEmpty(storedPassword) &&
				!dirty2) {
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
							if (AppUtil.verifyPassword(enteredPassword, AppUtil.encode(
									storedPassword, 2, s), loader, parent, s, listener))
								AppUtil.rememberPassword(enteredPassword, s);
							else {
								continueFlag = 0;
								DialogUtil.showMessage(resourceString(569),
										resourceString(654), listener, s);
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

		ReflectionUtil securityLibrary = loadSecurityLibrary(key, (AnnotationHost) parent);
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

				if (jiLogManager.isTrace(12) )
					jiLogManager.logText(key,
							"Calling P8 Security dialog for annotation (no previous xml)" +
							" - docID=" + ID +
							" annotationID=" + fnAnnotatedID +
							" requestURL=" + requestURL +
							" show:" + show );

				result =
					securityLibrary.showDialog(ID, fnAnnotatedID, requestURL, show);

				if (jiLogManager.isTrace(12) )
					jiLogManager.logText(key, "XML returned from security dialog:" + result);
			}
			else
			{
				if (jiLogManager.isTrace(12) )
					jiLogManager.logText(key, "Calling P8 Security dialog for annotation (existing xml)" +
							" - docID=" + ID +
							" annotationID=" + fnAnnotatedID +
							" requestURL=" + requestURL +
							" xml:" + p8SecurityXML );

				result =
					securityLibrary.showDialog(ID, fnAnnotatedID, requestURL, p8SecurityXML);

				if (jiLogManager.isTrace(12) )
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
				if (jiLogManager.isTrace(12) )
					jiLogManager.logText(key, "Failed during call to clean up Ce Security library");
			}

		}

		}

			catch (Exception e)
			{
				e.printStackTrace();
				if (jiLogManager.isTrace(12) )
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
			renderer2 = new AnnotationDialog(
					(Frame) container, annotation, s, securityHandler, annotationVersion, this, loader, listener,
					parent, dirty2, text);
		else if (container instanceof Dialog)
			renderer2 = new AnnotationDialog(
					(Dialog) container, annotation, s, securityHandler, annotationVersion, this, loader, listener,
					parent, dirty2, text);
		else
		{
			layoutbase = new LayoutBase();
			renderer2 = new AnnotationDialog(layoutbase,
					annotation, s, securityHandler, annotationVersion, this, loader, listener, parent, dirty2,
					text);
		}
		renderer2.show();
		// Blocks until the dialog closes, so isConfirmed is read only after the user is done.
		renderer2.waitForClose();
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

		SecurityLibrary securityLibrary = loadCustomSecurityLibrary(s, parent);
		if (securityLibrary != null)
		{
			requestURL = parent.getParameter(DocumentFlags.securityUrl);
			ID = parent.getDocumentId(annotation.getPageNumber(-1));
			fnAnnotatedID = annotation.getPluginId();

			if (existingSecurity == null)
			{
				if (jiLogManager.isTrace(12) )
					jiLogManager.logText(s,
							"Calling Custom Security dialog for annotation (no previous text)" +
							" - docID=" + ID +
							" annotationID=" + fnAnnotatedID +
							" requestURL=" + requestURL +
							" show:" + show );

				String result =
					securityLibrary.showDialog(ID, fnAnnotatedID, requestURL, show);

				if (jiLogManager.isTrace(12) )
					jiLogManager.logText(s, "XML returned from security dialog:" + result);


				if (result != null)
				{
					securityXML = result;
					bSave = true;
				}


			}
			else
			{
				if (jiLogManager.isTrace(12) )
					jiLogManager.logText(s, "Calling P8 Security dialog for annotation (existing xml)" +
							" - docID=" + ID +
							" annotationID=" + fnAnnotatedID +
							" requestURL=" + requestURL +
							" xml:" + existingSecurity );

				String result =
					securityLibrary.showDialog(ID, fnAnnotatedID, requestURL, existingSecurity);

				if (jiLogManager.isTrace(12) )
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
				if (jiLogManager.isTrace(12) )
					jiLogManager.logText(s, "Failed during call to clean up Custom Security library");
			}

		}

		}

			catch (Exception e)
			{
				e.printStackTrace();
				if (jiLogManager.isTrace(12) )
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
					if (jiLogManager.isTrace(12))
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
					if (jiLogManager.isTrace(12))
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
			if (renderer2 != null) {
				renderer2.close();
				renderer2 = null;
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
						.append(AppUtil.format(entry.getDate(), key))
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
						titleText = AppUtil.replace(titleText, "...",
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
							n = textDialog.show(resourceString(302)+" "+entry.getPageNumber(-1)+": "+titleText,
									messageText, textInput, this.annotationImage, true,
									false, key, 48, '\000', flag1, !AppUtil.multipleTextDialogs, flag2,
									textDialogListener, flag4, errorCode, 1);
						else
							n = textDialog.show(resourceString(302)+" "+entry.getPageNumber(-1)+": "+titleText,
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
								DocumentFlags.getInt(key,DocumentFlags.maxTextLength)
							> 0
								&& n.length() >
								DocumentFlags.getInt(key,DocumentFlags.maxTextLength)
								) {

							String s11 = AppUtil.replace(
									resourceString(1090), "<#>",
									"" +

									DocumentFlags.getInt(key,DocumentFlags.maxTextLength)
									);
							DialogUtil.showMessage(
									AppResources.getAppTitle(key), s11,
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
					boolean flag5 = false;
					return flag5;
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
			boolean flag) {
		if (newText != null) {
			if (AppUtil.isEmpty(newText))
				newText = "";
			// Empty text is accepted only when flag is set. A null entry, such as a cancelled
			// dialog, always returns false.
			if (!AppUtil.isEmpty(newText) || flag) {
				boolean flag1 = true;
				// No change is recorded when the entry equals the previous text. Example: previous
				// "abc", entry "abc" gives flag1 false, so the result is just flag.
				if ((!AppUtil.isEmpty(textInput) || flag) && newText.equals(textInput))
					flag1 = false;
				if (flag1) {
					setAnnotationText(document, annotation, newText, true);
					annotation.setLastModified(AppUtil.currentTimestamp(), text);
					annotation.setImageSize(new Dimension(activeShape.getWidth(), activeShape.getHeight()),
							activeShape.resolution);
					removeAnnotation(annotation);
				}
				return flag1 || flag;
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

	private AnnotationDialog renderer2 = null;
	private boolean dirty2 = false;
	private boolean paused = false;
	static int instanceCount = 0;
	private ItemList dialogs = new ItemList("jiAnnotateDialogs");
	private Button actionButton = null;
	/**
	 * Static, so it is shared by every instance.
	 */
	private static String encoding = null;
	private String documentKey = null;
	private DimensionRef activeItem = null;
	private boolean dragging = false;
	private PageImage activeShape = null;
	private int selectedIndex = -1;
	private ImageView2 annotationImage = null;
	private DocumentPanel document = null;
	private int labelWidth = 60;
	private int bufferSize = 4;
	private int anchorX = 0;
	private boolean enabled = true;
	private boolean inPlace = false;
	private boolean dirty = false;
	private LongRectangle dialogFrame;
	private LongRectangle bottomPanel;
	private int callCount = 0;
	private ColorListener activeGraphic = null;
	private boolean active2 = false;
	private static int retryLimit = 3;
	private int selectedIndex2 = -1;
	private int currentIndex = 0;
	private int annotationVersion = 0;
	private String text = null;
	private int errorCode = 0;
	protected AnchorState model = null;
	boolean closed = false;
	private ItemList dialogListeners = null;
}

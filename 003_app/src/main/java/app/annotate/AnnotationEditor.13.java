package app.annotate;

import ji.annotate.api.AnnotationItem;
import ji.annotate.filter.SearchHost;
import app.awt.Extent;
import app.awt.ImagePanel;
import app.awt.PolygonExt;
import app.awt.Tooltip;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import ji.font.FontInfo;
import ji.font.FontUtil;
import app.graphic.DialogUtil;
import app.image.ImageView;
import app.image.PageImage;
import ji.res.MessageResources;
import ji.secure.Permission;
import ji.secure.SecurityModel;
import app.util.AppUtil;
import app.util.Defaults;
import app.util.Settings;
import ji.v1event.ActivationListener;
import ji.v1event.ChangeEvent;
import ji.v1event.ClickEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Locale;
import valritor.logging.jiLogManager;
import valritor.util.Trace;

// Creates annotations, runs the custom security library for new annotations and
// checks whether annotations may be burned or redacted.
public class AnnotationEditor
{
	private AnnotationHelper helper;
	private boolean checkOwner = false;
	private String userName = null;
	private boolean dragging = false;
	private boolean locked = false;
	static int instanceCount = 0;
	private ImagePanel imagePanel = null;
	private static int margin = 10;
	/**
	 * -1 means no annotation type is pending. createAnnotation sets it to the type, resetPending
	 * clears it, and continueAnnotation does nothing while it is negative.
	 */
	private int selectedIndex = -1;
	private long lastTime = -1L;
	private int currentIndex = -1;
	private ImageView annotationImage = null;
	private static int threshold = 3;
	private int delay = 40;
	private int clickCount = 0;
	private boolean firstPoint = true;
	private boolean busy = false;
	private Tooltip tooltip = null;
	private boolean finished = false;
	private boolean canUndo = false;
	private int startX = -1;
	private int startY = -1;
	/**
	 * isBusy reports true while this is non-null. ClickTask clears it when it ends.
	 */
	private Thread worker = null;
	private Button button = null;
	private String documentKey = null;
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
				Trace.log(Defaults.traceCategory, 37, editor.documentKey);
				if (isClickEnabled(editor) && getDragCount(editor) >= 0)
				{
					editor.active2 = true;
					editor.lastTime = System.currentTimeMillis();
					editor.dispatchClick(new ClickEvent(getView(editor), 1, x, y,
						getView(editor).getModifiers(), toggle, editor.documentKey));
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
		if (!isAcceptable(documentPanel))
		{
			jiLogManager.logAnnotText(documentKey,
				"Adding an annotation has been disabled");
			return null;
		}
		else if (documentPanel.hasAnnotationFilter() && !SearchHost.accepts(
			type, AnnotationUtil.getProperty(documentPanel, null,
				Annotation.typeFor(type, defaults), "burnable"),
			documentPanel.getFlag(DocumentFlags.BURN_ENABLED), documentPanel.getAllowedTypes()))
		{
			// A type rejected by the filter is reported to the user by name (message 1714).
			String typeName = AnnotationUtil.getTypeName(type, documentKey);
			DialogUtil.showError(MessageResources.formatMessage(1714, documentKey,
				new Object[]{typeName}), documentPanel, documentKey);
			return null;
		}
		// isNew comes from PRESERVE_SELECTION and decides whether new text starts selectable.
		boolean isNew = documentPanel.getFlag(DocumentFlags.PRESERVE_SELECTION);
		// A non-null defaults replaces the caller's colour, fill, font and degree even with nulls.
		// A null backgroundColor therefore turns fill off, and degree takes defaults.fontSize.
		if (defaults != null) color = defaults.foregroundColor;
		if (defaults != null) fillColor = defaults.backgroundColor;
		if (defaults != null) targetDevice = defaults.fontInfo;
		if (defaults != null) degree = defaults.fontSize;
		// These hold the image-space x and y of the screen point, not scales. Every shape starts
		// at this point.
		int scaleFactor = toImageX(pageImage, screenX, page);
		int scaleFactor2 = toImageY(pageImage, screenY, page);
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
				annot = ((Annotation)(AnnotationFactory.getInstance().createRect(
					fillColor, lineColor, styleId, documentPanel, new Rectangle(scaleFactor,
					scaleFactor2, 0, 0))));
				annot.setLabel(label);
				if (color != null) annot.setColor(color);
			}
			break;
			case 9:
			{
				if (color == null) color = documentPanel.getColor(DocumentFlags.DEFAULT_TEXT_COLOR);
				String content = AppUtil.normalize(text);
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, color, styleId, documentPanel)));
				annot.setOrigin3(pageImage.getOffsetX(), pageImage.getOffsetY(),
					pageImage.getScale());
				// Type 9 content goes through the security step before the inline-editable branch,
				// so both paths see it.
				runP8Security(documentPanel, annot, content);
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
						int height = AnnotationUtil.scaleByAngle(annot.getBaseSize(),
							annot.getFontSize(), annot.getFontAngle(), usePolygon);
						targetDevice.font = new Font(FontUtil.getDefaultFontName(),
							documentPanel.getInt(DocumentFlags.FONT_STYLE), height);
						targetDevice.family = FontUtil.deriveFont(targetDevice.font, Locale.ENGLISH);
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
					if (Settings.isEnabled(DocumentFlags.TEXT_SELECTABLE, documentKey))
					{
						boolean selectable = isNew;
						// Starts from isNew, but a type 7 result is made unselectable when
						// ALLOW_ADJUST is off and the page number or rotation is non-zero.
						if (selectable && !DocumentFlags.isEnabledFor(documentKey,
							DocumentFlags.ALLOW_ADJUST) && annot.getType() == 7
							&& (documentPanel.getCurrentPageNumber() != 0 ||
								documentPanel.getRotationValue() != 0))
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
				annot.setAutoFit(Settings.isEnabled(DocumentFlags.AUTO_FIT, documentKey));
			}
			break;
			case 7:
			{
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_TEXT_COLOR), styleId, documentPanel)));
				annot.setOrigin3(pageImage.getOffsetX(),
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
				if (DocumentFlags.forDocument(documentKey).isEnabled(
					DocumentFlags.USE_FONT_SERVICE))
				{
					String fontName = FontUtil.resolveFont(documentKey,
						FontUtil.getDefaultFontName(), documentPanel, listener,
						jiLogManager.isTrace(12));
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
							annot.getBaseSize(), annot.getFontSize(),
							annot.getFontAngle(), usePolygon);
						targetDevice.font = FontUtil.resolveFontObject(fontName,
							documentPanel.getInt(DocumentFlags.FONT_STYLE),
							height, listener, documentPanel, documentKey,
							jiLogManager.isTrace(12));
						targetDevice.family = FontUtil.deriveFont(targetDevice.font, Locale.ENGLISH);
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
				if (!AppUtil.isEmpty(text)) runP8Security(documentPanel, annot, text);
				if (!DocumentFlags.isEnabledFor(documentKey,
					DocumentFlags.ALLOW_ADJUST))
				{
					if (annot.getType() == 7)
					{
						if (documentPanel.getCurrentPageNumber() != 0 ||
							documentPanel.getRotationValue() != 0)
							annot.setSelectable(false);
					}
				}
			}
			break;
			case 2:
			{
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
				// Starts as a 1 by 1 box at the point, to be grown while dragging.
				annot.setBounds(scaleFactor, scaleFactor2, 1L, 1L);
				if (color != null) annot.setColor(color);
			}
			break;
			case 3:
			{
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
				Polygon points = new Polygon();
				// Polygon types start with one point; further points are added while editing.
				points.addPoint(scaleFactor, scaleFactor2);
				annot.setShape(type, points);
				if (color != null) annot.setColor(color);
			}
			break;
			case 6:
			{
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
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
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
				Polygon points = new Polygon();
				points.addPoint(scaleFactor, scaleFactor2);
				annot.setShape(type, points);
				if (color != null) annot.setColor(color);
			}
			break;
			case 12:
			{
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
				Polygon points = new Polygon();
				points.addPoint(scaleFactor, scaleFactor2);
				annot.setShape(type, points);
				if (color != null) annot.setColor(color);
			}
			break;
			case 14:
			{
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
				Polygon points = new Polygon();
				points.addPoint(scaleFactor, scaleFactor2);
				annot.setShape(type, points);
				annot.setFilled(true);
				if (color != null) annot.setColor(color);
			}
			break;
			case 4:
			{
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
				// Start and end are the same point, so the line has zero length until dragged.
				annot.setLine(scaleFactor, scaleFactor2, scaleFactor, scaleFactor2);
				if (showInfo) annot.setBorderVisible(true);
				if (color != null) annot.setColor(color);
			}
			break;
			case 5:
			{
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
				annot.setArrow(scaleFactor, scaleFactor2, scaleFactor, scaleFactor2);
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
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
				annot.setPoint(type, scaleFactor, scaleFactor2, 0L, 0L);
				if (color != null) annot.setColor(color);
				if (defaults != null) annot.setArrowStyle(defaults.arrowStyle);
			}
			break;
			case 13:
			{
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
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
				annot = ((Annotation)(AnnotationFactory.getInstance().create(
					label, documentPanel.getColor(DocumentFlags.DEFAULT_LINE_COLOR), styleId, documentPanel)));
				// Notes get a default width and height rather than zero size.
				annot.setNoteBounds(scaleFactor, scaleFactor2,
					AppUtil.getDefaultWidth(),
					AppUtil.getDefaultHeight(),
					"", documentPanel.getFlag(DocumentFlags.SHOW_OUTLINE));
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
				annot.setHistoryId(annot.getAnnotationId());
				AnnotationUtil.stampType(annot,
					new StringBuffer("<type> ").append(Integer.toString(layerNumber)).
						append('-').append(annot.getTypeName()).toString(), documentPanel);
			}
			//attach the security if applicable
			SecurityModel security = annot.getSecurity();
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
				if (labelId == 1 && documentPanel.getInt(DocumentFlags.SECURITY_ID) != -1)
					security.setLevel(documentPanel.getInt(DocumentFlags.SECURITY_ID));
			}
			// The layer is always 2; the clamped layer number goes into the index.
			annot.setLayer(2);
			annot.setIndex(layerNumber);
			annot.setPersistent(true);
			annot.setViewBounds(new Dimension(pageImage.getWidth(), pageImage.getHeight()),
				pageImage.getOffsetX(), pageImage.getOffsetY(), pageImage.getScale());
			annot.setTransform(pageImage.getTransform().getMatrix());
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
			annot.getSecurity().setEnabled(true);
			// A non-null defaults replaces creator, subject and title even with nulls; null values
			// are then not written.
			if (defaults != null) creator = defaults.creatorName;
			if (defaults != null) subject = defaults.subjectName;
			if (defaults != null) title = defaults.dateValue;
			if (creator != null) annot.getSecurity().setCreator(AppUtil.
				encodeSecretSafe(creator));
			if (subject != null) annot.getSecurity().setSubject(AppUtil.
				encodeSecretSafe(subject));
			if (title != null) annot.getSecurity().setTitle(AppUtil.
				encodeSecretSafe(title));
			if (defaults != null) annot.getSecurity().setAuthorFlags(defaults.layerOrder);
			if (defaults != null) annot.getSecurity().setFlags(defaults.opacityValue);
			if (defaults != null) annot.getSecurity().setKeywords(defaults.gridStep);
			if (defaults != null) annot.getSecurity().setMode(defaults.handleCount);
			if (defaults != null) annot.getSecurity().setOpacity(defaults.borderStyle);
			if (defaults != null) annot.getSecurity().setPermissionFlag(defaults.offsetFlag);
			if (defaults != null && defaults.extraInfo != null)
				annot.getSecurity().setExtra(defaults.extraInfo);
			annot.getSecurity().setEnabled(false);
			annot.setVisibleFlag(true, userName, checkOwner);
			annot.setPinned(true);
			lastTime = annot.getCreated();
			annot.setNote(AppUtil.currentTime(), userName, true);
			annot.setComment((String) null);
			annot.setFocused(false);
			// Permissions from DEFAULT_SETTINGS are applied only when that setting exists.
			if ((Settings.getStringSetting(DocumentFlags.DEFAULT_SETTINGS, documentKey)) != null)
				AnnotationUtil.applyPermissions(annot,
					(Settings.getStringSetting(DocumentFlags.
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
			new ChangeEvent(annotationImage, 19, selectedIndex));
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
			String docID = panel.getDocumentId(annotation.getPageRef(-1)), url = null;
			url = panel.getString(DocumentFlags.REQUEST_URL);
			boolean showUser = false;
			String permission = null;
			try
			{
				if (jiLogManager.isTrace(12)) jiLogManager.logText(documentKey,
					"Calling Custom Security dialog for new annotation - " +
					"docID=" + docID + " annotationID=null" +
					" requestURL=" + url + " show:" + showUser);
				permission = lib.requestPermission(docID,
					annotation.getAnnotationId(), url, showUser);
				if (jiLogManager.isTrace(12)) jiLogManager.logText(documentKey,
					"Data returned from security dialog:" + permission);
			}
			catch (Exception e)
			{
				if (jiLogManager.isTrace(12)) jiLogManager.logText(documentKey,
					"Failed during call to Custom Security library: " + e.getMessage());
				// On failure permission stays null, so no permission is added.
				jiLogManager.handleException(permission, e);
			}
			if (permission != null)
			{
				Permission fromLib = new Permission(permission, 1, 0);
				annotation.getSecurity().addPermission(fromLib);
			}
			// Cleanup is attempted whether or not the request succeeded. Its failure is only
			// traced.
			try
			{
				lib.cleanup();
				lib = null;
			}
			catch (Exception e)
			{
				if (jiLogManager.isTrace(12)) jiLogManager.logText(documentKey,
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
			boolean burnEnabled = panel.getFlag(DocumentFlags.BURN_ANNOTATIONS);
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
		else if (panel.getFlag(DocumentFlags.REDACT_ENABLED))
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
				if (jiLogManager.isTrace(12)) jiLogManager.logText(key,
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
			if (annot.getBaseType() == 7)
			{
				// Base type 7 is kept only with non-empty text.
				if (!AppUtil.isEmpty(annot.getText()))
				{
					annotationImage.dispatchEvent(new ChangeEvent(annotationImage, 21, selectedIndex));
					return true;
				}
			}
			else
			{
				// Base type 9 and type 8 are always kept, without commitAnnotation.
				if (annot.getBaseType() == 9)
				{
					annotationImage.dispatchEvent(new ChangeEvent(annotationImage, 21, selectedIndex));
					return true;
				}
				if (annot.getType() == 8)
				{
					annotationImage.dispatchEvent(new ChangeEvent(annotationImage, 21, selectedIndex));
					return true;
				}
				if (annot.getBaseType() != 3 && annot.getBaseType() != 6)
				{
					Extent extent = annot.getExtent();
					// One dimension is enough and the test is strict. With a minimum of 5, a 40 by
					// 0 line is kept and a 5 by 5 box is discarded.
					if (extent != null && (extent.width > Defaults.minimumSize
						|| extent.height > Defaults.minimumSize))
					{
						commitAnnotation(annot);
						annotationImage.dispatchEvent(new ChangeEvent(annotationImage, 21, selectedIndex));
						return true;
					}
				}
				else if (annot.getPoints() != null)
				{
					PolygonExt points = annot.getPoints();
					if (points.getPointCount() > 0)
					{
						// Polylines (base 3 and 6) are measured by the bounding box of their
						// points.
						Rectangle boundingBox = points.getBoundingBox();
						if (boundingBox != null && (boundingBox.width > Defaults.minimumSize
							|| boundingBox.height > Defaults.minimumSize))
						{
							commitAnnotation(annot);
							annotationImage.dispatchEvent(new ChangeEvent(annotationImage, 21, selectedIndex));
							return true;
						}
					}
				}
			}
		}
		// Every path that does not return true ends here, including a null annotation.
		annotationList.discard((AnnotationItem) annot, context);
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
			annotationImage.dispatchEvent(new ChangeEvent(annotationImage, 20, selectedIndex));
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
			return extendAnnotation(pageImage, page, x, y, annot, step, modifiers, released,
				documentPanel, listener);
		}
		return false;
	}
}

package app.annotate;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentOptions;
import app.document.DocumentPanel;
import app.graphic.AnnotationGraphics;
import app.image.ImageView2;
import app.image.PageImage;
import app.net.NetContext;
import app.util.AppUtil;
import app.util.ArrayUtil;
import app.util.Config;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

public class AnnotationEditor {
	private static Object lock = new Object();
	private AnnotationDrawer renderer;
	private boolean textFlag = false;
	private String text = null;
	private double zoomFactor;
	private int rotation2;
	private int anchorX2;
	private LongRectangle anchorRect;
	private int lineWidth;
	private boolean allowEdit;
	private boolean editMode = false;
	private boolean inSelection = false;
	private PageImage activeShape = null;
	private int selectedIndex = -1;
	private long lastTime = -1L;
	private ImageView2 annotationImage = null;
	private DocumentPanel document = null;
	private int canvasWidth = 40;
	private int bufferSize = 4;
	private double rotation = 0.0;
	private int anchorX = 0;
	private long anchorX3 = 0L;
	private long anchorY2 = 0L;
	private static boolean averageScale = true;
	private boolean autoAdjust = false;
	private static int defaultLimit = 100;
	private boolean suppressNotify = false;
	private ArrayUtil flagSet = new ArrayUtil(true, true);
	private boolean drawing2 = false;
	private boolean isDirty = false;
	private boolean currentState = false;
	private ToggleItem firstToggle = null;
	private ToggleItem lineToggle = null;
	private ToggleItem secondToggle = null;
	private String documentKey = null;
	private int auxValue = 0;
	private boolean auxFlag = false;
	private double zoomFactor2 = 1.0;
	private int renderOption = 0;
	private boolean secondaryMode = false;

	class DelayedEventTask implements Runnable {
		ActivationListener eventTarget = null;
		int delayMs = 2000;

		public DelayedEventTask(ActivationListener eventTarget, int delayMs) {
			this.eventTarget = eventTarget;
			this.delayMs = delayMs;
		}

		public final void run() {
			try {
				// Waits before posting events 10 then 16. An exception stops the remaining steps,
				// and the target is released in any case.
				StartupUtil.delay(delayMs, 41, AnnotationEditor.getDocumentKey(AnnotationEditor.this));
				eventTarget.post(new Event(this, 10, ""));
				eventTarget.post(new Event(this, 16, ""));
				Config.update(null);
			} catch (Exception e) {
				return;
			} finally {
				eventTarget = null;
			}
		}
	}

	class RefreshTask implements Runnable {
		public void run() {
			try {
				// Reload failures are ignored.
				AnnotationEditor.getImageCache(AnnotationEditor.this).reload(
						AnnotationEditor.getImageCache(AnnotationEditor.this).currentItem(), false,
						AppUtil.refreshMode);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * True while an image exists and isCropped2 is false.
	 */
	public final boolean isBusy() {
		if (annotationImage != null) {
			return !annotationImage.isCropped2();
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
			DocumentPanel document, int pageNum, ActivationListener handler, NetContext connection,
			boolean simpleDraw, boolean onlySelected, int scaleMode, boolean forceDraw) throws Exception {
		// In print mode an annotation hidden in either view or print is skipped unless forceDraw
		// is set.
		if (document.isPrintMode() && !forceDraw
				&& (annotation.isHiddenInView() || annotation.isHiddenInPrint())) {
			return;
		}
		if (document.isPreview() && annotation.getVisibility() == 2) {
			return;
		}
		AnnotationGraphics context = new AnnotationGraphics(graphics, annotationImage, flagSet.getValues(),
				document.getIntOption(DocumentOptions.RENDER_FLAGS));
		boolean editable = document.isEditable(annotation, editMode);
		if (document.isUserAware()) {
			boolean owned = annotation.isOwnedBy(text, textFlag);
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
						&& !document.getBoolOption(DocumentOptions.ATTRIBUTE_VISIBLE)) {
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
				if (annotation.isVisible() && annotation.isEnabled() && annotation.pageFor(page) == page
						&& annotation.isAllowed(editMode, text, textFlag)) {
					annotation.setAutoAdjust(autoAdjust);
					if (!simpleDraw) {
						annotation.setHighlighted(false);
						annotation.setOutlined(false);
					}
					switch (annotation.getType()) {
					case 1:
						if (simpleDraw) {
							drawSimple(context, annotation, document, onlySelected, handler, scaleMode);
							break;
						}
						drawRectangle(pageImage, context, annotation, document, handler, editable);
						break;
					case 2:
						if (simpleDraw) {
							drawSimple(context, annotation, document, onlySelected, handler, scaleMode);
							break;
						}
						drawOval(pageImage, context, annotation, document, handler, true, editable);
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
								drawSimple(context, annotation, document, onlySelected, handler, scaleMode);
							} else {
								drawPolygon(pageImage, context, annotation, document, handler, editable);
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
							drawSimple(context, annotation, document, onlySelected, handler, scaleMode);
							break;
						}
						drawLine(pageImage, context, annotation, document, handler, editable);
						break;
					case 5:
						if (simpleDraw) {
							drawSimple(context, annotation, document, onlySelected, handler, scaleMode);
							break;
						}
						// Arrows are drawn only when editable; otherwise type 5 is drawn as a
						// plain line.
						if (editable) {
							drawArrow(pageImage, context, annotation, document, handler, editable);
							break;
						}
						drawLine(pageImage, context, annotation, document, handler, editable);
						break;
					case 7:
					case 9:
						if (simpleDraw) {
							drawSimple(context, annotation, document, onlySelected, handler, scaleMode);
							break;
						}
						if (AppUtil.useLocking()) {
							// The lock is static, so this serialises renderer calls across all
							// editors.
							synchronized (lock) {
								if (renderer != null) {
									renderer.draw(pageImage, context, annotation, document, handler, connection, page,
											this, documentKey, anchorRect, editMode, anchorX2, zoomFactor, rotation,
											selectedIndex, lastTime, renderOption, autoAdjust, currentState, isBusy(),
											annotationImage.isAnnotating(), allowEdit, zoomFactor2, secondaryMode,
											rotation2, editable);
								}
							}
							break;
						}
						if (renderer != null) {
							renderer.draw(pageImage, context, annotation, document, handler, connection, page, this,
									documentKey, anchorRect, editMode, anchorX2, zoomFactor, rotation, selectedIndex,
									lastTime, renderOption, autoAdjust, currentState, isBusy(),
									annotationImage.isAnnotating(), allowEdit, zoomFactor2, secondaryMode, rotation2,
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
					if (AppUtil.clearStaleFlags && annotation.needsReset(rotation2)) {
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
						LongRectangle r2 = annotation.getRect();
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
						ppl.addLongPoint(s);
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
						ppl.addLongPoint(s);
						ppl.addLongPoint(s2);
						annotation.setSavedShape(ppl);
					}
					break;
				case 9:
					if (annotation.getSavedShape() == null) {
						double scale = annotation.getScale();
						LongRectangle r2 = annotation.getRect();
						// Uses the scaled size, or the measured box when the size is not fixed.
						// Corners are stored in the same order as for type 1.
						LongRectangle r7 = new LongRectangle(r2.x, r2.y, (int) (r2.width * scale),
								(int) (r2.height * scale));
						if (!annotation.hasFixedSize()) {
							r7 = new LongRectangle(measureBox(annotation, g, activeShape).getBox());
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
					LongRectangle r = annotation.getRect();
					int[] xpoints = ppl.getXPoints();
					int[] ypoints = ppl.getYPoints();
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
							annotation.setRect(r.x, r.y, r.width, r.height);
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
					int[] oXpoints = secondPoint.getXPoints();
					int[] oYpoints = secondPoint.getYPoints();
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
					int npoints = ppl7.getPointCount();
					int[] xpoints7 = ppl7.getXPoints();
					int[] ypoints7 = ppl7.getYPoints();
					int[] scX = ppl2.getXPoints();
					int[] scY = ppl2.getYPoints();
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
					int[] xpoints = secondPoint.getXPoints();
					int[] ypoints = secondPoint.getYPoints();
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
					LongRectangle r = annotation.getRect();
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
						annotation.setRect(r.x, r.y, tempGlobalWidth, tempGlobalHeight);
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
}

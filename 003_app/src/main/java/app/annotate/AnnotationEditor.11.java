package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import app.awt.DimensionRef;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentPanel;
import app.graphic.GraphicsContext;
import app.image.ImageView2;
import app.util.AppUtil;
import app.util.Config;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/**
 * Paints an annotation's edit handles, expand box, toolbar and highlight layers, and works out the
 * area that must be repainted afterwards. Placement results are kept in fields so that drawLabel
 * can use them later.
 */
public class AnnotationEditor {
	private static int instanceCounter = 0;
	/**
	 * Set by the toolbar placement loop to the toolbar's x position. buttonSize holds its y,
	 * labelWidth its width and handleSize its height.
	 */
	private int canvasWidth = 40;
	private int buttonSize = 40;
	private int labelWidth = 60;
	private int handleSize = 20;
	private String documentKey = null;
	private int clickCount = 0;
	private int handleDiameter = 0;
	private int handleRadius = 0;
	private LongRectangle buttonArea = null;
	/**
	 * Drives all handle geometry. With 10, the hit area is 12 px, handleRadius is 6,
	 * handleDiameter is 10 and clickCount is 5.
	 */
	private static int handleSize2 = 10;
	private int alignIndex = 0;
	private int contentWidth = 0;
	private int contentHeight = 0;
	private static int idCounter = 0;
	private static int borderWidth = 2;
	private boolean enabled2 = true;
	private int buttonPadding = 0;
	private int buttonSpacing = 2;
	// guards against re-entrant painting
	private boolean debugMode = false;
	private LongRectangle anchorRect;
	private boolean inSelection = false;
	private boolean active2 = false;
	private DimensionRef activeItem = null;
	private ItemList drawer = null;
	private int activeMask = 0;
	private boolean dirty2 = false;
	private int layoutFlags = 0;
	private boolean drawing2 = false;
	private String tmp2 = null;
	private int itemCount = 0;
	/**
	 * Index of the toolbar placement tried last. When a fit is found, this is the placement that
	 * was used.
	 */
	private int activeIndex = -1;
	private ImageView2 annotationImage = null;
	AnnotationMarker pendingDraw = null;

	/**
	 * Waits delayMs, then sends events 10 and 16 to the target in that order and resets the
	 * config. Any exception is dropped. The target reference is always cleared afterwards, so the
	 * task cannot fire twice.
	 */
	class DelayedEventTask implements Runnable {
    	ActivationListener eventTarget = null;
    	int delayMs = 2000;

		public DelayedEventTask(ActivationListener target, int delayMs) {
			this.eventTarget = target;
			this.delayMs = delayMs;
		}
		
		public final void run() {
			try {
		    	valritor.util.StartupUtil.sleep(delayMs, 41, AnnotationEditor.getDocumentKey(AnnotationEditor.this));
				eventTarget.onActivate(new Event(this, 10, ""));
				eventTarget.onActivate(new Event(this, 16, ""));
				Config.reset(null);
			} catch (Exception e) {
			} finally {
				eventTarget = null;
			}
		}
	}

	class RefreshTask implements Runnable {

		RefreshTask() {
		}

		/**
		 * Refreshes the current page in the default mode. Failures are ignored so that a
		 * background refresh never throws.
		 */
		public void run() {
			try {
				AnnotationEditor.getImageCache(AnnotationEditor.this).refresh(
						AnnotationEditor.getImageCache(AnnotationEditor.this).getCurrentPage(), false,
						AppUtil.DEFAULT_MODE);
			} catch (Exception e) {
			}
		}
	}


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

				if (debugMode) break;
				
				try {
					// Set before any work so that a nested call stops at the guard above. The
					// finally clears it even when painting throws.
					debugMode = true;

					boolean drawActive = true;

					if (!annotation.isActivated()) {
						if (jiLogManager.isTrace(23))
							jiLogManager.logText(documentKey, "ann actd=false");
				    	drawActive = false;							
					}

					if (!pendingUndo && annotationImage.undoDepth() > 0 && pendingDraw != null) {
						if (jiLogManager.isTrace(23))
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

					int numPoints = points.pointCount();
					// Starts at the item size and at 0, so the min/max passes shrink and grow from
					// there.
					int minX = (int) activeItem.width;
					int minY = (int) activeItem.height;
					int maxX = 0;
					int maxY = 0;

					if (drawActive) annotation.setAnchorsShown(true);
					
					LongPoint polyPoint = null;
					
					
					// Without editing, bounds come from the raw points and the anchors are reset.
					// With editing, the loop below recomputes them with handle margins.
					if (!isEditable(annotation, tmp2, dirty2, document)) {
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
						minX = (int) activeItem.width;
						minY = (int) activeItem.height;
						maxX = 0;
						maxY = 0;
					}

					
					numPoints = points.pointCount();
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

					if (jiLogManager.isTrace(23))
						jiLogManager.logText(documentKey, "ann anch 1");
					
					if (isEditable(annotation, tmp2, dirty2, document)) {
						if (jiLogManager.isTrace(23))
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
					
					if (isEditable(annotation, tmp2, dirty2, document)) {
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


					boolean focusable = isVisibleItem(annotation, tmp2, dirty2, document);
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


					if (jiLogManager.isTrace(23))
						jiLogManager.logText(documentKey, "ann dr 1");

					if (hasControlPoints) {
						if (jiLogManager.isTrace(23))
							jiLogManager.logText(documentKey, "ann dr 2");
						// Type 7 gets a border only when it is filled.
						if (annotation.getType() == 7) {
							if (annotation.isFilled()) {
								if (jiLogManager.isTrace(23))
									jiLogManager.logText(documentKey, "ann dr 3");
								if (drawActive) {
									if (jiLogManager.isTrace(23))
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
								updateButtonState();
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


					annotation.setRepaintBounds(bounds);
				} catch (Exception e) {
					jiLogManager.handleException(documentKey, e);
				} finally {
					debugMode = false;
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
			if (!annotation.isShown() || !annotation.isActivated()) break;

			GraphicsContext br = gc.copy();
			Graphics layerGraphics = br.getGraphics();
			Color directorySeparator = java.awt.Color.white;

			LongRectangle boundRect = annotation.getShapeBounds();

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


}

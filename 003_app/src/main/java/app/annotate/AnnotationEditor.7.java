package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Vector;
import ji.annotate.api.AnnotationCollection;
import app.awt.ElementIterator;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.GraphicsContext;
import app.image.PageImage;
import app.util.AppUtil;
import ji.v1event.ActivationListener;

/**
 * Responsible for drawing annotations.
 */
public class AnnotationEditor 
{
	private AnnotationDrawer renderer;
	
	private String strDebug = null;
	
	private int rotation2 = 0;
	
	private static int HANDLE_SIZE = 10;
	
	private double rotation = 0;
	private int dragStartX = 0;


	private int anchorX = 0;
	private int anchorX2 = 0;
	private int anchorY = 0;
	private int pageHeight = 0;
	private long anchorX3 = 0;
	private long anchorY2 = 0;
	private boolean autoAdjust = false;
	
	private boolean enabled = true;

	private boolean canUndo = false;

	private boolean active2 = false;

	private boolean dirty3 = false;

	private ItemList drawer = null;
	
	private int clickX = 0;

	private double scale = 1.00;

	class FocusHandler extends FocusAdapter
	{
		private final AnnotationEditor owner;

		FocusHandler()
		{
			owner = AnnotationEditor.this;
		}

		public void focusGained(FocusEvent event)
		{
			try
			{
				// The event source is cast to Component. Any exception from the cast or the call
				// is ignored, so losing track of focus never interrupts event handling.
				AnnotationEditor.setFocusedComponent(owner, (Component) event.getSource());
			}
			catch(Exception ex)
			{
				return;
			}
			return;
		}
	}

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
				if (originalSize.width != pageImage.getImageWidth())
				{
					scaled = scaled * pageImage.getImageWidth() / originalSize.width;
				}
				else if (originalSize.height != pageImage.getImageHeight())
				{
					scaled = scaled * pageImage.getImageHeight() / originalSize.height;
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
						annotation.setStart(mapPointForAnnotation(annotation.getStart(), annotation, pageImage));
						annotation.setSecondPoint(mapPointForAnnotation(annotation.getSecondPoint(), annotation, pageImage));
						annotation.setThirdPoint(mapPointForAnnotation(annotation.getThirdPoint(), annotation, pageImage));
						break;
					case 3:
					case 6:
						annotation.setScaledSize(scaleLength(annotation.getRawSize(), annotation, pageImage));
						break;
					case 4:
					case 5:
						annotation.setStart(mapPointForAnnotation(annotation.getStart(), annotation, pageImage));
						annotation.setEnd(mapPointForAnnotation(annotation.getEnd(), annotation, pageImage));
						break;
					case 7:
					case 9:
						annotation.setStart(mapPointForAnnotation(annotation.getStart(), annotation, pageImage));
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
							LongPoint start = annotation.getStart();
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
					height = Math.max(pageImage.viewHeight, pageImage.getImageHeight());
					width = pageImage.getImageWidth();
				}
				else
				{
					height = pageImage.getImageHeight();
					width = Math.max(pageImage.viewWidth, pageImage.getImageWidth());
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

	public final void refresh2()
	{
		if (renderer != null)
		{
			renderer.reset();
		}
	}

	private final void drawShape(PageImage pageImage, GraphicsContext context, Annotation annotation, DocumentPanel documentPanel, ActivationListener listener, boolean highlight) throws Exception
	{
		if (checkBounds(annotation.getStoredBounds(), annotation, context, pageImage))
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
				AnnotationCollection pageAnnotations = documentPanel.getAnnotations(annotation.getPage(-1));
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


			polygon = renderPolygon(context, corners, annotation, annotation.isFilled(), outlined, documentPanel, lineWidth, false, drawnBounds, null, 0, highlight, highlight);
			// The context is flushed before selection bounds are computed from the rendered
			// polygon.
			context.flush();

			if (annotation.isSelected())
			{
				LongRectangle selectionBounds = computeShapeBounds(context, annotation, polygon, documentPanel, documentPanel, AnnotationLayout.create(1, annotation, pageImage, rotation, autoAdjust), listener);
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
		LongRectangle rect = mapRectToContext(annotation.getRectangle(), context, annotation);
		LongPoint topLeft = new LongPoint(rect.x, rect.y);
		LongPoint topRight = new LongPoint(rect.x + rect.width, rect.y);
		LongPoint bottomRight = new LongPoint(rect.x + rect.width, rect.y + rect.height);
		LongPoint bottomLeft = new LongPoint(rect.x, rect.y + rect.height);
		PolygonExt polygon = new PolygonExt();

		// The corner order starts at the corner that is top left after rotation
		switch (AppUtil.normalizeRotation(rotation2 + annotation.getRotation()))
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
		LongPoint start = annotation.getStart();
		LongPoint end = annotation.getEnd();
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
						renderPolygon(context, wing, annotation, false, false, documentPanel, 1, false, headBounds, null, 0, highlight, highlight);
						PolygonExt otherWing = new PolygonExt();
						otherWing.addPoint(endHead.getPoint(0));
						otherWing.addPoint(endHead.getPoint(2));
						renderPolygon(context, otherWing, annotation, false, false, documentPanel, 1, false, headBounds, null, 0, highlight, highlight);
					}
					else
					{
						renderPolygon(context, endHead, annotation, true, true, documentPanel, 1, false, headBounds, null, 0, highlight, highlight);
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
						renderPolygon(context, wing, annotation, false, false, documentPanel, 1, false, headBounds, null, 0, highlight, highlight);
						PolygonExt otherWing = new PolygonExt();
						otherWing.addPoint(startHead.getPoint(0));
						otherWing.addPoint(startHead.getPoint(2));
						renderPolygon(context, otherWing, annotation, false, false, documentPanel, 1, false, headBounds, null, 0, highlight, highlight);
					}
					displayArea = annotation.getDisplayArea();
				}
				LongRectangle lineBounds = new LongRectangle();
				if (drawLine)
				{
					renderPolygon(context, line, annotation, false, true, documentPanel, getLineWidth(annotation, pageImage), false, lineBounds, null, 0, highlight, highlight && annotation.getStyle() != 4 && annotation.getStyle() != 5);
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
					annotation.setSelectionArea(lineBounds);
					boolean sloped = true;
					if (start.x == end.x || start.y == end.y)
					{
						sloped = false;
					}
					// Selection hit bounds are only computed for screen output, never while
					// printing.
					if (!context.isPrinting())
					{
						LongRectangle selectionBounds = computeArrowBounds(context, annotation, hitPath, documentPanel, documentPanel, AnnotationLayout.create(1, annotation, pageImage, rotation, autoAdjust), allPoints, sloped, listener, false, false);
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

}

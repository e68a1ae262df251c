package app.annotate;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentPanel;
import app.graphic.GraphicsContext;
import app.image.ImageView2;
import app.image.PageImage;
import app.util.AppUtil;
import app.util.Config;
import ji.v1event.ClickEvent;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

/**
 * Paints annotations on a document page.
 */
public class AnnotationEditor
{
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
  private String _cs12 = null;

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
    Color displayColor = selectDisplayColor(anno, dontDrawInterior, diffPanel, _lineWidth, _allowEdit);
    Color displayColor2 = selectForegroundColor(anno, dontDrawInterior, diffPanel, _lineWidth, _allowEdit);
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
        g.resetPaint();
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
        // A closed path starts the outline with its last point, so the first corner connects back
        // to it.
        if (!anno.isOpenPath())
        {
          finalShape.addPoint(points[point_len - 1], points2[point_len - 1]);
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
            jiLogManager.handleException(_cs12, e);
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
            g.resetPaint();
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
                g.resetPaint();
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
        PolygonExt arrowShape = buildArrowHead(_activeShape, anno, shape, arrowSize);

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
              g.resetPaint();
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
      g.setPatternColor(_colorGCPaint);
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

    anno.setScreenBounds(shapeBounds.x, shapeBounds.y, shapeBounds.width, shapeBounds.height);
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
        if (annotation.resolvePage(pageNumber)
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
    if (!annotation.isOwnedBy(currentText_, drawDisabled_) &&
        !annotation.isShared())
    {
      if (_anchorRectImage == null)
      {
        return false;
      }
      if (!_anchorRectImage.enforcesOwnership())
      {
        return true;
      }
    }

    // Permission to edit all annotations accepts regardless of the busy state.
    if ((_anchorRectImage != null) && _anchorRectImage.canEditAllAnnotations())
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
          Rectangle gc_bounds = g.getClipRect();
          if (gc_bounds != null && ((gc_bounds.width > 0) ||
              (gc_bounds.height > 0)))
          {
            shiftedBounds = shiftedBounds.intersect(new LongRectangle(gc_bounds));
          }
        }

        LongRectangle intersect_rect = null;

        // The comparison area is taken in priority order: the close rectangle while editing, then
        // the hover bounds, then the anchor rectangle.
        if (_canEdit && (_closeRect != null))
        {
          intersect_rect = _closeRect.intersect(shiftedBounds);
        }
        else if (hoverBounds != null)
        {
          intersect_rect = hoverBounds.intersect(shiftedBounds);
        }
        else
        {
          intersect_rect = _anchorRect.intersect(shiftedBounds);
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

  class ActionFireTask implements Runnable
  {
    int annotType = 0;
    int delay = 0;
    boolean repeat = true;

    public ActionFireTask(int annotType, int delay, boolean repeat)
    {
      this.annotType = annotType;
      this.delay = delay;
      this.repeat = repeat;
    }

    /**
     * Errors are swallowed so that they never reach the caller.
     */
    public final void run()
    {
      try
      {
        StartupUtil.trace(Config.traceLevel, 37, _cs12);

        // An event is dispatched only when a click is pending and a selection index is 0 or
        // greater.
        if (AnnotationEditor.hasPendingClick(AnnotationEditor.this)
            && AnnotationEditor.getLastSelection(AnnotationEditor.this) >= 0)
        {
          setSuppressEvents(true);
          setLastTimestamp(System.currentTimeMillis());
          dispatchEvent(new ClickEvent(
              getImageCache(), 1,
              annotType, delay,
              getImageCache().getCurrentState(), repeat, _cs12));
        }
      }
      catch (Exception e)
      {
        return;
      }
      finally
      {
        // dispatchEvent(null) always runs, whether or not a click was dispatched, and also after
        // an error.
        dispatchEvent(null);
      }
    }
  }

}

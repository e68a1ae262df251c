package app.annotate;

import java.awt.Color;
import java.awt.Rectangle;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentPanel;
import app.graphic.GraphicsContext;
import app.image.PageImage;
import app.util.AppUtil;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

//----------------------------------------------------------------------------
// AnnotationEditor
//
// Description:
//
//   This class paints annotations.
//
//----------------------------------------------------------------------------
public class AnnotationEditor
{
   private AnnotationDrawer renderer;

   private double zoomFactor;
   private int viewRotation;
   private LongRectangle anchorRect;

   private boolean editMode = false;

   private int bufferSize = 4;
   private double rotation = 0.0;

   private int currentState = 0;

   private boolean autoAdjust = false;

   private boolean enabled = true;

   private static int defaultLimit = 100;

   private boolean hideInvisible = false;

   private String documentKey = null;

   private ItemList drawer = null;
   private int clickX = 0;
   private int clickY = 0;
   private boolean dragging = false;

   /**
    * This refreshes the page the cache reports as current. Any exception is dropped, so the task
    * never throws to whatever runs it.
    */
   class RefreshTask implements Runnable
   {
      public void run()
      {
         try
         {
            getImageCache()
               .refresh( getImageCache().getCurrentPage(),
                             false, AppUtil.defaultRefreshMode );
         }
         catch ( Exception e )
         {}
      }
   }

   private final void paintAnnotation(
         PageImage imageCache,
         GraphicsContext g,
         Annotation annotation,
         DocumentPanel document,
         ActivationListener listener,
         boolean refreshing) throws Exception
   {
      int inset = 0;
      PolygonExt rPoly = transformPath( annotation.getPoints(), g );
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
               annotation.getRotationSteps(),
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
            if ( annotation.isDoubleArrow() )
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
                     annotation.getRotationSteps(),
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
                           annotation.getRotationSteps(),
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
            LongRectangle textRectangle = drawLabelRect(
                  g, annotation, textShape, document, document,
                  AnnotationLayout.layoutFor(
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
}

package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import app.util.Platform;
import app.util.AppUtil;
import app.util.Config;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.awt.ItemList;
import app.document.DocumentPanel;
import app.document.DocumentFlags;
import app.image.ImageView2;
import app.image.PageImage;
import app.graphic.GraphicsContext;
import ji.v1event.Event;
import ji.v1event.ActivationListener;
import ji.v1event.ClickEvent;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

public class AnnotationEditor {
	private boolean dirty2=false;
	private String text=null;
	/** rotation angle of the image */
    private int rotation2 = 0;
    private LongRectangle bottomPanel = null;
    private int lineWidth;
    private boolean allowEdit;
    private boolean paused = false;
    
    static int instanceCount = 0;
    /** document image panel */
    private ImageView2 annotationImage = null;
    /** rotation angle */
    private double rotation = 0.0;
    private int anchorX = 0;
    /** autoadjust */
    private boolean autoAdjust = false;
    /** drawing */
    private boolean drawing = false;
    /** itemList buttons */
    private ItemList itemList = null;
    /** item count */
    private int itemCount = 0;
    /** mouse inside rollover item */
    private int hoverIndex = -1;
    private boolean active2 = false;
    /** true while at least one button is enabled */
    private boolean enabled2 = true;
    private AnnotationButton lineHandle = null;
    private AnnotationButton angleFlipButton = null;
    private AnnotationButton draftShape = null;
    private String documentKey = null;
    private int clickY = 0;   
    private boolean dragging = false;
    private boolean bold = false;
    private int annotationVersion = 0;
    private boolean autoSave = true;
    private Object lock2= new Object();

    /** window closing class */
    
    class WindowCloser extends WindowAdapter {

   		/** call to close Annotation window */
   		public void windowClosing(WindowEvent we) {
           closeDialog();
       }  
   }
    
    /** key pressed class */
 class KeyHandler extends KeyAdapter {

	    /** call to handle key press */
	    public void keyPressed(KeyEvent ke) {
	        try {
	            // Escape always closes. Enter commits only when it comes from confirmButton and
	            // closes otherwise. Exceptions are ignored.
	            if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
	                closeDialog();
	            } else if (ke.getKeyCode() == KeyEvent.VK_ENTER
	                && confirmButton != null) {
	                if (ke.getSource().equals(confirmButton)) {
	                    commitAction();
	                } else {
	                    closeDialog();
	                }
	            }
	        } catch (Exception ex) {
	        }
	    }
	}
    
   class DelayedEventTask implements Runnable {
        ActivationListener eventTarget = null;
        int delayMs = 2000;

        public DelayedEventTask(ActivationListener lActivationListener,
            int delay) {
            eventTarget = lActivationListener;
            delayMs = delay;
        }

        public final void run() {
            try {
            	// Waits delayMs, then fires the two events in this order before releasing Config.
            	StartupUtil.pause(delayMs,
                    41, getDocumentKey());
                eventTarget.fireEvent(new Event(this, 10,
                        ""));
                eventTarget.fireEvent(new Event(this, 16,
                        ""));
                Config.release(null);
            } catch (Exception ex) {
            } finally {
                // Clearing the target drops the listener reference once the run ends, whether or
                // not it failed.
                eventTarget = null;
            }
        }
    }
    
   	/** delayed action fire worker class */
	   class ActionFireTask implements Runnable {
	   	int annotType = 0;
	   	int delay = 0;
	       boolean repeat = true;
	
	       public ActionFireTask(int lType, int lDelay, boolean lRepeat) {
	           annotType = lType;
	           delay = lDelay;
	           repeat = lRepeat;
	       }
	
	       public final void run() {
	           try {
	               // Waits Config.actionDelay. The delay field is only carried inside the event.
	               StartupUtil.pause(Config.actionDelay, 37,
	                   getDocumentKey());
	               
	               // Dispatches only if the editor is still busy and a selection exists. Events
	               // are suppressed and the timestamp is set before the dispatch.
	               if (isBusy() && getLastSelection() >= 0) {
	                   setSuppressEvents(true);
	                   setLastTimestamp(System.currentTimeMillis());
	                   dispatchEvent(new ClickEvent(getImageCache(),
	                           1, annotType, delay,
	                           getImageCache().getCurrentPage(), repeat, getDocumentKey()));
	               }
	           } catch (Exception ex) {
	           } finally {
	               // The worker slot is cleared even when the wait or dispatch fails.
	               setWorker(null);
	           }
	       }
	   }
	   
	   
	   
	   /** refresh editor task class */
	   class RefreshTask implements Runnable {	
	   
	   	/** run refresh task */
	   	public void run() {
	   		try {
	   			// Refreshes the current annotation. Errors are ignored.
	   			getImageCache().refresh(
	   				getImageCache().getCurrentAnnotation(), false, AppUtil.REFRESH_DEFAULT);
	   		} catch (Exception ex) {
	   		}
	   	}
	   }  
    
   	/**
	 * draw circle annotation shape
	 * 
	 * @param g
	 *            graphics
	 * @param x
	 *            x coordinate pixel
	 * @param y
	 *            y coordinate pixel
	 * @param width
	 *            width pixel
	 * @param height
	 *            height pixel
	 * @param lineWidth
	 *            line width
	 * @param annot
	 *            annotation
	 * @param p
	 *            display panel
	 * @param observer
	 *            event listener
	 * @param startAngle
	 *            start angle
	 * @param endAngle
	 *            end angle
	 * @param isRollover
	 *            draw rollover shape or not
	 * @return polygon with the four extreme points of the shape
	 */
	private final PolygonExt drawCircleAnnotation(GraphicsContext g,
	    int x, int y, int width, int height, int lineWidth,
	    Annotation annot, DocumentPanel p, ActivationListener observer,
	    double startAngle, double endAngle, boolean isRollover)
	    throws Exception {
		boolean rendering = g.isRendering();
	    PolygonExt pl = new PolygonExt();
	    int lineW = lineWidth;
	    boolean fill = (isRollover
	        || annot.hasInteriorPaint());
	    
	    Color fillColor = colorForAnnotType(annot, isRollover, p, this.lineWidth, allowEdit);
	    Color linecolor = baseColorForAnnotType(annot, isRollover, p, this.lineWidth, allowEdit);
	    // Grows each radius by half the stroke so the stroke is centred on the ellipse edge. The
	    // origin moves back by the same amount, and k adds it again below, so the centre stays
	    // put. With lineWidth 6 at x=100 and radius 40, x becomes 97, k is 3, the centre stays at
	    // 100 and the radius becomes 43.
	    if (lineW > 1) {
	        x -= lineW / 2;
	        y -= lineW / 2;
	        width += lineW / 2;
	        height += lineW / 2;
	    }
	    int n = 0; //number of points 
	    // Uses about one point per 3 pixels of circumference, with width and height taken as
	    // radii, and keeps the count between 2 and 360. A radius of 30 gives 2π·30/3 ≈ 62 points,
	    // a radius of 200 is capped at 360, and a radius of 0 is raised to 2.
	    n = (int) (Math.PI * 2 * (Math.max(width, height))
	            / 3);
	    n = Math.max(n, 2);
	    n = Math.min(n, 360);
	    
	    PolygonExt border = new PolygonExt();
	    // Every point is offset by k, half the line width, which undoes the origin shift made
	    // above.
	    int k = lineWidth / 2; //adjustment for line width
	    PolygonExt filledPoints = new PolygonExt();
	    // Unequal angles draw an open arc and equal angles draw a closed ellipse. drawAnnotation
	    // passes 0 for both, so it always gets the closed ellipse.
	    if (startAngle != endAngle) {
	        int sx = x;
	        int sy = y;

	        // When endAngle is greater than startAngle the sweep wraps through 2π. For start π/2
	        // and end π, delta is π/2 − (π − 2π) = 3π/2. Otherwise delta is start − end.
	        double delta = endAngle > startAngle ? startAngle
	            - (endAngle - 2.0 * Math.PI) : startAngle - endAngle;
	        // The arc uses one point per degree of sweep and replaces the size-based count, so a
	        // π/2 sweep gives 90 points.
	        n = (int) (360.0 * delta / (2.0 * Math.PI)); //number of points for arc
	        // The -100 start makes sure the first point is never treated as a repeat of the
	        // previous one.
	        int oldX = -100;
	        int oldY = -100;

	        for (int i = 0; i < n; i++) {
	            // The angle runs from startAngle − π and falls by delta/n at each step.
	            double angle = -Math.PI
	                + (startAngle
	                - i * delta
	                / n);
	            int py = y + k
	                + (int) (height * Math.sin(angle));
	            int px = x + k
	                + (int) (width * Math.cos(angle));
	            // Consecutive repeated pixels are skipped. Points with x or y of 0 or less are
	            // left out of the arc but still update oldX and oldY.
	            if (!(px == oldX && py == oldY)) {
	                if (px > 0 && py > 0) {
	                    border.addPoint(px, py);
	                }

	                oldX = px;
	                oldY = py;
	            }
	        }
	    } else {
	        // The full ellipse is also copied into filledPoints, which the rollover branch fills
	        // and outlines.
	        for (int i = 0; i < n; i++) {
	            int py = (y + k)
	                + (int) (height * Math.sin(i * 2 * Math.PI / n));
	            int px = (x + k)
	                + (int) (width * Math.cos(i * 2 * Math.PI / n));
	            border.addPoint(px, py);
	            filledPoints.addPoint(px, py);
	        }
	    }

	    if (rendering) {
	        g.setColor(fillColor);
	    }

	    // For a thick closed ellipse the stroke is built as a band. border holds the outer ring
	    // followed by an inner ring, and fillPolygon(border) paints the stroke.
	    if (lineWidth > 2 && startAngle == endAngle) {
	            if (annot.isFilled() && !isRollover) {
	                PolygonExt pol = new PolygonExt();
	                // The interior fill radius is cut by half the line width so the fill ends
	                // under the middle of the stroke. Radius 40 with lineWidth 6 gives 37.
	                int width2 = width - lineWidth / 2;
	                int height2 = height - lineWidth / 2;

	                for (int i = 0; i < n; i++) {
	                    int py = (y + k)
	                        + (int) (height2 * Math.sin(i * 2 * Math.PI / n));
	                    int px = (x + k)
	                        + (int) (width2 * Math.cos(i * 2 * Math.PI
	                        / n));
	                    pol.addPoint(px, py);
	                    filledPoints.addPoint(px, py);
	                }

	                if (rendering) {
	                    	if(fill)
	                    	{
	                    		setInteriorColor(g,p,linecolor,null);
	                    	}else
	                    	{
	                    		g.setColor(linecolor);
	                    	}
	                    	
	                        // resetPaint and then setColor(fillColor) restore the stroke colour
	                        // that was set before this branch.
	                        g.fillPolygon(pol);
	                        g.resetPaint();
	                        g.setColor(fillColor);
	                }
	            }

	            // The inner ring is one full line width inside the outer one, so radius 40 with
	            // lineWidth 6 gives 34.
	            int width2 = width - lineWidth;
	            int height2 = height - lineWidth;

	            for (int i = 0; i < n; i++) {
	                int py = (y + k)
	                    + (int) (height2 * Math.sin(i * 2 * Math.PI / n));
	                int px = (x + k)
	                    + (int) (width2 * Math.cos(i * 2 * Math.PI / n));
	                border.addPoint(px, py);
	            }

	            // fill is always true when isRollover is, so this branch runs exactly when the
	            // shape is not a rollover.
	            if (!fill || !isRollover) {
	                if (rendering) {
	                    g.fillPolygon(border);
	                }

	                // A lineW−1 by 2 strip at angle zero, starting at the inner ring's x, where
	                // both rings begin.
	                int py = (y + k) - 2;
	                int px = (x + k) + width - lineW;

	                if (rendering) {
	                    g.fillRect(px, py, (lineW - 1), 2);
	                }
	            } else {
	                if (rendering) {
	                    if (annot.isFilled()) {
	                    	setInteriorColor(g,p,linecolor,null);
	                        g.fillPolygon(filledPoints);
	                        g.resetPaint();
	                        g.setColor(fillColor);
	                    }

	                    g.drawPolygon(filledPoints);
	                }
	            }
        
	            // The bounding zone covers both rings. When paused, it is also drawn as a
	            // rectangle.
	            LongRectangle boundingZone = new LongRectangle(border.getBoundingBox());
	            annot.setBoundingZone(boundingZone);
	            if(paused )
	            {
	            	boundingZone = new LongRectangle(border.getBoundingBox());
	            	  if (rendering) {
	                      g.drawRect((int) boundingZone.x,
	                          (int) boundingZone.y,
	                          (int) boundingZone.width,
	                          (int) boundingZone.height);
	                      
	            	  }
	            	
	            }
	        } else {
	            // Thin strokes fill only closed ellipses. An arc is drawn as an open polyline and
	            // a closed ellipse as a polygon.
	            if (annot.isFilled()) {
	                if (startAngle == endAngle) {
	                    if (rendering) {
	                        	if(fill)
	                        	{
	                        		setInteriorColor(g,p,linecolor,null);
	                        	}else
	                        	{
	                        		g.setColor(linecolor);
	                        	}
	                            g.fillPolygon(border);
	                            g.resetPaint();
	                            g.setColor(fillColor);
	                    }
	                }
	            }

	           
	                if (rendering) {
	                    if (startAngle != endAngle) {
	                        g.drawPolyline(border.xs(),
	                            border.ys(), border.count());
	                    } else {
	                        g.drawPolygon(border);
	                    }
	                }
	           
	            LongRectangle boundingZone = new LongRectangle(border.getBoundingBox());
	            annot.setBoundingZone(boundingZone);
	            if(paused )
	            {
	            	boundingZone = new LongRectangle(border.getBoundingBox());
	            	  if (rendering) {
	                      g.drawRect((int) boundingZone.x,
	                          (int) boundingZone.y,
	                          (int) boundingZone.width,
	                          (int) boundingZone.height);
	                      
	            	  }
	            	
	            }
	        }

        
	        // The returned polygon holds the top, right, left and bottom midpoints of the border
	        // bounds, in that order.
	        Rectangle bounds = border.getBounds();
	        pl.addPoint((int) (bounds.x + bounds.width / 2), bounds.y);
	        pl.addPoint((bounds.x + bounds.width),
	            (bounds.y + bounds.height / 2));
	        pl.addPoint(bounds.x, bounds.y + bounds.height / 2);
	        pl.addPoint((int) (bounds.x + bounds.width / 2),
	            (bounds.y + bounds.height));

	    // The clip area is widened by the bounds of those four points, which equal the border
	    // bounds.
	    if (g.isClipping()) {
	        Rectangle rect = pl.getBounds();
	        updateClip(annot,
	            g.getClipArea(), rect.x, rect.y, rect.width,
	            rect.height);
	    }

	    return pl;
	}

	/**
	 * draw circle annotation
	 * 
	 * @param p
	 *            page image
	 * @param g
	 *            graphics instance
	 * @param a
	 *            annotation
	 * @param e
	 *            display panel
	 * @param observer
	 *            event listener
	 * @param updateBoundingZone
	 *            flag to indicate whether the hot area is updated
	 * @param isRollover
	 *            draw rollover shape or not
	 */
	private final void drawAnnotation(PageImage p, GraphicsContext g,Annotation a,DocumentPanel e, ActivationListener observer, boolean updateBoundingZone, boolean isRollover)
	    throws Exception {
        
		LongPoint pt = a.getCenter();
     	LongPoint pt1 = loadSecurityLibrary(a.getAnchor(),g);
     	long width=a.getRadiusX();
	    long height=a.getRadiusY();
	    long width1 = scaleLength(width, a, p);
	    long height1 = scaleLength(height, a, p);
	    // At 90 and 270 degrees the radii are swapped before scaling. Radii of 50 by 20 are then
	    // drawn 20 wide by 50 high.
	    if(rotation2 == 90 || rotation2 == 270)
	    {
	    	width1=scaleLength(height, a, p);
	    	height1=scaleLength(width, a, p);
	    }
	    LongRectangle rect=null;

	    // The bounds check uses the unscaled radii around the centre, while the shape is drawn at
	    // pt1 with scaled radii. A centre of (100,80) with radii 50 and 20 gives (50,60,100,40).
	    rect = new LongRectangle(pt.x - width, pt.y - height, 2L * width, 2L * height);

	    if ( checkBounds(rect,a,g,p)) {
	        
	// In-view is only set when autoAdjust is off. An annotation outside the bounds is always
	// marked out of view.
	if (!autoAdjust) {
	            a.setInView(true);
	        } 
	        if (a.hasHotArea()) {
	        	a.clearHotArea();
	        } 
	         

	        int line_width;
	       
	        line_width = strokeWidthFor(a, p);

	        int startAngle = 0;
	        int endAngle = 0;
	      
	        PolygonExt polygon = drawCircleAnnotation(g, (int) pt1.x,
	                (int) pt1.y, (int) width1, (int) height1, line_width, a, e,
	                observer, startAngle, endAngle, isRollover);
	        if (a.hasHotArea()) {
	        int n = polygon.count();

	        for (int p2 = 0; p2 < n; p2++) {
	        	a.mapPoint(p2, p2);
	        }
			
			rect = drawShape(g,a, polygon, e,e, AnnotationLayout.layoutIndex(1,
	                a, p, rotation, autoAdjust), observer);

	        if (rect != null) {
	            // The hot area is replaced only when the caller asks for it.
	            if (updateBoundingZone) {
	            	a.setHotArea(rect.x, rect.y, rect.width,
	            		rect.height);
	            }
	        }
	        }
	    } else {
	        a.setInView(false);
	    }
	}
	
    /**
	 * count enabled items
	 * 
	 * @param a
	 *            Annotation shape
	 * @return int enabled items
	 */
	private final int countSelectedItems(Annotation a, DocumentPanel p) {
	    // Refreshes the button states before counting, so the count reflects the current rules. A
	    // null annotation skips the refresh, and an exception returns the partial count.
	    int count = 0;

	    try {
	        isRedactEnabled(a,p);

	        for (int i = 0; i < itemCount; i++) {
	            AnnotationButton b = (AnnotationButton) itemList.elementAt(i);

	            if (b.isEnabled()) {
	                count++;
	            }
	        }
	    } catch (Exception ex) {
	    }

	    return count;
	}
    
    /**
	 * update the annotation panel button states for the given annotation
	 * 
	 * @param a
	 *            Annotation shape
	 */
	public final void isRedactEnabled(Annotation a, DocumentPanel p) 
	{
	    if (a == null) {return;	    }

	    try 
	    {
	        // Every button-state change in this method runs under lock2.
	        synchronized (lock2)
	        {
	            // reset
	            for (int i = 0; i < itemCount;     i++)
	            {
	                // Enables every button except CheckButtons, which keep their current state.
	                // The rules below then disable what does not apply.
	                AnnotationButton b = (AnnotationButton) itemList.elementAt(i);	                
	                if( !((b instanceof CheckButton )))
	                	b.setEnabled(true);
	            }

	         
			    // selectItemByName shows or hides an item, while setButtonEnabled only greys it
			    // out. All items are shown here, and the permission check at the end can hide them
			    // again.
			    if (!annotationImage.isReady6() || hasPermission(a,documentKey)) 
			    {
			        for (int i = 0; i < itemCount; i++) 			        
			            selectItemByName(((AnnotationButton) itemList.elementAt(i)).getName(),true);		        			    
			    } 			    
			    // Text editing starts disabled. Only type 3 with sub-type 8 turns it back on.
			    setButtonEnabled( "annedittext", false);
			    if (AppUtil.isRestricted(annotationVersion,documentKey)  && !(Platform.isPrivileged())) 
		        {
			    	setButtonEnabled("anneditsecurity", false);
		        }else
		        {
		        	  setButtonEnabled("anneditsecurity", a.canEditSecurity(text,dirty2)  && a.getSource() == 2);
		        
		        }  
	         	
			    // The font button is shown when font change is allowed but starts disabled. Types
			    // 7 and 9/7 enable it.
			    selectItemByName("annfont",DocumentFlags.forDocument(documentKey).isSet(DocumentFlags.FONT_CHANGE) && canChangeFont(a));			    
	            selectItemByName("annlinewidthmore", true);
	            selectItemByName("annlinewidthmore2", true);
	            selectItemByName("annlinewidthless", true);
	            // The second line-width-less button is hidden once the annotation is at its
	            // minimum width.
	            selectItemByName("annlinewidthless2",!a.isAtMinimumWidth(p));
	            setButtonEnabled("annfont", false);
	          	setButtonEnabled("annlinewidthmore2", false);
	            setButtonEnabled("annlinewidthless2", false);
	            setButtonEnabled("anntransparent", false);
	            setButtonEnabled("annalignmentleft", false);
	            setButtonEnabled("annalignmentcentre", false);
	            setButtonEnabled("annalignmentright", false);
	            setButtonEnabled("annheadmore", false);
	            setButtonEnabled("annheadless", false);
	            setButtonEnabled("annrotatel", false);
	            setButtonEnabled("annrotater", false);
	            setButtonEnabled("anndelete",  a.canDelete(text, dirty2));
	            setButtonEnabled("anntxColor", false);
	            setButtonEnabled("annangleflip", false);
	            setButtonEnabled("annstrikethrough", false);
	            setButtonEnabled("annburn", false);
	            
	            // The burn button is enabled and shown only when the document is not licensed for
	            // edit, or isReady6 holds, and canBurn allows it. Its checked state mirrors
	            // isBurnMarked.
	            if (!annotationImage.getDocument().isLicensedForEdit()|| annotationImage.isReady6()) 
	            {
	                if (AnnotationParser.canBurn(annotationImage.getDocument(),a)) 
	                {
	                    setButtonEnabled("annburn", true);
	                    selectItemByName("annburn", true);
	                    
	                     if(a!=null)
	                     { 
	                    	 setButtonChecked("annburn", a.isBurnMarked()); 
	                      }                
	                }
	            }
	            
	            // Sub-type 9 can be rotated only when the image has angle 0 and transform code 0.
	            boolean angle0transformation0 = (annotationImage.getAngle() == 0) && (annotationImage.getTransformCode() == 0);
	            boolean plForeignSource=annotationImage.getDocument().hasDocumentState();
	            
	            // break typeRules leaves this whole block, skipping the sub-type switch. The
	            // hidden-button pass after the block still runs.
	            typeRules:
	            {
	            switch (a.getType()) 
	            {
	                case 1:
	                    break;

	                // The inner breaks leave only the sub-type switch, so type 3 still reaches the
	                // shared sub-type rules below.
	                case 3:
	                    switch (a.getSubType()) 
	                    {
	                        case 8:
	                            setButtonEnabled("annlinewidthmore", false);
	                            setButtonEnabled("annlinewidthless", false);
	                            setButtonEnabled("annlinecolor", false);
		                        setButtonEnabled("annedittext", true);
	                            if(plForeignSource)
	                            {
	                            	 setButtonEnabled("annfillcolor", false);
	                            }
	                            break;
	                        case 14:
	                            setButtonEnabled("annedittext", false);
	                            break;
	                    }

	                    break;

	                case 4:
	                    setButtonEnabled("annfillcolor", false);

	                    if (a.hasFixedLineWidth()) {
	                        setButtonEnabled("annlinewidthmore", false);
	                        setButtonEnabled("annlinewidthless", false);
	                    }

	                   break typeRules;

	                case 5:
	                    setButtonEnabled("annfillcolor", false);
	                    setButtonEnabled("annheadmore", true);
	                    setButtonEnabled("annheadless", true);

	                    break typeRules;
	                case 6:
	                    setButtonEnabled("annfillcolor", false);

	                    if (a.isAngled()) {
	                        setButtonEnabled("annlinewidthmore", false);
	                        setButtonEnabled("annlinewidthless", false);
	                        setButtonEnabled("annangleflip", true);
	                    }
	                    
	                    break typeRules;
	                case 7:
	                	setButtonEnabled("annlinewidthmore", false);
	                    setButtonEnabled("annlinewidthless", false);
	                    setButtonEnabled("annlinewidthmore2", true);
	                    setButtonEnabled("annlinewidthless2", true);
	                     if(DocumentFlags.forDocument(documentKey).isSet(DocumentFlags.FONT_CHANGE) && canChangeFont(a)  )
	                   {
	                        setButtonEnabled("annfont", true);
	                    }

			            setButtonEnabled("anntransparent",true);
			            
			            boolean iPrintEnabled=p.isPrintEnabled();
			            
			            if(iPrintEnabled)
			            {
			            	setButtonEnabled("annalignmentleft",true);
			            	setButtonEnabled("annalignmentright",true);					            				            	
			            	setButtonEnabled("annalignmentcentre",true);	
			            }
	                           	            	
			            setButtonEnabled("annstrikethrough",true);
			            // Rotation is always allowed when the document has no document state.
			            // Otherwise it needs a rotatable annotation or the TEXT_ROTATION flag.
			            if (!plForeignSource) {
			                setButtonEnabled("annrotatel", true);
			                setButtonEnabled("annrotater", true);
			            } else {
			                    boolean flag = ((a.getType() == 9)
			                    		|| a.isRotatable());
			                    if(!flag)
			                    {
			                    	flag=annotationImage.getDocument().hasFlag(DocumentFlags.TEXT_ROTATION);
			                    }
			                    if (flag) {
			                        setButtonEnabled("annrotatel", true);
			                        setButtonEnabled("annrotater", true);
			                    }
			               
			            }
	                  break typeRules;

	                case 9:

	                    switch (a.getSubType()) {
	                        case 7:
	                            setButtonEnabled("annlinewidthmore", false);
	                            setButtonEnabled("annlinewidthless", false);
	                            setButtonEnabled("annlinewidthmore2", true);
	                            setButtonEnabled("annlinewidthless2", true);
	                            if(DocumentFlags.forDocument(documentKey).isSet(DocumentFlags.FONT_CHANGE) && canChangeFont(a) )
	                                        {
	                                            setButtonEnabled("annfont", true);
	                                        }
	                            setButtonEnabled("anntransparent",true);
	                            if(p.isPrintEnabled())
	            	            {
	                            	setButtonEnabled("annalignmentleft",true);
	                            	setButtonEnabled("annalignmentcentre",true);	
	                            	setButtonEnabled("annalignmentright",true);		
	            	            
	            	            }
	    	                    setButtonEnabled("annrotatel",true);
	    	                    setButtonEnabled("annrotater",true);
	    	                    setButtonEnabled("annstrikethrough",true);
	                            break;

	                        case 9:
	                            setButtonEnabled("annlinewidthmore", false);
	                            setButtonEnabled("annlinewidthless", false);
	                            setButtonEnabled("annlinecolor", false);
	                            setButtonEnabled("annfillcolor", false);
	                            setButtonEnabled("annedittext", false);
	                            if(!plForeignSource )
	                                                {
	                                                    setButtonEnabled("annrotatel",angle0transformation0);         setButtonEnabled("annrotater",angle0transformation0);
	                                                }

	                            break;
	                    }

	                    break typeRules;

	                default:
	                    break typeRules;
			    }

	            // only types 1 and 3 reach the sub-type rules
	            switch (a.getSubType()) {
	                case 9:
	                    setButtonEnabled("annlinewidthmore", false);
	                    setButtonEnabled("annlinewidthless", false);
	                    setButtonEnabled("annlinecolor", false);
	                    setButtonEnabled("annfillcolor", false);
	                    setButtonEnabled("annedittext", false);
	                    if(!plForeignSource )
	                    {
	                        setButtonEnabled("annrotatel",angle0transformation0);
	                        setButtonEnabled("annrotater",angle0transformation0);
	                    }
	                    break;
	                case 11:
	                    setButtonEnabled("annedittext", false);
	                    break;
	                case 13:
	                    setButtonEnabled("annedittext", false);
	                    break;
	            }
	            }
	            //disable the buttons that are hidden for this annotation type
		    	ItemList hiddenButtons=null;

		    	if (annotationImage.getDocument() != null) 
		    	{						
		    		hiddenButtons= annotationImage.getDocument().getHiddenButtons();
		    	}
		    	
		    	
		    	// hiddenButtons maps a tooltip to annotation type names. An empty array disables
		    	// that button for every annotation, and a listed name disables it only for that
		    	// type. Names on both sides go through normaliseCase before comparing.
		    	if (hiddenButtons!=null&&hiddenButtons.size()>0)
		        {
		    		String annotName=a.getTypeName(a.getSubType(), false);
		    		annotName=AppUtil.normaliseCase(annotName,4,documentKey);
		        	for (int i = 0; i < itemCount; i++) 
				    {
		        		AnnotationButton b = (AnnotationButton) itemList.elementAt(i);         		
		        		String[] visibleitemlist= (String[]) hiddenButtons.get(b.getTooltip());// check for tooltip
		        		if(visibleitemlist!=null)
		        		{
		        			if(visibleitemlist.length==0)
		        			{
		        				setButtonEnabled(b.getName(), false);
		        			}else
		        			{
			        			for (int i1 = 0; i1 <visibleitemlist.length; i1++) 
					    		{   
					        		String itemname=visibleitemlist[i1];     
					        		itemname=AppUtil.normaliseCase(itemname,4,documentKey);
					        		if(itemname.equals(annotName))
					        		{
					        			setButtonEnabled(b.getName(), false);
					        		}
					    		}
		        		     
		        			}
		        		}
				    }
		        
		        	// enabled2 is recomputed only when a hidden-button map is present.
		        	enabled2=false;
			        for (int i = 0; i < itemCount; i++) 
			        {
			        	if(((AnnotationButton) itemList.elementAt(i)).isEnabled())
			        	{
			        		enabled2=true;
			        		break;
			        	}
			        }
					
		        }
	            
		        // Without permission while isReady6 holds, every item except annburn is hidden.
		        if(annotationImage.isReady6() && !hasPermission(a,documentKey)   )
		        {	        	
		        	for (int i = 0; i < itemCount; i++) 
				    {
		        		String btnname=((AnnotationButton) itemList.elementAt(i)).getName();
		        		if(!"annburn" .equals(btnname))
		        			selectItemByName(btnname,false);
				    }	        	
		        }

	        }
	    } catch (Exception ex) {       
	    }
	}
    
	 
	/**
     * enable/disable button by name
     */
    private final void setButtonEnabled(String buttonName,
            boolean enable) {
    	// The name is matched after normaliseCase on both sides. Every matching button changes,
    	// not just the first. A null name does nothing, and an exception can leave the update half
    	// done.
    	if(buttonName!=null) 	       
            // enable/disable
		try {
			buttonName= AppUtil.normaliseCase(buttonName,4,documentKey);
	            for (int i = 0; i < itemCount; i++) {
	                AnnotationButton b = (AnnotationButton) itemList
	                    .elementAt(i);
	                String name=b.getName();
	                if(name!=null)
	                {
                        name=AppUtil.normaliseCase(name,4,documentKey);
		                if(name.equals(buttonName))
		                {
		                	b.setEnabled(enable);
		                }
	                }
	            }
    	}catch (Exception exc)
    	{
    		
    	}
       
    }
    
	/**
	 * check/uncheck button by name
	 */
	private final void setButtonChecked(String buttonName, boolean enable) {
		if (buttonName != null)
			try {
				buttonName = AppUtil.normaliseCase(buttonName,
						4,documentKey);

				for (int i = 0; i < itemCount; i++) {
					AnnotationButton b = (AnnotationButton) itemList
							.elementAt(i);
					String name = b.getName();
					if (name != null) {
						name = AppUtil.normaliseCase(name,
								4,documentKey);
						if (name.equals(buttonName)) {
							// The checked state is stored through setHovered. Failures are logged
							// rather than ignored.
							b.setHovered(enable);
						}
					}
				}
			} catch (Exception exc) {

				jiLogManager.handleException(documentKey,exc);
			}

	}
    
    /**
   	 * select item by name
   	 * 
   	 * @param itemName
   	 *            item name
   	 * @param showItem
   	 *            show/hide item
   	 * @return int item index
   	 */
    private final int selectItemByName(String itemName, boolean showItem) {
        // Returns the index of the last matching item, or -1 when the name is null or nothing
        // matches.
        int index = -1;

        if (itemName != null) {
            try {
                itemName = AppUtil.normaliseCase(itemName,
                        4,documentKey);

                for (int i = 0; i < itemCount; i++) {
                    AnnotationButton b = (AnnotationButton) itemList.elementAt(i);

                    String name = b.getName();

                    if (name != null) {
                        name = AppUtil.normaliseCase(name,
                                4,documentKey);

                        if (name.equals(itemName)) {
                            index = i;
                            b.setVisible(showItem);

                            // Hiding an item drops the hover and resets its index to 0, so it
                            // cannot keep a rollover look when shown again.
                            if (!showItem) {
                                if (i == hoverIndex) {
                                    hoverIndex = -1;
                                }

                                if (b.getIndex() != 0) {
                                    b.setIndex(0);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        return index;
    }
    
    /**
	 * repaint the rollover button when its mode changed
	 * 
	 * @param a
	 *            current annotation
	 * @param g
	 *            Graphics
	 * @param e
	 *            display panel
	 * @param observer
	 *            event listener
	 */
	public final void paintSelection(Annotation a, Graphics g, DocumentPanel e, ActivationListener observer ) {
		try {
			// hoverIndex of -1 means nothing is hovered. A button is repainted only when its mode
			// actually changes.
			if (hoverIndex >= 0) {
				AnnotationButton b = (AnnotationButton) itemList.elementAt(hoverIndex);
				if (lineHandle != null && b.equals(lineHandle)) {
					// The line handle applies to types 7 and 9, and the draft toggle only to type
					// 7.
					if (a.getType() == 7
							|| a.getType() == 9) {
						int mode = 0;
						if(a.isLineHandleActive()) {mode = 1;}

						if (lineHandle.getMode() != mode) {
							lineHandle.setMode(mode);
							paintAnnotation(b,g, e, observer,false,a);
						}
					}

					if (a.getType() == 7) {
						int mode = 0;

						if (a.isDraftActive()) {
							mode = 1;
						}

						if (draftShape.getMode() != mode) {
							draftShape.setMode(mode);
							paintAnnotation(b,g, e, observer,false,a);
						}
					}
				}

				if (angleFlipButton != null && b.equals(angleFlipButton)) {
					if (a.getType() == 6) {
						int mode = 0;

						if (a.isAngleFlipped()) {
							mode = 1;
						}

						if (angleFlipButton.getMode() != mode) {
							angleFlipButton.setMode(mode);
							paintAnnotation(b,g, e, observer,false,a);
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}
    

	public final synchronized void paintAll(boolean autoSave,Graphics g,DocumentPanel e,ActivationListener observer) {
        try {
            // autosave
    		this.autoSave = autoSave;
			

            // Nothing is painted unless isDirty2 reports a change. Buttons with a null name are
            // skipped.
            if (isDirty2()) {
                int index = 0;

                for (int i = 0; i < itemCount; i++) {
                    AnnotationButton b = (AnnotationButton) itemList.elementAt(i);

                    if (b.getName() != null) {
                    	
                        // Inactive buttons are reset to index 0. The hovered active button gets
                        // index 2, and other active buttons keep their index.
                        if(!b.isActive())
                        {
                        	if (b.getIndex() != 0) {
                        		b.setIndex( 0 );                          		
                        	}
                        }else{                    	                        
	                        if (i == hoverIndex) {
	                            index = 2;
	
	                            if (b.getIndex() != index) {
	                                b.setIndex(index);
	                            }
	                        }
                        }

                      Annotation a=annotationImage.getCurrentAnnotation();
                      if(i == hoverIndex)
                        paintAnnotation(b, g, e, observer,true,a);
                      else
                          paintAnnotation(b, g, e, observer,false,a);
                    }
                }
            }
        } 
        catch (Exception ex)
        {
        	
        	
        	
        }
    }
    
    /**
	 * check button availability
	 * 
	 * @param buttonName
	 *            button name
	 * @return boolean button availability
	 */
	private final boolean isButtonEnabled(String buttonName) {
		if (buttonName != null) {
			try {
				buttonName = AppUtil.normaliseCase(buttonName,
						4,documentKey);

				for (int i = 0; i < itemCount; i++) {
					AnnotationButton b = (AnnotationButton) itemList
							.elementAt(i);

					String name = b.getName();

					if (name != null) {
						name = AppUtil.normaliseCase(name,
								4,documentKey);

						if (name.equals(buttonName)) { 
							
							// Reports the first matching button's isActive. Unknown names and
							// exceptions both report true.
							return b.isActive();
						}
					}
				}
			} catch (Exception ex) {
				return true;
			}
		}

		return true;
	}

	
	private static final boolean isEditable(Annotation a, String documentKey,boolean allowEdit,DocumentPanel mdoc){
		boolean result=true;
		// Hidden or locked annotations are not editable. isVisibleItem checks only hidden, so a
		// locked annotation can still be visible.
		if (a.isHidden()|| a.isLocked())
			result=false;
		else if (!isAnnotationVisible(a,documentKey,allowEdit,mdoc)) 
			result=false;
		return result;
	}
	private static final boolean isVisibleItem(Annotation a, String documentKey,boolean allowEdit,DocumentPanel mdoc){
		boolean result=true;
		if (a.isHidden())
			result=false;			
		else if (!isAnnotationVisible(a,documentKey,allowEdit,mdoc)) 
			result=false;
		return result;
	}

	
	protected final LongRectangle drawShape(GraphicsContext g, Annotation a,PolygonExt shapePoly, Component c,DocumentPanel cc, int index,ActivationListener observer) {        
        // Draws through paintAnnotation_BAK with null and fixed flags in place of the extra
        // arguments.
        return paintAnnotation_BAK(g,a,shapePoly,c,cc,index,null,true,observer,false,false);
    }

}

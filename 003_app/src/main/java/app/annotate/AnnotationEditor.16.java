package app.annotate;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import app.awt.LongPoint;
import app.awt.NamedThread;
import app.awt.PolygonExt;
import app.awt.jiDimensionRef;
import app.awt.jiItemList;
import app.awt.jiLongRectangle;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.ColorListener;
import app.image.ImageView2;
import app.image.PageImage;
import ji.res.Resources;
import app.util.AppUtil;
import app.util.ArrayUtil;
import app.util.Config;
import ji.v1event.ActivationListener;
import ji.v1event.ClipboardEvent;
import ji.v1event.Event;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

/**
 * Handles the creation and editing of annotations
 * for a GUI.
 * 
 */
public class AnnotationEditor {


    private AnnotationDrawer renderer;
    private String text=null;
    
    private jiDimensionRef activeItem=null;
    private PageImage activeShape=null;
    private int rotation2, selectedIndex=-1, currentIndex=-1;

    private ImageView2 annotationImage = null;

    private jiLongRectangle buttonArea=null;

    private double rotation=0.0d;

    private boolean autoAdjust=false;

    private static int handleSize2=10;

    private ColorListener activeGraphic=null;

    private jiItemList dialogs = new jiItemList( "jiAnnotateDialogs" );
    private ArrayUtil flagSet = new ArrayUtil(true, true);
    private AnnotationSaveListener annotationModel=null;
    private String cacheKey=null;
    private Component focusComponent=null;
    private AnnotationAngleHandle lineHandle=null;
    private AnnotationAngleHandle angleFlipButton=null;
    private AnnotationAngleHandle draftShape=null;
    private AnnotationAngleHandle fontButton=null;
    private static int borderWidth=2;
    private int buttonSize=40, labelWidth=60;
    private int dragStartX=0, anchorX=0;

    private static String encoding=null;
    
    
    /** current document id **/
    private String documentKey=null;
    
    
    private boolean dragging2=false;

    private jiItemList dialogListeners=null;
    private Resources resources;
        
        /**
         * Creates the annotation model matching the given flags,
         * unless the current one is already of that type.
         */
        final public void setAnnotationModel( AnnotationHost host, boolean useFile, boolean cacheRead, int annotations ) {

        	try{

        		// The cached model is used only when both cacheRead and useFile are set. The model
        		// is replaced only when it is missing or of the other type. On failure, the
        		// previous model stays.
        		int rt=0;
        		if( cacheRead && useFile ){
        			rt=1;
        		}

        		if( annotationModel==null || annotationModel.getType() != rt ){
        			switch(rt){

        			case 0:
        				annotationModel = new DefaultAnnotationModel( host, documentKey );
        				break;

        			case 1:
        				annotationModel = new CachedAnnotationModel( documentKey, host, annotations );
        				break;
        			}
        		}

        	} catch(Exception e ) {
        		e.printStackTrace();
        	}
        }

        /**
         * close current annotations 
         */
		final public void closeAnnotation() {
			
			try{
				
				if( annotationModel != null )
					annotationModel.close();

			}catch(Exception e){
			}

			// The model is dropped even when close throws.
			annotationModel=null;
			
		}    

		/**
		 * reset 
		 */
		public void reset2() {

			// Any exception in these steps skips the ones after it. The listener and dialog loops
			// each have their own try, so one failing does not stop the other.
			try{

				lineHandle = null;
				fontButton = null;
				draftShape = null;
				angleFlipButton = null;

				closeDialog();

				clearSelection();

				closeAnnotation();

				releaseResources();
				
				releaseSecurityHandler();

				buttonArea = null;

				reset();
				annotationImage=null;
				release();

				if(renderer!=null)
					renderer.dispose();

				try{
					if( activeGraphic != null )
						activeGraphic.dispose();
				}catch(Exception e){/* not needed */}

				// remove dialog listeners
				try{
					if( dialogListeners != null ){
						for( int ii=0; ii<dialogListeners.size(); ii++ )
							((TextEntryListener)dialogListeners.get( ii )).release();
						dialogListeners.clear();
					}
				}catch(Exception e){/* not needed */}


				try{
					if( dialogs != null ){
						for( int ii=0; ii<dialogs.size(); ii++ )
							((ColorListener)dialogs.get( ii )).dispose();
						dialogs.clear();
					}
				}catch(Exception e){/* not needed */}
				
				// The field is nulled, so a second reset skips the release.
				if(resources!=null){
					resources.release();
					resources=null;
				}

			}catch(Exception e){/* not needed */}

		}
            
    	/**
         * Sets the text for an annotation.
         * @param t new text
         */
        final public void setAnnotationText( AnnotationHost host, Annotation annot_use, String t ) {
        	setAnnotationText( host, annot_use, t, false );
        }

        /**
         * Sets the text for an annotation.
         * @param t new text
         * @param force passed on when the annotation flag is shown
         */
        final public void setAnnotationText( AnnotationHost host, Annotation annot_use, String t, boolean force ) {

        	// Every branch ends by setting the text, even when it is unchanged. The placeholder is
        	// cleared only when existing text becomes null or different text.
        	final String temp =annot_use.getText();
        	if( temp==null || t==null ){
        		if(temp==null && t !=null){
        			annot_use.setText( host, t );
        		}else if(temp!=null && t ==null){
					if( annot_use.isPlaceholderShown() || annot_use.hasPlaceholder() )
						annot_use.clearPlaceholder();
        			annot_use.setText( host, t );
        		}else
        			annot_use.setText( host, t );
        	}else if( !temp.equals(t) ){
				if( annot_use.isPlaceholderShown() || annot_use.hasPlaceholder() )
					annot_use.clearPlaceholder();
				annot_use.setText( host, t );
			}else
				annot_use.setText( host, t );

        	// The flag is refreshed after every set, including when the text is unchanged.
        	if( annotationImage != null )
        		annotationImage.showAnnotationFlag( annotationImage.getMode(), force );

        }

    public boolean acceptsKey(KeyEvent e, Annotation activeAnnot ){

    	int keyCode = e.getKeyCode();
        char keyChar = e.getKeyChar();

        // Key codes from VK_SPACE up are accepted unless the annotation's font cannot show the
        // character. The font check is skipped when the document sets SKIP_FONT_CHECK or the font
        // is null.
        if (keyCode >= KeyEvent.VK_SPACE) {

        	if(!DocumentFlags.isSet( documentKey, DocumentFlags.SKIP_FONT_CHECK )){
        		// check font can handle key
        		Font inFont = activeAnnot.getFont();
        		if(inFont!=null && !inFont.canDisplay(e.getKeyChar()))
        			return false;
        	}
            return true;
        
        } else if (keyCode == KeyEvent.VK_ENTER) {
        	
            return true;

        } else if (keyCode == KeyEvent.VK_UNDEFINED && keyChar != KeyEvent.CHAR_UNDEFINED){

        	return true;
        
        }else
            return false;
    }

   /**
    * Processes keyboard input for the text of the active annotation,
    * including any key events still waiting in pendingKeys, and adds
    * the area to repaint to comp.
    * @return true if the key moved the caret
    */
   final public boolean processKey(final DocumentPanel panel, Annotation activeAnnot, KeyEvent e, PolygonExt comp, jiItemList pendingKeys  ) { 
   
       boolean consumeEvent=false;
       int tempIndex=0;
       boolean contentVisualChange=false, fixedSelection=false;
       int keyCode=e.getKeyCode();
      
       String startTxt=activeAnnot.getText(),text1;
       // This is clamped at 0 so it can index the glyph arrays.
       int caretPos=Math.max(activeAnnot.getCaretPosition(), 0), selStart, selEnd;

       int[] old_x=null, old_y=null, old_w=null, old_h=null;
       String[] old_i=null;
       Rectangle target=activeAnnot.getBounds().toRectangle();
       
       PolygonExt change_area=new PolygonExt();

       int margin=4;
       
       selStart=activeAnnot.getSelectionStart();
       selEnd=activeAnnot.getSelectionEnd();
       boolean changed=false;

       activeAnnot.setSelectionChanged( false );

       // keep a copy of the glyph layout to work out the changed area afterwards
       if(activeAnnot.getGlyphX()!=null){
    	   int[] temp_var=activeAnnot.getGlyphX();
    	   old_x=new int[temp_var.length];
    	   System.arraycopy(temp_var, 0, old_x, 0, temp_var.length);
    	   temp_var=activeAnnot.getGlyphY();
    	   old_y=new int[temp_var.length];
    	   System.arraycopy(temp_var, 0, old_y, 0, temp_var.length);
    	   temp_var=activeAnnot.getGlyphWidths();
    	   old_w= new int[temp_var.length];
    	   System.arraycopy(temp_var, 0, old_w, 0, temp_var.length);
    	   temp_var=activeAnnot.getGlyphHeights();
    	   old_h=new int[temp_var.length];
    	   System.arraycopy(temp_var, 0, old_h, 0, temp_var.length);

    	   String[]  temp_var2=activeAnnot.getGlyphIds();
    	   old_i=new String[temp_var2.length];
    	   System.arraycopy(temp_var2, 0, old_i, 0, temp_var2.length);
       }

       try {

    	   // The renderer is called whenever the partial repaint path below will not be used.
    	   if( (!AppUtil.flagEs || !activeAnnot.supportsPartialRepaint( rotation2 )) && renderer != null ) {
    		   renderer.isRendering( true );
    	   }

    	   boolean zoom=AppUtil.flagEs && activeAnnot.supportsPartialRepaint( rotation2 );
    	   boolean finishedInput=true;

    	   // Each pass handles one event. pendingKeys is then drained from the front, so the
    	   // caller's list is empty on return. Modifiers are read again from the current event on
    	   // every pass.
    	   while(finishedInput){
    		   finishedInput=false;

    		   final boolean shiftDown = (e.getModifiers()& InputEvent.SHIFT_MASK)>0,
    		   controlDown  = (e.getModifiers()& InputEvent.CTRL_MASK)>0,
    		   commandDown  = (e.getModifiers()& InputEvent.ALT_MASK)>0;

    		   text1=activeAnnot.getText();

    		   switch(keyCode){
    		   case KeyEvent.VK_BACK_SPACE:

    		       // The caret is moved left before cutting, so the character removed is the one
    		       // at the new insert index.
    		       if(!AppUtil.isBlank(text1)){
    		           activeAnnot.beginEdit();
    		           activeAnnot.moveLeft( false );
    		           setAnnotationText( panel, activeAnnot, text1.substring(0, activeAnnot.getInsertIndex())+text1.substring(activeAnnot.getInsertIndex()+1));
    		           changed=true;
    		       }
    		       break;

    		   case KeyEvent.VK_TAB:
    		       initBlankBuffer();
    		       insertText(panel, activeAnnot, cacheKey, false, encoding );
    		       contentVisualChange=true;
    		       changed=true;
    		       break;

    		   case KeyEvent.VK_PAGE_UP:
    		   case KeyEvent.VK_PAGE_DOWN:
    		       break;

    		   case KeyEvent.VK_END:

    		       consumeEvent=true;
    		       // Extending a selection counts as a change, so the layout is updated
    		       // afterwards. Plain caret moves only repaint.
    		       if(shiftDown){
    		           changed=true;
    		       }

    		       if(controlDown){
    		           activeAnnot.moveToTextEnd( shiftDown );
    		       }else{
    		           activeAnnot.moveToLineEnd( shiftDown );
    		       }
    		       break;

    		   case KeyEvent.VK_HOME:

    		       consumeEvent=true;
    		       if(shiftDown){
    		           changed=true;
    		       }

    		       if(controlDown){
    		           activeAnnot.moveToTextStart( shiftDown );
    		       }else{
    		           activeAnnot.moveToLineStart( shiftDown );
    		       }
    		       break;

    		   case KeyEvent.VK_LEFT:

    		       consumeEvent=true;
    		       if(shiftDown){
    		           changed=true;
    		       }

    		       if(controlDown){
    		           activeAnnot.moveWordLeft( shiftDown );
    		       }else{
    		           activeAnnot.moveLeft( shiftDown );
    		       }
    		       break;

    		   case KeyEvent.VK_UP:

    		       if(shiftDown){
    		           changed=true;
    		       }
    		       consumeEvent=true;
    		       activeAnnot.moveUp(shiftDown);
    		       break;

    		   case KeyEvent.VK_RIGHT:

    		       consumeEvent=true;
    		       if(shiftDown){
    		           changed=true;
    		       }

    		       if(controlDown){
    		           activeAnnot.moveWordRight( shiftDown );
    		       }else{
    		           activeAnnot.moveRight( shiftDown );
    		       }
    		       break;

    		   case KeyEvent.VK_DOWN:

    		       consumeEvent=true;
    		       if(shiftDown){
    		           changed=true;
    		       }

    		       activeAnnot.moveDown(shiftDown);
    		       break;

    		   case KeyEvent.VK_DELETE:
    		       if(!AppUtil.isBlank( text1 )){
    		           // With a selection, Delete removes the selected range and also places it on
    		           // the clipboard. The break leaves the switch, so no single character is
    		           // deleted as well.
    		           if(activeAnnot.getSelectionStart()>=0 && activeAnnot.getSelectionEnd()>=0){

    		               copyOrCutSelection( activeAnnot, true, true, panel );
    		               changed=true;
    		               fixedSelection=true;
    		               break;
    		           }

    		           // A single character is deleted only when the insert index is before the
    		           // end of the text.
    		           if(activeAnnot.getInsertIndex() < AppUtil.textLength(activeAnnot.getText())){

    		               activeAnnot.beginEdit();
    		               setAnnotationText( panel, activeAnnot, text1.substring(0, activeAnnot.getInsertIndex())+text1.substring(activeAnnot.getInsertIndex()+1));
    		               changed=true;
    		           }
    		       }
    		       break;

    		   case KeyEvent.VK_INSERT:

    		       if(shiftDown){
    		           // Shift+Insert pastes the annotation's own clipboard text, not the system
    		           // clipboard.
    		           insertText( panel, activeAnnot, activeAnnot.getClipboardText(), true, encoding );
    		           contentVisualChange=true;
    		           changed=true;
    		       }

    		       break;

    		   default:
    		   {
    		       boolean processed=true;

    		       // lower case codes are accepted as well as the VK_ values
    		       if(controlDown){
    		           if(keyCode == 'x' || keyCode == KeyEvent.VK_X){
    		               copyOrCutSelection( activeAnnot, true, true, panel );
    		               fixedSelection=true;
    		               // Clearing processed stops the key from also being typed as a character
    		               // below.
    		               processed=false;
    		               changed=true;
    		           }else if(keyCode == 'v' || keyCode == KeyEvent.VK_V){
    		               // readClipboard returns "" when there is no image. A blank result falls
    		               // back to the annotation's own clipboard text. A null result inserts
    		               // nothing.
    		               String itext = readClipboard();
    		               if(itext!=null){
    		                   if(AppUtil.isBlank(itext))
    		                       itext = activeAnnot.getClipboardText();

    		                   insertText( panel, activeAnnot, itext, true, encoding );
    		                   contentVisualChange=true;
    		                   processed=false;
    		                   changed=true;
    		               }
    		           }else if(keyCode == 'z' || keyCode == KeyEvent.VK_Z){
    		               applyFormat( activeAnnot, panel );
    		               changed=true;
    		               processed=false;
    		           }else if(keyCode == 'c' || keyCode == KeyEvent.VK_C){
    		               copyOrCutSelection( activeAnnot, true, false, panel );
    		               fixedSelection=true;
    		               changed=true;
    		               processed=false;
    		           }
    		       }
    		       
    		       KeyMapping keysList=AppUtil.getAnnotationSet();
    		       
    		       // A mapping matches when its upper-cased key equals the key text and all three
    		       // modifiers agree. Every matching entry inserts its text, and a selection is
    		       // cut without touching the clipboard first.
    		       for(int i=0;i<keysList.size();i++){
    		           if(keysList.getKey(i).toUpperCase().equals(KeyEvent.getKeyText(keyCode))&&
    		                   (keysList.hasCtrl(i)==controlDown)&&
    		                   (keysList.hasShift(i)==shiftDown)&&
    		                   (keysList.hasAlt(i)==commandDown)){
    		               
    		               if(activeAnnot.getSelectionStart()>=0 && activeAnnot.getSelectionEnd()>=0){
    		            	   copyOrCutSelection( activeAnnot, false, true, panel );
    		            	   fixedSelection=true;
    		               }
    		               insertText( panel, activeAnnot, keysList.getText(i), true, encoding );
    		               contentVisualChange=true;
    		               changed=true;
    		               processed=false;
    		           }
    		       }
    		       
    		       
    		       if(processed && acceptsKey( e, activeAnnot )){

    		           // typed text replaces the selection
    		           if(activeAnnot.getSelectionStart()>=0 && activeAnnot.getSelectionEnd()>=0){
    		               copyOrCutSelection( activeAnnot, false, true, panel );
    		               fixedSelection=true;
    		           }

    		           insertText( panel, activeAnnot, ""+e.getKeyChar(), true, encoding );
    		           contentVisualChange=true;
    		           changed=true;
    		       }
    		       break;
    		   }
    		   }

    		   if( pendingKeys != null && pendingKeys.size() > 0 ){
    			   e = (KeyEvent) pendingKeys.get( 0 );
    			   pendingKeys.remove( 0 );
    			   finishedInput=true;
    		   }

    	   }

    	   if( zoom && AppUtil.flagEs && activeAnnot.supportsPartialRepaint( rotation2 ) ) {

    		   if( changed )
    			   activeAnnot.updateLayout( panel, activeShape );

    		   try{
    			   // give repaint area if changed
    			   if( old_x!=null ){

    				   int[] new_x=activeAnnot.getGlyphX();
    				   int[] new_y=activeAnnot.getGlyphY();
    				   int[] new_w=activeAnnot.getGlyphWidths();
    				   int[] new_h=activeAnnot.getGlyphHeights();
    				   String[] new_i=activeAnnot.getGlyphIds();

    				   try{
    					   int l2=0;
    					   int newLength=activeAnnot.getText().length();
    					   int oldLength=startTxt.length();
    					   int oldFirst=oldLength, oldLast=-1, newFirst=newLength, newLast=-1;

    					   // old glyphs which have gone
    					   for(int aa=0;aa<oldLength;aa++){
    						   boolean exists=false;
    						   String glyphId=old_i[aa];
    						   for(int bb=0;bb<newLength;bb++){
    							   if(new_i[bb].equals( glyphId )){
    								   exists=true;
    								   break;
    							   }
    						   }

    						   if( (!exists) && aa<oldLength){
    							   change_area.addPoint(old_x[aa], old_y[aa]);
    							   change_area.addPoint(old_x[aa]+old_w[aa], old_y[aa]+old_h[aa]);
    							   oldFirst=Math.min(aa, oldFirst);
    							   oldLast=Math.max(aa, oldLast);
    						   }
    					   }

    					   // new glyphs which were not there before
    					   for(int aa=0;aa<newLength;aa++){
    						   boolean exists=false;
    						   String glyphId=new_i[aa];

    						   // Unless the annotation is disallowed on the panel and is not
    						   // grouped, the lookup below is skipped, so every new glyph counts
    						   // as new and the whole new text joins the repaint area.
    						   if( (!panel.isAnnotationAllowed( activeAnnot, false ) )
    								   && !activeAnnot.isGrouped() ){
    							   for(int bb=0;bb<old_i.length;bb++){
    								   if(old_i[bb].equals( glyphId )){
    									   exists=true;
    									   break;
    								   }
    							   }
    						   }

    						   if(!exists){
    							   change_area.addPoint(new_x[aa], new_y[aa]);
    							   change_area.addPoint(new_x[aa]+new_w[aa], new_y[aa]+new_h[aa]);

    							   newFirst=Math.min(aa, newFirst);
    							   newLast=Math.max(aa, newLast);
    						   }
    					   }

    					   // When text was inserted, glyphs from the old caret up to the glyph
    					   // before the new caret are added, each three glyph widths wide. Any
    					   // overrun of the arrays ends the loop early.
    					   if(contentVisualChange){
    						   try{
    							   int lastIndex=Math.max(activeAnnot.getCaretPosition()-1, 0);
    							   for(int ii=caretPos;ii<=lastIndex;ii++){
    								   change_area.addPoint(new_x[ii], new_y[ii]);
    								   change_area.addPoint(new_x[ii]+(new_w[ii]*3), new_y[ii]+new_h[ii]);
    								   newFirst=Math.min(ii, newFirst);
    								   newLast=Math.max(ii, newLast);
    							   }
    						   }catch(Exception ee){
    							   //allow for Array Overflow
    						   }
    					   }

    					   int selStart2 = activeAnnot.getSelectionStart();
    					   int selEnd2 = activeAnnot.getSelectionEnd();

    					   // characters newly selected
    					   if(selStart2>=0 && selEnd2>=0){
    						   // Selection ranges are inclusive, hence selEnd+1. Only indices
    						   // outside the previous selection are added.
    						   for(int ii = selStart2; ii < (selEnd2+1);ii++){
    							   if(selStart>=0 && selEnd>=0){
    								   if((ii<selStart || ii>selEnd) && ii < new_x.length){
    									   change_area.addPoint(new_x[ii], new_y[ii]);
    									   change_area.addPoint(new_x[ii] + new_w[ii], new_y[ii] + new_h[ii]);
    									   newFirst=Math.min(ii, newFirst);
    									   newLast=Math.max(ii, newLast);
    								   }
    							   }else if( ii<new_x.length ){
    								   change_area.addPoint( new_x[ii], new_y[ii] );
    								   change_area.addPoint( new_x[ii] + new_w[ii], new_y[ii] + new_h[ii] );
    								   newFirst=Math.min(ii, newFirst);
    								   newLast=Math.max(ii, newLast);
    							   }
    						   }
    					   }

    					   // characters no longer selected
    					   if(selStart>=0 && selEnd>=0){
    						   // These are indices that were selected before but lie outside the
    						   // new selection, taken from the old layout.
    						   for(int ii = selStart; ii < (selEnd+1);ii++){
    							   if(selStart2>=0 && selEnd2>=0){
    								   if((ii<selStart2 || ii>selEnd2) && ii < old_x.length){
    									   change_area.addPoint(old_x[ii], old_y[ii]);
    									   change_area.addPoint(old_x[ii]+old_w[ii], old_y[ii]+old_h[ii]);
    									   oldFirst=Math.min(ii, oldFirst);
    									   oldLast=Math.max(ii, oldLast);
    								   }
    							   }else if( ii<old_x.length ){
    								   change_area.addPoint( old_x[ii], old_y[ii] );
    								   change_area.addPoint( old_x[ii] + old_w[ii], old_y[ii] + old_h[ii] );
    								   oldFirst=Math.min(ii, oldFirst);
    								   oldLast=Math.max(ii, oldLast);
    							   }
    						   }
    					   }

    					   // This fills the gap between the first and last changed glyph. The last
    					   // one is excluded because it was already added above.
    					   for(int ll=oldFirst;ll<oldLast;ll++){
    						   change_area.addPoint( old_x[ll], old_y[ll] );
    						   change_area.addPoint( old_x[ll] + old_w[ll], old_y[ll] + old_h[ll] );
    					   }

    					   for(int ll=newFirst;ll<newLast;ll++){
    						   change_area.addPoint(new_x[ll], new_y[ll]);
    						   change_area.addPoint( new_x[ll] + new_w[ll], new_y[ll] + new_h[ll] );
    					   }

    					   // nothing changed but the caret moved, so repaint around the old caret position
    					   if( change_area.count() == 0 && caretPos!=Math.max(activeAnnot.getCaretPosition(), 0) && caretPos < oldLength ){
    						   change_area.addPoint( old_x[caretPos] - 4, old_y[caretPos] );
    						   change_area.addPoint( old_x[caretPos] + old_w[caretPos] + 4, old_y[caretPos] + old_h[caretPos] );
    					   }

    				   }catch(Exception ee){}

    			   }
    		   }catch(Exception ee){
    			   //allow for Array Overflow
    		   }

    		   // When a selection was cut or copied, no repaint area is given. The annotation is
    		   // flagged instead.
    		   if( fixedSelection ){
    			   activeAnnot.setSelectionChanged( true );
    		   }else{

    			   // The minimum handles a negative width. The maximum gives the bottom edge, from
    			   // which glyph y values are measured upwards.
    			   int x_off=Math.min(target.x, target.x+target.width);
    			   int y_off=Math.max(target.y, target.y+target.height);
    			   PolygonExt paintArea = new PolygonExt();

    			   // Unrotated glyph y is measured from the top of the bounds, rotated glyph y
    			   // from the bottom. For example, with y 100 and height 50, y_off is 150, and a
    			   // glyph at y 10 maps to 110 unrotated or 140 rotated.
    			   try{
    				   if ((activeAnnot.getRotation()+activeAnnot.getPageRotation())==0){
    					   for(int i=0; i<change_area.count();i++){
    						   LongPoint rr=change_area.getPoint(i);
    						   paintArea.addPoint((int)(x_off+rr.x),(int)(y_off-(target.height-rr.y)));
    					   }
    				   }else{
    					   for(int i=0; i<change_area.count();i++){
    						   LongPoint rr=change_area.getPoint(i);
    						   paintArea.addPoint((int)(x_off+rr.x),(int)(y_off-rr.y));
    					   }
    				   }
    			   }catch(Exception dd){/**/}

    			   Rectangle combinedRectangle=paintArea.getBounds();

    			   // The margins add 4 pixels on the left and 6 on the right. For example, x 20
    			   // and width 30 (20 to 50) become x 16 and width 40 (16 to 56). Height is left
    			   // unchanged.
    			   combinedRectangle.width = combinedRectangle.width + 2;
    			   combinedRectangle.x = combinedRectangle.x - 4;

    			   combinedRectangle.width = combinedRectangle.width + 8;

    			   if( !activeAnnot.isHidden() )
    				   comp.addRectangle( new jiLongRectangle( combinedRectangle ) );
    		   }
    	   }

       } catch (Exception ee) {
       }

       /** Set up so Control-Click and double click can be checked */
       if( !consumeEvent )
    	   activeAnnot.setLastKeyTime( System.currentTimeMillis() );

       return consumeEvent;

   }

    /**
     * Requests the clipboard contents and waits up to 10 seconds for them.
     * @return clipboard text
     */
	private final String readClipboard() {
		
    	String newText="";
    	try{
    		if(annotationImage!=null){
				
				// The override is cleared first, so a value left from an earlier read does not end
				// the wait at once.
				AppUtil.clearOverride();

                //call clip listener on event thread
				new NamedThread(documentKey, new EventNotifyTask()).start();

				// This polls every 100 ms for up to 10 seconds, blocking the calling thread. On
				// timeout it returns whatever override is set.
				int sleepTime = 100;
				int timeWaiting = 0, maxWaitTime = 10000;
    				
    			while(!AppUtil.hasOverride() && timeWaiting < maxWaitTime) {
                    timeWaiting = timeWaiting + sleepTime;

					StartupUtil.sleep( sleepTime, 1002, documentKey );
    			}
    			
    			//get result
				newText = AppUtil.getOverride();
    		}
    		
    	}catch(Exception d){
			//ignore
		}
		
		return newText;
    	
    }

    /**
     * Builds the blank string inserted for a tab.
     */
	private final void initBlankBuffer() {
		try {
            // This is built only once. Later changes to TAB_SIZE are ignored. For example, a size
            // of 4 gives four spaces. If building fails, cacheKey stays null and the next tab
            // tries again.
            if (cacheKey == null) {
                int tab_size = DocumentFlags.getInt(documentKey, DocumentFlags.TAB_SIZE);

                char[] buffer = new char[tab_size];
                for (int i = 0; i < buffer.length; i++)
                    buffer[i] = ' ';

                cacheKey = new String(buffer);
    		}
    	}catch(Exception v){
    		//ignore if out of bounds
    	}
    }

    /**
     * Handles Ctrl+Z for the annotation.
     */
	private final void applyFormat( Annotation activeAnnot, DocumentPanel panel ) {
		   try{
			   activeAnnot.undo( panel );
		   }catch(Exception ve){
		   }
	}

    /**
     * code to handle copy or cut from an annotation
     * @param copy put the selection on the clipboard
     * @param delete remove the selection from the text
     * @return selected text
     */
	private final String copyOrCutSelection( Annotation activeAnnot, boolean copy, boolean delete, DocumentPanel panel ) {

		String itext = null;

		try{
			String text=activeAnnot.getText();

    	   if( !AppUtil.isBlank( text ) ) {
    		   itext = extractSelection( activeAnnot,copy );

    		   if( !AppUtil.isBlank( itext ) && itext!=null && delete ) {
    			   int tempIndex = activeAnnot.getInsertIndex();

    			   activeAnnot.beginEdit();

    			   setAnnotationText( panel, activeAnnot, text.substring(0,activeAnnot.getSelectionStart())+text.substring(activeAnnot.getSelectionEnd()+1));
    			   activeAnnot.clearTextSelection();
    			   // The insert index is restored after the text is replaced and the selection is
    			   // cleared.
    			   activeAnnot.setInsertIndex(tempIndex);
    		   }
	       }

		}catch (Exception ee){
		}

		return itext;

    }

    /**
     * Returns the selected text, or all text if nothing is selected,
     * and copies it to the clipboard if copy is set.
     */
	public final String extractSelection( Annotation activeAnnot, boolean copy ) {

        String itext = null;
		try{
			String text=activeAnnot.getText();

    	   if( !AppUtil.isBlank( text ) ) {

    	   if(activeAnnot.getSelectionStart()>=0 && activeAnnot.getSelectionEnd()>=0){
    		   // The selection end is inclusive. For example, start 2 and end 4 in "abcdefg" give
    		   // "cde". With no selection, the whole text is used.
    		   itext= text.substring( activeAnnot.getSelectionStart(), activeAnnot.getSelectionEnd() + 1 );
    	   }else
    		   itext = text;

    	   if( !AppUtil.isBlank( itext ) && copy ) {

				activeAnnot.setClipboardText(itext);

				if( annotationImage !=null ){
					annotationImage.dispatchFilterEvent( new ClipboardEvent( annotationImage, 1, itext ) );
				}

            }
	       }

		}catch (Exception ee){
		}

		return itext;

    }

    /**
     * public method to allow definite insertion of text
     * @param itext text to insert
     * @param replaceSelectedText prepare the annotation for editing first
     * @param encoding charset to pass the text through, or null
     */
	public final void insertText( AnnotationHost host, Annotation activeAnnot, String itext, boolean replaceSelectedText, String encoding ) {

		try{
			// Blank text inserts nothing.
			if( !AppUtil.isBlank( itext ) ){

				String original_itext=itext;

				// The text is passed through the charset. If that fails, the original text is
				// kept.
				if(encoding!=null){
					try {
		        		   itext=new String(itext.getBytes(encoding), encoding);
		        	   } catch (Exception e) {
		        		   e.printStackTrace();
						itext = original_itext;
		        	   }
		           }

			String text = activeAnnot.getText();

	        	   if( AppUtil.isBlank( text ) )
	        		   text = "";
	        	   
	        	   int copyStart=0;
	        	   
					if( replaceSelectedText ) {
				activeAnnot.beginEdit();
	        	   }
	        	   
	        	   if( AppUtil.isBlank( text ) ){

					setAnnotationText( host, activeAnnot, itext );

						activeAnnot.moveToLineEnd( false );
	        	   }else{

					if( activeAnnot.isCaretAtEnd() ){

						setAnnotationText( host, activeAnnot, text + itext );

						activeAnnot.moveToTextEnd( false );
	        		   } else {

					// The insert index is clamped to the text length. For example, "abef" with
					// index 2 and "cd" becomes "abcdef", and the caret then moves right twice.
					final String temp1=text.substring(0, Math.min( activeAnnot.getInsertIndex(),text.length())), temp2 = text.substring(Math.min( activeAnnot.getInsertIndex(),text.length()));
					setAnnotationText( host, activeAnnot, temp1+itext+temp2);

					for( int q=0; q < itext.length(); q++ )
							activeAnnot.moveRight( false );

	        		   }
	        	   }
	        }

		}catch (Exception ee){
		}

    }

    /**
     * Returns the layout index of the annotation on the given page image.
     */
	public final int layoutIndexFor( Annotation activeAnnot, PageImage currentData ) {

		return AnnotationLayout.indexFor( activeAnnot, currentData, rotation, autoAdjust );

	}

    /**
     * switch renderer on/off
     */
	public final void setRendererEnabled( boolean state ) {

		if(renderer!=null)
    		renderer.setEnabled(state);
    }

	public final boolean isRendererReady( boolean cleanup ) {
    	
    	// Both ready and idle checks return false when there is no renderer. The idle check passes
    	// false to the renderer.
    	if(renderer!=null)
    		return renderer.isRendering( cleanup );
    	else
    		return false;
    }

	public final boolean isRendererIdle( ) {

    	if(renderer!=null)
			return renderer.isRendering( false );
    	else
    		return false;
    }


	public final void mousePressed2( MouseEvent e ) {
    	// This only records the button state. It is cleared on release.
    	dragging2=true;
    }
    
	public final boolean isMouseDown() {
    	return dragging2;
    }
    
	public final void mouseReleased2( MouseEvent e ) {
    	dragging2=false;
    }

	public final void setAnnotationAllowed( boolean allowPageChange ) {

    	if( jiLogManager.isTrace( 23 ) )
			jiLogManager.logText( documentKey, "ann allow g=" + allowPageChange );

        // Trace logging does not affect the change.
        flagSet.setEnabled( allowPageChange );

    }

	public final void setEncoding( String s ) {
    	// The field is static, so the encoding is shared by all editors.
    	AnnotationEditor.encoding=s;
    }

	public final String getEncoding() {
    	return encoding;
    }

    /**
     * wrapper method to load text resource with check that exists.
     * Throws exception if text required.
     */
	private String[] loadLines(String res, AnnotationHost host, String encoding, boolean caseInsensitive, boolean textOptional) throws Exception {
    	
    	try {
			String[] lines = AppUtil.loadText(res, host, encoding, documentKey, caseInsensitive, false);
    		
    		// A null result is an error only when the text is required. In that case the message
    		// names the resource. Other exceptions are printed and give null.
    		if((!textOptional) && (lines==null)){
				res += "\n ----- " + resourceString( 286 ) + " -----";
    			throw new FileNotFoundException(res);
    		}
    		
    		return lines;

    	} catch (FileNotFoundException e) {
    		throw e;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
	public final void postEvent( ActivationListener ref, String oString )
    {
    	// A null listener is ignored.
    	if( ref != null )
			ref.onActivate( new Event( this, 1, oString ) );
    }

	public final void postEvent( ActivationListener ref, Event event )
    {
    	if( ref != null )
			ref.onActivate( event );
    }

	class RefreshTask implements Runnable{

		RefreshTask(){}

		@Override
        public void run() {
			
			try{
				// If the image is null, the exception is swallowed and nothing happens.
				annotationImage.runAnnotationAction( annotationImage.getCurrentAnnotation(), false, AppUtil.flagEt );
			}catch(Exception e1){
			}
		}
		
}
	class EventNotifyTask implements Runnable {
		
		EventNotifyTask(){
		}

		@Override
        public void run() {
			if( annotationImage != null ){
				annotationImage.dispatchFilterEvent(new ClipboardEvent(annotationImage, 2 ) );
			}
		}
		
	}

    /**
     * Waits, then sends two events to the listener.
     */
	class DelayedEventTask implements Runnable {

		ActivationListener listener=null;

		int delayBeforeEvent=2000;

		public DelayedEventTask( ActivationListener listener, int delayMilliseconds ) {
			this.listener=listener;
			this.delayBeforeEvent=delayMilliseconds;
		}


		@Override
        public final void run() {
			
			try {
				
				// The default delay of 2000 ms is always replaced by the constructor value. The
				// two events are sent in this order, then the message is cleared.
				StartupUtil.sleep( delayBeforeEvent, 41, documentKey );
				
				listener.onActivate( new Event( this, 10, "" ) );
				
				listener.onActivate( new Event( this, 16, "" ) );

				Config.setMessage( null );
				
			} catch (Exception e) {
				//just ignore
			} finally {
				// The listener is dropped even on failure, so running the task again does nothing.
				listener = null;
			}
		}

	}



}

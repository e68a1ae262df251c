/*
 * Builds a search box: a text field with a search button and a menu button in a panel to its
 * right, laid out by hand in setBounds. Registered InteractionListeners receive events through
 * fireEvent: the search button and the Enter key send the field text, the menu button sends code 4
 * with its screen position, and the Down and Up keys send codes 2 and 3 on press and release.
 * While the text field holds focus AppUtil's keys are disabled, and dispose turns them back on if
 * focus was still held. A MouseTracker is bound to the text field using the document's renderer.
 */
package app.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import app.document.DocumentPanel;
import app.graphic.Border;
import ji.res.MessageResources;
import app.util.ArrayUtil;
import app.util.AppUtil;
import app.util.Config;
import ji.v1event.InteractionEvent;
import ji.v1event.InteractionListener;
import ji.v1event.MouseHost;
import ji.v1event.MouseTracker;

import valritor.logging.jiLogManager;

/**
 * Container holding a text field with a search button and a menu button
 * placed on the right edge of the field.
 */
public class SearchField
	extends Container
	implements FocusListener, ActionListener, MouseHost
{
	private TextField textField = new TextField();
	private MouseTracker completer;
	private SearchButton searchButton;
	private MenuButton menuButton;
	Panel innerPanel = new Panel();
	Panel buttonPanel = new Panel();
	private DocumentPanel document;
	KeyHandler keyHandler;
	String context;
	/**
	 * Listeners in registration order; addListener skips duplicates, and dispose sets this to null
	 * so later adds and fires do nothing.
	 */
	Vector listeners = new Vector();
	/**
	 * Tracks whether the text field has focus; set by the focus handlers and read by dispose.
	 */
	private ArrayUtil focusState = new ArrayUtil(true, false);
	
	public SearchField(String context, DocumentPanel document, boolean requireMessage){
		this.context = context;
		keyHandler = new KeyHandler(this);
		// The handler's text is the context it logs errors under.
		keyHandler.text=this.context;
		
		this.document = document;
		searchButton = new SearchButton(context, 1335, document);
		searchButton.addListener(this);
		
		textField.addFocusListener(this);
		textField.addKeyListener(keyHandler);
				
		// The tracker is bound to the text field, with this container as its host.
		completer = new MouseTracker(context, textField, this);
		completer.setRenderer(document.getRenderer());
		
		menuButton = new MenuButton(context, 1340, document);
		menuButton.addListener(this);
		
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(searchButton, BorderLayout.CENTER);
		buttonPanel.add(menuButton, BorderLayout.EAST);
		
		setLayout(new BorderLayout());
		innerPanel.setLayout(new BorderLayout());
		innerPanel.add(textField, BorderLayout.CENTER);
		innerPanel.add(buttonPanel, BorderLayout.EAST);
		
		add(innerPanel, BorderLayout.CENTER);
	}
	
	public void setVisible(boolean visible){
		super.setVisible(visible);
		innerPanel.setVisible(visible);
		if(visible){
			if(textField != null)textField.repaint();
			innerPanel.repaint();
		}
	}
	
	public Dimension getPreferredSize(){
		// Width follows the text field; height is fixed at 23.
		Dimension size = textField.getPreferredSize();
		size.height = 23;
		return size;
	}
	
	public void setBounds(int x, int y, int width, int height){
		super.setBounds(x,y,width,height);
		innerPanel.setBounds(0,0,width, height);
		
		Rectangle sbounds = new Rectangle(0,0,0,0);
		// Both start as the same empty rectangle, so a button that is missing counts as zero
		// width.
		Rectangle mbounds = sbounds;
		if(searchButton != null)sbounds = searchButton.getBounds();
		if(menuButton != null)mbounds = menuButton.getBounds();
		
		
		if(textField != null)
			{
			// Worked example: width 200 with a 22-wide search button and a 15-wide menu button
			// leaves the text field 163 wide.
			int width2 = width - sbounds.width - mbounds.width;
			textField.setBounds(0,0, width2, height);
			}
		
		Rectangle cbounds = buttonPanel.getBounds();
		cbounds.width = sbounds.width + mbounds.width;
		cbounds.height = sbounds.height;
		// The button panel is pinned to the right edge: continuing the example, 37 wide at x 163.
		cbounds.x = width - cbounds.width;
		buttonPanel.setBounds(cbounds);
		
		if(searchButton != null)searchButton.setBounds(sbounds);
		if(menuButton != null){
			// The menu button sits directly right of the search button inside the panel.
			mbounds.x = sbounds.x + sbounds.width;
			menuButton.setBounds(mbounds);
			}
		}
	
	public void setText(String text){
		if(textField != null){textField.setText(text);
		}
	}
	
	public void clearText(){
		if(textField != null){textField.setText(null);
		}
	}
	
	/**
	 * Moves the caret to the end of the text and refreshes the field on a separate thread.
	 */
	public void moveCaretToEnd(){
		if(textField != null){
			// The caret moves on the calling thread; only Config.refresh of the field runs on the
			// new thread.
			NamedThread thread = new NamedThread(context, new Refresher(textField));
			textField.setCaretPosition(getText().length());
			thread.start();
		}
	}
	
	public String getText(){
		if(textField != null){
			return textField.getText();
		}
		return null;
	}
	
	public void dispose(){
		// If the field still has focus, keys are enabled again here so disposing while focused
		// does not leave them off.
		if(focusState.get()) AppUtil.setKeysEnabled(true);
		if(innerPanel != null){
			innerPanel.remove(textField);
			remove(innerPanel);
			innerPanel = null;
			}
		
		if(textField != null){
			textField.removeFocusListener(this);
			textField.removeKeyListener(keyHandler);
			}
		if(keyHandler != null){
			keyHandler.release();
			keyHandler = null;
			}
		if(listeners != null){
			listeners.removeAllElements();
			listeners = null;
			}
		if(searchButton != null){
			searchButton.removeListener(this);
			searchButton.release();
			searchButton = null;
			}
		if(menuButton != null){
			menuButton.removeListener(this);
			menuButton.release();
			menuButton = null;
		}
	}
	
	public void focusGained(FocusEvent evt){
		focusState.set(true);
		// Keys stay disabled for as long as the text field holds focus.
		AppUtil.setKeysEnabled(false);
	}
	public void focusLost(FocusEvent evt){
		focusState.set(false);
		AppUtil.setKeysEnabled(true);
	}
	
	public void addListener(InteractionListener listener){
		if (listeners != null && !listeners.contains(listener))
			listeners.addElement(listener);
	}
	
	public void actionPerformed(ActionEvent evt){
		InteractionEvent event = null;

	    if (evt.getSource() == menuButton){
	    	// Menu button: code 4 with the button's screen position; search button: the current
	    	// text, which may be empty.
	    	event = new InteractionEvent(this, 4, menuButton.getLocationOnScreen());
	    }else if (evt.getSource() == searchButton){
    		String text = null;
    		if (textField != null) text = textField.getText();
    		event = new InteractionEvent(this, text);
    	}
		// For any other source the event stays null and fireEvent drops it.
		fireEvent(event);
	}
	private void fireEvent(InteractionEvent event){
		if ((event != null) && (listeners != null)){
			// Listeners are called in registration order on the calling thread; an exception from
			// one stops the rest.
			for (int i=0; i<listeners.size(); i++){
				((InteractionListener) listeners.elementAt(i)).onInteraction(event);
			}
		}
	}

	public String getLabel() {
		// A label exists only when the document is scrollable; otherwise null.
		if (document.isScrollable())
			return MessageResources.getMessage(1817, context);
		else
			return null;
	}

class SearchButton extends IconButton{
	private String context;
	private Border icon = new Border();
	
	public SearchButton(String context, int mode, DocumentPanel document){
		super("searchbutton", context, mode, document);
		this.context = context;
	}
	
	public Dimension getPreferredSize(){
		// Fixed preferred size; the icon is drawn to whatever size layout gives.
		return new Dimension(22, 20);
	}
	
	public void paint(Graphics g){
		super.paint(g);
	}
	
	public void setBounds(Rectangle bounds){
		super.setBounds(bounds);
	}
	
	public void setBounds(int x, int y, int width, int height){
		super.setBounds(x,y,width, height);
	}
	
	private Image drawSearchIcon(Color color1, Color color2, boolean shadow){
		int width = getSize().width;
		int height = getSize().height;
		// Returns no icon while the button has no height, e.g. before layout.
		if (height < 1) return null;
		Image image = createBuffer(width, height);
		Graphics graphics = image.getGraphics();
		
		int x1 = 0, y1 = 0, w = width, h = height;
		
		
		AwtUtil.enableAntialiasing(graphics, context);  
		
        // This background fill is turned transparent again by makeTransparent below.
        if (AppUtil.isJvmCheckEnabled()){
        	graphics.setColor(Config.getBackgroundColor());
        	graphics.fillRect(0,0,w,h);
        }
        
        // magnifier: a ring with a handle towards the lower left corner
        int d3 = w/4;
        // Worked example for 22 by 20: d3 is 5, the ring is 12 across at (6,2), and the handle
        // runs from the ring's centre (12,8) to (4,16).
        int d = w - d3*2;
		x1 += d3+1;y1 += (h-d)/2 - 2;
		
		int xs = x1+d/2;
		int ys = y1+d/2;
		int xe = d3-1;
		int ye = h-4;
		graphics.setColor(Color.black);
		graphics.drawLine(xs, ys, xe, ye);
		// A second line one pixel higher doubles the handle's thickness.
		graphics.drawLine(xs, ys-1, xe, ye-1);
		graphics.setColor(Color.black);
		graphics.fillOval( x1, y1,d,d); 				
		graphics.setColor(Color.lightGray);
		// The light grey inner disc leaves a black rim two pixels wide.
		graphics.fillOval( x1+2, y1+2,d-4,d-4); 
				
		image = makeTransparent(image, Config.getBackgroundColor());
		return image;
	}

	
	protected Image createIcon(){
		return drawSearchIcon(Config.getTheme(context).getButtonColor(context),Config.getTheme(context).getBorderColor(), true);
	}
}


class MenuButton extends IconButton{
	
	public MenuButton(String context, int mode, DocumentPanel document){
		super("searchmenubutton", context, mode, document);
	}
	
	public Dimension getPreferredSize(){
		Dimension size = super.getPreferredSize();
		// Narrow fixed width, with the height the parent class computes.
		size.width = 15;
		return size;
	}

	protected Image createIcon(){
		return drawArrow(Config.getTheme(context).getButtonColor(context),Config.getTheme(context).getBorderColor(), 180, false, true);
	}
}
	
	/**
	 * Inner class: events are fired through the enclosing SearchField, while searchField is the
	 * source they carry.
	 */
	class KeyHandler
	implements KeyListener
	{
		String text;
		SearchField searchField;
		public KeyHandler(SearchField searchField){
			this.searchField = searchField;
		}
		
		public void keyPressed(KeyEvent evt){

			if(getTextField(SearchField.this) != null){
				try{
				if (evt.getKeyCode() == KeyEvent.VK_ENTER){
					// Enter fires only for non-empty text but is consumed in any case.
					if((getTextField(SearchField.this) != null) && !AppUtil.isEmpty(getTextField(SearchField.this).getText())) {
						dispatchEvent(SearchField.this, new InteractionEvent(searchField, getTextField(SearchField.this).getText()));
					}
					evt.consume();
				}else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE){
					if(getTextField(SearchField.this) != null)getTextField(SearchField.this).setText(null);
					evt.consume();
				}else if (evt.getKeyCode() == KeyEvent.VK_DOWN){
					// Down and Up fire codes 2 and 3 with true on press; keyReleased fires the
					// same codes with false.
					dispatchEvent(SearchField.this, new InteractionEvent(searchField, 2, true));
					evt.consume();
				}else if (evt.getKeyCode() == KeyEvent.VK_UP){
					dispatchEvent(SearchField.this, new InteractionEvent(searchField, 3, true));
					evt.consume();
				}
				}catch(Exception e){
					jiLogManager.logTraceStackTrace(text, e);
				}
			}
		}
		public void keyReleased(KeyEvent evt){
			try{
				if (evt.getKeyCode() == KeyEvent.VK_DOWN){
					dispatchEvent(SearchField.this, new InteractionEvent(searchField, 2, false));
					evt.consume();
				}else if (evt.getKeyCode() == KeyEvent.VK_UP){
					dispatchEvent(SearchField.this, new InteractionEvent(searchField, 3, false));
					evt.consume();
				}
			}catch(Exception e){
				jiLogManager.logTraceStackTrace(text, e);
			}
		}
		public void keyTyped(KeyEvent evt){
		}
		
		public void release(){
		}
	}
	
	private class Refresher
		implements Runnable
	{
		private Component component;
		Refresher(Component component){
			this.component = component;
		}
		public void run(){
			Config.refresh(component);
		}
	}
	
	/**
	 * Used by KeyHandler to read the field and fire events.
	 */
	static TextField getTextField(SearchField searchField) {
		return searchField.textField;
	}
	
	static void dispatchEvent(SearchField searchField, InteractionEvent interactionEvent) {
		searchField.fireEvent(interactionEvent);
	}
}

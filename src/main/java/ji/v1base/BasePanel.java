package ji.v1base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import app.awt.ItemList;
import app.awt.NamedThread;
import app.graphic.Border;
import app.graphic.GraphicUtil;
import app.graphic.ThemedPanel;
import app.util.AppUtil;
import app.util.Config;
import app.util.Platform;
import ji.v1event.DocumentSelection;
import ji.v1event.DocumentView;
import ji.v1event.MouseTracker;
import ji.v1event.PanelEvent;
import ji.v1event.PanelEventListener;
import ji.v1event.WheelSupport;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

/**
 * A version of java.awt.Panel with some extra features such as
 * custom focus and background color. 
 */

public class BasePanel extends java.awt.Panel implements DocumentView, KeyListener, PanelEventListener
{
	DocumentSelection controller;
	
	private Border painter = new Border();
	private boolean painting = false;
	private Insets customInsets = null;
	private boolean focusTraversal = false;

	private boolean disposed = false;      
	private ItemList compositeListeners = null;
	private ItemList componentListeners = null;
	
	private volatile NamedThread clickThread = null;
	private volatile boolean clickAborted = false;
	private MouseHandler mouseHandler = null;
	private MouseTracker cleanupHandler = null;
	private int clickFactor = 1;  // thread wait time multiplier for timed click     
	private ItemList mouseListeners = null;
	private ItemList eventListeners = null;
	private boolean mouseListening = false;
	private boolean enabledState = true;
	private int count = 0;
	private static int instanceCounter = 0;
	private String instanceId = null;
	private boolean wheelEnabled = false;
	private WheelSupport wheelSupport = null;
	private String title = null;
	private boolean paintEnabled = true;
	protected String nameKey;
	private static Object dispatchLock = new Object();
	protected boolean initialized = false;

 
	/**
	 * Each panel built with this constructor or the layout one takes the next value of a counter
	 * shared by all panels as its instance id, so the first panel gets "1".
	 */
	public BasePanel(String regName)
	{
		instanceCounter++;
		instanceId = ""+instanceCounter;
		initialize(regName);
	}

	/**
	 * Leaves the shared counter untouched and the instance id null; the boolean is not read. A
	 * subclass can assign an id later with setInstanceId.
	 */
	public BasePanel(String regName, boolean fromSubclass){
		initialize(regName);
	}
	
	public BasePanel(String regName, LayoutManager layout){
		instanceCounter++;
		instanceId = ""+instanceCounter;
		initialize(regName);
		// The layout is set after registration, and through super, so a subclass override of
		// setLayout is not called here.
		super.setLayout(layout);
	}
	
	public void setPaintEnabled(boolean on){
		paintEnabled = on;
	}
	
	public String getTitle(){
		return title;
	}

	public DocumentSelection getSelection(){
		return controller;
	}
	
	public void setListener(DocumentSelection ds){
		this.controller = ds;
	}
	
	public void handleEvent(PanelEvent e){		
		fireEvent(e);
	}

	/**
	 * Sets the background color.
	 * @param color a java.awt.Color
	 */
	public final void setBackgroundColor(Color color){
		try {
			painter.setFocusColor(color);
			repaint();
		}
		catch(Exception e){
			
		}
	}
	
	public void setInstanceId(String id){
		instanceId = id;
	}
	
	public String getInstanceId(){
		return instanceId;
	}
	
	protected String getResourceName(){
		return nameKey;
	}
	
	public boolean isOpaque(){
		// A ThemedPanel whose settings turned on the themed background at construction reports
		// itself as not opaque, because paintBackgroundImage draws its background. Every other
		// panel is opaque.
		return !initialized || !(this instanceof ThemedPanel);
	}	
	
	/**
	 * Registers the panel under the given name.
	 */
	private void initialize(String regName)
	{
		// Config registration always happens. In trace mode the other registrations, the key
		// listener and the theme lookup are skipped, so initialized stays false. Any failure is
		// logged under regName rather than thrown, so construction still completes.
		try {
			nameKey = regName;
			Config.registerComponent(this, regName);
			if (!AppUtil.isTrace()){
				Config.addComponent(regName, this);
				AppUtil.register(regName, this);
				AppUtil.track(this);
				addKeyListener(this);				
				initialized = Config.getSettings(regName).usesThemedBackground(regName);	
			}						
		}
		catch(Throwable e){
			jiLogManager.handleException(regName, e);			
		}	
	}

	private final void initWheelSupport(String id){
		// Only the first call creates the support, so later calls with another id keep the first
		// one. A failure is swallowed and leaves wheelSupport null.
		try {			
			if (wheelSupport == null){	
				wheelSupport = new WheelSupport(this, id);
			}
		}
		catch(Exception e){
		}
	}
	
	public void detachKeyListener(){
		removeKeyListener(this);
	}
	
	/**
	 * Invokes super class method
	 */	
	public void setEnabled(boolean enable)
	{   
		// Acts only on a real change, so repeated calls with the same value do not reach Config
		// again.
		if (enabledState != enable)
		{
			enabledState = enable;
			super.setEnabled(enable);			
			// Disabling a panel that Config holds as current for its name clears that entry.
			// Enabling never clears it.
			boolean loadedInitValue = enable || !Config.isCurrent(nameKey, this); 
			if (!loadedInitValue)
			{
				Config.clearCurrent(nameKey);
			}
		}
	}
	
	public void setInsets(Insets insets){
		// Copies the values, so later changes to the caller's Insets object do not affect this
		// panel.
		customInsets = new Insets(insets.top, insets.left, insets.bottom, insets.right);
	}

	/**
	 * Returns the insets set with setInsets, or else the border's insets.
	 */	
	public Insets getInsets(){		
		return (customInsets == null)? painter.getInsets() : customInsets;
	}	
		
	/**
	 * Sets the border style and repaints when it changes.
	 * @param style the border style
	 */
	public void setBorderThickness(int style)
	{
		try {
			// Repaints only when the style actually changes. The border is painted once more with
			// the old style before the new style is set. Any exception from painting is ignored.
			if (style != painter.getStyle())
			{
				Graphics g = getGraphics();
				try {
					painter.paintBorder(this, g);
				}
				finally {
					if (g != null){
						g.dispose();
					}
				}
				painter.setStyle(style);
				repaint();
			}
		}
		catch(Exception e){
			// do nothing
		}
	}

	/**
	 * Sets the color painted in the 3-dimensional border where the border should
	 * be lighter.
	 * @param color the color to paint with.
	 */
	public void setBorderColor(Color color){
		painter.setLightColor(color);
	}
	
	/**
	 * Gets the color used in the 3-dimensional border where the border should
	 * be lighter.
	 * @return the color that is painted.
	 */
	public Color getBorderColor(){
		return painter.getLightColor();
	}
	
	/**
	 * Gets the color used in the 3-dimensional border where the border should
	 * be darker.
	 * @return the color that is painted.
	 */
	public Color getShadowColor(){
		return painter.getDarkColor();
	}
	

	/**
	 * Fills the background when painting is enabled.
	 */	
	public void paintBorder()
	{
		try {
			if (paintEnabled){
				Graphics g = getGraphics();
				try {
					painter.fillBackground(this, g);
				}
				finally {
					if (g != null){
						g.dispose();
					}
				}
			}	
		}
		catch(Exception e){
			// do nothing
		}
	}
	
	/**
	 * Invokes super class method
	 */	
	public boolean isVisible(){
		return super.isVisible();
	}
	
	/**
	 * Invokes super class method
	 */			
	public void setVisible(boolean on){
		// In trace mode visibility is left as it is, but the panel is still validated.
		if (!AppUtil.isTrace()){
			super.setVisible(on);
		}
		validate();
	}
	
	/**
	 * Invokes super class method
	 */	
	public void setLocation(int x, int y){
		try {
			java.awt.Point pos = getLocation();
			// Skips the superclass call when the position is unchanged.
			if (pos.x != x || pos.y != y){
				super.setLocation(x,y);
			}
		}
		catch (Exception e){
		}
	}
	
	public void paint(Graphics g){
		// With custom paint the superclass paints; otherwise paintContents does.
		if (usesCustomPaint()){
			super.paint(g);
		}
		else {
			paintContents(g);
		}
	}
	
	// default implementations do nothing
	public void setHelpText(String text){
		
	}
	
	protected void paintContents(Graphics g)
	{
		if (!painting)
		{			
			try {				
				// Only custom-painting opaque panels get this explicit fill. The theme background
				// and the border are drawn after it, on top.
				if (usesCustomPaint() && isOpaque()){
					g.setColor(getBackground());
					g.fillRect(0,0,getWidth(),getHeight());
				}
				paintBackgroundImage(g);
				painter.paint(this, g);
			}
			finally {
				painting = false;
			}
		}
	}
	
	protected void paintBackgroundImage(Graphics g){
		// The colors are looked up again from the settings for nameKey on every paint.
		if (this instanceof ThemedPanel && initialized){
			ThemedPanel panel = (ThemedPanel)this;
			GraphicUtil.paintBackground(g, new Rectangle(getSize()), Config.getSettings(nameKey).getPrimaryBackground(nameKey), Config.getSettings(nameKey).getSecondaryBackground(nameKey), panel.getBackgroundStyle());
		}
	}
	
	/**
	 * Invokes super class method
	 */		
	public void update(Graphics g)
	{
		if (!painting)
		{			
			try {				
				// Without custom paint the background is filled here when painting is enabled, and
				// paintContents then draws. Exceptions are dropped so a paint failure never leaves
				// update.
				if (usesCustomPaint()){
					super.update(g);
				}
				else {
					if (paintEnabled){
						painter.fillBackground(this, g);
					}
					paintContents(g);
				}
			}
			catch(Exception e){			
				// do nothing
			}
		}
	}
	
	
	/**
	 * Sets the wheel flag returned by isReady.
	 * @param enable true or false
	 */
	public void setWheelEnabled(boolean enable){
		wheelEnabled = enable;
	}
	
	/** 
	 * @return the value last passed to setWheelEnabled
	 */ 
	public boolean isReady(){
		return wheelEnabled;
	}
	
	/**
	 * Keeps the flag locally, where isEditable reads it back, and registers it with Config under
	 * nameKey.
	 */
	public void setFocusTraversal(boolean enable)
	{
		focusTraversal = enable;
		Config.setTraversable(nameKey, this, enable);
	}
	
	public boolean isEditable(){
		return focusTraversal;
	}	
	
	/**
	 * Empty, so calling it on this panel moves focus nowhere.
	 */
	public void transferFocus(){
		
	}
	
	public void removeWheelSupport(){
		try {
			if (wheelSupport != null){
				wheelSupport.detach(this);
				wheelSupport = null;
			}
		}
		catch(Exception e){
		}
	}
	
	/**
	 * Releases listeners and registrations; runs only once.
	 */
	public void dispose()
	{
		// The disposed flag makes repeated calls do nothing. Embedded panels skip removeNotify.
		// Timed clicks are switched off, every listener list is emptied, and traversal is
		// unregistered last.
		if (!disposed){
			if (!Platform.isEmbedded(nameKey)){
				removeNotify();
			}
			disposed = true;
			setMouseListening(false);
			removeWheelSupport();	
			removeKeyListener(this);
			Config.removeComponent(nameKey, this);
			AppUtil.unregister(nameKey, this);
			AppUtil.untrack(this);
			if (cleanupHandler != null)
			{
				cleanupHandler.dispose();
				cleanupHandler = null;
			}
			if (compositeListeners != null)
			{
				compositeListeners.removeAll();
			}
			if (componentListeners != null)
			{
				componentListeners.removeAll();
			}
			if (mouseListeners != null){
				mouseListeners.removeAll();
			}
			if (eventListeners != null){
				eventListeners.removeAll();
			}
			Config.setTraversable(nameKey, this, false);
		}
	}
	
	public void finalize(){
		// do nothing
	}
	
	public void keyTyped(KeyEvent o){
		// do nothing
	}
	
	public void keyPressed(KeyEvent o){
		// do nothing
	}
	
	public void keyReleased(KeyEvent o){
		// do nothing	
	}

	/**
	 * Enables or disables timed click generation.
	 * While enabled, a mouse press that is not followed by a release, exit
	 * or drag within the wait interval causes a synthetic mouse event to be
	 * passed to the mouseReleased method of the listeners added with
	 * addMouseListener.
	 * <p>
	 * Does nothing unless the platform supports timed clicks.
	 * </p>
	 * @param enabled true to enable, false to disable.
	 */
	public void setMouseListening(boolean enabled){ 
		// On platforms without timed clicks the flag is never set, so addMouseListener never
		// records any listener.
		if (Platform.supportsTimedClick()){
			// Tells any timer that is already waiting to give up before the state changes.
			markClicked();
			mouseListening = enabled;
			if (enabled){
				if (mouseHandler == null){
					mouseHandler = new MouseHandler();
				}
				// Added through super, so the handler is not recorded in mouseListeners and never
				// receives its own synthetic releases.
				super.addMouseListener(mouseHandler);
				super.addMouseMotionListener(mouseHandler);
			}
			else if (mouseHandler != null){				
				super.removeMouseListener(mouseHandler);
				super.removeMouseMotionListener(mouseHandler);
				// Dropping the handler means the next enable creates a fresh one.
				mouseHandler = null;
			}			
		}
	}	
		
	/**
	 * Passes the event to the mouseReleased method of each recorded listener
	 */ 
	protected final void fireMouseReleased(MouseEvent e){
		// Holds only listeners that were added while mouse listening was on.
		if (mouseListeners != null){
			for (int i = 0; i < mouseListeners.size(); i++){
				((MouseListener)mouseListeners.elementAt(i)).mouseReleased(e);
			}
		}
	}

	/** Does the same thing as java.awt.Component.addMouseListener and, while
	* mouse listening is on, also records the listener for timed click generation.
	* @param listener a java.awt.MouseListener.
	*/
	public void addMouseListener(MouseListener listener){
		super.addMouseListener(listener);
		// A listener added before mouse listening is enabled is not recorded and gets no timed
		// clicks. A duplicate listener is recorded only once.
		if (mouseListening){
			if (mouseListeners == null){
				mouseListeners = new ItemList("jiPanel1", 2);
			}
			if (!mouseListeners.contains(listener)){
				mouseListeners.add(listener);
			}
		}
	}

	public void removeMouseListener(MouseListener listener){
		super.removeMouseListener(listener);
		if (mouseListeners != null && mouseListeners.contains(listener)){
			mouseListeners.remove(listener);
		}
	}
	
	protected final void fireEvent(PanelEvent event){
		// The lock is static, so dispatch is serialized across all panels, not only within this
		// one.
		synchronized(dispatchLock){
			if (eventListeners != null){
				for (int i = 0; i < eventListeners.size(); i++){
					((PanelEventListener)eventListeners.elementAt(i)).handleEvent(event);
				}
			}
		}
	}

	public void addEventListener(PanelEventListener listener, String regName){
		// In trace mode neither the wheel support nor the listener is added. Wheel support uses
		// the first regName given.
		if (!AppUtil.isTrace()){
			initWheelSupport(regName);
			if (eventListeners == null){
				eventListeners = new ItemList("jiPanel1mwl", 2);
			}
			if (!eventListeners.contains(listener)){
				eventListeners.add(listener);
			}
		}
	}
	
	public void removeEventListener(PanelEventListener listener){
		if (eventListeners != null && eventListeners.contains(listener)){
			eventListeners.remove(listener);
		}
	}
	
	private void startClickTimer(MouseEvent e){
		try {
			// Only one timer runs at a time, and a press while one is pending starts none. The
			// abort flag is reset so that an earlier release does not cancel the new timer.
			if (clickThread == null){
				clickAborted = false;
				clickThread = new NamedThread(nameKey, new ClickTimer(this, e));
				clickThread.start();
			}
		}
		catch(Exception e2){

		}
	}

	private void markClicked(){
		clickAborted = true;
	}	
			
	/**
	 * A release, exit or drag cancels a pending timed click; a press starts one.
	 */
	class MouseHandler extends MouseAdapter implements MouseMotionListener{
		
		public void mouseEntered(MouseEvent e){
			// do nothing
		}
				
		public void mouseClicked(MouseEvent e){
			// do nothing
		}	
		
		public void mouseReleased(MouseEvent e){
			markClicked();
		}

		public void mouseExited(MouseEvent e){
			markClicked();
		}
		
		public void mousePressed(MouseEvent e){
			startClickTimer(e);
		}
		
		public void mouseDragged(MouseEvent e){
			markClicked();
		}
		
		public void mouseMoved(MouseEvent e){
			// do nothing
		}
	}

	/**
	 * Used by timed click generation
	 */
	class ClickTimer implements Runnable{

		Component source = null;
		MouseEvent event = null;

		public ClickTimer(Component source, MouseEvent e){
			this.source = source;
			event = e;
		}

		public final void run(){
			int i = 0;
			final int waitTime = 100;
			// With clickFactor 1 this is 7 pauses of 100 ms, about 0.7 s in all. The abort flag is
			// checked between pauses.
			final int limit = 7 * clickFactor;
			for (; !clickAborted && i < limit; i++){
				StartupUtil.pause(waitTime, 48, nameKey);
			}
			// Counting all the way with no abort means the button is still held down.
			boolean isPossibleClick = (i >= limit && !clickAborted);
			if (isPossibleClick){
				Point point = event.getPoint();
				// Placed at the press location, with time stamp 0, modifiers 8, click count 1 and
				// the popup-trigger flag set.
				MouseEvent click = new MouseEvent(source, MouseEvent.MOUSE_RELEASED, 0, 8, point.x, point.y, 1, true);
				fireMouseReleased(click);
			}	
			// Clearing clickThread lets the next press start a new timer.
			clickThread = null;	
			source = null;
			event = null;
		}
	}
	
	/**
	 * Subclasses return true to have paint and update go through the superclass.
	 */
	public boolean usesCustomPaint(){
		return false;
	}
	
}

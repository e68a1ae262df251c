/*
 * Shows a dialog where the user picks which pages to save: all pages, the pages flagged in a
 * boolean array, or a from–to range. init builds the three grouped checkboxes and the range fields
 * under a null layout, and layoutComponents places them at fixed coordinates. Checkbox changes and
 * the OK button call updateSelection, which writes the chosen pages into selection as
 * comma-separated 1-based numbers, while cancel and window closing set it to null. closeDialog
 * hands selection to the listener, re-enables keys and disposes. While shown, a low-priority
 * thread keeps bringing the dialog to the front until it closes or its pause budget runs out.
 */
package app.graphic;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import app.awt.NamedThread;
import app.util.AppUtil;
import app.util.Config;
import ji.applet.support.JsLog;
import ji.res.MessageResources;
import ji.v1base.MouseController;
import ji.v1base.ShutdownDialog;
import valritor.util.StartupUtil;

/**
 * A dialog which allows a caller to choose between all,
 * selected, and range of pages.
 */
public class SaveAllDialog extends ShutdownDialog {

    /**
     * Set true only by OK or confirm(), false by cancel and window closing; read through
     * isConfirmed.
     */
    private boolean confirmed;
    /**
     * Shared with ToFrontWatcher, whose loops stop once closeDialog clears this.
     */
    private boolean running=true;
    private Color background=null;
    private Panel panel=new Panel();
    private ColorListener listener=null;
    private MouseController okButton,cancelButton;
    private static int defaultGap = 18;
    private NamedThread watcherThread=null;
    /**
     * Stays null until updateSelection runs; otherwise holds 1-based page numbers such as "1,2,3",
     * or an empty string when no page qualifies.
     */
    private String selection=null;
    private Checkbox allCheckbox=null,selectedCheckbox=null,
	rangeCheckbox=null;
    private CheckboxGroup group=null;
    private int pageCount=1;
    /**
     * Private copy of the caller's flags; index i stands for page i+1.
     */
    private boolean[] selectedPages=null;
    private TextField fromField,toField;
    private Label rangeLabel;
    private String language=null;

    /**
     * construct a dialog with owner, listener, title, pageCount,
     * selectedPages, and language.
     */
    public SaveAllDialog(Frame owner,ColorListener listener,String title,
            int pageCount,boolean[] selectedPages,
            String language) {
	super(language,owner,title,true);
	init(owner,listener,title,pageCount,
                selectedPages,language);
    }

    /**
     * construct a dialog with owner, listener, title, pageCount,
     * selectedPages, and language.
     */
    public SaveAllDialog(Dialog owner,ColorListener listener,String title,
            int pageCount,boolean[] selectedPages,
            String language) {
	super(language,owner,title,true);
	init(owner,listener,title,pageCount,
                selectedPages,language);
    }

    /**
     * init.
     */
    public void init(Component owner,ColorListener listener,String title,int pageCount,boolean[] selectedPages,String language) {
	try {
	    this.language=language;
	    this.pageCount=pageCount;

            // Disabled here and re-enabled in closeDialog, which does so only while the dialog is
            // visible.
            AppUtil.setKeysEnabled(false);
	    
	    Config.applyTheme(owner,language);

	    Config.applyTheme(this,language);
	    
	    this.listener=listener;
	    
	    // With null layouts, every child's position comes from layoutComponents.
	    asContainer().setLayout(null);
	    panel.setLayout(null);
	    
	    okButton=new MouseController
		(language,MessageResources.getMessage(232,language));
	    okButton.addActionListener(new ConfirmListener());
	    panel.add(okButton);
	    
	    cancelButton=new MouseController
		(language,MessageResources.getMessage(235,language));
	    cancelButton.addActionListener(new CancelListener());
	    panel.add(cancelButton);
	    
	    group=new CheckboxGroup();
	    // Starts checked, so "all" is the default choice; the label carries the page count, e.g.
	    // "(12)".
	    allCheckbox=new Checkbox
		(MessageResources.getMessage(541,language)+" ("+
		 pageCount+")",group,true);
	    allCheckbox.addItemListener(new ItemChangeListener());
	    panel.add(allCheckbox);
	    
	    // Builds the label text for flagged pages: flags {false,true,true} give pages "2,3" and
	    // found true.
	    boolean found=false;
	    String pages="";
	    if(selectedPages!=null) {
		// Copied so later changes to the caller's array do not change what is saved.
		this.selectedPages=new boolean[selectedPages.length];  // my copy
		for(int i=0;i<selectedPages.length;i++) {
		    this.selectedPages[i]=selectedPages[i];  // copy
		    if(selectedPages[i]) {
			found=true;
			if(!AppUtil.isEmpty(pages)) {
			    pages=pages+",";
			}
			pages=pages+(i+1);
		    }
		}
	    }
                
	    // When nothing is flagged or the array is null, the option is shown disabled with no
	    // listener, so updateSelection never reaches its selected-pages branch while selectedPages
	    // is null.
	    if(found) {  // make this option useable
		selectedCheckbox=new Checkbox
                    (MessageResources.getMessage(542,language)+" ("+
                     pages+")",
                     group,false);
		selectedCheckbox.setEnabled(true);
		selectedCheckbox.addItemListener(new ItemChangeListener());
	    }
	    else {  // disable this option
		selectedCheckbox=new Checkbox
		    (MessageResources.getMessage(542,language),group,false);
		selectedCheckbox.setEnabled(false);		    
	    }
	    panel.add(selectedCheckbox);
	    
	    rangeCheckbox=new Checkbox
		(MessageResources.getMessage(543,language),group,false);
	    rangeCheckbox.addItemListener(new ItemChangeListener());
	    
	    // The range defaults to the whole document and stays disabled until the range option is
	    // picked.
	    fromField=new TextField("1");
	    toField=new TextField(""+pageCount);
	    rangeLabel=new Label(MessageResources.getMessage(546,language));
	    panel.add(fromField);
	    panel.add(toField);
	    panel.add(rangeLabel);
	    fromField.setEnabled(false);
	    toField.setEnabled(false);
	    rangeLabel.setEnabled(false);
	    fromField.repaint();
	    toField.repaint();
	    
	    Config.applyTheme(fromField,language);
	    Config.applyTheme(toField,language);
	    Config.applyTheme(rangeLabel,language);
	    Config.applyTheme(this,language);
	    Config.applyTheme(panel,language);
	    
	    Config.applyTheme(allCheckbox,language);
	    Config.applyTheme(selectedCheckbox,language);
	    Config.applyTheme(rangeCheckbox,language);
	    
	    panel.add(rangeCheckbox);
	    asContainer().add(panel);
	    addWindowListener(new WindowCloseListener());
	    layoutComponents();
	    setResizable(false);
	} catch(Exception e) {
	    e.printStackTrace();
	}
	
    }  // init
    
    // make sure the current selection is valid and
    // up to date given the checkboxes and the user's
    // choices.
    private final void updateSelection() {
	try {
	    // With pageCount 3 this yields "1,2,3"; with pageCount 0 the selection is an empty string.
	    if(allCheckbox.getState()) {  // implied selection
		fromField.setEnabled(false);
		toField.setEnabled(false);
		rangeLabel.setEnabled(false);
		selection="";
		for(int i=0;i<pageCount;i++) {
		    if(!AppUtil.isEmpty(selection)) {
			selection=selection+",";
		    }
		    selection=selection+(i+1);
		}
	    }
	    else if(selectedCheckbox.getState()) {  // selected pages
		selection="";
		for(int i=0;i<selectedPages.length;i++) {
		    if(selectedPages[i]) {
			if(!AppUtil.isEmpty(selection)) {
			    selection=selection+",";
			}
			selection=selection+(i+1);
		    }
		}
		fromField.setEnabled(false);  // disable other choice
		toField.setEnabled(false);
		rangeLabel.setEnabled(false);
	    }
	    else if(rangeCheckbox.getState()) {  // range
		fromField.setEnabled(true);
		toField.setEnabled(true);
		rangeLabel.setEnabled(true);
		// Clamps to 1..pageCount, and unreadable text falls back to those ends. With pageCount 5,
		// from "0" and to "99" give "1,2,3,4,5", while from "4" and to "2" give an empty string.
		int from=Math.max(AppUtil.toInt(fromField.getText(),1),1);
		int to=Math.min(AppUtil.toInt(toField.getText(),pageCount),pageCount);
		selection="";
		for(int i=from;i<=to;i++) {
		    if(!AppUtil.isEmpty(selection)) {
			selection=selection+",";
		    }
		    selection=selection+(i);
		}
	    }
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * the confirm operation.
     */
    public void confirm() {
	// Does not call updateSelection, so selection keeps whatever the last checkbox change
	// produced, or null if there was none.
	confirmed=true;
	closeDialog();
    }
    
    /**
     * release resources.
     */
    public void releaseResources() {   // release all resources
	// Any exception from dispose is swallowed.
	hide();
	try{ super.dispose(); } catch(Exception e) { }
    }

    /**
     * get the size.
     */
    public Dimension getSize() {
        // Fixed size that layoutComponents reads for the bounds and every coordinate.
        return new Dimension(350,240);
    }
    
    private void layoutComponents() {
        // When shouldSkipWait is true, each control moves up by 30 pixels.
        boolean wait=shouldSkipWait();
        int extra=0;
        Dimension size=getSize();
        // Height becomes 245, which puts the dialog's top-left at the middle of the screen minus
        // half of 350×245.
        size.height=size.height+5;  // for some insets
	if(wait) {
	    extra=30;
	}
        Dimension screen=getToolkit().getScreenSize();
	// center the dialog
        setBounds((screen.width-size.width)/2,
		  (screen.height-size.height)/2, 
		  size.width,size.height);
	panel.setBounds(0,0,size.width,size.height);
        Dimension buttonSize=new Dimension(80,25);
        int centerGap=20;        
        // x = (350 - 160 - 20) / 2 = 85 and y = 245 - 25 - 20 = 200, so the buttons sit side by
        // side near the bottom.
        int x=(size.width-2*buttonSize.width-centerGap)/2;  // usual centering lines
        int y=size.height-buttonSize.height-20;
        okButton.setBounds(x,y-extra,buttonSize.width,buttonSize.height);
        cancelButton.setBounds
	    (x+buttonSize.width+centerGap,y-extra,
	     buttonSize.width,buttonSize.height);
	// The integer division makes this 42, the left edge for all three checkboxes, which sit at y
	// 50, 95 and 140.
	int buttonGap=x/2;
	int extraGap=45;

	// allCheckbox
	x=buttonGap;
        y=50;
	int w=size.width-20;
	int h=20;
	allCheckbox.setBounds(x,y-extra,w,h);

	// selectedCheckbox
	y=y+extraGap;
	selectedCheckbox.setBounds(x,y-extra,w,h);

	// rangeCheckbox
	y=y+extraGap;
	rangeCheckbox.setBounds(x,y-extra,w,h);

	// fromField
	w=30;
	// x = 350 - 80 - 60 = 210, so the from field, label and to field sit at 210, 250 and 280 on
	// the range checkbox's row.
	x=size.width-80-(2*w);
	fromField.setBounds(x,y-extra,w,h);
	x=x+w+10;

	// rangeLabel
	rangeLabel.setBounds(x,y-extra,w,h);
	x=x+w;

	// toField
	toField.setBounds(x,y-extra,w,h);
	y=y+extraGap;
    }
    
    
    /**
     * show the dialog.
     */
    public void show() {
	
        // Starts at most one watcher; the thread clears watcherThread when it ends, so a later
        // show can start a new one.
        if(watcherThread==null) {
            watcherThread=new NamedThread
		(language,new ToFrontWatcher());
            watcherThread.setPriority(Thread.MIN_PRIORITY);
            watcherThread.start();
        }
	super.show();
    }
    
    /**
     * was the dialog confirmed.
     */
    public boolean isConfirmed() {
        return confirmed;
    }
    
    /**
     * set the background.
     */
    public void setBackground(Color color) {
	// SystemColor values are ignored, so only explicit colors reach the dialog and its children.
	if(!(color instanceof SystemColor)) {
	    try {
		background=color;
		super.setBackground(color);
		panel.setBackground(color);
		okButton.setBackground(color);
		cancelButton.setBackground(color);
		
		allCheckbox.setBackground(color);
		selectedCheckbox.setBackground(color);
		rangeCheckbox.setBackground(color);
		// A call that arrives before init has built the children throws on the null fields, and
		// the catch below absorbs it.
		if(rangeLabel!=null) {
		    rangeLabel.setBackground(color);
		}
	    } catch(Exception e) {
		e.printStackTrace();
	    }
	}
    }
    
    // close the dialog
    private void closeDialog() {
        JsLog.log(language,"Requesting close of save all");
	// The visibility check makes a second close after dispose do nothing, so the listener is told
	// at most once per showing.
	if(isVisible()) {
	    running=false;
            AppUtil.setKeysEnabled(true);
            if(listener!=null) {
		try {
		    // Cancel and a window close pass null here.
		    listener.dialogClosed(this,selection);
		} catch(Exception e) {
		}
	    }
	    dispose();
	}
    }
    
    /**
     * get the type name.
     */
    public String getTypeName() { return("SaveAll"); }
    
    class CancelListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    // Clearing selection lets the listener tell cancel apart from a confirmed, possibly empty,
	    // choice.
	    selection=null;
	    confirmed=false;
	    SaveAllDialog.this.closeDialog();
	}
    }
    
    class ConfirmListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    // Recomputes first so that range text typed without any checkbox change is still read.
	    SaveAllDialog.this.updateSelection();
	    confirmed=true;
	    SaveAllDialog.this.closeDialog();
	}
    }
    
    class WindowCloseListener extends WindowAdapter {
	public void windowClosing(WindowEvent e) {
	    selection=null;
	    SaveAllDialog.this.confirmed=false;
	    SaveAllDialog.this.closeDialog();
	}
    }
    
    /**
     * Re-derives selection and the enabled state of the range fields whenever a checkbox option
     * changes.
     */
    class ItemChangeListener implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
	    SaveAllDialog.this.updateSelection();
	}
    }
    
    // keeps the dialog in front while it is open
    class ToFrontWatcher implements Runnable {
	public final void run() {
	    try {
		// Each outer pass makes 20 pauses that add 10 each to count and then calls toFront, so the
		// loop ends after 10 passes if the dialog is still open.
		int total=2*1000;
		int slices=20;
		int delay=10;
		int count=0;
		while(SaveAllDialog.this.running &&
		      count<total) {
		    try {
			for(int i=0;i<slices&&
				SaveAllDialog.this.running;i++) {
			    StartupUtil.pause(delay,108,
                                    SaveAllDialog.this.language);
			    count+=delay;
			}
			if(SaveAllDialog.this.running &&
			   DialogUtil.isToFrontAllowed()){
			    SaveAllDialog.this.toFront();
			}
		    } catch(Exception e) {
		    }
		}
	    } catch(Exception e) {
	    } finally {
		// In finally so the field is cleared even when the loop exits through an exception.
		SaveAllDialog.this.watcherThread=null;
	    }
	}
    }

}  // SaveAllDialog

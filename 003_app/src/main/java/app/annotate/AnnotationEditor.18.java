package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import app.util.AppUtil;
import app.util.Config;
import ji.v1event.ActivationListener;
import ji.v1event.ClickEvent;
import app.awt.DimensionRef;
import app.awt.ItemList;
import app.graphic.ColorListener;
import app.io.DataSource;
import app.io.DocumentSource;
import app.document.DocumentPanel;
import app.document.DocumentFlags;
import app.image.ImageView2;
import ji.v1base.ShutdownDialog;
import ji.v1base.BasePanel;
import ji.v1base.MaskedTextField;
import ji.annotate.api.AnnotationCollection;
import ji.annotate.api.ResourceListener;
import valritor.util.Timing;
import valritor.zip.ZipDecoder;

import valritor.logging.jiLogManager;

public class AnnotationEditor
{
    private boolean dirty2 = false;
    private String text = (String)null;
	static int instanceCount = 0;
    private DimensionRef activeItem = (DimensionRef)null;
	private static int handleSize2 = 10;
	private int selectedIndex = -1;
    private long lastTime = -1;
    private int currentIndex = -1;
    private ImageView2 annotationImage = (ImageView2)null;
    private DocumentPanel document = (DocumentPanel)null;
    private int bufferSize = 4;
    private int anchorX = 0;
    private int anchorX2 = 0;
    private static boolean cursorVisible = true;
    private int handleDiameter = 0;
    private boolean autoAdjust = false;
    private boolean canUndo = false;
    private int lastX = -1;
    private ColorListener activeGraphic = (ColorListener)null;
    private ItemList dialogs = new ItemList("jiAnnotateDialogs");
	private boolean autoScroll = false;
    private boolean active2 = false;
    private ItemList annotationQueue = new ItemList("jiAnnotate1");
    private DataSource outputStream = (DataSource)null;
	private AnnotationSaveListener annotationModel = (AnnotationSaveListener)null;
	private ShutdownDialog dialog = (ShutdownDialog)null;
    private BasePanel contentPanel = (BasePanel)null;
	private MaskedTextField dialogModel = (MaskedTextField)null;
	private MaskedTextField linkField = (MaskedTextField)null;
    private KeyAdapter keyListener = (KeyAdapter)null;
    private FocusAdapter focusListener = (FocusAdapter)null;
    private ActionListener actionListener = (ActionListener)null;
    private MouseListener mouseListener = (MouseListener)null;
    private WindowAdapter windowListener = (WindowAdapter)null;
    private AnnotationItemListener itemListener = (AnnotationItemListener)null;
	private Component focusComponent = (Component)null;
    private Button okButton = (Button)null;
    private Button cancelButton = (Button)null;
    private Checkbox boldBox = (Checkbox)null;
    private Checkbox italicBox = (Checkbox)null;
    private Checkbox optionCheckbox3 = (Checkbox)null;
    private Checkbox choiceCheck = (Checkbox)null;
    private Checkbox hyperlinkBox = (Checkbox)null;
    private CheckboxGroup alignGroup = (CheckboxGroup)null;
	private Button applyButton = (Button)null;
	private Button actionButton = (Button)null;
    private BasePanel mainPanel = (BasePanel)null;
    private Annotation annotation = (Annotation)null;
    private Label titleLabel = (Label)null;
	private Label label2 = (Label)null;
    private Label colorLabel = (Label)null;
	private Label fontLabel = (Label)null;
	private Choice annotationChoice = (Choice)null;
    private Choice choiceBox2 = (Choice)null;
	private Checkbox lockBox = (Checkbox)null;
 	private MaskedTextField dataModel = (MaskedTextField)null;
	private String fontName = (String)null;
	private String fontStyle = (String)null;
	private int editIndex = -1;
    /**
     * Written by every encodeAnnotations call and shared by all instances.
     */
    private static String encoding = (String)null;
    private String documentKey = (String)null;
	private int annotationVersion = 0;
    /**
     * Starts null. clearGraphics and removeAnnotationGraphic skip it while it is null.
     */
    private ItemList dialogListeners = (ItemList)null;

    class DialogCloser extends WindowAdapter
    {
        DialogCloser()
        {
            super();
        }

        /**
         * Closing the window takes the same teardown path as the cancel button.
         */
        public void windowClosing(WindowEvent event)
        {
            AnnotationEditor.this.closeDialog();
        }
    }

    class DialogActionHandler implements ActionListener
    {
        DialogActionHandler()
        {
        }

        public void actionPerformed(ActionEvent event)
        {
            // Any exception in an action is dropped. The dialog stays as it was, and no error
            // reaches the AWT event thread.
            try
            {
                if(event.getSource().equals(AnnotationEditor.okButtonOf(AnnotationEditor.this)))
                {
                    AnnotationEditor.confirm(AnnotationEditor.this);
                }
                else if(event.getSource().equals(AnnotationEditor.cancelButtonOf(AnnotationEditor.this)))
                {
                    AnnotationEditor.this.closeDialog();
                }
                else if(event.getSource().equals(AnnotationEditor.applyButtonOf(AnnotationEditor.this)))
                {
                    // take the document's current selection as the new value, or clear it
                    if(AnnotationEditor.usesSelection(AnnotationEditor.this))
                    {
                        AnnotationEditor.setSelectedValue(AnnotationEditor.this, AnnotationEditor.documentOf(AnnotationEditor.this).getSelectedText());
                    }
                    else
                    {
                        AnnotationEditor.setSelectedValue(AnnotationEditor.this, null);
                    }
                    // The value is applied to the annotation before applyChanges, so applyChanges
                    // sees the updated annotation.
                    AnnotationEditor.annotationOf(AnnotationEditor.this).applyValue(AnnotationEditor.selectedValueOf(AnnotationEditor.this), AnnotationEditor.documentOf(AnnotationEditor.this));
                    AnnotationEditor.applyChanges(AnnotationEditor.this, AnnotationEditor.annotationOf(AnnotationEditor.this), AnnotationEditor.documentOf(AnnotationEditor.this));
                }
                else if(event.getSource().equals(AnnotationEditor.actionButtonOf(AnnotationEditor.this)))
                {
                    // Navigation happens before finishAction.
                    AnnotationEditor.documentOf(AnnotationEditor.this).navigateTo(AnnotationEditor.annotationOf(AnnotationEditor.this).getTarget());
                    AnnotationEditor.finishAction(AnnotationEditor.this);
                }
            }
            catch(Exception e1)
            {
            }
        }
    }

    class DialogMouseHandler extends MouseAdapter
    {
        DialogMouseHandler()
        {
            super();
        }

        public void mousePressed(MouseEvent event)
        {
            try
            {
                // Only the apply and action buttons are recorded as the pressed component.
                if(event.getSource().equals(AnnotationEditor.applyButtonOf(AnnotationEditor.this)) || event.getSource().equals(AnnotationEditor.actionButtonOf(AnnotationEditor.this)))
                {
                    AnnotationEditor.setPressedComponent(AnnotationEditor.this, (Component)event.getSource());
                }
            }
            catch(Exception e1)
            {
            }
            // This is outside the try, so the pressed flag is set even when the source check
            // fails.
            AnnotationEditor.setMousePressed(AnnotationEditor.this, true);
        }

        public void mouseReleased(MouseEvent event)
        {
            AnnotationEditor.setMousePressed(AnnotationEditor.this, false);
        }
    }

    class DelayedNotifier implements Runnable
    {
        ActivationListener listener = null;
        /**
         * The 2000 default is always replaced by the constructor argument.
         */
        int delay = 2000;

        public DelayedNotifier(ActivationListener listener, int delay)
        {
            this.listener = listener;
            this.delay = delay;
        }

        /**
         * The two events are dispatched in this order, and only after the pause. If the pause or a
         * dispatch throws, the rest is skipped, including Config.clear.
         */
        public final void run()
        {
            try
            {
                // wait, then notify the listener with events 10 and 16
                Timing.pause(this.delay, 41, AnnotationEditor.documentKeyOf(AnnotationEditor.this));
                this.listener.dispatch(new ClickEvent(this, 10, ""));
                this.listener.dispatch(new ClickEvent(this, 16, ""));
                Config.clear(null);
            }
            catch(Exception e1)
            {
                return;
            }
            finally
            {
                // The listener is released whether or not the run succeeded, so this runnable can
                // dispatch at most once.
                this.listener = null;
            }
        }
    }

    class ViewerRefresher implements Runnable
    {
        ViewerRefresher()
        {
        }

        public void run()
        {
            try
            {
                // Redisplays the current page in place. Any failure is ignored.
                AnnotationEditor.viewerOf(AnnotationEditor.this).showPage(AnnotationEditor.viewerOf(AnnotationEditor.this).getCurrentPage(), false, AppUtil.SHOW_MODE);
            }
            catch(Exception e1)
            {
            }
        }
    }
    
public final byte[] encodeAnnotations(AnnotationCollection pendingAnnotations,Component parentFrame,DocumentPanel docPanel,boolean annotOnly,boolean[] flags,String sourceUrl ,boolean saveBlank,boolean parseIfNeeded,boolean[] saveFlags,boolean selectOnly,ResourceListener resourceListener) throws Exception
    {
        byte[] encodedData     = null;
        AnnotationList pendingPageList = null;
        boolean isPending  = false;
        // A null sourceUrl is replaced by the document's default encoding. It is later used as a
        // charset name when logging, so it must name a valid charset.
        if(sourceUrl  == null )
        {
            sourceUrl  = AppUtil.getDefaultEncoding(AnnotationEditor.this.documentKey);
        }

        // Static, so every instance sees the encoding of the most recent encode call.
        AnnotationEditor.encoding = sourceUrl ;
	    // parseIfNeeded is combined with markClicked() before preparing the model. If
	    // parseIfNeeded is false, markClicked() is never called.
	    AnnotationEditor.this.prepareModel(docPanel,parseIfNeeded && docPanel.markClicked(), docPanel.hasDocumentState(),AnnotationEditor.this.annotationVersion);
		
		if(Config.isSet(docPanel.getResourceName()))
		{
			Vector availablePages = docPanel.getPendingList();
			
			if(availablePages != null)
			{
				int pendingCount = availablePages.size();
			
				if(pendingCount > 0)
				{
					Hashtable uniquePageHash = null;
					Enumeration uniquePagesEnum = null;
					Annotation newAnnotation = null;
				
					isPending = true;
				
					// drop duplicate page entries
					uniquePageHash = new Hashtable();
				
					for(int i = 0 ; i < pendingCount ;  i ++)
					{
						uniquePageHash.put(availablePages.elementAt(i),availablePages.elementAt(i));
					}
					
					uniquePagesEnum = uniquePageHash.keys();
					pendingPageList = new AnnotationList(AnnotationEditor.this.documentKey);
					
					while(uniquePagesEnum.hasMoreElements())
					{
						// Pending entries must be Strings; any other type throws
						// ClassCastException here.
						int pageIndex = AppUtil.toInt((String)uniquePageHash.get(uniquePagesEnum.nextElement()),1);
										
						// Only pages reporting changes are collected. Unchanged pending pages are
						// left out of the encoded list.
						if(AnnotationLayout.hasPageChanges(pageIndex,AnnotationEditor.this.documentKey,docPanel,false))
						{
							if(jiLogManager.isTrace(12))
							{
								jiLogManager.logText(AnnotationEditor.this.documentKey , "Sending update for annotations on page: " + pageIndex);
							}
										
							if(AnnotationLayout.collectPage(pageIndex,docPanel.getDocumentData(),pendingPageList,AnnotationEditor.this.documentKey,docPanel,false))
							{
								// If a changed page collected successfully but holds no
								// annotation, a placeholder with status 1 for that page is added.
								// The encoded output then still names the now-empty page.
								if(pendingPageList.countOnPage(pageIndex) == 0)
								{
									newAnnotation = (Annotation)AnnotationFactory.getInstance().create(docPanel);
						
									newAnnotation.setAttribute(18,(String[])null);
									newAnnotation.setPage(pageIndex);
									newAnnotation.setStatus(1);

									pendingPageList.add(newAnnotation,docPanel);
								}
							}
						}
					}
					
					// Once this branch runs, pendingAnnotations is ignored. isPending keeps the
					// fallback encode below from running as well.
					pendingPageList.setComplete(true);

					encodedData = AnnotationEditor.this.annotationModel.encode(pendingPageList ,docPanel  , annotOnly , flags , sourceUrl  , saveBlank , AnnotationEditor.this.dirty2 , saveFlags,selectOnly,resourceListener);
				}
			}
		}
		
		if(!isPending)
		{
			encodedData = AnnotationEditor.this.annotationModel.encode(pendingAnnotations ,docPanel  , annotOnly , flags , sourceUrl  , saveBlank , AnnotationEditor.this.dirty2 , saveFlags,selectOnly,resourceListener);
		}
	
		if(jiLogManager.isTrace(12))
		{
			String encodedString = new String(encodedData,sourceUrl );
			
			// When the document has state and markClicked() holds, the log shows the unescaped
			// form. The bytes returned are unchanged.
			if(docPanel.hasDocumentState() && docPanel.markClicked())
			{
                encodedString = AppUtil.unescape(encodedString);
                
				jiLogManager.logText(AnnotationEditor.this.documentKey , "Sending Unescape for Reference:\n" +  encodedString );
			}
			else
			{
				jiLogManager.logText(AnnotationEditor.this.documentKey , "Sending:\n" +  encodedString );
			}
		}
		
		
		return encodedData;
    }
	
    /**
     * Maps the model's format code to a name: 0 gives "ini" and 1 gives "fnxml". Any other code,
     * or no model, gives null.
     */
    public String getFormatName()
    {
        String name = null;
        
        if(this.annotationModel != null)
        {
            switch(this.annotationModel.getFormat())
            {
            case 0:
                name = "ini";
                break;
            case 1:
                name = "fnxml";
                break;
                    
            default:
                break;    
            }
        }
        
        return name;
    }
    
	public final String saveAnnotations(AnnotationList pendingAnnotations,DocumentPanel docPanel,boolean annotOnly,String outputFileName,boolean[] flags, String sourceUrl ,boolean saveBlank,boolean[] saveFlags,boolean isDatastream) throws Exception
    {
        String fileName   = null;
        byte[] encodedData        = null;
		
        // docPanel also serves as the parent component. parseIfNeeded and selectOnly are fixed to
        // false for file saves.
        encodedData = this.encodeAnnotations(pendingAnnotations,docPanel,docPanel,annotOnly,flags,sourceUrl ,saveBlank,false,saveFlags,false,(ResourceListener)null);

		
        // When encoding yields null, nothing is written and null is returned.
        if(encodedData != null)
        {
			// Compression happens before the file name is chosen, so a datastream save writes gzip
			// bytes to either kind of target.
			if(isDatastream)
			{
				encodedData = ZipDecoder.gzip(encodedData);
				
				if(jiLogManager.isTrace(12))
				{
					jiLogManager.logText(AnnotationEditor.this.documentKey , "Annotation Data saved to file is being gzipped.");
					jiLogManager.logText(AnnotationEditor.this.documentKey , "GZipped Data: \n"+ new String(encodedData));
				}
			}
			
            if(outputFileName != null)
            {
                fileName = outputFileName;
            }
            else
            {
                // A DataSource is created on first use and reused, so later saves without a name
                // take their temp file name from the same source.
                if(this.outputStream == null)
                {
                    this.outputStream = DataSource.create(AnnotationEditor.this.documentKey);
                }
                fileName = this.outputStream.getTempFileName();
            }
            
            // The existing file is deleted first so a shorter payload cannot leave old trailing
            // bytes behind.
            if(DocumentSource.exists(fileName , AnnotationEditor.this.documentKey))
            {
                DocumentSource.delete(fileName  , AnnotationEditor.this.documentKey);
            }
                
            DocumentSource writeDocSrc = new DocumentSource(fileName  ,true,false,0,false, AnnotationEditor.this.documentKey);
            writeDocSrc.write(encodedData );
            writeDocSrc.close();
        }
		
        return fileName;
    }	
 
	/**
	 * Clears and drops the queue. A second call finds it null and does nothing.
	 */
	private final void releaseResources()
    {
        try
        {
            if(this.annotationQueue != null)
            {
                this.annotationQueue.clear();
                this.annotationQueue = (ItemList)null;
            }
        }
        catch(Exception e)
        {
        }

        try
        {
            if(this.outputStream != null)
            {
                this.outputStream = null;
            }
        }
        catch(Exception e)
        {
        }
    }
  
	public final AnnotationList readAnnotations(String annotationText,AnnotationHost docPanel,ActivationListener eventListener,String sourceUrl ,boolean isGzipped,boolean encodeHex,boolean logText,boolean isReference) throws Exception
    {
		long annotationTime = System.currentTimeMillis();
		
        // Reading is timed separately from parsing. Both times are logged only under trace.
        String[] annotationArray = this.readAnnotationLines(annotationText,docPanel ,sourceUrl ,  encodeHex,isReference);
        
		if(jiLogManager.isTraceNet() || jiLogManager.isTrace(18))
		{
			jiLogManager.logText(AnnotationEditor.this.documentKey, this.autoAdjust + ": Read annotations in " + (System.currentTimeMillis() - annotationTime) + " milliseconds");
		}
		
		jiLogManager.logAnnotText(AnnotationEditor.this.documentKey, "Parsing annotations :  " + AppUtil.normalizeVirtualPath(annotationText) + "\n");
		
		annotationTime = System.currentTimeMillis();
        
        AnnotationList oldAnnotations = null;
        
        if(docPanel != null)
        {
            // Any previous message is cleared before parsing starts.
            docPanel.setMessage((String)null);
        }
          
        // A null line array skips parsing, and null is returned.
        if (annotationArray != null)
        {
            // Lines read here are parsed as mutable. Strict parsing follows the document option.
            oldAnnotations = this.parseAnnotationStrings(docPanel,eventListener, sourceUrl , annotationArray,true,docPanel.hasOption(DocumentFlags.STRICT_PARSING),isGzipped);
        }

		if(jiLogManager.isTraceNet() || jiLogManager.isTrace(18))
		{
			jiLogManager.logText(AnnotationEditor.this.documentKey, this.autoAdjust + ": Parsed annotations in " + (System.currentTimeMillis() - annotationTime) + " milliseconds");
		}

        return oldAnnotations;
    }

    public final AnnotationList parseAnnotationString(String annotationText,AnnotationHost docPanel,ActivationListener eventListener,String sourceUrl ) throws Exception
    {
        String[] annotationArray = null;
        AnnotationList oldAnnotations = null;

        // When the option is set, line breaks are converted to CRLF before splitting.
        annotationText = AppUtil.convertLineBreaks(annotationText ,docPanel.hasOption(DocumentFlags.CONVERT_LINE_BREAKS),"\r\n");
		
		if(docPanel.hasOption(DocumentFlags.RAW_BYTES))
		{
			// getBytes() uses the platform default charset. Those bytes, not the string, are
			// decoded into lines.
			annotationArray =  AppUtil.decodeLines(annotationText.getBytes(),docPanel ,sourceUrl ,"JS",AnnotationEditor.this.documentKey,true);
		}
		else
		{
			annotationArray =  AppUtil.loadTextOrPrompt(annotationText,(Component)docPanel .getComponent(),"JS",AnnotationEditor.this.documentKey,true,docPanel.getFrame());
		}

        // Strings passed in directly are parsed as immutable and never treated as encoded.
        oldAnnotations = this.parseAnnotationStrings(docPanel,eventListener, sourceUrl , annotationArray,false,docPanel.hasOption(DocumentFlags.STRICT_PARSING),false);

        return oldAnnotations;
    }
	
	public final AnnotationList parseAnnotationStrings(AnnotationHost docPanel,ActivationListener eventListener,String sourceUrl , String[] annotationArray,boolean mutable,boolean logText,boolean isEncoded) throws Exception
    {
		// A new parser is built on every call. It captures the version, text and dirty2 as they
		// are at this moment.
		AnnotationParser parser = new AnnotationParser(AnnotationEditor.this.documentKey,AnnotationEditor.this.annotationVersion,AnnotationEditor.this.text,AnnotationEditor.this.dirty2,docPanel,null,null);
        
        return (AnnotationList)parser.parse(docPanel,eventListener, sourceUrl , annotationArray,mutable,logText,isEncoded);
    }
	 
    /**
     * Tears down the edit dialog. Listeners are unhooked from each control before it is removed
     * from its panel, and every field is nulled so a later open starts from scratch.
     */
    public final boolean closeDialog()
    {
		boolean resetModel = false;

        // autoScroll is the re-entry guard for teardown. A nested close, such as windowClosing
        // fired by setVisible(false), returns false while a close is already running. The finally
        // block always clears it.
        if(this.autoScroll != true)
        {
            try
            {
				this.closeAnnotationDialog();

                this.autoScroll = true;
                this.editIndex = -1;
                this.document = (DocumentPanel)null;
        
                if(this.dialog != null)
                {
                    // The result is true only when a dialog existed. It stays true even if
                    // teardown later throws.
                    resetModel = true;
                    try
                    {
                       try
                       {
                           if(this.activeGraphic != null)
                           {
                                this.activeGraphic.dispose();
                                this.activeGraphic = (ColorListener)null;
                           }
                       }
                       catch(Exception e)
                       {
                       }
                       
                        this.dialog.setVisible(false);

                        // Puts back the label and value held in fontName and fontStyle. This must
                        // happen before annotation is set to null below.
                        if(AnnotationEditor.cursorVisible)
                        {
                            if (this.annotation != null)
                            {
                                this.annotation.setLabel(this.fontName);
                                this.annotation.applyValue(this.fontStyle,this.document);
                            }
                        }
                    

						this.focusComponent = (Component)null;
                        
                        this.annotation = (Annotation)null;

                        if(this.contentPanel != null)
                        {
							if(this.dialogModel != null)
							{
								if (this.keyListener != null)
								{
                                    this.dialogModel.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.dialogModel.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.dialogModel.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.dialogModel.removeMouseListener(this.mouseListener);
                                }
                                
                               
								this.contentPanel.remove(this.dialogModel);
								this.dialogModel = (MaskedTextField)null;
							}

							if(this.linkField != null)
							{
								if (this.keyListener != null)
								{
                                    this.linkField.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.linkField.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.linkField.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.linkField.removeMouseListener(this.mouseListener);
                                }
                                
                               
								this.contentPanel.remove(this.linkField);
								this.linkField = (MaskedTextField)null;
							}

							if(this.boldBox != null)
							{
								if (this.keyListener != null)
								{
                                    this.boldBox.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.boldBox.removeFocusListener(this.focusListener);
								}

								if(this.itemListener != null)
								{
									 this.boldBox.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.boldBox.removeMouseListener(this.mouseListener);
                                }						
							
								this.contentPanel.remove(this.boldBox);
							
								this.boldBox = (Checkbox)null;
							}
						
							if(this.italicBox != null)
							{
								if (this.keyListener != null)
								{
                                    this.italicBox.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.italicBox.removeFocusListener(this.focusListener);
								}

								if(this.itemListener != null)
								{
									 this.italicBox.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.italicBox.removeMouseListener(this.mouseListener);
                                }		

								this.contentPanel.remove(this.italicBox);
							
								this.italicBox = (Checkbox)null;
							}
						
							if(this.optionCheckbox3 != null)
							{
								if (this.keyListener != null)
								{
									this.optionCheckbox3.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.optionCheckbox3.removeFocusListener(this.focusListener);
								}

								if(this.itemListener != null)
								{
									 this.optionCheckbox3.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
									this.optionCheckbox3.removeMouseListener(this.mouseListener);
                                }						
							
								this.contentPanel.remove(this.optionCheckbox3);
							
								this.optionCheckbox3 = (Checkbox)null;
							}
						
							if(this.choiceCheck != null)
							{
								if (this.keyListener != null)
								{
									this.choiceCheck.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.choiceCheck.removeFocusListener(this.focusListener);
								}

								if(this.itemListener != null)
								{
									this.choiceCheck.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
									this.choiceCheck.removeMouseListener(this.mouseListener);
                                }						
							
								this.contentPanel.remove(this.choiceCheck);
							
								this.choiceCheck = (Checkbox)null;
							}
						
							if(this.hyperlinkBox != null)
							{
								if (this.keyListener != null)
								{
									this.hyperlinkBox.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.hyperlinkBox.removeFocusListener(this.focusListener);
								}
	
								if(this.itemListener != null)
								{
									 this.hyperlinkBox.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
									 this.hyperlinkBox.removeMouseListener(this.mouseListener);
                                }						
							
								this.contentPanel.remove(this.hyperlinkBox);
							
								this.hyperlinkBox = (Checkbox)null;
							}
						
							if(this.lockBox != null)
							{
								if (this.keyListener != null)
								{
									this.lockBox.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.lockBox.removeFocusListener(this.focusListener);
								}
							
								if(this.itemListener != null)
								{
									 this.lockBox.removeItemListener(this.itemListener);
								}
                                
                                if(this.mouseListener != null)
                                {
									this.lockBox.removeMouseListener(this.mouseListener);
                                }	
						
								this.contentPanel.remove(this.lockBox);
								
								this.lockBox = (Checkbox)null;
							}

							if(this.titleLabel != null)
							{
								if (this.keyListener != null)
								{
									this.titleLabel.removeKeyListener(this.keyListener);
								}

                                if(this.mouseListener != null)
                                {
									this.titleLabel.removeMouseListener(this.mouseListener);
                                }	
                        
								this.contentPanel.remove(this.titleLabel);
								this.titleLabel = (Label)null;
							}

							if(this.label2 != null)
							{
								if (this.keyListener != null)
								{
									this.label2.removeKeyListener(this.keyListener);
								}

                                if(this.mouseListener != null)
                                {
									this.label2.removeMouseListener(this.mouseListener);
                                }	
                        
								this.contentPanel.remove(this.label2);
								this.label2 = (Label)null;
							}

							if(this.colorLabel != null)
							{
								if (this.keyListener != null)
								{
									this.colorLabel.removeKeyListener(this.keyListener);
								}

                                if(this.mouseListener != null)
                                {
									this.colorLabel.removeMouseListener(this.mouseListener);
                                }	
                        
								this.contentPanel.remove(this.colorLabel);
								this.colorLabel = (Label)null;
							}

							if(this.fontLabel != null)
							{
								if (this.keyListener != null)
								{
									this.fontLabel.removeKeyListener(this.keyListener);
								}

                                if(this.mouseListener != null)
                                {
									this.fontLabel.removeMouseListener(this.mouseListener);
                                }	
                        
                                // fontLabel, dataModel and both choices live in mainPanel, not
                                // contentPanel. They are removed from mainPanel only while it
                                // still exists.
                                if(this.mainPanel != null)
                                {
									this.mainPanel.remove(this.fontLabel);
                                }
								this.fontLabel = (Label)null;
							}
							
                            if(this.dataModel != null)
							{
								if (this.keyListener != null)
								{
									this.dataModel.removeKeyListener(this.keyListener);
								}
								if (this.focusListener != null)
								{
									this.dataModel.removeFocusListener(this.focusListener);
								}
								if (this.mouseListener != null)
								{
									this.dataModel.removeMouseListener(this.mouseListener);
								}
								if (this.actionListener != null)
								{
									this.dataModel.removeActionListener(this.actionListener);
								}
                               
                                if(this.mainPanel != null)
                                {
                                    this.mainPanel.remove(this.dataModel);
                                }
								this.dataModel = (MaskedTextField)null;
							}
							
							if(this.annotationChoice != null)
							{
								this.annotationChoice.removeAll();
						
								if (this.keyListener != null)
								{
									this.annotationChoice.removeKeyListener(this.keyListener);
								}
								if (this.focusListener != null)
								{
									this.annotationChoice.removeFocusListener(this.focusListener);
								}
                            
								if (this.mouseListener != null)
								{
									this.annotationChoice.removeMouseListener(this.mouseListener);
								}
                            
                                if(this.mainPanel != null)
                                {
                                    this.mainPanel.remove(this.annotationChoice);
                                }
								this.annotationChoice = (Choice)null;
							}

							if(this.choiceBox2 != null)
							{
								this.choiceBox2.removeAll();
						
								if (this.keyListener != null)
								{
									this.choiceBox2.removeKeyListener(this.keyListener);
								}
								if (this.focusListener != null)
								{
									this.choiceBox2.removeFocusListener(this.focusListener);
								}
                            
								if (this.mouseListener != null)
								{
									this.choiceBox2.removeMouseListener(this.mouseListener);
								}
                            
                                if(this.mainPanel != null)
                                {
									this.mainPanel.remove(this.choiceBox2);
                                }
								this.choiceBox2 = (Choice)null;
							}
						
							if(this.alignGroup != null)
							{
								this.alignGroup = (CheckboxGroup)null;
							}

                            // mainPanel goes after its children so that removeAll and dispose2 act
                            // on an emptied panel. The buttons below belong to contentPanel and
                            // are unaffected.
                            if(this.mainPanel != null)
                            {
                                this.mainPanel.removeAll();
						
                                if (this.keyListener != null)
                                {
                                    this.mainPanel.removeKeyListener(this.keyListener);
                                }

                                if (this.focusListener != null)
                                {
                                    this.mainPanel.removeFocusListener(this.focusListener);
                                }

                                if (this.mouseListener != null)
                                {
                                    this.mainPanel.removeMouseListener(this.mouseListener);
                                }

                            
                                this.contentPanel.remove(this.mainPanel);
                            
                                this.mainPanel.dispose2();
                            
                                this.mainPanel = (BasePanel)null;
                            }
							
							if(this.applyButton != null)
							{
								if (this.keyListener != null)
								{
									this.applyButton.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.applyButton.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.applyButton.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.applyButton.removeMouseListener(this.mouseListener);
                                }
                                
                               
								this.contentPanel.remove(this.applyButton);
								this.applyButton = (Button)null;
							}							
							
							if(this.actionButton != null)
							{
								if (this.keyListener != null)
								{
									this.actionButton.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.actionButton.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.actionButton.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.actionButton.removeMouseListener(this.mouseListener);
                                }
                                
                               
								this.contentPanel.remove(this.actionButton);
								this.actionButton = (Button)null;
							}

							if(this.okButton != null)
							{
								if (this.keyListener != null)
								{
									this.okButton.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.okButton.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.okButton.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.okButton.removeMouseListener(this.mouseListener);
                                }
                                
                               
								this.contentPanel.remove(this.okButton);
								this.okButton = (Button)null;
							}
						
							if(this.cancelButton != null)
							{
								if (this.keyListener != null)
								{
									this.cancelButton.removeKeyListener(this.keyListener);
								}
                        
								if (this.focusListener != null)
								{
									this.cancelButton.removeFocusListener(this.focusListener);
								}
                        
								if (this.actionListener != null)
								{
									this.cancelButton.removeActionListener(this.actionListener);
								}
                                
                                if(this.mouseListener != null)
                                {
                                    this.cancelButton.removeMouseListener(this.mouseListener);
                                }
                                
								
								this.contentPanel.remove(this.cancelButton);
								this.cancelButton = (Button)null;
							}

							if(this.mouseListener != null)
							{
								this.dialog.removeMouseListener(this.mouseListener);
							}
				
							if (this.keyListener != null)
							{
								this.dialog.removeKeyListener(this.keyListener);
							}

							
							// Listeners are dropped only after every component has been detached,
							// because each detach step checks them for null first.
							this.focusListener = (FocusAdapter)null;
							this.actionListener = (ActionListener)null;
							this.itemListener = (AnnotationItemListener)null;
							this.mouseListener = (MouseListener)null;
							this.keyListener = (KeyAdapter)null;
                            this.dialog.remove(this.contentPanel);
                            this.contentPanel.dispose2();
                            this.contentPanel = (BasePanel)null;
                        }
                    } 
                    catch(Exception e)
                    {
                    }
                    
                    // This sits outside the inner try, so the window listener and the dialog
                    // reference are released even if component teardown threw.
                    if(this.dialog != null)
                    {
        				if(this.windowListener != null)
                        {
        					this.dialog.removeWindowListener(windowListener);
        					this.windowListener = (WindowAdapter)null;
                        }
						
						// Once dialog is null, a second closeDialog call skips all teardown and
						// returns false.
						this.dialog = (ShutdownDialog)null;
                    }
                }
            }
            catch(Exception ex)
            {
            	return resetModel;
            }
            finally
            {
                this.autoScroll = false;
            }
        }
		
		return resetModel;
    }
    
    /**
     * Disposes every graphic and text-entry listener and empties both lists. Returns true if
     * anything was disposed.
     */
    public final boolean clearGraphics()
    {
		boolean showSelItems = false;
        
        // active2 guards against re-entry. A dispose that calls back into clearGraphics returns
        // false at once instead of walking the same lists again. The finally block always resets
        // it.
        if(this.active2 != true)
        {
            try
            {
                this.active2 = true;
                
                try
                {
                    if(this.dialogs != null)
                    {
                        // The outer loop makes at most twice as many passes as there were graphics
                        // at the start. For example, 3 graphics allow at most 6 passes. Each pass
                        // disposes every graphic still in the list. The loop stops after a pass
                        // that finds the list empty.
                        int count = 2 * this.dialogs.size();
                        boolean more = true;
                        
                        while(more && count > 0)
                        {
                            count -=1;
                            more = false;
        
                            for(int i = 0 ;i < this.dialogs.size();i++)
                            {
                                showSelItems = true;
        
                                ((ColorListener)this.dialogs.get(i)).dispose();

                                more = true;
                            }
                        }
            
                        // Cleared even when the passes ran out with graphics still listed, so none
                        // of them is disposed again by a later call.
                        this.dialogs.clear();
                    }
                }
                catch(Exception e)
                {
					// A failure here is printed, but the listener pass below still runs. Failures
					// in the listener pass are dropped silently.
					e.printStackTrace();
                }
                
                try
                {
                    if(this.dialogListeners != null)
                    {
                        for(int i = 0 ; i < this.dialogListeners.size() ;i ++)
                        {
                            showSelItems = true;
                            ((TextEntryListener)this.dialogListeners.get(i)).dispose();
                        }
                        
                        this.dialogListeners.clear();
                    }
                }
                catch(Exception e)
                {
                }
            }
            catch(Exception ex)
            {
            	return showSelItems;
            }
            finally
            {
                this.active2 = false;
            }
        }
		
		return showSelItems;
    }
	
	/**
	 * Detaches the graphic and the text-entry listener tied to one annotation. Returns true if the
	 * graphic list was walked or a listener was removed.
	 */
	public final boolean removeAnnotationGraphic(Annotation annotation)
	{
		boolean removeSelItems = false;
		
		// A null annotation throws on getId() once a listener is present. That exception is
		// swallowed and false is returned.
		try
		{
			ColorListener colorListener = (ColorListener)null;
			
			if (this.dialogListeners != null)
			{
				for(int i = 0 ;i <  this.dialogListeners.size();i++)
				{
					TextEntryListener listener = ((TextEntryListener)this.dialogListeners.get(i));
					
					// Listeners are matched to annotations by id. Only the first match is used.
					if(listener.getAnnotationId() == annotation.getId())
					{
						colorListener = listener.getGraphic();
						break;
					}
				}
			}
		
			// Without a listener for this annotation, neither list is touched and false is
			// returned.
			if(colorListener != null)
			{
				try
				{
					if(this.dialogs != null)
					{
						ColorListener graphic2 = null;
					
						// removeSelItems becomes true as soon as any graphic is examined, whether
						// or not one matches.
						for(int i = 0 ; i < this.dialogs.size();i++)
						{
							removeSelItems = true;
							graphic2 = ((ColorListener)this.dialogs.get(i));
										
							if(graphic2.equals(colorListener))
							{
								// Removing and then breaking means no element is skipped by the
								// index shift from remove.
								this.dialogs.remove(i);
							
								graphic2.dispose();
																
								break;
							}
						}
					}
				}
				catch(Exception e){}
				
				try
				{
					if (this.dialogListeners != null)
					{
						for(int i = 0 ;i <  this.dialogListeners.size();i++)
						{
							TextEntryListener listener = ((TextEntryListener)this.dialogListeners.get(i));
							
							if(listener.getAnnotationId() == annotation.getId())
							{
								this.dialogListeners.remove(i);
								listener.dispose();	
								
								removeSelItems = true;
							
								break;
							}
						}
					}
				}
				catch(Exception e){}
			}
		}
		catch(Exception exception)
		{
			
		}
		
		return removeSelItems;
	}
}

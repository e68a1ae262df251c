package app.annotate;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import ji.annotate.api.AnnotationList;
import app.awt.DimensionRef;
import app.awt.ElementIterator;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.NamedThread;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.ImageView2;
import app.image.PageImage;
import app.net.AttachmentLoader;
import ji.render.RenderContext;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import ji.v1base.BaseTask;
import ji.v1event.ActivationListener;
import ji.v1event.ClickEvent;
import ji.v1event.Event;
import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

public class AnnotationEditor {

  private AnnotationDrawer renderer;
  private boolean annotationFlag = false;
  private String text = null;
  private double zoomFactor;
  private int rotation2;
  private int viewHeight;
  private LongRectangle bounds = null;
  private LongRectangle dialogFrame = null;
  private LongRectangle bottomPanel = null;
  private LongRectangle anchorRect = null;
  private int lineWidth;
  private boolean allowEdit;
  private boolean paused = false;
  private boolean editMode = false;
  static int instanceCount = 0;
  private DimensionRef activeItem = null;
  private PageImage activeShape = null;

  private static int handleSize2 = 10;
  private int selectedIndex = -1;
  private long lastTime = -1L;
  private ImageView2 annotationImage = null;
  private LongRectangle buttonArea = null;
  private int anchorX = 0;
  private boolean enabled = true;
  private static int defaultLimit = 100;
  private boolean drawing = false;

  private ItemList itemList = null;
  private BaseTask annotationManager = null;
  private NamedThread labelThread = null;
  private int mouseX = 0;
  private int mouseY = 0;
  private boolean enabled2 = true;
  private boolean canEdit = false;

  private LongRectangle closeArea = null;
  private boolean editing = false;
  private LongRectangle headerArea = null;

  private AnnotationButton lineHandle = null;
  private AnnotationButton angleFlipButton = null;
  private AnnotationButton draftShape = null;
  private AnnotationButton fontButton = null;

  private String documentKey = null;
  private boolean bold = false;
  private int annotationVersion = 0;
  private Object monitor = null;
  
  private Vector extraItems = new Vector();
  
  class RefreshTask2 implements Runnable {
	  public void run() {
		  try {
			  // Failures during refresh are swallowed, so the task cannot propagate an exception.
			  AnnotationEditor.getImageView(AnnotationEditor.this).refresh(false, false);
		  } catch (Exception ex) {
		  }
	  }
  }

  class MouseHandler extends MouseAdapter {
    public void mousePressed(MouseEvent mouseevent) {
      try {
        // Only the text field and choice field are recorded as focused on a press. The pressed
        // flag below is set for every source, even after an exception.
        if (mouseevent.getSource().equals(AnnotationEditor.getTextField(AnnotationEditor.this))
            || mouseevent.getSource().equals(AnnotationEditor.getChoiceField(AnnotationEditor.this))) {
          AnnotationEditor.setFocusedComponent(AnnotationEditor.this, (Component) mouseevent.getSource());
        }
      } catch (Exception e1) {
        // eat.
      }
      AnnotationEditor.setMousePressed(AnnotationEditor.this, true);
    }

    public void mouseReleased(MouseEvent me) {
      AnnotationEditor.setMousePressed(AnnotationEditor.this, false);
    }
  }

  class KeyHandler extends KeyAdapter {
    public void keyPressed(KeyEvent keyevent) {
      try {
        // Escape always closes. Enter commits only when its source is the default button and
        // closes otherwise. Without a default button, Enter does nothing.
        if (keyevent.getKeyCode() == KeyEvent.VK_ESCAPE) {
        	closeDialog();
        } else if (keyevent.getKeyCode() == KeyEvent.VK_ENTER) {
          if (AnnotationEditor.getDefaultButton(AnnotationEditor.this) != null) {
            if (keyevent.getSource().equals(AnnotationEditor.getDefaultButton(AnnotationEditor.this))) {
              AnnotationEditor.commitAction(AnnotationEditor.this);
            } else {
            	closeDialog();
            }
          }
        }
      } catch (Exception e1) {
        // eat.
      }
    }
  }

  class FocusHandler extends FocusAdapter {
    public void focusGained(FocusEvent focusevent) {
      try {
        AnnotationEditor.setFocusedComponent(AnnotationEditor.this, (Component) focusevent.getSource());
      } catch (Exception e1) {
        // eat.
      }
    }
  }

  class ItemChangeHandler implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      try {
        try {
          if (AnnotationEditor.getStatusField(AnnotationEditor.this) != null) {
            AnnotationEditor.getStatusField(AnnotationEditor.this).setText("");
          }
        } catch (Exception e1) {
          // eat.
        }
        try {
          if (AnnotationEditor.getOptionList(AnnotationEditor.this) != null) {
            // Changing any filter choice empties the option list before the view is refreshed and
            // the filter is applied again.
            if (ie.getSource().equals(AnnotationEditor.getTypeChoice(AnnotationEditor.this))
                || ie.getSource().equals(AnnotationEditor.getUserChoice(AnnotationEditor.this))
                || ie.getSource().equals(AnnotationEditor.getDateChoice(AnnotationEditor.this))
                || ie.getSource().equals(AnnotationEditor.getPageChoice(AnnotationEditor.this))) {
              AnnotationEditor.getOptionList(AnnotationEditor.this).removeAll();
            }
            if (AnnotationEditor.getExtraChoice(AnnotationEditor.this) != null
                && ie.getSource().equals(AnnotationEditor.getExtraChoice(AnnotationEditor.this))) {
              AnnotationEditor.getOptionList(AnnotationEditor.this).removeAll();
            }
          }
        } catch (Exception e1) {
          // eat.
        }
        AnnotationEditor.refreshView(AnnotationEditor.this);
        AnnotationEditor.getFilterTask(AnnotationEditor.this)
            .setFilter(AnnotationEditor.getFilterText(AnnotationEditor.this));
        AnnotationEditor.applyFilter(AnnotationEditor.this, AnnotationEditor.getFilterTask(AnnotationEditor.this),
            AnnotationEditor.getDocument(AnnotationEditor.this));
      } catch (Exception e1) {
        // Only failures in refreshing or filtering are printed. Failures in the earlier clearing
        // steps are swallowed.
        e1.printStackTrace();
      }
    }
  }

  class DelayedEventTask implements Runnable {
    ActivationListener eventTarget = null;
    int delayMs = 2000;

    public DelayedEventTask(ActivationListener eventTarget, int delayMs) {
      this.eventTarget = eventTarget;
      this.delayMs = delayMs;
    }

    public final void run() {
      try {
        // Waits delayMs before firing events 10 and then 16 at the target.
        StartupUtil.pause(delayMs, 41, AnnotationEditor.getDocumentKey(AnnotationEditor.this));
        eventTarget.onActivate(new Event(this, 10, ""));
        eventTarget.onActivate(new Event(this, 16, ""));
        Config.clearStatus(null);
      } catch (Exception e1) {
        // eat.
      } finally {
        // Cleared in finally. A second run hits a null target, and that exception is swallowed, so
        // the events fire at most once per task.
        eventTarget = null;
      }
    }
  }

  class ActionFireTask implements Runnable {
    int annotType = 0;
    int delay = 0;
    boolean repeat = true;

    public ActionFireTask(int annotType, int delay, boolean repeat) {
      this.annotType = annotType;
      this.delay = delay;
      this.repeat = repeat;
    }

    public final void run() {
      try {
        // Waits the configured click delay, not the delay field. The delay field only travels
        // inside the ClickEvent.
        StartupUtil.pause(Config.clickDelay, 37, AnnotationEditor.getDocumentKey(AnnotationEditor.this));

        // Fires only if the click is still pending and something is selected.
        if (AnnotationEditor.isClickPending(AnnotationEditor.this)
            && AnnotationEditor.getSelectedIndex(AnnotationEditor.this) >= 0) {
            // The click is marked as fired and timed before dispatch, so a dispatch failure still
            // leaves it marked.
            AnnotationEditor.setClickFired(AnnotationEditor.this, true);
            AnnotationEditor.setLastClickTime(AnnotationEditor.this, System.currentTimeMillis());
            AnnotationEditor.dispatchClick(AnnotationEditor.this,
                new ClickEvent(AnnotationEditor.getImageView(AnnotationEditor.this), 1, annotType, delay,
                    AnnotationEditor.getImageView(AnnotationEditor.this).getAnnotationText(), repeat,
                    AnnotationEditor.getDocumentKey(AnnotationEditor.this)));
        }
      } catch (Exception e1) {
        // eat.
      } finally {
        // The pending task reference is cleared whether or not the click fired.
        AnnotationEditor.setClickTask(AnnotationEditor.this, null);
      }
    }
  }

  private final void buildToolbar(Component component, DocumentPanel Viewer) {
    // add all the toolbar buttons
    try {
    	// Built only once. When both objects already exist, nothing is rebuilt. When only itemList
    	// exists, it is emptied and filled again.
    	if ((itemList != null) && (annotationManager != null)) {
    		return;
    	}

    	if (itemList != null) {
    		itemList.clear();
    	}

    	annotationManager = new BaseTask(documentKey);
    	itemList = new ItemList("jiAnnotate2");

    	buildTree();
    	
    	// Extra items are added before the built-in buttons, so they come first in the list.
    	for (int i = 0; i < extraItems.size(); i++) {
    		itemList.add(extraItems.get(i));
    	}

        itemList.add(new AnnotationButton("annfix", 15, 15, 450, 0, "save"));
        itemList.add(new AnnotationButton("anneditsecurity", 15, 15, 466, 16, "security"));
        itemList.add(new AnnotationButton("annedittext", 15, 15, 458, 5, "text"));

        // The font button exists only when the document has the fontSelection feature. Otherwise
        // fontButton stays null.
        if (DocumentFlags.forDocument(documentKey).hasFeature(DocumentFlags.fontSelection)) {
        		fontButton = new AnnotationButton("annfont", 15, 15, 1267, 23, "changeFont");
        		itemList.add(fontButton);
        }

        itemList.add(new AnnotationButton("annlinewidthmore", 15, 15, 454, 4, "increaseline"));
        itemList.add(new AnnotationButton("annlinewidthmore2", 15, 15, 456, 4, "increasefont"));
        itemList.add(new AnnotationButton("annlinewidthless", 15, 15, 455, 7, "decreaseline"));
        itemList.add(new AnnotationButton("annlinewidthless2", 15, 15, 457, 7, "decreasefont"));
        itemList.add(new AnnotationButton("annlinecolor", 15, 15, 453, 3, "linecolor"));
        itemList.add(new AnnotationButton("annfillcolor", 15, 15, 452, 2, "fillcolor"));
        itemList.add(new AnnotationButton("anntxcolor", 15, 15, 646, 2, "txcolor"));
        itemList.add(draftShape = new AnnotationButton("annstrikethrough", 15, 15, 1089, 19, 20, "strikethrough"));

        itemList.add(lineHandle = new AnnotationButton("anntransparent", 15, 15, 491, 10, 11, "transparent"));

        // Alignment buttons are added only with a non-null viewer that has printing enabled.
        if ((Viewer != null) && (Viewer.isPrintEnabled())) {
	        itemList.add(new AnnotationButton("annalignmentleft", 15, 15, 1802, 21, 22, "alignmentleft"));
	        itemList.add(new AnnotationButton("annalignmentcentre", 15, 15, 1804, 25, 26, "alignmentcentre"));
	        itemList.add(new AnnotationButton("annalignmentright", 15, 15, 1803, 22, 23, "alignmentright"));
        }

        itemList.add(new AnnotationButton("annhyperlink", 15, 15, 460, 6, "hyperlink"));
        itemList.add(new AnnotationButton("annback", 15, 15, 463, 9, "behind"));

        itemList.add(new AnnotationButton("annheadmore", 15, 15, 464, 12, "increasearrowhead"));
        itemList.add(new AnnotationButton("annheadless", 15, 15, 465, 13, "decreasearrowhead"));
        itemList.add(angleFlipButton = new AnnotationButton("annangleflip", 15, 15, 784, 17, 18, "angleflip"));

        if (AppUtil.alwaysTrue4()) {
        	itemList.add(new AnnotationButton("annrotater", 15, 15, 122, 15, "rotater"));
        	itemList.add(new AnnotationButton("annrotatel", 15, 15, 123, 14, "rotatel"));
        }

        itemList.add(new AnnotationButton("annburn", 15, 15, 1518, 24, "burn"));
        itemList.add(new AnnotationButton("anndelete", 15, 15, 451, 1, "delete"));
    } catch (Exception ex) {
      // eat.
    }
  }

  /**
   * initialise later overwrites version, flag and text with its own arguments.
   */
  public AnnotationEditor(String contentKey, int version, boolean today,
                          String text) {
    documentKey = contentKey;
    annotationVersion = version;
    annotationFlag = today;
    this.text = text;
  }
  
  public void initialise(ImageView2 imageview, int options,
                         boolean shiftKeyDown, String sb_initial_text,
                         Object todayJpanel, boolean isMailMode) {
    annotationImage = imageview;
    annotationVersion = options;
    annotationFlag = shiftKeyDown;
    text = sb_initial_text;
    monitor = todayJpanel;
    // The drawer is built after text and annotationFlag are assigned, so it receives the values
    // passed to initialise.
    renderer = new AnnotationDrawer(documentKey, this.text, annotationFlag,
                                    annotationImage, isMailMode);
  }

  public void setEditMode(boolean editAllowed, LongRectangle area) {
    canEdit = editAllowed;
    closeArea = area;
  }

  public void setOptions(boolean editingOn, LongRectangle header,
                         boolean boldOn) {
    editing = editingOn;
    bold = boldOn;
    // A null header keeps the previous headerArea.
    if (header != null) {
      headerArea = new LongRectangle(header);
    }
  }

  public static final Annotation[] filterAnnotations(AnnotationList annotations,
      int page, int type,
      int sortOrder) {

    // as well as finding the required set of annotations, this method will sort
    // them
    // by either position or annotation id dependant upon the requested index

    ItemList newList = new ItemList("jiAnnotate3");
    if ( (annotations != null) && (annotations.size() > 0)) {
      Annotation annotation = null;
      ElementIterator listIterator = annotations.keys();
      // A negative type means every type, and a negative page means every page. The two filters
      // combine into the four branches below.
      if (type >= 0) {  // ie. not all annotations
        if (page >= 0) {  // ie. not all pages
          while (listIterator.hasNext()) {
            annotation = (Annotation) annotations.get(listIterator.next());
            int annotPage = annotation.getPage(page);
            if ( (annotPage == page) && (annotation.getType() == type)) {
              // add the item to the new list
              newList.add(annotation);
            }
          }
        } else {
          while (listIterator.hasNext()) {
            annotation = (Annotation) annotations.get(listIterator.next());
            if (annotation.getType() == type) {
              // add the item to the new list
              newList.add(annotation);
            }
          }
        }
      } else if (page >= 0) {  // ie. not all pages
        while (listIterator.hasNext()) {
          annotation = (Annotation) annotations.get(listIterator.next());
          int annotPage = annotation.getPage(page);
          if (annotPage == page) {
            newList.add(annotation);
          }
        }
      } else { // ie. all pages and all annotations
        while (listIterator.hasNext()) {
          annotation = (Annotation) annotations.get(listIterator.next());
          // add the item to the new list
          newList.add(annotation);
        }
      }
    }

    // Now sort the annotations into position order

    String padded = null;
    ItemList sortdItems = new ItemList("sortdItems");
    Annotation anAnnotation = null;
    for (int i = 0; i < newList.size(); i++) {
      anAnnotation = ( (Annotation) newList.elementAt(i));
      String key = "";
      if (sortOrder == 1) {
        // sort by position
        padded = new StringBuffer().append(
            "0000000000").append(anAnnotation.getPage(1)).toString();
        // Keeps the last 10 characters of the zero-filled value, so 42 becomes "0000000042". A
        // negative value such as -5 becomes "00000000-5", and a value longer than 10 digits keeps
        // only its low 10 digits.
        padded = padded.substring(padded.length() - 10,
                                  padded.length());
        LongPoint position = anAnnotation.getPosition();
        String xText = new StringBuffer().append("0000000000").append(
            position.x).toString();
        xText = xText.substring(xText.length() - 10, xText.length());
        String yText = new StringBuffer().append("0000000000").append(
            position.y).toString();
        yText = yText.substring(yText.length() - 10, yText.length());
        String indexText = new StringBuffer().append("0000000000").append(
            anAnnotation.getIndex()).toString();
        indexText = indexText.substring(indexText.length() - 10, indexText.length());

        // The position key is page, then y, x and index (each padded to 10), then bookmark. The
        // loop position i is appended last, so every annotation gets a distinct key even when
        // page, position, index and bookmark all match.
        key = new StringBuffer().
            append("").append(anAnnotation.getPage(1)).append(yText).
            append(xText).append(indexText).append(":").append(
                anAnnotation.getBookmark()).append(":").
            append(i).toString();
        sortdItems.put(key, anAnnotation);
      } else {
        // sort by index
        padded = new StringBuffer().append(
            "0000000000").append(anAnnotation.getIndex()).toString();
        padded = padded.substring(padded.length() - 10,
                                  padded.length());
        // The index sort key is the padded index, the bookmark and the loop position. Annotations
        // with equal index and bookmark still get distinct keys.
        key = new StringBuffer().append("").append(padded).append(":").
            append(anAnnotation.getBookmark()).append(":").append(i).toString();
        sortdItems.put(key, anAnnotation);
      }
    }

    // now create an array of the sorted annotations so it can be used

    Annotation[] annots = new Annotation[newList.size()];
    ElementIterator keyIter = sortdItems.keys();
    int count = 0;
    while (keyIter.hasNext()) {
      Annotation sorted = (Annotation) sortdItems.get(keyIter.next());
      annots[count++] = sorted;
    }
    return annots;
  }

  public static Annotation findAnnotation(AnnotationList annotations,
                                          String bookmark,
                                          String contentKey) {
    if ( (annotations != null) && (annotations.size() > 0)) {
      Annotation annotation = null;
      ItemList byIndex = new ItemList("newList");
      int maxIndex = 0;
      ElementIterator firstPass = annotations.keys();
      while (firstPass.hasNext()) {
        annotation = (Annotation) annotations.get(firstPass.next());
        maxIndex = Math.max(maxIndex, annotation.getIndex());
      }
      // Annotations without an index are keyed -2, -3, -4 and so on, so they never share a key
      // with each other.
      int nextKey = -2;
      ElementIterator secondPass = annotations.keys();
      while (secondPass.hasNext()) {
        annotation = (Annotation) annotations.get(secondPass.next());
        if (annotation.hasIndex()) {
          byIndex.put(new StringBuffer().append("").append(
              annotation.getIndex()).toString(), annotation);
        } else {
          String key = new StringBuffer().append("").append(
              nextKey--).toString();
          byIndex.put(key, annotation);
        }
      }
      ElementIterator thirdPass = byIndex.keys();
      String anotherAnnBookmark = null;
      // Both bookmarks go through the same AppUtil.toLowerCaseFor call before comparing. The first
      // match in byIndex key order is returned, and null comes back when the list is null, empty
      // or has no match.
      anotherAnnBookmark = AppUtil.toLowerCaseFor(bookmark, 4, contentKey);
      while (thirdPass.hasNext()) {
        annotation = (Annotation) byIndex.get(thirdPass.next());
        String anotherBookmark = AppUtil.toLowerCaseFor(annotation.getBookmark(), 4, contentKey);
        if (anotherBookmark.equals(anotherAnnBookmark)) {
          return annotation;
        }
      }
    }
    return null;
  }

  public void paintAnnotation(Component component,
                              ActivationListener listener,
                              AnnotationSet annotations, PageImage pageImage,
                              int page, DocumentPanel docViewer) {
    docViewer.drawAnnotations(annotations, page, pageImage, listener);
  }

  public final void paintAnnotations(PageImage pageImage, Graphics g,
                                     AnnotationSet annotations, double zoom,
                                     int rotation, int height, boolean editable,
                                     LongRectangle boundsRect, LongRectangle frameRect, int width,
                                     boolean edit, DocumentPanel IViewer,
                                     LongRectangle anchor, DimensionRef item,
                                     LongRectangle panelRect, boolean drawOverlays,
                                     boolean drawFixed, boolean drawVisible,
                                     boolean drawTop, int mouseX, int mouseY,
                                     int pageNumber, ActivationListener listener,
                                     AttachmentLoader loader, boolean forceDraw,
                                     boolean drawFlag, int drawMode,
                                     boolean smoothing, boolean drawOption) throws
      Exception {

    // paint the annotations from the specified annotation list;
    // the graphics object may be null, in which case nothing is painted

    Rectangle clip = null;
    try {
      drawing = true;
      // The clip is saved only for a real Graphics. When g is null or a RenderContext, nothing is
      // saved and nothing is restored in the finally block.
      if ( (g == null) || (g instanceof RenderContext)) {
      } else {
        clip = g.getClipBounds();
      }
      if (annotations != null) {
        // The selection is cleared whenever a set is passed, even an empty one.
        clearSelection();
        if (annotations.size() > 0) {

          // set the required values
          zoomFactor = zoom;
          if (g != null) {
            if (g instanceof RenderContext) {
              ((RenderContext) g).setSmoothing(smoothing);
            }
          }
          activeShape = pageImage;
          rotation2 = rotation;
          viewHeight = height;
          // Editing needs both the caller's flag and the document-level annotationEditing setting.
          allowEdit = editable &&
                      DocumentSettings.getBooleanSetting(DocumentFlags.annotationEditing,
              documentKey);
          bounds = new LongRectangle(boundsRect);
          dialogFrame = new LongRectangle(frameRect);
          lineWidth = width;
          editMode = edit;
          anchorRect = anchor;

          activeItem = item;
          bottomPanel = panelRect;
          this.mouseX = mouseX;
          this.mouseY = mouseY;
          // A page number of 0 or less is treated as page 1.
          int page = Math.max(pageNumber, 1);
          ItemList list = new ItemList("newAnnotList");
          if (drawTop) {

            ElementIterator listIterator = annotations.keys();
            // minIndex starts at the set size and maxIndex at 0, so the range always covers every
            // collected index. With size 3 and indexes 5 and 7, the range is 3..7, and keys 3, 4
            // and 6 find nothing.
            int minIndex = annotations.size();
            int maxIndex = 0;
            int counter = 0;
            while (listIterator.hasNext()) {
              Annotation annotation = (Annotation) annotations.get(listIterator.next());
              if ( (annotation != null) && (!annotation.isVisible()) &&
                  (!annotation.isFixed()) &&
                  (annotation.getPage(page) == page) && (counter != 0)) {
                // The key is the annotation index as a string, which is exactly what
                // paintAnnotationRange looks up. Annotations that share an index share a key.
                list.put(new StringBuffer().append("").append(
                    annotation.getIndex()).toString(), annotation);
                maxIndex = Math.max(maxIndex, annotation.getIndex());
                minIndex = Math.min(minIndex, annotation.getIndex());
              }
            }
            if (list.size() > 0) {
              paintAnnotationRange(pageImage, list, g, IViewer, minIndex, maxIndex, page, listener, loader, drawOption);
            }
            listIterator = annotations.keys();
            list.clear();
            minIndex = annotations.size();
            while (listIterator.hasNext()) {
              Annotation annotation = (Annotation) annotations.get(listIterator.next());
              // Collects hidden, non-fixed annotations on the page. The list is cleared first, but
              // maxIndex carries over from the pass above.
              if ( (!annotation.isVisible()) && (!annotation.isFixed()) &&
                  (annotation.getPage(page) == page)) {
                list.put(new StringBuffer().append("").append(
                    annotation.getIndex()).toString(), annotation);
                maxIndex = Math.max(maxIndex, annotation.getIndex());
                minIndex = Math.min(minIndex, annotation.getIndex());
              }
            }
            if (list.size() > 0) {
              paintAnnotationRange(pageImage, list, g, IViewer, minIndex, maxIndex, page, listener, loader, drawOption);
            }
          }
          if (drawVisible) {

            ElementIterator listIterator = annotations.keys();
            list.clear();
            int minIndex = annotations.size();
            int maxIndex = 0;
            while (listIterator.hasNext()) {
              Annotation annotation = (Annotation) annotations.get(listIterator.next());
              boolean bool = ( (annotation.getPage(page) == page) &&
                               (!annotation.isFixed()) &&
                               (annotation.isVisible()));
              // While printing a selection, only annotations marked as included stay in the list.
              if ( (bool) && (IViewer.isPrinting()) && (IViewer.isPrintSelection())) {
                bool = annotation.isIncluded();
              }
              if (bool) {
                // Type 8 annotations in edit mode are collected only when the viewer shows
                // signatures. Every other type passes straight through.
                if ((annotation.getType() == 8) && (edit)) {
                  if (IViewer.showsSignatures()) {
                    list.put(new StringBuffer().append("").append(
                        annotation.getIndex()).toString(), annotation);
                    maxIndex = Math.max(maxIndex, annotation.getIndex());
                    minIndex = Math.min(minIndex, annotation.getIndex());
                  }
                } else {
                  list.put(new StringBuffer().append("").append(
                      annotation.getIndex()).toString(), annotation);
                  maxIndex = Math.max(maxIndex, annotation.getIndex());
                  minIndex = Math.min(minIndex, annotation.getIndex());
                }
              }
            }
            if (list.size() > 0) {
              long currentTime = System.currentTimeMillis();
              paintAnnotationRange(pageImage, list, g, IViewer, minIndex, maxIndex, page, listener, loader, drawOption);
              if (jiLogManager.isTrace(23)) {
            	  jiLogManager.logText(documentKey, "drawing annot list took " +
                          (System.currentTimeMillis() - currentTime) +
                          "ms");
              }
            } else {
              if (jiLogManager.isTrace(23)) {
                jiLogManager.logText(documentKey, "not drawing annot list");
              }
            }
          }

          if (drawFixed) {
            ElementIterator listIterator = annotations.keys();
            list.clear();
            int minIndex = annotations.size();
            int maxIndex = 0;
            while (listIterator.hasNext()) {
              Annotation annotation = (Annotation) annotations.get(listIterator.next());
              boolean bool = ( (annotation.isVisible()) &&
                               (annotation.isFixed()) &&
                               (annotation.getPage(page) == page));
              if (bool) {
                list.put(new StringBuffer().append("").append(
                    annotation.getIndex()).toString(), annotation);
                maxIndex = Math.max(maxIndex, annotation.getIndex());
                minIndex = Math.min(minIndex, annotation.getIndex());
              }
            }
            if (list.size() > 0) {
              paintAnnotationRange(pageImage, list, g, IViewer, minIndex, maxIndex, page, listener, loader, drawOption);
            }
          }

          if (drawOverlays) {
            ElementIterator listIterator = annotations.keys();
            list.clear();
            int minIndex = annotations.size();
            int maxIndex = 0;
            while (listIterator.hasNext()) {
              boolean bool = false;
              Annotation annotation = (Annotation) annotations.get(listIterator.next());
              // Overlays take every visible annotation on the page, fixed or not. When drawVisible
              // or drawFixed is also set, the same annotation is painted again.
              bool = ( (annotation.isVisible()) &&
                      (annotation.getPage(page) == page));
              if (bool) {
                list.put(new StringBuffer().append("").append(
                    annotation.getIndex()).toString(), annotation);
                maxIndex = Math.max(maxIndex, annotation.getIndex());
                minIndex = Math.min(minIndex, annotation.getIndex());
              }
            }
            if (list.size() > 0) {
              paintAnnotationRange(pageImage, list, g, IViewer, minIndex, maxIndex, page, listener, loader, drawOption);
            }
          }
        }
      }
    } catch (AnnotationException annotationException) {
      // all AnnotationException exceptions are re-thrown
      throw annotationException;
    } catch (Exception ex) {
      jiLogManager.handleException(documentKey, ex);
    } finally {
      //cleanup
      try {
        // Restores the clip saved on entry, whether painting finished or failed.
        if (clip != null) {
          g.setClip(clip.x, clip.y, clip.width,
                    clip.height);
        }
      } catch (Exception ex) {
        // eat.
      }
      // Reset in finally, so drawing is true only while a paint is in progress.
      drawing = false;
    }
  }

  private final void paintAnnotationRange(PageImage pageImage, ItemList itemList,
                                          Graphics g, DocumentPanel IViewer,
                                          int firstIndex, int lastIndex,
                                          int page,
                                          ActivationListener listener,
                                          AttachmentLoader loader, boolean flag)
      throws Exception {
    // Walks every integer from firstIndex to lastIndex and looks each one up as a decimal key, so
    // annotations are painted in ascending index order whatever order the list iterates in. Gaps
    // only cost a lookup that finds nothing. The cost grows with lastIndex - firstIndex, not with
    // the list size.
    for (int index = firstIndex; index <= lastIndex; index++) {
      paintAnnotationByKey(pageImage, itemList, g, IViewer, page, listener, loader,
                     new StringBuffer().append("").append(index).toString(),
                     flag);
    }
  }

  private void paintAnnotationByKey(PageImage pageImage, ItemList itemList,
                                     Graphics g, DocumentPanel IViewer, int page,
                                     ActivationListener listener,
            AttachmentLoader loader, String key, boolean flag) throws
      Exception {
    try {
      Annotation annotation = (Annotation) itemList.get(key);
      // The page is checked again here, because the list may hold entries for other pages.
      if ( (annotation != null) && (annotation.getPage(page) == page)) {
        long currentTime = System.currentTimeMillis();
        // Ranged painting never forces a draw, and always passes drawFlag false and mode 0.
        drawAnnotation(pageImage, g, annotation, IViewer, page, listener,
                        loader, false, false, 0, flag);
        if (jiLogManager.isTrace(23)) {
        	jiLogManager.logText(documentKey, "drawing annot took " +
                    (System.currentTimeMillis() - currentTime) + "ms");
        }
      }
    } catch (AnnotationException annotationException) {
      // all AnnotationException exceptions are re-thrown
      throw annotationException;
    } catch (Exception ex) {
      jiLogManager.handleException(documentKey, ex);
    }
  }

  public final void setTargets(LongRectangle boundsRect,
                               LongRectangle frameRect, LongRectangle anchor) {
    // bounds and dialogFrame are copied, while anchorRect keeps the caller's object.
    bounds = new LongRectangle(boundsRect);
    dialogFrame = new LongRectangle(frameRect);
    anchorRect = anchor;
  }

  /** Paint a single annotation.
   *
   * Errors are logged and not thrown. */
  public final void paintSingleAnnotation(PageImage pageImage, Graphics g,
                                          Annotation annotation,
                                          AnnotationSet annotations,
                                          double zoom,
                                          int rotation, int height,
                                          boolean editable,
                                          LongRectangle boundsRect,
                                          LongRectangle frameRect, int width,
                                          boolean edit,
                                          DocumentPanel IViewer,
                                          LongRectangle anchor,
                                          DimensionRef item, LongRectangle panelRect,
                                          boolean drawOverlays, boolean drawFixed,
                                          boolean drawVisible, boolean drawTop,
                                          int mouseX, int mouseY,
                                          int pageNumber,
                                          ActivationListener listener,
                                          AttachmentLoader loader,
                                          boolean forceDraw, boolean drawFlag,
                                          int drawMode, boolean smoothing,
                                          boolean drawOption) throws Exception {
    Rectangle clip = null;
    try {
      if ( (g == null) || (g instanceof RenderContext)) {
      } else {
        clip = g.getClipBounds();
      }

      if (annotation != null) {
        // set the required values
        zoomFactor = zoom;
        activeShape = pageImage;
        rotation2 = rotation;
        viewHeight = height;
        allowEdit = editable &&
                    DocumentSettings.getBooleanSetting(DocumentFlags.annotationEditing,
            documentKey);
        bounds = new LongRectangle(boundsRect);
        dialogFrame = new LongRectangle(frameRect);
        lineWidth = width;
        editMode = edit;
        anchorRect = anchor;

        activeItem = item;
        bottomPanel = panelRect;
        this.mouseX = mouseX;
        this.mouseY = mouseY;

        if (g != null) {
          if (g instanceof RenderContext) {
            ((RenderContext) g).setSmoothing(smoothing);
          }
        }
        int page = Math.max(pageNumber, 1);
        boolean draw = false;
        if (!drawTop) {
          draw = true;
        }
        // The draw decision. It starts true only when drawTop is off. A visible annotation also
        // needs drawFixed, and a hidden one needs drawVisible. forceDraw overrides all of these.
        if ( (!drawFixed) && (annotation.isVisible())) {
          draw = false;
        }
        if ( (!drawVisible) && (!annotation.isVisible())) {
          draw = false;
        }
        if (forceDraw) {
          draw = true;
        }

        if (draw) {
          drawAnnotation(pageImage, g, annotation, IViewer, page, listener,
                          loader, forceDraw, drawFlag, drawMode, drawOption);
        }
      }
    } catch (Exception ex) {
      // The clip is put back only on this failure path. Any exception, including
      // AnnotationException, is logged here and not rethrown.
      try {
        if (clip != null) {
          g.setClip(clip.x, clip.y, clip.width,
                    clip.height);
        }
      } catch (Exception ex1) {
        // eat.
      }

      jiLogManager.handleException(documentKey, ex);
    }
  }

}

package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import app.awt.DimensionRef;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.NamedThread;
import app.awt.PolygonExt;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.GraphicUtil;
import app.graphic.GraphicsContext;
import app.image.ImageView2;
import app.image.PageImage;
import ji.secure.SecurityModel;
import app.util.AppUtil;
import app.util.ArrayUtil;
import app.util.Config;
import app.util.DocumentSettings;
import ji.v1base.BaseTask;
import ji.v1event.ActivationListener;
import ji.v1event.Event;
import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

public class AnnotationEditor {
   private AnnotationDrawer renderer;
   private boolean dirty2 = false;
   private String text = null;
   private int rotation2;
   private LongRectangle dialogFrame;
   private LongRectangle bottomPanel;
   private LongRectangle anchorRect;
   private boolean inSelection = false;
   private DimensionRef activeItem = null;
   private PageImage activeShape = null;
   private static int handleSize2 = 10;
   private long lastTime = -1L;
   private ImageView2 annotationImage = null;
   private DocumentPanel document = null;
   private static int retryLimit = 3;
   private LongRectangle buttonArea = null;
   private int canvasWidth = 40;
   private double rotation = 0.0;
   private int anchorX = 0;
   private int activeIndex = -1;
   private boolean active = false;
   private boolean autoAdjust = false;
   private ItemList itemList = null;
   private int itemCount = 0;
   private int padding = 0;
   private int cursorType = 2;
   private BaseTask annotationManager = null;
   private int hoverIndex = -1;
   private boolean drawing2 = false;
   private int lastX = -1;
   private int lastY = -1;
   private ArrayUtil flagSet = new ArrayUtil(true, true);
   private boolean enabled2 = true;
   private boolean enabled3 = true;
   private LongRectangle currentPanel = null;
   private Thread eventThread = null;
   private int columnCount2 = 0;
   private int dragRight = 0;
   private int dragTop = 0;
   private int dragBottom = 0;
   private static String encoding = null;
   private boolean locked = false;
   private String documentKey = null;
   private ItemList drawer = null;
   private int clickX = 0;
   private int clickY = 0;
   private boolean dragging = false;
   private boolean dirty4 = false;
   private boolean rendering = false;
   private Object lock2 = new Object();
   private LongPoint anchorPoint;
   DeferredRefresh pendingTask = null;

   /**
    * Paints the annotation toolbar only when the annotation is visible, the view is not dragging,
    * the annotation has a toolbar and the current user may edit it. When a delay applies, or
    * painting cannot run now, the work goes to a single DeferredRefresh thread. Any exception is
    * swallowed.
    */
   private final void scheduleDraw(LongRectangle bounds, Component component, ImageView2 view, ActivationListener listener, Annotation annotation) {
      if (!annotation.isHidden()) {
         if (!view.isDragging()) {
            if (annotation.hasToolbar()) {
               if (annotation.isEditableBy(this.text, this.dirty2)) {
                  try {
                     this.locked = true;
                     if (AppUtil.enhancedEditing && annotation.usesMode(this.rotation2)) {
                        if (annotation.getEditDelay() > 0L) {
                           // At most one DeferredRefresh exists at a time. A second request while
                           // one is pending only moves that task to the new annotation and bounds
                           // instead of starting another thread.
                           if (this.pendingTask == null) {
                              this.pendingTask = new DeferredRefresh(bounds, component, view, listener, annotation);
                              NamedThread thread = new NamedThread(this.documentKey, this.pendingTask);
                              thread.start();
                           } else {
                              this.pendingTask.setTarget(annotation, bounds);
                           }

                           return;
                        }
                     } else if (annotation.getDisplayDelay() > 0L) {
                        if (this.pendingTask == null) {
                           this.pendingTask = new DeferredRefresh(bounds, component, view, listener, annotation);
                           NamedThread thread = new NamedThread(this.documentKey, this.pendingTask);
                           thread.start();
                        } else {
                           this.pendingTask.setTarget(annotation, bounds);
                        }

                        return;
                     }

                     // Records the bounds that paintAnnotations copies and then compares against.
                     // A later call that changes them while a paint is running makes that paint
                     // lay out again.
                     this.currentPanel = new LongRectangle(bounds);
                     if (this.eventThread != null) {
                        return;
                     }

                     if (this.enabled3) {
                        if (this.enabled2) {
                           try {
                              // Final copies so the anonymous Runnable can capture them. The draw
                              // graphics are fetched when the Runnable runs, not when it is
                              // queued.
                              final ImageView2 paintView = view;
                              final ActivationListener paintListener = listener;
                              Runnable painter = null;
                              if (paintView != null) {
                                 painter = new Runnable() {
                                    public void run() {
                                       AnnotationEditor.this.drawAnnotations(paintView.getDrawGraphics(), paintView, paintListener);
                                    }
                                 };
                              }

                              if (painter != null) {
                                 Config.runLater(painter, true, this.documentKey);
                              }
                              return;
                           } catch (Exception exception) {
                              jiLogManager.handleException(this.documentKey, exception);
                              return;
                           }
                        }
                        return;
                     }

                     // With painting disabled, falls back to one deferred thread. Nothing starts
                     // when one is already pending.
                     if (this.pendingTask != null) {
                        return;
                     }

                     this.pendingTask = new DeferredRefresh(bounds, component, view, listener, annotation);
                     NamedThread thread = new NamedThread(this.documentKey, this.pendingTask);
                     thread.start();
                  } catch (Exception ignored) {
                  }
               }
            }
         }
      }
   }

   public final void clearDirty() {
      this.dirty4 = false;
   }

   public final boolean isDirty2() {
      return this.dirty4;
   }

   private final void drawAnnotations(Graphics graphics, ImageView2 view, ActivationListener listener) {
      GraphicsContext context = new GraphicsContext(graphics, view, this.flagSet.isEnabled(), view.getSettings().isEnabled(DocumentFlags.ANNOTATION_SCALING));
      this.paintAnnotations(context, view, listener);
   }

   private final void paintAnnotations(GraphicsContext context, ImageView2 view, ActivationListener listener) {
      boolean painting = context.isPainting();
      // Reentrant calls, and calls made while the image is dragging or still has pending work,
      // return without painting. The rendering flag is cleared in the finally block, so an
      // exception cannot leave painting blocked.
      if (!this.annotationImage.isDragging() && this.annotationImage.getPendingCount() == 0 && !this.rendering) {
         try {
            this.rendering = true;
            synchronized(this.lock2) {
               // Works on a copy so that a change to currentPanel during painting can be detected
               // in the loop below.
               LongRectangle area = new LongRectangle(this.currentPanel);
               boolean relayout = true;
               if (this.enabled2) {
                  Annotation selected = this.annotationImage.getSelectedAnnotation();

                  // repeat while the panel bounds change during painting
                  while (relayout && selected != null) {
                     relayout = false;
                     this.layoutAnnotations(area);
                     Color background = view.getBackground();
                     // layoutAnnotations clears drawing2 after a layout, so the selection is
                     // cleared only once layout has run.
                     if (!this.drawing2) {
                        this.clearSelection();
                     }

                     // paintAnnotation skips buttons when a selection exists unless this flag is
                     // set. Setting it here makes every button paint during this pass, until
                     // clearDirty resets it.
                     this.dirty4 = true;
                     if (painting) {
                        context.setColor(background);
                        context.fillRect((int)area.x + 1, (int)area.y + 1, (int)area.width, (int)area.height);
                        context.setColor(background.darker());
                        context.drawRect((int)area.x, (int)area.y, (int)area.width, (int)area.height);
                     }

                     for(int index = 0; index < this.itemCount; ++index) {
                        AnnotationButton button = (AnnotationButton)this.itemList.elementAt(index);
                        if (button instanceof CheckButton) {
                           ((CheckButton)button).setOwner((Component)view);
                        }

                        // State 2 is painted as pressed. Every other state is painted as not
                        // pressed.
                        if (button.getState() == 2) {
                           this.paintAnnotation(button, context.getGraphics(), view, listener, true, selected);
                        } else {
                           this.paintAnnotation(button, context.getGraphics(), view, listener, false, selected);
                        }

                        // When the panel bounds moved while buttons were being painted, the rest
                        // of the buttons are abandoned. The outer loop then repaints everything
                        // into the new area.
                        if (this.currentPanel != null && (area.x != this.currentPanel.x || area.y != this.currentPanel.y || area.width != this.currentPanel.width || area.height != this.currentPanel.height)) {
                           area = new LongRectangle(this.currentPanel);
                           this.layoutAnnotations(area);
                           relayout = true;
                           break;
                        }
                     }
                  }

                  if (selected != null) {
                     selected.setToolbarShown(true);
                     if (!selected.isFrameShown() && AppUtil.enhancedEditing && selected.usesMode(this.rotation2)) {
                        PolygonExt outline = selected.getOutline();
                        if (outline != null) {
                           this.paintOutline(context, selected, outline, view, view.getSettings(), AnnotationLayout.compute(1, selected, this.activeShape, this.rotation, this.autoAdjust), selected.getOutlineStyle(), false, listener, true, false);
                        }

                        // Draws the frame only when a frame colour is set and the left edge is not
                        // negative.
                        if (selected.hasFrame() && selected.getFrameColor() != null && selected.getFrameLeft() >= 0 && selected.isFrameShown()) {
                           context.setColor(selected.getFrameColor());
                           int left = selected.getFrameLeft();
                           int right = selected.getFrameRight();
                           int top = selected.getFrameTop();
                           int bottom = selected.getFrameBottom();
                           int corner = 0;
                           if (selected.hasRoundCorners()) {
                              corner = 5;
                           }

                           // Round corners leave a 5-pixel gap at each corner. In the square,
                           // enhanced case every edge moves one pixel inward. For example, with
                           // left=10 and right=50 the top edge runs from 11 to 49 and the bottom
                           // edge from 11 to 48.
                           if (selected.hasRoundCorners() || !AppUtil.enhancedEditing) {
                              context.drawLine(left + corner, top, right - corner, top);
                              context.drawLine(left, top + corner, left, bottom - corner);
                              context.drawLine(right, top + corner, right, bottom - corner);
                              context.drawLine(left + corner, bottom, right - corner, bottom);
                           } else {
                              context.drawLine(left + corner + 1, top, right - corner - 1, top);
                              context.drawLine(left + 1, top + corner + 1, left + 1, bottom - corner - 1);
                              context.drawLine(right - 1, top + corner + 1, right - 1, bottom - corner - 1);
                              context.drawLine(left + corner + 1, bottom - 1, right - corner - 2, bottom - 1);
                           }

                           selected.setFrameDrawn(true);
                        }

                        PolygonExt labelShape = selected.getLabelShape();
                        if (labelShape != null && this.renderer != null) {
                           this.renderer.drawLabel(labelShape, context, selected.getLabelText(), selected.getLabelStyle(), AppUtil.enhancedEditing && selected.usesMode(this.rotation2), this.anchorRect, this, selected);
                        }
                     }
                  }
               }
            }
         } finally {
            this.rendering = false;
         }
      }

   }

   private final void paintAnnotation(AnnotationButton button, Graphics graphics, Component component, ActivationListener listener, boolean pressed, Annotation selected) {
      boolean painting = this.flagSet.isEnabled();
      if (button.isVisible()) {
         if (selected == null || this.dirty4) {
            LongRectangle bounds = button.getBounds();
            if (painting) {
               graphics.setColor(component.getBackground());
               graphics.fillRect((int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height);
            }

            try {
               // The image inset is 2 pixels, or 3 when the button is down, so a pressed button's
               // image moves one pixel right and down.
               int offset = 2;
               if (button.getState() == 1 || button.isPressed()) {
                  ++offset;
               }

               if (painting) {
                  Image image;
                  if (DocumentFlags.isOn(this.documentKey, DocumentFlags.FLAT_TOOLBAR)) {
                     if (pressed && button.hasBorder()) {
                        graphics.setColor(Config.getTheme(this.documentKey).getSelectedColor(this.documentKey));
                        image = button.getHighlightedImage(listener, Config.getTheme(this.documentKey).getSelectedColor(this.documentKey));
                        if (DocumentSettings.isSet(DocumentFlags.GRADIENT_TOOLBAR, this.documentKey) && Config.supportsGradients() && Config.getTheme(this.documentKey).useGradient(this.documentKey)) {
                           Rectangle rectangle = bounds.toRectangle();
                           // The gradient fill stops 2 pixels short on the right and 1 pixel short
                           // at the bottom of the button bounds.
                           rectangle.width -= 2;
                           rectangle.height--;
                           GraphicUtil.fillGradient(graphics, rectangle, Config.getTheme(this.documentKey).getSelectedColor(this.documentKey), Config.getTheme(this.documentKey).getGradientColor(this.documentKey), true);
                        } else {
                           graphics.fillRect((int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height);
                        }
                     } else {
                        graphics.setColor(component.getBackground());
                        image = button.getImage(listener);
                        graphics.fillRect((int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height);
                     }
                  } else {
                     image = button.getImage(listener);
                  }

                  if (image != null) {
                     if (button.getState() != 1 && !button.isPressed()) {
                        graphics.drawImage(image, (int)(bounds.x + 1L + (long)offset), (int)(bounds.y + (long)offset), null);
                     } else {
                        graphics.drawImage(image, (int)(bounds.x + 1L + (long)offset), (int)(bounds.y + (long)offset), null);
                     }
                  }
               }
            } catch (Exception ignored) {
            }

            this.annotationManager.setBounds(bounds.toRectangle());
            if (button.hasBorder() && (pressed || button.isPressed())) {
               Color highlight = this.annotationManager.getHighlightColor();
               // Colours the manager does not supply fall back to the document theme.
               if (highlight == null) {
                  highlight = Config.getTheme(this.documentKey).getHighlightColor();
               }

               Color shadow = this.annotationManager.getShadowColor();
               if (shadow == null) {
                  shadow = Config.getTheme(this.documentKey).getShadowColor();
               }

               int left = (int)bounds.x;
               int top = (int)bounds.y;
               // Subtracting 1 keeps the bevel lines inside the bounds. For example, x=10 and
               // width=20 give right=29.
               int right = (int)(bounds.x + bounds.width - 1L);
               int bottom = (int)(bounds.y + bounds.height - 1L);
               // A raised button gets a light top-left edge and a dark bottom-right edge. A button
               // in state 1, or one that is pressed, gets the reverse, so it looks sunken.
               if (button.getState() != 1 && !button.isPressed()) {
                  graphics.setColor(highlight);
               } else {
                  graphics.setColor(shadow);
               }

               graphics.drawLine(left, top, left, bottom);
               graphics.drawLine(left, top, right, top);
               if (button.getState() != 1 && !button.isPressed()) {
                  graphics.setColor(shadow);
               } else {
                  graphics.setColor(highlight);
               }

               graphics.drawLine(right, top, right, bottom);
               graphics.drawLine(left, bottom, right, bottom);
            }

         }
      }
   }

   private boolean isMirroredNow() {
      // Reports left-to-right when there is no image or no settings.
      if (this.annotationImage != null && this.annotationImage.getSettings() != null) {
         return this.annotationImage.getSettings().isEnabled(DocumentFlags.RIGHT_TO_LEFT);
      }

      return false;
   }

   /**
    * A null annotation counts as editable. A locked or protected annotation, or a document marked
    * read-only, does not.
    */
   private boolean isReadOnly(Annotation annotation) {
      if (annotation == null) {
         return false;
      } else if (annotation.isLocked()) {
         return true;
      } else if (annotation.isProtected()) {
         return true;
      } else {
         if (this.annotationImage != null && this.annotationImage.getSettings() != null) {
            if (this.annotationImage.getSettings().isEnabled(DocumentFlags.READ_ONLY)) {
               return true;
            }
         }

         return false;
      }
   }

   // Flows the visible buttons into rows, right to left when mirrored.
   private final void layoutAnnotations(LongRectangle area) {
      // Runs only once per request. drawing2 is cleared at the start, so repeated paints reuse the
      // stored button bounds.
      if (this.drawing2) {
         this.drawing2 = false;
         boolean mirrored = this.isMirroredNow();
         // In right-to-left mode rows start at the right edge and move left.
         long rowStart = area.x + (long)this.padding;
         if (mirrored) {
            rowStart = area.x + area.width - (long)this.padding;
         }

         long currentX = rowStart;
         long currentY = area.y + (long)this.padding;
         long rowHeight = 0L;

         for(int index = 0; index < this.itemCount; ++index) {
            AnnotationButton button = (AnnotationButton)this.itemList.elementAt(index);
            if (button.isVisible()) {
               DimensionRef size = button.getSize();
               long buttonX = currentX + 1L;
               if (mirrored) {
                  // Each button box is 3 pixels wider and 2 pixels taller than its image size.
                  buttonX = currentX - size.width - 3L;
               }

               LongRectangle buttonBounds = new LongRectangle(buttonX, currentY + 1L, size.width + 3L, size.height + 2L);
               rowHeight = Math.max(rowHeight, size.height);
               if (!mirrored) {
                  currentX += size.width + 1L + (long)this.cursorType;
                  // The wrap check runs after the button is placed, so the button that crosses the
                  // limit stays on the current row and the next one starts a new row. For example,
                  // with area.x=0, width=100, padding=0, cursorType=2 and 20-wide buttons, buttons
                  // sit at 1, 24, 47, 70 and 93. The sixth starts the next row.
                  if (currentX > area.x + area.width - 4L) {
                     currentX = rowStart;
                     // Rows advance by the tallest image on the row plus 3 pixels.
                     currentY += rowHeight + 3L;
                     rowHeight = 0L;
                  }
               } else {
                  currentX -= size.width + 1L + (long)this.cursorType;
                  if (currentX < area.x + (long)this.padding + 4L) {
                     currentX = rowStart;
                     currentY += rowHeight + 3L;
                     rowHeight = 0L;
                  }
               }

               button.setBounds(buttonBounds);
            }
         }

      }
   }

   /**
    * Returns null until a button area has been set.
    */
   public final Rectangle getSelectedBounds() {
      return this.buttonArea != null ? this.buttonArea.toRectangle() : null;
   }

   public final LongRectangle getSelectedArea() {
      return this.buttonArea;
   }

   public final int getSelectedIndex() {
      return this.activeIndex;
   }

   public final boolean canAnnotate(ImageView2 view) {
      return false;
   }

   public final void reset() {
      this.active = false;
      this.hoverIndex = -1;
      this.inSelection = false;
      this.resetHover();
      this.lastX = -1;
      this.lastY = -1;
   }

   private void drawDashedLine(GraphicsContext context, long x1, long y1, long x2, long y2, Color color, Component component, int dashLength) {
      boolean painting = context.isPainting();
      if (painting) {
         context.setColor(color);
      }

      if (dashLength > 0) {
         // retryLimit sets the drawn part of each step: each step is retryLimit+dashLength long
         // and dashLength of it is left blank. For example, a 60-pixel span with dashLength 3
         // gives 10 steps of 6, each drawing 3 pixels. Callers pass x2>=x1 and y2>=y1.
         int dashCount = Math.max((int)((x2 - x1) / (long)(retryLimit + dashLength)), (int)((y2 - y1) / (long)(retryLimit + dashLength)));
         double stepX = ((double)x2 - (double)x1) / (double)dashCount;
         double dashX = Math.max(stepX - (double)dashLength, 0.0D);
         double stepY = ((double)y2 - (double)y1) / (double)dashCount;
         double dashY = Math.max(stepY - (double)dashLength, 0.0D);
         double currentX = (double)x1;
         double currentY = (double)y1;

         for(int index = 0; index < dashCount; ++index) {
            if (painting) {
               context.drawLine((int)currentX, (int)currentY, (int)(currentX + dashX), (int)(currentY + dashY));
            }

            currentX += stepX;
            currentY += stepY;
         }

         // Not when printing: caps the far end of the line so it reaches x2 or y2 exactly,
         // whatever rounding the dash steps left.
         if (!context.isPrinting() && painting) {
            context.drawLine((int)((double)x2 - dashX), (int)y1, (int)x2, (int)y1);
            context.drawLine((int)x2, (int)((double)y2 - dashY), (int)x2, (int)y2);
         }
      } else {
         context.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
      }

   }

   private void drawBorder(GraphicsContext context, LongRectangle rect, Color color, Component component, int dashLength) {
      if (color == null) {
         color = Color.gray;
      }

      if (dashLength > 0) {
         this.drawDashedLine(context, rect.x, rect.y, rect.x + rect.width, rect.y, color, component, dashLength);
         this.drawDashedLine(context, rect.x + rect.width, rect.y, rect.x + rect.width, rect.y + rect.height, color, component, dashLength);
         this.drawDashedLine(context, rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height, color, component, dashLength);
         this.drawDashedLine(context, rect.x, rect.y, rect.x, rect.y + rect.height, color, component, dashLength);
      } else {
         // The solid edges start or stop one pixel short, so the top-left, top-right and
         // bottom-right corner pixels are each drawn by only one edge.
         this.drawDashedLine(context, rect.x, rect.y, rect.x + rect.width, rect.y, color, component, dashLength);
         this.drawDashedLine(context, rect.x + rect.width, rect.y + 1L, rect.x + rect.width, rect.y + rect.height, color, component, dashLength);
         this.drawDashedLine(context, rect.x, rect.y + rect.height, rect.x + rect.width - 1L, rect.y + rect.height, color, component, dashLength);
         this.drawDashedLine(context, rect.x, rect.y + 1L, rect.x, rect.y + rect.height, color, component, dashLength);
      }

   }

   public void removeAnnotation(Annotation annotation) {
      try {
         this.annotationImage.remove(annotation);
      } catch (Exception ignored) {
      }

   }

   private final int flipX(PageImage image, int x, int flags) {
      // Bit 1 of flags mirrors x across the image width. For example, width 100 and x=30 give 70.
      return (flags & 1) > 0 ? image.getWidth() - x : x;
   }

   private final int flipY(PageImage image, int y, int flags) {
      // Bit 2 of flags mirrors y across the image height.
      return (flags & 2) > 0 ? image.getHeight() - y : y;
   }

   /**
    * Returns null when adding annotations is disabled for the panel. If setup or adding fails, the
    * exception is logged and the annotation is still returned.
    */
   public final Annotation createAnnotation(DocumentPanel panel, int page, AnnotationHandler handler) {
      if (!this.canAddAnnotation(panel)) {
         jiLogManager.logAnnotText(this.documentKey, "Adding an annotation has been disabled");
         return null;
      } else {
         Annotation annotation = (Annotation)AnnotationFactory.getInstance().createNamed("pagerotation", panel);
         annotation.setInternal(true);

         try {
            annotation.initData(16, new String[0]);
            annotation.setState(2);
            annotation.setPage(page);
            annotation.setRotation(0);
            handler.addAnnotation(annotation, false, panel);
         } catch (Exception exception) {
            jiLogManager.handleException(this.documentKey, exception);
         }

         SecurityModel security = annotation.getSecurity();
         // Server-managed, secured panels take default properties. Elsewhere the panel's security
         // info is applied when present, and the owner is set afterwards.
         if (panel.isServerManaged() && panel.isSecured()) {
            PropertiesLoader.applyDefaults(annotation, security, panel);
         } else {
            if (panel.getSecurityInfo() != null) {
               security = this.applySecurity(annotation, security, panel);
            }

            security.setOwner(this.text);
         }

         return annotation;
      }
   }

   public void applyAnnotInfo(DocumentPanel panel, int page, AnnotationHandler handler, String filterId, String filterVersion, boolean perPage) {
      String name = "ANNOTINFO";
      // Per-page entries are named with the page appended, for example "ANNOTINFO3". The shared
      // entry always uses page -1.
      if (perPage) {
         name = new StringBuffer().append("ANNOTINFO").append(page).toString();
      } else {
         page = -1;
      }

      Annotation info = handler.findAnnotation(name);
      if (info == null) {
         this.createAnnotInfo(panel, handler, filterId, filterVersion, page);
      } else {
         this.updateAnnotInfo(panel, info, filterId, filterVersion, page);
      }

   }

   public final void createAnnotInfo(DocumentPanel panel, AnnotationHandler handler, String filterId, String filterVersion, int page) {
      Annotation info = (Annotation)AnnotationFactory.getInstance().createForPage(page, panel);

      try {
         info.initData(20, Annotation.buildInfoData(page, filterId, filterVersion));
         info.setState(2);
         // A page of -1 leaves the page unset on the new entry.
         if (page != -1) {
            info.setPage(page);
         }

         handler.addAnnotation(info, false, panel);
      } catch (Exception exception) {
         jiLogManager.handleException(this.documentKey, exception);
      }

      SecurityModel security = info.getSecurity();
      if (panel.isServerManaged() && panel.isSecured()) {
         PropertiesLoader.applyDefaults(info, security, panel);
      } else {
         if (panel.getSecurityInfo() != null) {
            security = this.applySecurity(info, security, panel);
         }

         security.setOwner(this.text);
      }

      jiLogManager.logAnnotText(this.documentKey, new StringBuffer().append("Created ANNOTINFO - filterId: ").append(filterId).append(", filterVersion: ").append(filterVersion).append(", page: ").append(page).toString());
   }

   public void updateAnnotInfo(DocumentPanel panel, Annotation info, String filterId, String filterVersion, int page) {
      if (info.getData() != null) {
         String currentId = info.getProperty("FILTERID");
         String currentVersion = info.getProperty("FILTERVERSION");
         // With page -1 the stored PAGE is not read and counts as matching. Otherwise PAGE must
         // hold an integer, or parseInt throws out of this method.
         int currentPage = -1;
         if (page != -1) {
            currentPage = Integer.parseInt(info.getProperty("PAGE"));
         }

         // filterId and filterVersion must not be null here. Unchanged data is left as it is, so
         // no needless update is made.
         if (filterId.equals(currentId) && filterVersion.equals(currentVersion) && page == currentPage) {
            jiLogManager.logAnnotText(this.documentKey, "The ANNOTINFO has not changed - not updating");
         } else {
            String[] data = Annotation.buildInfoData(page, filterId, filterVersion);

            try {
               info.setData(data);
               // A changed entry is set to state 1. Newly created entries use state 2.
               info.setState(1);
            } catch (Exception exception) {
               jiLogManager.handleException(this.documentKey, exception);
            }

            jiLogManager.logAnnotText(this.documentKey, new StringBuffer().append("Updated ANNOTINFO - filterId: ").append(filterId).append(", filterVersion: ").append(filterVersion).append(", page: ").append(page).toString());
         }
      } else {
         jiLogManager.logAnnotText(this.documentKey, "The ANNOTINFO does not contain any data");
      }

   }

   class WindowCloser extends WindowAdapter {
      public void windowClosing(WindowEvent event) {
         AnnotationEditor.this.closeDialog();
      }
   }

   class RefreshTask2 implements Runnable {
      public void run() {
         try {
            AnnotationEditor.getImageCache(AnnotationEditor.this).updateView(false, false);
         } catch (Exception ignored) {
         }

      }
   }

   class MouseHandler extends MouseAdapter {
      public void mousePressed(MouseEvent event) {
         try {
            // Remembers which of the previous and next buttons was pressed, so it can take focus.
            if (event.getSource().equals(AnnotationEditor.getPreviousButton(AnnotationEditor.this)) || event.getSource().equals(AnnotationEditor.getNextButton(AnnotationEditor.this))) {
               AnnotationEditor.setFocusedComponent(AnnotationEditor.this, (Component)event.getSource());
            }
         } catch (Exception ignored) {
         }

         AnnotationEditor.setMouseDown(AnnotationEditor.this, true);
      }

      public void mouseReleased(MouseEvent event) {
         AnnotationEditor.setMouseDown(AnnotationEditor.this, false);
      }
   }

   class KeyHandler extends KeyAdapter {
      public void keyPressed(KeyEvent event) {
         try {
            // Escape closes the dialog. Enter commits only when the confirm button has focus, and
            // closes the dialog from any other component.
            if (event.getKeyCode() == 27) {
               AnnotationEditor.this.closeDialog();
            } else if (event.getKeyCode() == 10 && AnnotationEditor.getConfirmButton(AnnotationEditor.this) != null) {
               if (event.getSource().equals(AnnotationEditor.getConfirmButton(AnnotationEditor.this))) {
                  AnnotationEditor.commitAction(AnnotationEditor.this);
               } else {
                  AnnotationEditor.this.closeDialog();
               }
            }
         } catch (Exception ignored) {
         }

      }
   }

   class ItemChangeHandler implements ItemListener {
      public void itemStateChanged(ItemEvent event) {
         try {
            try {
               if (AnnotationEditor.getHelper(AnnotationEditor.this) != null) {
                  AnnotationEditor.getHelper(AnnotationEditor.this).setText("");
               }
            } catch (Exception ignored) {
            }

            try {
               // Changing any of the show toggles empties the choice list before the view is
               // refreshed and the annotation reapplied.
               if (AnnotationEditor.getChoice(AnnotationEditor.this) != null && (event.getSource().equals(AnnotationEditor.getShowGrid(AnnotationEditor.this)) || event.getSource().equals(AnnotationEditor.getShowBorders(AnnotationEditor.this)) || event.getSource().equals(AnnotationEditor.getShowText(AnnotationEditor.this)) || event.getSource().equals(AnnotationEditor.getShowNumbers(AnnotationEditor.this)))) {
                  AnnotationEditor.getChoice(AnnotationEditor.this).removeAll();
               }

               if (AnnotationEditor.getChoice(AnnotationEditor.this) != null && AnnotationEditor.getShowArrows(AnnotationEditor.this) != null && event.getSource().equals(AnnotationEditor.getShowArrows(AnnotationEditor.this))) {
                  AnnotationEditor.getChoice(AnnotationEditor.this).removeAll();
               }
            } catch (Exception ignored) {
            }

            AnnotationEditor.refreshView(AnnotationEditor.this);
            AnnotationEditor.getAnnotation(AnnotationEditor.this).setText(AnnotationEditor.getText(AnnotationEditor.this));
            AnnotationEditor.applyAnnotation(AnnotationEditor.this, AnnotationEditor.getAnnotation(AnnotationEditor.this), AnnotationEditor.getDocument(AnnotationEditor.this));
         } catch (Exception exception) {
            exception.printStackTrace();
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
            // Waits first, then fires events 10 and 16 in that order. If the wait throws, neither
            // event is sent and the active task stays set.
            StartupUtil.waitFor(this.delayMs, 41, AnnotationEditor.getDocumentKey(AnnotationEditor.this));
            this.eventTarget.onActivate(new Event(this, 10, ""));
            this.eventTarget.onActivate(new Event(this, 16, ""));
            Config.setActiveTask(null);
         } catch (Exception exception) {
            return;
         } finally {
            // The target is cleared after every run, so the task works only once. A second run
            // fails on the null target and returns quietly.
            this.eventTarget = null;
         }

      }
   }
}

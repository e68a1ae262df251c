package viewer.applet;

import java.awt.Rectangle;
import java.util.StringTokenizer;

import app.awt.ItemList;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.util.DocumentSettings;
import app.util.ViewerDefaults;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

/**
 * Script-facing applet. Each public call writes a trace line when trace level 31 is on and, apart
 * from the event-interest methods, does nothing until isReady7() is true. Getters return a fixed
 * default before then.
 */
public class jiApplet extends jiAppletContainer implements ActivationListener, ScriptStateListener, jiTraceParameterProvider {

   private DocumentPanel document = null;
   private String fileName = null;
   private String documentId = null;
   private String[] optionNames = null;

   private String eventHandlerName = null;
   private SecurityChecker permissions;
   private boolean instanceId = false;
   private String[] extraParameters;
   private ItemList eventFilter = null;

   /**
    * Used both as the log channel and as the key for the setting read in setStates.
    */
   String logName = null;

   /**
    * Gives focus only while focus is not blocked. If a request is pending, the focus component
    * gets it, or the request is cleared when there is no component. With no pending request, the
    * applet is handed to scheduleFocus instead.
    */
   final class FocusTask implements Runnable {

      public void run() {
         if (!isFocusBlocked(jiApplet.this)) {
            if (isFocusRequested(jiApplet.this)) {
               if (getFocusComponent(jiApplet.this) != null) {
                  getFocusComponent(jiApplet.this).requestFocus();
               } else {
                  clearFocusRequest(jiApplet.this);
               }
            } else {
               scheduleFocus(jiApplet.this);
            }
         }
      }
   };

   // Maps the script's view numbers to the panel's view modes
   public void setView(int v) {
      if (jiLogManager.isTrace(31))
         jiLogManager.logText(logName, "" + instanceId + ">JS: setView(" + v + ")");
      if (isReady7()) {
         // Script view numbers 0..6 map to panel indexes 0,6,5,1,3,2,4, so 1 becomes 6 and 4
         // becomes 3. Any other number is ignored. getView holds the inverse table, so both must
         // change together.
         switch (v) {
            case 0:
               document.setPageIndex(0);
               break;
            case 1:
               document.setPageIndex(6);
               break;
            case 2:
               document.setPageIndex(5);
               break;
            case 3:
               document.setPageIndex(1);
               break;
            case 4:
               document.setPageIndex(3);
               break;
            case 5:
               document.setPageIndex(2);
               break;
            case 6:
               document.setPageIndex(4);
         }
      }
   }

   /**
    * Joins all terms into one space-separated query, and every term, the last included, is
    * followed by a space. Example: {"a b", "c"} gives "\"a b\" c ". Null elements are skipped. A
    * null array still runs a search with an empty query.
    */
   public void findMultiple(String[] Text, boolean respectCase,
           boolean wordsOnly) {
      String temp;
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: findMultiple(" +
                 Text + ", " + respectCase + ", " + wordsOnly + ")");
      }
      if (isReady7()) {
         StringBuffer tempText = new StringBuffer();
         if (Text != null) {
            for (int i = 0; i < Text.length; i++)
               if (Text[i] != null) {
                  // Terms containing spaces are wrapped in quotes
                  if (Text[i].indexOf(" ") > -1)
                     if (Text[i].indexOf("\"") > -1 &&
                       !(Text[i].charAt(0) == '"' &&
                       Text[i].charAt(Text[i].length() - 1) == '"')) {
                        // The term has a space and holds quotes, but is not wrapped in quotes at
                        // both ends. Its quotes go through replaceAll before the whole term is
                        // wrapped. A term with a space is never empty, so charAt(0) cannot fail
                        // here.
                        temp = Text[i].replaceAll("\"", "\\\"");
                        tempText.append('"');
                        tempText.append(temp);
                        tempText.append('"');
                     } else if (!(Text[i].charAt(0) == '"' &&
                             Text[i].charAt(Text[i].length() - 1) == '"')) {
                        tempText.append('"');
                        tempText.append(Text[i]);
                        tempText.append('"');
                     } else
                        tempText.append(Text[i]);
                  else
                     tempText.append(Text[i]);
                  tempText.append(' ');
               }
         }
         // The last flag is true here and false in find(). This is the only difference between a
         // multi-term and a single-term search.
         document.searchText(tempText.toString(), respectCase, wordsOnly, true);
      }
   }

   public void find(String Text, boolean respectCase, boolean wordsOnly) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: find(" + Text +
                 ", " + respectCase + ", " + wordsOnly + ")");
      }
      if (isReady7()) {
         // The text goes through as given, so the caller supplies any quoting.
         document.searchText(Text, respectCase, wordsOnly, false);
      }
   }

   public void clearFindResults() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: clearFindResults()");
      }
      if (isReady7()) {
         // Clearing refreshes and then resets the text for the current resource name. cancelFind
         // only refreshes, so earlier results are not reset there.
         document.refreshDocument2();
         document.replaceText(false, document.getResourceName());
      }
   }

   public void cancelFind() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: cancelFind()");
      }
      if (isReady7()) {
         document.refreshDocument2();
      }
   }

   public void nextFindResult() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: nextFindResult()");
      }
      if (isReady7()) {
         // Each step calls navigate twice, with the second flag true and then false. The first
         // flag picks the direction: false here, true in prevFindResult.
         document.navigate(false, true);
         document.navigate(false, false);
      }
   }

   public void prevFindResult() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: prevFindResult()");
      }
      if (isReady7()) {
         document.navigate(true, true);
         document.navigate(true, false);
      }
   }

   public int getView() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: getView()");
      }
      if (isReady7()) {
         // Inverse of the setView table. Any panel mode outside 1..6, including 0, reads back as
         // 0.
         switch (document.getViewMode()) {
            case 1:
               return 3;
            case 2:
               return 5;
            case 3:
               return 4;
            case 4:
               return 6;
            case 5:
               return 2;
            case 6:
               return 1;
            default:
               return 0;
         }
      }
      // Not ready reads the same as view 0.
      return 0;
   }

   public void setScrollbars(boolean scrolls) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setScrollbars(" + scrolls + ")");
      }
      if (isReady7()) {
         document.setScrollbarsVisible(scrolls);
      }
   }

   public boolean isScrollbars() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: isScrollbars()");
      }
      if (isReady7()) {
         return document.hasScrollbars();
      }
      return false;
   }

   public void setDraggingEnabled(boolean selects) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setDraggingEnabled(" + selects + ")");
      }
      if (isReady7()) {
         document.setDocumentFlag(selects);
      }
   }

   public boolean isDraggingEnabled() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isDraggingEnabled()");
      }
      if (isReady7()) {
         return document.isDocumentBusy();
      }
      return false;
   }

   public void setAreaZoomEnabled(boolean areaZoom) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setAreaZoomEnabled(" + areaZoom + ")");
      }
      if (isReady7()) {
         document.setZoomAreaFlag(areaZoom);
      }
   }

   public boolean isAreaZoomEnabled() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isAreaZoomEnabled()");
      }
      if (isReady7()) {
         return document.isZoomAreaMode();
      }
      return false;
   }

   public void setAreaZoom(boolean areaZoom) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setAreaZoom(" +
                 areaZoom + ")");
      }
      if (isReady7()) {
         document.setZoomAction(areaZoom);
      }
   }

   public final void toggleAreaZoom() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: toggleAreaZoom()");
      }
      if (isReady7()) {
         document.toggleZoom();
      }
   }

   public boolean isAreaZoom() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: isAreaZoom()");
      }
      if (isReady7()) {
         return document.isZoomAreaSet();
      }
      return false;
   }

   public String getStates() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: getStates()");
      }
      if (isReady7()) {
         return document.encodeStateForSave();
      }
      // An empty string means nothing was encoded because the panel is not ready. It is not an
      // empty saved state.
      return "";
   }

   public void setStates(String states) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setStates(" +
                 states + ")");
      }
      if (isReady7()) {
         // States are always opened when ready. The page source is refreshed only when
         // STATES_LOG_FLAG is set for this logName.
         document.openStates(states);
         if (DocumentSettings.getBooleanSetting(DocumentFlags.STATES_LOG_FLAG,
                 logName)) {
            document.refreshPageSource();
            if (jiLogManager.isTrace(31)) {
               jiLogManager.logText(logName, "" + instanceId +
                       ">JS: setStates(" + states + ") finished");
            }
         }
      }
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setStates(" +
                 states + ") finished");
      }
   }

   public void setStatusBar(boolean annot) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setStatusBar(" +
                 annot + ")");
      }
      if (isReady7()) {
         document.setAnnotationState(annot);
      }
   }

   public boolean isStatusBar() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: isStatusBar()");
      }
      if (isReady7()) {
         return document.isDirty();
      }
      return false;
   }

   public void setPrinter(String name) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setPrinter(" +
                 name + ")");
      }
      if (isReady7()) {
         document.restartWithKeys(DocumentFlags.PRINTER_NAME, name);
      }
   }

   public void setPrintDialog(boolean dialog) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setPrintDialog(" + dialog + ")");
      }
      if (isReady7()) {
         document.getAnnotation(DocumentFlags.PRINT_DIALOG, dialog);
      }
   }

   public boolean isPrintDialog() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: isPrintDialog()");
      }
      if (isReady7()) {
         return document.isPrintDialogShown();
      }
      // This getter alone returns true before the panel is ready.
      return true;
   }

   public void toggleMagnifier() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: toggleMagnifier()");
      }
      if (isReady7()) {
         // Inverts the state that isMagnifier reports, so both read the same flag.
         document.setFullScreen(!document.isOiEnabled());
      }
   }

   public void setMagnifier(boolean magnifier) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setMagnifier(" +
                 magnifier + ")");
      }
      if (isReady7()) {
         // setMagnifier and setMagnifierInternal differ only in passing true or false to both
         // calls. The annotation call comes before setLinkedView in each.
         document.getAnnotation(DocumentFlags.MAGNIFIER, true);
         document.setLinkedView(magnifier, true);
      }
   }

   public boolean isMagnifier() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: isMagnifier()");
      }
      if (isReady7()) {
         return document.isOiEnabled();
      }
      return false;
   }

   public void setMagnifierInternal(boolean magnifier) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setMagnifierInternal(" + magnifier + ")");
      }
      if (isReady7()) {
         document.getAnnotation(DocumentFlags.MAGNIFIER, false);
         document.setLinkedView(magnifier, false);
      }
   }

   public void setMagFactor(int factor) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setMagFactor(" +
                 factor + ")");
      }
      if (isReady7()) {
         document.setZoomIndex(factor);
      }
   }

   public int getMagFactor() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: getMagFactor()");
      }
      if (isReady7()) {
         return document.getViewIndex();
      }
      return 0;
   }

   public void setMagBounds(int x, int y, int width, int height) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setMagBounds(" +
                 x + ", " + y + ", " + width + ", " + height + ")");
      }
      if (isReady7()) {
         // The values go into the Rectangle unchecked, so zero or negative sizes reach the panel
         // as given.
         document.setVisibleRect(new Rectangle(x, y, width, height));
      }
   }

   public void setPDFPixelDepth(int pdfDepth) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setPDFPixelDepth(" + pdfDepth + ")");
      }
      if (isReady7()) {
         document.setPageIndex2(pdfDepth);
      }
   }

   public int getPDFPixelDepth() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: getPDFPixelDepth()");
      }
      if (isReady7()) {
         return document.getPageIndex();
      }
      // Before the panel is ready, the script sees the configured ViewerDefaults value, not 0.
      return ViewerDefaults.pdfPixelDepth;
   }

   public void setPDFResolution(int pdfResolution) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setPDFResolution(" + pdfResolution + ")");
      }
      if (isReady7()) {
         document.setRotation2(pdfResolution);
      }
   }

   public int getPDFResolution() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: getPDFResolution()");
      }
      if (isReady7()) {
         return document.getOiResolution();
      }
      return ViewerDefaults.pdfResolution;
   }

   public void setAutoLimitPDFResolution(boolean flag) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setAutoLimitPDFResolution(" + flag + ")");
      }
      if (isReady7()) {
         document.setInvert(flag);
      }
   }

   public final boolean isAutoLimitPDFResolution() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isAutoLimitPDFResolution()");
      }
      if (isReady7()) {
         return document.isInvert();
      }
      return ViewerDefaults.autoLimitPdfResolution;
   }

   public final void setAutoLimitPDFMemoryValue(int value) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setAutoLimitPDFMemoryValue(" + value + ")");
      }
      if (isReady7()) {
         document.setFlip(value);
      }
   }

   public final int getAutoLimitPDFMemoryValue() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: getAutoLimitPDFMemoryValue()");
      }
      if (isReady7()) {
         return document.getFlip();
      }
      return ViewerDefaults.autoLimitPdfMemoryValue;
   }

   public void setFileButtons(boolean flag) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setFileButtons(" + flag + ")");
      }
      // Both checks 4 and 9 must pass. With && the second check runs only after the first passes,
      // and neither runs before the panel is ready. A failed check leaves the buttons unchanged
      // without any signal.
      if (isReady7() &&
              permissions.checkSecurity("setFileButtons", 4) &&
              permissions.checkSecurity("setFileButtons", 9)) {
         document.setFileButtonsVisible(flag);
      }
   }

   public boolean isFileButtons() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isFileButtons()");
      }
      if (isReady7()) {
         return document.isAllToolsEnabled();
      }
      return false;
   }

   public void setPrintButtons(boolean flag) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setPrintButtons(" + flag + ")");
      }
      if (isReady7() &&
              permissions.checkSecurity("setPrintButtons", 4) &&
              permissions.checkSecurity("setPrintButtons", 9)) {
         document.setPrintFlag(flag);
      }
   }

   public boolean isPrintButtons() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isPrintButtons()");
      }
      if (isReady7()) {
         return document.isPrintActive();

      }
      return false;
   }

   public void setImageButtons(boolean flag) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setImageButtons(" + flag + ")");
      }
      // Image buttons are guarded by check 9 only. The file and print buttons also need check 4.
      if (isReady7() &&
              permissions.checkSecurity("setImageButtons", 9)) {
         document.setWaiting(flag);
      }
   }

   public boolean isImageButtons() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isImageButtons()");
      }
      if (isReady7()) {
         return document.isZoomActive();
      }
      return false;
   }

   public void setTopButtons(boolean flag) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setTopButtons(" + flag + ")");
      }
      if (isReady7()) {
         document.setTopButtonsVisible(flag);
      }
   }

   public boolean isTopButtons() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isTopButtons()");
      }
      if (isReady7()) {
         return document.allSecondaryFlagsSet();
      }
      return false;
   }

   public void setViewAndTopButtons(boolean flag) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setViewAndTopButtons(" + flag + ")");
      }
      if (isReady7()) {
         document.setViewAndTopButtonsVisible(flag);
      }
   }

   public boolean isViewAndTopButtons() {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isViewAndTopButtons()");
      }
      if (isReady7()) {
         return document.allTertiaryFlagsSet();
      }
      return false;
   }

   public void setEventHandler(String eventHandler) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setEventHandler(" + eventHandler + ")");
      }
      // This does not wait for isReady7(), so a handler can be set before the document loads. It
      // needs checks 7 and 9. Otherwise the old name stays.
      if (permissions.checkSecurity("setEventHandler", 7) &&
              permissions.checkSecurity("setEventHandler", 9)) {
         eventHandlerName = eventHandler;
      }
   }

   public void registerEventInterest(int eventID) {
      // traceId -1 marks a script call and logs under level 31 with the ">JS:" prefix. Internal
      // callers pass 1 and log under level 43. Any other value logs nothing.
      registerEventInterestInternal(eventID, -1, eventFilter);
   }

   private void registerEventInterestInternal(int eventID, int traceId,
           ItemList filter) {
      try {
         // With no list, the id is not stored. It is only traced.
         if (filter == null) {
            if (traceId == -1 && jiLogManager.isTrace(31))
               jiLogManager.logText(logName, "" + instanceId +
                       ">JS: registerEventInterest(" + eventID +
                       ") interested party list is null");
            if (traceId == 1 && jiLogManager.isTrace(43))
               jiLogManager.logText(logName, "" + instanceId +
                       "> registerEventInterest(" + eventID +
                       ") interested party list is null");
            return;
         } else {
            // The id is stored as a string, used as both key and value, so registering the same id
            // twice keeps one entry.
            if (!filter.contains("" + eventID)) {
               filter.put("" + eventID, "" + eventID);
            }
            if (traceId == -1) {
               if (jiLogManager.isTrace(31)) {
                  jiLogManager.logText(logName, "" + instanceId +
                          ">JS: registerEventInterest(" + eventID + ")");
               }
            } else if (traceId == 1) {
               if (jiLogManager.isTrace(43)) {
                  jiLogManager.logText(logName, "" + instanceId +
                          "> registerEventInterest(" + eventID + ")");
               }
            }
         }
      }
      catch (Exception e) {
      }
   }

   public void registerEventsInterest(String eventIDs) {
      registerEventsInterestInternal(eventIDs, -1, eventFilter);
   }

   private void registerEventsInterestInternal(String eventIDs, int traceId,
           ItemList filter) {
      if (traceId == -1) {
         if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, "" + instanceId +
                    ">JS: registerEventsInterest(" + eventIDs + ")");
         }
      } else if (traceId == 1) {
         if (jiLogManager.isTrace(43)) {
            jiLogManager.logText(logName, "" + instanceId +
                    "> registerEventsInterest(" + eventIDs + ")");
         }
      }
      try {
         // Ids are comma-separated and StringTokenizer skips empty tokens, so "1,,2" registers 1
         // and 2. An exception ends the loop: earlier ids stay registered and later ones are
         // dropped. A null string registers nothing.
         StringTokenizer toks = new StringTokenizer(eventIDs, ",");
         while (toks.hasMoreTokens()) {
            registerEventInterestInternal(parseIntParam(toks.nextToken()),
                    traceId, filter);
         }
      } catch (Exception e) {
      }
   }

   public void unregisterEventInterest(int eventID) {
      if (jiLogManager.isTrace(31)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: unregisterEventInterest(" + eventID + ")");
      }
      try {
         if (eventFilter != null) {
            Object removeVal = eventFilter.find("" + eventID);
            if (removeVal == null) {
               eventFilter.remove("" + eventID);
            }
         }
      } catch (Exception e) {
      }
   }

   public void clearEventInterest() {
      // Passes -1 like the other script entry points, so any trace goes under level 31.
      clearEventInterest2(-1, eventFilter);
   }
}

package viewer.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.StringTokenizer;
import ji.adjustment.AdjustmentDefaults;
import app.document.DocumentEvent2;
import app.document.DocumentPanel;
import app.document.DocumentFlags;
import ji.ext.jiQuickStart;
import app.graphic.AnchorState;
import app.io.IoSource;
import app.util.Platform;
import app.util.AppUtil;
import app.util.DocumentSettings;
import app.util.ReflectiveTarget;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

/**
 * Applet that hosts a DocumentPanel and takes script calls for it. The script-facing setters log
 * their calls at trace level 31 and do nothing when the script side or the document is not ready.
 */
public class jiApplet extends jiAppletContainer implements SelectionListener, ScriptStateListener, jiTraceParameterProvider
{
   private final int noValue = -1;
   private DocumentPanel document = null;
   private String baseName = null;
   private String documentName = null;
   private String fileName = null;
   private String[] layerNames = null;
   private String[] extraParams = null;
   private String[] documentNames = null;
   private String[] optionNames = null;
   private String[] fillColorKeys = null;
   private String[] fillColorStrings = null;
   private String[] lineColorKeys = null;
   private String[] colorDescriptors = null;
   private String[] lineColorStrings = null;
   private String[] textColorStrings = null;
   private String booleanSetting = null;
   private String contentType = null;
   private String dataSource = null;
   private String archiveId = null;
   private String quickStartSpec = null;
   private boolean eventsDisabled = false;
   private String[] argList=null;
   private String initialPage = null;
   private String redirectUrl = null;
   private String servletUrl = null;
   private String postUrl = null;
   private String cookieHeader = null;
   StatusCanvas messagePanel = null;
   AnchorState busyIndicator = null;
   private boolean instanceId = false;
   private String primaryIntAttr = null;
   private String secondaryIntAttr = null;
   private String tertiaryIntAttr = null;
   private String quaternaryIntAttr = null;
   private String primaryDoubleAttr = null;
   private String primaryIntAttrValue = null;
   private String secondaryIntAttrValue = null;
   private String primaryDoubleAttrValue = null;
   private String tertiaryIntAttrValue = null;
   private String quaternaryIntAttrValue = null;
   private String primaryPointX = null;
   private String primaryPointY = null;
   private String pointX = null;
   private String pointY = null;
   private String secondaryDoubleAttr = null;
   private String secondaryDoubleAttrValue = null;
   private String fifthIntAttr = null;
   private String sixthIntAttrValue = null;
   private String booleanAttr = null;
   private String booleanAttrValue = null;
   private String[] primaryIntAttrs;
   private String[] secondaryIntAttrs;
   private String[] primaryIntAttrValues;
   private String[] secondaryIntAttrValues;
   private String[] primaryDoubleAttrs;
   private String[] primaryDoubleAttrValues;
   private String[] primaryPointXs;
   private String[] primaryPointYs;
   private String[] listTitles;
   private String[] listUrls;
   private String[] listLabels;
   private String[] listNotes;
   private String[] booleanAttrs;
   private String[] booleanAttrValues;
   private String[] fifthIntAttrs;
   private String[] listPaths;
   private String[] listValues;
   private String[] tertiaryIntAttrValues;
   private String[] quaternaryIntAttrs;
   private String[] quaternaryIntAttrValues;
   private jiQuickStart quickStart = null;

   String logName = null;

    /**
     * Every panel built here gets false for the argument between secondValue and lastOption;
     * callers cannot change it.
     */
    private static DocumentPanel createDocumentPanel(boolean option, Applet applet, jiApplet owner, IoSource source,
            String name, DocumentPanel parent, String firstValue, String secondValue, boolean lastOption)
    {
        return new DocumentPanel(option, applet, owner, source, name, parent, firstValue, secondValue, false, lastOption);
    }

    public void setAppletMessage(String message, int style)
    {
        // The indicator is created on first use and reused afterwards, so its style and size carry
        // over from one message to the next.
        if (busyIndicator == null)
            busyIndicator = new AnchorState(true, getBackground(), logName, true, false, true);
        if (!AppUtil.isBlank(message))
        {
            // A negative style resets the style to 0 and clears it, rather than keeping the style
            // of the previous message.
            if (style > -1)
                busyIndicator.setStyle(style);
            else
            {
                busyIndicator.setStyle(0);
                busyIndicator.clearStyle();
            }
            busyIndicator.setMessage(message, getGraphics());
            // Adding only when the indicator is not already a child keeps repeated messages from
            // re-parenting it.
            if (busyIndicator.getParent() != this)
                add(busyIndicator);
            Dimension gap = getSize();
            Dimension current = busyIndicator.getSize();
            int width = busyIndicator.getMessageWidth();
            int height = busyIndicator.getMessageHeight();
            // The indicator only ever grows. A message smaller than the current size keeps the
            // current size, so text from a longer message is still covered.
            if (current != null)
            {
                if (current.width > 0)
                    width = Math.max(current.width, width);
                if (current.height > 0)
                    height = Math.max(current.height, height);
            }
            // center the message inside the applet area
            Rectangle area = new Rectangle(0, 0, gap.width, gap.height);
            // The indicator is centered with no clamp at 0. For example, 120x20 in a 400x300
            // applet gives left 140 and top 140, but width 500 in a 400-wide applet gives left
            // -50.
            int left = area.x + (area.width - width) / 2;
            int top = area.y + (area.height - height) / 2;
            busyIndicator.setBounds(left, top, width, height);
            busyIndicator.repaint();
        }
        else
            remove(busyIndicator);
    }

    /**
     * Sets the Swing look and feel by name. "system" means the platform look and feel, "default"
     * means the cross-platform one, and any other name is matched case-insensitively against the
     * installed look and feels. Does nothing when Swing is not available.
     */
    private void applyLookAndFeel(String lookAndFeel)
    {
        if (Platform.isSwingAvailable())
        {
            try
            {
                // javax.swing.UIManager is reached by reflection
                Class managerClass = Class.forName("javax.swing.UIManager");
                ReflectiveTarget manager = new ReflectiveTarget(logName);
                manager.setTargetClass(managerClass);
                if (jiLogManager.isTrace(11))
                {
                    Object current = manager.call("getLookAndFeel");
                    jiLogManager.logText(logName, "Initial Look And Feel:" + current.toString());
                }
                String requested = lookAndFeel.toLowerCase();
                String className = null;
                if (requested.equals("system"))
                    className = (String) manager.call("getSystemLookAndFeelClassName");
                else if (!requested.equals("default"))
                {
                    Object[] installed = (Object[]) manager.call("getInstalledLookAndFeels");
                    // The first installed look and feel whose name matches wins. If none matches,
                    // className stays null and the look and feel is left unchanged.
                    for (int i = 0; i < installed.length; i++)
                    {
                        ReflectiveTarget info = new ReflectiveTarget(installed[i], logName);
                        if (((String) info.call("getName")).toLowerCase().equals(requested))
                        {
                            className = (String) info.call("getClassName");
                            break;
                        }
                    }
                }
                else
                    className = (String) manager.call("getCrossPlatformLookAndFeelClassName");
                if (className != null)
                {
                    manager.invoke(manager.findMethod("setLookAndFeel", new String[]{"java.lang.String"}), className);
                    if (jiLogManager.isTrace(11))
                        jiLogManager.logText(logName, "Look and Feel set to: " + className);
                }
                else if (jiLogManager.isTrace(11))
                    jiLogManager.logText(logName, "Could not find requested Look and Feel so left as default.");
            }
            catch (Exception e)
            {
                String message = e.getMessage();
                if (message == null)
                    message = e.toString();
                jiLogManager.logText(logName, "Could not set the system Look and Feel: " + message);
                jiLogManager.handleException(logName, e);
            }
        }
    }

    /**
     * Turns the color strings into Colors and hands them to the document. Each key array pairs by
     * index with its color array, and a null string array is passed on as a null color array.
     * Needs document to be set.
     */
    private void applyColors()
    {
        Color[] fillColors = null;
        Color[] lineColors = null;
        Color[] textColors = null;
        if (fillColorStrings != null)
        {
            fillColors = new Color[fillColorStrings.length];
            for (int i = 0; i < fillColorStrings.length; i++)
                fillColors[i] = AppUtil.parseColor(fillColorStrings[i]);
        }
        if (lineColorStrings != null)
        {
            lineColors = new Color[lineColorStrings.length];
            for (int i = 0; i < lineColorStrings.length; i++)
                lineColors[i] = AppUtil.parseColor(lineColorStrings[i]);
        }
        if (textColorStrings != null)
        {
            textColors = new Color[textColorStrings.length];
            for (int i = 0; i < textColorStrings.length; i++)
                textColors[i] = AppUtil.parseColor(textColorStrings[i]);
        }
        document.setColors(fillColorKeys, fillColors, lineColorKeys, lineColors);
        // The extra colors are sent only when there is something to send.
        if (colorDescriptors != null || textColors != null)
            document.setExtraColors(colorDescriptors, textColors);
    }

    /**
     * Applies the server and start-up settings to the panel. Only one server endpoint is used,
     * chosen in this order: post URL, then redirect URL, then servlet URL, each resolved against
     * base.
     */
    private final void configureServer(URL base, DocumentPanel panel)
    {
        // The cookie header is set before any server URL, so it is already in place when an
        // endpoint is configured.
        if (cookieHeader != null)
            panel.setCookieHeader(cookieHeader);
        if (postUrl != null)
            panel.setServerUrl(AppUtil.resolveUrl(base, postUrl, logName).toString(), "post");
        else if (redirectUrl != null)
            panel.setRedirectUrl(AppUtil.resolveUrl(base, redirectUrl, logName).toString());
        else if (servletUrl != null)
            panel.setServerUrl(AppUtil.resolveUrl(base, servletUrl, logName).toString(), "servlet");
        if (!AppUtil.isBlank(panel.getProperty(DocumentFlags.startupValue)))
            panel.applyValue(panel.getProperty(DocumentFlags.startupValue), true);
        if (initialPage != null && panel != null)
            panel.openDocument(panel.getProperty(DocumentFlags.initialPage), false, false);
        if (booleanSetting != null)
        {
            // A true setting also clears dependentFlag globally before the panel receives the
            // value. A false setting leaves that flag as it is.
            if (toBoolean(booleanSetting))
                DocumentSettings.setFlag(DocumentFlags.dependentFlag, false, logName);
            panel.setBooleanSetting(toBoolean(booleanSetting));
        }
        // Unless refreshFlag is set, the document is marked for update so the settings above take
        // effect.
        if (!DocumentSettings.isFlagSet(DocumentFlags.refreshFlag, logName))
            document.setNeedsUpdate(true);
    }

    /**
     * Script entry point. It stores the value on the document and marks it for update. When the
     * script side or the document is not ready, the call is dropped and only logged at trace level
     * 31.
     */
    public void setAnnotationHideButtons(String buttons)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationHideButtons(" + buttons + ")");
        if (isScriptReady())
        {
            if (document != null)
            {
                document.setProperty(DocumentFlags.annotationHideButtons, buttons);
                document.setNeedsUpdate(true);
            }
            else if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, instanceId + ">JS: setAnnotationHideButtons(" + buttons + ") failed - viewer not ready");
        }
        else if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationHideButtons(" + buttons + ") failed - JS not ready");
    }

    public void setAnnotationHideContextButtons(String buttons)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationHideContextButtons(" + buttons + ")");
        if (isScriptReady())
        {
            DocumentFlags.annotationHideContextButtons.setValue(buttons, document.getViewerContext());
            if (document != null)
                document.setNeedsUpdate(true);
        }
    }

    public void setAnnotationHideContextButtonsIds(String ids)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationHideContextButtonsIds(" + ids + ")");
        if (isScriptReady())
        {
            DocumentFlags.annotationHideContextButtonsIds.setValue(ids, document.getViewerContext());
            if (document != null)
                document.setNeedsUpdate(true);
        }
    }

    public void setDocumentCookies(String cookies)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setDocumentCookies(" + cookies + ")");
        if (isScriptReady())
        {
            if (document != null)
                document.setProperty(DocumentFlags.documentCookies, new String(cookies));
            else if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, instanceId + ">JS: setDocumentCookies(" + cookies + ") failed - image not ready");
        }
        else if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setDocumentCookies(" + cookies + ") failed - JS not ready");
    }

    /**
     * Builds the per-item value attributes. For each attribute a single value wins over its list.
     * count is the longest of all the arrays, and shorter arrays are passed as they are, not
     * padded. For example, three primaryIntAttrValues and one primaryDoubleAttrValue give count 3
     * and a doubles array of length 1.
     */
    private void applyValueAttributes(DocumentPanel panel)
    {
        int[] firstInts;
        if (primaryIntAttrValue != null)
            firstInts = new int[]{toInt(primaryIntAttrValue)};
        else if (primaryIntAttrValues != null)
        {
            firstInts = new int[primaryIntAttrValues.length];
            for (int i = 0; i < primaryIntAttrValues.length; i++)
                firstInts[i] = toInt(primaryIntAttrValues[i]);
        }
        else
            firstInts = new int[0];
        int count = firstInts.length;

        int[] secondInts;
        if (secondaryIntAttrValue != null)
            secondInts = new int[]{toInt(secondaryIntAttrValue)};
        else if (secondaryIntAttrValues != null)
        {
            secondInts = new int[secondaryIntAttrValues.length];
            for (int i = 0; i < secondaryIntAttrValues.length; i++)
                secondInts[i] = toInt(secondaryIntAttrValues[i]);
        }
        else
            secondInts = new int[0];
        count = Math.max(count, secondInts.length);

        double[] doubles;
        if (primaryDoubleAttrValue != null)
            doubles = new double[]{toDouble(primaryDoubleAttrValue)};
        else if (primaryDoubleAttrValues != null)
        {
            doubles = new double[primaryDoubleAttrValues.length];
            for (int i = 0; i < primaryDoubleAttrValues.length; i++)
                doubles[i] = toDouble(primaryDoubleAttrValues[i]);
        }
        else
            doubles = new double[0];
        count = Math.max(count, doubles.length);

        Point[] points;
        if (pointX == null && pointY == null)
        {
            // X coordinates come from listTitles and Y coordinates from listUrls. The point count
            // is the longer of the two lists, and a coordinate with no entry stays 0. For example,
            // 2 titles and 3 urls give 3 points, and the third has x 0.
            if (listTitles == null && listUrls == null)
                points = new Point[0];
            else
            {
                int xCount = listTitles != null ? listTitles.length : 0;
                int yCount = listUrls != null ? listUrls.length : 0;
                int pointCount = xCount > yCount ? xCount : yCount;
                points = new Point[pointCount];
                for (int i = 0; i < pointCount; i++)
                {
                    points[i] = new Point();
                    if (listTitles != null && listTitles.length > i)
                        points[i].x = toInt(listTitles[i]);
                    if (listUrls != null && listUrls.length > i)
                        points[i].y = toInt(listUrls[i]);
                }
            }
        }
        else
        {
            // A single pointX or pointY produces exactly one point. The coordinate that is not
            // given keeps the value it has in AdjustmentDefaults.defaultPoint.
            points = new Point[]{AdjustmentDefaults.defaultPoint};
            if (pointX != null)
                points[0].x = toInt(pointX);
            if (pointY != null)
                points[0].y = toInt(pointY);
        }
        count = Math.max(count, points.length);

        double[] secondDoubles;
        if (secondaryDoubleAttrValue != null)
            secondDoubles = new double[]{toDouble(secondaryDoubleAttrValue)};
        else if (listNotes != null)
        {
            secondDoubles = new double[listNotes.length];
            for (int i = 0; i < listNotes.length; i++)
                secondDoubles[i] = toDouble(listNotes[i]);
        }
        else
            secondDoubles = new double[0];
        count = Math.max(count, secondDoubles.length);

        int[] thirdInts;
        if (tertiaryIntAttrValue != null)
            thirdInts = new int[]{toInt(tertiaryIntAttrValue)};
        else if (tertiaryIntAttrValues != null)
        {
            thirdInts = new int[tertiaryIntAttrValues.length];
            for (int i = 0; i < tertiaryIntAttrValues.length; i++)
                thirdInts[i] = toInt(tertiaryIntAttrValues[i]);
        }
        else
            thirdInts = new int[0];
        count = Math.max(count, thirdInts.length);

        int[] fourthInts;
        if (quaternaryIntAttrValue != null)
            fourthInts = new int[]{toInt(quaternaryIntAttrValue)};
        else if (quaternaryIntAttrValues != null)
        {
            fourthInts = new int[quaternaryIntAttrValues.length];
            for (int i = 0; i < quaternaryIntAttrValues.length; i++)
                fourthInts[i] = toInt(quaternaryIntAttrValues[i]);
        }
        else
            fourthInts = new int[0];
        count = Math.max(count, fourthInts.length);

        int[] extraInts;
        if (sixthIntAttrValue != null)
            extraInts = new int[]{toInt(sixthIntAttrValue)};
        else if (listPaths != null)
        {
            extraInts = new int[listPaths.length];
            for (int i = 0; i < listPaths.length; i++)
                extraInts[i] = toInt(listPaths[i]);
        }
        else
            extraInts = new int[0];
        count = Math.max(count, extraInts.length);

        boolean[] flags;
        if (booleanAttrValue != null)
            flags = new boolean[]{toBoolean(booleanAttrValue)};
        else if (booleanAttrValues != null)
        {
            flags = new boolean[booleanAttrValues.length];
            for (int i = 0; i < booleanAttrValues.length; i++)
                flags[i] = toBoolean(booleanAttrValues[i]);
        }
        else
            flags = new boolean[0];
        // fourthInts comes before thirdInts in this call. Keep this order in step with the
        // parameter order of setValueAttributes.
        panel.setValueAttributes(Math.max(count, flags.length), firstInts, secondInts, doubles, points, secondDoubles,
                fourthInts, thirdInts, extraInts, flags);
    }

    /**
     * Same scheme as applyValueAttributes, but for the attribute names. Singles win over lists,
     * count is the longest array, and points are built from primaryPointXs and primaryPointYs.
     */
    private void applyAttributes(DocumentPanel panel)
    {
        int[] firstInts;
        if (primaryIntAttr != null)
            firstInts = new int[]{toInt(primaryIntAttr)};
        else if (primaryIntAttrs != null)
        {
            firstInts = new int[primaryIntAttrs.length];
            for (int i = 0; i < primaryIntAttrs.length; i++)
                firstInts[i] = toInt(primaryIntAttrs[i]);
        }
        else
            firstInts = new int[0];
        int count = firstInts.length;

        int[] secondInts;
        if (secondaryIntAttr != null)
            secondInts = new int[]{toInt(secondaryIntAttr)};
        else if (secondaryIntAttrs != null)
        {
            secondInts = new int[secondaryIntAttrs.length];
            for (int i = 0; i < secondaryIntAttrs.length; i++)
                secondInts[i] = toInt(secondaryIntAttrs[i]);
        }
        else
            secondInts = new int[0];
        count = Math.max(count, secondInts.length);

        double[] doubles;
        if (primaryDoubleAttr != null)
            doubles = new double[]{toDouble(primaryDoubleAttr)};
        else if (primaryDoubleAttrs != null)
        {
            doubles = new double[primaryDoubleAttrs.length];
            for (int i = 0; i < primaryDoubleAttrs.length; i++)
                doubles[i] = toDouble(primaryDoubleAttrs[i]);
        }
        else
            doubles = new double[0];
        count = Math.max(count, doubles.length);

        Point[] points;
        if (primaryPointX == null && primaryPointY == null)
        {
            if (primaryPointXs == null && primaryPointYs == null)
                points = new Point[0];
            else
            {
                int xCount = primaryPointXs != null ? primaryPointXs.length : 0;
                int yCount = primaryPointYs != null ? primaryPointYs.length : 0;
                int pointCount = xCount > yCount ? xCount : yCount;
                points = new Point[pointCount];
                for (int i = 0; i < pointCount; i++)
                {
                    points[i] = new Point();
                    if (primaryPointXs != null && primaryPointXs.length > i)
                        points[i].x = toInt(primaryPointXs[i]);
                    if (primaryPointYs != null && primaryPointYs.length > i)
                        points[i].y = toInt(primaryPointYs[i]);
                }
            }
        }
        else
        {
            points = new Point[]{AdjustmentDefaults.defaultPoint};
            if (primaryPointX != null)
                points[0].x = toInt(primaryPointX);
            if (primaryPointY != null)
                points[0].y = toInt(primaryPointY);
        }
        count = Math.max(count, points.length);

        double[] secondDoubles;
        if (secondaryDoubleAttr != null)
            secondDoubles = new double[]{toDouble(secondaryDoubleAttr)};
        else if (listLabels != null)
        {
            secondDoubles = new double[listLabels.length];
            for (int i = 0; i < listLabels.length; i++)
                secondDoubles[i] = toDouble(listLabels[i]);
        }
        else
            secondDoubles = new double[0];
        count = Math.max(count, secondDoubles.length);

        int[] thirdInts;
        if (tertiaryIntAttr != null)
            thirdInts = new int[]{toInt(tertiaryIntAttr)};
        else if (listValues != null)
        {
            thirdInts = new int[listValues.length];
            for (int i = 0; i < listValues.length; i++)
                thirdInts[i] = toInt(listValues[i]);
        }
        else
            thirdInts = new int[0];
        count = Math.max(count, thirdInts.length);

        int[] fourthInts;
        if (quaternaryIntAttr != null)
            fourthInts = new int[]{toInt(quaternaryIntAttr)};
        else if (quaternaryIntAttrs != null)
        {
            fourthInts = new int[quaternaryIntAttrs.length];
            for (int i = 0; i < quaternaryIntAttrs.length; i++)
                fourthInts[i] = toInt(quaternaryIntAttrs[i]);
        }
        else
            fourthInts = new int[0];
        count = Math.max(count, fourthInts.length);

        int[] extraInts;
        if (fifthIntAttr != null)
            extraInts = new int[]{toInt(fifthIntAttr)};
        else if (fifthIntAttrs != null)
        {
            extraInts = new int[fifthIntAttrs.length];
            for (int i = 0; i < fifthIntAttrs.length; i++)
                extraInts[i] = toInt(fifthIntAttrs[i]);
        }
        else
            extraInts = new int[0];
        count = Math.max(count, extraInts.length);

        boolean[] flags;
        if (booleanAttr != null)
            flags = new boolean[]{toBoolean(booleanAttr)};
        else if (booleanAttrs != null)
        {
            flags = new boolean[booleanAttrs.length];
            for (int i = 0; i < booleanAttrs.length; i++)
                flags[i] = toBoolean(booleanAttrs[i]);
        }
        else
            flags = new boolean[0];
        // fourthInts comes before thirdInts here too, matching setAttributes.
        panel.setAttributes(Math.max(count, flags.length), firstInts, secondInts, doubles, points, secondDoubles,
                fourthInts, thirdInts, extraInts, flags);
    }

   /**
    * Replaces the document with a centered panel that shows a multi-line report. Any exception is
    * printed and the panel may not appear, for example when getGraphics returns null because the
    * applet is not displayed yet.
    */
   private final void showStatusMessage(String report, String title)
   {
       try
       {
           if(document != null)
               remove(document);
           // A null layout lets the setBounds call in centerMessagePanel fix the panel's position.
           setLayout(null);

           messagePanel = new StatusCanvas(title);

           Graphics g = getGraphics();
           //use the message string to determine width
           int width = 0, height = 0;
           int padding = 10;
           // Width starts at twice the padding, is raised to the widest line, and then gets the
           // padding again. Height is the line height times the line count plus 3. For example,
           // lines 150 and 90 pixels wide with a font height of 15 give a size of 170x75.
           width += 2*padding;
           StringTokenizer st = new StringTokenizer(report, "\n");
           int count = st.countTokens();
           int blankLine = g.getFontMetrics().getHeight();
           height = blankLine;
           for(int i=0; i<count; i++)
           {
               String line = st.nextToken();
               width = Math.max(width,g.getFontMetrics().stringWidth(line));
               height += blankLine;
           }
           height += 2*blankLine;
           width += 2*padding;

           messagePanel.getSize();

           //set size
           messagePanel.setText("", false);
           messagePanel.setWidth(width);
           messagePanel.setHeight(height);

           centerMessagePanel();
           add(messagePanel);
           validate();

           // The report text is set only after validate, once the panel is placed.
           messagePanel.setSecondaryText(report, true);
       }
       catch(Exception e) {
           e.printStackTrace();
       }
   }

    /**
     * Starts quick start only when the DLL is linked and the browser is supported. Otherwise it
     * only logs at trace level 1, and any exception is printed.
     */
    private final void startQuickStart()
    {
        try {
            initQuickstart();

            if (quickStart!=null)
            {
                if (quickStart.isDllLinked())
                {
                    if (quickStart.isBrowserSupported())
                    {
                        quickStart.start(false,eventsDisabled);
                    }
                    else if (jiLogManager.isTrace(1))
                        jiLogManager.logText(logName, "QuickStart Applet: not starting quick start, because this browser is not supported");
                }
                else if (jiLogManager.isTrace(1))
                    jiLogManager.logText(logName,"QuickStart Applet: not starting quick start, because this classloader is not linked to the DLL");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * Centers the message panel and clamps it at 0, so a panel larger than the applet keeps its
    * top-left corner visible. For example, 170x75 in a 400x300 applet goes to 115,112. Failures
    * are ignored.
    */
   private final void centerMessagePanel()
   {
       try
       {
           Dimension gap = getSize();
           Dimension msgDim = messagePanel.getSize();
           int top = Math.max((gap.height-msgDim.height)/2,0);
           messagePanel.setBounds(Math.max(((gap.width-msgDim.width)/2),0),top,msgDim.width,msgDim.height);
       }
       catch(Exception e)
       {}
   }

    public interface DocumentCallback {
        public void onDocument(DocumentEvent2 event);
    }	

   /**
    * Returns null when no quick-start spec is set or when it cannot be resolved against the code
    * base.
    */
   public String getQuickstartURL()    {
       try {
            if (quickStartSpec==null)
                return null;
            Object result = AppUtil.resolveUrl(getCodeBase(),quickStartSpec, logName);
            // A String result from resolveUrl is treated as a failed resolution: it is logged and
            // null is returned.
            if (result instanceof String) {
                jiLogManager.logText(logName,"QuickStart URL is not valid: "+result);
                return null;
            }
            return result.toString();
        }
        catch (Exception e) {e.printStackTrace();return null;}
    }

    /**
     * Runnable that moves focus for this applet. It does nothing once isDone is true. When
     * shouldFocus is true it focuses the target, or calls fallbackFocus when there is none.
     * Otherwise it calls retryFocus.
     */
    final class FocusTask implements Runnable {
        private final jiApplet applet;
        
        FocusTask() {
            applet=jiApplet.this;
        }

        public void run() {
            if (!jiApplet.isDone( applet)) {
                if (jiApplet.shouldFocus( applet)) {
                    if (jiApplet.getFocusTarget( applet) != null) {
                        jiApplet.getFocusTarget( applet).requestFocus();
                    } else {
                        jiApplet.fallbackFocus( applet);
                    }
                } else {
                    jiApplet.retryFocus(applet);
                }
            }
        }
    }
    
  private class ParamHolder
  {
      String value = null;
      private final jiApplet owner;
      
      private ParamHolder()
      {
          owner = jiApplet.this;
      }
  }
}

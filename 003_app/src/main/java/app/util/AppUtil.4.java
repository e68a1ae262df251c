package app.util;

import java.applet.Applet;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import app.awt.DimensionRef;
import app.awt.ItemList;
import app.awt.Resolution;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import html.filter.ConfigurableFilter;
import html.filter.DecoderFilter;
import html.filter.FilterOption;
import html.filter.FilterState;
import html.filter.ImageFilter;
import app.image.PageImage;
import ji.res.AppResources;
import ji.res.MessageResources;
import ji.res.ResourceUtil;
import ji.v1event.ActivationListener;
import valritor.logging.jiLogManager;
import valritor.util.VmInfo;

/**
 * Utility class for common operations like string formatting and resoure loading.
 */
 
public final class AppUtil  extends BaseUtil
{
    public static boolean headless = false;
    public static boolean appletFlag = false;
    public static String documentId = "";
    public static String agentName = "";
    
    public static int cacheCount = 0;
    public static long elapsedMillis = 0;
    public static int counter = 0;
    public static int annotationsOffCount = 0;
    public static int totalCount = 0;
    public static int extraCount = 0;
    public static long timestamp = 0;
    public static byte[] cachedBytes = null;
    /**
     * Once true, loadVersionInfo answers from versionInfoFound and does not load again.
     */
    public static boolean encodingUnavailable = false;
    public static boolean optionFlag = false;
    
    public static int buildIncrement = 0;
    public static int majorVersion = 0;
    private static boolean versionInfoFound = false;
    
    private static ItemList currentDialog = null;

    private static String lastError = null;
    
    public static Settings stats = new Settings();
    
    /**
     * Return some document information as a String.
     */
     
    public final static String buildReport(DocumentPanel q, PageImage v,
                                           ActivationListener lst, String cu, String localeID, 
                                           boolean paramid, int currpage, int num, ImageFilter filter)
    {
		String info = "";
        
		// A null image gives an empty report with no header.
		if (v == null) return info;
        
        try
        {
			info = AppResources.getTitle(localeID) + "  = " + capitalize(MessageResources.getString(100, localeID)) + " " +
				ResourceUtil.getDescription(localeID, isTrace()) + "\n";
			
			String name = v.versionText;
			
			if (!isNullOrEmpty(name))
				info += MessageResources.getString(1304, localeID) + " = " +
					capitalize(MessageResources.getString(100, localeID)) + " " + name + "\n";
			
			if (!isNullOrEmpty(v.extraInfo))
				info += MessageResources.getString(1363, localeID) +
					" = " + v.extraInfo + "\n";
			
			info += "\n";
			
			if (!isNullOrEmpty(cu))
				info += capitalize(MessageResources.getString(270, localeID)) + " = " + cu + "\n";
			
			if (isReady())
			{
				String codeBaseStr = "";
				
				try
				{
					// Any failure here leaves the code base empty, but its line is still written.
					Applet vb = getApplet(localeID);
					URL url = vb.getCodeBase();
					
					if (url != null) codeBaseStr = url.toExternalForm();
				}
				catch (Exception noApplet)
				{
					// Ignore.
				}
				
				info += MessageResources.getString(79, localeID) + "=" + codeBaseStr + "\n";
			}
			
			if (paramid)
			{
				Hashtable params = v.parameters;
				
				if (params != null)
				{
					Enumeration e = params.keys();
					
					while (e.hasMoreElements()) 
					{
						String key = e.nextElement().toString();
						// Values pass through escapeEquals, so an "=" inside a value cannot add a
						// second "=" to its "key = value" line.
						String val = params.get(key).toString();
						
						info += key + " = " + escapeEquals(val) + "\n";
					}
					
					info += "\n\n";
				}
			}
			
			if (v.documentUrl != null)
				info += MessageResources.getString(669, localeID) + " = " +
					escapeEquals(normalizeSlashes(v.documentUrl)) + "\n";
			else if (v.documentPath != null)
				info += MessageResources.getString(669, localeID) + " = " +
					escapeEquals(normalizeSlashes(v.documentPath)) + "\n";
			
			if (v.fileSize > 0)
				info += MessageResources.getString(1201, localeID) + " = " + formatSize(v.fileSize, localeID) + "\n";
			
			info += MessageResources.getString(670, localeID) + " = " + getMessage(v.formatCode, localeID) + "\n";
			
			Object encrypt = null;
			String js = v.formatName;
			
			// Each non-null override replaces the matching base format field.
			if (v.formatNameOverride != null) js = v.formatNameOverride;
			
			info += MessageResources.getString(671, localeID) + " = " + js + "\n";
			
			js = v.formatDetail;
			
			if (v.formatDetailOverride != null) js = v.formatDetailOverride;
			
			info += MessageResources.getString(672, localeID) + " = " + js + "\n";
			
			js = v.formatExtra;
			
			if (v.formatExtraOverride != null) js = v.formatExtraOverride;
			
			info += " " + " = " + js + "\n";
			
			// The current page line appears only for documents with more than one page.
			if (num > 1)
				info += MessageResources.getString(302, localeID) + " = " + currpage + "\n";
			
			js = " ";
			
			if (filter instanceof DecoderFilter)
			{
				DecoderFilter filter2 = (DecoderFilter) filter;
				
				js += describeFilterChoice(q, currpage, q.getPageLabel(1, null));
			}
			
			// A positive num wins; otherwise the page count comes from the image.
			if (num > 0)
				info += MessageResources.getString(778, localeID) + " = " + num + js + "\n";
			else
				info += MessageResources.getString(778, localeID) + " = " + v.getPageCount() + js + "\n";
			
			if (filter instanceof FilterOption)
			{
				String s2 = null;
				FilterOption filter2 = (FilterOption) filter;
				
				if (filter2.isPreferredMode())
					s2 = MessageResources.getString(1810, localeID);
				else                  if (filter2.isAlternateMode())
					s2 = MessageResources.getString(1811, localeID);
				else
					s2 = MessageResources.getString(1812, localeID);
				
				info += MessageResources.getString(1809, localeID) + " = " + s2 + "\n";
			}
			
			int actualPage = v.pageIndex;
			
			// -1 means no display index; a display index that differs from pageIndex is the one
			// reported.
			if (v.displayPageIndex != -1 && v.displayPageIndex != v.pageIndex)
				actualPage = v.displayPageIndex;
			
			info += "\n" + MessageResources.getString(677, localeID) + " = " + actualPage + "\n";
			
			Resolution res = v.getResolution();
			DimensionRef dim = v.getPixelSize();
			Resolution unit = v.getPhysicalSize();
			
			String dpiStrX = MessageResources.getString(673, localeID) + " = " + 
				dim.width + " " + MessageResources.getString(675, localeID);
			String dpiStrY = MessageResources.getString(674, localeID) + " = " + 
				dim.height + " " + MessageResources.getString(675, localeID);
			
			// Physical size is added only when the feature is allowed and the resolution flag is
			// set, and for each axis only when its resolution is above zero.
			if (FeatureCheck.isAllowed(DocumentFlags.SHOW_PHYSICAL_SIZE, localeID) &&
				DocumentFlags.isSet(localeID, DocumentFlags.SHOW_RESOLUTION))
			{
				if (res.getHorizontal() > 0.0)
				{
					// Inches as they are, otherwise converted to centimetres.
					if (FeatureCheck.isAllowed(DocumentFlags.USE_INCHES, localeID))
						dpiStrX += " (" + truncateAtDecimal("" + unit.getHorizontal(), 2) + " " +
							MessageResources.getString(1186, localeID).toLowerCase() + ")";
					else
						dpiStrX += " (" + truncateAtDecimal("" + (unit.getHorizontal() * 2.54), 2) + " " +
							MessageResources.getString(1188, localeID).toLowerCase() + ")";
				}
				
				if (res.getVertical() > 0.0)
				{
					if (FeatureCheck.isAllowed(DocumentFlags.USE_INCHES, localeID))
						dpiStrY += " (" + truncateAtDecimal("" + unit.getVertical(), 2) + " " +
							MessageResources.getString(1186, localeID).toLowerCase() + ")";
					else
						dpiStrY += " (" + truncateAtDecimal("" + (unit.getVertical() * 2.54), 2) + " " +
							MessageResources.getString(1188, localeID).toLowerCase() + ")";
				}
			}
			
			info += dpiStrX + "\n";
			info += dpiStrY + "\n";
			
			if (DocumentFlags.isSet(localeID, DocumentFlags.SHOW_RESOLUTION))
			{
				// The zoom-specific messages appear only when the zoom differs from the default;
				// otherwise plain dpi lines are written.
				if (v.hasZoom() && v.getZoom() != v.getDefaultZoom())
				{
					info += MessageResources.format(1308, localeID,
						new Object[]{ truncateToScale("" + v.getZoom(), localeID), 
					 	   truncateAtDecimal("" + res.getHorizontal(), 2) }) + "\n";
					info += MessageResources.format(1309, localeID,
						new Object[]{ truncateToScale("" + v.getZoom(), localeID),
					 	   truncateAtDecimal("" + res.getVertical(), 2) }) + "\n";
				}
				else
				{
					info += "X " + MessageResources.getString(676, localeID) + " = " + 
						truncateAtDecimal("" + res.getHorizontal(), 2) + " dpi\n";
					info += "Y " + MessageResources.getString(676, localeID) + " = " + 
						truncateAtDecimal("" + res.getVertical(), 2) + " dpi\n";
				}
			}
			
			if (v.primaryCount > 0 || v.secondaryCount > 0)
			{
				info += "\n";
				info += MessageResources.getString(1221, localeID) + " = " + 
					q.getPrimaryTotal() + "\n";
				info += MessageResources.getString(1222, localeID) + " = " + 
					q.getSecondaryTotal() + "\n";
				info += "\n";
				info += MessageResources.getString(1217, localeID) + " = " + 
					v.primaryFirst + "\n";
				info += MessageResources.getString(1219, localeID) + " = " + 
					v.primarySecond + "\n";
				info += "\n";
				info += MessageResources.getString(1218, localeID) + " = " + 
					v.secondaryFirst + "\n";
				info += MessageResources.getString(1220, localeID) + " = " + 
					v.secondarySecond + "\n";
			}
			
			// Keeps a single blank line ahead of the metadata and timing group, whichever of them
			// is printed first.
			boolean separatorAdded = false;
			
			if (!isNullOrEmpty(v.metadata))
			{
				StringTokenizer st = null;
				
				try
				{
					// Empty tokens are skipped by StringTokenizer, so "a::b" yields two lines, not
					// three.
					st = new StringTokenizer(v.metadata, ":");
					
					if (st.countTokens() > 0)
					{
						info += "\n";
						
						separatorAdded = true;
						
						while (st.hasMoreTokens())
						{
							info += formatLine(st.nextToken()) + "\n";
						}
					}
				}
				catch (Exception e)
				{
				}
			}
			
			if (v.transferRate > 0)
			{
				info += MessageResources.getString(723, localeID) + " = " +
					formatSize((long) (int) v.transferRate, localeID) + "/" + MessageResources.getString(663, localeID) +
					"\n";
			}
			
			long elapsed = 0;
			long rendElapsed = 0;
			
			try
			{
				if (v.loadTime > 0)
				{
					elapsed = v.loadTime;
					
					double elSecs = elapsed / 1000.0;
					String secsStr = "" + elSecs;
					String decFormat = "";
					// Cuts the seconds text to at most three digits after the point, without
					// rounding. Example: 1234 ms gives "1.234"; 1500 ms gives "1.5".
					int ep = secsStr.indexOf(".");
					
					if (ep > 0)
					{
						secsStr = secsStr.substring(0, Math.min(ep + 4, secsStr.length()));
					}
					
					// Resource 663 is used only for exactly 1.0 seconds (1000 ms); every other
					// value uses 664.
					if (elSecs == 1.0)
					{
						decFormat = secsStr + " " + MessageResources.getString(663, localeID);
					}
					else
					{
						decFormat = secsStr + " " + MessageResources.getString(664, localeID);
					}
					
					if (!separatorAdded)
					{
						info += "\n";
					}
					
					separatorAdded = true;
					
					info += MessageResources.getString(678, localeID) + " = " + decFormat + "\n";
				}
				
				if (v.renderTime > 0)
				{
					rendElapsed = v.renderTime;
					
					double elSecs = rendElapsed / 1000.0;
					String secsStr = "" + elSecs;
					String decFormat = "";
					int ep = secsStr.indexOf(".");
					
					if (ep > 0)
					{
						secsStr = secsStr.substring(0, Math.min(ep + 4, secsStr.length()));
					}
					
					if (elSecs == 1.0)
					{
						decFormat = secsStr + " " + MessageResources.getString(663, localeID);
					}
					else
					{
						decFormat = secsStr + " " + MessageResources.getString(664, localeID);
					}
					
					if (!separatorAdded)
					{
						info += "\n";
					}
					
					info += MessageResources.getString(679, localeID) + " = " + decFormat + "\n";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (!isNullOrEmpty(v.metadata))
			{
				info += MessageResources.getString(1178, localeID) + " = " +
					formatSize(getBytesRead(), localeID)
					+ " " + MessageResources.getString(312, localeID) + "\n";
			}
			
			info += "\n";
			
			// A reload time takes precedence; the load time shows only while no reload has been
			// recorded.
			if (stats.loadMillis > 0 && stats.reloadMillis == 0)
			{
				info += MessageResources.getString(1179, localeID) + " = " +
					formatMillis(stats.loadMillis, localeID) + "\n";
			}
			
			if (stats.reloadMillis > 0)
			{
				info += MessageResources.getString(1180, localeID) + " = " +
					formatMillis(stats.reloadMillis, localeID) + "\n";
			}
			
			if (q.getImageAt(DocumentFlags.SHOW_RENDER_TIMES))
			{
				if (stats.firstRenderMillis > 0 || stats.lastRenderMillis > 0)
				{
					// Equal first and last render times collapse into one line.
					if (stats.firstRenderMillis == stats.lastRenderMillis)
					{
						info += MessageResources.getString(1181, localeID) + " = " +
							formatMillis(stats.firstRenderMillis, localeID) + "\n";
					}
					else
					{
						info += MessageResources.getString(1182, localeID) + " = " +
							formatMillis(stats.firstRenderMillis, localeID) + "\n";
						info += MessageResources.getString(1183, localeID) + " = " +
							formatMillis(stats.lastRenderMillis, localeID) + "\n";
					}
				}
				
				info += "\n";
			}
			else
			{
				info += "\n";
			}
			
			ImageFilter handler = q.getDocument().getFilter();
			
			if (handler != null && handler instanceof ConfigurableFilter) 
			{
				ConfigurableFilter cat = (ConfigurableFilter) handler;
				Hashtable hashLoaders = cat.getPrimaryTable();
				Vector imageLoaders = null;
				
				if (hashLoaders != null) 
				{
					// Keys must be mutually comparable Strings and values Strings; otherwise the
					// sort or the casts throw and the outer handler ends the report at this point.
					imageLoaders = new Vector(hashLoaders.keySet());
					
					if (imageLoaders != null && (!imageLoaders.isEmpty())) 
					{
						Collections.sort(imageLoaders);
						info += MessageResources.getString(1857, localeID) + "\n";
						info += MessageResources.getString(1716, localeID) + " = " + 
							MessageResources.getString(1717, localeID) + "\n";
						for (Enumeration e = imageLoaders.elements(); e.hasMoreElements(); ) 
						{
							String key = (String) e.nextElement();
							String value = (String) hashLoaders.get(key);
							info += key + " = " + value + "\n";
						}
						info += "\n";
					}
				}
				
				hashLoaders = cat.getSecondaryTable();
				
				if (hashLoaders != null) 
				{
					imageLoaders = new Vector(hashLoaders.keySet());
					
					if (imageLoaders != null && (!imageLoaders.isEmpty())) 
					{
						Collections.sort(imageLoaders);
						info += MessageResources.getString(1715, localeID) + "\n";
						info += MessageResources.getString(1716, localeID) + " = " + 
							MessageResources.getString(1717, localeID) + "\n";
						for (Enumeration e = imageLoaders.elements(); e.hasMoreElements(); ) 
						{
							String key = (String) e.nextElement();
							String value = (String) hashLoaders.get(key);
							info += key + " = " + value + "\n";
						}
						info += "\n";
					}
				}

				hashLoaders = cat.getTertiaryTable();
				
				if (hashLoaders != null) 
				{
					imageLoaders = new Vector(hashLoaders.keySet());
					
					if (imageLoaders != null && (!imageLoaders.isEmpty())) 
					{
						Collections.sort(imageLoaders);
						info += MessageResources.getString(1718, localeID) + "\n";
						info += MessageResources.getString(1719, localeID) + " = " + 
							MessageResources.getString(1720, localeID) + "\n";
						for (Enumeration e = imageLoaders.elements(); e.hasMoreElements(); ) 
						{
							String key = (String) e.nextElement();
							String value = (String) hashLoaders.get(key);
							info += key + " = " + value + "\n";
						}
						info += "\n";
					}
				}
			}
			
			if (handler != null && handler instanceof FilterState)
			{
				info += MessageResources.getString(1794, localeID) + " = " + v.formatName + "\n";
				info += "  = " + v.formatDetail + "\n";
				info += "  = " + v.formatExtra + "\n";
			}
			
			Hashtable prog = v.properties;
			
			if (prog != null)
			{
				Enumeration e = prog.keys();
				String[] ignoreKeys = new String[6];
				
				// Property keys are compared in lower case, so these six are left out whatever
				// their case. The remaining keys follow Hashtable order, which is unspecified.
				ignoreKeys[0] = MessageResources.getString(835, localeID).toLowerCase();
				ignoreKeys[1] = MessageResources.getString(836, localeID).toLowerCase();
				ignoreKeys[2] = MessageResources.getString(824, localeID).toLowerCase();
				ignoreKeys[3] = MessageResources.getString(825, localeID).toLowerCase();
				ignoreKeys[4] = MessageResources.getString(874, localeID).toLowerCase();
				ignoreKeys[5] = MessageResources.getString(853, localeID).toLowerCase();
				
				while (e.hasMoreElements())
				{
					String key = e.nextElement().toString();
					
					boolean ignored = false;
					
					String key2 = key.toLowerCase();
					
					for (int z = 0; z < ignoreKeys.length; z++)
					{
						if (key2.equals(ignoreKeys[z]))
						{
							ignored = true;
							
							break;
						}
					}
					
					if (!ignored)
					{
						info += key + " = " + prog.get(key) + "\n";
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the report; the text built so far is still returned.
			jiLogManager.logText(localeID, e.toString());
		}
		
		return info;
	}
    
    public final static String escapeEquals(String str)
    {
		// Example: "a=b" becomes "a<EQ>b".
		return replaceAll(str, "=", "<EQ>");
	}
    
    private final static String formatMillis(long millis, String localeID)
    {
		// Zero or negative input gives "0" with no unit.
		String result = "0";
		
		if (millis > 0)
		{
			double elSecs = millis / 1000.0;
			String secsStr = "" + elSecs;
			String decFormat = "";
			int ep = secsStr.indexOf(".");
			
			if (ep > 0)
			{
				secsStr = secsStr.substring(0, Math.min(ep + 4, secsStr.length()));
			}
			
			if (elSecs == 1.0)
			{
				decFormat = secsStr + " " + MessageResources.getString(663, localeID);
			}
			else
			{
				decFormat = secsStr + " " + MessageResources.getString(664, localeID);
			}
			
			result = decFormat;
		}
		
		return result;
	}
    
    /**
     * Replace back slashes, and forward slashes followed by a back slash, with a single forward slash.
     */
    
    public final static String normalizeSlashes(Object msg)
    {
		// The "/\" pair is replaced first so it becomes one slash; if back slashes went first it
		// would become "//". Example: "a/\b" and "a\b" both give "a/b". msg must not be null.
		return replaceAll(replaceAll(msg.toString(), "/\\", "/"), "\\", "/");
	}
    
    /**
     * Loads the MajorVersion and BuildIncrement of the VM once and
     * remembers whether they were found.
     */
    
    private final static boolean loadVersionInfo(String transNums)
    {
		boolean repeatedError = false;
		
		Properties props = null;
		
		if (!encodingUnavailable)
		{
			// The flag is set before the load is tried, so a failed or disabled check is never
			// retried, and later calls return the cached versionInfoFound.
			encodingUnavailable = true;
			
			if (ConfigFlags.isVersionCheckEnabled())
			{
				try
				{
					majorVersion = 0;
					buildIncrement = 0;
					props = PropertiesLoader.load(transNums);
					
					if (props != null)
					{
						// True once the properties load, even if MajorVersion is absent; the build
						// number is parsed only when MajorVersion is present, and both otherwise
						// stay 0.
						repeatedError = true;
						
						String tmpStr = props.getProperty("MajorVersion");
						String buildStr = props.getProperty("BuildIncrement");
						
						if (tmpStr != null)
						{
							majorVersion = parseVersionPart(tmpStr, 0);
							
							if (buildStr != null)
							{
								buildIncrement = parseVersionPart(buildStr, 0);
							}
						}
					}
				}
				catch (Exception e)
				{
				}
			}
			
			versionInfoFound = repeatedError;
		}
		else
		{
			repeatedError = versionInfoFound;
		}
		
		return repeatedError;
	}
    
    /**
     * Returns true when running on a Microsoft VM.
     */
    
    public final static boolean isJvmCheckEnabled()
    {
		return VmInfo.isMicrosoftVm();
	}
    
    /**
     * Logs a note when an MS JVM build earlier than 3167 is found.
     * Always returns true.
     */
    
    public final static boolean checkJniSupport(String transNums, String className)
    {
		if (isJvmCheckEnabled())
		{
			// Passes className, not transNums, as the load argument. When nothing is found
			// buildIncrement stays 0, so the note below is still logged.
			loadVersionInfo(className);
			
			if (buildIncrement < 3167)
			{
				jiLogManager.logText(className, transNums +
					" disabled for MS JVM builds earlier than 3167 (JNI limitations)");
				jiLogManager.logText(className, "This MS JVM is release " + majorVersion + " build " + buildIncrement);
			}
		}
		
		return true;
	}
    
    /**
     * Does nothing.
     */
    
    public final static void yieldThread(Thread thrd)
    {
	}
    
    /**
     * Sets the thread to the lowest priority.
     */
    
    public final static void lowerPriority(Thread thrd)
    {
		try
		{
			// Failures from setPriority, including a null thread, are swallowed and leave the
			// priority unchanged.
			thrd.setPriority(Thread.MIN_PRIORITY);
		}
		catch (Exception ue)
		{
		}
	}
    
    /**
     * If the path contains the given sub-directory, rebuilds the URL from the part of the
     * path after it, resolved against the base URL, with or without a trailing slash.
     */
    
    public final static URL resolveUrl(String path, String subdir,
									   URL base, boolean isDir, String id) throws Exception
	{
		String path2 = path;
		
		subdir = subdir.toLowerCase();
		
		String page = path.toLowerCase();
		int pi = page.indexOf(subdir);
		
		if (pi != -1)
		{
			// Only the first case-insensitive match counts, and one slash after it is skipped.
			// Example: path "/Docs/img/a.png" with subdir "docs" resolves "img/a.png" against
			// base. The substring comes from the original path, so its case is kept.
			int last = pi + subdir.length();
			
			if (path.length() > last && path.charAt(last) == '/')
				last++;
			
			path2 = openResource(base, path.substring(last), id).toString();
			
			if (isDir)
			{
				if (!path2.endsWith("/")) path2 += '/';
			}
			else
			{
				if (path2.endsWith("/")) path2 =
					path2.substring(0, path2.length() - 1);
			}
		}
		
		// With no match the path is used unchanged, so it must then be a full URL or this
		// constructor throws.
		return new URL(path2);
	}
}

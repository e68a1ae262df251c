package ji.filter.office;

import com.renririx.io.api.StreamUtilities;
import com.renririx.util.api.FontFinder;
import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.Renderer;
import com.renririx.util.api.StatusListener;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.InputStream;
import java.util.Date;

import ji.logging.jiLogger;
import app.util.AppUtil;
import app.util.ReflectiveTarget;
import app.io.DataSource;

import valritor.logging.jiLogManager;

/**
 * Each query reads the proxy's boxed result and turns a null result into -1.
 */
public class OfficeRenderer implements LoggerListener, Renderer
{
  
  /**
   * Holds the renderer instance created from a class name. It is reached only through proxy.
   */
  protected Object target = null;
  protected ReflectiveTarget proxy = null;
  protected String sourceName;
  protected jiLogger logger;
  /**
   * Added only to the messages of throwables logged through a jiLogger.
   */
  protected final String logPrefix;
  protected MultiFormatImageDecoder imageDecoder;
  protected StreamUtilities streamUtilities;
  protected StatusListener statusListener;
  protected FontFinder fontFinder;

  /**
   * The class is loaded by name for sourceName. Whether loading throws or returns null, the
   * constructor throws a plain Exception that carries only the description. On success, the
   * collaborators are pushed into the new instance through the proxy.
   */
  public OfficeRenderer(String className, String description, String sourceName,
                        MultiFormatImageDecoder imageDecoder, StreamUtilities streamUtilities, jiLogger logger,
                        String logPrefix, StatusListener statusListener,FontFinder fontFinder) throws Exception
  {
    
    this.sourceName = sourceName;
    this.logger = logger;
    this.logPrefix = logPrefix;
    this.fontFinder = fontFinder;
    this.streamUtilities = streamUtilities;
    this.statusListener = statusListener;
    this.imageDecoder = imageDecoder;
    
    this.logMessage("Creating " + description);
    
    try {
      target = AppUtil.newInstanceFrom(className, sourceName);
    }
    catch (Exception e) 
    {
      this.logMessage("Unable to create " + description);
      throw new Exception("Unable to create " + description);
    }
    
    if(target == null)
    {
      this.logMessage("Unable to create " + description);
      throw new Exception("Unable to create " + description);
    }
    
    // all further calls on the renderer go through reflection
    proxy = new ReflectiveTarget(target, sourceName);
    
    if(proxy == null)
    {
      this.logMessage("Unable to create " + description + " 2");
      throw new Exception("Unable to create " + description + " 2");
    }
    
    this.logMessage("Setting logger: " + this);
    
    // Registers this object so the renderer's log output comes back through log(Date, int,
    // String).
    proxy.invoke("addLoggerListener", this);
    
    // Each optional collaborator is handed over only when it is non-null. Otherwise the renderer
    // keeps its own default.
    if(imageDecoder != null)
    {
      this.logMessage("Setting image decoder: " + imageDecoder);
      proxy.invoke("setImageDecoder", imageDecoder);
    }
    
    if(statusListener != null)
    {
      this.logMessage("Setting status listener: " + statusListener);
      proxy.invoke("addStatusListener", statusListener);
    }
    
    if(fontFinder != null)
    {
      this.logMessage("Setting font finder");
      proxy.invoke("setFontFinder", fontFinder);
    }
    
    // iText mode is switched on for every renderer built here. The cache path is set after it,
    // from the DataSource registered for sourceName.
    this.setItextMode(true);
    
    proxy.invoke("setCachePath", DataSource.getInstance(sourceName).getPath());
  }
  
  /**
   * Invokes any single-argument method by name with the stream. A non-Integer return would fail
   * the cast with ClassCastException.
   */
  public int callWithStream(InputStream contentStream, String methodName) throws Exception
  {
    Integer result = (Integer)proxy.invoke(methodName, contentStream);

    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  /**
   * Traces only when both filter and office tracing are on. The page and scale are boxed to match
   * the reflective signature.
   */
  public int render(Graphics2D g2, int requestPage, float scale, Rectangle rect) throws Exception
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER) && jiLogManager.isTrace(jiLogManager.TRACE_OFFICE))
      jiLogManager.logText(sourceName, "Calling renderer for page " + requestPage);
    
    Integer result = (Integer)proxy.invoke("render", g2, new Integer(requestPage), new Float(scale), rect);
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  /** Hands each word the renderer laid out on the page (1-based) to the finder. */
  public void findWords(int page, com.renririx.ooxml.api.WordFinder finder) throws Exception
  {
    proxy.invoke("findWords", new Integer(page), finder);
  }

  public void closeRenderer() throws Exception
  {
    proxy.invokeNoArgs("close");
    
  }

  public int blockForPage(int page) throws Exception
  {
    Integer result = (Integer)proxy.invoke("blockForPage", new Integer(page));
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }

  public int getPageCount() throws Exception
  {
    Integer result = (Integer)proxy.invokeNoArgs("getPageCount");
    
    if(result == null)
      return -1;
    else
      return result.intValue();

  }

  
  /**
   * A null result comes back as -1.0f. Page height below follows the same rule.
   */
  public float getPageWidth(int pageNumber) throws Exception
  {
    Float result = (Float)proxy.invoke("getPageWidth", new Integer(pageNumber));
  
    if(result == null)
      return -1;
    else
      return result.floatValue();

  }

  public float getPageHeight(int pageNumber) throws Exception
  {
    Float result = (Float)proxy.invoke("getPageHeight", new Integer(pageNumber));
  
    if(result == null)
      return -1;
    else
      return result.floatValue();

  }
  
  /**
   * The result is only cast and then dropped, so the caller learns nothing of success.
   */
  public void setItextMode(boolean itextMode) throws Exception
  {
    Integer result = (Integer)proxy.invoke("setItextMode", new Boolean(itextMode));
  }

  
  /**
   * When there is no jiLogger and filter tracing is off, the message is dropped.
   */
  public void logMessage(String message)
  {
    if(logger != null)
      logger.log(message);
    else
      if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
        jiLogManager.logText(sourceName, message);
  }

  public void log(Throwable throwable)
  {
    if(logger != null)
      logger.log(logPrefix + throwable.getMessage(), throwable);
    else
      jiLogManager.handleException(sourceName, throwable);
      
  }
  
  /**
   * Called back by the renderer. A message is forwarded only when office tracing is on or the
   * severity is exactly 4, and the timestamp is ignored.
   */
  public void log(Date timeStamp, int severity, String message) 
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_OFFICE) || severity == 4)
      logMessage(message);
  }

}

/*
 * Wraps a PDF converter class loaded by name and reached through reflection, in the same way as
 * OfficeRenderer. The constructor creates the instance, wraps it in a ReflectiveTarget and
 * optionally hands it a Renderer. After that, convertToPdf forwards pages to it. Logging goes to
 * the jiLogger when one is given, and otherwise to jiLogManager.
 */
package ji.filter.office;

import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.Renderer;

import java.io.OutputStream;
import java.util.Date;

import ji.logging.jiLogger;
import app.util.AppUtil;
import app.util.ReflectiveTarget;

import valritor.logging.jiLogManager;

public class PdfConverter implements LoggerListener
{

  protected Object target = null;
  protected ReflectiveTarget proxy = null;
  protected String sourceName;
  protected jiLogger logger;
  protected final String logPrefix;
  
  /**
   * Loading failure and a null instance both end in a plain Exception with a fixed message.
   */
  public PdfConverter(String sourceName, Renderer renderer, jiLogger logger,
                      String logPrefix) throws
                                       Exception
  {
    this.sourceName = sourceName;
    this.logger = logger;
    this.logPrefix = logPrefix;
      
    this.logMessage("Creating PDF Converter");
    
    try {
      target = AppUtil.newInstanceFrom("com.galranix.ooxml.pdf.api.PDFConverter", sourceName);
    }
    catch (Exception e) 
    {
      this.logMessage("Unable to create PDF Converter");
      throw new Exception("Unable to create PDF Converter");
    }
    
    if(target == null)
    {
      this.logMessage("Unable to create PDF Converter");
      throw new Exception("Unable to create PDF Converter");
    }
    
    proxy = new ReflectiveTarget(target, sourceName);
    
    if(proxy == null)
    {
      this.logMessage("Unable to create PDF Converter 2");
      throw new Exception("Unable to create PDF Converter 2");
    }
    
    // With a null renderer, setRenderer is never called, so the converter keeps whatever renderer
    // it has by default.
    if(renderer != null)
    {
      this.logMessage("Setting renderer: " + renderer);
      proxy.invoke("setRenderer", renderer);
    }
    
  }
  
  /**
   * Forwards to the reflective method "convertToPDF", with the page boxed as an Integer. A null
   * result becomes -1.
   */
  public int convertToPdf(OutputStream pdfStream, int pageNumber) throws Exception
  {
    Integer result = (Integer)proxy.invoke("convertToPDF", pdfStream, new Integer(pageNumber));

    if(result == null)
      return -1;
    else
      return result.intValue();
  }

  
  /**
   * Without a jiLogger, messages appear only when filter tracing is on.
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
   * Forwards only when office tracing is on or the severity equals 4. The timestamp is not used.
   */
  public void log(Date timeStamp, int severity, String message) 
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_OFFICE) || severity == 4)
      logMessage(message);
  }

}

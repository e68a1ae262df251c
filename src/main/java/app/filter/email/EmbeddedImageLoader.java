/*
 * Renders an image referenced from an email by opening it in a document taken from the global
 * document pool, and keeps the result. The first loadImage call that has no cached image and a
 * non-null URL builds the pool request, acquires a pooled item, reuses its page image when the
 * item already holds that URL or else refreshes it and adds the file, then returns the item to the
 * pool. Once an image is stored, every later call returns it whatever URL is passed. A failed or
 * empty acquire leaves the image null, so the next call tries again.
 */
package app.filter.email;

import java.awt.Image;
import java.net.URL;

import app.document.DocumentPanel;
import ji.document.pool.DocumentPoolEntry;
import ji.document.pool.DocumentPools;
import app.io.DataSource;
import ji.logging.jiLogManagerProxy;
import app.util.AppUtil;
import app.util.Config;

import valritor.logging.jiLogManager;

/**
 * Renders images embedded in an email through a pooled document.
 */
public class EmbeddedImageLoader {

	private String sLogName;
  private DocumentPanel document;
  
  /**
   * Built on the first render and reused for every later acquire from the pool.
   */
  private DocumentPoolEntry poolRequest = null;
  private jiLogManagerProxy logProxy;
  private Image image;

	public EmbeddedImageLoader(String logName, DocumentPanel document) {
			
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			jiLogManager.logText(logName, "Using custom image decoder");
		}
		
		this.sLogName = logName;
    this.document = document;
    
    this.logProxy = new jiLogManagerProxy(logName);
  
    if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			jiLogManager.logText(logName, "Custom image decoder created.");
		}
	}
	
  /**
   * Renders the image at the given URL the first time it is requested and returns the rendered image.
   */
  public Image loadImage(URL url) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
      jiLogManager.logText(sLogName, "Embedded image: " + url);
    }
    
    // render image
    if(image == null && url != null)
    {
      DataSource dataSource = DataSource.getInstance(sLogName);
      
      if (poolRequest == null) {
        poolRequest = new DocumentPoolEntry(AppUtil.getApplet(sLogName), null,
        		this.document.getDocumentInfo(), Config.getDefaults(), dataSource,
            sLogName, document, true, logProxy, document.isScreenshotReady(), true);
      }  
      
      String filename = url.toExternalForm();
      
      DocumentPools.DocumentPoolItem poolItem = null;
     
      try {
        // A null item skips rendering and leaves image null for a later retry.
        poolItem = DocumentPools.getGlobalPool().acquire(poolRequest);
  
        if (poolItem != null) {
  
          if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
            jiLogManager.logText(sLogName, "Image toolkit created " + poolItem.getLogName());
          }
  
          Object obj = poolItem.getDocument().getDocumentData();
          // When the pooled document already holds this URL, it is not opened again and its
          // current page image is used.
          boolean same = obj != null && obj.equals(filename);
  
          // A pooled item holding another file is refreshed before the new URL is added to it.
          if (!same) {
            poolItem.refresh();
  
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
              jiLogManager.logText(sLogName, "Open Image in pool Item");
            }
            poolItem.addFile(filename);
  
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
              jiLogManager.logText(sLogName, "Get rendered image");
            }
            this.image = poolItem.getPageImage();
  
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
              jiLogManager.logText(sLogName, "Image rendered");
            }
          } else {
            this.image = poolItem.getPageImage();
          }
        }
      } catch (Exception ex) {
        jiLogManager.handleException(sLogName, ex);
      } finally {
        // return kit to pool
        if (poolItem != null) {
          // Released in the finally block so the item goes back to the pool even when opening or
          // rendering throws.
          DocumentPools.getGlobalPool().release(poolItem);
        }
      }
    }
    
    return image;
  }
}

/*
 * Passes document-open, pagination, rendering and page-count events on to every StatusListener
 * that has been added, in the order they were added. The listener list is created only by the
 * first addListener call, so each fire method does nothing until then. Each fire method walks the
 * list by index and calls the matching listener method with its arguments unchanged.
 */
package com.renririx.ooxml;

import com.renririx.util.api.StatusListener;

import java.util.ArrayList;

public class StatusBroadcaster {
  /**
   * Stays null until the first non-null listener is added, which is why every fire method checks
   * for null before looping.
   */
  private ArrayList listeners = null;
  
  public void fireDocOpenStart() {
    if (listeners == null)
      return; 
    for (int i = 0; i < listeners.size(); i++) {
      // The list is a raw ArrayList, so each element is cast back; addListener only ever stores
      // StatusListener objects.
      StatusListener listener = (StatusListener)listeners.get(i);
      listener.docOpenStart();
    } 
  }
  
  public void fireDocOpenEnd() {
    if (listeners == null)
      return; 
    for (int i = 0; i < listeners.size(); i++) {
      StatusListener listener = (StatusListener)listeners.get(i);
      listener.docOpenEnd();
    } 
  }
  
  public void firePaginationStart(int pageNumber) {
    if (listeners == null)
      return; 
    for (int i = 0; i < listeners.size(); i++) {
      StatusListener listener = (StatusListener)listeners.get(i);
      listener.paginationStart(pageNumber);
    } 
  }
  
  public void firePaginationEnd(int pageNumber) {
    if (listeners == null)
      return; 
    for (int i = 0; i < listeners.size(); i++) {
      StatusListener listener = (StatusListener)listeners.get(i);
      listener.paginationEnd(pageNumber);
    } 
  }
  
  /**
   * The error code is passed through as given; OfficeRenderer sends either its read status (such
   * as 256 or 512) or the accumulated StateFlags bits here.
   */
  public void firePaginationError(int pageNumber, int errorcode) {
    if (listeners == null)
      return; 
    for (int i = 0; i < listeners.size(); i++) {
      StatusListener listener = (StatusListener)listeners.get(i);
      listener.paginationError(pageNumber, errorcode);
    } 
  }
  
  public void fireRenderingStart(int pageNumber) {
    if (listeners == null)
      return; 
    for (int i = 0; i < listeners.size(); i++) {
      StatusListener listener = (StatusListener)listeners.get(i);
      listener.renderingStart(pageNumber);
    } 
  }
  
  public void fireRenderingEnd(int pageNumber) {
    if (listeners == null)
      return; 
    for (int i = 0; i < listeners.size(); i++) {
      StatusListener listener = (StatusListener)listeners.get(i);
      listener.renderingEnd(pageNumber);
    } 
  }
  
  public void fireRenderingError(int pageNumber, int errorcode) {
    if (listeners == null)
      return; 
    for (int i = 0; i < listeners.size(); i++) {
      StatusListener listener = (StatusListener)listeners.get(i);
      listener.renderingError(pageNumber, errorcode);
    } 
  }
  
  public void firePageUpdate(int pageCount) {
    if (listeners == null)
      return; 
    for (int i = 0; i < listeners.size(); i++) {
      StatusListener listener = (StatusListener)listeners.get(i);
      listener.pageUpdate(pageCount);
    } 
  }
  
  /**
   * A null listener is ignored; adding the same listener twice stores it twice, and it then
   * receives every event twice.
   */
  public void addListener(StatusListener listener) {
    if (listener == null)
      return; 
    if (listeners == null)
      listeners = new ArrayList(); 
    listeners.add(listener);
  }
}

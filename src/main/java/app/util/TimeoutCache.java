/*
 * Holds expiry handlers under keys, each wrapped with its timeout and last-access time. The
 * constructor starts a daemon thread that runs run(). Each interval, that loop copies the keys,
 * removes any expired entry while holding the lock, and then calls the entry's expire(). A get
 * refreshes the access time, so entries that are still in use stay. stop clears the flag and
 * interrupts the sleep, which ends the loop after one more sweep.
 */
package app.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.awt.NamedThread;

public class TimeoutCache implements Runnable, Stoppable{

	private HashMap handler;
	private NamedThread cleanerThread;
	private long interval;
	/**
	 * Cleared by stop; the loop checks it once per pass.
	 */
	boolean running;
	
	public TimeoutCache( long interval, String name ){
		this.interval = interval;
		handler = new HashMap();
		running = true;
		cleanerThread = new NamedThread( name, this);
		cleanerThread.setDaemon(true);
		cleanerThread.start();
	}

	public void stop() {
	    running = false;
	    try {
	    	cleanerThread.interrupt();
	    } catch ( Exception e ) {}
	}

	/**
	 * The timeout counts from now, and restarts at each later get.
	 */
	public synchronized Object put(Object key, ExpiryHandler value, long timeoutMs ) {
		return handler.put(key, new TimeoutWrapper(value,timeoutMs));
	}
	
	public synchronized Object get(Object key) {
		TimeoutWrapper w = (TimeoutWrapper)handler.get(key);
		if ( w != null ){
			w.touch();
			return w.handler;
		}
		return null;
	}

	public synchronized Object remove(Object key) {
		TimeoutWrapper w = (TimeoutWrapper)handler.remove(key);
		if ( w != null ){			
			return w.handler;
		}
		return null;
	}

	public void run() {
		while( running){
			@SuppressWarnings("unused")
			long start = System.currentTimeMillis();
		    try {
		        Thread.sleep( interval );
		    } catch ( InterruptedException e ) {}
			
			Object key;
			TimeoutWrapper w;
			ArrayList keys = new ArrayList();
			// Iterating over a copy lets put and remove run between the per-key checks without
			// disturbing the loop.
			synchronized( this ){
				keys.addAll(handler.keySet());
			}
			key = null;
			w = null;
			Iterator iter = keys.iterator();
			while ( iter.hasNext() ) {
				key = iter.next();
				synchronized( this ){
					w = (TimeoutWrapper)handler.get(key);
					if ( w != null && w.isExpired() ){
						handler.remove(key);
					} else {
						w = null;
					}
				}
				// expire runs after the lock is released, so other threads are not held up while
				// it works.
				if ( w != null ){
					w.handler.expire();
				}
			}
		}
	}


  class TimeoutWrapper {
	ExpiryHandler handler;
	long timeout;
	long lastAccess;
  	private NumberFormat formatter = new DecimalFormat("0.0");

	
	TimeoutWrapper(ExpiryHandler handler,long timeout){
		this.handler = handler;
		this.timeout = timeout;
		this.lastAccess = System.currentTimeMillis();
	}

	boolean isExpired(){
		// Strictly greater: with a 1000 ms timeout, exactly 1000 ms since the last access is not
		// yet expired.
		return ( (System.currentTimeMillis() - lastAccess) > timeout);
	}
	
	void touch(){
		lastAccess = System.currentTimeMillis();
	}

	public String toString() {
		return new StringBuffer("TimeoutWrapper: ")
				.append(" ").append( describeAge() )
				.append("\n\t").append( handler )
				.toString();
	}

	private String describeAge() {
		String result = null;
		// Remaining seconds, truncated: a 7,200,000 ms timeout just touched gives 7200, which
		// shows as "2.0 hours"; 90 shows as "1.5 minutes".
		long age = (timeout - ( System.currentTimeMillis() - lastAccess ))/1000;
		if ( age  < 0 ){
			result = " timed out";
		} else if ( age  > 3600 ){
			double hours = age / 3600.0;  // hours
			result = formatter.format(hours) + " hours";
		} else if ( age   > 60 ){
			double minutes = age / 60.0;  // minutes
			result = formatter.format(minutes) + " minutes";
		}
		else {
		    result = age  + " seconds";  // seconds
		}
		return result;
	}
  }

}

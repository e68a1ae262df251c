/*
 * Runs a Runnable on a thread whose name combines a sequence number, the target's class name and a
 * context string, and logs any failure under that context. Before the target runs, the context
 * class loader is set to the one that loaded this class. Static counters track threads created and
 * those not yet finalized.
 */
package app.awt;

import valritor.logging.jiLogManager;

public class NamedThread
extends Thread
{
	private static int liveCount = 0;

	private static int createdCount = 0;
	
	private int threadNumber = 0;
	private String context = null;

	public NamedThread(String context, Runnable target){
		// The number is not known yet here, so the name is replaced below once the counter has
		// been bumped.
		super(target, target.getClass().getName() + " "  + context );
		this.context = context;
		
		liveCount++;
		createdCount++;
		threadNumber = createdCount;
		try{
			setName(threadNumber + " "  + target.getClass().getName() + " " + context);
		}catch(Throwable ex){
		}
	}
	
	public void run(){
		try{
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		}catch(Exception e){
			jiLogManager.logText(context, threadNumber + " - Could not set context classloader due to the following: " + e.toString());
		}
		try{
			super.run();
		}catch(Throwable e){
		    jiLogManager.logText(context, "Thread failed: " + getName());
			jiLogManager.handleException(context, e);
		}
	}
	
	public void start(){
		super.start();
	}

	/** Lets go of the thread: it is interrupted so that its target can end. */
	public void release(){
		interrupt();
	}
	
	public void finalize(){
		liveCount--;
	}
}

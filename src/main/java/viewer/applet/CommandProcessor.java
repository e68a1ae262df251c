/*
 * Runs DocumentEvent2 commands on a background daemon thread. Callers hand commands to enqueue or
 * submit, which append them to a locked queue and wake the worker, while run keeps draining that
 * queue until a stop is requested and nothing is left. Subclasses supply processCommand for the
 * work and cleanup for teardown after the loop ends. Urgent commands skip the queue and run on the
 * caller's thread after aborting the command in progress. Shutdown goes through requestStop, which
 * sets the stopped flag, then awaitCompletion, which waits on the processor's own monitor until
 * run sets finished and notifies; after reset clears the flag, the next enqueue restarts a worker
 * that has exited.
 */
package viewer.applet;

import java.util.Vector;

import app.awt.ItemList;
import app.document.DocumentEvent2;
import app.document.DocumentFlags;
import app.util.DocumentSettings;

import valritor.logging.jiLogManager;

/**
Abstract base class for command processors which can run in separate threads.

@see jiServerEventProcessor
*/

public abstract class CommandProcessor implements Runnable
{
	/**
	 * Held by run for the whole drain loop, so only one loop can be active on this processor at a
	 * time.
	 */
	private Object		commandLock		= new Object();
	/**
	 * Guards the lazy lookup and caching of the processor class in createProcessor.
	 */
	private static Object 	staticLock		= new Object();

	protected String		name;

	//- Queue of DocumentEvent2 objects for processing
	private ItemList	queue = new ItemList ("jiDocument10", 1);
	/**
	 * Set by requestStop and at the end of run; while true, enqueue cancels new commands and the
	 * run loop exits once the queue is empty.
	 */
	private boolean		stopped		= false;
	/**
	 * False only while run is inside its loop; awaitCompletion waits for it to become true again.
	 */
	private boolean		finished	= true;

	protected boolean	active		= false;
	protected boolean	executing	= false;

	//- Main worker thread
	private CommandThread	worker			= null;
	/**
	 * Set only in synchronous mode while a command runs, so that an urgent enqueue can abort it.
	 */
	private DocumentEvent2	currentCommand	= null;
	
	/**
	Vector of DocumentEvent2 objects, also has ready flag
	*/
	public class BulkQueue extends Vector
	{
		/**
		 * Read by enqueue under the bulkQueue lock: while ready is true, calls made with if_ready
		 * go here instead of the main queue, and while executing is also true they are cancelled.
		 */
		private boolean	ready	= false;
		private boolean	executing = false;
	}
	
	private BulkQueue		bulkQueue		= new BulkQueue();
	
	/**
	Create a processor (its constructor spawns the worker thread)
	@param	worker	Class to use
	@param	applet	jiApplet that will be used as context
	@param	name	Name string
	@return CommandProcessor the processor, or null if the class is not supported
	*/
	public static CommandProcessor createProcessor (Class worker, Object applet, String name)
	{
		CommandProcessor processor = null;

		synchronized (staticLock)
		{
			// The class object is looked up once and cached in serverEventProcessorClass. Only
			// that class is recognised, so any other worker class returns null.
			if (worker.equals (serverEventProcessorClass!=null ? serverEventProcessorClass
															: (serverEventProcessorClass=loadClass ("viewer.applet.jiServerEventProcessor"))))
				processor = new jiServerEventProcessor ((jiApplet)applet, name);
		}

		return processor;
	}

	/**
	@param		name	Name	
	*/
	public CommandProcessor (String name)
	{
		this.name = name;

		if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG))
			jiLogManager.logText (name, active+": Creating command processor");

		// The worker starts during construction, so a subclass's own fields are assigned after the
		// thread is already running.
		startWorker();
	}

	//-----------------------------------------------------------------------------------------

	private void startWorker()
	{
		worker = new CommandThread (name, this);
		// Daemon, so an idle worker does not keep the JVM alive.
		worker.setDaemon (true);
		worker.start();
	}

	//-----------------------------------------------------------------------------------------

	/**
	Reset the state flags and cancel all queued commands.
	*/
	public void reset()
	{
		// Clearing stopped lets enqueue accept commands again; the queued commands are cancelled,
		// not run.
		stopped  = false;
		finished = true;
		clear();
	}
	
	//-----------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------

	public void run()
	{
		synchronized (commandLock)
		{
			synchronized (this)
			{
				// Set under this object's monitor, the same one awaitCompletion checks it under.
				finished = false;
			}

			//-- Main processing
			try
			{
				// isDrained is true only when stopped is set and the queue is empty, so commands
				// queued before requestStop still run.
				while (!isDrained())
				{
					drainQueue();		// works on the jiDocument10 queue

					synchronized (queue)
					{
						// Rechecked under the queue lock before waiting, so an element added
						// between drains is handled rather than waited past. The 5000 ms timeout
						// bounds any wait that misses a notify.
						if (queue.size() > 0)
							drainQueue();
						if (!isDrained())
							queue.wait(5000);
					}
				}
			}
			catch (Throwable th)
			{
				// An exception from processCommand outside synchronous mode lands here and ends
				// the worker loop.
				jiLogManager.handleException (name, th);
			}
			finally
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
					jiLogManager.logText (name, "Command processor stopping");

				if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG))
					jiLogManager.logText (name, active+": Command processor stopping");

				// cleanup runs before finished is set, so awaitCompletion returns only after
				// subclass teardown.
				cleanup();

				synchronized (this)
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG))
						jiLogManager.logText (name, active+": Command processor finished flag set");

					finished = true;

					if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG))
						jiLogManager.logText (name, active+": Notifying this");
					// Wakes a thread blocked in awaitCompletion.
					notifyAll();
				}

				// Set even after an exception, so enqueue cancels new commands from then on until
				// reset clears the flag.
				stopped = true;
				commandLock.notifyAll();
			}
		}
	}

	//-----------------------------------------------------------------------------------------

	public abstract void cleanup();

	//-----------------------------------------------------------------------------------------

	private final boolean isDrained()
	{
		synchronized (queue)
		{
			if (isStopped ())
			{
				if (queue.size() > 0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			return false;
		}
	}

	//-----------------------------------------------------------------------------------------

	private final void drainQueue()
	{
		DocumentEvent2 r = null;

		do
		{
			r = null;
			// The head is taken under the lock but processed outside it, so enqueue can add
			// commands while one runs.
			synchronized (queue)
			{
				if (queue.size() > 0)
				{
					r = (DocumentEvent2 )queue.elementAt(0);
					queue.remove (0);
				}
			}

			// Read for each command, so the mode can change between commands. In synchronous mode
			// the command's own monitor is held, its outcome goes to onFinished or onFailed, and a
			// failure stays inside the loop.
			if (DocumentSettings.getBooleanSetting (DocumentFlags.SYNCHRONOUS_COMMANDS, name))
			{
				if (r != null)
				{
					synchronized (r)
					{
						try
						{
							executing		= true;
							currentCommand	= r;
							processCommand (r);
							currentCommand = null;
							executing		= false;
							r.onFinished();
						}
						catch (Throwable th)
						{
							currentCommand = null;
							executing		= false;
							r.onFailed (th);
						}
						// Wakes any thread waiting on this command's monitor.
						r.notifyAll();
					}
				}
			}
			else
			{
				// Without synchronous mode an exception propagates out of drainQueue into run and
				// stops the worker.
				if (r != null)
					processCommand (r);
			}
		
		} while (r != null);
	}

	//-----------------------------------------------------------------------------------------

	public synchronized boolean isStopped()
	{
		return stopped;
	}

	//-----------------------------------------------------------------------------------------

	public void enqueue (DocumentEvent2 r, boolean if_ready)
	{
		try
		{
			if (isStopped())
			{
				if (r != null)
					r.cancel();
				return;
			}
	
			//-- Do urgent ones FIRST
			boolean queued = false;
			// A null r fails here and the outer catch swallows it. Urgent commands abort the
			// current synchronous command and then run on the caller's thread at once; queued is
			// set so they never enter the queue.
			if (r.isUrgent())
			{
				if (currentCommand != null)
					currentCommand.abort();
				processCommand (r);
				queued = true;
			}
	
			// The bulk path applies only when bulkQueue.ready is true; a command is then either
			// added there or cancelled, and never reaches the main queue.
			if (if_ready)
			{
				synchronized (bulkQueue)
				{
					if (bulkQueue.ready)
					{
						if (!bulkQueue.executing)
						{
							if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
								jiLogManager.logText (name, "Adding command to bulk queue ready for execution");
							bulkQueue.addElement (r);
						}
						else
						{
							if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
								jiLogManager.logText (name, "Discarding JS call as bulk queue is executing");
							if (r != null)
								r.cancel();
						}
						queued = true;
					}
				}
			}
	
			// Reached only while stopped is false, for example after an external reset of a
			// processor whose worker has exited; reset cancels anything still queued before the
			// new thread starts.
			if (worker != null && !worker.isAlive())
			{
				reset();
				startWorker();
			}
	
			if (!queued)
			{
				synchronized (queue)
				{
					queue.addElement (r);
					// Wakes the worker from its timed wait in run.
					queue.notify();
				}
			}
		}
		catch (Throwable th)
		{
			if (r != null)
				r.cancel();
		}
	}

	//-----------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------

	public void submit (DocumentEvent2 r)
	{
		enqueue (r, false);
	}

	//-----------------------------------------------------------------------------------------

	public void requestStop()
	{
		synchronized (this)
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				jiLogManager.logText (name, "Command queue stop issued");
			stopped = true;
		}

		synchronized (queue)
		{
			// The notify cuts short the worker's timed wait, so it rechecks isDrained at once.
			queue.notify();
		}
	}

	/**
	Wait up to two minutes for the worker thread to finish
	*/
	public void awaitCompletion()
	{			
		if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
			jiLogManager.logText (name, "waiting for completion of command");

		synchronized (this)
		{
			if (!finished)
			{
				try
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
						jiLogManager.logText (name, "Now waiting on this for finish");

					// Waits once for up to 120000 ms. It returns on the notify from run or on
					// timeout without rechecking finished, so a return does not prove the worker
					// is done.
					this.wait (120000);

					if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
						jiLogManager.logText (name, "finished waiting");
				}
				catch (InterruptedException ie)
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
						jiLogManager.logText (name, "Couldn't wait for completion: interrupted");

					jiLogManager.handleException (name, ie);
				}
				catch (Throwable th)
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
						jiLogManager.logText (name, "Couldn't wait for completion: exception");

					jiLogManager.handleException (name, th);
				}
			}
			else
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
					jiLogManager.logText (name, "Already completed #2");
			}
		}
	}

	//-----------------------------------------------------------------------------------------

	public abstract void processCommand (DocumentEvent2 r);

	//-----------------------------------------------------------------------------------------

	public final void clear()
	{
		try
		{
			synchronized (queue)
			{
				// Each queued command is cancelled before the queue is emptied; any exception is
				// swallowed.
				for (int loop = 0; loop < queue.size(); loop++)
					((DocumentEvent2 )queue.elementAt(loop)).cancel();
			    queue.removeAll();
				queue.notify();
			}
		} catch (Exception e){}
	}
	
	//-----------------------------------------------------------------------------------------

	public void stop (boolean if_finish)
	{
		// stop(false) only signals the worker; stop(true) also blocks in awaitCompletion.
		requestStop();

		if (if_finish)
			awaitCompletion();
	}
	
	public void shutdown()
	{
		stop (true);
	}
	
	//-----------------------------------------------------------------------------------------

	static Class serverEventProcessorClass;

	//-----------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------

	static Class loadClass (String className)
	{
        try
        {
            return Class.forName (className);
        }
        catch (ClassNotFoundException x)
        {
            // A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException as
            // its cause.
            throw (NoClassDefFoundError )new NoClassDefFoundError().initCause (x);
        }
    }
}

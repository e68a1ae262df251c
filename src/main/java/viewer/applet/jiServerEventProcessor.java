/*
 * Command processor that handles only type 174 commands. Each payload is appended to a shared
 * pendingEvents vector, and an EventSender thread, created when needed and reused while alive, is
 * given that vector. cleanup, which runs after the worker loop ends, shuts the sender down, joins
 * it and drops the applet reference.
 */
package viewer.applet;

import java.util.Vector;

import app.document.DocumentEvent2;
import app.net.EventSender;
import ji.v1event.DocumentEvent3;

import valritor.logging.jiLogManager;

/**
Command processor that hands jiFireHttpEvents to a separate sender thread.
*/

public class jiServerEventProcessor extends CommandProcessor
{
	private jiApplet		applet = null;
	private EventSender		httpThread		= null;
	private Vector			pendingEvents	= new Vector();

	//-----------------------------------------------------------------------------------------

	public jiServerEventProcessor (jiApplet app, String name)
	{
		super (name);
		this.applet	= app;
	}
	
	//-----------------------------------------------------------------------------------------

	/**
	Process the event in this thread. There is a single special case to do with jiFireHttpEvents
	*/
	public void processCommand (DocumentEvent2 r)
	{
		// Other types fall through to the empty default and are ignored.
		switch (r.type)
		{
			case 174:	// jiFireHttpEvent
				enqueueEvent (r);
				// A live sender keeps the target it was created with; r.target is used only when a
				// new sender is made.
				if (this.httpThread != null && this.httpThread.isAlive())
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS))
						jiLogManager.logText (super.name, "Reusing existing jiFireHttpEventThread");
				}
				else
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS))
						jiLogManager.logText (super.name, "Creating new jiFireHttpEventThread");
					this.httpThread = new EventSender (pendingEvents, applet, r.target);
					this.httpThread.setDaemon (true);
					this.httpThread.start();
				}
				break;
			default:
		}
	}

	//-----------------------------------------------------------------------------------------

	private void enqueueEvent (DocumentEvent2 r)
	{
		synchronized (pendingEvents)
		{
			// The payload must be a DocumentEvent3 or the cast fails. notifyAll wakes any thread
			// waiting on the vector.
			pendingEvents.add ((DocumentEvent3)r.payload);
			pendingEvents.notifyAll();
		}
	}

	/**
	Called when worker thread is stopping, stops any event senders.
	*/
	
	public void cleanup()
	{
		if (this.httpThread != null)
		{
			try
			{
				this.httpThread.shutdown();
				// join blocks the worker thread until the sender has exited.
				this.httpThread.join();
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				this.httpThread = null;
			}
		}
		applet = null;
	}
}

package app.net;

import java.util.Vector;

import viewer.applet.jiApplet;
import app.util.AppUtil;
import ji.v1event.DocumentEvent3;

import valritor.logging.jiLogManager;

/**
 * EventSender is of type Thread. It sends events from the event queue to the
 * server event handler. EventSender retrieves the first item in the event queue,
 * and sends it to the handler. If there is a failure the event remains in the
 * queue and is retried up to 4 times, after which it will be removed.
 */

public class EventSender extends Thread
{
	/** The applet that requested the DocumentEvent3 */
	private	jiApplet	applet = null;
	/**
	 * The name of the handler.
	 */
	private String handlerName;
	/**
	 * The queue of DocumentEvent3 objects to send
	 */
	private Vector	eventQueue = null;

	/**
	 * Construct an EventSender and register the queue and 
	 * applet with which it should work, and the handler it should send to.
	 * @param queue  the vector of events
	 * @param applet    the applet that requested the DocumentEvent3
	 * @param eventHandlerName  the handler to which the DocumentEvent3 is sent
	 */
	public EventSender(Vector queue, jiApplet applet, String eventHandlerName) {
		this.applet = applet;
		this.handlerName = eventHandlerName;
		setQueue(queue);
	}
	/**
	 * Associate event queue with the EventSender
	 */
	private void setQueue(Vector queue)
	{
		eventQueue = queue;
	}
	/**
	 * Obtain first event in the queue
	 *
	 * @return  The first item in the event queue, a DocumentEvent3, if one exists, otherwise null
	 */
	private DocumentEvent3 nextEvent()
	{
		DocumentEvent3	event = null;
		Vector queue = eventQueue;
		if (queue != null)
		{
			synchronized (queue)
			{
				if (!queue.isEmpty())
					event = (DocumentEvent3)queue.firstElement();
			}
		}
		return event;
	}
	/**
	 * Determines whether or not the queue is empty
	 *
	 * @return  true if the queue is empty, false otherwise
	 */
	private boolean	isQueueEmpty()
	{
		synchronized (eventQueue)
		{
			return eventQueue.isEmpty();
		}
	}
	/**
	 * The method which processes queue items
	 */
	public void run()
	{
		String handlerName = new String(this.handlerName);
		Object serverObject = AppUtil.openResource(applet.getCodeBase(), handlerName, applet.getInstanceId());
		DocumentEvent3 event = null;

		// Counts failures of the event currently at the head of the queue; it is reset only after
		// a successful send.
		int failedEvents = 0;	// The number of times attempting to deliver this event has failed
		// Loop while the applet is running and there are events to be sent
		while (!AppUtil.isSecondFlag(applet.getInstanceId()) && eventQueue != null) {
			// Get next event from the queue - returns null if the queue is empty - which would be the
			// case for the first iteration cycle
			event = nextEvent();
			// if the queue isn't empty, process an item from it
			if (event != null) {
				// Process queue item
				if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS)) {
					jiLogManager.logText(applet.getInstanceId(),"Current event: "+
						  event.getEventId()+", attempt "+(failedEvents+1));
				}
				// For id 5 and description "a b" this appends "id=5&description=a+b" to the server
				// object text.
				StringBuffer eventServerObject = new StringBuffer(serverObject.toString());
				eventServerObject.append("id=").append(event.getEventId()).append("&description=");
				eventServerObject.append(AppUtil.spaceToPlus(event.getDescription(),applet.getInstanceId()));
				if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS)) {
					jiLogManager.logText(applet.getInstanceId(),"Server object = "+eventServerObject.toString());
				}
				boolean eventSuccessfullysent = true;
				// Send the event and validate that it was sent properly
				try {
					try {
						eventSuccessfullysent = sendEvent(eventServerObject.toString(),event);
					}
					catch (Throwable sendEx) {
						eventSuccessfullysent = false;
						jiLogManager.logText(applet.getInstanceId(),"Event ID "+event.getEventId()+" failed to send: "+sendEx);
					}
					// if there was successful delivery of the event, remove the event from the queue,
					// otherwise let the queued event be processed again (until the retry maximum is reached,
					// after which the event will be dropped)
					if (eventSuccessfullysent)
					{
						// The event is only peeked by nextEvent, so it stays at the head until it
						// is sent or dropped here.
						removeFirstEvent();
						failedEvents = 0;
					}
					else {
						// increment number of failed events, and compare with the preset maximum; if we've reached
						// the maximum, then remove the event from the queue; if not, wait 2 seconds then try again
						if (++failedEvents >= 4) {
							jiLogManager.logText(applet.getInstanceId(),"Event ID "+event.getEventId()+
									" has failed to send to serverEventHandler "+ failedEvents + " times, and WILL NOT be retried.");
							// remove the failed event from the queue
							removeFirstEvent();
						}
						else {
							// wait 2 seconds then try again
							try {
								Thread.sleep(2000);
							}
							catch (InterruptedException ex) {
								ex.printStackTrace();
							}
						}

					}
					synchronized (eventQueue) {
						if (eventQueue.isEmpty()) {
							// this thread will 'wait' until the vector is no longer empty;
							// the producer will 'notify' us when an event is added to the Vector;
							// The producer must call notify on this same Vector after adding an
							// event, or this thread stays blocked.
							eventQueue.wait();
						}
					}
				}
				catch(Throwable ex) {
					if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS)) {
						jiLogManager.logText(applet.getInstanceId(),"Command ID "+event.getEventId()+" failed to send");
					}
				}
				// if we are here we have either been NOTIFIED after the add occurs or there was a false notify
				// and there is an event to process.
			}
		}
	}

	/**
	 * Sends a DocumentEvent3 to the server event handler
	 *
	 * @param serverObject  The address of the server object to send the event to
	 * @param event  The event object to be sent to the server object
	 *
	 * @return  True if the event was successfully sent to serverEventHandler, false if not
	 */
	private boolean sendEvent(String serverObject, DocumentEvent3 event) throws Throwable
	{
		boolean eventSuccessfullySent = true;
		Object dataToReceive = AppUtil.httpFetch(serverObject, applet, null, true, applet.getInstanceId(), true);

		// Success only means httpFetch returned something; the response content is not examined.
		if (dataToReceive == null) // in other words, data was not received
		{
			eventSuccessfullySent = false;
		}
		// else the data was received properly.

		return eventSuccessfullySent;
	}
	/**
	 * Removes the first event from the event queue
	 */
	private void removeFirstEvent()
	{
		synchronized (eventQueue)
		{
			eventQueue.remove(eventQueue.firstElement());
		}
	}

	/**
	 * When shutting down the applet forces EventSender to stop sending events
	 */
	public void shutdown() {
		// Clearing and nulling under the lock, then waking a run loop waiting on the queue, makes it
		// see null and stop.
		synchronized (eventQueue) {
			// remove all events and stop
			eventQueue.clear();
			eventQueue.notifyAll();
			eventQueue = null;
		}
	}

}

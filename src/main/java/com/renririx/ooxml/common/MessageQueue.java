package com.renririx.ooxml.common;

import java.util.LinkedList;

/**
 * Represents a communication mechanism between a producer and a consumer. The consumer waits on the queue
 * so long as queue is not closed 
 *
 */
public class MessageQueue
{
	private LinkedList items = new LinkedList();
	private CloseState closeState = new CloseState();

	/**
	 * The closed flag is only touched while holding both the items lock and this object's lock.
	 */
	private class CloseState
	{
			private boolean closed = false;
	}
	
	public MessageQueue()
	{
	}
	
	public void enqueue(Object v)
	{
		synchronized (items)
		{
			items.addLast(v);
			items.notifyAll();
		}
	}
	
	public void close()
	{
		synchronized (items)
		{
			synchronized(closeState)
			{
				closeState.closed = true;
			}
			items.notifyAll();
		}
	}
	
	public Object take()
	{
		synchronized (items)
		{
			// Waits at most once. A wake-up with nothing queued returns null, whether it came from
			// close or was spurious, and an interrupt also returns null.
			if (items.size()==0)
			{
				synchronized(closeState)
				{
					if(closeState.closed)
						return null;
				}
				try
				{
					items.wait();
				}
				catch (InterruptedException e)
				{
					return null;
				}
				// make sure that there is something to take
				if(items.size() == 0)
					return null;
			}
			return (items.removeFirst());
		}
	}
	
	public Object[] takeAll()
	{
		synchronized (items)
		{
			if (items.size()==0)
			{
				synchronized(closeState)
				{
					if(closeState.closed)
						return null;
				}
				try
				{
					items.wait();
				}
				catch (InterruptedException e)
				{
					return null;
				}
				// make sure that there is something to take
				if(items.size() == 0)
					return null;
			}
			// Returns a snapshot; the items stay queued.
			return items.toArray();
		}
	}
}

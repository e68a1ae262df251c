/*
 * Runs conversations in-process. The inherited startConversation sets up the correspondence; this
 * class then loads a user interface for the conversation's layout, tells the client the
 * correspondence exists, registers the view by correspondence id and runs it. Views stay in
 * activeConversations until a cancel or timeout event, or until a response whose action is
 * dismiss. Those paths, and a null response, call nextId, which wakes threads waiting on this
 * instance's monitor.
 */
package ji.conversation.control;

import java.util.HashMap;

import app.document.DocumentFlags;
import app.util.LocalizedException;
import app.util.LocalizedMessage;
import app.util.TimeoutCache;
import ji.conversation.Conversation;
import ji.conversation.ConversationLayout;
import ji.conversation.ConversationResponse;
import ji.conversation.ConversationService;
import ji.conversation.ConversationSource;
import ji.conversation.ConversationView;
import ji.conversation.Correspondence;
import ji.conversation.model.ConversationLoader;
import ji.conversation.model.CorrespondenceResponse;
import ji.conversation.model.jiConversationResponse;
import ji.conversation.ui.UserInterfaceLoader;

public class LocalConversationController extends AbstractConversationControl implements ConversationService
{
	/**
	 * Maps a correspondence id to its ConversationView; entries are removed on cancel, timeout or
	 * dismiss.
	 */
	protected HashMap activeConversations;
	
	public LocalConversationController(String name, String defaultPath)
	{
		super(name, defaultPath);
		activeConversations = new HashMap();
	}
	
	public LocalConversationController(String name)
	{
		// Passes the resolved path as the first argument and the name as the second.
		this(DocumentFlags.resolvePath(name, DocumentFlags.defaultFlags), name);
	}
	
	protected void initRepository(String rootDirectory)
	{
		repository = new ConversationLoader(rootDirectory, logCategory);
	}
	
	protected Correspondence createCorrespondence(String correspondenceId) throws Exception
	{
		CorrespondenceResponse cr = new CorrespondenceResponse(correspondenceId);
		cr.setNew(true);
		return cr;
	}
	
	protected TimeoutCache createTimer()
	{
		return new TimeoutCache(10000, "localConversation");
	}
	
	protected ConversationResponse createResponse(Correspondence correspondence)
	{
		return new jiConversationResponse(correspondence.getId());
	}
	
	public Correspondence startConversation(String conversationId, String viewName, long timeOut, ConversationSource client, String eventSource) throws LocalizedException
	{
		ConversationView dialog = null;
		Correspondence correspondence = null;
		Conversation exchange = null;
		
		try
		{
			correspondence = super.startConversation(conversationId, viewName, timeOut, client, eventSource);
			exchange = correspondence.getConversation();
		}
		catch (Exception ex)
		{
			// LocalizedException passes through unchanged; any other failure becomes an
			// IllegalArgumentException that keeps only the message.
			if (ex instanceof LocalizedException)
			{
				throw (LocalizedException) ex;
			}
				
			throw new IllegalArgumentException(ex.getMessage());
		}
		
		dialog = UserInterfaceLoader.loadUserInterface(exchange.getType(), logCategory);
		
		// Both branches throw with message code 1353; the text distinguishes a missing layout from
		// a layout for which no interface could be loaded.
		if (dialog == null)
		{
			ConversationLayout layout = exchange.getType();
			if (layout == null)
			{
				throw new LocalizedException(new LocalizedMessage(eventSource, 
					1353, (String[]) null, "Invalid configuration:  invalid or missing " + 
					"dialogType attribute for conversation: " + conversationId));
			}
			else
			{
				throw new LocalizedException(new LocalizedMessage(eventSource, 
					1353, (String[]) null,  "Invalid configuration: conversation layout error  " 
					+ layout.getClientType()));
			}
		}
		
		dialog.setConversationName(eventSource);
		dialog.setTheme(repository.getStyles(exchange.getTitle()));
		// event type 7: correspondence created
		client.correspondenceUpdate(new CorrespondenceEvent(correspondence, 7));
		// Registered before start and run so that a cancel or timeout raised by the view can find
		// and close it. The client was given the correspondence just before, so its completion
		// handling finds it already stored.
		activeConversations.put(correspondence.getId(), dialog);
		dialog.start(correspondence, repository, this);
		dialog.run();
		
		return correspondence;
	}
	
	public void correspondenceUpdate(ji.conversation.CorrespondenceEvent ce)
	{
		super.correspondenceUpdate(ce);
		
		switch (ce.getEventType())
		{
			// Cancel and timeout close the view and wake waiters; other codes are handled only by
			// the superclass.
			case 2:
			case 6:
			{
				ConversationView dialog = (ConversationView) activeConversations.remove(ce.getCorrespondence().getId());
				if (dialog != null)
				{
					dialog.close();
				}
				nextId();
				break;
			}
		}
	}
	
	public ConversationResponse submitResponse(ConversationResponse cr, String processId) throws Exception
	{
		// A null response only wakes waiters.
		if (cr == null)
		{
			nextId();
		}
		else
		{	
			cr = super.submitResponse(cr, processId);
			
			ConversationView dialog = null;
			
			if (cr != null)
			{
				dialog = (ConversationView) activeConversations.get(cr.getCorrespondenceId());
				if (dialog != null)
				{
					dialog.update(cr);
				}
				
				// A dismissed view is unregistered here but not closed.
				if ("dismiss".equals(cr.getAction()))
				{
					activeConversations.remove(cr.getCorrespondenceId());
					nextId();
				}
			}
		}
		
		// Always returns null, whatever the superclass replied.
		return null;
	}
	
	/**
	 * Wakes every thread waiting on this controller's monitor; the method is synchronized because
	 * notifyAll requires holding that monitor.
	 */
	private synchronized void nextId()
	{
		notifyAll();
	}
}

/*
 * Runs one named conversation for a document and collects its answers. The constructor picks a
 * handler: a remote control when a default location is given, a parent-document handler in trace
 * mode, and otherwise a local controller. The handler is started with this object as its
 * ConversationSource. It reports back through correspondenceUpdate, which keeps the latest
 * Correspondence and sets the outcome flags. On a completion event the answers are copied into the
 * results map that awaitResults returns, and close must follow start or awaitResults to stop the
 * handler.
 */
package ji.conversation.control;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import app.util.AnswerMap;
import app.util.AppUtil;
import app.util.LocalizedException;
import ji.conversation.Answer;
import ji.conversation.Choice2;
import ji.conversation.ConversationHandler;
import ji.conversation.ConversationHandler2;
import ji.conversation.ConversationSource;
import ji.conversation.Correspondence;
import ji.conversation.CorrespondenceEvent;
import ji.v1event.FeedbackListener;

import valritor.logging.jiLogManager;

public class ConversationController implements ConversationHandler2, ConversationSource
{
	/**
	 * Handler chosen once in the constructor; every start, parameter and stop call is delegated to
	 * it.
	 */
	private ConversationHandler conversation;
	
	private String conversationName;
	
	/**
	 * The same live map is handed out by awaitResults, so answers loaded later by a completion
	 * event appear in it.
	 */
	private AnswerMap results;
	
	/**
	 * Set by a 7 or 8 event and dropped by terminal events; loadResponses reads it, so it must be
	 * set before a completion arrives.
	 */
	private Correspondence correspondence;
	
	private boolean completed;
	private boolean cancelled;
	private boolean processCompleted;
	private boolean timedOut;
	private boolean error;
	
	private String viewName;
	
	public static void runConversation(String conName, String convo)
	{
		// Declared outside the try so the finally block can close a controller whose start failed;
		// if the constructor itself throws, cc stays null and nothing is closed.
		ConversationController cc = null;
		try
		{
			cc = new ConversationController(conName);
			cc.start(convo);
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(conName, ex);
		}
		finally
		{
			if (cc != null)
			{
				cc.close();
			}
		}
	}
	
	public ConversationController(String conName)
	{
		this(conName, null, null, null);
	}
	
	public ConversationController(String conName, String defaultLocation, String layout, FeedbackListener nl)
	{	
		conversationName = conName;
		viewName = layout;
		if (viewName == null)
		{
			viewName = "ViewOne";
		}
		results = new AnswerMap(false);
		
		if (defaultLocation != null)
		{
			// the remote control gets the layout as passed in, without the default
			conversation = new RemoteConversationControl(conversationName, defaultLocation, layout, nl);
			// Only the remote handler gets a payload builder, taken from the license of the
			// document found under this name; with no such document none is set.
			DocumentPanel parent = AppUtil.findParentObject(conName);
			if (parent != null)
			{
				conversation.setPayloadBuilder(parent.getLicense());
			}
		}
		else if (AppUtil.isTrace())
		{
			// If no document is found, ParentDocumentConversation throws IllegalStateException, so
			// this constructor fails too.
			DocumentPanel parent = AppUtil.findParentObject(conName);
			conversation = new ParentDocumentConversation(parent, results);
		}
		else
		{
			conversation = new LocalConversationController(conversationName);
		}
		
		completed = false;
		processCompleted = false;
		cancelled = false;
		timedOut = false;
		error = false;
	}
	
	public void start(String startName)
	{
		try
		{
			// Starts with a timeout of 0, unlike awaitResults; a LocalizedException is logged and
			// shown to the user, while other exceptions propagate to the caller.
			conversation.startConversation(startName, viewName, 0, this, conversationName); 
		}
		catch (LocalizedException ex)
		{
			jiLogManager.handleException(conversationName, ex);
			DialogUtil.showMessage(ex.getMessageWithParentId(conversationName), null, conversationName); 
		}
	}
	
	public Map awaitResults(String startName, Map storedResults) throws LocalizedException
	{
		if (storedResults != null)
		{
			String value = null;
			// Each stored value is cast to String, so a non-String value fails with
			// ClassCastException before the conversation is started.
			for (String key : (Set<String>)storedResults.keySet())
			{
				value = (String) storedResults.get(key);
				
				conversation.putParameter(key, value);
			}
		}
		
		// Parameters are pushed first so the handler already holds them when the conversation
		// begins.
		conversation.startConversation(startName, viewName, 1800000, this, conversationName);
		
		return results;
	}
	
	public Map awaitResults(String startName) throws LocalizedException
	{
		return awaitResults(startName, (Map) null);
	}
	
	public boolean isCompleted()
	{
		return completed;
	}
	public boolean isCancelled()
	{
		return cancelled;
	}
	public boolean isProcessCompleted()
	{
		return processCompleted;
	}
	
	public boolean isTimedOut()
	{
		return timedOut;
	}
	
	public boolean isError()
	{
		return error;
	}
	
	public boolean hasResult(String name)
	{
		return results.containsKey(name);
	}
	
	public String getResult(String name)
	{
		return results.getAnswer(name);
	}
	
	/**
	 * Codes 2, 0, 9 and 6 set cancelled, error, processCompleted and timedOut and drop the
	 * correspondence; 1 sets completed and loads the answers; 7 and 8 only store the event's
	 * correspondence; any other code is ignored.
	 */
	public void correspondenceUpdate(CorrespondenceEvent ce)
	{
		switch (ce.getEventType())
		{
			case 2:
			{
				cancelled = true;
				clearCorrespondence();
				break;
			}
			case 1:
			{
				completed = true;
				loadResponses();
				break;
			}
			case 7:
			{
				correspondence = ce.getCorrespondence();
				break;
			}
			case 0:
			{
				error = true;
				clearCorrespondence();
				break;
			}
			case 9:
			{
				processCompleted = true;
				clearCorrespondence();
				break;
			}
			case 6:
			{
				timedOut = true;
				clearCorrespondence();
				break;
			}
			case 8:
			{
				correspondence = ce.getCorrespondence();
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	private void loadResponses()
	{
		List parameters;
		List choices;
		String[] values;
		Answer pm;
		
		// Assumes an earlier 7 or 8 event stored a correspondence; without one this throws
		// NullPointerException.
		parameters = correspondence.getResponseData().getAnswers();
		if (!parameters.isEmpty())
		{
			for (Iterator i=parameters.iterator(); i.hasNext(); )
			{
				pm = (Answer) i.next();
				if (pm != null)
				{
					choices = pm.getOptions();
					// Answers without options are skipped, so hasResult stays false for them. For
					// an answer whose choices have values a and b, its key maps to {"a", "b"}; a
					// later answer with the same key overwrites the earlier one.
					if (!choices.isEmpty())
					{
						values = new String[choices.size()];
						for (int x=0; x<values.length; x++)
						{
							values[x] = ((Choice2)choices.get(x)).getValue();
						}
						results.put(pm.getKey(), values);
					}
				}
			}
		}
		clearCorrespondence();
	}
	
	protected void clearCorrespondence()
	{
		correspondence = null;
	}
	
	public void close()
	{
		conversation.stop();
	}
}

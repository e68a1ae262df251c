/*
 * Conversation handler that answers from the parent document's saved settings instead of asking
 * anything. The constructor copies those settings into the caller's results map, and every other
 * method is a no-op, returns null or throws. Because startConversation raises no events, a
 * ConversationController using it keeps all outcome flags false.
 */
package ji.conversation.control;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.document.DocumentPanel;
import app.util.AnswerMap;
import ji.conversation.ConversationDefinition2;
import ji.conversation.ConversationHandler;
import ji.conversation.ConversationSource;
import ji.conversation.Correspondence;
import ji.conversation.PayloadBuilder;

public class ParentDocumentConversation implements ConversationHandler
{
	public ParentDocumentConversation(DocumentPanel dp, HashMap results)
	{
		if (dp == null)
		{
			throw new IllegalStateException("Null parent document not permitted.");
		}
		// Null settings leave the results untouched.
		AnswerMap settings = dp.getSettings(false);
		if (settings != null)
		{
			results.putAll(settings);
		}
	}
	
	public void setPayloadBuilder(PayloadBuilder pb)
	{
	}
	
	public void putParameter(String parameterName, String value)
	{
	}
	
	public void exportTo(Map params, OutputStream os) throws Exception
	{
		throw new Exception("Not implemented: invalid use of this subclass");
	}
	
	public ConversationDefinition2 getDefinition(String startId) throws Exception
	{
		throw new Exception("Not implemented: invalid use of this subclass");
	}
	
	public Correspondence startConversation(String startName, String layout, long timeout, ConversationSource client, String eventSource)
	{
		return null;
	}
	
	public Correspondence exportCorrespondence(OutputStream os, Map params) throws Exception
	{
		throw new Exception("Not implemented: invalid use of this subclass");
	}
	
	public void stop()
	{
	}
}

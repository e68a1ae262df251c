/*
 * Serves conversations over streams. exportTo writes a whole conversation definition.
 * exportCorrespondence either turns a request's parameter map into a response for one question
 * group of a stored correspondence, or switches that correspondence to another conversation.
 * Correspondences are looked up through the inherited findCorrespondence, and answers pass through
 * the inherited submitResponse, with the content type chosen per conversation.
 */
package ji.conversation.control;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import app.util.AnswerMap;
import app.util.TimeoutCache;
import ji.conversation.Conversation;
import ji.conversation.ConversationResponse;
import ji.conversation.Correspondence;
import ji.conversation.Question;
import ji.conversation.model.ConversationLoader;
import ji.conversation.model.CorrespondenceResponse;
import ji.conversation.model.jiConversationResponse;
import ji.conversation.model.jiQuestionResponse;

public class ServerConversationController extends AbstractConversationControl
{
	public ServerConversationController(String name, String defaultPath)
	{
		super(name, defaultPath);
	}
	
	/**
	 * Handles a request for an existing correspondence given as an input Map.
	 * If the action is <code>"change"</code>, the requested conversation is
	 * loaded into the correspondence, which is returned.  Otherwise the answers
	 * for the given question group are submitted and the rendered reply is
	 * written to the given OutputStream.
	 * 
	 * @param os the OutputStream.
	 * @param params the input Map of parameters.
	 * @return the Correspondence object, if the action is <code>"change"</code>
	 *  or null otherwise.
	 * @throws Exception if the correspondence, its conversation or the
	 *  question group id is missing or invalid
	 */
	public Correspondence exportCorrespondence(OutputStream os, Map params) throws Exception
	{
		AnswerMap parameters = new AnswerMap(params);
		// The correspondence id is required; a missing or unknown id throws before any other
		// parameter is used.
		String correspondenceId = parameters.getAnswer("correspondenceId");
		if (correspondenceId == null)
		{
			throw new Exception("No correspondenceId provided");
		}
		
		Correspondence cr = findCorrespondence(correspondenceId);
		if (cr == null)
		{
			throw new Exception("Invalid correspondence id");
		}
		
		String clientType = cr.getValue("clientType");
		String action = parameters.getAnswer("action");
		String id = parameters.getAnswer("questionGroup");
		
		Conversation exchange = null;
		boolean isCreate = true;
		// For change, a missing conversationId or a conversation the repository cannot load leaves
		// exchange null, which throws below.
		if ("change".equals(action))
		{
			isCreate = false;
			String conversationId = parameters.getAnswer("conversationId");
			if (conversationId != null)
			{
				exchange = repository.loadConversation(conversationId, clientType);
				if (exchange != null)
				{
					cr.beginConversation(exchange);
					cr.setPreload(true);
				}
			}
		}
		else
		{
			exchange = cr.getConversation();
		}
		
		if (exchange == null)
		{
			throw new Exception(new StringBuffer().append(cr.getConversationId()).append(" conversation missing from correspondence: ").append(correspondenceId).toString());
		}
		
		if (isCreate)
		{
			// Every action other than change reaches here, including a null action.
			int currentId = -1;
			
			if (id == null)
			{
				throw new Exception("Missing questionGroup id.");
			}
			
			try
			{
				// The group id must parse as an int; for example "abc" throws "Invalid
				// questionGroup id:  abc".
				currentId = Integer.parseInt(id);
			}
			catch (Exception ex)
			{
				throw new Exception(new StringBuffer("Invalid questionGroup id:  ").append(id).toString());
			}
			
			jiConversationResponse response = new jiConversationResponse();
			response.setCorrespondenceId(correspondenceId);
			response.setClientType(clientType);
			response.setQuestionGroup(currentId);
			response.setAction(action);
		
			String name = null;
			Question pq = null;
			jiQuestionResponse questionResponse = null;
			parameters.keySet().iterator();
			
			// One answer is added per question on the page, in page order. A question with no
			// matching parameter still gets an answer with no values set, and parameters that name
			// no question are ignored.
			for (Iterator j=exchange.getPage(currentId).getQuestions().iterator(); j.hasNext(); )
			{
				pq = (Question) j.next();
				name = pq.getId();
			
				questionResponse = new jiQuestionResponse();
				questionResponse.setQuestion(pq);
				if (parameters.containsKey(name))
				{
					questionResponse.setValues(parameters.getAnswers(name));
				}
				response.addAnswer(questionResponse);
			}
			
			// The correspondence id doubles as the process id; when no reply comes back, nothing
			// is written to the stream.
			ConversationResponse reply = super.submitResponse(response, correspondenceId);
			if (reply != null)
			{
				reply.writeTo(os, getContentType(exchange));
			}
			// Cleared so that only a change request returns the correspondence.
			cr = null;
		}
		
		return cr;
	}
	
	public void exportTo(Map params, OutputStream os) throws Exception
	{
		AnswerMap pairs = new AnswerMap();
		pairs.putAll(params);
		
		String conversationId = pairs.getAnswer("conversationId");
		String clientType = pairs.getAnswer("clientType");
		
		// Both keys may be absent; if loadConversation returns null, the write below throws
		// NullPointerException.
		Conversation exchange = repository.loadConversation(conversationId, clientType);
		exchange.writeTo(os, getContentType(exchange));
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
		// Same cache settings as the local controller, differing only in the cache name.
		return new TimeoutCache(10000, "serverConversation");
	}
	
	protected ConversationResponse createResponse(Correspondence correspondence)
	{
		return new jiConversationResponse(correspondence.getId());
	}
}

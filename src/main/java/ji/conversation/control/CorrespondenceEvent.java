/*
 * Immutable event pairing a Correspondence with an integer type code that handlers switch on.
 */
package ji.conversation.control;

import ji.conversation.Correspondence;

public class CorrespondenceEvent implements ji.conversation.CorrespondenceEvent
{ 
	/**
	 * Indexed by event type only in toString; getEventType returns the raw code.
	 */
	private static final String[] eventNames = {"error", "completed", "cancelled", "validated", 
												"invalid", "updated", "timeout", "created", 
												"processCompleted", "dismissed"};
	
	private Correspondence correspondence;
	
	private int eventType;
	
	public CorrespondenceEvent(Correspondence cr, int type)
	{
		correspondence = cr;
		eventType = type;
	}
	
	public String toString()
	{
		String typeName = null;
		
		// Codes outside 0..9 print as, for example, "*INVALID* eventType=12" rather than failing.
		// The correspondence must be non-null, because its ids are always appended.
		if (eventType >= 0 && eventType < eventNames.length)
		{
			typeName = eventNames[eventType];
		}
		else
		{
			typeName = new StringBuffer("*INVALID* eventType=").append(eventType).toString();
		}
		
		StringBuffer sb = new StringBuffer("CorrespondenceEvent:  ");
		sb.append(typeName).append("; ");
		sb.append("correspondenceId=");
		sb.append(correspondence.getId());
		sb.append("; conversationId="); 
		sb.append(correspondence.getConversationId());
		return sb.toString();
	}
	
	public int getEventType() 
	{ 
		return eventType; 
	}
	
	public Correspondence getCorrespondence()
	{
		return correspondence;
	}
}

package ji.conversation.model;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ji.conversation.Answer;
import ji.conversation.ConversationMessage;
import ji.conversation.ConversationResponse;
import ji.conversation.ConversationTemplate;
import ji.conversation.Page;
import ji.conversation.Question;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiMessageData;

/**
 * The root of a correspondence document: the ids, action and question group of the exchange as
 * attributes, the answers as questionResponse children and messages as messageData children.
 */
public class jiConversationResponse extends XmlNode implements ConversationResponse {
	private static final Object[][] childTypes = {
		{"questionResponse", new jiQuestionResponse().getClass()},
		{"messageData", new jiMessageData().getClass()}
	};

	private transient ji.conversation.Conversation conversation;
	/** 1 after the question group went up, -1 after it went down, else 0 */
	private transient int direction;

	public jiConversationResponse() {
		super("Correspondence");
		setChildClasses(childTypes);
	}

	public jiConversationResponse(String correspondenceId) {
		this();
		setCorrespondenceId(correspondenceId);
	}

	public String getCorrespondenceId() { return getAttribute("correspondenceId"); }
	public void setCorrespondenceId(String id) { setAttribute("correspondenceId", id); }
	public String getConversationId() { return getAttribute("conversationId"); }
	public String getClientType() { return getAttribute("clientType"); }
	public void setClientType(String clientType) { setAttribute("clientType", clientType); }
	public String getAction() { return getAttribute("action"); }
	public void setAction(String action) { setAttribute("action", action); }
	public void setSessionId(String sessionId) { setAttribute("sessionId", sessionId); }
	public void setViewName(String viewName) { setAttribute("viewName", viewName); }

	/** The handle of the correspondence: a currentPage value, else the correspondence id. */
	public String getCurrentPage() {
		String page = getValue("currentPage");
		return page == null ? getCorrespondenceId() : page;
	}

	public int getQuestionGroup() {
		return getIntAttribute("questionGroup", 0);
	}

	public void setQuestionGroup(int group) {
		int current = getQuestionGroup();
		direction = group > current ? 1 : (group < current ? -1 : 0);
		setIntAttribute("questionGroup", group);
	}

	public boolean isMovingForward() { return direction > 0; }
	public boolean isMovingBackward() { return direction < 0; }

	public ji.conversation.Conversation getConversation() {
		return conversation;
	}

	public void setConversation(ji.conversation.Conversation conversation) {
		this.conversation = conversation;
		if(conversation != null) {
			setAttribute("conversationId", conversation.getId());
		}
	}

	/** Drops the conversation. */
	public void close() {
		conversation = null;
	}

	/** Forgets the answers and messages. */
	public void reset() {
		removeChildren("questionResponse");
		removeChildren("messageData");
	}

	/**
	 * The answer with that question id. A missing answer to a question of the conversation is made
	 * with the question's default values.
	 */
	public Answer getAnswer(String questionId) {
		for(Iterator iterate = getAnswers().iterator(); iterate.hasNext();) {
			jiQuestionResponse answer = (jiQuestionResponse)iterate.next();
			if(questionId != null && questionId.equals(answer.getKey())) {
				if(answer.question == null && conversation != null) {
					answer.question = conversation.getReference(questionId);
				}
				return answer;
			}
		}
		Question question = conversation == null || questionId == null ? null : conversation.getReference(questionId);
		if(question == null) {
			return null;
		}
		jiQuestionResponse answer = new jiQuestionResponse();
		answer.setQuestion(question);
		addChild(answer);
		return answer;
	}

	public List getAnswers() {
		return getChildren("questionResponse");
	}

	public List getAnswers(Page page) {
		ArrayList list = new ArrayList();
		if(page != null) {
			for(Iterator iterate = page.getQuestions().iterator(); iterate.hasNext();) {
				Answer answer = getAnswer(((Question)iterate.next()).getId());
				if(answer != null) {
					list.add(answer);
				}
			}
		}
		return list;
	}

	/** Adds the answer itself, so both responses see its values; an answer to the same question stays. */
	public void addAnswer(Answer answer) {
		for(Iterator iterate = getAnswers().iterator(); iterate.hasNext();) {
			if(((Answer)iterate.next()).getKey().equals(answer.getKey())) {
				return;
			}
		}
		addChild((XmlNode)answer);
	}

	/** Makes the answers of the page's questions. */
	public void linkChild(Page page, String parentId, boolean create) {
		if(create) {
			getAnswers(page);
		}
	}

	/** Copies the values of another response's answer into the answer here; null values are placeholders and stay out. */
	public void record(Answer answer) {
		Answer stored = getAnswer(answer.getKey());
		if(stored == null || stored == answer) {
			return;
		}
		stored.reset();
		String[] values = answer.getValues();
		for(int a = 0; a < values.length; a++) {
			if(values[a] != null) {
				stored.getChild(values[a]);
			}
		}
	}

	/**
	 * Checks each shown answer of the page: its values are first marked valid with no message, then
	 * the question's constraints mark the values they refuse.
	 */
	public void update(Page page, String conversationName) {
		for(Iterator iterate = page.getQuestions().iterator(); iterate.hasNext();) {
			String id = ((Question)iterate.next()).getId();
			Answer answer = getAnswer(id);
			if(answer == null || answer.isHidden()) {
				continue;
			}
			for(Iterator values = answer.getOptions().iterator(); values.hasNext();) {
				jiResponseValue value = (jiResponseValue)values.next();
				value.setValid(true);
				value.removeChildren("message");
			}
			for(Iterator constraints = conversation.getItems(id).iterator(); constraints.hasNext();) {
				((ConversationTemplate)constraints.next()).setConstraint(this, conversationName);
			}
		}
	}

	/** Accepts the answers of the page as they are, without checking them. */
	public void refresh(Page page) {
		for(Iterator iterate = getAnswers(page).iterator(); iterate.hasNext();) {
			for(Iterator values = ((Answer)iterate.next()).getOptions().iterator(); values.hasNext();) {
				((jiResponseValue)values.next()).setValid(true);
			}
		}
	}

	public boolean isValid(Page page) {
		if(page != null) {
			for(Iterator iterate = getAnswers(page).iterator(); iterate.hasNext();) {
				Answer answer = (Answer)iterate.next();
				if(!answer.isHidden() && !answer.isValid()) {
					return false;
				}
			}
		}
		return true;
	}

	public void setVisible(String questionId, boolean visible) {
		Answer answer = getAnswer(questionId);
		if(answer != null) {
			answer.setRequired(!visible);
		}
	}

	public boolean isFiltered(String questionId) {
		Answer answer = getAnswer(questionId);
		return answer != null && answer.isHidden();
	}

	public List getMessages() {
		return getChildren("messageData");
	}

	public ConversationMessage getMessage(String index) {
		List messages = getMessages();
		int i = -1;
		try {
			i = Integer.parseInt(index);
		} catch(NumberFormatException e) {
		}
		return i >= 0 && i < messages.size() ? (ConversationMessage)messages.get(i) : null;
	}

	/** Writes the answers of the page's questions. */
	public void writePage(Page page, OutputStream stream, String format) {
		try {
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
			for(Iterator iterate = getAnswers(page).iterator(); iterate.hasNext();) {
				((XmlNode)iterate.next()).writeTo(pw, 1);
			}
			pw.flush();
		} catch(UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public void writeMessages(XmlNode messages, PrintWriter pw, String format) {
		if(messages != null) {
			messages.writeTo(pw, 1);
		}
	}
}

package ji.conversation.model;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ji.conversation.Choice2;
import ji.conversation.ConversationLayout;
import ji.conversation.ConversationTemplate;
import ji.conversation.Page;
import ji.conversation.Question;
import ji.conversation.QuestionSet;
import ji.parser.xml.PathStep;
import ji.parser.xml.XmlNode;
import ji.parser.xml.XmlText;
import ji.parser.xml.tag.jiValidationValueNode;
import ji.persistence.PersistentDocument;
import app.util.MultiValueMap;

/** Represents a conversation definition */
public class Conversation extends PersistentDocument implements ji.conversation.Conversation {

	/**
	 * Selects the responseConstraints nodes whose cdyn attribute is "true"; getParameterNames
	 * reads their questionId attributes.
	 */
	private static PathStep constraintPath =
		new PathStep("responseConstraints", "cdyn", "true");

	public Conversation(String conversationId) throws Exception {
	    super(800, null, null);

		// Sets the conversation id attribute
		setId(conversationId);
	}

	/**
	 * Copies conv under the same id. conv's root is merged into the new root, and then styles is
	 * appended as an extra child.
	 */
	public Conversation(Conversation conv, jiConversationLayout styles) throws Exception {
		this(conv.getId());
		
		//Merge the constraints and interface descriptions into the root document
		conv.root.mergeInto(root);
		
		root.addChild(styles);
	}
	
	/**
	 * The tag name is ignored, so the root is always a jiConversationNode.
	 */
	protected XmlNode makeRoot(String rootTag) {
		return new jiConversationNode(null);
    }

	/** Returns true if this conversation is of the message type */
	public boolean isComplete() {
		return "message".equals(root.getAttribute("type"));
	}

	/** Returns the dialog file that provides this conversations interface */
	public String getDialogFile() {
		// Returns null when the dialogType attribute is absent; otherwise ".xml" is appended, so
		// "basic" becomes "basic.xml".
		String dialog = root.getAttribute("dialogType");

		if(dialog != null) {
			dialog += ".xml";
		}

		return dialog;
	}

	/** Returns the conversation "title" */
	public String getValue(String key) {
		return XmlText.getValue(root.firstChild("title"), key);
	}

	/** Returns the question whose Id is given */
	public Question getReference(String questionId) {
		// The question id is spliced into the path text as is.
		String path = "questionGroup/question[@id=" + questionId + "]";
		return (Question)root.selectFirst(PathStep.parse(path));
	}

	/** Returns the interface description */
	public ConversationLayout getType() {
		return (ConversationLayout)root.firstChild("conversationLayout");
	}

	/** Returns the name of the style sheet for this conversation */
	public String getTitle() {
		// Returns null when styleSpec is absent; otherwise ".xml" is appended.
		String title = root.getAttribute("styleSpec");
		if(title != null) {
			title += ".xml";
		}
		return title;
	}

	/** Returns the conversation id for this conversation */
	public String getId() {
		return root.getAttribute("id");
	}

	/** Sets the conversation id for this conversation */
	public void setId(String id) {
		root.setAttribute("id", id);
	}
	
	public PersistentDocument create(String id) throws Exception {
		return new Conversation(id);
	}

	/** Returns the file name of this conversation */
	public String getExternalId() {
		// With no id attribute, string concatenation yields "null.xml".
		return root.getAttribute("id") + ".xml";
	}

	/** Flag to indicate an instance that has not yet been persisted */
	private boolean newFlag;
	
	public boolean isNew() {
		return newFlag;
	}
	
	public void setNew(boolean isNew) {
		newFlag = isNew;
	}
	
	/** Returns true if this conversations supports user parameters */
	public boolean hasParameters() {
		return root.attributeEquals("cdyn", "true");
	}

	/** Returns a list of the names of parameters supported by this conversation */
	public String[] getParameterNames() {
		List list =  root.selectList(constraintPath);
		String[] names = new String[list.size()];

		for(int a = 0; a < names.length; a++) {
			names[a] = ((XmlNode)list.get(a)).getAttribute("questionId");
		}

		return names;
	}

	public void setPayload(MultiValueMap payload) throws Exception {
		List list = null;
		// Only keys with a non-empty list are applied. Each applied key needs a fixed constraint
		// with a dynamic validation node. If one is missing, an IllegalStateException is thrown,
		// and keys handled before it keep their new values.
		for(String key : (Set<String>)payload.keySet()) {
			list = payload.getList(key);
			if(list != null && !list.isEmpty()) {
				PathStep path = PathStep.parse("responseConstraints[@questionId=" + key + "]/" +
					"constraint" + "[@type=fixed]/" + "validation" + "[@dynamic=true]");

				XmlNode validation = root.selectFirst(path);
				if(validation != null) {
					validation.setValues(list);
				} else throw new IllegalStateException("Inconsistent or missing conversation definition path: " + " " + path);
			}
		}
	}
	protected String getDocType() { return "conversation"; }
	protected String getPublicId() { return "-//GALRANIX//DTD conversation 1.0 XML//EN"; }

    public String getLabel(String questionId) {
		return root.getAttributeAt(PathStep.parse("responseConstraints[@questionId=" +
			questionId + "]"), "type");
    }
    public List getItems(String questionId) {
		return root.selectList(PathStep.parse("responseConstraints[@questionId=" +
			questionId + "]/" + "constraint"));
    }
    public String[] getNames() {
		String[] names = null;
		// The set removes ids that repeat across pages, so the order of the returned names is
		// unspecified.
		HashSet hset = new HashSet();
		
		// With no pages this returns an empty array, not null.
		int length = this.getPageCount();
		if(length != 0) {
			
			List list = null;
			Page page;
			for(int a = 0; a < length; a++) {
				page = this.getPage(a);
				list = page.getQuestions();
				for(int b = 0, num = list.size(); b < num; b++) {
					hset.add(((Question)list.get(b)).getId());
				}
			}
		}
		
		names = new String[hset.size()];
		Iterator iterate = hset.iterator();
		for(int a = 0; iterate.hasNext(); a++) {
			names[a] = (String)iterate.next();
		}
		
        return names;
    }
    public List getValidators(String questionId) {
		List list = root.selectList(PathStep.parse("questionConstraints[@questionId=" +
					questionId + "]/constraint[@type=available]"));
		return list;
	}
	public List getQuestions(String questionId) {
		List list = root.selectList(PathStep.parse("questionConstraints[@questionId=" +
					questionId + "]/constraint[@type=enable]"));
		return list;
	}

    public Page getPage(int page) {
		return (Page)root.getChildAt("questionGroup", page);
    }
	
	public boolean hasPage(int page) {
		return page >= 0 && page < this.getPageCount();
	}
	
    public int getPageCount() {
		return root.countChildren("questionGroup");
	}

	/** Write this conversation to the given output stream
	 */
	public void writeTo(OutputStream os, String enc) throws IllegalArgumentException {
		root.writeTo(os, enc);
	}

	/** Retrieves the first validation value of the given question */
	public String getTemplate(String name) {
		String template = null;
		
		ConversationTemplate mod = getDefinition(name);
		if(mod != null) {
			Choice2 value = mod.getValidation();
			if(value != null) {
				template = value.getValue();
			}
		}
		return template;
	}

	/**
	 * Returns the model of the question's fixed validation node, or null when there is none.
	 */
	public ConversationTemplate getDefinition(String name) {
		ConversationTemplate mod = null;
		XmlNode doc = root.selectFirst(PathStep.parse("responseConstraints[@questionId=" +
					name + "]/" + "constraint" + "[@type=fixed]/validation"));

		if(doc != null) {
			mod = (ConversationTemplate)doc.getModel();

		}
		return mod;
	}

	public QuestionSet getQuestion(String id, int index) {
		QuestionSet set = null;

		//Search the fixed constraint first
		XmlNode node = root.selectFirst(PathStep.parse("responseConstraints[@questionId=" +
					id + "]/" + "constraint" + "[@type=fixed]/validation" +
					"/value[@index=" + index + "]"));
		
		if(node == null) {
			node = root.selectFirst(PathStep.parse("responseConstraints[@questionId=" +
					id + "]/" + "constraint" + "[@type=boolean]/validation" +
					"/value[@index=" + index + "]"));
		}
		
		if(node != null) {
			if(node instanceof QuestionSet) {
				set = (QuestionSet)node;
			} else {
				// Any node that is not a QuestionSet must be a jiValidationValueNode, which is
				// wrapped in a ValueAdapter.
				set = new ValueAdapter((jiValidationValueNode)node);
			}
		}

		return set;
	}

	/** Scans the question path and inserts the default constraint into any question
		nodes that lack constraints */
	public void addDefaultConstraints() throws Exception {
		jiResponseConstraintNode node;
		XmlNode xmlNode;
		
		Iterator groups = root.getChildren("questionGroup").iterator();
		Iterator questions = null;
		String id = null;

		jiResponseConstraintsNode constraints = null;
		
		PathStep path = null;
		while(groups.hasNext()) {
			questions = ((XmlNode)groups.next()).getChildren("question").iterator();
			while(questions.hasNext()) {
				xmlNode = (XmlNode)questions.next();
				id = xmlNode.getAttribute("id");
				
				path = new PathStep("responseConstraints", "questionId", id);
				constraints = (jiResponseConstraintsNode)root.selectFirst(path);
				if(constraints == null) {
					constraints = new jiResponseConstraintsNode();
					constraints.setAttribute("questionId", id);
					root.addChild(constraints);
				}
				
				// Try to use the default
				if(!constraints.hasChild("constraint")) {
					node = new jiResponseConstraintNode();
					node.setQuestionId(id);
					node.setAttribute("type", "default");
					// addChild on the constraints node also copies its questionId onto the new
					// constraint.
					constraints.addChild(node);
				}
			}
		}
	}
}

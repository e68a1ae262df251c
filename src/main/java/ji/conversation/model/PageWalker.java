/*
 * Turns a layout page template into the flat list of component nodes to render for one
 * conversation page. collectPages mirrors the layout XML tree as a tree of WalkNode objects, each
 * holding the page's questions, summaries and response messages, then walks it depth first from
 * the root with a fresh QuestionData. Blocks typed questions, summary or message re-walk their own
 * subtree once per item. Components that match their page constraint are copied, styled, stamped
 * with index and question id, and nested under the nearest copied ancestor component or appended
 * to the result. Walk counts bounded by each node's repeat count keep a subtree from being emitted
 * more often than it allows.
 */
package ji.conversation.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ji.conversation.ConversationDefinition;
import ji.conversation.ConversationResponse;
import ji.conversation.ConversationTemplate;
import ji.conversation.Page;
import ji.conversation.Question;
import ji.conversation.StyleConstraints;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiMessageData;

public class PageWalker {
	/**
	 * Attributes that receive the current question id on a copied component; only the first one
	 * present on the component is set.
	 */
	private static final String[] questionKeys = { "questionId", "response",
		"errorId",
		"propertyId" };

	/**
	 * Attributes that receive the message index on a copied component; again only the first one
	 * present is set.
	 */
	private static final String[] messageKeys = { "msgId", "msgText" };

	private ConversationDefinition conversationDef;
	private ji.conversation.Conversation conversation;
	private String style;

	PageWalker(ConversationDefinition conversationDef, ji.conversation.Conversation conversation) {

		this.conversationDef = conversationDef;
		// getTitle yields the conversation's style sheet name, which applyStyle later uses to
		// resolve each component's named style.
		this.style = conversation.getTitle();
		this.conversation = conversation;
	}

	public Collection collectPages(Page pageRef, jiConversationPage pageNode,
		ConversationResponse responses) {
		// The page count lets every WalkNode evaluate the isLast and hasNext page constraints.
		WalkNode walker = new WalkNode(pageNode, pageRef, responses, conversation.getPageCount());

		ArrayList result = new ArrayList();

		// Index -1 means no repeat index, so components get no index attribute unless a
		// constrained block or a message block supplies one.
		walker.walk(null, null, new QuestionData(), null, result, -1, null);

		return result;
	}

	static ji.conversation.Conversation getConversation(PageWalker walker) {
		return walker.conversation;
	}

	static String[] getMessageKeys() {
		return messageKeys;
	}
	
	static String[] getQuestionKeys() {
		return questionKeys;
	}
	
	static String getStyleSpec(PageWalker walker) {
		return walker.style;
	}
	
	static ConversationDefinition getDefinition(PageWalker walker) {
		return walker.conversationDef;
	}

	/**
	 * Mirror of one layout XML node with its walk state: how often it has been emitted, the copy
	 * it produced last, and the page data it needs.
	 */
	private class WalkNode {
		XmlNode node;
		/**
		 * Last copy of node made by the component branch; descendants nest their own copies into
		 * it through tryAddComponent.
		 */
		XmlNode component;
		
		List questions;
		List summaries;
		List messages;
		ConversationResponse filter;

		WalkNode parent;
		int walkCount = 0;
		ArrayList children;

		int childIndex = 0;
		int pageIndex;
		int pageCount;

		WalkNode(XmlNode node, Page page, ConversationResponse filter, int count) {
			this(node, null, page, filter, count);
		}
		
		WalkNode(XmlNode node, WalkNode parent, Page page, ConversationResponse filter, int count) {
			WalkNode childNode;
			Iterator iterate;

			this.node = node;
			this.parent = parent;

			children = new ArrayList();
			this.pageCount = count;
			
			if(page != null) {
				this.pageIndex = page.getNumber();
				this.questions = page.getQuestions();
				// Empty lists become null so that the null checks in walk also skip blocks on
				// pages with nothing to show.
				if(questions != null && questions.isEmpty()) {
					questions = null;
				}
				
				this.summaries = page.getSummaries();
				if(summaries != null && summaries.isEmpty()) {
					summaries = null;
				}
				
				// Response messages are only read from a filter; without one, message blocks are
				// never expanded.
				if(filter != null) {				
					this.messages = filter.getMessages();
					if(messages != null && messages.isEmpty()) {
						messages = null;
					}
				}
			}
			this.filter = filter;

			// Create children
			if(node.hasChildren()) {
				iterate = node.childIterator();
				if(iterate != null) {
					while(iterate.hasNext()) {
						childNode = new WalkNode((XmlNode)iterate.next(),
							this, page, filter, count);
						children.add(childNode);
					}
				}
			}
		}

		/**
		 * Climbs from this node through its ancestors and adds config to the first one whose
		 * latest copy is a component, returning false when none is found so the caller puts config
		 * at the top level of the result list.
		 */
		boolean tryAddComponent(XmlNode config) {
			boolean added = false;

			if(component != null && "component".equals(component.getTagName())) {
				component.addChild(config);
				added = true;
			}

			if(!added && parent != null) {
				added = parent.tryAddComponent(config);
			}

			return added;
		}

		/** Collects the data needed to fill this node into the given collection.
		 * The list is populated using a depth-first preorder traversal of the schema
		 */
		WalkNode walk(Question question, ConversationTemplate template,
			QuestionData data, String type, List list, int index, jiMessageData comment) {
			int count = 1;
			boolean walked = false;
			WalkNode child = null;

			String tag = node.getTagName();

			// A questions block expands once per unfiltered page question: it clears the consumed
			// flag, picks the first validated template among the question's response constraints,
			// reads the responseConstraints type attribute, and walks this same node again with
			// the question set, so the inner call skips this branch and walks the children.
			if(question == null && questions != null &&
				"block".equals(tag) && node.attributeEquals("type", "questions")) {

				for(Iterator qcvs = questions.iterator(); qcvs.hasNext();) {
					// Counted before the filter check, so questions skipped as already answered
					// are still included in the potential count.
					data.incrementPotentialQuestionCount();

					template = null;
					data.setConsumed(false);
					question = (Question)qcvs.next();
					
					// Skip if the question was previously answered
					if(filter != null && filter.isFiltered(question.getId())) {
						continue;
					}

					List list2 = PageWalker.getConversation(PageWalker.this).getItems(question.getId());
					if(!list2.isEmpty()) {
						for(Iterator lcvs = list2.iterator(); lcvs.hasNext();) {
							template = (ConversationTemplate)lcvs.next();
							if(template.isValidated()) {
								break;
							}
							template = null;
						}
					}

					type = PageWalker.getConversation(PageWalker.this).getLabel(question.getId());
					walk(question, template, data, type, list, index, comment);

					data.incrementIndex();
				}
			} else if(question == null && summaries != null &&
				"block".equals(tag) && node.attributeEquals("type", "summary")) {

				String reference;
				for(Iterator scvs = summaries.iterator(); scvs.hasNext();) {
					data.setConsumed(false);
					// Summary entries name a question by id; the question is fetched by reference
					// and walked like a page question, with the constraint type looked up for that
					// id.
					reference = ((jiSummaryNode)scvs.next()).getAttribute("id");
					
					// Skip if the question was previously answered
					if(filter != null && filter.isFiltered(reference)) {
						continue;
					}

					question = PageWalker.getConversation(PageWalker.this).getReference(reference);
					walk(question, template, data, PageWalker.getConversation(PageWalker.this).getLabel(reference), list, index, comment);

					data.incrementIndex();
				}
			} else if(question == null && comment == null && messages != null &&
				"block".equals(tag) &&
				node.attributeEquals("type", "message")) {
				// Each message is walked with its position as index and itself as comment; the
				// non-null comment keeps the inner call out of this branch.
				jiMessageData message;
				int messageIndex = -1;

				for(Iterator citerate = messages.iterator(); citerate.hasNext();) {
					messageIndex++;
					message = (jiMessageData)citerate.next();

					walk(question, template, data, type, list, messageIndex, message);
				}
			} else if("component".equals(tag)) {
				// Copy the node and add all autofilled fields
				if(matchesPageConstraint(node)) {
					walked = true;

					component = node.copy();
					
					// Add all the styling constraints
					component.setComponent(true);
					applyStyle(component);
					
					
					if(parent != null) {
						if(!parent.tryAddComponent(component)) {
							list.add(component);
						}
					} else {
						list.add(component);
					}

					// Example: in a constrained block over a template with three value nodes,
					// index is 0, 1 and 2 on successive passes, so the three copies get index 0, 1
					// and 2.
					if(index != -1) {
						component.setIntAttribute("index", index);
					}

					// The first message key present is overwritten with the same index, pointing
					// the component at its message.
					for(int a = 0; a < getMessageKeys().length; a++) {
						if(component.hasAttribute(getMessageKeys()[a])) {
							component.setIntAttribute(getMessageKeys()[a], index);
							break;
						}
					}

					for(int a = 0; a < getQuestionKeys().length; a++) {
						if(component.hasAttribute(getQuestionKeys()[a])) {
							component.setAttribute(getQuestionKeys()[a], question.getId());
							break;
						}
					}
				}
			} else if ("input".equals(tag) &&
				((type == null && question != null) ||
				(type != null && type.equals(node.getAttribute("type"))))) {
				walked = true;
				data.setConsumed(true);
			} else if (parent == null) {
				walked = true;
			} else if("block".equals(tag)) {
				if(question == null) {
					walked = true;
				} else if(template != null && node.attributeEquals("mode", "constrained")) {
					count = template.getValueNodes().size();
					walked = true;
				} else if(!data.isConsumed()) {
					walked = true;
				}
			}

			// Add the rest to the list
			for(int a = 0; a < count; a++) {
				childIndex = 0;
				reset();
				
				if(count != 1) {
					index = a;
				}
				while(walked && childIndex < children.size()) {
					child = (WalkNode)children.get(childIndex++);
					if(child.hasMoreWalks()) {
						child.walk(question, template, data, type, list, index, comment);
					}
				}
			}
			
			if(walked) {
				walkCount++;
			}
			
			// Returns the last child visited, or null when no child was walked.
			return child;
		}

		void reset() {
			walkCount = 0;
			for(int a = 0; a < children.size(); a++) {
				((WalkNode)children.get(a)).reset();
			}
		}

		boolean hasMoreWalks() {
			// walkCount rises once per walk that emitted this node, so a node with repeat count 1
			// is visited at most once between resets.
			return walkCount < node.getRepeatCount();
		}

		public String toString() {
			StringBuffer value = new StringBuffer();
			dump(value, 0);

			return value.toString();
		}

		/**
		 * Writes one tab-indented line per node, depth first, for toString.
		 */
		private void dump(StringBuffer builder, int level) {
			for(int a = 0; a < level; a++) {
				builder.append("\t");
			}
			builder.append(node.getTagName()).append(": walkCount=").append(walkCount).
			append(", childIndex=").append(childIndex).
			append(", ").append(node.describe()).
			append("\n");

			for(Iterator iterate = children.iterator(); iterate.hasNext();) {
				((WalkNode)iterate.next()).dump(builder, level + 1);
			}
		}

		/**
		 * Resolves the node's style attribute against the conversation's style sheet; constraints
		 * of another StyleConstraints type are copied key by key into a new jiLayoutConstraints,
		 * since setConstraints takes only that class.
		 */
		private void applyStyle(XmlNode node) {
			StyleConstraints sc = PageWalker.getDefinition(PageWalker.this).getStyle(node.getAttribute("style"), getStyleSpec(PageWalker.this));

			try {
				node.setConstraints((jiLayoutConstraints)sc);
			} catch (ClassCastException cce) {
				jiLayoutConstraints nc = new jiLayoutConstraints();

				Iterator keys = sc.getKeys();
				String key = null;
				while(keys.hasNext()) {
					key = (String)keys.next();
					nc.put(key, sc.getValue(key));
				}

				node.setConstraints(nc);
			}
		}

		/**
		 * Example: with pageCount 3 and pageIndex 2, isLast and hasPrev include the component
		 * while isFirst and hasNext drop it; values are compared case-insensitively.
		 */
		private boolean matchesPageConstraint(XmlNode node) {
			boolean include = true;
			if(node.hasAttribute("pageConstraint")) {
				String type = node.getAttribute("pageConstraint").toLowerCase(Locale.ENGLISH);
				if("isfirst".equals(type)) {
					include = pageIndex == 0;
				} else if("islast".equals(type)) {
					include = pageIndex == pageCount - 1;
				} else if("hasprev".equals(type)) {
					include = pageIndex != 0;
				} else if("hasnext".equals(type)) {
					include = pageIndex != pageCount - 1;
				} else {
					// Unrecognized constraint attribute - prevent transfer of the attribute
					try {
						node.removeAttribute("pageConstraint");
					} catch (Exception pce) {
						include = false;
					}
				}
			}

			return include;
		}
	}
}

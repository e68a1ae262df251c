/*
 * Holds one correspondence as a persistent XML document whose root is the jiConversationResponse
 * that collects a conversation's answers. Identifiers such as conversationId, correspondenceId,
 * definitionId and parentId are stored as attributes on that root. Answers are recorded through
 * buildResponse or getPage, and lifecycle methods report to registered listeners through numbered
 * CorrespondenceEvents. writeResponse serializes the answers together with the current page. After
 * release, methods that use the response can no longer be called.
 */
package ji.conversation.model;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;

import ji.conversation.Answer;
import ji.conversation.Conversation;
import ji.conversation.ConversationLayout;
import ji.conversation.ConversationResponse;
import ji.conversation.ConversationSource;
import ji.conversation.Correspondence;
import ji.conversation.Page;
import ji.conversation.PayloadBuilder;
import ji.conversation.Question;
import ji.conversation.control.CorrespondenceEvent;
import ji.parser.xml.XmlNode;
import ji.persistence.PersistentDocument;
import app.util.ExpiringCorrespondence;

public class CorrespondenceResponse extends PersistentDocument implements Correspondence, ExpiringCorrespondence {
    private Conversation conversation;
    private jiConversationResponse response;
    private boolean newFlag;
    private String conversationId;
    private HashSet listeners = new HashSet(3);
    private HashSet responseSet;
    private PayloadBuilder source;
    private String loggingKey;

    public CorrespondenceResponse(String href) throws Exception {
        this(href, 800);
    }

    public CorrespondenceResponse(String href, int bufferSize) throws Exception {
        super(bufferSize, null,  href);
        // response and root are the same object; response is only the typed view, and release sets
        // it to null while root remains.
        this.response = (jiConversationResponse)this.root;
    }

    protected XmlNode makeRoot(String href) throws Exception {
        return new jiConversationResponse(href);
    }

    /**
     * These codes are shared with methods further down: 2 also comes from cancel and
     * notifyRefresh, 9 from complete and 1 from dismiss, so listeners cannot tell those calls
     * apart by code.
     */
    public void notifyLoaded() {
        this.fireEvent(2);
        this.release();
    }

    public void notifyClosed() {
        this.fireEvent(9);
        this.release();
    }

    public void notifyOpened() {
        this.fireEvent(1);
    }

    /**
     * Acts only while a conversation is attached: it drops the conversation, closes and drops the
     * response, and returns true. Any later call, or a call before setConversation, returns false.
     */
    public boolean release() {
        synchronized(this) {
            if (this.conversation != null) {
                this.conversation = null;
                if (this.response != null) {
                    this.response.close();
                    this.response = null;
                }
                return true;
            }
        }
        return false;
    }

    public String getConversationId() {
        // The value is read lazily from the root attribute and kept; setConversationId updates the
        // field and the attribute together.
        if (this.conversationId == null && this.root != null) {
            this.conversationId = this.root.getValue("conversationId");
        }
        return this.conversationId;
    }

    public void setConversationId(String id) {
        this.conversationId = id;
        this.root.setAttribute("conversationId", id);
    }
    
    public ConversationResponse getResponseData() {
        return (ConversationResponse)this.root;
    }
    
    public void beginConversation(Conversation conversation) {
        // The response is reset before the conversation is attached, so answers from an earlier
        // run do not carry over.
        this.response.reset();
        this.setConversation(conversation);
    }

    /**
     * Needs a conversation to be set; each page is linked under this correspondence's parentId
     * attribute.
     */
    public void linkChildConversations() {
        int cnt = this.conversation.getPageCount();
        for (int ii = 0; ii < cnt; ii++) {
            this.response.linkChild(this.conversation.getPage(ii), getParentId(), true);
        }
    }
    
    public String getPageName() {
        return this.response.getCurrentPage();
    }

    public Conversation getConversation() {
        return this.conversation;
    }

    /**
     * c must not be null, and the response must not have been released; attaching a conversation
     * marks the correspondence as not new.
     */
    public void setConversation(Conversation c) {
        this.conversation = c;
        this.setConversationId(c.getId());
        this.response.setConversation(c);
        this.newFlag = false;
    }

    public boolean isPreloadable() {
        // The null test comes before countChildren, so a released response counts as preloadable
        // instead of failing.
        return this.root.getBooleanAttribute("preload") || this.response == null || this.response.countChildren("questionResponse") == 0;
    }

    public void setPreload(boolean value) {
        this.root.setBooleanAttribute("preload", value);
    }

    public PersistentDocument create(String href) throws Exception {
        return new CorrespondenceResponse(href);
    }

    public String getExternalId() {
        String id = this.root.getValue("correspondenceId");
        // Null unless both the correspondenceId attribute and the inherited extension are set;
        // otherwise it is their concatenation.
        return (id == null || super.extension == null ? null : new StringBuffer().append(id).append(extension).toString());
    }

    public String getId() {
        return this.root.getValue("correspondenceId");
    }

    public boolean isNew(){
        return this.newFlag;
    }

    public void setNew(boolean newFlag){
        this.newFlag = newFlag;
    }

    public boolean isLoaded() {
        return this.isClean();
    }

    public String getValue(String key) {
        return this.root.getValue(key);
    }

    /**
     * Only answers whose key names a question on the page for the response's question group are
     * recorded and bound to that question. For example, a page with q1 and q2 receiving answers
     * for q1 and q9 records q1, skips q9, and fires code 5 once. With no matching answer no event
     * fires, and an unknown group returns null.
     */
    public Page buildResponse(ConversationResponse userAnswers) {
        Page p;
        Question q;
        List answers;
        boolean bResponsesCaptured = false;

        p = this.conversation.getPage(userAnswers.getQuestionGroup());
        if (p == null) {
            return null;
        }
        answers = userAnswers.getAnswers();
        for (Answer answer : (List<Answer>)answers) {
            q = p.getQuestion(answer.getKey());
            if (q == null) {
                continue;
            }
            this.response.record(answer);
            answer.setQuestion(q);
            bResponsesCaptured = true;
        }
        if (bResponsesCaptured) {
            this.fireEvent(5);
        }
        return p;
    }

    /**
     * The page the response asks for. Answers a response from elsewhere (a client or a service)
     * gives to the page's questions are recorded here first.
     */
    public Page getPage(ConversationResponse userAnswers) {
        Page p = this.conversation.getPage(userAnswers.getQuestionGroup());
        // Skipping the case where userAnswers is this response keeps its own answers from being
        // recorded into it again; unlike buildResponse, no question is bound and no event fires.
        if (p != null && userAnswers != this.response) {
            for (Answer answer : (List<Answer>)userAnswers.getAnswers()) {
                if (p.getQuestion(answer.getKey()) != null) {
                    this.response.record(answer);
                }
            }
        }
        return p;
    }

    public String getDefinitionId() {
        return this.root.getValue("definitionId");
    }

    public void setDefinitionId(String id) {
        this.root.setAttribute("definitionId", id);
    }

    public String getSessionId() {
        return this.root.getValue("sessionId");
    }

    public String getLoggingKey() {
        return this.loggingKey;
    }

    public void setLoggingKey(String key) {
        this.loggingKey = key;
    }

    /** Ends the correspondence with its answers. */
    public void dismiss() {
        this.fireEvent(1);
    }

    public void cancel() {
        this.fireEvent(2);
    }

    /** The process behind the correspondence is done. */
    public void complete() {
        this.fireEvent(9);
    }

    /** Called when the correspondence timed out unused. */
    public void expire() {
        this.fireEvent(6);
    }

    public void addListener(ConversationSource listener) {
        this.listeners.add(listener);
    }

    public void notifyComplete() {
        this.fireEvent(8);
    }

    /**
     * Each call builds one event and delivers it synchronously to every listener in HashSet order,
     * which is unspecified; a listener added twice is held once.
     */
    private void fireEvent(int code) {
        CorrespondenceEvent event = new CorrespondenceEvent(this, code);
        for (ConversationSource source : (HashSet<ConversationSource>)this.listeners) {
            source.correspondenceUpdate(event);
        }
    }

    public void setParentId(String value) {
        this.root.setAttribute("parentId", value);
    }

    public String getParentId() {
        return this.root.getValue("parentId");
    }

    public void notifyRefresh() {
        this.fireEvent(2);
    }

    protected String getDocType() {
        return "Correspondence";
    }

    protected String getPublicId() {
        return "-//GALRANIX//DTD Correspondence 1.0 XML//EN";
    }

    public void setResponseValue(String name, String value) {
        this.root.setAttribute(name, value);
    }

    public void writeResponse(Page currentPage, OutputStream stream) {
        // Without a page, the conversation's first page is written; the format is the layout's
        // input format, or "XML" if there is none.
        if (currentPage == null) {
            currentPage = this.getConversation().getPage(0);
        }
        ConversationLayout layout = this.getConversation().getType();
        String format = null;
        if (layout != null) {
            format = layout.getInputFormat();
        }
        if (format == null) {
            format = "XML";
        }
        PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)));
        // An existing action is kept; only a missing one becomes "display".
        if (!this.response.hasAttribute("action")) {
            this.response.setAction("display");
        }
        this.response.setAttribute("currentPage", currentPage.getName());
        this.response.write(pw, 0, false);
        // The PrintWriter is flushed before writePage writes straight to the same stream, and
        // again at the end, so the opening, page, messages and closing reach the stream in that
        // order.
        pw.flush();

        this.response.writePage(currentPage, stream, format);
        this.response.writeMessages(this.response.firstChild("messageData"), pw, format);
        this.response.writeEnd(pw, 0);
        pw.flush();

    }

    public void setResponseSet(HashSet responseSet) {
        this.responseSet = responseSet;
    }

    public void setSource(PayloadBuilder source2) {
        this.source = source2;
    }

}

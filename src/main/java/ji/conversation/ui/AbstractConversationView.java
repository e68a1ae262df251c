package ji.conversation.ui;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JTextField;

import app.awt.AwtUtil;
import app.awt.jiWrappingLabel;
import ji.conversation.Conversation;
import ji.conversation.ConversationDefinition;
import ji.conversation.ConversationDefinition2;
import ji.conversation.ConversationMessage;
import ji.conversation.ConversationResponse;
import ji.conversation.ConversationService;
import ji.conversation.ConversationView;
import ji.conversation.Correspondence;
import ji.conversation.Answer;
import ji.conversation.Choice2;
import ji.conversation.Condition;
import ji.conversation.ConversationTemplate;
import ji.conversation.LayoutPage;
import ji.conversation.Page;
import ji.conversation.Question;
import ji.conversation.ViewElement;
import ji.conversation.model.jiConversationResponse;
import ji.conversation.model.jiResponseValue;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import ji.res.MessageResources;
import app.util.MultiValueMap;
import app.util.Message;
import app.util.AppUtil;
import app.util.Config;

import valritor.logging.jiLogManager;

/**
 * Abstract class for building a conversation UI.
 */

public abstract class AbstractConversationView implements Runnable, ConversationView, ActionListener, WindowListener, KeyListener, ItemListener {

   private String viewName;          // name of current view

   private Window parentWindow;

   protected Window dialog;           // the dialog or other window for displaying the conversation

   protected Panel panel;            // the panel in the dialog for displaying the conversation

   protected String conversationName;       // current document name

   private DocumentPanel style;       // parent document if this is rooted in a document; else, may be null

   private Component rootComponent;   // root component if passed from the parent application

   protected Conversation conversation;      // the text definition of the conversation

   protected ConversationResponse response;   // the model

   private ConversationDefinition viewFactory;    // interpreter for view types

   private ConversationService viewManager;

   private int viewIndex;

   private String title;       // title bar text from view or type

   protected MultiValueMap componentsById; // map of response names to components.  Must allow multiple objects wrapping each
                                           // compoment.

   protected HashMap componentNames; // map of component to name
   protected HashMap componentCache;

   private String sessionId;          // sessionId for tracking multiple simultaneous conversation on the server

   private String focusId;              // id of first component displayed as error, or any other control to get focus

   private Component focusComponent;   // first component that was displayed as an error

   protected boolean debugEnabled;     // debug flag of the document

   private boolean closed;     // true if we've been closed

   private String errorMessage;        // set to e.getMessage when the conversation throws an e out

   /**
    * Stays true until the first resizeDialog call.
    */
   private boolean firstLayout;  // layout flag

   private ConversationDefinition2 theme;   //  current theme/style handler

   private MultiValueMap componentsByName;   // list of visible components by name (used to apply changes to enable/disable)

   /**
    * Filled in buildView and cleared on every update.
    */
   private HashSet triggerIds;   // component IDs that cause enable/disable changes

   /**
    * Keyed by component, with entries only for components that updateEnabledState has disabled.
    */
   private HashMap originalForegrounds;  // flag originals for restoring state when changed and previous value was changed

   /**
    * Interior class for registering an ID and an object corresponding to the current value
    */

   class NamedValue {

      String name;

      String value;

      /**
       * toString returns the value, so a NamedValue shown as text displays its value, not its
       * name.
       */
      NamedValue(String name, String value) {

         this.name = name;
         this.value = value;

      }

      public String toString() {return value;}

   }

   /**
    * Creates the view for the specified root object.
    */
   public AbstractConversationView(Object rootObject) {

      setRootObject(rootObject);

      componentsById = new MultiValueMap();

      this.componentNames = new HashMap();
      this.componentCache = new HashMap();
      viewName = "ViewOne";
      focusId = null;
      focusComponent = null;

      debugEnabled = false;
      closed = false;

      // createComponent is abstract and runs here, before any subclass constructor body, so an
      // implementation must not rely on subclass fields when asked for "panel". The result is cast
      // to Panel, so for that name it must return a java.awt.Panel.
      panel = (Panel) createComponent("panel");
      panel.setLayout(new GridBagLayout());

      componentsByName = new MultiValueMap();
      triggerIds = new HashSet();
      errorMessage = null;
      firstLayout = true;
      theme = null;
      originalForegrounds = new HashMap();

   }

   /**
    * The theme is also replaced by start and by updates that carry a conversation.
    */
   public void setTheme(ConversationDefinition2 newTheme) {this.theme = newTheme;}

   /**
    * Sets the current document name, which may also correspond to a root source component,
    * such as a document panel.
    */

   public void setConversationName(String name) {

      this.conversationName = name;

      // The root object is looked up from the document name, so this also changes the dialog's
      // parent and the colors the root panel takes.
      Object rootObject =
              AppUtil.getParentObject(name);

      setRootObject(rootObject);

      this.debugEnabled =
              DocumentFlags.getBoolOptionValue(name, DocumentFlags.DEBUG);

   }

   /**
    * Called when source changes to change the reference for parent
    * properties.
    */
   private void setRootObject(Object rootObject) {

      // Each field is replaced only when the object has the matching type. A null or any other
      // object leaves the previous root component and style in place, and an object of both types
      // sets both.
      if (rootObject instanceof Component)
         rootComponent = (Component) rootObject;

      if (rootObject instanceof DocumentPanel)
         this.style = (DocumentPanel) rootObject;

   }

   /**
    * Runs the whole conversation first and then returns any message an exception stored during it,
    * or null.
    */
   public String getErrorMessage() {
      run();
      return errorMessage;
   }

   /**
    * Creates and launches a new dialog to show and collect a conversation response.
    */

   public void run() {

      // Config is prepared before the parent window is found, and close() releases it.
      Config.prepare(conversationName, rootComponent);

      parentWindow =
              AwtUtil.getParentWindowOrNew(rootComponent, conversationName);

      DialogUtil.setDialogMode(true);

      // The title is the conversation's value for this document name. A modal dialog is requested,
      // and dispose runs once showDialog returns.
      Dialog dialog = showDialog(conversation.getValue(conversationName), this.rootComponent, true);

      dialog.dispose();

   }

   /**
    * Starts the conversation from the specified correspondence.
    */

   public void start(Correspondence correspondence, ConversationDefinition parent,
                     ConversationService manager) {

      // The session id is kept so every later response carries it. Unlike update, starting builds
      // the view without collecting values.
      sessionId = correspondence.getSessionId();

      conversation = correspondence.getConversation();

      response = correspondence.getResponseData();

      theme = parent.getStyles(conversation.getTitle());

      viewFactory = parent;

      viewManager = manager;

      buildView();

   }

   /**
    * Refreshes the interface using the specified response.
    */

   public void update(ConversationResponse cresponse) {

      if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
         jiLogManager.logText(conversationName, "Update: " + cresponse);

      if (cresponse == null)
         return;

      Conversation uconversation = cresponse.getConversation();

      // A response may carry a new conversation, and the theme is then looked up again by its
      // title. Without one the current conversation is kept.
      if (uconversation != null) {

         conversation = uconversation;

         theme = viewFactory.getStyles(conversation.getTitle());

      }

      // close() sets the conversation to null, so responses that arrive after closing are ignored.
      if (conversation == null)
         return;

      String action = cresponse.getAction();

      // "dismiss" and "cancel" end the view; no rebuild or collection happens.
      if ("dismiss".equalsIgnoreCase(action) || "cancel".equalsIgnoreCase(action))
         close();
      else {

         response = cresponse;

         // buildView creates all registrations again, so they are dropped first. Otherwise
         // components from the previous page would still be read by collectResponse and toggled by
         // updateEnabledState. Stored foregrounds are keyed by component, and those components are
         // discarded.
         componentNames.clear();
         componentsById.clear();
         componentCache.clear();
         triggerIds.clear();
         componentsByName.clear();
         originalForegrounds.clear();

         int vi = cresponse.getQuestionGroup();

         if (vi != viewIndex)
            viewIndex = vi;   // switch view

         // The order matters. The view must exist before its values are collected, the enabled
         // state needs the collected response, and sizing comes last so it measures the final
         // contents.
         buildView();

         collectResponse("initialLoad");

         updateEnabledState();

         resizeDialog();

      }

   }

   /**
    * Sets the size of the dialog as specified in the LayoutPage.  If an
    * explicit size is not indicated, packs the dialog around the current
    * contents instead.
    */

   private void resizeDialog() {

      dialog.invalidate();

      LayoutPage layout = conversation.getType().getLayoutPage(viewIndex);

      boolean autosize = layout.isAutoSize();

      String size = layout.getSize();

      Dimension dim = null;

      // Worked case: a fixed-size layout with size "400,300" opens at 400 by 300, and later
      // updates keep whatever size the window has at that time, including a user resize. An
      // autosize layout applies its size string again on every update. With no size string the
      // dialog is packed.
      if ((!autosize) && (!firstLayout))   // for a predetermined, fixed - size dialog, retain the current size
         dim = new Dimension(dialog.getWidth(), dialog.getHeight());
      else if (size != null)
         dim = parseDimension(size);

      if (dim != null)
         dialog.setSize(dim);
      else
         dialog.pack();

      dialog.validate();

      // The flag is cleared after the first sizing, which showDialog performs before the dialog is
      // shown.
      firstLayout = false;

   }

   /**
    * Disposes of the dialog and cleans up resources.
    */

   public void close() {

      // Reverses the setActive(false) done in showDialog.
      AppUtil.setActive(true);
      Config.release();

      // A null conversation makes windowClosing skip its cancel and makes update ignore later
      // responses.
      conversation = null;

      componentsById.clear();

      if (dialog != null) {

         dialog.dispose();

      }

      // close() can run more than once. A cancel closes the dialog, and windowClosing then calls
      // close() again, disposing the dialog a second time.
      closed = true;

   }

   /**
    * Initializes the display based on the model and the view index and class defined within
    * the model.
    * <p>
    * Note that the model defines the number of questions and the datatype, placeholder,
    * etc.  The component provides a visualization and (eventually) validation.  The
    * LayoutPage component defines the rest, e.g. label, footer, instruction, borders,
    * background color.
    */

   private void buildView() {

      // Focus is recomputed on every build; resolveMessage sets focusId for the first element
      // whose answer carries a message.
      focusId = null;
      focusComponent = null;

      // With a null parent, the root panel takes the document's colors, which children then
      // inherit through applyStyle.
      applyColors(this.panel, null);

      panel.removeAll();

      LayoutPage layout = conversation.getType().getLayoutPage(viewIndex);

      title = null;

      Page page = conversation.getPage(viewIndex);

      // Title stays null when the page is missing, and title elements then get null text.
      if (page != null)
         title = page.getTitle(conversationName);

      Collection element = layout.getElements(viewFactory, page, conversation, response);  // a listing of view elements

      Iterator itr = element.iterator();

      while (itr.hasNext()) {

         ViewElement vph = (ViewElement) itr.next();

         addElement(vph, this.panel);

      }

      // Focus goes to the first component registered under the id of the first message shown.
      if (focusId != null) {

         ArrayList components = (ArrayList) componentsById.getList(focusId);

         if ((components != null) && !components.isEmpty()) {

            Component component = (Component) components.get(0);

            if (component != null)
               focusComponent = component;

         }

      }

      // The ids named by the conditions of this page's questions become triggers. itemStateChanged
      // re-evaluates the enabled state only when one of those changes.
      List questions = (page != null) ? page.getQuestions() : null;

      if ((questions != null) && !questions.isEmpty()) {

         Iterator q_itr = questions.iterator();

         while (q_itr.hasNext()) {

            Question question = (Question) q_itr.next();

            String id = question.getId();

            List conditions = conversation.getQuestions(id);

            if ((conditions != null) && !conditions.isEmpty()) {

               for (int i = 0; i < conditions.size(); i++) {

                  Condition condition = (Condition) conditions.get(i);

                  triggerIds.add(condition.getId());

               }

            }

         }

      }

      // Focus is requested last, after every component has been added.
      if (focusComponent != null)
         focusComponent.requestFocus();

   }

   /**
    * A name is enabled only when every condition listed for it is satisfied by the current
    * response. The loop stops at the first failure, and a name without conditions is enabled.
    */
   private void updateEnabledState() {

      Iterator names_itr = componentsByName.keySet().iterator();

      Condition condition = null;

      String name = null;

      boolean enabled = true;

      List components = null;

      Component component = null;

      List conditions = null;

      while (names_itr.hasNext()) {

         enabled = true;

         name = (String) names_itr.next();

         components = componentsByName.getList(name);

         conditions = conversation.getQuestions(name);

         if ((conditions != null) && !conditions.isEmpty()) {

            for (int i = 0; (i < conditions.size()) && enabled; i++) {

               condition = (Condition) conditions.get(i);

               enabled = enabled && condition.isSatisfied(response);

            }

         }

         for (int i = 0; i < components.size(); i++) {

            component = (Component) components.get(i);

            // The original foreground is stored only on the change from enabled to disabled, and
            // it is restored only on the way back. Repeated calls while a component stays disabled
            // therefore keep the first saved color rather than the lightened one.
            if (enabled && !component.isEnabled() && this.originalForegrounds.containsKey(component))
               component.setForeground((Color) this.originalForegrounds.get(component));
            else if (!enabled && component.isEnabled()) {

               this.originalForegrounds.put(component, component.getForeground());

               // A factor of 75 moves each channel three quarters of the way to white, so black
               // (0,0,0) becomes (191,191,191).
               component.setForeground(lightenColor(component.getForeground(), 75));

            }

            component.setEnabled(enabled);

         }

      }

      // The panel is revalidated once, after all changes.
      panel.validate();

   }

   /**
    * Adds a single viewable component for the specified element, and creates a separate component and application
    * binding for every value in the element as appropriate.
    * <p>
    * Note that you can not override enabled=false for a child in a disabled parent, and you can not override a foreground
    * color in a disabled child.  This will always be the disabled color.
    *
    * @param element The element, which might be a panel or composite but should define either a Question/Qualifier pair, a
    *                reference value, or a literal value.
    */

   private void addElement(ViewElement element, Component parent) {

      String questionId = element.getAttribute("errorId");

      // If the element is not rendered, component stays the parent, so any children that are still
      // added attach directly to that parent.
      Component component = parent;

      boolean render = true;

      boolean recurse = true;

      String type = element.getAttribute("type");

      String responseName = element.getAttribute("response");

      // An element with errorId is shown only when the response has an answer for that id that is
      // not hidden. Its children are added only if alwaysAddChildren is "true".
      if (questionId != null) {

         if (response == null)
            render = false;
         else {

            Answer answer = response.getAnswer(questionId);

            if (answer == null)
               render = false;
            else if (answer.isHidden()) // hidden question
               render = false;

         }

         String flag = element.getAttribute("alwaysAddChildren");

         recurse = "true".equalsIgnoreCase(flag);  // else, never recurse since this is an error placeholder

      }

      // A hidden element is never shown. Its answer's values are stored under the response name,
      // and collectResponse adds any jiResponseValue among them straight back to the answer.
      if (render && "hidden".equals(type)) {

         render = false;

         if ((response != null) && (responseName != null)) {

            Answer answer = response.getAnswer(responseName);

            if (answer != null) {

               List values = answer.getOptions();

               if (values != null)
                  componentsById.addAll(responseName, values);

            }

         }

      }

      if (render) {

         String eventType = element.getAttribute("eventType");
         String msgId = null;
         String msgText = null;

         // Message attributes are read only when a response exists. Without a response the element
         // falls through to its binding.
         if (response != null) {

            msgId = element.getAttribute("msgId");
            msgText = element.getAttribute("msgText");

         }

         // type is dereferenced here and in createComponent, so a rendered element must have a
         // type attribute.
         boolean isTitle = ((type.equalsIgnoreCase("titlelabel")) || ("true".equals(element.getAttribute("title"))));
         boolean isInstruction = ((type.equalsIgnoreCase("instrlabel")) || ("true".equals(element.getAttribute("instruction"))));

         String binding = element.getBinding();

         String propertyId = element.getAttribute("propertyId");

         component = createComponent(type);

         boolean hasChildren = component instanceof Container;

         setEventHandling(component, eventType, responseName, type);

         applyStyle(element, component, parent);

         // Text is taken in this order of precedence: the page title, then the instruction text,
         // then a message, then the element's binding.
         if (isTitle)
            setComponentText(component, title);
         else if (isInstruction)
            applyText(component, element);
         else if ((msgId != null) || (msgText != null))
            applyMessage(component, element, msgId, msgText);
         else
            applyBinding(component, binding, responseName, propertyId, questionId, eventType, element);

         if (parent instanceof Container) {

            if (component instanceof Checkbox) {   // the checkbox text is shown in a separate wrapping label to its right

               Checkbox cb = (Checkbox) component;

               // This branch needs a GridBagLayout parent, since createConstraints returns null
               // for any other layout.
               GridBagConstraints gbc = (GridBagConstraints) createConstraints(element, (Container) parent);

               ((Container) parent).add(component, gbc);

               jiWrappingLabel jwl = (jiWrappingLabel) createComponent("label");

               jwl.setText(cb.getLabel(), this.conversationName);

               cb.setLabel(" ");

               // The wrapping label takes the next column and the remaining width. GridBagLayout
               // copies constraints when a component is added, so editing gbc here leaves the
               // checkbox's constraints unchanged.
               gbc.gridx++;

               gbc.anchor = GridBagConstraints.NORTH;

               gbc.fill = GridBagConstraints.HORIZONTAL;

               gbc.weightx = 1.0;

               ((Container) parent).add(jwl, gbc);

            }
            else
               ((Container) parent).add(component, createConstraints(element, (Container) parent));

         }

         // The layout is set before recursing, so createConstraints sees it when the children are
         // added to this container.
         if (hasChildren) {

            applyLayout((Container) component, element);

         }

      }

      if (recurse) {

         Collection children = element.getChildren(); // recurse into the child elements

         if (children != null) {

            Iterator itr = children.iterator();

            while (itr.hasNext()) {

               ViewElement e = (ViewElement) itr.next();

               addElement(e, component);

            }

         }

      }

   }

   /*
    * Formats the specified component using a message.
    */

   private void applyMessage(Component component, ViewElement element, String msgId, String msgText) {

      String message = null;

      // msgId takes precedence over msgText. The first gives the message text and the second the
      // literal text, both looked up through the response. A missing message leaves the
      // component's text unchanged.
      if (msgId != null) {

         ConversationMessage msg = this.response.getMessage(msgId);

         if (msg != null)
            message = msg.getMessageText(this.conversationName);

      }
      else if (msgText != null) {

         ConversationMessage msg = this.response.getMessage(msgText);

         if (msg != null)
            message = msg.getLiteralText(this.conversationName);

      }

      if (message != null)
         setComponentText(component, message);

   }

   /**
    * Implements the corresponding layout and constraints defined by
    * a given view element.
    */

   private void applyLayout(Container component, ViewElement element) {

      // Without layoutType the container keeps the layout createComponent gave it.
      String layoutType = element.getAttribute("layoutType");

      if (layoutType != null) {

         try {

            LayoutManager lm = createLayout(layoutType);

            component.setLayout(lm);

            if (lm instanceof FlowLayout)
               applyFlowLayout(element, (FlowLayout) lm);
            else if (lm instanceof GridLayout)
               applyGridLayout(element, (GridLayout) lm);

         }
         catch (IllegalArgumentException e) {

            // The exception is rethrown with the element's name so the view element can be
            // identified; the original trace is only printed.
            e.printStackTrace();

            throw new IllegalArgumentException("Error configuring " + element.getName());
         }

      }

   }

   /**
    * Add any event handling to the specified component, whose persistent name is
    * defined as the specified eventType.
    */

   protected abstract void setEventHandling(Component component, String eventType, String responseName, String fpPropertyName);

   /**
    * Registers a component to respond to the specified component ID with
    * a binding by the requested data type and with the specified placeholder.
    * <p>
    * Sets the bindings for a component, based on the requested component ID,
    * and registers the value against the specified data type and layout id (if
    * virtualized), as well as the question id which provides the answer.
    */

   private void applyBinding(Component component, String responseId, String binding,
                             String propertyId, String questionId, String eventType, ViewElement element) {

      // The first non-null id among these decides how the component is filled. Only the first two
      // branches register the component by name for enable/disable and item events.
      if (responseId != null) {

         applyTextReference(component, responseId, element);

         componentNames.put(component, responseId);

         componentsByName.put(responseId, component); // register for enable/disable

      }
      else if (binding != null) {

         bindOptions(component, binding, element);

         componentNames.put(component, binding);

         componentsByName.put(binding, component); // register for enable/disable

      }
      else if (propertyId != null) {

         applyTextOption(component, propertyId, element);

      }
      else if (eventType != null) {

         applyValidation(component, element.getText(conversationName), element.getHint(conversationName));

      }
      else if (questionId != null) {

         applyFormattedText(component, questionId, element);

      }
      else
         applyText(component, element);
   }

   protected void applyTextReference(Component component, String id, ViewElement element) {

      Question q = conversation.getReference(id);

      if (q != null) {

         setComponentText(component, q.getText(conversationName));

      }

   }

   protected void applyTextOption(Component component, String id, ViewElement element) {

      Question q = conversation.getReference(id);

      if (q != null) {

         setComponentText(component, q.getLabel(conversationName));

      }

   }

   protected void applyFormattedText(Component component, String name, ViewElement element) {

      setComponentText(component, resolveMessage(name));

   }

   /**
    * Without a response, elements keep their default text.
    */
   protected void applyText(Component component, ViewElement element) {

      if (response == null)
         return;

      setComponentText(component, element.getText(conversationName));

   }

   /**
    * Resolves the message for the specified question, using the message's
    * properties.
    *
    * @param questionName the name of the question for which the message applies. will only return a ,message if the response indicates an invalidated (not answered or invalid) answer.
    */

   protected String resolveMessage(String questionName) {

      String message = null;

      if (response != null) {

         Answer answer = response.getAnswer(questionName);

         if (answer != null) {

            Message m = answer.getResponses();

            if (m != null) {

               message = MessageResources.getMessage(m.getMessageConstant(),
                       this.conversationName, m.getMessageArgs());

               // Only the first message's component id is kept for focus; buildView resets it on
               // each build.
               if (focusId == null)
                  focusId = answer.getKey();

            }

         }

      }

      return message;

   }

   /**
    * Populates the specified component with the list of options for the specified Question.
    * <p>
    * The value list is fixed at the time of the view, and should not be virtualized.
    * <p>
    * The selected values are taken from the answer of the response if one is set,
    * else from the default choice of the question.
    *
    * @param component    A GUI element into which the options are inserted.
    * @param questionName The name of the question from which options are defined
    */

   private void bindOptions(Component component, String questionName, ViewElement element) {

      Choice2 choice = null;

      HashSet choices = null;

      boolean didnot_find_answer = true;

      if (response != null) {

         Answer answer = response.getAnswer(questionName);

         // A single value becomes the selected choice, and several values become a set of choice
         // ids.
         if ((answer != null) && (answer.isAnswered())) {   // if there is an answer defined, with a valid value

            didnot_find_answer = false;   // set so that the default choice lookup isn't processed

            Collection c = answer.getOptions();

            if (c.size() == 1)
               choice = (Choice2) c.iterator().next();
            else if (!c.isEmpty()) {

               choices = new HashSet();

               Iterator citr = c.iterator();

               while (citr.hasNext()) {

                  choice = (Choice2) citr.next();

                  choices.add(choice.getValue());

               }

            }

         }

      }

      // Without a valued answer, the first template marked default that has a choice preselects
      // that choice. Later defaults are ignored.
      if (didnot_find_answer) {

         List list = conversation.getItems(questionName);

         if ((list != null) && (!list.isEmpty())) {

            Iterator itr = list.iterator();

            while (itr.hasNext()) {

               ConversationTemplate e = (ConversationTemplate) itr.next();

               if (e.hasDefaultValue()) {

                  Choice2 defaultChoice = e.getDefaultValue();

                  if (defaultChoice != null) {

                     choices = new HashSet();

                     choices.add(defaultChoice.getValue());

                     break;

                  }

               }

            }

         }

      }

      Question question = this.conversation.getReference(questionName);

      String prompt = null;

      if (question != null)
         prompt = question.getPrompt(conversationName);

      // When there is no selection and no prompt, applyOptions is not called and the component
      // stays as createComponent made it.
      if ((choice != null) || (((choices != null) && !choices.isEmpty()) || (prompt != null)))
         applyOptions(component, choice, prompt, questionName, choices, element);

   }

   /**
    * Populates the specified component with the list of options for the specified Question.
    *
    * @param questionName         The identifier for question corresponding to items to render.
    */

   protected abstract void applyOptions(Component component, Choice2 selectedCancelChoice,
                                        String emptyMessage, String questionName, HashSet choiceNames, ViewElement element);

   /**
    * Applies validation for the specified component, corresponding to the currentResponse and the specified answer name.
    */

   protected abstract void applyValidation(Component component, String currentResponse, String answerName);

   /**
    * Applies the specified text to the component., according
    * to the component's specific implementation.
    * <p>
    *
    * @param component The simple or composite component (e.g. jiForm)
    * @param text      The literal text to be rendered in the component, e.g. voice prompt,
    *                  title bar heading
    */

   protected abstract void setComponentText(Component component, String text);

   /**
    * Applies the specified style and position.
    * <p>
    * note that these are typically set at the container level, so currently, the implementation
    * looks for valid values in every component.
    *
    * @param element   The ViewElement corresponding to the constraints that describe
    *                  the content, q/a/q, and other information.
    * @param component The widget to be styled.
    * @param parent    The parent component; null/ignored if no parent exists.
    */

   protected void applyStyle(ViewElement element, Component component, Component parent) {

      // applies the session-wide style from the parent document

      applyColors(component, parent);

      // Parent colors are already applied above, so the color attributes handled below override
      // them. A null element keeps only the inherited colors.
      if (element == null)
         return;

      Map flags = element.getAttributes();

      if (flags != null) {

         Map fonts = null;

         // Each index matches a position in containerParameterNames, which the static checks fix.
         // Indices 6 and above go to applyStyleAttribute with their index.
         for (int i = 0; i < containerParameterNames.length; i++) {

            String value = (String) flags.get(containerParameterNames[i]);

            try {

               if (value != null) {

                  switch (i) {

                     case 0:

                        if (fonts == null)
                           fonts = new HashMap();

                        fonts.put("font", value);

                        break;

                     case 1:

                        if (fonts == null)
                           fonts = new HashMap();

                        fonts.put("fontname", value);

                        break;

                     case 2:

                        if (fonts == null)
                           fonts = new HashMap();

                        fonts.put("fontsize", value);

                        break;

                     case 3:

                        if (fonts == null)
                           fonts = new HashMap();

                        fonts.put("fontstyle", value);

                        break;

                     case 4:

                        applyColorRef(component, parent, value, true);

                        break;

                     case 5:

                        applyColorRef(component, parent, value, false);

                        break;

                     default:

                        applyStyleAttribute(i, component, parent, value);

                        break;

                  }

               }

            }
            catch (NumberFormatException nfe) {

               // Number errors from these attributes surface as IllegalArgumentException naming
               // the attribute and its value.
               throw new IllegalArgumentException("Invalid constraint value:  " + containerParameterNames[i] + "=" + value);

            }

         }

         if (fonts != null) {

            Font f = component.getFont();

            // A component without a font starts from plain 12 point.
            if (f == null)
               f = new Font(null, Font.PLAIN, 12);

            Font newfont = null;

            // A "font" attribute takes priority, and fontname, fontsize and fontstyle are ignored
            // when it is present. Otherwise each missing part keeps the current font's value. For
            // example, fontsize "14" alone on a bold 12-point font gives bold 14.
            if (fonts.containsKey("font"))
               newfont = Font.getFont((String) fonts.get("font"), f);
            else {

               String s = f.getFontName();

               int style = f.getStyle();

               int size = f.getSize();

               if (fonts.containsKey("fontname"))
                  s = (String) fonts.get("fontname");

               if (fonts.containsKey("fontstyle"))
                  style = parseFontStyle((String) fonts.get("fontstyle"));

               if (fonts.containsKey("fontsize"))
                  size = parseOptionalInt((String) fonts.get("fontsize"));

               newfont = new Font(s, style, size);

            }

            component.setFont(newfont);

         }

      }

   }

   protected abstract void applyStyleAttribute(int index, Component component, Component parent, String value);

   /**
    * Unknown or null values give PLAIN. Matching ignores case, and "PLAINITALIC" is treated as
    * "ITALIC".
    */
   private int parseFontStyle(String s) {

      int style = Font.PLAIN;

      if ("ITALIC".equalsIgnoreCase(s))
         style = Font.ITALIC;
      else if ("BOLD".equalsIgnoreCase(s))
         style = Font.BOLD;
      else if ("PLAINITALIC".equalsIgnoreCase(s))
         style = Font.ITALIC;
      else if ("BOLDITALIC".equalsIgnoreCase(s))
         style = Font.BOLD | Font.ITALIC;

      return style;

   }

   /**
    * Receives an Element with constraints and creates and returns corresponding
    * GridBagConstraints if the specified container uses a GridBagLayout; else, returns null.
    *
    * @param container The container into which the component to be added.
    */

   private Object createConstraints(ViewElement element, Container container) {

      // For any other layout this returns null, and Container.add then receives null constraints.
      GridBagConstraints gbc = null;

      if (container.getLayout() instanceof GridBagLayout)
         gbc = buildGridBagConstraints(element, container);

      return gbc;

   }

   /**
    * Create the constraints for the specified element.
    */

   private GridBagConstraints buildGridBagConstraints(ViewElement element, Container container) {

      GridBagConstraints gbc = new GridBagConstraints();

      String value = null;

      Map map = element.getAttributes();

      int top = 0;
      int left = 0;
      int bottom = 0;
      int right = 0;

      // By default the element goes in column 0 of its own row; gridx and gridy attributes
      // override this.
      gbc.gridy = element.getRow();

      gbc.gridx = 0;

      if (map != null) {

         for (int i = 0; i < gridBagConstraintNames.length; i++) {

            value = (String) map.get(gridBagConstraintNames[i]);

            try {

               if (value != null) {

                  switch (i) {

                     case 0:

                        // gridx and gridy accept "RELATIVE" or an expression, which
                        // parseGridExpression evaluates against the container's current component
                        // count.
                        if ("RELATIVE".equalsIgnoreCase(value))
                           gbc.gridx = GridBagConstraints.RELATIVE;
                        else
                           gbc.gridx = parseGridExpression(value, container);

                        break;

                     case 1:

                        if ("RELATIVE".equalsIgnoreCase(value))
                           gbc.gridy = GridBagConstraints.RELATIVE;
                        else
                           gbc.gridy = parseGridExpression(value, container);

                        break;

                     case 2:

                        if ("RELATIVE".equalsIgnoreCase(value))
                           gbc.gridwidth = GridBagConstraints.RELATIVE;
                        else if ("REMAINDER".equalsIgnoreCase(value))
                           gbc.gridwidth = GridBagConstraints.REMAINDER;
                        else
                           gbc.gridwidth = Integer.parseInt(value);

                        break;

                     case 3:

                        if ("RELATIVE".equalsIgnoreCase(value))
                           gbc.gridheight = GridBagConstraints.RELATIVE;
                        else if ("REMAINDER".equalsIgnoreCase(value))
                           gbc.gridheight = GridBagConstraints.REMAINDER;
                        else
                           gbc.gridheight = Integer.parseInt(value);

                        break;

                     case 4:

                        if ("NONE".equalsIgnoreCase(value))
                           gbc.fill = GridBagConstraints.NONE;
                        else if ("BOTH".equalsIgnoreCase(value))
                           gbc.fill = GridBagConstraints.BOTH;
                        else if ("HORIZONTAL".equalsIgnoreCase(value))
                           gbc.fill = GridBagConstraints.HORIZONTAL;
                        else if ("VERTICAL".equalsIgnoreCase(value))
                           gbc.fill = GridBagConstraints.VERTICAL;
                        else
                           gbc.fill = Integer.parseInt(value);

                        break;

                     case 5:

                        gbc.ipadx = Integer.parseInt(value);

                        break;

                     case 6:

                        gbc.ipady = Integer.parseInt(value);

                        break;

                     case 7:

                        // Orientation names and compass names are both accepted. Orientation names
                        // map to the compass constants, so PAGE_START gives NORTH. Any other value
                        // must be the numeric constant.
                        if ("CENTER".equalsIgnoreCase(value))
                           gbc.anchor = GridBagConstraints.CENTER;
                        else if ("PAGE_START".equalsIgnoreCase(value) ||
                                "NORTH".equalsIgnoreCase(value))
                           gbc.anchor = GridBagConstraints.NORTH;
                        else if ("FIRST_LINE_END".equalsIgnoreCase(value) ||
                                "NORTHEAST".equalsIgnoreCase(value))
                           gbc.anchor = GridBagConstraints.NORTHEAST;
                        else if ("LINE_END".equalsIgnoreCase(value) ||
                                "EAST".equalsIgnoreCase(value))
                           gbc.anchor = GridBagConstraints.EAST;
                        else if ("LAST_LINE_END".equalsIgnoreCase(value) ||
                                "SOUTHEAST".equalsIgnoreCase(value))
                           gbc.anchor = GridBagConstraints.SOUTHEAST;
                        else if ("PAGE_END".equalsIgnoreCase(value) ||
                                "SOUTH".equalsIgnoreCase(value))
                           gbc.anchor = GridBagConstraints.SOUTH;
                        else if ("LAST_LINE_START".equalsIgnoreCase(value) ||
                                "SOUTHWEST".equalsIgnoreCase(value))
                           gbc.anchor = GridBagConstraints.SOUTHWEST;
                        else if ("LINE_START".equalsIgnoreCase(value) ||
                                "WEST".equalsIgnoreCase(value))
                           gbc.anchor = GridBagConstraints.WEST;
                        else if ("FIRST_LINE_START".equalsIgnoreCase(value) ||
                                "NORTHWEST".equalsIgnoreCase(value))
                           gbc.anchor = GridBagConstraints.NORTHWEST;
                        else
                           gbc.anchor = Integer.parseInt(value);

                        break;

                     case 8:

                        gbc.weightx = Double.parseDouble(value);

                        break;

                     case 9:

                        gbc.weighty = Double.parseDouble(value);

                        break;

                     case 10:

                        top = Integer.parseInt(value);

                        break;

                     case 11:

                        left = Integer.parseInt(value);

                        break;

                     case 12:

                        bottom = Integer.parseInt(value);

                        break;

                     case 13:

                        right = Integer.parseInt(value);

                        break;

                     default:

                        break;

                  }

               }

            }
            catch (NumberFormatException nfe) {

               throw new IllegalArgumentException("Invalid constraint value:  " + gridBagConstraintNames[i] + "=" + value);

            }

         }

      }

      // Insets come from margintop, marginleft, marginbottom and marginright, each defaulting to
      // 0.
      gbc.insets = new Insets(top, left, bottom, right);

      return gbc;

   }

   /**
    * Receives the ViewElement with attributes and a FlowLayout, and sets
    * the constraints accordingly.
    */

   private void applyFlowLayout(ViewElement element, FlowLayout flow) {

      String value = null;

      Map map = element.getAttributes();

      if (map != null) {

         for (int i = 0; i < flowLayoutConstraintNames.length; i++) {

            value = (String) map.get(flowLayoutConstraintNames[i]);

            try {

               if (value != null) {

                  switch (i) {

                     case 0:

                        // Alignment names ignore case, and any other word throws
                        // IllegalArgumentException.
                        if ("leading".equalsIgnoreCase(value))
                           flow.setAlignment(FlowLayout.LEADING);
                        else if ("trailing".equalsIgnoreCase(value))
                           flow.setAlignment(FlowLayout.TRAILING);
                        else if ("center".equalsIgnoreCase(value))
                           flow.setAlignment(FlowLayout.CENTER);
                        else if ("left".equalsIgnoreCase(value))
                           flow.setAlignment(FlowLayout.LEFT);
                        else if ("right".equalsIgnoreCase(value))
                           flow.setAlignment(FlowLayout.RIGHT);
                        else
                           throw new IllegalArgumentException("Invalid constraint value:  " + flowLayoutConstraintNames[i] + "=" + value);

                        break;

                     case 1:

                        flow.setVgap(Integer.parseInt(value));

                        break;

                     case 2:

                        flow.setHgap(Integer.parseInt(value));

                        break;

                     default:

                        break;

                  }

               }

            }
            catch (NumberFormatException nfe) {

               throw new IllegalArgumentException("Invalid constraint value:  " + flowLayoutConstraintNames[i] + "=" + value);

            }

         }

      }

   }

   private void applyGridLayout(ViewElement element, GridLayout grid) {

      // No attributes are read. Every grid container gets two columns and, with rows set to 0, as
      // many rows as it needs.
      grid.setColumns(2);
      grid.setRows(0);

   }

   /**
    * Receives a String formatted as follows, creates an return a
    * Dimension object.
    * <p>
    * x,y
    */

   private Dimension parseDimension(String s) {

      Dimension d = null;

      try {

         // The format is "width,height" with positive integers, so "400,300" gives 400 by 300.
         // "400", "0,300" or " 400,300" throw IllegalArgumentException.
         int i = s.indexOf(",");

         if (i != -1) {

            int x = Integer.parseInt(s.substring(0, i));

            int y = Integer.parseInt(s.substring(i + 1));

            if ((x > 0) && (y > 0))
               d = new Dimension(x, y);

         }

         if (d == null)
            throw new IllegalArgumentException("Invalid dimension: " + s);

         return d;

      }
      catch (NumberFormatException e) {

         throw new IllegalArgumentException("Invalid dimension: " + s);

      }

   }

   /**
    * Creates and returns the GridBagLayout, GridLayout, or FlowLayout as
    * specified by layoutName, or ij an instance of the specifed layout
    * manager name.
    */

   private LayoutManager createLayout(String layoutName) {

      LayoutManager layout = null;

      String className = layoutName;

      // "default" and "gridbag" both mean GridBagLayout. Any other name is taken as a fully
      // qualified class name and created with its public no-argument constructor.
      if ("default".equalsIgnoreCase(layoutName))
         className = "java.awt.GridBagLayout";
      else if ("gridbag".equalsIgnoreCase(layoutName))
         className = "java.awt.GridBagLayout";
      else if ("flow".equalsIgnoreCase(layoutName))
         className = "java.awt.FlowLayout";
      else if ("grid".equalsIgnoreCase(layoutName))
         className = "java.awt.GridLayout";

      try {

         Class cl = null;

         // Every failure becomes IllegalArgumentException, which applyLayout rethrows with the
         // element's name.
         cl = Class.forName(className);

         layout = (LayoutManager) cl.newInstance();

      }
      catch (ClassNotFoundException e) {

         throw new IllegalArgumentException(e.getMessage());
      }
      catch (InstantiationException e) {

         throw new IllegalArgumentException(e.getMessage());
      }
      catch (IllegalAccessException e) {

         throw new IllegalArgumentException(e.getMessage());
      }
      catch (ClassCastException cce) {

         throw new IllegalArgumentException(layoutName + " is not a subclass of java.awt.LayoutManager");
      }

      return layout;

   }

   /**
    * Returns the appropriate component by parsing the attributes within the specified element.
    * By default, creates a text field.
    */

   protected abstract Component createComponent(String name);

   /**
    * Collects the response values for the questions of the current view,
    * using the specified action.
    */

   private void collectResponse(String action) {

      // A response is created when none exists, so the first collection has an object to fill.
      if (response == null)
         response = new jiConversationResponse();

      response.setAction(action);

      response.setQuestionGroup(this.viewIndex);

      response.setSessionId(sessionId);

      response.setViewName(viewName);

      Question q = null;

      Answer answer = null;

      Object value = null;

      Page page = conversation.getPage(viewIndex);

      List list = page.getQuestions();

      Iterator q_itr = list.iterator();

      while (q_itr.hasNext()) {

         q = (Question) q_itr.next();

         answer = response.getAnswer(q.getId());

         answer.setDataType(q.getDataType());

         // Validation state is reset before the values are read again.
         answer.reset();   // values are read again, unchecked

         // Every question on the page is expected to have components registered under its id.
         // Values are added in registration order.
         ArrayList components = (ArrayList) componentsById.getList(q.getId());

         Iterator c_itr = components.iterator();

         while (c_itr.hasNext()) {

            value = c_itr.next();

            if ((value instanceof jiResponseValue))
               answer.addChild((jiResponseValue) value);
            else
               collectValue(answer, (Component) value);

         }

      }

   }

   protected abstract void collectValue(Answer answer, Component component);

   /**
    * null gives -1; any other text goes to Integer.parseInt.
    */
   protected int parseOptionalInt(String s) {

      int i = -1;

      if (s != null)
         i = Integer.parseInt(s);

      return i;

   }

   /**
    * Sets a single top-level response value from the specified ActionEvent.
    *
    * @param ae The action event used.
    */

   public void actionPerformed(ActionEvent ae) {

      String action = ae.getActionCommand();

      try {

         // "ok" and "cancel" submit without collecting the page's values, always under the view
         // name "ViewOne", and then close the dialog.
         if (("cancel".equals(action)) || ("ok".equals(action))) {

            if (response == null)
               response = new jiConversationResponse();

            response.setAction(action);
            response.setSessionId(sessionId);
            response.setViewName("ViewOne");

            viewManager.submitResponse(response, conversationName);

            close();

         }
         else {

            // All other commands, including the "submit" sent by keys, collect the page and submit
            // it, and the dialog stays open.
            collectResponse(action);   // all other actions collect response for the current view.

            if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
               jiLogManager.logText(conversationName, "Submitting " + response);

            viewManager.submitResponse(response, conversationName);

         }

      }
      catch (Exception e) {

         // Any failure closes the dialog and keeps the message for getErrorMessage.
         close();

         errorMessage = e.getMessage();

         jiLogManager.handleException(conversationName, e);

      }

   }

   public void windowClosing(WindowEvent e) {

      try {

         // Closing the window counts as a cancel, sent once. After close() has run, closed is set
         // and the conversation is null.
         if (!closed && (conversation != null))
            actionPerformed(new ActionEvent(e.getSource(), e.getID(), "cancel"));

      }
      catch (Exception e1) {

         e1.printStackTrace();

      }

      // Runs even when the cancel fails, so the window always goes away.
      close();

   }

   public void windowOpened(WindowEvent e) {
   }

   public void windowClosed(WindowEvent e) {
   }

   public void windowIconified(WindowEvent e) {
   }

   public void windowDeiconified(WindowEvent e) {
   }

   public void windowActivated(WindowEvent e) {
   }

   public void windowDeactivated(WindowEvent e) {
   }

   /**
    * Handles a simple Esc/Enter to cancel / submit (respectively) a completed
    * response, or Ctrl-Enter to submit a 2+ question- page for server-side
    * processing.
    */

   public void keyReleased(KeyEvent e) {

      // Ctrl-Enter sends "submit" from any component.
      if (e.isControlDown()) {

         if (e.getKeyCode() == KeyEvent.VK_ENTER) {

            e.consume();

            actionPerformed(new ActionEvent(e.getSource(), e.getID(), "submit"));

         }

      }
      else
         switch (e.getKeyCode()) {

            case KeyEvent.VK_ESCAPE:

               e.consume();

               actionPerformed(new ActionEvent(e.getSource(), e.getID(), "cancel"));

               break;

            case KeyEvent.VK_ENTER:

               // Enter on a button sends that button's own command.
               if (e.getSource() instanceof JButton) {
                  e.consume();
                  actionPerformed(new ActionEvent(e.getSource(), e.getID(), ((JButton) e.getSource()).getActionCommand()));
               }
               else if (e.getSource() instanceof Button) {
                  e.consume();
                  actionPerformed(new ActionEvent(e.getSource(), e.getID(), ((Button) e.getSource()).getActionCommand()));
               }
               else if ((e.getSource() instanceof TextField) ||
                       (e.getSource() instanceof JTextField)) {

                  e.consume();

                  // In a text field, Enter submits only when componentsById.size() is 1. Otherwise
                  // it moves focus onward only from the focus component and does nothing in other
                  // fields.
                  if ((componentsById.size() == 1))
                     actionPerformed(new ActionEvent(e.getSource(), e.getID(), "submit"));
                  else if (e.getSource() == focusComponent) {

                     focusComponent.transferFocus();

                  }

               }

               break;

            default:

               break;

         }

   }

   public void keyTyped(KeyEvent e) {
   }

   public void keyPressed(KeyEvent e) {
   }

   /**
    * Processes updates from Components that are live (e.g. options)
    */

   public void itemStateChanged(ItemEvent e) {

      // Only components registered by name whose name is a trigger cause a new collection, so
      // other selections leave the enabled state as it is.
      String name = (String) componentNames.get(e.getSource());

      if ((name != null) && triggerIds.contains(name)) {

         this.collectResponse("itemEvent");

         this.updateEnabledState();

      }

   }

   private static final String[] gridBagConstraintNames = {

           "gridx",
           "gridy",
           "gridwidth",
           "gridheight",
           "fill",
           "ipadx",
           "ipady",
           "anchor",
           "weightx",
           "weighty",
           "margintop", // insets
           "marginleft",
           "marginbottom",
           "marginright"
   };

   static {

      // The switch statements in buildGridBagConstraints, applyFlowLayout and applyStyle depend on
      // the index order of these arrays. Reordering an array makes class loading fail with an
      // Error.
      int err = 0;

      int check = -1;

      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "gridx");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "gridy");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "gridwidth");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "gridheight");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "fill");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "ipadx");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "ipady");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "anchor");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "weightx");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "weighty");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "margintop");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "marginleft");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "marginbottom");
      err += checkConstant("GridBagConstraint", gridBagConstraintNames, ++check, "marginright");

      // checkConstant returns 1 or throws, so err equals the number of checks. Adding a name to
      // the array without adding a check also fails here.
      if (err != gridBagConstraintNames.length)
         throw new Error("Invalid class initialization: GridBagConstraints.");

   }

   private static final String[] flowLayoutConstraintNames = {

           "alignment",
           "vgap",
           "hgap"

   };

   static {

      int err = 0;

      int check = -1;

      err += checkConstant("FlowLayoutConstraint", flowLayoutConstraintNames, ++check, "alignment");
      err += checkConstant("FlowLayoutConstraint", flowLayoutConstraintNames, ++check, "vgap");
      err += checkConstant("FlowLayoutConstraint", flowLayoutConstraintNames, ++check, "hgap");

   }

   protected static final String[] containerParameterNames = {

           "font",
           "fontname",
           "fontsize",
           "fontstyle",
           "color",           // this causes disabled components to always look disabled, no matter what.
           "backgroundcolor",
           "prefsize",       // dimension
           "minsize",
           "maxsize",
           "resizable",
           "borderbottom"

   };

   static {

      // Checks may be listed in any order, since each one names its index.
      int err = 0;

      err += checkConstant("ContainerParameter", containerParameterNames, 0, "font");
      err += checkConstant("ContainerParameter", containerParameterNames, 1, "fontname");
      err += checkConstant("ContainerParameter", containerParameterNames, 2, "fontsize");
      err += checkConstant("ContainerParameter", containerParameterNames, 4, "color");
      err += checkConstant("ContainerParameter", containerParameterNames, 5, "backgroundcolor");
      err += checkConstant("ContainerParameter", containerParameterNames, 6, "prefsize");
      err += checkConstant("ContainerParameter", containerParameterNames, 7, "minsize");
      err += checkConstant("ContainerParameter", containerParameterNames, 8, "maxsize");
      err += checkConstant("ContainerParameter", containerParameterNames, 9, "resizable");
      err += checkConstant("ContainerParameter", containerParameterNames, 3, "fontstyle");
      err += checkConstant("ContainerParameter", containerParameterNames, 10, "borderbottom");

      if (err != containerParameterNames.length)
         throw new Error("Invalid class initialization: ContainerParameters.");

   }

   /**
    * Returns 1 on a match and throws Error otherwise; it never returns 0.
    */
   private static int checkConstant(String iname, String[] names, int index, String value) {

      int err = 0;

      if (value.equals(names[index]))
         err = 1;
      else
         throw new Error(iname + ":  invalid value of at " + index + ". Should be " + value);

      return err;

   }

   /**
    * Creates and displays a new dialog window, and returns it.
    *
    * @param title    The title of the default dialog window.
    * @param parent   Any parent component, or null if no parent exists.
    * @param is_modal If true, uses modal window display.
    */

   public Dialog showDialog(String title, Component parent, boolean is_modal) {

      Dialog dlg = createDialog(title, parent, is_modal);

      dlg.addWindowListener(this);

      AppUtil.setActive(false);

      // The field is set before initDialog and resizeDialog, both of which work on it.
      dialog = dlg;

      initDialog(dialog);

      // The dialog is packed first so resizeDialog has a size to keep or replace.
      dlg.pack();

      resizeDialog();

      dlg.setLocationRelativeTo(parent);

      dlg.toFront();

      // The dialog is shown last; for a modal dialog this call blocks until the dialog closes.
      dlg.setVisible(true);

      return dlg;

   }

   /**
    * Creates and returns a new dialog window.  Contains a protected method which subclasses
    * use to build the underlying window.
    *
    * @param title    The title of the default dialog window.
    * @param parent   Any parent component, or null if no parent exists.
    * @param is_modal If true, uses modal window display.
    */

   protected abstract Dialog createDialog(String title, Component parent, boolean is_modal);

   /**
    * Initalizes the dialog with listeners and style information.
    */

   protected abstract void initDialog(Window win);

   /**
    * Returns true for those widgets that should use the background color.
    * This abstraction is necessary because there are a variety of containers that
    * we want to have transparent backgrounds in order to inherit teh parents'
    * look (e.g. a Panel), but there are other containers that need to erase the
    * backgroudn (e.g. a ScrollPane for a fixed-size content pane resized via the
    * title bar).
    */

   protected abstract boolean usesBackground(Component component);

   protected void applyColors(Component component, Component parent) {

      // The document style applies only to a root call with a null parent, and a component for
      // which usesBackground is false keeps its own background. A child copies both colors from
      // its parent.
      if ((style != null) && (parent == null)) {

         if (usesBackground(component)) {

            Color background = style.getBackground();

            if (background != null)
               component.setBackground(background);

         }

         Color foreground = style.getForeground();

         if (foreground != null)
            component.setForeground(foreground);

      }
      else if (parent != null) {

         // inherit the colors of the parent component

         component.setBackground(parent.getBackground());
         component.setForeground(parent.getForeground());

      }

   }

   /**
    * Evaluates an expression of numbers separated by + or /, from left to right,
    * starting with the number of components in the container.  A leading number
    * replaces the component count.
    *
    * @param value     The expression
    * @param container The container in which the current layout applies.
    */

   private int parseGridExpression(String value, Container container) {

      // Worked cases for a container holding 4 components: "+1" gives 5, "/2" gives 2, "3+1" gives
      // 4, and "6/4" gives 1. In an empty container, "+" and "/" leave 0. "/0" leaves the count
      // unchanged, and a trailing operator is ignored.
      int count = container.getComponentCount();

      StringTokenizer st = new StringTokenizer(value, "+/", true);

      while (st.hasMoreTokens()) {

         String token = st.nextToken();

         if ("+".equals(token)) {

            if (st.hasMoreTokens()) {

               String operand = st.nextToken();

               if (count != 0)
                  count += Integer.parseInt(operand);

            }

         }
         else if ("/".equals(token)) {

            if (st.hasMoreTokens()) {

               int divisor = Integer.parseInt(st.nextToken());

               if ((count != 0) && (divisor != 0))
                  count = count / divisor;

            }

         }
         else
            count = Integer.parseInt(token);

      }

      return count;

   }

   /**
    * Applies a color, either parsed from the value or, for a path containing "..",
    * taken from the ancestor of the parent reached by that path.
    */

   private void applyColorRef(Component component, Component parent, String value, boolean isFore) {

      Component c = parent;

      // A value containing ".." copies a color from an ancestor instead of parsing one. The first
      // segment means the parent itself, and each further segment moves one level up, so "../.."
      // takes the color of the parent's parent. At the top of the tree the walk stops. Any other
      // value goes to AppUtil.parseColor.
      if (value.indexOf("..") != -1) {

         StringTokenizer st = new StringTokenizer(value, "/");

         String s = null;

         c = parent;

         s = st.nextToken();

         while (st.hasMoreTokens()) {

            s = st.nextToken();

            Component parent_p = c.getParent();

            if (parent_p != null)
               c = parent_p;
            else
               break;

         }

         if (isFore)
            component.setForeground(c.getForeground());
         else
            component.setBackground(c.getBackground());

      }
      else {

         if (isFore)
            component.setForeground(AppUtil.parseColor(value));
         else
            component.setBackground(AppUtil.parseColor(value));

      }

   }

   /**
    * Lightens the Color by a factor of multiple % of whole
    */

   private Color lightenColor(Color color, int factor) {

      // factor is clamped to 0..100. Each channel then moves that percentage of the way toward 255
      // using integer division. For example, red 100 at factor 75 gives 100 + 155*75/100 = 216.
      // The result is opaque.
      if (factor < 0)
         factor = 0;
      else if (factor > 100)
         factor = 100;

      int r = color.getRed();
      int g = color.getGreen();
      int b = color.getBlue();

      r += ((255 - r) * factor) / 100;
      g += ((255 - g) * factor) / 100;
      b += ((255 - b) * factor) / 100;

      return new Color(r, g, b);

   }

}

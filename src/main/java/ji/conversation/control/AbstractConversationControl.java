/*
 * Runs the local side of a conversation. startConversation creates a correspondence through the
 * subclass factory methods, loads its conversation from the repository and registers it in a
 * TimeoutCache that is created on first use. submitResponse later looks that correspondence up,
 * applies the client's action and builds the outgoing response. Moving between pages shifts the
 * question group up or down, then skips any page that validatePage rejects, while validateQuestion
 * shows or hides each question as its conditions pass or fail. For certain event types,
 * correspondence events drop the cache entry and release message resources; subclasses supply the
 * repository, timer, correspondence and response objects.
 */
package ji.conversation.control;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.util.AnswerMap;
import app.util.ExpiringCorrespondence;
import app.util.LocalizedException;
import app.util.TimeoutCache;
import ji.conversation.Answer;
import ji.conversation.Conversation;
import ji.conversation.ConversationDefinition;
import ji.conversation.ConversationDefinition2;
import ji.conversation.ConversationHandler;
import ji.conversation.ConversationLayout;
import ji.conversation.ConversationResponse;
import ji.conversation.ConversationSource;
import ji.conversation.Correspondence;
import ji.conversation.CorrespondenceEvent;
import ji.conversation.Condition;
import ji.conversation.Page;
import ji.conversation.PayloadBuilder;
import ji.conversation.Question;
import ji.conversation.QuestionGroupRef;
import ji.conversation.model.QuestionData;
import ji.res.MessageResources;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * Gathers and processes responses to a conversations. Provides the
 * basic, general functionality for conversation controls.
 */
abstract public class AbstractConversationControl
  implements ConversationHandler,
  ConversationSource
{
  /**
   * Shared by every instance and only touched inside the synchronized nextId, so ids stay unique
   * across controls until the counter wraps.
   */
  private static int idCounter = 0;
  protected PayloadBuilder payloadBuilder;
  /**
   * Created on first use by getTimer; code that reads the field directly sees null until then.
   */
  protected TimeoutCache timer;

  protected ConversationDefinition repository;
  protected String logCategory;
  protected HashMap entries = new HashMap();
  /**
   * Filled through putParameter; subclasses send its contents with their requests.
   */
  protected AnswerMap requestParameters = new AnswerMap(false);

  abstract protected void initRepository(String defPath);

  abstract protected ConversationResponse createResponse(Correspondence
      correspondence);

  abstract protected Correspondence createCorrespondence(String correspondenceId) throws Exception;

  abstract protected TimeoutCache createTimer();

  /**
   * logCategory is assigned before initRepository because implementations read it there; a
   * subclass's own field initializers have not yet run when initRepository is called, so it can
   * rely only on fields set in this class.
   */
  public AbstractConversationControl(final String defPath,
                                     final String logCategory)
  {
    this.logCategory = logCategory;
    initRepository(defPath);
  }

  /**
   * Only stops a timer that already exists; a control that never started a conversation has
   * nothing to stop.
   */
  public void stop()
  {
    if (this.timer != null)
    {
      this.timer.stop();
    }
  }

  public void setPayloadBuilder(final PayloadBuilder payloadBuilder)
  {
    this.payloadBuilder = payloadBuilder;
  }

  /**
   * An action is active unless it is cancel or dismiss, compared ignoring case; a null action
   * counts as active because neither comparison matches null.
   */
  public boolean isActive(final String action)
  {
    boolean isActive = !isCancel(action);
    if (isActive)isActive = !isDismiss(action);
    return isActive;
  }

  public boolean isCancel(final String action)
  {
    return "cancel".equalsIgnoreCase(action);
  }

  public boolean isDismiss(final String action)
  {
    return "dismiss".equalsIgnoreCase(action);
  }

  public boolean isDisplay(final String action)
  {
    return "display".equalsIgnoreCase(action);
  }

  /**
   * Unlike the cancel, dismiss and display checks, these comparisons are case-sensitive, so "Prev"
   * is not treated as previous.
   */
  public boolean isPrevious(final String action)
  {
    return "previous".equals(action) || "prev".equals(action);
  }

  public boolean isProcessCompleted(final String action)
  {
    return "processCompleted".equals(action);
  }

  /**
   * A null name is ignored and a null value removes the name, so callers can clear a parameter
   * through this same method.
   */
  public void putParameter(final String name, final String value)
  {
    if (name == null)
    {
      return;
    }
    if (value == null)
    {
      requestParameters.remove(name);
    } else
    {
      requestParameters.put(name, value);
    }
  }

  public void exportTo(final Map requestData, final OutputStream out)
    throws Exception
  {
    throw new Exception("Method not implemented");
  }

  /**
   * Delegates to the repository's getStyles, so the result depends on the repository built by
   * initRepository.
   */
  public ConversationDefinition2 getDefinition(final String definitionId)
  {
    return this.repository.getStyles(definitionId);
  }

  public Correspondence startConversation(final String definitionId,
                                          final String clientType,
                                          final long timeout,
                                          final ConversationSource source,
                                          final String loggingKey)
      throws LocalizedException
  {
    return startConversation(definitionId, clientType, timeout, source, null, loggingKey);
  }

  /**
   * Returns values from "0" up to one below Integer.MAX_VALUE: when the counter reaches MAX_VALUE
   * it is reset to 0 before the post-increment, so the increment never overflows. Example: with
   * the counter at 2147483647 the call returns "0" and leaves the counter at 1.
   */
  private static synchronized String nextId()
  {
    if (Integer.MAX_VALUE == idCounter)
    {
      idCounter = 0;
    }
    return Integer.toString(idCounter++);
  }

  public Correspondence startConversation(final String definitionId,
                                          final String clientType,
                                          final long timeout,
                                          final ConversationSource source,
                                          final ActivationListener activationListener,
                                          final String loggingKey)
      throws LocalizedException
  {

    Correspondence co = null;
    int status = -1;
    // An id is consumed even when the definition turns out to be undefined below.
    String correspondenceId = nextId();
    if (this.repository.isDefined(definitionId))
    {
      try
      {
        co = createCorrespondence(correspondenceId);
        co.setDefinitionId(definitionId);
        co.setResponseValue("clientType", clientType);
        // Registering both this control and the caller's source means events from the
        // correspondence reach correspondenceUpdate here as well as the source.
        co.addListener(this);
        co.addListener(source);
        co.setLoggingKey(loggingKey);
        // With a null client type no conversation is loaded here; submitResponse loads one later
        // while the correspondence is still new.
        if (clientType != null)
        {
          co.setConversation(this.repository.loadConversation(definitionId, clientType));
        }
        // Only expiring correspondences go into the timer, keyed by the generated id with the
        // caller's timeout; submitResponse finds correspondences only through this cache.
        if (co instanceof ExpiringCorrespondence)
        {
          getTimer().put(correspondenceId, (ExpiringCorrespondence)co, timeout);
        }

      } catch (Exception ex)
      {
        // Any failure while building or loading is logged under the logging key and wrapped, so
        // callers only see LocalizedException.
        jiLogManager.handleException(loggingKey, ex);
        throw new LocalizedException("Conversation retrieval error.", ex);
      }
    } else
    {
      // An unknown definition id is reported with the id as the message argument.
      throw new LocalizedException(1703,
                                   new String[]
                                   {definitionId});
    }
    return co;
  }

  public Correspondence exportCorrespondence(final OutputStream out,
                                             final Map requestData)
      throws Exception
  {
    throw new Exception("Method not implemented");
  }

  /**
   * Finds the correspondence and loads or switches its conversation, then either ends it (null
   * action, dismiss, processCompleted, cancel) or processes the page and chooses between
   * dismissing, moving to another page and redisplaying the current page with the invalid input.
   */
  public ConversationResponse submitResponse(final ConversationResponse response,
                                             final String loggingKey)
      throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
      jiLogManager.logText(loggingKey,
                           "data submitted = " + response);

    boolean hasChangedConversation = false;

    // A null response is only logged at trace level and yields null rather than an exception.
    if (response == null)
    {
      if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
        jiLogManager.logText(this.logCategory, "no conversation response");

      return null;
    }

    String action = response.getAction();
    // Reads the timer field directly, so it depends on an earlier startConversation having created
    // the timer through getTimer.
    final Correspondence correspondence = (Correspondence)this.timer.get(response.getCorrespondenceId());

    if (correspondence == null)
    {
      throw new Exception("Correspondence not found: " + response.getCorrespondenceId());
    }

    // A new correspondence gets its conversation from its own definition id and the client type
    // carried in the response.
    if (correspondence.isNew())
    {
      String definitionId = response.getClientType();
      correspondence.setConversation(this.repository.loadConversation(correspondence.getDefinitionId(),
                                                     definitionId));
    } else
    {
      Conversation previous = correspondence.getConversation();
      // A null conversation id keeps the current conversation but requires one to exist; an id
      // different from the current one begins a new conversation and sets hasChangedConversation
      // so the outgoing response carries it.
      final String nextConversationId = response.getConversationId();
      if (nextConversationId == null)
      { // no change in conversations
        if (previous == null)
        {
          throw new IllegalStateException("No conversation set for correspondence.");
        }
      } else if (previous == null ||
                 !nextConversationId.equals(previous.getId()))
      {
        hasChangedConversation = true;
        correspondence.beginConversation(this.repository.loadConversation(nextConversationId,
            response.getClientType()));
      }
    }

    ConversationResponse outgoingResponse = null;
    ConversationResponse data = null;
    Page page = null;
    Conversation conversation = null;

    // Built before the action is examined so every ending action returns it; for a null action or
    // cancel it is returned with no action set.
    outgoingResponse = createResponse(correspondence);

    if (action == null)
    {
      correspondence.cancel();
    } else if (isDismiss(action))
    {
      correspondence.dismiss();
      outgoingResponse.setAction("dismiss");
    } else if (isProcessCompleted(action))
    {
      correspondence.complete();
      outgoingResponse.setAction("processCompleted");
    } else if (isCancel(action))
    {
      correspondence.cancel();
    } else
    {
      ConversationResponse incomingResponse = correspondence.getResponseData();
      if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
        jiLogManager.logText(loggingKey, "existing response data " + incomingResponse);

      page = correspondence.getPage(response);

      int currentGroup = response.getQuestionGroup();

      // Display and previous only refresh the page from stored data; submitted values are applied
      // through update only when the client's question group equals the page number, and otherwise
      // the page is refreshed as well.
      if (isDisplay(action) || isPrevious(action))
      {
        incomingResponse.refresh(page);
      } else
      if (page != null && page.getNumber() == currentGroup)
      {
        // process the submitted page
        incomingResponse.update(page, correspondence.getLoggingKey());

        if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
          jiLogManager.logText(loggingKey, "post update validation response data " + incomingResponse);

      } else
      {
        incomingResponse.refresh(page);
      }

      if (hasChangedConversation)
      {
        outgoingResponse.setConversation(correspondence.getConversation());
      }

      // update all specific child responses for this page
      Iterator iter = incomingResponse.getAnswers(page).iterator();
      // The page's answers, as processed above, are copied to the outgoing response before the
      // next page is chosen.
      for (; iter.hasNext(); )
      {
        Answer answer = (Answer)iter.next();
        outgoingResponse.addAnswer(answer);
      }

      outgoingResponse.setQuestionGroup(currentGroup);

      outgoingResponse.setClientType(incomingResponse.getClientType());

      // A null page skips validation and, like submit and finish, dismisses the correspondence.
      if (page == null || incomingResponse.isValid(page))
      {
        if (page == null || "submit".equals(action) || "finish".equals(action))
        {
          correspondence.dismiss();
          outgoingResponse.setAction("dismiss");
        } else
        {
          outgoingResponse.setAction("display");

          // Example: "next" on group 3 asks for page 4, and navigateToPage may move further on if
          // page 4 fails validatePage; "previous" on group 0 stays at 0. Any other action keeps
          // the group.
          if ("next".equals(action))
          {
            currentGroup++;
          } else
          if ("previous".equals(action) || "prev".equals(action))
          {
            if (currentGroup > 0)
              currentGroup--;
          }

          incomingResponse.setQuestionGroup(currentGroup);
          page = navigateToPage(correspondence.getConversation(), incomingResponse,
                                currentGroup);

          // The outgoing group comes from the page actually reached, which can differ from
          // currentGroup after skipping.
          if (page != null)
          {
            outgoingResponse.setQuestionGroup(page.getNumber());

            // add matching questions to data
            for (Iterator iter_ = page.getQuestions().iterator(); iter_.hasNext(); )
            {
              Question question = (Question)iter_.next();
              Answer answer = incomingResponse.getAnswer(question.getId());
              // Only answered questions are copied; group references are validated first so their
              // visibility flags are current, then added whether answered or not.
              if(answer.isAnswered())
              {
                outgoingResponse.addAnswer(answer);
              }
            }
            // add matching groups to data
            for (Iterator iter_ = page.getGroupRefs().iterator(); iter_.hasNext(); )
            {
              QuestionGroupRef ref = (QuestionGroupRef)iter_.next();
              final String groupId = ref.getGroupId();
              this.validateQuestion(correspondence.getConversation(), incomingResponse, groupId);
              outgoingResponse.addAnswer(incomingResponse.getAnswer(groupId));
            }
          } else
          {
            throw new Exception("invalid group request");
          }
        }
      } else
      { // not valid, use existing conversation view
        // On invalid input the incoming response replaces the outgoing one and goes back with the
        // current conversation, the submitted group and the display action.
        conversation = correspondence.getConversation();
        data = incomingResponse;
        data.setConversation(conversation);
        data.setQuestionGroup(currentGroup);
        data.setAction("display");
        outgoingResponse = data;
      }
    }
    return outgoingResponse;
  }

  /**
   * Returns null when no timer exists yet, without creating one.
   */
  public Correspondence findCorrespondence(final String correspondenceId)
  {
    return this.timer == null ? null : (Correspondence)this.timer.get(correspondenceId);
  }

  /**
   * For event types 1, 2, 6 and 9 the cache entry keyed by the correspondence's page name is
   * removed and the message resources for its logging key are released; other types are ignored.
   */
  public void correspondenceUpdate(final CorrespondenceEvent event)
  {
    switch (event.getEventType())
    {
      case 1:
      case 2:
      case 6:
      case 9:
        if(this.timer != null)
        {
          this.timer.remove(event.getCorrespondence().getPageName());
        }
        MessageResources.release(event.getCorrespondence().getLoggingKey());
        break;
    }
  }


  /**
   * Falls back to "XML" when the conversation has no layout or its layout gives no input format.
   */
  protected String getContentType(final Conversation conversation)
  {
    ConversationLayout type = conversation.getType();
    String contentType = null;
    if (type != null)
    {
      contentType = type.getInputFormat();
    }
    return contentType == null ? "XML" : contentType;
  }


  protected TimeoutCache getTimer()
  {
    if (this.timer == null)
    {
      this.timer = createTimer();
    }
    return this.timer;
  }

  /**
   * Loops until validatePage accepts the page, stepping one page at a time in the direction the
   * response reports and storing each step in the response's question group. Example: at group 2
   * moving forward with page 2 rejected, page 3 is tried if the conversation has one; a missing
   * page, or a response moving neither way, throws IllegalStateException.
   */
  private Page navigateToPage(final Conversation conversation,
                              final ConversationResponse data,
                              final int currentGroup)
  {
    Page page = conversation.getPage(currentGroup);

    while (!validatePage(page, conversation, data))
    {
      if (data.isMovingForward())
      {
        int nextGroup = data.getQuestionGroup() + 1;
        if (conversation.hasPage(nextGroup))
        {
          page = conversation.getPage(nextGroup);
          data.setQuestionGroup(nextGroup);
        } else
        {
          page = null;
        }
        if (page == null)
        {
          throw new IllegalStateException("Invalid configuration. No question groups available after " +
                                          conversation.getId() + " page " + nextGroup + ":  \n" + data);
        }
      } else
      {
        if (data.isMovingBackward())
        {
          int nextGroup = data.getQuestionGroup() - 1;
          if (conversation.hasPage(nextGroup))
          {
            page = conversation.getPage(nextGroup);
            data.setQuestionGroup(nextGroup);
          } else
          {
            page = null;
          }
          if (page == null)
          {
            throw new IllegalStateException("Invalid configuration. No question groups available before " +
                                            conversation.getId() + " page " + nextGroup + ":  \n" + data);
          }
        } else
        {
          throw new IllegalStateException("Unable to progress conversation. Page " +
                                          page.getNumber() + " of " +
                                          conversation.getId() +
                                          " is not required ");
        }
      }
    }
    return page;
  }

  /**
   * Counts each question on the page as a potential question and each one whose validators pass as
   * an index step; QuestionData's hasNextQuestion over those two counts decides the result.
   */
  private boolean validatePage(final Page page,
                               final Conversation conversation,
                               final ConversationResponse response)
  {
    boolean pageIsValid = false;
    QuestionData questionData = new QuestionData();

    Iterator iter = page.getQuestions().iterator();
    Question currentQuestion;

    while (iter.hasNext())
    {
      currentQuestion = (Question)iter.next();
      questionData.incrementPotentialQuestionCount();
      if (validateQuestion(conversation, response, currentQuestion.getId()))
        questionData.incrementIndex();

    }
    pageIsValid = questionData.hasNextQuestion();

    return pageIsValid;
  }

  /**
   * The first failing condition makes the question visible and returns false, and each passing
   * condition hides it. A question with no validator list, or an empty one, is valid and its
   * visibility is left unchanged.
   */
  private boolean validateQuestion(final Conversation conversation,
                                   final ConversationResponse data,
                                   final String key)
  {
    boolean isValid = true;
    List validationConditions = null;
    Condition condition;

    if ( (validationConditions = conversation.getValidators(key)) != null)
    {
      for (Iterator iterConditions = validationConditions.iterator(); iterConditions.hasNext(); )
      {
        condition = (Condition)iterConditions.next();
        if (!condition.isSatisfied(data))
        {
          data.setVisible(key, true); // make specific question visible because it failed validation
          return false;
        }
        data.setVisible(key, false); // hide question
      }
      return isValid;
    }
    return isValid;
  }
}

/*
 * Runs conversations through a remote HTTP service whose address is the defPath string, the same
 * string handed to ConversationLoader as the repository path. Every request posts the current
 * contents of requestParameters as form data and reads back a CorrespondenceResponse document, so
 * parameters set by one call are also sent with later calls until they are removed.
 * startConversation creates the correspondence remotely, caches it under its page name, loads the
 * conversation locally, attaches a payload and starts a ConversationView. submitResponse validates
 * locally, posts the answers and passes the server's result through the base submitResponse to
 * that view, while correspondence events close the view before the base class drops the cache
 * entry.
 */
package ji.conversation.control;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.net.HttpRequestUtil;
import app.util.AppUtil;
import app.util.LocalizedException;
import app.util.LocalizedMessage;
import app.util.NameValuePair;
import app.util.TimeoutCache;
import ji.conversation.Answer;
import ji.conversation.Conversation;
import ji.conversation.ConversationResponse;
import ji.conversation.ConversationService;
import ji.conversation.ConversationSource;
import ji.conversation.ConversationView;
import ji.conversation.Correspondence;
import ji.conversation.CorrespondenceEvent;
import ji.conversation.Page;
import ji.conversation.Question;
import ji.conversation.model.CorrespondenceResponse;
import ji.conversation.model.ConversationLoader;
import ji.conversation.model.jiConversationResponse;
import ji.conversation.ui.UserInterfaceLoader;
import ji.persistence.DocumentIO;
import ji.res.MessageResources;
import ji.v1event.FeedbackEvent;
import ji.v1event.FeedbackListener;

import valritor.logging.jiLogManager;
import valritor.net.ConnectionHelper;

/**
 * Gathers and processes responses to a conversation request.
 */
public class RemoteConversationControl
  extends AbstractConversationControl
  implements ConversationService
{
  private URL serviceUrl;
  private String clientType;
  /**
   * Views keyed by correspondence page name, the same key used for the timer entry and sent as
   * correspondenceId on later requests.
   */
  protected HashMap activeConversations;

  /**
   * Holds the source from the most recent startConversation; readCorrespondence adds it as a
   * listener to every correspondence it reads, including replies read during submitResponse.
   */
  private ConversationSource source;
  private FeedbackListener feedbackListener;

  public RemoteConversationControl(final String logCategory,
                                   final String defPath,
                                   final String clientType,
                                   final FeedbackListener feedbackListener)
  {
    // The superclass constructor has already built the repository from defPath before the URL is
    // parsed here; a malformed address is logged and turned into IllegalArgumentException.
    super(defPath, logCategory);
    this.feedbackListener = feedbackListener;
    activeConversations = new HashMap();

    try
    {
      this.serviceUrl = new URL(defPath);
    } catch (MalformedURLException csEx)
    {
      jiLogManager.handleException(logCategory, csEx);
      throw new IllegalArgumentException("Invalid address:  " + defPath);
    }

    this.clientType = clientType;
    // Kept in requestParameters so the client type goes with every request this control posts.
    requestParameters.put("clientType", clientType);
  }

  protected Correspondence createCorrespondence(final String correspondenceId)
    throws Exception
  {
    CorrespondenceResponse response = new CorrespondenceResponse(correspondenceId);
    // Marked new so the base submitResponse and getCorrespondence load its conversation on first
    // use.
    response.setNew(true);
    return response;
  }

  protected TimeoutCache createTimer()
  {
    return new TimeoutCache(10000L, "clientConversation");
  }

  protected ConversationResponse createResponse(final Correspondence correspondence)
  {
    return new jiConversationResponse(correspondence.getPageName());
  }

  protected void initRepository(final String defPath)
  {
    this.repository = new ConversationLoader(defPath, logCategory);
  }

  public Correspondence startConversation(final String definitionId,
                                          final String clientType,
                                          final long timeout,
                                          final ConversationSource source,
                                          final String loggingKey)
      throws LocalizedException
  {
    // Routes to the remote variant with no id, so this five-argument call never reaches the base
    // class's local creation path.
    return startConversation(null, definitionId, clientType, timeout, source, loggingKey);
  }

  protected Correspondence startConversation(final String id,
                                             final String definitionId,
                                             final String clientType,
                                             final long timeout,
                                             final ConversationSource source,
                                             final String loggingKey)
      throws LocalizedException
  {
    this.source = source;
    // Together with conversationId, a correspondenceId of "new" asks the service to create a
    // correspondence; both entries are replaced or removed below once it is loaded.
    requestParameters.put("conversationId", definitionId);
    requestParameters.put("correspondenceId", "new");
    CorrespondenceResponse correspondence = null;
    HttpURLConnection conn = null;
    String message = null;

    try
    {
      conn = openConnection();
      // A non-null server error message skips reading the reply and is thrown as a
      // LocalizedException below.
      message = ConnectionHelper.getServerErrorMessage(conn, loggingKey);
      if (message == null)
      {
        correspondence = readCorrespondence(conn, loggingKey);
        if (correspondence != null)
        {
          if (correspondence.isLoaded())
          {
            // Cached under the page name rather than the correspondence id, matching the key that
            // correspondenceUpdate removes and the id sent on later requests.
            getTimer().put(correspondence.getPageName(), correspondence, timeout);
            Conversation conversation = openConversation(definitionId, clientType);
            correspondence.setConversation(conversation);
            attachPayload(conversation, correspondence.getId());
            correspondence.addListener(source);
            // From here on, requests refer to this correspondence by page name and no longer name
            // the conversation definition.
            requestParameters.put("correspondenceId", correspondence.getPageName());
            requestParameters.remove("conversationId");

            correspondence.linkChildConversations();

            // The view type follows the conversation's layout; it is stored before start, and an
            // error message it reports after starting is thrown just like a server error.
            ConversationView view = UserInterfaceLoader.loadUserInterface(conversation.getType(), loggingKey);
            view.setConversationName(loggingKey);
            this.activeConversations.put(correspondence.getPageName(),
                                         view);
            view.start(correspondence, repository, this);
            message = view.getErrorMessage();
          } else
          {
            // readCorrespondence logs read failures and returns instead of throwing, so problems
            // show up here through isLoaded or a null result.
            message = MessageResources.getMessage(1704, loggingKey);
          }
        } else
        {
          message = MessageResources.getMessage(1705, loggingKey);
        }
      }
      if (message != null)
      {
        throw new LocalizedException(message, null);
      }
    } catch (LocalizedException lEx)
    {
      // LocalizedException passes through unchanged; any other failure is logged and converted
      // with createWithConstant, carrying its message.
      throw lEx;
    } catch (Exception exception)
    {
      jiLogManager.handleException(loggingKey, exception);
      throw LocalizedException.createWithConstant(1703,
                                                  1069,
                                                  exception.getMessage());
    }
    return correspondence;
  }

  public Conversation openConversation(final String id,
                                       final String clientType)
      throws Exception
  {
    return this.repository.loadConversation(id, clientType);
  }

  /**
   * For event types 1, 2, 6 and 9 the view is closed and forgotten before the base class removes
   * the cache entry and releases resources; other types reach only the base class.
   */
  public void correspondenceUpdate(final CorrespondenceEvent event)
  {
    switch (event.getEventType())
    {
      case 1:
      case 2:
      case 6:
      case 9:
        ConversationView view = (ConversationView)this.activeConversations.remove(
            event.getCorrespondence().getPageName());
        if (view != null)
        {
          view.close();
        }
        break;
    }
    super.correspondenceUpdate(event);
  }

  /**
   * Always returns null; results reach the user through ConversationView.update. Other exceptions
   * are logged, close the view and are rethrown as a LocalizedException.
   */
  public ConversationResponse submitResponse(final ConversationResponse response,
                                             final String loggingKey)
      throws Exception
  {
    if (response != null)
    {
      String action = response.getAction();
      boolean actionChooser = true;
      boolean isValid = false;
      ConversationView view = null;
      List answers = new ArrayList();
      Correspondence correspondence = null;
      // These parameters are set before any check and stay in requestParameters, so later requests
      // also post them until they are overwritten.
      requestParameters.put("correspondenceId", response.getCorrespondenceId());
      requestParameters.put("action", action);
      requestParameters.put("questionGroup",
                            Integer.toString(response.getQuestionGroup()));
      Iterator iter = null;

      // A missing correspondence, such as one dropped by the timeout cache, is reported before
      // anything is posted.
      correspondence = findCorrespondence(response.getCorrespondenceId());
      if (correspondence == null)
      {
        throw new LocalizedException(new LocalizedMessage(1704,
            new String[]
            {"Correspondence object not found:  a timeout may have occured."}));
      }

      // Only submit and next run the full update in validateResponse; other actions just refresh
      // the page.
      boolean evaluateInput = "submit".equals(action) || "next".equals(action);
      correspondence.getConversation();
      isValid = validateResponse(response, answers, evaluateInput);

      String message = null;
      // Cancel cancels locally but still posts the request, and actionChooser set to false then
      // skips reading the reply. Example: validateResponse treats cancel as valid, so the post
      // goes out and the call returns null with no view update.
      if (isCancel(action))
      {
        actionChooser = false;
        if (correspondence != null)
          correspondence.cancel();
      }

      try
      {
        if (isValid)
        { // conversation updated, send new data to the service
          // Progress feedback is sent only for actions other than cancel and dismiss.
          if (isActive(action) && feedbackListener != null)
          {
            feedbackListener.feedbackReceived(new FeedbackEvent(this, -1, 0,
                MessageResources.getMessage(1751, loggingKey)));
          }

          // Each answer's values go into requestParameters under its key before the connection is
          // opened, because openConnection writes the parameters at that moment.
          for (iter = answers.iterator(); iter.hasNext(); )
          {
            Answer answer = (Answer) iter.next();
            requestParameters.put(answer.getKey(),
                                  answer.getValues());
          }

          HttpURLConnection conn = openConnection();
          message = ConnectionHelper.getServerErrorMessage(conn, loggingKey);
          Correspondence updated = null;
          if (message == null && actionChooser)
          {
            updated = readCorrespondence(conn, loggingKey);
            if (updated != null)
            {
              // A loaded reply is run through the base submitResponse with the server's response
              // data; the result is shown in the view registered for its correspondence id, and
              // nothing is shown if no such view exists.
              if (updated.isLoaded())
              { // final processing
                requestParameters.remove("currentPage");
                ConversationResponse finishResponse =
                    super.submitResponse(updated.getResponseData(),
                                         loggingKey);
                view = null;
                if (finishResponse != null)
                {
                  if ( (view = (ConversationView) activeConversations.get(
                      finishResponse.getCorrespondenceId())) != null)
                  {
                    view.update(finishResponse);
                    if (feedbackListener != null)
                    {
                      feedbackListener.feedbackReceived(new FeedbackEvent(this, -1, 0,
                          MessageResources.getMessage(1700, loggingKey)));
                    }
                  }
                }
              } else
              { //unknown reason
                message = MessageResources.getMessage(1704,
                                             loggingKey);
              }
            } else
            { // no conversation available
              message = MessageResources.getMessage(1705,
                                           loggingKey);
            }
          }

          if (message != null)
          {
            throw new LocalizedException(message, null);
          }
        } else
        { // not valid, use existing conversation view
          // Invalid input is not posted; the submitted response goes back to its view so the user
          // can correct it.
          if ( (view = (ConversationView) activeConversations.get(
              response.getCorrespondenceId())) != null)
          {
            view.update(response);
            if (feedbackListener != null)
            {
              feedbackListener.feedbackReceived(new FeedbackEvent(this, -1, 0,
                  MessageResources.getMessage(1700, loggingKey)));
            }
          }
        }
      } catch (LocalizedException ce)
      {
        throw ce;
      } catch (Exception exception)
      {
        // Failures other than LocalizedException close the view for this correspondence; when no
        // view had been fetched yet it is first removed from activeConversations, so later events
        // find nothing to close.
        jiLogManager.handleException(loggingKey, exception);
        if (view == null)
        {
          view = (ConversationView) activeConversations.remove(response.getCorrespondenceId());
        }
        if (view != null)
        {
          view.close();
        }
        throw LocalizedException.createWithConstant(1703,
                                                    1069,
                                                    exception.getMessage());
      } finally
      {
        if (iter != null)
        {
          for (; iter.hasNext(); )
          {
            Answer answer = (Answer) iter.next();
            iter = answers.iterator();
            requestParameters.remove(answer.getKey());
          }
        }
      }
      return null;
    }
    return null;
  }

  public Correspondence exportCorrespondence(final OutputStream out,
                                             final Map requestData)
      throws Exception
  {
    throw new Exception("Invalid method call.");
  }

  /**
   * Returns true without touching the page for null, dismiss and cancel actions.
   */
  public boolean validateResponse(final ConversationResponse response,
                                  final List answers,
                                  final boolean completeRequired)
      throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
      jiLogManager.logText(this.logCategory,
                           "data submitted = " + response);

    boolean isValid = false;
    if (response == null)
    {
      if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
        jiLogManager.logText(this.logCategory, "no conversation response");
    }

    String action = response.getAction();
    Correspondence correspondence = getCorrespondence(response);
    ConversationResponse data = null;
    Page page = null;
    boolean updateConversation = action != null;
    if (updateConversation)
    {
      updateConversation = !isDismiss(action);
      if (updateConversation)
      {
        updateConversation = !isCancel(action);
      }
    }

    if (updateConversation)
    {
      data = correspondence.getResponseData();
      if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
        jiLogManager.logText(this.logCategory,
                             "existing response data " + data);
      page = correspondence.getPage(response);
      int currentGroup = response.getQuestionGroup();
      // Display, or a question group that does not match the page number, leaves isValid false, so
      // the stored data gets the display action. Example: group 2 submitted while the page
      // resolves to page 3 is not updated and is redisplayed.
      updateConversation = !isDisplay(action);
      if (updateConversation)
      {
        updateConversation = page != null && page.getNumber() == currentGroup;
      }

      if (updateConversation)
      {
        // completeRequired chooses between a full update that checks the submitted values and a
        // refresh from stored data.
        if (completeRequired)
          data.update(page, correspondence.getLoggingKey());
        else
          data.refresh(page);
        if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
          jiLogManager.logText(this.logCategory,
                               "post update validation response data " + data);

        isValid = data.isValid(page);
        if (isValid)
        {
          // On success, each page question's submitted values are copied into requestParameters
          // under the question id, ready for the next openConnection to post.
          for (Iterator iter = page.getQuestions().iterator(); iter.hasNext(); )
          {
            Question question = (Question) iter.next();
            Answer answer = response.getAnswer(question.getId());
            if (answer != null)
            {
              this.requestParameters.put(question.getId(),
                                         answer.getValues());
            }
          }
        }
      }
    } else
    {
      isValid = true;
    }

    if (!isValid)
    {
      // data is set at this point, because only the update branch can leave isValid false.
      data.setAction("display");
    }
    return isValid;
  }

  /**
   * Returns a correspondence object using the correspondence identifier
   * contained within the response argument.
   * @param response ConversationResponse
   * @throws Exception
   * @return Correspondence
   */
  private Correspondence getCorrespondence(final ConversationResponse response)
      throws Exception
  {
    Correspondence correspondence = null;
    correspondence = findCorrespondence(response.getCorrespondenceId());
    if (correspondence == null)
    {
      throw new Exception("Correspondence not found: " + response.getCorrespondenceId());
    }

    // Performs the same lookup as the base class but only loads the conversation of a new
    // correspondence; switching conversations is not handled here.
    if (correspondence.isNew())
    {
      String definitionId = response.getClientType();
      correspondence.setConversation(this.repository.loadConversation(correspondence.getDefinitionId(),
                                          definitionId));
    }

    return correspondence;
  }

  /**
   * Opens an uncached connection and writes the form body from requestParameters as they stand at
   * this call, so all parameters must be in place first; a URL that does not yield an
   * HttpURLConnection is rejected.
   */
  private HttpURLConnection openConnection()
      throws Exception
  {
    HttpURLConnection jiConn = null;
    URLConnection conn = AppUtil.openUncachedConnection(this.serviceUrl,
        false, this.logCategory);
    if (conn instanceof HttpURLConnection)
    {
      jiConn = (HttpURLConnection) conn;
      conn.setAllowUserInteraction(true);
      HttpRequestUtil.setTextXmlHeaders(jiConn, this.logCategory);
      HttpRequestUtil.writeFormParams(jiConn, requestParameters, this.logCategory);
    } else
    {
      throw new Exception("Invalid URL: " + this.serviceUrl);
    }
    return jiConn;
  }

  private CorrespondenceResponse readCorrespondence( final HttpURLConnection conn,
      final String loggingKey)
  {
    CorrespondenceResponse data = null;
    try
    {
      // Created before reading so that a failed read still returns this object instead of null.
      data = new CorrespondenceResponse("-1", 800);
      InputStream in = conn.getInputStream();
      // In trace mode the whole reply is read into memory, logged and replayed to DocumentIO from
      // a byte array.
      if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
      {
        in = logResponse(in);
      }
      data = (CorrespondenceResponse) new DocumentIO(null).read(data, in);
      // The listeners are added before notifyComplete, so both the source and this control receive
      // that notification.
      data.addListener(this.source);
      data.addListener(this);
      data.notifyComplete();
    } catch (Exception exception)
    {
      // Failures are logged under the logging key and not rethrown.
      jiLogManager.handleException(loggingKey, exception);
    }
    return data;
  }

  private InputStream logResponse(final InputStream in)
      throws IOException
  {
    // Lines are rejoined with "\n", and the text is decoded and re-encoded with the platform
    // default charset, so the replayed bytes can differ from the received ones.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    StringBuffer sBuff = new StringBuffer();
    String nextLine = null;
    while ( (nextLine = reader.readLine()) != null)
    {
      sBuff.append(nextLine).append("\n");
    }
    jiLogManager.logText(this.logCategory, "conversation response:  " + sBuff);
    ByteArrayInputStream _in = new ByteArrayInputStream(sBuff.toString().getBytes());
    reader.close();
    return _in;
  }

  private void attachPayload(final Conversation conversation, final String correspondenceId)
  {
    // Only conversations that declare parameters and name at least one get a payload; each name
    // starts with a null value for the builder to fill in for this correspondence id.
    if (conversation.hasParameters())
    {
      try
      {
        String[] parameterNames = conversation.getParameterNames();
        if (parameterNames != null &&
            parameterNames.length != 0)
        {
          NameValuePair[] payloads = new NameValuePair[parameterNames.length];
          for (int i = 0; i < parameterNames.length; i++)
          {
            payloads[i] = new NameValuePair(parameterNames[i], null);
          }
          conversation.setPayload(this.payloadBuilder.buildPayload(payloads,
              correspondenceId));
        }
      } catch (Exception ex)
      {
        // Any failure, including one caused by no payloadBuilder having been set, is logged, and
        // the conversation continues without a payload.
        jiLogManager.handleException(this.logCategory, ex);
      }
    }
  }

}

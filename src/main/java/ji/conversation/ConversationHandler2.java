package ji.conversation;

import java.util.Map;

import app.util.LocalizedException;

/**
 * A conversation as its callers run it: start a named conversation, wait for its answers and read
 * them.
 */
public interface ConversationHandler2
{
  /** Shows the named conversation, such as a message, without waiting for answers. */
  public void start(final String conversationId);

  /** Runs the named conversation until it ends and returns its answers by question id. */
  public Map awaitResults(final String conversationId) throws LocalizedException;

  /** As awaitResults, with parameters handed to the conversation first. */
  public Map awaitResults(final String conversationId, final Map parameters) throws LocalizedException;

  public boolean isCompleted();

  public boolean isCancelled();

  public boolean hasResult(final String questionId);

  /** The first value of the answer to the question. */
  public String getResult(final String questionId);

  /** Stops the conversation's handler. */
  public void close();
}

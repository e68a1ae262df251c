/*
 * Callback through which a FeedbackEvent, with its code, progress and message, is delivered.
 */
package ji.v1event;

public interface FeedbackListener {
    public abstract void feedbackReceived(FeedbackEvent feedbackevent);
}

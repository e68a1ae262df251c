package ji.conversation.validation;

/**
 * A rule that checks the answer to a question; each constraint class makes one with create().
 */
public interface ValidationRule {
}

/*
 * Mutable counters for stepping through questions: a consumed flag, a position index and a count
 * of potential questions, all cleared by reset, which the constructor also calls.
 */
package ji.conversation.model;

public class QuestionData {
    private boolean consumed = false;
    private int index = 0;
    private int potentialQuestionCount = 0;

    public QuestionData() {
        super();
        this.reset();
    }

    public void reset() {
        this.consumed = false;
        this.index = 0;
        this.potentialQuestionCount = 0;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public void incrementIndex() {
        this.index++;
    }

    public void incrementPotentialQuestionCount() {
        this.potentialQuestionCount++;
    }

    /**
     * True when no potential question has been counted, or when some have and the index has
     * advanced at least once: a count of 2 with index 0 gives false, and with index 1 gives true.
     */
    public boolean hasNextQuestion() {
        return (this.potentialQuestionCount == 0
            || (this.potentialQuestionCount > 0
                   && this.index > 0));
    }

    public String toString() {
        return (new StringBuffer())
            .append("QuestionData [")
            .append("consumed=").append(this.consumed)
            .append(", index=").append(this.index)
            .append(", potentialQuestionCount=").append(this.potentialQuestionCount)
            .append("]")
            .toString();
    }
}

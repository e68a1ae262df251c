package ji.conversation.validation;

import ji.conversation.model.jiResponseConstraintNode;

/**
 * Accepts any answer its cardinality and validation rules allow.
 */
public class AcceptResponseConstraint extends ConstraintBase {
  public static ValidationRule create() {
    return new AcceptResponseConstraint(null, null);
  }

  public AcceptResponseConstraint(jiResponseConstraintNode constraintNode, String questionId) {
    super(constraintNode, questionId);
  }
}

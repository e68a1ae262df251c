package ji.conversation.validation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ji.conversation.model.ValueAdapter;
import ji.conversation.model.jiResponseConstraintNode;
import ji.parser.xml.tag.jiValidationValueNode;

/**
 * Offers a fixed set of values, the value nodes of its validation rules; the rules decide which
 * of them an answer may hold.
 */
public class FixedResponseConstraint extends ConstraintBase {
  public static ValidationRule create() {
    return new FixedResponseConstraint(null, null);
  }

  public FixedResponseConstraint(jiResponseConstraintNode constraintNode, String questionId) {
    super(constraintNode, questionId);
  }

  /** The offered values, as ValueAdapters. */
  public List getOptions() {
    List options = new ArrayList();
    for (Iterator iter = getValueNodes().iterator(); iter.hasNext(); )
      options.add(new ValueAdapter((jiValidationValueNode) iter.next()));
    return options;
  }

  public boolean hasDefaultValue() {
    return getDefaultValue() != null;
  }
}

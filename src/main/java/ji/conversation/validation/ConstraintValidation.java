/*
 * Checks one question's answer against the constraint configuration held in a jiConstraintNode.
 * validate first tests the number of responses against the node's cardinality, then applies each
 * validation child node in order through applyRule until one fails. applyRule dispatches on the
 * rule type to the check methods, each of which scans the answer's options and, when asked to,
 * marks failing options with a message code, the question text as argument and an invalid flag. An
 * if rule evaluates another question's answer by re-entering applyRule with marking turned off.
 * Results are recorded only on the Choice2 options; validate itself returns nothing.
 */
package ji.conversation.validation;

import java.util.Iterator;
import java.util.List;

import app.util.AppUtil;
import app.util.Cardinality;
import ji.conversation.Answer;
import ji.conversation.Choice2;
import ji.conversation.ConversationResponse;
import ji.conversation.ConversationTemplate;
import ji.conversation.Question;
import ji.conversation.model.ResponseConstraint;
import ji.conversation.model.jiConstraintNode;
import ji.conversation.model.jiResponseValue;
import ji.parser.xml.PathStep;
import ji.parser.xml.tag.jiValidationNode;

/**
 * Validates the responses to a question/conversation with an assigned set of
 * constraints.  Uses the model constraint objects for accessing the configuration.
 */
public abstract class ConstraintValidation implements ConversationTemplate {
  /** The rule types applyRule knows. */
  protected static final String[] validationTypes = {"if", "required", "equal", "notequal", "or", "nor",
          "contains", "notcontains", "maxLength", "minLength", "pattern", "notpattern"};
  /**
   * The constructor leaves all three fields null when it is given a null node.
   */
  protected String questionId;
  protected jiConstraintNode constraintNode;
  protected Cardinality cardinality;

  /**
   * If constraintNode is null, do nothing
   */
  public ConstraintValidation (jiConstraintNode constraintNode, String questionId) {
    if (constraintNode == null)
      return;
    this.questionId = questionId;
    this.constraintNode = constraintNode;
    // Cardinality is parsed from the node's cardinality attribute.
    cardinality = new Cardinality(constraintNode.getAttribute("cardinality"), false);
  }

  public String getQuestionId() {
    return questionId;
  }

  public void validate(ConversationResponse responses, String conversationName) {
    // A missing answer for this question counts as a configuration error and throws instead of
    // failing validation.
    Answer response = responses.getAnswer(questionId);
    if (response == null)
      throw new IllegalStateException("No responses in the question response: " + questionId);
    Question q = response.getQuestion();
    boolean valid = true;

    // check user's response for valid cardinality
    if (response != null) {
      // The answer's index is passed as the response count for the cardinality test, with error
      // marking on.
      valid = checkCardinality(response.getIndex(), q, response, conversationName, true);
      Iterator iter = constraintNode.getChildren("validation").iterator();
      // If the cardinality test fails, no rule runs. Otherwise rules run in document order until
      // one returns false, and later rules neither run nor mark errors.
      while (iter.hasNext() && valid) {
        jiValidationNode node = (jiValidationNode) iter.next();
        if (node != null) {
          valid = applyRule(null, node, response, responses, q, conversationName, true);
        }
      }
    }
  }

  public boolean allowsMultiple() {
    return false;
  }

  /**
   * @return null
   */
  public List getOptions() {
    return null;
  }

  public boolean hasDefaultValue() {
    return false;
  }

  /**
   * @return the value of the first validated option, or null if there is none
   */
  public Choice2 getDefaultValue() {
    // Copies the value text of the first validated ResponseConstraint into a new jiResponseValue.
    // Since getOptions returns null here, this finds a value only when a subclass supplies
    // options.
    Choice2 value = null;
    List opts = getOptions();
    ResponseConstraint fixed;
    if (opts != null) {
      for (Iterator iter = opts.iterator(); iter.hasNext(); ) {
        fixed = (ResponseConstraint)iter.next();
        if (fixed.isValidated()) {
          value = new jiResponseValue();
          value.setValue(fixed.getValueText(), false);
          break;
        }
      }
    }
    return value;
  }

  /**
   * Apply validation checks.
   * @param type String optional value overrides the type attribute in node param
   * @param node jiValidationNode configuration
   * @param response Answer user's Options for the parent question
   * @param responses ConversationResponses user's responses collection for the whole
   * question set presented the user
   * @param question Question the current question of model data
   * @param conversationName String current conversation Form
   * @param validating boolean optimization for setting Constraint error messages
   * in Options
   */
  protected boolean applyRule(String type, jiValidationNode node, Answer response, ConversationResponse responses,
                            Question question, String conversationName, boolean validating) {
    // A non-null type overrides the node's own type attribute; checkIfCondition uses this to run
    // the node's test attribute as the rule.
    if (type == null)
      type = node.getType();
    boolean valid = true;

    // Types compare case-insensitively, so maxlength also matches maxLength.
    if ("if".equalsIgnoreCase(type)) {
      valid = checkIfCondition(node, responses, conversationName);
      // A failed if condition passes this answer's options to markAllInvalid.
      if (!valid)
        markAllInvalid(response);
    } else if ("required".equalsIgnoreCase(type)) {
      valid = checkRequired(node, response, false, question, conversationName, validating);
    } else if ("equal".equalsIgnoreCase(type)) {
      valid = checkEqual(node, response, false, question, conversationName, validating);
    } else if ("notequal".equalsIgnoreCase(type)) {
      valid = checkEqual(node, response, true, question, conversationName, validating);
    } else if ("or".equalsIgnoreCase(type)) {
      valid = checkOr(node, response, false, question, conversationName, validating);
    } else if ("nor".equalsIgnoreCase(type)) {
      valid = checkOr(node, response, true, question, conversationName, validating);
    } else if ("contains".equalsIgnoreCase(type)) {
      valid = checkContains(node, response, false, question, conversationName, validating);
    } else if ("notcontains".equalsIgnoreCase(type)) {
      valid = checkContains(node, response, true, question, conversationName, validating);
    } else if ("maxLength".equalsIgnoreCase(type)) {
      valid = checkMaxLength(node, response, question, conversationName, validating);
    } else if ("minLength".equalsIgnoreCase(type)) {
      valid = checkMinLength(node, response, question, conversationName, validating);
    } else if ("pattern".equalsIgnoreCase(type)) {
      // pattern and notpattern are recognised type names but throw IllegalStateException instead
      // of performing a check.
      throw new IllegalStateException("Validation type not available:  " + type);
    } else if ("notpattern".equalsIgnoreCase(type)) {
      throw new IllegalStateException("Validation type not available:  " + type);
    } else
      throw new IllegalArgumentException("Invalid constraint type attribute: " + type + ".  Valid types:  " + describeTypes() + ".");
    return valid;
  }

  public static String describeTypes() {
    StringBuffer types = new StringBuffer();
    // Joins the rule names with a comma and a space, giving "if, required, equal, ..." in array
    // order.
    for (int n = 0; n < validationTypes.length; n++) {
      if (n > 0)
        types.append(", ");
      types.append(validationTypes[n]);
    }
    return types.toString();
  }

  /**
   * Test that one question's response is as expected.
   *
   * Called by applyRule()
   * @param node the validation set node
   * @param responses ConversationResponses user's responses collection
   * @param conversationName current conversation Form
   */
  protected boolean checkIfCondition(jiValidationNode node, ConversationResponse responses, String conversationName) {
    // The test attribute names the rule to run, and questionId names the question it runs on. For
    // example, test=required with questionId=q2 passes only if q2's answer has a non-blank option.
    // Without a questionId the condition is false.
    boolean valid = false;
    String test = node.getAttribute("test");
    if (test == null)
      throw new IllegalStateException("Invalid if test configuration. No condition set for " + node);
    String questionId = node.getAttribute("questionId");
    if (questionId != null && node != null) {
      // find the user's response to the tested question
      Answer basisAnswer = responses.getAnswer(questionId);
      if (basisAnswer == null)
        throw new IllegalStateException("No responses in the question response: " + questionId);
      Question q = basisAnswer.getQuestion();
      if (basisAnswer != null) {
        // Marking is off, so the tested question's options are never flagged by the condition.
        valid = applyRule(test, node, basisAnswer, responses, q, conversationName, false);
      }
    }
    return valid;
  }

  protected Choice2 firstResponse(Answer response) {
    // Returns the answer's first option; when the answer has no options, it falls back to
    // response.getChild(null). Callers use the result as the option that carries an error.
    Choice2 firstOption = null;
    List options = response.getOptions();
    if (options != null && !options.isEmpty())
      firstOption = (Choice2) options.get(0);
    else
      firstOption = response.getChild(null);
    return firstOption;
  }

  protected jiValidationNode findExclusiveNode() {
    // Prefers the first validation child of type xor and falls back to the first of type or; it
    // returns null if neither exists.
    jiValidationNode node = (jiValidationNode) constraintNode.selectFirst(PathStep.parse("validation[@type=xor]"));
    if (node == null)
      node = (jiValidationNode) constraintNode.selectFirst(PathStep.parse("validation[@type=or]"));
    return node;
  }

  protected boolean checkEqual(jiValidationNode node, Answer response, boolean inverse, Question question,
                            String conversationName, boolean addErrors) {
    boolean equal;
    Choice2 userOption = null;
    List options = response.getOptions();
    int numOptions = options.size();
    Iterator iter = options.iterator();
    String text;
    // The value attribute is a count, not a text. The check passes only when the answer has
    // exactly that many options and every option's text is known to the node. For example, value=2
    // with options a and b passes when getI18nIndex is not -2 for either; with no options it
    // passes only when value is 0.
    int equalCount = node.getIntAttribute("value");
    if (numOptions == 0)
      equal = equalCount == 0;
    else if (equalCount != numOptions)
      equal = false;
    else {
      int validCount = 0, i18nIndex;
      while (iter.hasNext()) {
        Choice2 o = (Choice2) iter.next();
        text = o.getValue();
        if (text != null) {
          i18nIndex = node.getI18nIndex(text);
          // -2 means the text is not among the node's values. Any other result counts as a match,
          // and a result of 0 or more also sets the option's i18n mode.
          if (i18nIndex != -2) {
            validCount++;
            if (i18nIndex > -1) {
              o.setI18nMode(i18nIndex);
            }
          }
        }
      }
      equal = validCount == options.size();
      // Only a notequal rule that matched, with marking on, flags an error, and only on the first
      // option. When the answer has no options, a failing notequal marks nothing.
      if (addErrors && inverse && equal) {
        userOption = firstResponse(response);
        userOption.setMessageCode(node.getMessageCode());
        userOption.setMessageArgs(new String[] {question.getText(conversationName)});
        userOption.setValid(false);
      }
    }
    // An inverse check returns the negated result, along with the error flags set above.
    return inverse ? !equal : equal;
  }

  /**
   * Checks that at least one option has a non-blank value.
   */
  protected boolean checkRequired(jiValidationNode node, Answer response, boolean inverse, Question question,
                                  String conversationName, boolean addErrors) {
    // Passes when at least one option has a value that AppUtil.isEmpty does not report as empty,
    // so an empty option list fails. The inverse flag does not change the result.
    List options = response.getOptions();
    int validCount = 0;
    boolean valid;
    for (Iterator iter = options.iterator(); iter.hasNext(); ) {
      Choice2 o = (Choice2) iter.next();
      valid = !AppUtil.isEmpty(o.getValue());
      if (valid)
        validCount++;
      // Each option is flagged on its own; for example, options x and an empty value pass as a
      // whole, but the empty one is marked invalid.
      if (addErrors && question != null) {
        if (valid)
          o.setValid(true);
        else {
          o.setMessageCode(node.getMessageCode());
          o.setMessageArgs(new String[] {question.getText(conversationName)});
          o.setValid(false);
        }
      }
    }
    return validCount != 0;
  }

  /**
   * Check that options correspond to expected values.
   */
  protected boolean checkContains(jiValidationNode node, Answer response, boolean inverse, Question question,
                                  String conversationName, boolean addErrors) {
    boolean valid = false;
    List options = response.getOptions();
    int validCount = 0;
    boolean hasOption;
    // Null option texts are skipped: they are neither counted nor marked.
    for (Iterator iter = options.iterator(); iter.hasNext(); ) {
      hasOption = false;
      Choice2 o = (Choice2) iter.next();
      String text = o.getValue();
      if (text != null) {
        hasOption = node.matchesAnyValue(text);
        if (hasOption)
          validCount++;
        // With marking on, only a match under notcontains is flagged. Every other non-null option
        // is set valid, which clears flags left by earlier rules.
        if (addErrors && question != null) {
          if (hasOption && inverse) {
            o.setMessageCode(node.getMessageCode());
            o.setMessageArgs(new String[]{question.getText(conversationName)});
            o.setValid(false);
          } else
            o.setValid(true);
        }
      }
    }
    // contains passes when any option matched, while notcontains passes only when none did.
    valid = inverse ? validCount == 0 : validCount > 0;
    // return the inverse result if this implements the constraint
    return valid;
  }

  private boolean checkOr(jiValidationNode node, Answer response, boolean inverse, Question question,
                          String conversationName, boolean addErrors) {
    boolean valid = false;
    List options = response.getOptions();
    int numOptions = 0, i18nIndex;
    // Counts options whose text the node knows (getI18nIndex not -2); or needs at least one such
    // option and nor needs none.
    for (Iterator iter = options.iterator(); iter.hasNext(); ) {
      Choice2 o = (Choice2) iter.next();
      String text = o.getValue();
      if (text != null) {
        i18nIndex = node.getI18nIndex(text);
        if (i18nIndex != -2) {
          numOptions++;
          if (addErrors && question != null) {
            // Under nor every known option is flagged invalid. Under or each known option is set
            // valid and, when it has an index of 0 or more, given that i18n mode.
            if (inverse) {
              o.setMessageCode(node.getMessageCode());
              o.setMessageArgs(new String[] {question.getText(conversationName)});
              o.setValid(false);
            } else {
              if (i18nIndex > -1) {
                o.setI18nMode(i18nIndex);
              }
              o.setValid(true);
            }
          }
        }
      }
    }
    valid = inverse ? numOptions == 0 : numOptions > 0;
    // return the inverse result if this implements the constraint
    return valid;
  }

  protected boolean checkCardinality(int responseCount, Question question, Answer response,
                                     String conversationName, boolean addErrors) {
    boolean valid = true;
    // Cases are tested in a fixed order and only the first failing one applies: exactly-one with
    // none (1702) or more than one (1708), a fixed multiple whose count differs from minOccurs
    // (1709), then the minOccurs to maxOccurs range (1710). For example, a range of 1 to 3 with a
    // count of 4 fails with 1710 and the arguments 1, 3 and the question text. Only the first
    // option is flagged.
    if (cardinality.isExactlyOne() && responseCount == 0) {
      if (addErrors && response != null) {
        Choice2 o = firstResponse(response);
        o.setMessageCode(1702);
        o.setMessageArgs(new String[] {question.getText(conversationName)});
        o.setValid(false);
      }
      valid = false;
    } else if (cardinality.isExactlyOne() && responseCount > 1) {
      if (addErrors && response != null) {
        Choice2 o = firstResponse(response);
        o.setMessageCode(1708);
        o.setMessageArgs(new String[] {question.getText(conversationName)});
        o.setValid(false);
      }
      valid = false;
    } else if (cardinality.isFixedMultiple() && responseCount != cardinality.getMinOccurs()) {
      if (addErrors && response != null) {
        Choice2 o = firstResponse(response);
        o.setMessageCode(1709);
        o.setMessageArgs(new String[] {Integer.toString(cardinality.getMinOccurs()), question.getText(conversationName)});
        o.setValid(false);
      }
      valid = false;
    } else if (responseCount < cardinality.getMinOccurs() || responseCount > cardinality.getMaxOccurs()) {
      if (addErrors && response != null) {
        Choice2 o = firstResponse(response);
        o.setMessageCode(1710);
        o.setMessageArgs(new String[] {Integer.toString(cardinality.getMinOccurs()),
                Integer.toString(cardinality.getMaxOccurs()),
                question.getText(conversationName)});
        o.setValid(false);
      }
      valid = false;
    }
    return valid;
  }

  protected boolean checkMaxLength(jiValidationNode node, Answer response, Question question,
                                   String conversationName, boolean addErrors) {
    return checkLength(false, node, response, question, conversationName, addErrors);
  }

  /**
   * Each text in the response must be at least the given length.
   */
  protected boolean checkMinLength(jiValidationNode node, Answer response, Question question,
                                   String conversationName, boolean addErrors) {
    return checkLength(true, node, response, question, conversationName, addErrors);
  }

  private boolean checkLength(boolean ifTooSmall, jiValidationNode node, Answer response,
                              Question question, String conversationName, boolean addErrors) {
    List options = response.getOptions();
    Iterator iter = options.iterator();
    // The value attribute, defaulting to 0, is the bound in both directions despite the variable
    // name.
    int maxLength = node.getIntAttribute("value", 0);
    int validCount = 0, entryIndex = 0;
    while (iter.hasNext()) {
      // Every option is counted in entryIndex, but only non-null texts can count as valid, so any
      // null text makes the check fail. For example, minLength 3 with texts ab and abcd gives 2
      // entries, 1 valid, and false.
      entryIndex++;
      Choice2 o = (Choice2) iter.next();
      String text = o.getValue();
      if (text != null) {
        // A too-short or too-long text fails the check, but is flagged only when addErrors is
        // true. With a null question, neither is flagged and the text counts as valid.
        boolean outOfBounds = ifTooSmall ? text.length() < maxLength : text.length() > maxLength;
        if (outOfBounds && question != null) {
          if (addErrors) {
            o.setMessageCode(node.getMessageCode());
            o.setMessageArgs(new String[] {question.getText(conversationName)});
            o.setValid(false);
          }
        } else
          validCount++;
      }
    }
    return entryIndex == validCount;
  }

  private void markAllInvalid(Answer response) {
    List options = response.getOptions();
    for (Iterator iter = options.iterator(); iter.hasNext(); ) {
      Choice2 o = (Choice2) iter.next();
      o.setValid(true); // cancel earlier error marker!
    }
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    return buffer.append("constraint for ").append(questionId)
            .append("\n").append(constraintNode.toString()).toString();
  }
}

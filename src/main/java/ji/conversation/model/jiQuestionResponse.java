package ji.conversation.model;

import java.util.Iterator;
import java.util.List;

import ji.conversation.Answer;
import ji.conversation.Choice2;
import ji.conversation.Question;
import ji.parser.xml.PathStep;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiMessageNode;
import app.util.Message;

/**
 * A question's answer, held as repeatable responseValue children.
 */
public class jiQuestionResponse extends XmlNode implements Answer {
	private static final Object[][] childTypes = {{"responseValue", new jiResponseValue().getClass()}};

	public Question question;

	public jiQuestionResponse() {
		super("questionResponse");

		setChildClasses(childTypes);
		setRepeatable(true);
	}

	/** Applied to mark this question as encrypted */
	public void setEnabled(boolean enabled) {
		// Only true sets the flag; false leaves any existing flag in place.
		if(enabled) {
			setFlag("encrypted", enabled);
		}
	}

	/** Returns true if this question is currently encrypted */
	public boolean isEncrypted() {
		return getBooleanAttribute("encrypted");
	}

	/** Returns the response values of this question */
	public List getOptions() {
		return getChildren("responseValue");
	}

	/** Returns the values of all options */
	public String[] getValues() {
		List optionList = getOptions();
		String[] values = new String[optionList.size()];

		for(int a = 0; a < values.length; a++) {
			values[a] = ((Choice2)optionList.get(a)).getValue();
		}

		return values;
	}

	/** Returns the number of values in this question */
	public int getIndex() {
		// This is the count of values, so 2 responseValue children give 2.
		return countChildren("responseValue");
	}

	public void addChild(Choice2 value) {
		addChild((XmlNode)(jiResponseValue)value);
	}

	/** Returns the first response message or null if there is none */
	public Message getResponses() {
		return (jiMessageNode)selectFirst(PathStep.parse("responseValue/message"));
	}

	/** Returns true if every response is valid */
	public boolean isValid() {
		boolean valid = true;
		// Stops at the first invalid value. Returns true when there are no values.
		for(Iterator iterate = getChildren("responseValue").iterator(); iterate.hasNext() && valid;) {
			jiResponseValue value = (jiResponseValue)iterate.next();

			if(!value.isValid()) {
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * value must not be null. Its default values are appended after any existing ones, so call
	 * reset first to replace them.
	 */
	public void setQuestion(Question value) {
		question = value;
		setQuestionId(question.getId());
		setValues(question.getDefaultValues());
	}

	public Question getQuestion() {
		return question;
	}

	public String getKey() { return getAttribute("questionId"); }
	public void setQuestionId(String questionId) { setAttribute("questionId", questionId); }

	public void reset() {
		removeChildren("responseValue");
	}

	/**
	 * Every call appends a new responseValue marked invalid. It is stored encrypted or not
	 * according to this response's flag, and the response then counts as answered.
	 */
	public Choice2 getChild(String value) {
		setFlag("valueSet", true);

		jiResponseValue responseValue = new jiResponseValue();
		responseValue.setValid(false);

		responseValue.setValue(value, isEncrypted());
		addChild((XmlNode)responseValue);
		
		return responseValue;
	}
	
	public void setValues(String[] values) {
		setFlag("valueSet", true);

		// A null or empty array still marks the response answered and adds one responseValue with
		// a null value.
		if(values == null || values.length == 0) {
			getChild((String)null);
		} else {
			for(int i = 0; i < values.length; i++) {
				getChild(values[i]);
			}
		}
	}
	
	public boolean isAnswered() { return getBooleanAttribute("valueSet"); }
	
	public void setDataType(String dataType) { setAttribute("dataType", dataType); }

	/** Flags this response as not required */
	public void setRequired(boolean value) { setFlag("notRequired", value); }

	/** Returns true if this response is flagged as not required */
	public boolean isHidden() {
		return getBooleanAttribute("notRequired");
	}
}

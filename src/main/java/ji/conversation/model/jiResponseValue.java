/*
 * Holds one answer value of a question as a value child, plus an optional message child carrying a
 * code and arguments, and a valid flag.
 */
package ji.conversation.model;

import ji.conversation.Choice2;
import ji.parser.xml.PathStep;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiMessageCode;
import ji.parser.xml.tag.jiMessageNode;
import ji.parser.xml.tag.jiValueNode;
import ji.parser.xml.type.jiTranslatableNode;
import app.util.AppUtil;

public class jiResponseValue extends jiTranslatableNode implements Choice2 {
	private static final Object[][] childTypes = {
		{"value", new jiValueNode().getClass()},
		{"message", new jiMessageNode().getClass()}
	};

	public jiResponseValue() {
		super("responseValue");
		setChildClasses(childTypes);
		setRepeatable(true);
	}

	public String getValue() {
		return getChildText("value");
	}

	/**
	 * suppress is passed straight to setChildValue; any failure is rethrown as
	 * IllegalArgumentException with the same message.
	 */
	public void setValue(String value, boolean suppress) {
		try {
			setChildValue("value", value, suppress);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Uses the translation for id and falls back to the raw value when that translation is blank.
	 */
	public String getValueOrDefault(String id) {
		String value = getTranslated(id);

		if(AppUtil.isBlank(value)) {
			value = getValue();
		}
		return value;
	}

	public void setMessageCode(int code) {
		
		jiMessageCode messageCode = new jiMessageCode();
		messageCode.setCode(code);
		
		try {
			// setChild at the message path places the new code as this value's message child.
			setChild(new PathStep("message"), messageCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMessageArgs(String[] args) {
		try {
			((jiMessageNode)selectFirst(new PathStep("message"))).setMessageArgs(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isValid() {
		return getBooleanAttribute("valid");
	}

	public void setValid(boolean value) {
		setFlag("valid", value);
	}

	/**
	 * Two values are equal when their value children are equal or both missing; a value without
	 * its own value child never equals one that has it.
	 */
	public boolean equals(Object obj) {
		boolean equal = false;
		if(obj instanceof jiResponseValue) {
			XmlNode otherValue = ((jiResponseValue)obj).firstChild("value");
			XmlNode ownValue = this.firstChild("value");

			if(otherValue == null && ownValue == null) {
				equal = true;
			} else if(ownValue != null) {
				equal = ownValue.equals(otherValue);
			}
		}
		return equal;
	}
}

/*
 * Event describing a clipboard action code with optional text; toString names codes 1 and 2 and
 * omits the text when none was given.
 */
package ji.v1event;

import java.util.EventObject;

public class ClipboardEvent extends EventObject {
    private int action = 0;
    private String text = null;
    private boolean flag = false;

    public String toString() {
	// Without text the slash is kept with nothing after it, e.g.
	// jiClipEvent(COPY_TEXT_TO_CLIPBOARD/, src).
	if (text == null)
	    return new StringBuffer().append("jiClipEvent(")
									  .append(actionName(action))
									  .append("/")
									  .append(", ").append(getSource())
									  .append(")").toString();
	return new StringBuffer().append("jiClipEvent(")
								      .append(actionName(action))
								      .append("/").append(text)
								      .append(", ").append(getSource())
								      .append(")").toString();
    }

    private String actionName(int action) {
	// Only codes 1 and 2 have names; any other code, including the default 0, prints as Unknown.
	switch (action) {
	case 1:
	    return "COPY_TEXT_TO_CLIPBOARD";
	case 2:
	    return "GET_TEXT_FROM_CLIPBOARD";
	}
	return "Unknown";
    }

    /**
     * Text stays null with this constructor, so toString takes the shorter form.
     */
    public ClipboardEvent(Object source, int action) {
	super(source);
	this.action = action;
    }

    public ClipboardEvent(Object source, int action,
			  String text) {
	super(source);
	this.action = action;
	this.text = text;
    }

    public int getAction() {
	return action;
    }

    public String getText() {
	return text;
    }

    public boolean isFlag() {
	return flag;
    }
}

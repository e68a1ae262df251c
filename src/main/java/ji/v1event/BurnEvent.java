/*
 * Event carrying a text label and an integer percent from its source; both getters return the
 * values passed to the constructor.
 */
package ji.v1event;

import java.util.EventObject;

import app.util.AppUtil;

public class BurnEvent extends EventObject {
    String label = "";
    int percent = 0;

    public final String getLabel() {
	return label;
    }

    public final int getPercent() {
	return percent;
    }

    public BurnEvent(Object source, String label, int percent) {
	super(source);
	this.label = label;
	this.percent = percent;
    }

    public final String toString() {
	String text = label;
	// A label that AppUtil.isEmpty reports as empty prints as an empty pair of quotes.
	if (AppUtil.isEmpty(text))
	    text = "";
	return "jiBurnerEvent(\"" + text + "\"" + "/" + "percent" + "="
	       + percent + ")";
    }
}

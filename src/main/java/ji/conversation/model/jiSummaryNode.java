package ji.conversation.model;

import ji.parser.xml.XmlNode;

/** A reference from a page to a question whose answer it summarizes, by its id attribute. */
public class jiSummaryNode extends XmlNode {
	public jiSummaryNode() {
		super("summary");
	}
}

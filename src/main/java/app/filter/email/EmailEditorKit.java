/*
 * Builds the HTML editor kit used to show an email message. Its documents get a fixed body style
 * sheet and are parsed with the Swing parser delegator. Views come from its own factory, which
 * hands IMG elements to EmailImageView and everything else to the standard HTML factory.
 * createDefaultDocument goes through createDocument, which applies the margin passed to the
 * constructor, the default rules and the cached parser. The paging methods report zero sizes,
 * leaving layout to the pane, and usesDefaultHeight reports the flag given at construction.
 */
package app.filter.email;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import app.util.TextUtils;

import valritor.logging.jiLogManager;

public
class EmailEditorKit
extends HTMLEditorKit
implements PageableEditorKit {

/**
 * Created once in the constructor and returned by getViewFactory, so every view built for this kit
 * comes from one factory holding the same email source.
 */
private ViewFactory viewFactory;
private String margin;
private boolean wrapFlag;
private String logName;
private Parser parser;

private static final String[] marginRules = {
	"body { padding: <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
	"body { padding: <margin>px <margin>px 0px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
	"body { padding: 0px <margin>px 0px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
	"body { padding: 0px <margin>px <margin>px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }"
};

private static final String[] defaultRules = {
	"p { margin-top: 12px;}",
	"pre { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
	"a { color: blue; text-decoration: underline; }",
	".messageHeader { width: 100%; border: none; border-collapse: collapse; background-color: #D2D2D2; }", 
	".messageHeaderTitle { border: none; font-family: Calibri,sans-serif; font-weight: bold; font-size: 12pt; text-align: left; vertical-align: top; padding: 2px 5px 2px 10px;background-color: #D2D2D2; }", 
	".messageHeaderData {border: none; font-family: Calibri,sans-serif; font-size: 12pt; padding: 2px 10px 2px 2px;background-color: #D2D2D2; }",
	".paddingRow { padding: 0px; font-size: 5pt;}",

	// Tags aren't styles, but styles are used to display tags...
        "STRONG {font-weight: bold; } ",
        "em {font-style: italic; } ",
        "big {font-size: larger; } ",
        "small {font-size: smaller; } ",
        "code { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; } ",
        "tt { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; } ",
        "dd {text-indent:  15px; }", 
	" blockquote {margin: 10px 20px 10px 20px; }", 
        "caption { font-size: smaller; }",
        "cite {font-style: italic; };",
        "dfn {font-style: italic; };",
	"samp { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
	"kbd { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
	"var {font-style: italic; };",
        "s { text-decoration: line-through; }"
};

public
EmailEditorKit(EmailSource source, boolean lineWrap, String logname, int i, boolean dataIsDBCS) {
	this.viewFactory = new EmailViewFactory(source, lineWrap);
	// Kept as text because it is spliced into the margin rules; an argument of 10 becomes "10".
	this.margin = i + "";
	wrapFlag = dataIsDBCS;
	logName = logname;
}

/**
 * Get the Parser. Loads the Swing parser delegator by name,
 * falling back to the superclass parser if that fails.
 *
 *@return    the parser
 */
protected Parser getParser() {
	// The parser is created on first use and cached, so every document made by this kit shares the
	// same instance.
	if (parser == null) {
		try {
			parser = (Parser)Class.forName("javax.swing.text.html.parser.ParserDelegator").newInstance();
		}
		catch (Throwable thrown) {
			// Any failure, including a missing class, is logged under the kit's log name before
			// falling back, so the method always ends with a parser to return.
			jiLogManager.handleException(logName, thrown);
			parser = super.getParser();

		}
	}

	return parser;
}


public Document
createDefaultDocument() {
	// Index 0 selects the first margin rule, which pads all four sides of the body.
	return createDocument(0);
}

public String
createHeader(EmailSource source, boolean wrapFlagDBCS) throws Exception {
	return HeaderTableBuilder.buildHeaderTable(source, wrapFlagDBCS, logName);
}

/*
 * Creates an empty document with the Kit's styling.
 */
private Document
createDocument(int marginType) {
	EmailHtmlDocument doc =  new EmailHtmlDocument(logName);
	StyleSheet styles = doc.getStyleSheet();
	// Every <margin> placeholder is replaced; with margin "10" and index 0 the body is padded 10px
	// on each side. This rule is added before the defaults, which follow in array order.
	styles.addRule(TextUtils.replaceAll(marginRules[marginType], "<margin>", margin));
	for ( int i=0; i < defaultRules.length; i++ ) {
		styles.addRule(defaultRules[i]);
	}
	// Set before any content is read so the document is parsed with the kit's cached parser.
	doc.setParser(getParser());
	doc.setAsynchronousLoadPriority(-1); // load synchronously
	// Tells the HTML reader to push its buffered element specs into the document after every 100
	// tokens.
	doc.setTokenThreshold(100);
	return doc;
}

public boolean 
usesDefaultHeight() {
	// Returns the value passed as dataIsDBCS, not the lineWrap argument.
	return wrapFlag;
}

public ViewFactory getViewFactory() {
    return viewFactory;
}

/** No page layout: the pane's own size is the page (usesDefaultHeight). */
public int getPageWidth(int pageIndex) {
	return 0;
}

public int getPageHeight(int pageIndex) {
	return 0;
}

public int getSpacingBefore(int patterIndex) {
	return 0;
}

public int getSpacingAfter(int patterIndex) {
	return 0;
}

/**
 *  Resets the view factory.
 */
public void release() {
	// The field is only assigned in the constructor, where it is an EmailViewFactory, so the cast
	// holds.
	if(viewFactory != null) {
		((EmailViewFactory)viewFactory).reset();
	}
}


public class
EmailViewFactory
extends HTMLFactory {

private EmailSource source;
private boolean lineWrap;
private View cachedView;
private int depth;

public
EmailViewFactory(EmailSource source, boolean lineWrap) {
	super();
	this.source = source;
	this.lineWrap = lineWrap;
	this.cachedView = null;
	this.depth = 0;
}

public View
create(Element elem) {
	Object o = null;
	AttributeSet attributes = elem.getAttributes();
	// The tag is looked up only when the element has no $ename attribute; otherwise o stays null
	// and the standard factory builds the view.
	Object elementName = attributes.getAttribute("$ename");
	if (elementName == null) {
		o = attributes.getAttribute(StyleConstants.NameAttribute);
	} 
	
	View view = null;
	if (o instanceof HTML.Tag) {
		if ((HTML.Tag)o ==  HTML.Tag.IMG) {
			// Images get a view built with the message source, this factory's wrap setting and the
			// enclosing kit's log name.
			view = new EmailImageView(elem, source, lineWrap, logName);
		} else {
	    		view = super.create(elem);
		}
        } else {
	    	view = super.create(elem);
	}
	return view;
}

public void
reset() {
}

}

}

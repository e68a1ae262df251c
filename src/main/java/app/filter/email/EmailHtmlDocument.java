package app.filter.email;

import java.awt.Color;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import lorvarix.filter.email.pageable.PageableCSS;
import lorvarix.filter.email.pageable.PageableHTMLDocument;

/**
 * HTML document for email bodies. Tags Swing does not know are dropped. The reader records the
 * content ids of IMG sources as it parses.
 */
public class EmailHtmlDocument
extends PageableHTMLDocument
implements MessageDocument {
private HashSet contentIds = new HashSet();

public static class ObjectTag
extends HTML.Tag {

public ObjectTag(String id, boolean causesBreak, boolean isBlock) {
	super(id, causesBreak, isBlock);
}
}

public static final HTML.Tag objectTag = new ObjectTag("object", false, true);


public
EmailHtmlDocument(String logName) {
	super(logName);
	// Unknown tags are dropped instead of being kept as elements.
	setPreservesUnknownTags(false);
}

public
EmailHtmlDocument(StyleSheet styles, String logName) {
	super(styles, logName);
	setPreservesUnknownTags(false);
}

/**
 * Returns the element that contains the content for the body.
 *@exception Exception if the root element is not HTML
 */

public Element getBodyElement() throws Exception {
	// Depth 1 searches only the direct children of the root HTML element.
	return findElement("BODY", 1);
}

/**
 * Searches for the specified element.
 *@param  name              name of the element to look for
 *@param  maxDepth          maximum depth to search
 *@return                   the element, or null if not found
 */

private Element
findElement(String name, int maxDepth)
throws Exception {
	Element rv = null;
	Element elem = getHtmlRoot();
	if (elem != null) {
		rv = findDescendant(name, elem, maxDepth);
	}
	return rv;
}

/**
 * Gets the html root Element.
 *@return    the html root element
 *@exception Exception if the root element is not HTML
 */

private Element getHtmlRoot() throws Exception {
	// A null root gives null, so callers see "no body" instead of this exception.
	Element rv = getDefaultRootElement();
	if (rv != null) {
		if (!"HTML".equalsIgnoreCase(rv.getName())) {
			throw new Exception("Invalid document: no root HTML element.  Found: '" + rv.getName() + "'");
		}
	}
	return rv;
}

/**
 * Search for and return the named descendant element.
 *@param  name   name of the descendant element to look for
 *@param  elem   element to search
 *@param  depth  maximum depth to search
 *@return        the descendant element
 */

private Element findDescendant(String name, Element elem, int depth) {
	Element rv = null;
	// Depth counts down to 0 and the search stops there. A negative depth never reaches 0, so it
	// searches the whole tree.
	if (depth != 0) {
		int cnt = elem.getElementCount();
		for (int i = 0; i < cnt; i++) {
			rv = elem.getElement(i);
			if (name.equalsIgnoreCase(rv.getName())) {
				return rv;
			}
			rv = findDescendant(name, rv, depth - 1);
			if (rv != null) {
				return rv;
			}
		}
	}
	// Null when nothing matched or the element has no children.
	return rv;
}

/**
 * Inserts html content at the start of the body.
 *@param  content            the html to insert
 *@exception Exception if the document has no body
 */

public void
insertHtml(String content)
throws Exception {
    Element body = getBodyElement();
    if (body != null) {
	insertAfterStart(body, content);
    } else {
	throw new Exception("Invalid document.");
    }
}

public HTMLEditorKit.ParserCallback
getReader(int pos) {
    // A URL "stream" property becomes the base, so relative links resolve against it.
    Object desc = getProperty("stream");
    if (desc instanceof URL) {
	setBase((URL)desc);
    }
    // The reader shares this document's set, so ids from every read collect in one place.
    return new EmailHtmlReader(pos, contentIds);
}

public HashSet getContentIds() {
   return contentIds;
}

public String toString() {
    return super.toString();
}

public class EmailHtmlReader
extends HTMLDocument.HTMLReader {

private final HTML.Attribute srcAttribute= HTML.getAttributeKey("src");
boolean inSpan = false;   // used to match span starts and stops
AttributeSet spanStyle;
boolean inBlock = false;
boolean suppressText = false;
Hashtable tagMap;
Hashtable actions;
HashSet cidSet;

public
EmailHtmlReader(int pos, HashSet cids) {
	super(pos, 0, 0, null);
	actions = new Hashtable();
	cidSet = cids;
	actions.put(objectTag, new SkipBlockAction());
	actions.put(HTML.Tag.SPAN, new SpanAction());
        actions.put(HTML.Tag.PARAM, new ParamAction());
	actions.put(HTML.Tag.TITLE, new TitleAction());

	tagMap = new Hashtable();
	tagMap.put(HTML.Tag.OBJECT, objectTag);
}

public void
handleText(char[] data, int pos) {
    if (!inBlock && !suppressText) {
	super.handleText(data, pos);
    }
}

public void
handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
	// map tags that get special handling to our own tags
	if (tagMap.containsKey(tag)) {
		tag = (HTML.Tag) tagMap.get(tag);
	}
        // Any style text naming a page-break attribute marks it "always", whatever value it gave.
        if (!isPaginated() && attrs.isDefined(HTML.Attribute.STYLE)) {
	    String style = (String)attrs.getAttribute(HTML.Attribute.STYLE);
	    if (style.indexOf(PageableCSS.Attribute.PAGE_BREAK_BEFORE.toString()) > -1) {
		attrs.addAttribute(PageableCSS.Attribute.PAGE_BREAK_BEFORE, "always");
	    }
	    if (style.indexOf(PageableCSS.Attribute.PAGE_BREAK_AFTER.toString()) > -1) {
		attrs.addAttribute(PageableCSS.Attribute.PAGE_BREAK_AFTER, "always");
	    }
        }	

	if (tag == HTML.Tag.SPAN) {
	    // The inline style is moved from the HTML attribute into CSS declarations, so SpanAction
	    // can also apply it to the character run.
	    if (attrs.isDefined(HTML.Attribute.STYLE)) {
		String style = (String)attrs.getAttribute(HTML.Attribute.STYLE);
		attrs.removeAttribute(HTML.Attribute.STYLE);
		spanStyle = getStyleSheet().getDeclaration(style);
    		attrs.addAttributes(spanStyle);
	    } else {
		spanStyle = null;
	    }
	    inSpan = true;
	    // allow our actions to handle it
	    TagAction action = (TagAction) actions.get(tag);
	    if (action != null) {
		action.start(tag, attrs);
	    }

	} else if (actions.containsKey(tag)) {
	    TagAction action = (TagAction) actions.get(tag);
	    if (action != null) {
		action.start(tag, attrs);
	    }

	} else if (tag == HTML.Tag.IMG) {
	    collectCid(tag, attrs);
   	    super.handleStartTag(tag, attrs, pos);

	} else {
	    super.handleStartTag(tag, attrs, pos);
	}
}

public void
handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
	if (tagMap.containsKey(tag)) {
		tag = (HTML.Tag) tagMap.get(tag);
	}

	// One flag, no nesting count: a bare span inside an open span closes it, otherwise it opens
	// one.
	if (tag == HTML.Tag.SPAN) {
		if (inSpan) {
		    handleEndTag(tag, pos);
		} else {
		    handleStartTag(tag, attrs, pos);
		}

	} else if (actions.containsKey(tag)) {
	    TagAction action = (TagAction) actions.get(tag);
	    if (action != null) {
		action.start(tag, attrs);
		action.end(tag);
	    }

	} else if (tag == HTML.Tag.IMG) {
	    collectCid(tag, attrs);
   	    super.handleSimpleTag(tag, attrs, pos);

	} else {
	    super.handleSimpleTag(tag, attrs, pos);
	}
}

public void
handleEndTag(HTML.Tag tag, int pos) {
	if (tagMap.containsKey(tag)) {
		tag = (HTML.Tag) tagMap.get(tag);
	}

	if (tag == HTML.Tag.SPAN) {
	    TagAction action = (TagAction) actions.get(tag);
	    if (action != null) {
		inSpan = false;
		action.end(tag);
	    }

	} else if (actions.containsKey(tag)) {
	    TagAction action = (TagAction) actions.get(tag);
	    if (action != null) {
		action.end(tag);
	    }

	} else {
	    super.handleEndTag(tag, pos);
	}
}

private void collectCid(HTML.Tag tag, MutableAttributeSet attrs) {
    	// Only String sources are recorded. "cid:part1" is stored as "part1". Other values, and
    	// "cid:" alone, are stored unchanged.
    	Object src = attrs.getAttribute(srcAttribute);
	attrs.getAttributeNames();
    	if (src instanceof String) {
		String cid = (String)src;
		if (cid.startsWith("cid:")) {
		    if (cid.length() > 4) {
			cid = cid.substring(4);
		    } 
		}
	    cidSet.add(cid);
    	}
}

/**
 * Only "#" values are checked; a value Color.decode cannot read counts as a disagreement, and one
 * that neither parser reads is left as it is. When the two parsers disagree, the attribute is
 * replaced by a BACKGROUND_COLOR value, even when it was BGCOLOR.
 */
private void convertColor(MutableAttributeSet attrs, Object attr) {
    Object color = attrs.getAttribute(attr);
    if (color != null) {
	String tmp = color.toString();
	if ( tmp.startsWith("#") ) {
		Color clr = null;
		try { clr = Color.decode(color.toString()); } catch (NumberFormatException e) { }
		Color clr2 = PageableCSS.toColor(tmp);
		if (clr2 != null && ! clr2.equals(clr)) {
			attrs.removeAttribute(attr);
			PageableCSS.ColorValue b2 = new PageableCSS.ColorValue(clr2);
			if (b2 != null) {
				attrs.addAttribute(CSS.Attribute.BACKGROUND_COLOR, b2);
			} 
		}
	}
    }
}

protected void
blockOpen(HTML.Tag t, MutableAttributeSet a) {
	if (a.getAttribute(CSS.Attribute.BACKGROUND_COLOR) != null) {
		convertColor(a, CSS.Attribute.BACKGROUND_COLOR);
	}
	if (a.getAttribute(HTML.Attribute.BGCOLOR) != null) {
		convertColor(a, HTML.Attribute.BGCOLOR);
	}

        super.blockOpen(t, a);
}

class
TitleAction 
extends HiddenAction {
public void start(HTML.Tag t, MutableAttributeSet a) {
	// Title text is kept out of the body until the title ends.
	suppressText = true;
}
public void end(HTML.Tag t) {
	suppressText = false;
}
boolean isEmpty(HTML.Tag t) {
    return false;
}
}

public class
SkipBlockAction
extends BlockAction {
private int depth = 0;

public SkipBlockAction() {
	super();
}

public void start(HTML.Tag tag, MutableAttributeSet attrs) {
   	// Text is dropped until the outermost block ends; nested blocks are counted.
   	depth++;
   	inBlock = true;
	super.start(tag, attrs);
}

public void end(HTML.Tag tag) {
   	if (depth > 0)
   		depth--;
   	inBlock = depth > 0;
	super.end(tag);
}
}


class
SpanAction
extends CharacterAction {

public void start(HTML.Tag t, MutableAttributeSet a) {
    // Every start pushes a style, and end pops it, so starts and ends must pair.
    pushCharacterStyle();
    if (a.isDefined(IMPLIED)) {
	a.removeAttribute(IMPLIED);
    }
    charAttr.addAttribute(t, a.copyAttributes());

    if (spanStyle != null) {
   	charAttr.addAttributes(spanStyle);
    }

    // The SPAN key is removed, so the run keeps the style declarations but no span tag entry.
    if(charAttr.isDefined(HTML.Tag.SPAN)) {
    	charAttr.removeAttribute(HTML.Tag.SPAN);
    }

    if (a.isDefined(HTML.Attribute.LANG)) {
	String lang = (String) a.getAttribute(HTML.Attribute.LANG);
    }

    if (a.isDefined(HTML.Attribute.DIR)) {
	String dir = (String) a.getAttribute(HTML.Attribute.DIR);
    }
}

public void end(HTML.Tag t) {
    popCharacterStyle();
}

}

class
ParamAction 
extends SpecialAction {
/**
 * PARAM has no element of its own. Its name/value is stored on the last pending element spec.
 */
public void start(HTML.Tag t, MutableAttributeSet a) {
    if (t == HTML.Tag.PARAM) {
	addParam(a);
    } else {
	super.start(t, a);
    }
}
public void end(HTML.Tag t) {
    if (t != HTML.Tag.PARAM) {
	super.end(t);
    }
} 
void addParam(AttributeSet a) {
    // Both name and value are needed. name="movie" value="a.swf" is stored as "param:movie" =
    // "a.swf". The parse buffer must not be empty here.
    String key = (String)a.getAttribute(HTML.Attribute.NAME);
    String value = (String)a.getAttribute(HTML.Attribute.VALUE);
    if (key != null && value != null) {
	Vector buf = parseBuffer;
	DefaultStyledDocument.ElementSpec spec = (DefaultStyledDocument.ElementSpec) buf.lastElement();
	MutableAttributeSet set = (MutableAttributeSet)spec.getAttributes();
	String savedKey = "param:" + key;
	set.addAttribute(savedKey, value);
    }
}
}
}

/**
 * Gets the styleSheet attribute of the EmailHtmlDocument object
 *@return    the styleSheet
 */
public StyleSheet getStyleSheet() {
	// An HTMLDocument's attribute context is its StyleSheet.
	return(StyleSheet) getAttributeContext();
}
}

/*
 * Builds Swing HTML documents whose element tree depends on a pagination option read from the
 * content type at construction. Parsing goes through getReader, which returns a
 * PageableHTMLReader. That reader remaps object tags to a block tag that hides their text, folds
 * inline span styles into character attributes, records param name/value pairs on the buffered
 * element and marks page-break styles. In non-paginated mode, createBranchElement builds
 * ExtraAttributeElements that split non-inherited PageableCSS attributes off from the normal
 * attribute set. Static helpers parse length strings and look up HTMLDocument's removeElements
 * method by reflection once, when the class loads.
 */
package lorvarix.filter.email.pageable;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import app.document.DocumentOptions;
import valritor.logging.jiLogManager;

public class PageableHTMLDocument extends HTMLDocument {
	/**
	 * Set from the content type's pagination option; when true, branch elements are the standard
	 * kind and the i18n property is not set.
	 */
	private boolean paginated;
	private final boolean legacyLayout = false;
	public PageableHTMLDocument(String contentType) {
		this(new GapContent(4096), new PageableStyleSheet(), contentType);
	}

	public PageableHTMLDocument(StyleSheet styles, String contentType) {
		this(new GapContent(4096), styles, contentType);
	}
	

	public PageableHTMLDocument(Content c, StyleSheet styles, String contentType) {
		super(c, styles);
		setPaginated(DocumentOptions.getBoolOptionValue(contentType, DocumentOptions.PAGINATION));
		if (!isPaginated())
			putProperty("i18n", Boolean.TRUE);
	}
	
	
	/**
	 * Creates branch elements that can hold extra attributes.
	 */
	protected Element createBranchElement(Element parent, AttributeSet a) {
		if (isPaginated())
			return super.createBranchElement(parent, a);
		else
		return new ExtraAttributeElement(parent, a);
	}

	
	public HTMLEditorKit.ParserCallback getReader(int pos) {
		// Relative URLs in the parsed HTML are resolved against this base, so it is set from the
		// stream's URL before the reader is created.
		Object stream = getProperty(Document.StreamDescriptionProperty);
		if (stream instanceof URL) {
			setBase((URL) stream);
		}
		return new PageableHTMLReader(pos);
	}
	
	/**
	 * A HTML parser callback used to generate elements in the <code>Document</code>. Elements are generated based on HTML
	 * tags.
	 */
	public class PageableHTMLReader extends HTMLReader {
		
		AttributeSet spanStyle;
		/**
		 * Maps an input tag to the tag handled in its place; only OBJECT is remapped, to
		 * objectTag, which is the key tagActions uses.
		 */
		Hashtable blockTags;
		/**
		 * Reader-local actions checked before the inherited ones; a tag found here never reaches
		 * the superclass handlers.
		 */
		Hashtable tagActions;
		/**
		 * A flag, not a count, so the first span end clears it even while an outer span is open.
		 */
		boolean inSpan = false;
		
		public PageableHTMLReader(int offset) {
			this(offset, 0, 0, null, true, false, true);
		}

		public PageableHTMLReader(int offset, int popDepth, int pushDepth, HTML.Tag insertTag, boolean insertInsertTag,
				boolean insertAfterImplied, boolean wantsTrailingNewline) {
			// The extra position and insert arguments are not passed on; parsing starts at offset
			// with no pops, no pushes and no insert tag.
			super(offset, 0, 0, null);
			
			tagActions = new Hashtable();
			tagActions.put(objectTag, new SuppressTextBlockAction());
			tagActions.put(HTML.Tag.SPAN, new CharacterStyleAction());
			tagActions.put(HTML.Tag.PARAM, new ParamTagAction());
			blockTags = new Hashtable();
			blockTags.put(HTML.Tag.OBJECT, objectTag);
		}

		/**
		 * True while inside an object element, so handleText drops the text found there.
		 */
		boolean suppressText = false;
		
		public void handleText(char[] data, int pos) {
			if (!suppressText)
				super.handleText(data, pos);
		}
		 
		/**
		 * The given start of a tag has been encountered.
		 */
		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			if (blockTags.containsKey(t))
				t = (HTML.Tag) blockTags.get(t); 
			
			
			if (a.isDefined(HTML.Attribute.STYLE)){
				String s = (String) a.getAttribute(HTML.Attribute.STYLE);
				// Only the presence of the property name is checked, so whatever value the style
				// gives, the attribute is added with "always".
				if (s.indexOf(PageableCSS.Attribute.PAGE_BREAK_AFTER.toString()) > -1)
					a.addAttribute(PageableCSS.Attribute.PAGE_BREAK_AFTER, "always");
				if (s.indexOf(PageableCSS.Attribute.PAGE_BREAK_BEFORE.toString()) > -1)
					a.addAttribute(PageableCSS.Attribute.PAGE_BREAK_BEFORE, "always");
			}
			
			// The inline style is parsed into a declaration and replaces the raw STYLE string;
			// spanStyle keeps it so CharacterStyleAction can merge it into the character
			// attributes.
			if (t==HTML.Tag.SPAN){
				if (a.isDefined(HTML.Attribute.STYLE)){
					String s = (String) a.getAttribute(HTML.Attribute.STYLE);
					a.removeAttribute(HTML.Attribute.STYLE);
					spanStyle = getStyleSheet().getDeclaration(s);
					
					
					a.addAttributes(spanStyle);
				}else{
					spanStyle = null;
				}
				inSpan = true;
				TagAction action = (TagAction) tagActions.get(t);
				if (action != null) {
					action.start(t, a);
				}
			}else if (tagActions.containsKey(t)) {
				TagAction action = (TagAction) tagActions.get(t);
				if (action != null) {
					action.start(t, a);
				}
			} else {
				super.handleStartTag(t, a, pos);
			}
		}
		
		/**
		 * A tag was encountered that had no end tag mapping, or an implied
		 * start tag was encountered.
		 */
		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			if (blockTags.containsKey(t))
				t = (HTML.Tag) blockTags.get(t); 
			
			// A span given as a simple tag toggles: it ends an open span, or else opens one.
			if (t==HTML.Tag.SPAN){
				if (inSpan)
					handleEndTag(t, pos);
				else
					handleStartTag(t, a, pos);
			}else if (tagActions.containsKey(t)) {
				TagAction action = (TagAction) tagActions.get(t);
				if (action != null) {
					// Simple tags have no end tag, so the action is opened and closed at once.
					action.start(t, a);
					action.end(t);
				}
			} else {
				super.handleSimpleTag(t, a, pos);
			}
		}
		
		/**
		 * The given end of a tag has been encountered.
		 */
		public void handleEndTag(HTML.Tag t, int pos) {
			if (blockTags.containsKey(t))
				t = (HTML.Tag) blockTags.get(t); 
			
			if (t==HTML.Tag.SPAN){
				
				TagAction action = (TagAction) tagActions.get(t);
				if (action != null) {
					inSpan = false;
					action.end(t);
				}
			}else if (tagActions.containsKey(t)) {
				TagAction action = (TagAction) tagActions.get(t);
				if (action != null) {
					action.end(t);
				}
			} else {
				super.handleEndTag(t, pos);
			}
		}
		
		public class SuppressTextBlockAction extends BlockAction {
			/**
			 * Counts nested object blocks, so text stays hidden until the outermost one closes.
			 * With two nested objects the depth is 2; the first end leaves 1 and text stays
			 * hidden, and the second reaches 0 and text resumes. An unmatched end keeps the depth
			 * at 0.
			 */
			private int suppressDepth = 0;

			public void start(HTML.Tag t, MutableAttributeSet attr) {
				suppressDepth++;
				suppressText = true;
				super.start(t, attr);
			}

			public void end(HTML.Tag t) {
				if (suppressDepth > 0)
					suppressDepth--;
				suppressText = suppressDepth > 0;
				super.end(t);
			}

		}

		/**
		 * Handles attributes of tags
		 */
		class CharacterStyleAction extends CharacterAction {

			/**
			 * This corresponds to all HTML tags that result in a span. It results in putting new character attributes into
			 * the MutableAttributeSet.
			 */
			public void start(HTML.Tag t, MutableAttributeSet a) {
				// Saves the current character attributes so that end can restore them with
				// popCharacterStyle.
				pushCharacterStyle();
				if (a.isDefined(HTMLEditorKit.ParserCallback.IMPLIED)) {
					a.removeAttribute(HTMLEditorKit.ParserCallback.IMPLIED);
				}
				// The SPAN entry added here is removed again below, so the span affects later text
				// only through the spanStyle declarations merged in flat.
				charAttr.addAttribute(t, a.copyAttributes());
				if (spanStyle!=null)
					charAttr.addAttributes(spanStyle);
				if(charAttr.isDefined(HTML.Tag.SPAN))
					charAttr.removeAttribute(HTML.Tag.SPAN);
			}

			/**
			 * This maps to all end span HTML tags. It will remove the HTML.Tag from the MutableAttributeSet.
			 */
			public void end(HTML.Tag t) {
				popCharacterStyle();
			}
		}

		/**
		 * Handles &lt;param&gt; tags.
		 */
		class ParamTagAction extends SpecialAction {
			/**
			 * If &lt;param&gt;, inserts into current element. Otherwise, calls superclass method.
			 * 
			 * @param t
			 *            the tag
			 * @param a
			 *            the attribute set
			 */
			public void start(HTML.Tag t, MutableAttributeSet a) {
				if (t == HTML.Tag.PARAM) {
					addParam(a);
				} else {
					super.start(t, a);
				}
			}

			/**
			 * If &lt;param&gt;, does nothing. Otherwise, calls superclass method.
			 * 
			 * @param t
			 *            the tag
			 */
			public void end(HTML.Tag t) {
				if (t != HTML.Tag.PARAM) {
					super.end(t);
				}
			}

			void addParam(AttributeSet a) {
				String key = (String) a.getAttribute(HTML.Attribute.NAME);
				String value = (String) a.getAttribute(HTML.Attribute.VALUE);

				if (key != null && value != null) {
					// Attaches to the most recently buffered element spec, such as the one opened
					// by the object's block action; a param with no name or no value is ignored.
					// For example, name "movie" and value "clip" store the attribute "param:movie"
					// = "clip".
					AttributeSet as = parseBuffer.lastElement().getAttributes();

					((MutableAttributeSet) as).addAttribute("param:" + key, value);
				}
			}
		}
	} // HTMLReader
	/**
	 * Subclassed only to reach the protected HTML.Tag constructor, so that objectTag can be a
	 * block tag that does not break flow.
	 */
	static public class ObjectTag extends HTML.Tag {
		public ObjectTag(String id, boolean breaksFlow, boolean isBlockTag) {
			super(id, breaksFlow, isBlockTag);
		}
	}
	
	public static final HTML.Tag objectTag = new ObjectTag("object", false, true);
	
	/**
	 * Takes the first of pt, px and % found in the string, checked in that order, and scales the
	 * number before it. "12pt" gives 12, "20px" gives 26 and "50%" gives 0.5. With no unit the
	 * whole string is parsed, so "7" gives 7 and "abc" gives 0.
	 */
	public static double parseLength(String size) {
		double parsedWidth = 0;
		String token = size;
		String knownUnits[] = { "pt", "px", "%" };
		double unitScale[] = { 1, 1.3, 0.01 };
		double scale = 1;
		int index = -1;
		boolean found = false;
		for (int i = 0; index < 0 && i < knownUnits.length; i++) {
			index = token.indexOf(knownUnits[i]);
			if (index > -1) {
				found = true;
				scale = unitScale[i];
				parsedWidth = (scale * Double.valueOf(token.substring(0, index)).doubleValue());
				break;
			}
		}
		if (!found) {
			try {
				parsedWidth = Double.valueOf(size).doubleValue();
			} catch (NumberFormatException e) {
				parsedWidth = 0;
			}
		}
		return parsedWidth;
	}
	
	/**
	 * A custom element which adds extra attributes to itself. This allows more 'CSS like' formatting of documents.
	 */
	public class ExtraAttributeElement extends BlockElement {
		
		protected SimpleAttributeSet extraAttributes;

		/**
		 * Matching attributes are removed from this element's own attribute set.
		 * extraAttributes stays null when none match, so getExtraAttributes can return null.
		 */
		public ExtraAttributeElement(Element parent, AttributeSet a) {
			super(parent, a);

			// move any 'special' attributes to the instance attribute table
			Enumeration attEnum = a.copyAttributes().getAttributeNames();
			while (attEnum.hasMoreElements()) {
				Object att = attEnum.nextElement();
				if (att instanceof PageableCSS.Attribute && !((PageableCSS.Attribute) att).isInherited()) {
					if (extraAttributes == null)
						extraAttributes = new SimpleAttributeSet();
					extraAttributes.addAttribute(att, a.getAttribute(att));
					removeAttribute(att);
				}
			}
		}

		public AttributeSet getExtraAttributes() {
			return extraAttributes;
		}
	}
	
	
	
	
	/**
	 * HTMLDocument's non-public removeElements(Element, int, int), looked up once with access
	 * forced on; it stays null if the lookup fails, since the error is only logged.
	 */
	private static Method removeElementsMethod;
	/**
	 * Initialised before the static block below, which needs it. The cache fields declared later
	 * have no initializer, so values stored in them here are not reset.
	 */
	private static final Class htmlDocumentClass = PageableHTMLDocument.htmlDocumentClassCache == null ? (PageableHTMLDocument.htmlDocumentClassCache = loadClass("javax.swing.text.html.HTMLDocument")) : PageableHTMLDocument.htmlDocumentClassCache;
	
	static {
		try {
			removeElementsMethod = htmlDocumentClass.getDeclaredMethod("removeElements", new Class[] { PageableHTMLDocument.elementClass == null ? (PageableHTMLDocument.elementClass = loadClass("javax.swing.text.Element")) : PageableHTMLDocument.elementClass, Integer.TYPE, Integer.TYPE });
			removeElementsMethod.setAccessible(true);
		} catch (Throwable t) {
			jiLogManager.handleException("", t);
		}
	}
	
	
	
	//----------------------------------------------------- --------------------------------------------------------------utils
	static Class htmlDocumentClassCache, cssClassCache, elementClass;

	/**
	 * Turns the checked exception into an unchecked error so the method can be called from static
	 * field initializers.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	

	private static final Class cssClass = cssClassCache == null ? (cssClassCache = loadClass("javax.swing.text.html.CSS")) : cssClassCache;

	public boolean isPaginated() {
		return paginated;
	}

	public void setPaginated(boolean paginated) {
		this.paginated = paginated;
	}
}

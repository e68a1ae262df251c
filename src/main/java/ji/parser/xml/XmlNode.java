package ji.parser.xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of an XML document: a tag name, ordered attributes, text and child elements. The
 * classes of the children a node builds while parsing are given by a table of tag names and
 * classes; a node without a table uses the nearest enclosing one.
 */
public class XmlNode implements Serializable, Cloneable
{
    private static final long serialVersionUID = 4129308730917468216L;

    protected XmlNode parent;
    protected String tagName;
    protected String text;
    /** Text set by the parser is trimmed while this is set. */
    protected boolean trimmed = true;

    private LinkedHashMap attributes = new LinkedHashMap();
    private ArrayList children = new ArrayList();
    private Object[][] childClasses;

    private boolean multiple;
    private boolean repeatable;
    private boolean childFlag;
    private boolean alternative;
    private boolean component;

    public XmlNode(String tagName)
    {
        this(null, tagName);
    }

    public XmlNode(XmlNode parent, String tagName)
    {
        this.parent = parent;
        this.tagName = tagName;
    }

    //tag and text ==============================================================

    public String getTagName()
    {
        return tagName;
    }

    public boolean matchesTag(String tag)
    {
        return tagName != null && tagName.equals(tag);
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    /** The text as stored, without the decoding a subclass applies in getText. */
    public String getContent()
    {
        return text;
    }

    /** Stores parsed text as it arrives, trimmed while the node trims. */
    public void setTrimmedText(String data)
    {
        if(data == null)
        {
            return;
        }
        text = trimmed ? data.trim() : data;
    }

    //attributes ================================================================

    public String getAttribute(String name)
    {
        return (String)attributes.get(name);
    }

    public boolean hasAttribute(String name)
    {
        return attributes.containsKey(name);
    }

    public boolean attributeEquals(String name, String value)
    {
        String attr = getAttribute(name);
        return attr == null ? value == null : attr.equals(value);
    }

    public void setAttribute(String name, String value)
    {
        if(value == null)
        {
            attributes.remove(name);
        }
        else
        {
            attributes.put(name, value);
        }
    }

    public void setAttribute(String name, int value)
    {
        setAttribute(name, Integer.toString(value));
    }

    public void setIntAttribute(String name, int value)
    {
        setAttribute(name, Integer.toString(value));
    }

    /** Returns -1 when the attribute is absent. */
    public int getIntAttribute(String name)
    {
        return getIntAttribute(name, -1);
    }

    public int getIntAttribute(String name, int defaultValue)
    {
        return parseInt(getAttribute(name), defaultValue);
    }

    /** True only for "true" in any case. */
    public boolean getBooleanAttribute(String name)
    {
        return "true".equalsIgnoreCase(getAttribute(name));
    }

    public void setBooleanAttribute(String name, boolean value)
    {
        setAttribute(name, String.valueOf(value));
    }

    public boolean removeAttribute(String name)
    {
        return attributes.remove(name) != null;
    }

    /** Sets every attribute of the table through setAttribute, so subclasses see each one. */
    public void setAttributes(Hashtable table)
    {
        if(table != null)
        {
            for(Enumeration e = table.keys(); e.hasMoreElements();)
            {
                String name = (String)e.nextElement();
                setAttribute(name, (String)table.get(name));
            }
        }
    }

    /** A copy of the attributes in document order. */
    public Map getAttributes()
    {
        return new LinkedHashMap(attributes);
    }

    /** The attribute of that name, or else the text of the first child of that tag. */
    public String getValue(String name)
    {
        String value = getAttribute(name);
        if(value == null)
        {
            value = getChildText(name);
        }
        return value;
    }

    /** Sets the attribute on this node and on up to levels of its enclosing nodes. */
    public void setScopedAttribute(int levels, String name, String value)
    {
        XmlNode node = this;
        for(int i = 0; i <= levels && node != null; i++)
        {
            node.setAttribute(name, value);
            node = node.parent;
        }
    }

    /** A child carrying constraints is marked by a cdyn attribute of "true". */
    public boolean hasConstraints()
    {
        return getBooleanAttribute("cdyn");
    }

    /** Flags are kept as attributes, so they are written and read back with the node. */
    public void setFlag(String name, boolean value)
    {
        if(value)
        {
            setAttribute(name, "true");
        }
        else
        {
            removeAttribute(name);
        }
    }

    /** Adds the attributes of the constraints that this node does not set itself. */
    public void setConstraints(XmlNode constraints)
    {
        if(constraints != null)
        {
            for(Iterator it = constraints.attributes.keySet().iterator(); it.hasNext();)
            {
                String name = (String)it.next();
                if(!hasAttribute(name))
                {
                    setAttribute(name, constraints.getAttribute(name));
                }
            }
        }
    }

    //states ====================================================================

    public void setMultiple(boolean multiple)
    {
        this.multiple = multiple;
    }

    public boolean isMultiple()
    {
        return multiple;
    }

    public void setRepeatable(boolean repeatable)
    {
        this.repeatable = repeatable;
    }

    public void setChildFlag(boolean childFlag)
    {
        this.childFlag = childFlag;
    }

    public void setAlternative(boolean alternative)
    {
        this.alternative = alternative;
    }

    public void setComponent(boolean component)
    {
        this.component = component;
    }

    /** How often a layout walk may visit this node in one pass; the repeat attribute, else 1. */
    public int getRepeatCount()
    {
        return getIntAttribute("repeat", 1);
    }

    /** The node this one belongs to, which gives it its meaning. */
    public Object getModel()
    {
        return parent;
    }

    //children ==================================================================

    /** Rows of {tag name, class} naming the classes of the children created while parsing. */
    public void setChildClasses(Object[][] childClasses)
    {
        this.childClasses = childClasses;
    }

    public synchronized void addChild(XmlNode child)
    {
        child.parent = this;
        children.add(child);
    }

    /**
     * Creates the child for a parsed start tag: the class the tables give for the tag, or a plain
     * node. The attributes are set once the child knows its parent, then the child is added.
     */
    public XmlNode createChild(String tag, Hashtable attributes) throws Exception
    {
        XmlNode child = newChild(tag);
        child.setAttributes(attributes);
        addChild(child);
        return child;
    }

    private XmlNode newChild(String tag) throws Exception
    {
        Class cls = null;
        for(XmlNode node = this; node != null && cls == null; node = node.parent)
        {
            if(node.childClasses != null)
            {
                for(int i = 0; i < node.childClasses.length; i++)
                {
                    if(tag.equals(node.childClasses[i][0]))
                    {
                        cls = (Class)node.childClasses[i][1];
                    }
                }
                break;
            }
        }
        XmlNode child = cls == null ? new XmlNode(tag) : (XmlNode)cls.newInstance();
        child.tagName = tag;
        child.parent = this;
        return child;
    }

    public boolean hasChildren()
    {
        return !children.isEmpty();
    }

    public Iterator childIterator()
    {
        return new ArrayList(children).iterator();
    }

    /** All children, in document order. */
    public List getChildren()
    {
        return new ArrayList(children);
    }

    public List getChildren(String tag)
    {
        ArrayList list = new ArrayList();
        for(int i = 0; i < children.size(); i++)
        {
            XmlNode child = (XmlNode)children.get(i);
            if(child.matchesTag(tag))
            {
                list.add(child);
            }
        }
        return list;
    }

    public XmlNode firstChild(String tag)
    {
        for(int i = 0; i < children.size(); i++)
        {
            XmlNode child = (XmlNode)children.get(i);
            if(child.matchesTag(tag))
            {
                return child;
            }
        }
        return null;
    }

    public boolean hasChild(String tag)
    {
        return firstChild(tag) != null;
    }

    public int countChildren(String tag)
    {
        return getChildren(tag).size();
    }

    /** The index-th child of that tag, or null. */
    public XmlNode getChildAt(String tag, int index)
    {
        List list = getChildren(tag);
        return index >= 0 && index < list.size() ? (XmlNode)list.get(index) : null;
    }

    public synchronized void removeChildren(String tag)
    {
        for(Iterator it = children.iterator(); it.hasNext();)
        {
            if(((XmlNode)it.next()).matchesTag(tag))
            {
                it.remove();
            }
        }
    }

    /** Detaches this node from the node it belongs to. */
    public void finish()
    {
        if(parent != null)
        {
            synchronized(parent)
            {
                for(Iterator it = parent.children.iterator(); it.hasNext();)
                {
                    if(it.next() == this)
                    {
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    public String getChildText(String tag)
    {
        XmlNode child = firstChild(tag);
        return child == null ? null : child.getText();
    }

    public String[] getChildTexts(String tag)
    {
        List list = getChildren(tag);
        String[] texts = new String[list.size()];
        for(int i = 0; i < texts.length; i++)
        {
            texts[i] = ((XmlNode)list.get(i)).getText();
        }
        return texts;
    }

    public int getChildInt(String tag, int defaultValue)
    {
        return parseInt(getChildText(tag), defaultValue);
    }

    /** Sets the text of the first child of that tag, creating the child unless text is null. */
    public void setChildText(String tag, String text) throws Exception
    {
        XmlNode child = firstChild(tag);
        if(child == null)
        {
            if(text == null)
            {
                return;
            }
            child = newChild(tag);
            addChild(child);
        }
        child.setText(text);
    }

    /** Like setChildText; encrypt asks a newly made child to encrypt its text. */
    public void setChildValue(String tag, String value, boolean encrypt) throws Exception
    {
        XmlNode child = firstChild(tag);
        if(child == null)
        {
            child = newChild(tag);
            if(encrypt)
            {
                child.setAttribute("encrypt", "true");
            }
            addChild(child);
        }
        child.setText(value);
    }

    /**
     * Puts node below the node the path names, creating the steps that are missing, and replaces
     * a child of the same tag there.
     */
    public void setChild(PathStep path, XmlNode node) throws Exception
    {
        XmlNode target = this;
        for(PathStep step = path; step != null; step = step.getNext())
        {
            XmlNode next = target.findStep(step);
            if(next == null)
            {
                next = target.newChild(step.name);
                if(step.isAttribute() && step.attrValue != null)
                {
                    next.setAttribute(step.attrName, step.attrValue);
                }
                target.addChild(next);
            }
            target = next;
        }
        target.removeChildren(node.getTagName());
        target.addChild(node);
    }

    /** Replaces the value children with one per item, holding the item's text. */
    public void setValues(List values) throws Exception
    {
        removeChildren("value");
        for(Iterator it = values.iterator(); it.hasNext();)
        {
            XmlNode value = newChild("value");
            value.setText(String.valueOf(it.next()));
            addChild(value);
        }
    }

    /** Adds this node's attributes and children to the target; the children stay shared. */
    public void mergeInto(XmlNode target)
    {
        for(Iterator it = attributes.keySet().iterator(); it.hasNext();)
        {
            String name = (String)it.next();
            target.setAttribute(name, getAttribute(name));
        }
        if(target.text == null)
        {
            target.text = text;
        }
        synchronized(target)
        {
            target.children.addAll(children);
        }
    }

    /** A node of the same class with this one's tag, text and attributes and no children. */
    public XmlNode copy()
    {
        try
        {
            XmlNode node = (XmlNode)clone();
            node.parent = null;
            node.attributes = new LinkedHashMap(attributes);
            node.children = new ArrayList();
            return node;
        }
        catch(CloneNotSupportedException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }

    //paths =====================================================================

    /** The first node the path names below this one, or null. */
    public XmlNode selectFirst(PathStep path)
    {
        List list = new ArrayList();
        select(path, list, true);
        return list.isEmpty() ? null : (XmlNode)list.get(0);
    }

    /** Every node the path names below this one, in document order. */
    public List selectList(PathStep path)
    {
        List list = new ArrayList();
        select(path, list, false);
        return list;
    }

    public String getAttributeAt(PathStep path, String name)
    {
        XmlNode node = selectFirst(path);
        return node == null ? null : node.getAttribute(name);
    }

    private void select(PathStep step, List result, boolean firstOnly)
    {
        if(step == null)
        {
            result.add(this);
            return;
        }
        List candidates = step.isDeepWildcard() ? descendants() : getChildren();
        PathStep next = step.getNext();
        for(int i = 0; i < candidates.size(); i++)
        {
            XmlNode child = (XmlNode)candidates.get(i);
            if(child.matches(step))
            {
                child.select(next, result, firstOnly);
                if(firstOnly && !result.isEmpty())
                {
                    return;
                }
            }
        }
    }

    private XmlNode findStep(PathStep step)
    {
        for(int i = 0; i < children.size(); i++)
        {
            XmlNode child = (XmlNode)children.get(i);
            if(child.matches(step))
            {
                return child;
            }
        }
        return null;
    }

    private List descendants()
    {
        List list = new ArrayList();
        for(int i = 0; i < children.size(); i++)
        {
            XmlNode child = (XmlNode)children.get(i);
            list.add(child);
            list.addAll(child.descendants());
        }
        return list;
    }

    /** Name test (* and ** match any) and predicate: [@a=v] an attribute, [c=v] a child's text. */
    private boolean matches(PathStep step)
    {
        if(!step.isWildcard() && !step.isDeepWildcard() && !matchesTag(step.name))
        {
            return false;
        }
        if(step.isAttribute())
        {
            return step.attrValue == null ? hasAttribute(step.attrName) : step.attrValue.equals(getAttribute(step.attrName));
        }
        if(step.isElement())
        {
            String value = getChildText(step.attrName);
            return step.attrValue == null ? hasChild(step.attrName) : step.attrValue.equals(value);
        }
        return true;
    }

    //writing ===================================================================

    public void writeTo(PrintWriter pw, int indent)
    {
        write(pw, indent, true);
    }

    /**
     * Writes the start tag and attributes; with content also the text, the children and the end
     * tag. Characters outside ASCII are written as character references.
     */
    public void write(PrintWriter pw, int indent, boolean content)
    {
        indent(pw, indent);
        pw.print("<" + tagName);
        for(Iterator it = attributes.keySet().iterator(); it.hasNext();)
        {
            String name = (String)it.next();
            pw.print(" " + name + "=\"" + escape(getAttribute(name), true) + "\"");
        }
        if(!content)
        {
            pw.println(">");
            return;
        }
        if(text == null && children.isEmpty())
        {
            pw.println("/>");
            return;
        }
        pw.print(">");
        if(text != null)
        {
            pw.print(escape(text, false));
        }
        if(!children.isEmpty())
        {
            pw.println();
            for(int i = 0; i < children.size(); i++)
            {
                ((XmlNode)children.get(i)).writeTo(pw, indent + 1);
            }
            indent(pw, indent);
        }
        pw.println("</" + tagName + ">");
    }

    public void writeEnd(PrintWriter pw, int indent)
    {
        indent(pw, indent);
        pw.println("</" + tagName + ">");
    }

    /** Writes the node as XML; "XML" (or none) is the only format known. */
    public void writeTo(OutputStream os, String format) throws IllegalArgumentException
    {
        if(format != null && !"XML".equalsIgnoreCase(format))
        {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        try
        {
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
            pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writeTo(pw, 0);
            pw.flush();
        }
        catch(UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static void indent(PrintWriter pw, int indent)
    {
        for(int i = 0; i < indent; i++)
        {
            pw.print("  ");
        }
    }

    private static String escape(String s, boolean attribute)
    {
        StringBuffer buff = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
                case '&': buff.append("&amp;"); break;
                case '<': buff.append("&lt;"); break;
                case '>': buff.append("&gt;"); break;
                case '"': buff.append(attribute ? "&quot;" : "\""); break;
                default:
                    if(c > 126 || (attribute && c < 32))
                    {
                        int cp = s.codePointAt(i);
                        buff.append("&#").append(cp).append(';');
                        i += Character.charCount(cp) - 1;
                    }
                    else
                    {
                        buff.append(c);
                    }
            }
        }
        return buff.toString();
    }

    //comparison ================================================================

    public String describe()
    {
        return tagName + attributes;
    }

    public String toString()
    {
        java.io.StringWriter sw = new java.io.StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        writeTo(pw, 0);
        pw.flush();
        return sw.toString();
    }

    /** Equal when class, tag, text, attributes and children are equal. */
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null || obj.getClass() != getClass())
        {
            return false;
        }
        XmlNode other = (XmlNode)obj;
        return valuesEqual(tagName, other.tagName) && valuesEqual(text, other.text)
            && attributes.equals(other.attributes) && children.equals(other.children);
    }

    public int hashCode()
    {
        return (tagName == null ? 0 : tagName.hashCode()) * 31 + (text == null ? 0 : text.hashCode());
    }

    protected static boolean valuesEqual(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    private static int parseInt(String s, int defaultValue)
    {
        if(s != null)
        {
            try
            {
                return Integer.parseInt(s.trim());
            }
            catch(NumberFormatException e)
            {
            }
        }
        return defaultValue;
    }
}

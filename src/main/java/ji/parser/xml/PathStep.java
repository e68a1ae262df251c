/*
 * Represents a parsed slash-separated path as a singly linked chain of steps. Each step has a
 * name, an optional attribute or element predicate, and a wildcard marker. parse splits the path
 * on slashes, runs each step through a small state machine and appends the result to the head's
 * chain, so the head returned stands for the whole path. Each appended step keeps a back link to
 * the step before it, which isRoot checks. toString walks the chain to rebuild the path text, and
 * getLast and removeLast walk it to reach or detach the tail.
 */
package ji.parser.xml;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import app.util.UrlCodec;

public class PathStep
{
    public String name;
    public int kind; //1 = attribute predicate, 2 = element predicate, -1 = none
    public String attrName;
    public String attrValue;
    
	/**
	 * Set once in the constructor by exact name match: 0 for ordinary names, 1 for "*", 2 for
	 * "**". A name like "a*" stays 0.
	 */
	private int wildcard; //1 = *. 2 = **
    private PathStep parent;
    private PathStep next;
    public int position;
    
    public PathStep(String name)
    {
        this(name, -1, null, null);
    }
    
    public PathStep(String name, String key, String value)
    {
        this(name, 1, key, value);
    }
    
    /**
     * All other constructors end here. A non-null value is URL-decoded as UTF-8, so '+' becomes a
     * space and percent escapes become their characters. If the charset is refused, the raw value
     * is kept.
     */
    public PathStep(String name, int kind, String key, String value)
    {
        this.name = name;
        if("*".equals(name))
        {
            wildcard = 1;
        }
		else if("**".equals(name))
		{
			wildcard = 2;
		}
        else
        {
            wildcard = 0;
        }
        this.kind = kind;
        this.attrName = key;
        
        try
		{
		    if(value != null)
		    {
		        attrValue = URLDecoder.decode(value, "UTF8");
		    }
		}
		catch(UnsupportedEncodingException e)
		{
		    e.printStackTrace();
		    attrValue = value;
		}
        
		parent = null;
		next = null;
		position = 0;
    }
    
    public boolean isWildcard()
    {
        return wildcard == 1;
    }
	
	public boolean isDeepWildcard()
	{
		return wildcard == 2;
	}
    
    public String toString()
    {
        StringBuffer buff = new StringBuffer("/");
        buff.append(name);
        
        if(attrName != null)
        {
            buff.append("[");
            if(kind == 1)
            {
                buff.append("@");
            }
            buff.append(attrName);
            if(attrValue != null)
            {
                buff.append("=").append(attrValue);
            }
            buff.append("]");
        }
        
        if(next != null)
        {
            buff.append(next);
        }
        
        return buff.toString();
    }
    
    public boolean isAttribute()
    {
        return kind == 1;
    }
    
    public boolean isElement()
    {
        return kind == 2;
    }
    
    public String getDecodedValue()
    {
        return attrValue == null ? null : UrlCodec.urlDecode(attrValue);
    }
    
    public boolean hasNext()
    {
        return next != null;
    }
    
    public PathStep getNext()
    {
        return next;
    }
    
    /**
     * Recurses to the tail and links the child there, setting its parent. Each append therefore
     * walks the whole chain, and the child keeps any chain of its own behind it.
     */
    public void appendNext(PathStep child)
    {
        if(next == null)
        {
            next = child;
            next.parent = this;
        }
        else
        {
            next.appendNext(child);
        }
    }
	
	public boolean isRoot()
	{
		return parent == null;
	}
	
	/**
	 * Follows next links to the step that has none; a single step returns itself.
	 */
	public PathStep getLast()
	{
		if(next == null)
		{
			return this;
		}
		return next.getLast();
	}
	
	/**
	 * Detaches and returns the final step, clearing the next link of the step before it; for a
	 * chain a/b/c called on a, it returns c and leaves a/b. A lone step returns null and is
	 * unchanged, since the head itself is never removed.
	 */
	public PathStep removeLast()
	{
		PathStep last = next;
		if(last == null)
		{
			last = null;
		}
		else
		{
			if(last.next == null)
			{
				next = null;
			}
			else
			{
				last = last.removeLast();
			}
		}
		return last;
	}
    
    public static PathStep parseWithPredicate(String node, String pred, String value)
    {
        return parse(new StringBuffer().append(node).append("[").append(pred).append("=").append(value).append("]").toString());
    }
    
    /**
     * Returns the head of the chain, or null when the path has no non-empty step, such as "" or
     * "/". Throws IllegalArgumentException naming the first step that does not end in an accepted
     * state.
     */
    public static PathStep parse(String path)
    {
        PathStep root = null;
        //labels
        final int START = 0;
        final int INIT = 5;
        final int PREDICATE_START = 10;
        final int PREDICATE_PRED = 15;
        final int PREDICATE_PRED_NAME = 20;
        final int PREDICATE_EQUAL = 30;
        final int PREDICATE_VALUE = 35;
        final int PREDICATE_END = 40;
        final int ERROR = 100;
        
        ArrayList tokens = new ArrayList();
        
        // Empty segments are skipped, so "/a//b/" yields the steps a and b, and leading or
        // trailing slashes do not matter.
        StringTokenizer xpathTokenizer = new StringTokenizer(path, "/");
        
        while(xpathTokenizer.hasMoreTokens())
        {
            tokens.add(xpathTokenizer.nextToken());
        }
        
        String name = null;
        int kind = -1;
        String attrName = null;
        String attrValue = null;
        
        int state = -1;
        String token = null;
        Iterator iter = tokens.iterator();
        while(iter.hasNext())
        {
            // State and collected fields are reset per step so nothing carries over from the
            // previous segment.
            state = START;
            token = null;
            name = null;
            kind = -1;
            attrName = null;
            attrValue = null;
            
            String step = (String)iter.next();
            // Delimiters come back as tokens, so "b[@id=5]" reads as b, [, @, id, =, 5, ] and
            // moves through START, INIT, PREDICATE_START, PREDICATE_PRED, PREDICATE_PRED_NAME,
            // PREDICATE_EQUAL, PREDICATE_VALUE and PREDICATE_END in turn. A value holding one of
            // these characters must arrive percent-encoded, since the constructor decodes it.
            StringTokenizer st = new StringTokenizer(step, "[]=@", true);
            
            while(st.hasMoreTokens())
            {
                token = st.nextToken().trim();
                switch(state)
                {
                    case START:
                        name = token;
                        state = INIT;
                        break;
                        
                    case INIT:
                        if("[".equals(token))
                        {
                            state = PREDICATE_START;
                        }
                        else
                        {
                            state = ERROR;
                        }
                        break;
                        
                    case PREDICATE_START:
                        if("@".equals(token))
                        {
                            state = PREDICATE_PRED;
                            kind = 1;
                        }
                        else
                        {
                            // Without @ the token is taken as an element name, so "c[d]" or
                            // "c[d=1]" gives kind 2.
                            kind = 2;
                            attrName = token;
                            state = PREDICATE_PRED_NAME;
                        }
                        break;
                        
                    case PREDICATE_PRED:
                        attrName = token;
                        state = PREDICATE_PRED_NAME;
                        break;
                        
                    case PREDICATE_PRED_NAME:
                        if("=".equals(token))
                        {
                            state = PREDICATE_EQUAL;
                        }
                        else if("]".equals(token))
                        {
                            state = PREDICATE_END;
                        }
                        else
                        {
                            state = ERROR;
                        }
                        break;
                    
                    case PREDICATE_EQUAL:
                        if("]".equals(token))
                        {
                            state = ERROR;
                        }
                        else
                        {
                            attrValue = token;
                            state = PREDICATE_VALUE;
                        }
                        break;
                        
                    case PREDICATE_VALUE:
                        if("]".equals(token))
                        {
                            state = PREDICATE_END;
                        }
                        else
                        {
                            state = ERROR;
                        }
                        break;
                        
                    // Anything after the closing bracket, such as the second predicate in
                    // "a[@x][@y]", is rejected.
                    case PREDICATE_END:
                        state = ERROR;
                        break;
                    default:
                        throw new IllegalArgumentException("invalid input: path="+path+"; error in - "+step);
                }
                
                // Stops reading the step at the first error; the check below then throws.
                if(state == ERROR)
                {
                    break;
                }
            }
            // Only a bare name (INIT) or a closed predicate (PREDICATE_END) is a complete step. An
            // unclosed "a[@x" ends in PREDICATE_PRED_NAME and is rejected.
            if(state == INIT || state == PREDICATE_END)
            {
                if(root == null)
                {
                    root = new PathStep(name, kind, attrName, attrValue);
                }
                else
                {
                    root.appendNext(new PathStep(name, kind, attrName, attrValue));
                }
            }
            else
            {
                throw new IllegalArgumentException("invalid input: path="+path+"; error in - "+step);
            }
        }
        return root;
    }
}

/*
 * Models a message element that carries a numeric message code, zero or more argument children and
 * an optional server-side text, and turns them into display text through MessageResources.
 * Constructors fill these children and may set the translateArgs and integerArgs attributes. The
 * formatting methods read those attributes back to choose between integer and string formatting.
 * Equality and hashing use only the code and the argument texts, and the static helpers build
 * nodes from a throwable or from any Message.
 */
package ji.parser.xml.tag;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ji.parser.xml.XmlNode;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.Message;

import valritor.logging.jiLogManager;

public class jiMessageNode extends XmlNode implements Message
{
    private static final long serialVersionUID = 2430858367206819320L;
	/**
	 * Maps each accepted child tag to the node class built for it; the instances exist only to
	 * obtain their classes.
	 */
	private static final Object[][] classArgs =
    {
        {
            "messageArg", new jiMessageArg().getClass()
        },
        {
            "messageCode", new jiMessageCode().getClass()
        },
        {
            "servermessage", new jiServerMessageNode().getClass()
        }
    };
    
    private static final String INTERNAL_ERROR = "Internal Error";
    
    public static final String TAGNAME = "message";
    public static final String TRANSLATE_ARGS = "translateArgs";
    public static final String INTEGER_ARGS = "integerArgs";
    public static final String TYPE_LABEL = "label";
    public static final String TYPE_MESSAGE = "message";
    
    
    public jiMessageNode()
    {
        super(TAGNAME);
        setMultiple(true); //multiple mean different things everywhere. this means accept additional children
        setChildClasses(classArgs);
    }
    
    public jiMessageNode(int messageConstant)
    {
        this(messageConstant, (String[])null);
    }
    
    public jiMessageNode(int messageConstant, String[] msgArgs, String serverErrMsg)
    {
        this(messageConstant, msgArgs, serverErrMsg, false);
    }
    
    /**
     * Arguments are added before the code and server message, so their children come first. A
     * failure while setting children is swallowed and leaves whatever was already added.
     */
    public jiMessageNode(int messageConstant, String[] msgArgs, String serverErrMsg, boolean translateArgs)
    {
        this();
        if(translateArgs)
        {
            setAttribute(TRANSLATE_ARGS, "true");
        }
        try
        {
            setMessageArgs(msgArgs);
            setChildText("messageCode", Integer.toString(messageConstant));
            setChildText("servermessage", serverErrMsg);
        }
        catch(Exception e)
        {
            //ignored, the node itself is already created
        }
    }
    
    /**
     * Marks the node with integerArgs so formatting parses the arguments back to ints; e.g. {3, 7}
     * become the argument children "3" and "7".
     */
    public jiMessageNode(int messageConstant, int[] msgArgs, String serverErrMsg)
    {
        this();
        setAttribute(INTEGER_ARGS, "true");
        try
        {
            setMessageArgs(msgArgs);
            setChildText("messageCode", Integer.toString(messageConstant));
            setChildText("servermessage", serverErrMsg);
        }
        catch(Exception e)
        {
            //ignored, the node itself is already created
        }
    }
    
    public jiMessageNode(int messageConstant, String anyMessageArg)
    {
        this(messageConstant, new String[]{anyMessageArg});
    }
    
    public jiMessageNode(int messageConstant, String[] messageArgs)
    {
        this(messageConstant, messageArgs, null);
    }
    
    public jiMessageNode(int messageConstant, String[] messageArgs, boolean translateArgs)
    {
        this(messageConstant, messageArgs, null, translateArgs);
    }
    
    public void setType(String type)
    {
        setAttribute("type", type);
    }
    
    public void setMessageConstant(String code)
    {
    	try
		{
			setChildText("messageCode", code);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * returns message constant. may throw NumberFormatException
     */
    public int getMessageConstant()
    {
        String constant = getChildText("messageCode");
        // An absent or empty code yields -1. equals and hashCode call this method, so a
        // non-numeric code makes them throw.
        if (!AppUtil.isEmpty(constant))
		{
            return Integer.parseInt(constant);
		}
		return -1;
    }
    
    /**
     * Appends one argument child per element in array order without removing earlier ones; a null
     * array adds nothing.
     */
    public void setMessageArgs(String[] args)
    {
        if(args != null)
        {
            jiMessageArg arg = null;
            for(int i=0; i<args.length; i++)
            {
                arg = new jiMessageArg();
                arg.setText(args[i]);
                addChild(arg);
            }
        }
    }
    
    public void setMessageArgs(int[] args)
    {
        if(args != null)
        {
            jiMessageArg arg = null;
            for(int i=0; i<args.length; i++)
            {
                arg = new jiMessageArg();
                arg.setText(Integer.toString(args[i]));
                addChild(arg);
            }
        }
        // Runs even for a null array, so the integerArgs flag is set whenever this overload is
        // called.
        setTranslateArgs(true);
    }
    
    public String[] getMessageArgs()
    {
        return getChildTexts("messageArg");
    }
    
    /**
     * Parses each argument child as an int in child order; a non-numeric argument throws
     * NumberFormatException.
     */
    public int[] getIntegerArgs()
    {
        List args = getChildren("messageArg");
        int argsLen = args.size();
        int[] intArgs = new int[argsLen];
        for(int i=0; i<argsLen; i++)
        {
            intArgs[i] = Integer.parseInt(((jiMessageArg)args.get(i)).getContent());
        }
        return intArgs;
    }
    
    
    
    public void setServerMessage(String massage)
    {
    	try
		{
			setChildText("servermessage", massage);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    public boolean isServerMessagePresent()
    {
    	return countChildren("servermessage") > 0;
    }
    
    /**
     * Formats without a locale and passes objectId on, so failures are logged against it. Returns
     * null when formatting or argument parsing fails.
     */
    public String getMessageWithParentId(String objectId)
    {
		String message = null;
		try
		{
			// integerArgs selects the int formatter; otherwise the string formatter receives the
			// translateArgs flag.
			if(getBooleanAttribute(jiMessageNode.INTEGER_ARGS))
			{
				message = MessageResources.formatIntegerMessage(getMessageConstant(), getIntegerArgs(), null, objectId);
			}
			else
			{
				message = MessageResources.formatMessage(getMessageConstant(), getMessageArgs(), getBooleanAttribute(TRANSLATE_ARGS), null, objectId);
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(objectId, e);
		}
        return message;
    }
    
    /**
     * Reads and writes the integerArgs attribute, the same flag the int-array constructor sets,
     * not translateArgs.
     */
    public boolean isTranslateArgs()
    {
        return getBooleanAttribute(INTEGER_ARGS);
    }
    
    public void setTranslateArgs(boolean translateArgs)
    {
        setBooleanAttribute(INTEGER_ARGS, translateArgs);
    }
    
    /**
     * Same as getMessageWithParentId but with a language and no objectId. Errors are logged under
     * "unknown" and give null.
     */
    public String getMessageWithLanguage(String locale)
    {
		String message = null;
		try
		{
			if(isTranslateArgs())
			{
				message = MessageResources.formatIntegerMessage(getMessageConstant(), getIntegerArgs(), locale, null);
			}
			else
			{
				message = MessageResources.formatMessage(getMessageConstant(), getMessageArgs(), getBooleanAttribute(TRANSLATE_ARGS), locale, null);
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException("unknown", e);
		}
        return message;
    }
    
    public String getLogMessage()
    {
    	return getChildText("servermessage");
    }
    
    public boolean isArgsPresent()
    {
    	return countChildren("messageArg") > 0;
    }
    
    public String toString(Locale locale, String objectId)
    {
    	return toString(locale.getLanguage(), objectId);
    }
    
    /**
     * Always uses the string formatter with the translateArgs flag, and falls back to "Internal
     * Error" if formatting throws.
     */
    public String toString(String language, String objectId)
    {
    	String msg = INTERNAL_ERROR;
		try
		{
			msg = MessageResources.formatMessage(getMessageConstant(), getMessageArgs(), getBooleanAttribute(TRANSLATE_ARGS), language, objectId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return msg;
    }
    
    /**
     * Serializes the node as markup at indent 0. flush pushes the buffered characters into the
     * byte stream before it is read, and the bytes are turned back into text with the platform
     * default charset. Returns null if writing fails.
     */
    public String toString()
    {
    	ByteArrayOutputStream ba = new ByteArrayOutputStream();
    	PrintWriter pw = new PrintWriter(ba);
    	String result = null;
    	
		try
		{
			writeTo(pw, 0);
			pw.flush();
			result = new String(ba.toByteArray());
		}
		catch (Exception e)
		{
		}
		finally
		{
			pw.close();
		}
		
		return result;
    }
    
    /**
     * Combines the argument texts and the code as equals does, ignoring the server message and
     * attributes; e.g. args {"a"} and code 5 give 31*(31+128)+5 = 4934.
     */
    public int hashCode()
    {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ hashCode(getMessageArgs());
		result = prime * result + getMessageConstant();
		return result;
    }
    
    /**
     * Two nodes are equal when both are exactly this class and have the same code and the same
     * argument texts in the same order.
     */
    public boolean equals(Object obj)
    {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		jiMessageNode other = (jiMessageNode) obj;
		if (!Arrays.equals(getMessageArgs(), other.getMessageArgs()))
			return false;
		if (getMessageConstant() != other.getMessageConstant())
			return false;
		return true;
    }
    
    /**
     * Same scheme as Arrays.hashCode: a null array gives 0, and null elements count as 0.
     */
    private static int hashCode(Object[] array) 
    {
		final int prime = 31;
		if (array == null) return 0;
		int result = 1;
		for (int index = 0; index < array.length; index++) {
			result = prime * result + (array[index] == null ? 0 : array[index].hashCode());
		}
		return result;
	}

	/**
	 * Builds a node with a fixed code, no arguments and the throwable's message as the server
	 * message; t must not be null.
	 */
	public static jiMessageNode dataStoreError(Throwable t)
    {
    	return new jiMessageNode(1425, (String[])null, t.getMessage());
    }

    /**
     * Returns the same instance when msg is already a node of this class, so changes to the result
     * affect msg. Other messages are copied by code, arguments and log text, without the translate
     * flag.
     */
    public static jiMessageNode createMessageNode(Message msg)
    {
    	jiMessageNode jm = null;
    	if(msg instanceof jiMessageNode)
		{
			jm = (jiMessageNode)msg;
		}
		else
		{
			jm = new jiMessageNode(msg.getMessageConstant(), msg.getMessageArgs(), msg.getLogMessage());
		}
    	return jm;
    }
}

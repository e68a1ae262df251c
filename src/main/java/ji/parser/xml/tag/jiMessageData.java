package ji.parser.xml.tag;

import ji.conversation.ConversationMessage;
import ji.parser.xml.XmlNode;

/**
 * A message carried by a conversation response: a message node, or literal text.
 */
public class jiMessageData extends XmlNode implements ConversationMessage
{
    private static final Object[][] childClasses =
    {
        {
            "message", new jiMessageNode().getClass()
        }
    };

    public jiMessageData()
    {
        super("messageData");
        setChildClasses(childClasses);
    }

    /** The message formatted for the language, or null without a message child. */
    public String getMessageText(String language)
    {
        jiMessageNode message = (jiMessageNode)firstChild(jiMessageNode.TAGNAME);
        return message == null ? null : message.toString(language, null);
    }

    public String getLiteralText(String language)
    {
        return getText();
    }
}

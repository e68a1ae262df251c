package app.util;

/**
 * An exception whose text is a message looked up by number, so that it can be shown in the
 * viewer's language. A plain text message is shown as it is.
 */
public class LocalizedException extends Exception
{
    private Message localizedMessage;

    public LocalizedException(Message message)
    {
        super(message == null ? null : message.getLogMessage());
        this.localizedMessage = message;
    }

    public LocalizedException(int messageId, String[] args)
    {
        this(new LocalizedMessage(messageId, args));
    }

    public LocalizedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public static LocalizedException createWithArgs(int messageId, String arg, String logMessage)
    {
        return new LocalizedException(new LocalizedMessage(messageId, new String[] {arg}, logMessage));
    }

    /**
     * The argument of the message is itself the message numbered argMessageId.
     */
    public static LocalizedException createWithConstant(int messageId, int argMessageId, String logMessage)
    {
        return new LocalizedException(new LocalizedMessage(messageId,
            new String[] {ji.res.MessageResources.getMessage(argMessageId, (String) null)}, logMessage));
    }

    /**
     * Returns the text of the message for the request (or instance) id given.
     */
    public String getMessageWithParentId(String parentId)
    {
        if (localizedMessage != null)
        {
            return localizedMessage.getMessageWithParentId(parentId);
        }
        return getMessage();
    }
}

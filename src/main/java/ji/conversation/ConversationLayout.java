package ji.conversation;

/**
 * How a conversation is shown to one client type: the view class and the layout of each page.
 */
public interface ConversationLayout
{
  /** "defaultUI" or the class name of a ConversationView. */
  public String getUiType();

  public LayoutPage getLayoutPage(final int pageNumber);

  public String getClientType();

  /** The format responses are written in, "XML" when null. */
  public String getInputFormat();
}

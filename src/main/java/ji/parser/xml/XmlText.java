package ji.parser.xml;

import ji.parser.xml.type.jiTranslatableNode;

/**
 * Reads the text of a node for a language.
 */
public final class XmlText
{
    private XmlText()
    {
    }

    /** The node's text, translated for the language when the node is translatable; null without a node. */
    public static String getValue(XmlNode node, String language)
    {
        if(node == null)
        {
            return null;
        }
        if(node instanceof jiTranslatableNode)
        {
            return ((jiTranslatableNode)node).getTranslated(language);
        }
        return node.getText();
    }
}

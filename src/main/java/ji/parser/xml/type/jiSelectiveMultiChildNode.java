package ji.parser.xml.type;

import java.util.HashSet;

import ji.parser.xml.XmlNode;

/** jiSelectiveMultiChildNode:
 * Added nodes are flagged as children only when their tag name is in tagNames.
 */
public abstract class jiSelectiveMultiChildNode extends XmlNode {
  protected HashSet tagNames;
  public jiSelectiveMultiChildNode (XmlNode parent, String tagName) {
    super (parent, tagName);
    // Starts empty, so no added node is flagged until a subclass fills tagNames. Tags are matched
    // by equals.
    tagNames = new HashSet();
  }

  public jiSelectiveMultiChildNode (String tagName) { this (null, tagName); }

  public synchronized void addChild (XmlNode newChild) {
    // Nodes with other tags are still added, just not flagged.
    if (tagNames.contains (newChild.getTagName()))
      newChild.setChildFlag (true);
    super.addChild (newChild);
  }
}

package ji.parser.xml.type;

import ji.parser.xml.XmlNode;

/** jiMultiChildNode: class description for jiMultiChildNode
 * nodes flagged as children when added, for use with nodes known to have 0 to n
 * children of the same type(s).
 */
public abstract class jiMultiChildNode extends XmlNode {
  public jiMultiChildNode (XmlNode parent, String tagName) {
    super (parent, tagName);
  }

  public jiMultiChildNode (String tagName) { super (tagName); }

  /**
   * Every added node is flagged as a child, whatever its tag. The flag is set before the node is
   * attached.
   */
  public synchronized void addChild (XmlNode newChild) {
    newChild.setChildFlag (true);
    super.addChild (newChild);
  }
}

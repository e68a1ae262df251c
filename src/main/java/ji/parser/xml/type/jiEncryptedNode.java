package ji.parser.xml.type;

/** jiEncryptedNode:
 *   jiEncryptedNode is used to create self-encrypting nodes.  It ensures by default
 *   that encrypt is true.  Do not try to set otherwise, or the method will
 *   abort and return without doing anything.
 */
public abstract class jiEncryptedNode extends jiXMLDataNode {
  public jiEncryptedNode (String tagName) {
    super (tagName);
    // Calls the superclass directly because the override below ignores every call, including those
    // made for an "encrypt" attribute.
    super.setEncrypted (true);
  }

  public void setEncrypted (boolean encrypted) {}
}

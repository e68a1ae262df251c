package ji.parser.xml.type;

import app.util.Base64Codec;

/** jiBase64DataNode:
 *   jiBase64DataNode extends jiXMLDataNode and base 64 encodes/decodes the data
 *   node.  Note that setting encrypted to true results in a node that is both
 *   base 64'd and encrypted.
 */
public abstract class jiBase64DataNode extends jiXMLDataNode {
  private static final long serialVersionUID = -6784988269239823885L;

  /**
   * The encoding attribute is only a marker; the "encrypt" attribute is the only one that changes
   * the encryption state.
   */
  public jiBase64DataNode (String tagName) {
    super (tagName);
    setAttribute ("encoding", "base64");
  }
  ////////////////////////////// ********* //////////////////////////////
  ////                GETTERS AND SETTERS                             ////
  ///////////////////////////////////////////////////////////////////////

  public void setText (String text) {
    // The text is encoded before super.setText. With encryption on, the stored text is the
    // encryption of the base 64 form.
    if (text != null)
      text = Base64Codec.encode(text.getBytes());
    super.setText (text);
  }
  /**
   * Returns the text after decryption but before base 64 decoding.
   */
  public String getEncodedText () { return super.getText(); }
  public String getText () {
    String text = super.getText();  // first, decrypt
    if (text != null) {  // now, base 64 decode
      byte [] data = text.getBytes();
      byte [] builtBy = Base64Codec.decode (data, 0, data.length, 0);
      text = new String (builtBy);
    }
    return text;
  }

  public String getDecodedTextOrEmpty () {
    String text = getText();
    if (text == null) text = "";
    return text;
  }
}

package ji.parser.xml.type;

import ji.parser.xml.XmlNode;
import ji.secure.Encryptor;

/** jiXMLDataNode:
 *   jiXMLDataNode adds simple encryption capabilities to the basic XMLNode.
 *   The encryption state can only be changed before any data has been set.
 *   Setting an encrypt attribute of true results in encryption, false removes
 *   the encryptor.  While encrypted, new values set will not be trimmed.
 */
public abstract class jiXMLDataNode extends XmlNode {
  private static final long serialVersionUID = 6562873344419278652L;
  protected Encryptor encryptor;

  public jiXMLDataNode (String tagName) { super (tagName); }

  public void setEncrypted (boolean encrypted) {
    // Only allowed while no text is stored; afterwards it throws IllegalStateException.
    if (text == null) {
      if (encrypted) {
        if (encryptor == null) encryptor = new Encryptor();
        // Encrypted text is stored untrimmed, and turning encryption off restores trimming.
        trimmed = false;
      }
      else {
        encryptor = null;
        trimmed = true;
      }
    }
    else
      throw new IllegalStateException (
        "Cannot set encryption state after data has been set.");
  }

  public void setAttribute (String key, String value) {
    // The attribute is stored before the state change, so it stays set even when setEncrypted
    // throws.
    super.setAttribute (key, value);
    // Boolean parsing gives true only for "true" in any case. Anything else, including null, turns
    // encryption off.
    if ("encrypt".equals(key))
      setEncrypted (new Boolean(value).booleanValue());
  }

  public String getText () {
    String text = super.getText ();
    if (encryptor != null && text != null) {
      try {
      byte [] cruft = encryptor.decrypt(
        text.getBytes("UTF-8"), true);
      text = new String(cruft, "UTF-8");
      }
      catch (Exception e) {}
    }
    return text;
  }

  public void setText (String data) {
    if (encryptor != null && data != null) {
      try {
      byte [] meat = encryptor.encrypt (
         data.getBytes("UTF-8"), 0, true);
      data = new String (meat, "UTF-8");
      }
      catch (Exception e) {}
    }
    super.setText (data);
  }

  /** Sets the text, encrypted when this node encrypts. */
  public void setEncryptedText (String data) { setText (data); }

  public void setTrimmedText (String data) {
    // Writes the field directly, skipping setText, so parsed text is kept as it arrives and is not
    // encrypted again. Null is ignored.
    if (data == null) return;
    if (trimmed) super.text = data.trim();
    else super.text = data;
  }
}

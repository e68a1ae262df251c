package ji.persistence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Stack;

import ji.parser.xml.NodeFilter;
import ji.parser.xml.XmlNode;
import ji.parser.xml.XmlParseListener;
import ji.parser.xml.XmlParser;

/** DocumentIO:
 * Reads XML into node trees and persistent documents and writes documents out.
 */
public class DocumentIO implements XmlEventHandler, XmlParseListener {
  private Stack nodeStack;
  private XmlNode rootNode;
  private NodeFilter filter;
  private int skipDepth;

  /**
   * Parses into the given root and returns that same node.
   */
  public static XmlNode loadInto (XmlNode root, InputStream in, NodeFilter filter) throws Exception {
    DocumentIO rw = new DocumentIO (filter);
    rw.readInto (root, in);
    return root;
  }

  public DocumentIO (NodeFilter filter) {
    this.filter = filter;
  }

  public void setRoot (XmlNode root) {
    rootNode = root;
    // Resets the stack, so the next start tag is treated as the document root.
    nodeStack = new Stack();
    skipDepth = 0;
  }

  public void readInto (XmlNode root, InputStream in) throws Exception {
    InputStreamReader reader = null;
    try {
      // Closing the reader in finally also closes in.
      reader = new InputStreamReader (in, "UTF-8");
      rootNode = root;
      nodeStack = new Stack();
      skipDepth = 0;
      XmlParser.parse (this, reader);
    }
    finally {
      if (reader != null) {
        try { reader.close(); }
        catch (IOException ioe) { ioe.printStackTrace(); }
      }
    }
  }

  public PersistentDocument read(PersistentDocument doc, InputStream in) {
    BufferedReader reader = null;
    PersistentDocument persistable = doc;
    try {
      // Parses into a fresh document from create, not into doc. doc is returned only when create
      // throws.
      persistable = doc.create (doc.getId());
      reader = new BufferedReader (new InputStreamReader (in));
      rootNode = persistable.getRoot();
      nodeStack = new Stack();
      skipDepth = 0;
      XmlParser.parse (this, reader);
      persistable.markClean();
    }
    catch (Exception e) {
      // Errors are not rethrown; the returned document's status, failed or clean, reports the
      // outcome. If create threw, doc itself is marked failed.
      persistable.markFailed();
      e.printStackTrace();
    }
    finally {
      if (reader != null) {
        try { reader.close(); }
        catch (IOException ioe) { ioe.printStackTrace(); }
      }
    }

    return persistable;

  }

  //////////////////////////////////////////////////////////////////////////////
  // Parser callbacks                                                         //
  //////////////////////////////////////////////////////////////////////////////
    /** startElement
      * Push new node on top of stack.
      * @param  tag The tag name of the element.
      * @param  attributes The attributes of the element.
      * @exception  Exception  Thrown if the document is invalid.
     */
    public void startElement (String tag, Hashtable attributes)
      throws Exception {
      XmlNode descriptor;

      if (skipDepth > 0) { skipDepth++; return; }
      descriptor = null;
      // An empty stack means this is the document's first element.
      if (!nodeStack.isEmpty())
        descriptor = (XmlNode)nodeStack.peek();
      // Do we have a descriptor?  If not, this is the start of the document
      if (descriptor == null) {
        // It's our responsibility to ensure that the tag matches the root one
        if (!rootNode.getTagName().equals (tag))
          throw new IllegalArgumentException ("Invalid document.");
        nodeStack.push (rootNode);
        rootNode.setAttributes (attributes);
        }
      else {
        // A null child is not pushed; it and its content are skipped until its end tag.
        XmlNode newNode = descriptor.createChild (tag, attributes);
        if (newNode != null)
          nodeStack.push (newNode);
        else
          skipDepth = 1;
        }
    }

    /** endElement
      * Pop node from top of stack to previous node.
      * @param  tag The tag name of the element.
      * @exception  Exception  Thrown if the document is malformed.
     */
    public void endElement (String tag)
      throws Exception {
      if (skipDepth > 0) { skipDepth--; return; }
      XmlNode recentNode = (XmlNode)nodeStack.peek();
      if (recentNode == null)
        throw new IllegalStateException ("Malformed document: no opening tag present for " + tag);
      if (recentNode.matchesTag (tag)) {
        XmlNode node = (XmlNode)nodeStack.pop();
        // A node rejected by the filter is finished after it is popped. With no filter, every node
        // is kept.
        if (filter != null)
          if (!filter.accept (node)) node.finish();
      }
      else throw new IllegalArgumentException (
        "Malformed document: expected " + recentNode.getTagName() +
        " but got " + tag);
    }

  /** startDocument
   * @exception  Exception  Never thrown here.
  */
  public void startDocument()
    throws Exception {}

  /** endDocument
  */
  public void endDocument() {}

  /** addText
    * Add text to the XmlNode at the top of the stack, or to the root.
    * @param  text The text.
   */
  public void addText (String text)
    throws Exception {
    if (skipDepth > 0) return;
    XmlNode descriptor = null;
    if (!nodeStack.isEmpty())  descriptor = (XmlNode)nodeStack.peek();
    // Text arriving before the root element goes to the root node.
    if (descriptor == null)
      rootNode.setTrimmedText (text);
    else descriptor.setTrimmedText (text);
  }

  /** write
    *  Write the document to the stream and mark it clean.
    * @param  pos The document to write.
    * @param  out The stream to write into.
    * @exception  Exception  Exception that is thrown if the document cannot be
     * written.
     */
    public void write (PersistentDocument pos, OutputStream out)
      throws Exception {
      PrintWriter pw = null;
      try {
        // Create output PrintWriter
        pw = new PrintWriter (out);
        pos.writeTo (pw);
        pw.flush();
        // Marked clean only after writeTo and flush return. Closing pw also closes out.
        pos.markClean();
      }
      finally {
        if (pw != null)
          pw.close();
      }
    }
}

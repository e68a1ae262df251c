package ji.persistence;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ji.parser.xml.NodeFilter;
import ji.parser.xml.XmlNode;
import app.util.AppUtil;


/** PersistentDocument
  * Base class for implementing persistent documents.
  *
  */
public abstract class PersistentDocument implements Serializable {
  private static final long serialVersionUID = 2558581494454582414L;
  protected String extension;
  protected XmlNode root;
  protected transient Date creationDate;
  protected transient Date lastModifiedDate;
  /**
   * Codes: 801 clean, 802 added, 803 deleted, 804 failed, 805 dirty. The field is transient, so a
   * deserialized document holds 0 and matches none of these until it is marked again.
   */
  private transient int status;
  private String dtdUrl;
  /**
   * Only the pattern is serialized; this formatter is not.
   */
  private transient SimpleDateFormat dateFormat;
  private String dateFormatPattern;

  private PersistentDocument (int initialStatus) {
    status = initialStatus;
    // Runs while root is still null, so the default pattern is not written as a root attribute.
    setDateFormat ("yyyy.MM.dd HH:mm:ss z");
    extension = ".xml";
  }

  /** Constructor
    * Construct a PersistentDocument.
    * @param  initialStatus Initial status for the document.
    * @param  root The root XmlNode for this document.
    */
  public PersistentDocument (int initialStatus, XmlNode root) {
    // root is assigned after the default format is set, so it gets no dateFormat attribute until
    // setDateFormat is called again.
    this (initialStatus);
    this.root = root;
  }

  /** Constructor
    * Construct a PersistentDocument.
    * @param  initialStatus Initial status for the document.
    * @param  defaultExtension Default file extension.
    * @param  id Id of document, which may include the file extension.
    * @exception  Exception  An exception is thrown if the root cannot be made. */
  public PersistentDocument (int initialStatus, String defaultExtension,
      String id)
      throws Exception {
    this (initialStatus);
    // The extension must be set before stripExtension, which cuts the id at it.
    if (defaultExtension != null) extension = defaultExtension;
    String sid = stripExtension (id);
    // makeRoot is called from this constructor, so it runs before any subclass field initializers.
    root = makeRoot (sid);
  }

  /** makeRoot
    * Make the root node of the document.
    * @param  id Id of document, without the file extension.
    * @exception  Exception  An exception is thrown if the root cannot be made.
    */
  protected abstract XmlNode makeRoot (String id) throws Exception;

  /** create
    * Create new document of the indicated type with supplied Id.
    * @param  id Id of document.
     * @return PersistentDocument Prototype new document.
     * @exception  Exception  An exception is thrown if the document cannot be created.
     */
  public abstract PersistentDocument create (String id)
      throws Exception;

  /** getId
    * Get the Id of the PersistentDocument.
    * @return String Id of the PersistentDocument.
     */
  public abstract String getId ();

  /** getExternalId
    * Get the external Id.
    * @return String external Id if any.
     */
  public abstract String getExternalId ();

  /** isNew
    * Whether this document has been persisted.
    * @return boolean True if the document has not been persisted.
   */
  public abstract boolean isNew ();

  /** setNew
    * Set whether this document has been persisted.
    * @param nu Whether this document hasn't been persisted.
   */
  public abstract void setNew (boolean nu);

  /** setDateFormat
    * Set the SimpleDateFormat to be used.
    * @param format The pattern to be applied.
    * @exception IllegalArgumentException The format is invalid.
  */
  public void setDateFormat (String format) throws IllegalArgumentException {
    // An invalid pattern throws here, before the stored pattern or the root attribute changes.
    dateFormat = new SimpleDateFormat (format);
    dateFormatPattern = format;
    if (root != null) root.setAttribute ("dateFormat", dateFormatPattern);
  }

  /** setCreationDate
    * Set the creation date of this document
    * @param creationDate The creation date of this document
  */
  public void setCreationDate (Date creationDate) {
    this.creationDate = creationDate;
    // A null date clears the field but leaves any existing root attribute in place.
    if ((creationDate != null) && (root != null))
      root.setAttribute ("creationDate",
                         dateFormat.format (this.creationDate));
  }

  /** setLastModifiedDate
    * Set the last modified date of this document
    * @param modified The last modified date of this document
  */
  public void setLastModifiedDate (Date modified) {
    lastModifiedDate = modified;
    if ((modified != null) && (root != null))
      root.setAttribute ("lastModifiedDate",
                         dateFormat.format (modified));
  }

  /** getLastModifiedDate
    * Get the last modified date for the PersistentDocument
    * @return Date The last modified date of this document, defaulting to the
    * current date and time
  */
  public Date getLastModifiedDate () {
    // Read lazily from the root attribute and cached. A missing or unparseable value yields the
    // current time, which is then kept.
    if (lastModifiedDate == null)
       lastModifiedDate = getValue ("lastModifiedDate");
    return lastModifiedDate;
  }

  /////////////////////////////////////////////////////////////
  // Synchronization methods
  /////////////////////////////////////////////////////////////
  /** markClean
    *  Mark this document as being in sync with the database.
    */
  public void markClean () { status = 801; }

  /** isClean
    * Return whether this document has been changed since last persisted.
    * @return boolean True if this document has not changed since last in sync with
    * the database.
    */
  public boolean isClean () { return (status == 801); }

  /** isDirtyOrFailed
    * Return whether this document has not been in sync with the database or it's
    * a failed attempt.
    * @return boolean true if this document is dirty or failed.
    */
  public boolean isDirtyOrFailed ()
    { return ((status == 805) || (status == 804)); }

  /** markDirty
    * Mark this document as no longer being in sync with the database.
    */
  public void markDirty () { status = 805; }

  /** isDirty
    * Return whether this document has not been in sync with the database.
    * @return boolean True if this document does not match the contents of the database.
    */
  public boolean isDirty () { return (status == 805); }

  /** isPersisted
    * Return whether this document has been persisted.
    * @return boolean True if this document is dirty or clean.
    */
  public boolean isPersisted() {
    // Added, deleted and failed documents count as not persisted.
    return (status == 805) || (status == 801);
  }

  /** markAdded
    * Mark this document as added.
    */
  public void markAdded () { status = 802; }

  /** isAdded
    * Return whether this document has been added.
    * @return boolean True if added, false otherwise.
    */
  public boolean isAdded () { return (status == 802); }

  /** markDeleted
    * Mark this document as deleted.
    */
  public void markDeleted () { status = 803; }

  /** markFailed
    * Mark this document as having failed, e.g. when it could not be read.
    */
  public void markFailed () { status = 804; }

  /** getDocType
    * Return the DocType for the DTD of this document.
    * @return String The document type.
    */
  protected abstract String getDocType ();

  /** getPublicId
    * Return the public ID for the DTD of this document.
    * @return String The public ID.
    */
  protected abstract String getPublicId ();

  public PersistentDocument load (InputStream in, NodeFilter filter)
    throws Exception {
     // Returns the document built by DocumentIO.read, which is a new instance from create, not
     // this one. Errors show in its status instead of being thrown.
     DocumentIO rw = new DocumentIO (filter);
     return rw.read (this, in);
  }

  /** save
    *  Serialize the Document as XML and write it to a stream provided.
    * @param  out The OutputStream to write the data into.
    * @exception  Exception  An exception is thrown if a severe error occurs.
    */
  public void save (OutputStream out)
    throws java.lang.Exception {
      // write also marks this document clean and closes out.
      DocumentIO rw = new DocumentIO (null);
      rw.write (this, out);
  }

  /** getRoot
    * Return the root node of this document.
    */
  public final XmlNode getRoot () { return root; }

  /** writeTo
    *  Serialize the Document and write it to the supplied PrintWriter.
    * @param  pw The PrintWriter to write the data into.
    */
  public final void writeTo (PrintWriter pw) {
    writeWithDeclaration (pw, true);
  }

  /** writeWithDeclaration
    *  Serialize the Document, optionally writing the declaration.
    * @param  pw The PrintWriter to write the data into.
    * @param  xml Whether to write the XML declaration and DOCTYPE.
    */
  public final void writeWithDeclaration (PrintWriter pw, boolean xml) {
    if (xml) {
      // Write XML declaration
      pw.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      // A null dtdUrl leaves the system identifier empty.
      pw.println ("<!DOCTYPE " +
                  getDocType() + " PUBLIC \"" +
                  getPublicId() +
                  "\" \"" +
                  ((dtdUrl == null) ? "" : dtdUrl) +
                  "\">");
    }
    // Indentation starts at level 0.
    root.writeTo (pw, 0);
  }

  /** toString
   * Overrides.
    * Return String representation of this node (and its children).
    * Useful for debugging.
    */
  public String toString () {
    String val = null;
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter (bo);
    // Includes the XML declaration and DOCTYPE.
    writeTo(pw);
    pw.flush();
    val = bo.toString();
    pw.close();
    return val;
  }

  private Date getValue (String name) {
    Date date;
    String value = null;
    if (root != null) value = root.getAttribute (name);
    // If AppUtil.cachedBytes accepts the value, the current time is used without parsing.
    if (AppUtil.isEmpty(value))
      date = new Date();
    else {
      // A parse failure falls back to the current time, so this never returns null.
      if (dateFormat == null) dateFormat = new SimpleDateFormat (dateFormatPattern);
      try { date = dateFormat.parse (value); }
      catch (ParseException pe) {
        date = new Date();
      }
    }
    return date;
  }

  public boolean isBefore (Date comparison) {
    // True when comparison is strictly earlier than the last modified date. Reads it through
    // getLastModifiedDate.
    return comparison.before (getLastModifiedDate ());
  }

  protected String stripExtension (String id) {
    String sid = id;
    if (id != null) {
      // Cuts at the first occurrence anywhere. With ".xml", "a.xml" gives "a" and "a.xml.bak" also
      // gives "a".
      int extpos = id.indexOf(extension);
      if (extpos != -1)
        sid = id.substring (0, extpos);
    }
    // A null id becomes "-1".
    if (sid == null) sid = "-1";
    return sid;
  }
}

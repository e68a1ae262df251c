/*
 * Builds a burnspec XML document from a serialized document, page or file references,
 * base64-encoded annotation bytes and request parameters, and hands it out as an in-memory stream.
 * openStream drives the work by calling appendResource, appendPages, appendAnnotations and
 * appendParameters in that order on one StringBuffer. It then gzips the UTF-8 bytes when the
 * compress-export setting for fileName is on. The compressed flag is set only inside gzip, so
 * isCompressed means something only after openStream has run. After release, openStream finds
 * neither pages nor a file reference and returns null.
 */
package app.annotate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import app.document.DocumentFlags;
import ji.parser.xml.tag.jiDocumentParameterNode;
import ji.res.ResourceUtil;
import app.util.AnswerMap;
import app.util.AppUtil;
import app.util.Base64Codec;
import app.util.DocumentSettings;

import valritor.logging.jiLogManager;

public class AnnotationXmlStream implements ExportSource {
  private String fileName;
  protected byte[] annotationData;
  private DocumentFlags document;
  private AnswerMap parameters;
  private boolean compressed = false;
  private Object fileRef;
  private Object[] pages;
  private String encoding;
  private String format;

  public AnnotationXmlStream(byte[] annotationData,
                             DocumentFlags document,
                             AnswerMap parameters,
                             String fileName,
                             Object fileRef,
                             Object[] pages,
                             String format,
                             String encoding)
  {
    this.fileName = fileName;
    this.annotationData = annotationData;
    this.document = document;
    this.parameters = parameters;
    this.fileRef = fileRef;
    this.pages = pages;
    this.encoding = encoding;
    this.format = format;
  }

  public InputStream openStream()
  {
    InputStream in = null;
    try
    {
      // Any exception from the steps below leaves in null, so callers get null rather than a
      // partial document; this includes the one appendPages throws when there are no pages and no
      // file.
      StringBuffer xml = new StringBuffer(1024);
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      xml.append("<burnspec version=\"1.2\">\n");

      int pageNo=0;

      appendResource(xml, ResourceUtil.read(fileName, AppUtil.isTrace()));
      appendPages(xml);
      appendAnnotations(xml);
      appendParameters(xml);

      xml.append("</burnspec>");

      if (shouldCompress())
      {
        in = gzip(xml);
      }
      else
      {
        in = new ByteArrayInputStream(xml.toString().getBytes("UTF-8"));
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return in;
  }

  protected InputStream gzip(StringBuffer xml ) throws IOException
  {
    // The flag is set before any bytes are written, so isCompressed reports true even if
    // compression then fails with an IOException.
    compressed = true;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    GZIPOutputStream out = new GZIPOutputStream(bytes);
    ByteArrayInputStream tin = new ByteArrayInputStream(xml.toString().getBytes("UTF-8"));
    byte[] buf = new byte[1024];
    for (int len; (len = tin.read(buf)) != -1;)
    {
      out.write(buf, 0, len);
    }
    // Closing the GZIP stream writes the trailer, so the bytes are complete only after this call.
    out.close();

    return new ByteArrayInputStream(bytes.toByteArray());
  }

  protected void appendResource(StringBuffer xml, String pushData) throws Exception, IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // With no document nothing is written, and an empty string is appended in place of the
    // resource section.
    if (document != null)
    {
      document.writeTo(bytes, "UTF8", pushData, fileName);

      // write out the document serialization
      bytes.flush();
    }

    xml.append(bytes.toString("UTF-8"));
    bytes.reset();
  }

  protected void appendPages(StringBuffer xml) throws Exception
  {
    if (hasPages(pages))
    {
      // count is the 1-based position in the array and also advances for null entries, so pages
      // {a, null, b} are numbered 1 and 3.
      int count=1;
      xml.append("\n<pages>\n");
      for (int page=0; page < pages.length; page++, count++)
      {
        Object pageRef = pages[page];
        if (pageRef != null) xml.append(new StringBuffer().append("<page number=\"").append(count).append("\" url=\"").append(AppUtil.escapeUrl(pageRef.toString())).append("\"/>\n").toString());
      }
      xml.append("</pages>\n");
    }
    else if (fileRef != null)
    {
      // This is reached only when the array holds no non-null entry; a single filename element
      // then stands in for the page list.
      xml.append(new StringBuffer().append("\n<filename url=\"").append(AppUtil.escapeUrl(fileRef.toString())).append("\"/>\n").toString());
    }
    else
    {
      // openStream catches this and returns null.
      throw new Exception("Unable to determine document pages");
    }
  }

  protected void appendAnnotations(StringBuffer xml) throws UnsupportedEncodingException
  {
    // The encoding and format attributes describe the annotation bytes, which go in below as
    // base64 text.
    xml.append(new StringBuffer().append("<annotations content-transfer-encoding=\"base64\" encoding=\"").append(encoding).append("\" format=\"").append(format).append("\">\n").toString());
    xml.append(Base64Codec.encode(annotationData));
    xml.append("</annotations>\n");
  }

  protected void appendParameters(StringBuffer xml)
  {
    if (this.parameters != null)
    {
      try
      {
        jiDocumentParameterNode pnode = new jiDocumentParameterNode();
        // A key may carry several answers, and each one becomes its own parameter under that key,
        // in the order getAnswers returns them.
        Iterator i = parameters.keySet().iterator();

        String key = null;
        Object value=null;
        while (i.hasNext())
        {
          key = (String) i.next();
          String[] values = parameters.getAnswers(key);
          for (int p = 0; p < values.length; p++)
          {
            pnode.addParameter(key, values[p]);
          }

        }
        // The XML is appended only after every parameter has been collected, so a failure part way
        // adds no partial block; the exception is logged under fileName and the stream is still
        // produced.
        xml.append(pnode.toXml());
      }
      catch(Exception e)
      {
        jiLogManager.handleException(fileName, e);
      }
    }
  }

  protected boolean shouldCompress()
  {
    return DocumentSettings.getBooleanSetting(DocumentFlags.COMPRESS_EXPORT, fileName);
  }

  /**
   * Returns true only when the array has at least one non-null entry; an array of nulls makes
   * appendPages fall back to the file reference.
   */
  private boolean hasPages(Object[] pages)
  {
    if (pages == null)
    {
      return false;
    }
    else if (pages.length == 0)
    {
      return false;
    }
    else
    {
      for (int i = 0; i < pages.length; i++)
      {
        if (pages[i] != null) return true;
      }
    }
    return false;
  }

  public boolean isValid() {return true;}

  public boolean isCompressed() {return compressed;}

  /**
   * Nulls the document, file and page references; annotationData and parameters are kept.
   */
  public void release() {document = null; fileRef = null; pages = null;}

  public boolean isFlattened() {return false;}
}

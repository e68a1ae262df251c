package app.util;

import app.io.DataSource;
import ji.net.multipart.EditContext;
import java.util.Hashtable;

public class MimeUtil extends EditContext {
   public static final String resolveFileName(String rootDir, String type, int countInFiles) {
      // A count of exactly 1 appends "s.v1", and any other count appends ".v1". For example, a
      // lookup of "binary" ends in "binarys.v1" or "binary.v1".
      String filename = DataSource.getTempDirectory() + lookupMimeType(EditContext.fileExtensions, rootDir, type);
      return countInFiles == 1 ? filename + "s.v1" : filename + "." + "v1";
   }

   /**
    * Tries rootDir+type first, then type alone, both lower-cased. Falls back to "binary" when
    * nothing matches.
    */
   private static final String lookupMimeType(Hashtable mimeTypes, String rootDir, String type) {
      Object mimeType = (String)mimeTypes.get((rootDir + type).toLowerCase());
      if (mimeType == null && type != null) {
         mimeType = (String)mimeTypes.get(type.toLowerCase());
      }

      // generic binary content may also be looked up by the type itself
      if ("application/octet-stream".equals(rootDir)) {
         if (mimeType == null && type != null) {
            mimeType = (String)mimeTypes.get(type.toLowerCase());
         }

         if (mimeType == null && rootDir != null) {
            mimeType = (String)mimeTypes.get(rootDir.toLowerCase());
         }
      }

      if (mimeType == null) {
         mimeType = "binary";
      }

      return (String)mimeType;
   }

   /** The content type of a file name, from its extension; null when it is not known. */
   public static final String typeForFileName(String fileName) {
      if (fileName == null) return null;
      String ext = extensionOf(fileName);
      for (java.util.Enumeration e = EditContext.fileExtensions.keys(); e.hasMoreElements();) {
         String type = (String) e.nextElement();
         if (ext.equalsIgnoreCase((String) EditContext.fileExtensions.get(type))) return type;
      }
      return null;
   }

   /** The file name of a path or URL, without its folders, query and fragment. */
   public static final String getFileName(String path) {
      int end = path.length();
      if (path.indexOf('#') >= 0) end = path.indexOf('#');
      if (path.indexOf('?') >= 0 && path.indexOf('?') < end) end = path.indexOf('?');
      String p = path.substring(0, end);
      return p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\')) + 1);
   }

   /** The extension files of a content type are stored under, or null. */
   public static final String extensionFor(String mimeType) {
      return mimeType == null ? null : (String) EditContext.fileExtensions.get(mimeType.toLowerCase());
   }

   /** The extension of a file name, without its dot; "" when it has none. */
   public static final String extensionOf(String fileName) {
      int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
      int dot = fileName.lastIndexOf('.');
      return (dot > slash) ? fileName.substring(dot + 1) : "";
   }
}

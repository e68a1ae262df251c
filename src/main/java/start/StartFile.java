/*
 * Wraps a java.io.File path and keeps a static list of protected paths that deleteIfUnprotected
 * will not delete. Both stored and checked paths go through collapseParent and are compared
 * ignoring case; the other members delegate to File or catch exceptions and return a fallback
 * value.
 */
package start;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.Vector;

public class StartFile
{
  private File file = null;
  private String path = null;
  private String normalizedPath = null;
  /**
   * Static and shared by every instance; it holds paths already passed through cleanPath.
   */
  private static Vector protectedPaths = new Vector();

  public StartFile(String path) throws Exception
  {
    try
    {
      this.path = path;
      if(path != null)
      {
        file = new File(path);
        // Normalized once here, so the protection check compares against this stored form.
        normalizedPath = cleanPath(path);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new FileNotFoundException(path);
    }
  }

  public final boolean exists()
  {
    return file.exists();
  }

  public final long length()
  {
    return file.length();
  }

  public final boolean renameTo(File newFile)
  {
    return file.renameTo(newFile);
  }

  public final boolean mkdirs()
  {
    return file.mkdirs();
  }

  public final String[] listEntries()
  {
    return file.list();
  }

  public final String[] listAll()
  {
    // Same result as listEntries; File.list gives null when the path is not a directory.
    return listEntries();
  }

  public final String[] listFiltered(FilenameFilter filter)
  {
    return file.list(filter);
  }

  public static final void addProtected(String path)
  {
    path = cleanPath(path);
    protectedPaths.addElement(path);
  }

  public static final void clearProtected()
  {
    // Removes from the front until the list is empty.
    while(protectedPaths.size() > 0)
      protectedPaths.removeElementAt(0);
  }

  public static boolean deleteFile(String path)
  {
    File file = new File(path);
    return file.delete();
  }

  /**
   * When the path matches a protected entry it is not deleted, yet true is still returned, so
   * callers see the same result as a successful delete.
   */
  public final boolean deleteIfUnprotected()
  {
    boolean isDeletable = true;


    if(protectedPaths.size() > 0 && normalizedPath != null)
    {
      for(int i = 0; i < protectedPaths.size(); i++)
      {
        String protectedPath = (String) protectedPaths.elementAt(i);
        // The match is exact apart from letter case, so "C:/Data/x" matches a protected
        // "c:/data/X".
        if(protectedPath != null && normalizedPath.toLowerCase().equals(protectedPath.toLowerCase()))
        {
          isDeletable = false;
          break;
        }
      }
    }
    if(isDeletable)
    {
      return file.delete();
    }
    else
    {
      return true;
    }
  }

  public final boolean equals(Object o)
  {
    // A StartFile argument is compared by its wrapped File; other arguments go to File.equals.
    return (o instanceof StartFile) ? file.equals(((StartFile) o).file) : file.equals(o);
  }

  public final String toString()
  {
    if(path != null)
      return "jiStartFile(\"" + path + "\")";
    else
      return "jiStartFile(No file)";
  }

  /**
   * Reports the charset that InputStreamReader chooses when none is given, that is the platform
   * default, or "Unknown" if this throws.
   */
  public final String getDefaultEncoding()
  {
    String encoding = "Unknown";
    String TEST_STRING = "Test String";
    try
    {
      byte[] byteArray = TEST_STRING.getBytes();
      ByteArrayInputStream bin = new ByteArrayInputStream(byteArray);
      InputStreamReader in = new InputStreamReader(bin);
      encoding = in.getEncoding();
      in.close();
      bin.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return encoding;
  }

  public static final boolean isDirectorySafe(String path)
  {
    try
    {
      return new File(path).isDirectory();
    }
    catch(Exception e)
    {
      return false;
    }
  }

  public static final String canonicalPath(String path)
  {
    try
    {
      return new File(path).getCanonicalPath();
    }
    catch(Exception e)
    {
      // On failure, for example an IOException from canonicalization, the input path is returned
      // unchanged.
      return path;
    }
  }

  public final boolean isDirectory()
  {
    return file.isDirectory();
  }

  public static final boolean isDirectoryPath(String path) throws Exception
  {
    File file2 = new File(path);
    return file2.isDirectory();
  }

  public static final long fileLength(String path) throws Exception
  {
    File file2 = new File(path);
    return file2.length();
  }

  // Removes the first "/.." together with the path segment before it.
  private static final String collapseParent(String path)
  {
    int slash = 0;
    if(path != null)
    {
      // Backslashes are turned into "/" first, so Windows-style paths collapse the same way.
      path = ViewerRuntime.replaceText(path, "\\" , "/");
      slash = path.indexOf("/..");
      if(slash >= 0)
      {
        // Example: in "a/b/../c", "/.." is found at index 3 and the previous "/" at index 1,
        // giving "a" + "/c" = "a/c"; only the first occurrence is handled, and a path with no
        // earlier "/" is left unchanged.
        int parentSlash = path.substring(0, slash).lastIndexOf("/");
        if(parentSlash >= 0)
          path = path.substring(0, parentSlash) + path.substring(slash + 3);
      }
    }
    return path;
  }

  private static final String cleanPath(String path)
  {
    // Only parent-segment collapsing is applied; letter case is left as is and handled at
    // comparison time.
    path = collapseParent(path);
    return path;
  }
}

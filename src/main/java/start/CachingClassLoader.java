/*
 * Loads classes through two caches: static tables of already defined Class objects, keyed by a
 * prefix made from the class-path URLs, and a directory of .class files on disk. A class not yet
 * cached is read from that directory, or else found on the class-path URLs, defined, and its bytes
 * written into the directory so later lookups read it locally. Resources follow the same
 * copy-into-directory route. When file access raises AccessControlException, reads and writes are
 * handed to an optional daemon thread through a single-slot request handshake, and fallbacks or
 * failed saves set a flag that hadFailure reports.
 */
package start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLClassLoader;
import java.security.AccessControlException;
import java.security.ProtectionDomain;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import valritor.io.DirectoryUtils;
import valritor.io.LoaderLogger;
import valritor.logging.jiLogManager;


public class CachingClassLoader extends URLClassLoader implements LoaderLogger
{

  /**
   * After construction this always ends in "/" or "\", so class and resource names can be appended
   * directly.
   */
  String classDir = null;
  ProtectionDomain protectionDomain = null;
  ClassLoader parentLoader = null;
  /**
   * Static, so it is shared by every instance; keys are cacheKeyPrefix plus the class name, so
   * loaders built with the same URL set share entries while other URL sets do not collide.
   */
  static Hashtable loadedClasses = new Hashtable(1000);
  static Hashtable foundClasses = new Hashtable(1000);
  URL resourceUrl = null;
  /**
   * Gates the caching branch of loadClass; it starts false here and is cleared again after the
   * first qualifying call.
   */
  boolean firstLoad = false;
  /**
   * Stays null when no URLs are given; findClass and findResource then use only classDir.
   */
  private URLClassPath classPath = null;
  private boolean failureFlag = false;
  /**
   * Stays empty when classPath is null, so such loaders all share one key space in the static
   * tables.
   */
  private String cacheKeyPrefix = "";
  static boolean debug = false;
  
  String logName = null;

  /**
   * Stops the helper thread; the static tables are not cleared here, and their sizes are only
   * logged in debug mode.
   */
  public void releaseResources()
  {
    stopLoaderThread();
    if(debug)
      logMessage(this + ": releaseResources");
    if(debug)
    {
      if(loadedClasses != null)
        logMessage(this + ": releaseResources class buffer1: " + loadedClasses.size());
      if(foundClasses != null)
        logMessage(this + ": releaseResources class buffer2: " + foundClasses.size());
    }
  }

  /**
   * The thread is a daemon, so it does not keep the JVM running; any error is printed and
   * swallowed, so construction continues.
   */
  private synchronized void startLoaderThread() {
    try {
      loader = new ClassLoadThread();
      loaderThread = new Thread(loader, "SecCLoad");
      loaderThread.setDaemon(true);
      loaderThread.start();
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * finish() wakes the worker so that it fails any pending request. Clearing loader makes later
   * access denials fall back to printing the exception instead of delegating.
   */
  private synchronized void stopLoaderThread() {
    try {
      if(loader != null)
        loader.finish();
    } catch(Throwable e) {
      e.printStackTrace();
    }
    loader = null;
    loaderThread = null;
  }

  public CachingClassLoader(String logName, Class parentClass, URL[] classPath, String classDir, boolean createSecurityLoader)
  {
    // URLClassLoader(URL[]) uses the default parent loader, so super.loadClass delegates to the
    // parent first and then searches these URLs.
    super(classPath);

    if(createSecurityLoader)
      startLoaderThread();

    this.logName = logName;
    if(debug)
      logMessage(this + ": Init1 " + classDir);

    // Captures the context class loader of the constructing thread.
    parentLoader = Thread.currentThread().getContextClassLoader();

    if(classPath != null)
    {
      if(debug && classPath != null)
      {
        for(int i = 0; i < classPath.length; i++)
          logMessage(this + ": ClassLoader URL[" + i + "] = " + classPath[i]);
      }
      
      // A separate finder over the same URLs, used by findClass and findResource to locate class
      // files without parent delegation.
      this.classPath = new URLClassPath(classPath);
      int hashCode = 0;

      try
      {
        // The sum wraps on int overflow and ignores URL order; for example, hash codes 10 and 32
        // give prefix "42", so class a.B is keyed "42a.B".
        for(int i = 0; i < classPath.length; i++)
          hashCode += classPath[i].hashCode();
        cacheKeyPrefix = "" + hashCode;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    if(debug)
      logMessage(this + ": Init3 " + this.classPath);
    
    // Every class this loader defines gets parentClass's protection domain, so parentClass must be
    // non-null.
    protectionDomain = parentClass.getProtectionDomain();
    if(debug)
      logMessage(this + ": Init protectionDomain " + protectionDomain);

    // classDir must be non-null; "cache" becomes "cache/", while "cache/" is kept as is.
    if(classDir.endsWith("/") || classDir.endsWith("\\"))
      this.classDir = classDir;
    else
      this.classDir = classDir + "/";
  }

  /**
   * Synchronized on the loader, so each instance's check-then-put on the shared tables runs for
   * only one thread at a time.
   */
  public synchronized Class loadClass(String className)
      throws ClassNotFoundException
  {
    if(debug)
      logMessage(this + ": LoadClass1 " + className);
    Class returnClass = null;
    // The check is case-insensitive: "java.lang.String" and "JAVAX.x" both start with "ja" and go
    // straight to super.loadClass.
    if(firstLoad && !className.toLowerCase().startsWith("ja"))
    {
      // Any name containing this text bypasses the cache, even while firstLoad is set.
      if(className.toLowerCase().indexOf("jijvminstance") > -1)
      {
        if(debug)
          logMessage(this + ": LoadClass2a " + className);
        returnClass = super.loadClass(className);
      }
      else
      {
        // Only this call takes the caching path. Later calls go through super.loadClass, which
        // still reaches the overridden findClass for names the parent cannot resolve.
        firstLoad = false;
        if(debug)
          logMessage(this + ": LoadClass3 " + cacheKeyPrefix + ":" + className);
        returnClass = (Class) loadedClasses.get(cacheKeyPrefix + className);
        if(debug)
          logMessage(this + ": LoadClass4 " + returnClass);
        if(returnClass == null)
        {
          if(returnClass == null)
            returnClass = findClass(className);
          if(returnClass == null)
          {
            // findClass gave null, for example because defineClass hit a sealing or IO error, so
            // the standard lookup is tried and the fallback is recorded.
            returnClass = super.loadClass(className);
            failureFlag = true;
          }
          if(returnClass != null)
            loadedClasses.put(cacheKeyPrefix + className, returnClass);
        }
      }
    }
    else
    {
      if(debug)
        logMessage(this + ": LoadClass2 " + className);
      returnClass = super.loadClass(className);
    }

    if(returnClass == null)
      throw new ClassNotFoundException(className);
    
    return returnClass;
  }

  /**
   * Returns null rather than throwing when nothing is found: it checks the foundClasses table,
   * then the disk directory, then the class-path URLs.
   */
  public Class findClass(String className) throws ClassNotFoundException
  {
    Class returnClass = null;
    byte[] classBytes = null;

    if(debug)
      logMessage(this + ": findClass1 " + cacheKeyPrefix + ":" + className);

    returnClass = (Class) foundClasses.get(cacheKeyPrefix + className);
    if(debug)
      logMessage(this + ": findClass1a " + returnClass);
    if(returnClass != null)
      return returnClass;

    // The disk copy in classDir takes priority over the URLs. It is defined directly with the
    // shared protection domain, without the package or sealing checks.
    classBytes = readClassBytes(className);

    if(classBytes != null)
    {
      if(debug)
        logMessage(this + ": findClass2 " + className);
      returnClass = defineClass(className, classBytes, 0, classBytes.length, protectionDomain);
    }
    else
    {
      if(debug)
        logMessage(this + ": findClass3 " + classPath);
      if(classPath != null)
      {
        // For example, "a.b.C" becomes "a/b/C.class", the form expected by the URL finder.
        String name = className.replace('.', '/').concat(".class");
        if(debug)
          logMessage(this + ": findClass3a " + name);
        Resource resource = classPath.getResource(name, false);
        if(debug)
          logMessage(this + ": findClass4 " + resource);
        if(resource != null)
          returnClass = defineClass(className, resource);
      }
    }
    if(returnClass != null)
      foundClasses.put(cacheKeyPrefix + className, returnClass);

    return returnClass;
  }
  
  /**
   * Defines packages and checks sealing before defining the class, then writes the bytes to
   * classDir. SecurityException, IllegalArgumentException or IOException makes it return null
   * instead.
   */
  private Class defineClass(String name, Resource res) throws ClassNotFoundException {
    try {
      Class cl;
      // A name without a dot is in the default package, so package handling is skipped.
      int i = name.lastIndexOf('.');
      URL url = res.getCodeSourceURL();
      if (i != -1) {
    String pkgname = name.substring(0, i);
    // Check if package already loaded.
    Package pkg = getPackage(pkgname);
    Manifest man = res.getManifest();
    // An existing sealed package accepts only classes from its sealing URL. An existing unsealed
    // package may not become sealed through a later manifest.
    if (pkg != null) {
        // Package found, so check package sealing.
        if (pkg.isSealed()) {
      // Verify that code source URL is the same.
      if (!pkg.isSealed(url)) {
          throw new SecurityException(
        "sealing violation: package " + pkgname + " is sealed");
      }
        } else {
      // Make sure we are not attempting to seal the package
      // at this code source URL.
      if ((man != null) && isSealed(pkgname, man)) {
          throw new SecurityException(
        "sealing violation: can't seal package " + pkgname +
        ": already loaded");
      }
        }
    } else {
        // A manifest supplies the package's version and sealing attributes; without one, every
        // attribute is null.
        if (man != null) {
      definePackage(pkgname, man, url);
        } else {
      definePackage(pkgname, null, null, null, null, null, null, null);
        }
    }
      }
      // Now read the class bytes and define the class
      byte[] b = res.getBytes();
      cl = defineClass(name, b, 0, b.length, protectionDomain);
      
      // A failed save does not stop the method: the class is still returned, and only failureFlag
      // records the problem.
      try {
        saveClass(name, b);
      }
      catch(AccessControlException ac) {
        if(loader != null) {
          try {
            // The worker thread retries the write that this thread was refused; failureFlag is set
            // only if that also fails.
            loader.requestSave(name, b);
          } catch(Throwable thrown) {
            logMessage("SaveClass: failure (even tried secure)");
            failureFlag = true;
            thrown.printStackTrace();
          }
        }
        else {
          failureFlag = true;
          ac.printStackTrace();
        }
      } catch (Throwable thrown) {
        failureFlag = true;
        thrown.printStackTrace();
      }
      
      return cl;
    } catch (java.lang.SecurityException se) {
      return null;
    } catch (java.lang.IllegalArgumentException ia) {
      return null;
    } catch (IOException ie) {
      return null;
    }
  }
  
  /**
   * Example: classDir "/cache/" and class "a.b.C" give "/cache/a/b/C.class"; parent directories
   * are created first, and the stream is closed even when the write throws.
   */
  private void saveClass(String className, byte[] classBytes) throws Exception {
    FileOutputStream fOut = null;
    
    try {
      String fileName = classDir + className.replace('.', '/').concat(".class");
      String parentPath = ViewerRuntime.getParentPath(fileName);
      
      DirectoryUtils.createDirectories(parentPath, logName);
      
      fOut = new FileOutputStream(fileName);
      fOut.write(classBytes);
      
    } finally {
      
      if(fOut != null)
        fOut.close();
    }
    
  }
  
  /**
   * Static entry point through which the worker thread runs saveClass on behalf of its owning
   * loader.
   */
  static void saveClassFor(CachingClassLoader loader, String className, byte[] classBytes) throws Exception {
    loader.saveClass(className, classBytes);
  }

  private boolean isSealed(String name, Manifest man) {
    String spec;
    // Per-package attributes are looked up under the path form, for example "a/b/" for package
    // a.b, before the manifest's main attributes are tried.
    Attributes attr = man.getAttributes(name.replace('.', '/').concat("/"));
    if (attr != null) {
      spec = attr.getValue(Attributes.Name.SEALED);
    } else {
      spec = null;
    }
    if (spec == null) {
      attr = man.getMainAttributes();
      if (attr != null) {
      spec = attr.getValue(Attributes.Name.SEALED);
      }
    }
    // Only "true", in any letter case, counts as sealed; a missing attribute yields false.
    return "true".equalsIgnoreCase(spec);
  }

  /**
   * Returns null when the file is absent or reading fails. An AccessControlException is retried
   * through the worker thread when one exists.
   */
  byte[] readClassBytes(String className)
  {
    byte[] classBytes = null;
    try
    {
      classBytes = readClassFile(className);
    }
    catch(AccessControlException e)
    {
      if(loader != null)
      {
        try
        {
          classBytes = loader.requestBytes(className);
        }
        catch(Throwable e0)
        {
          logMessage("LoadClass: failure (even tried secure)");
          // The original AccessControlException is rethrown (it is unchecked), so the caller sees
          // the denial rather than the worker's error.
          throw e;
        }
      }
      else
        e.printStackTrace();
    }
    catch(Exception e1)
    {
      e1.printStackTrace();
    }

    return classBytes;
  }

  /**
   * Returns null when the file does not exist; the buffer is sized from the file length cast to
   * int.
   */
  byte[] readClassFile(String className) throws IOException
  {
    byte[] classBytes = null;
    String classFileName = classDir + ViewerRuntime.replaceText(className, ".", "/") + ".class";
    if(new File(classFileName).exists())
    {
      if(debug)
        logMessage(this + ": Reading " + classFileName);
      RandomAccessFile classFile = new RandomAccessFile(classFileName, "r");

      try
      {
        classBytes = new byte[(int)classFile.length()];
        classFile.read(classBytes);
      }
      finally
      {
        classFile.close();
      }
    }

    return classBytes;
  }

  public final boolean hadFailure()
  {
    // True after a caching-branch fallback to super.loadClass or a failed save.
    return failureFlag;
  }
  
  /**
   * Serves a non-empty copy from classDir if present; otherwise it copies the resource from the
   * class-path URLs into classDir and returns the local copy's URL. Any exception yields null.
   */
  public URL findResource(String name)
  {
    try
    {
      String fileName = classDir + name;
      File file = new File(fileName);
      // Zero-length local files are treated as absent, so they are fetched again from the URLs.
      if(file.exists() && file.length() > 0)
      {
        try
        {
          return file.toURL();
        }
        catch(MalformedURLException sex)
        {
          return null;
        }
      }
      if(debug)
        logMessage(this + ": findResource3 " + classPath);
      if(classPath == null)
        return null;
      
      String searchName = name;
      if(debug)
        logMessage(this + ": findResource3a " + searchName);
      
      Resource resource = classPath.getResource(searchName, false);
      if(debug)
        logMessage(this + ": findResource4 " + resource);
      if(resource != null)
      {
        try
        {
          byte[] resourceBytes = resource.getBytes();
          if(resourceBytes != null && resourceBytes.length > 0)
          {
            // This is the same path as file, so the check below sees the newly written copy.
            String classFileName = classDir + name;
            DirectoryUtils.createDirectories(ViewerRuntime.getParentPath(classFileName), logName);
            FileOutputStream fOut = new FileOutputStream(classFileName);
            try
            {
              fOut.write(resourceBytes);
            }
            finally
            {
              fOut.close();
            }
          }
          // A resource with no bytes writes nothing, so this check fails and null is returned.
          if(file.exists() && file.length() > 0)
          {
            try
            {
              return file.toURL();
            }
            catch(MalformedURLException sex)
            {
            }
          }
        }
        catch(Exception ex)
        {
        }
      }
      return null;
    }
    catch(Exception e)
    {
      return null;
    }
  }

  public boolean isReloadable()
  {
    return false;
  }

  /**
   * Routes text to jiLogManager under this loader's logName.
   */
  private final void logMessage(String message)
  {
    jiLogManager.logText(logName, message);
  }
  
  // Background thread that performs class file reads and writes when the
  // calling thread is denied file access.
  private class ClassLoadThread implements Runnable {
    
    /**
     * One handshake between a requester and the worker: done is set, and notify called, under the
     * request's own monitor.
     */
    private class LoadRequest {
      private int type;
      private String className;
      private byte[] classBytes;
      private Throwable error;
      private boolean done;
    }
    
    private boolean finished;
    /**
     * Single slot: the worker handles at most one request per wake-up.
     */
    private LoadRequest request;
    
    /**
     * Synchronized on the thread object, so it can only run while run() is inside wait(); notify
     * then wakes the worker.
     */
    private synchronized void setRequest(LoadRequest request) {
      this.request = request;
      notify();
    }
      
    public void run() {
      
      // The worker holds this monitor for its whole life, giving it up only inside wait().
      synchronized(this) {
        
      while(!isFinished()) {
        if(request != null) {
          synchronized(request) {
            switch(request.type) {
            case LOAD_BYTES:
              if(request.className != null) {
                try {
                  request.classBytes = readClassFile(request.className);
                }
                catch(Throwable ex) {
                  request.error = ex;
                } finally {
                  request.done = true;
                  request.notify();
                  // Clearing the slot inside finally lets the next setRequest start, whatever the
                  // outcome.
                  request = null;
                }
              }
              
              break;
            case SAVE_CLASS:
              if(request.className != null) {
                try {
                  saveClassFor(CachingClassLoader.this, request.className, request.classBytes);
                } catch(Exception ex) {
                  request.error = ex;
                } finally {
                  request.done = true;
                  request.notify();
                  request = null;
                }
              }
              break;
            }
          }
        }
        try {
          // The two-second timeout makes the loop recheck finished even without a notify.
          wait(2000);
        } catch(InterruptedException iex) {
        }
      }
        
        // A request still waiting after finish() gets an error so its requester stops waiting.
        if(request != null) {
          synchronized(request) {
            request.error = new Exception("Class loader thread finished");
            request.done = true;
            request.notify();
          }
          request = null;
        }
        
        finished = true;
      }
    }
    
    /**
     * Locks req, then this inside setRequest, then waits on req; the worker can only take req's
     * monitor once req.wait releases it.
     */
    public byte[] requestBytes(String className) throws Throwable {
      if(isFinished())
        throw new Exception("Class loader thread finished");
      
      LoadRequest req = new LoadRequest();
      req.type = LOAD_BYTES;
      req.className = className;
      synchronized(req) {
        setRequest(req);
        // Looping on done with a timeout guards against spurious wake-ups and missed notifies.
        while(!req.done)
          req.wait(2000);
      }
      
      // A worker error, including IOException from the read, is rethrown to the caller; a missing
      // file returns null.
      if(req.error != null)
        throw req.error;
      else
        return req.classBytes;
    }
    
    public void requestSave(String className, byte[] classBytes) throws Throwable {
      if(isFinished())
        throw new Exception("Class loader thread finished");
      
      LoadRequest req = new LoadRequest();
      req.type = SAVE_CLASS;
      req.className = className;
      req.classBytes = classBytes;
      synchronized(req) {
        setRequest(req);
        while(!req.done)
          req.wait(2000);
      }
      
      if(req.error != null)
        throw req.error;
    }
    
    /**
     * notifyAll wakes a waiting run() so it can leave its loop.
     */
    public synchronized void finish() {
      finished = true;
      notifyAll();
    }
    
    private synchronized boolean isFinished() {
      return finished;
    }
    
  }
  
  /**
   * Non-null only while a helper thread was started and not yet stopped; the read and save
   * fallbacks test this.
   */
  private ClassLoadThread loader = null;
  private Thread loaderThread = null;
  
  
  
  private final static int LOAD_BYTES = 0;
  private final static int SAVE_CLASS = 1;
  


  /**
   * Finds resources on the class path URLs (folders and jars) without delegating to a parent.
   */
  static class URLClassPath
  {
    /**
     * Built with a null parent, so findResource searches only the given URLs.
     */
    private URLClassLoader finder;

    URLClassPath(URL[] urls)
    {
      finder = new URLClassLoader(urls, null);
    }

    /**
     * The check argument is ignored.
     */
    Resource getResource(String name, boolean check)
    {
      URL url = finder.findResource(name);
      return (url == null) ? null : new Resource(url, name);
    }

    public String toString()
    {
      return "URLClassPath" + java.util.Arrays.asList(finder.getURLs());
    }
  }

  /**
   * A class or resource found on the class path, with the jar or folder URL it came from.
   */
  static class Resource
  {
    private URL url;
    private String name;

    Resource(URL url, String name)
    {
      this.url = url;
      this.name = name;
    }

    /**
     * For a jar entry this is the jar file's URL; otherwise the name is cut off the end, so
     * "file:/app/classes/a/B.class" with name "a/B.class" gives "file:/app/classes/".
     */
    URL getCodeSourceURL() throws IOException
    {
      URLConnection c = url.openConnection();
      if (c instanceof JarURLConnection)
        return ((JarURLConnection) c).getJarFileURL();
      String s = url.toExternalForm();
      return new URL(s.substring(0, s.length() - name.length()));
    }

    Manifest getManifest() throws IOException
    {
      URLConnection c = url.openConnection();
      // Only jar entries have a manifest; folder resources give null.
      return (c instanceof JarURLConnection) ? ((JarURLConnection) c).getManifest() : null;
    }

    /**
     * Reads the stream in 8 KB chunks until read returns zero or less, and closes it even on
     * failure.
     */
    byte[] getBytes() throws IOException
    {
      InputStream in = url.openStream();
      try
      {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
          out.write(buffer, 0, n);
        return out.toByteArray();
      }
      finally
      {
        in.close();
      }
    }

    public String toString()
    {
      return url.toExternalForm();
    }
  }
}

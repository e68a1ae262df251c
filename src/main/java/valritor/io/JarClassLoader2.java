/*
 * A jar-backed classloader that decides, for each resource, whether to search its own jars or
 * leave the name to the parent classloader. It makes that choice from jar descriptors held in the
 * shared StandardRegistry. The constructor registers the URLs, makes sure the descriptors exist,
 * and turns each descriptor's archive prefixes into custom-only package prefixes. searchJars looks
 * up the descriptor for a name and may mark it with usage 3, so that later lookups in that jar go
 * straight to the parent; otherwise it opens each descriptor path relative to aUrl.
 * findParentClass adds diagnostic traces when a class from a jar already routed to the parent
 * cannot be found there.
 */
package valritor.io;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import valritor.util.StartupUtil;

public class JarClassLoader2
    extends JarClassLoader
{
    /**<br/>Jars whose resources go to the parent classloader when their descriptor prefers the parent<br/>*/
    private String[] preferParentJars = null;
    /**<br/>Jars that are not forced to the parent classloader when their descriptor is parent provided<br/>*/
    private String[] parentJars = null;

    /**
     * Used only to forward to StandardRegistry.registerAll. Trace output elsewhere in this class
     * is gated by isTraceEnabled instead.
     */
    private boolean tracing;

    /**
     * The base URL against which searchJars resolves every descriptor path.
     */
    private URL aUrl;
    
    /**
    * <p>Constructor.</p>
    *
    */
    protected JarClassLoader2(Class parentClass, URL[] urls, 
        ClassLoader parent, URL aUrl, boolean memoryReleaseEnabled, JarFetcher jarFetcher,
        String reason, boolean tracing)
    { 
        super(parentClass, urls, parent, memoryReleaseEnabled, jarFetcher, reason);

        // Registers "valritor." as a parent-first prefix, so the framework's own packages are
        // asked of the parent before the jars.
        addParentFirstPrefix("valritor.");

        this.tracing = tracing;

        // The URLs go into the shared StandardRegistry descriptor, not into a per-loader list, so
        // every loader built by the pool adds the same URLs to the same place.
        addUrls(urls);
        
        ensureDescriptors();

        //  Register the package prefixes of every descriptor as custom only
        Collection descriptors = descriptorRegistry.values();

        Iterator iter = descriptors.iterator();
        JarInfo si;
        String[] pfxs;
        String pfx;
        while (iter.hasNext())
        {   si = (JarInfo) iter.next();

            pfxs = si.getArchivePrefixes();

            if (pfxs!=null && (pfxs.length>0))
            {   for (int i = 0; i < pfxs.length; i++)
                {   pfx = pfxs[i];
                    pfx = StartupUtil.replaceAll(pfx, "/", ".");

                    if (pfx.endsWith("*"))
                        pfx = pfx.substring(0, pfx.length()-1);
                    addCustomOnlyPrefix(pfx);
                }
            }
        }
        this.aUrl = aUrl;
    }

    /**<p>Adds the passed set of jars.</p>*/
    private void addUrls(URL[] urls)
    {	StandardRegistry.jiDescriptor.addUrls(urls);
    }

    /**
     * Names are compared by exact string equality with descriptor names in searchJars. Null
     * disables the prefer-parent match entirely.
     */
    public final void setPreferParentJars(String[] value)
    {   preferParentJars = value;
    }
    /**
     * A parent-provided jar named here is searched locally instead of being sent to the parent.
     * With null, every parent-provided jar goes to the parent.
     */
    public final void setParentJars(String[] value)
    {   this.parentJars = value;
    }

    /**
    * <p>Finds the specified class through the parent lookup and traces possible reasons on failure.</p>
    *
    * @exception ClassNotFoundException
    *          If the class could not be found
    */
    protected Class findParentClass(String name)
        throws ClassNotFoundException
    {
        Class cls;
        try
        {
            cls = super.findParentClass(name);
        }
        catch (Exception e)
        {
            // Maps the class name to its resource path so the descriptor lookup uses the same keys
            // as searchJars. For example, "a.b.C" becomes "a/b/C.class".
            String patname = StartupUtil.replaceAll(name,".","/") + ".class";
            JarInfo si = findDescriptor(patname);
            if (si!=null)
            {
                int used = si.getUsage();
                // Hints are traced only for jars that searchJars has already routed to the parent
                // (usage 3), because those jars are not searched locally any more.
                if (used == 3) {
                    
                    trace("*** Cannot find class " + patname + " - "+e.toString());
                    trace("    Possible reasons: ");
                    trace("    1) The jar that overrides " +  si.getName() + " must be added to the 'archive' tag");
                    trace("    2) Security; One of the following must be true:");
                    trace("       a) The overriding jar must be signed AND the jar manifest file must contain the line 'Trusted-Library: true'");
                    trace("       b) Mixed code security verification must be disabled in the Java Plugin - WARNING: THIS COULD BE A SECURITY HOLE.");
                }
            }
            
            // The original exception is kept when it is a ClassNotFoundException or unchecked. Any
            // other exception is replaced by a ClassNotFoundException carrying only the class
            // name.
            if (e instanceof ClassNotFoundException)
                throw (ClassNotFoundException) e;
            else if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            else
                throw new ClassNotFoundException(name);
        }
        return cls;
    }

    /**
    * <p>Searches the jars for the specified resource.</p><br>
    * <p>If the resource is found its URL is returned, otherwise null is returned.</p>
    *
    * @param name the resource name
    */
    protected URL searchJars(String name, boolean parentOnly)
        throws IOException
    {		URL url = null;
		JarInfo f = null;

    	// With no descriptor the name belongs to no known jar, so the method skips straight to the
    	// miss trace and returns null.
    	f = findDescriptor(name);

		if (f != null)
		{
            //  Resources/Classes which are loaded by the parent ClassLoader

            if (f.getUsage() == 3)
            {
                if (isTraceEnabled())
                {
                    trace(name+"is part of " + f.getName() + " and so is being loaded from parent classloader");
                }
                // Usage 3 is a sticky mark on the shared descriptor. Once one resource of a jar
                // has been routed to the parent, every later name in that jar returns null here at
                // once.
                return null;
            }
            
            String testJar = f.getName();

            // Only descriptors still at usage 0 are classified. A parent-provided jar is marked 3
            // and sent to the parent unless its name is in parentJars; in that case it falls
            // through to the prefer-parent check and then the local search.
            if (f.isParentProvided() && f.getUsage()==0)
            {   boolean use = true;
            
                if (parentJars!=null)
                {   for (int i = 0; i < parentJars.length; i++)
                    {   if (testJar.equals(parentJars[i]))
                        {   if (isTraceEnabled())
                            {
                                trace(name+" is located in the "+parentJars[i]+" so using parent classloader");
                            }
                            use = false;
                        }
                    }
                }
                if (use)
                {   if (isTraceEnabled())
                    {
                        trace(name+" is loaded from the parent classloader and is located in " + f.getName());
                    }
                    f.setUsage(3);
                    return null;
                }
            }

            // A parent-preferred jar goes to the parent only when it is listed in
            // preferParentJars. With a null list or no match it is searched locally, and its usage
            // stays 0.
            if (f.isParentPreferred() && f.getUsage()==0)
            {   if (preferParentJars!=null)
                {
                    for (int i = 0; i < preferParentJars.length; i++)
                    {   if (testJar.equals(preferParentJars[i]))
                        {   if (isTraceEnabled())
                            {
                                trace(name+" is located in the "+preferParentJars[i]+" so using parent classloader");
                            }
                            f.setUsage(3);
                            return null;
                        }
                    }
                }
            }

            // Tries the descriptor's paths in order, each resolved against aUrl, and stops at the
            // first jar that yields a URL. For example, with paths "lib/a.jar" and "lib/b.jar", b
            // is opened only when a misses.
            for (int i = 0; i < (f.getPathCount()) && (url==null); i++)
            {   url = openJarAndFind(name, parentOnly, new URL(aUrl,f.getPath(i)));
            }

            if (url!=null && isTraceEnabled())
            {
                trace(name+" has been located - " + f.getName());
            }
        }

        if (url==null && isTraceEnabled())
        {
            trace("Unable to find " + name + " in jars");
        }
        return url;
    }

    /**
     * Fills the given map through StandardRegistry, passing along the tracing flag from the
     * constructor.
     */
    protected void registerDescriptors(HashMap descriptorRegistry)
    {   StandardRegistry.registerAll(descriptorRegistry, tracing);
	}

}

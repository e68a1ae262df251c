/*
 * Shares JarClassLoader2 instances keyed by JarFetcher and frees them once the pool goes idle.
 * getOrCreateLoader builds one loader per fetcher from the pool's URLs and jar lists, and sets the
 * pool as that loader's handler. acquire and release keep a reference count. acquire also starts a
 * single static Timer, scheduled from a thread in the root thread group, which runs an idle task
 * every five seconds and, when memory release is enabled, a memory task. After four idle runs in a
 * row, the idle task shuts down every loader, calls JarClassLoader2.disposeCurrent and cancels the
 * timer; dispose shuts the loaders down and cancels the timer immediately.
 */
package valritor.io;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import valritor.logging.jiLogManager;

public class JarClassLoaderPool
    implements LoaderHandle
{
    private Class targetClass;
    private URL[] urls;
    private URL aUrl;
    private String[] preferParentJars;
    private boolean memoryReleaseEnabled;
    private boolean tracing;
    private String[] parentJars;
    /**
     * Maps each JarFetcher to its JarClassLoader2. Reads and writes of its entries in this class,
     * including those made by the timer tasks, hold the map's own lock.
     */
    private HashMap loaders;
    /**
     * acquire increments it and release decrements it. The idle task treats any value above zero
     * as "in use".
     */
    private int refCount = 0;
    /**
     * Shared by every pool, so at most one release timer is referenced at a time. Null means none
     * is scheduled, and the next acquire starts one.
     */
    static Timer releaseTimer;

    public JarClassLoaderPool(
        Class parentClass, URL[] urls, URL aUrl, boolean memoryReleaseEnabled, 
        boolean tracing)
    {
        this.targetClass = parentClass;
        this.urls = urls;
        this.aUrl = aUrl;
        this.memoryReleaseEnabled = memoryReleaseEnabled;
        this.loaders = new HashMap(1);
        this.tracing = tracing;
    }

    /**
     * The value is copied onto each loader only when that loader is created, so a later change
     * affects only loaders created afterwards.
     */
    public void setPreferParentJars(String[] value)
    {   preferParentJars = value;
    }

    public void setParentJars(String[] value)
    {   this.parentJars = value;
    }

    public ClassLoader getOrCreateLoader(JarFetcher fetcher, String fetchKey)
    {   JarClassLoader2 cl = null;
        
        synchronized (loaders)
        {   cl = (JarClassLoader2) loaders.get(fetcher);
        }
        
        // The loader is built outside the lock because its constructor does the descriptor work.
        // If another thread stored a loader for the same fetcher in the meantime, the new one is
        // shut down and the stored one is returned, so each fetcher keeps a single loader.
        if (cl == null)
        {   ClassLoader parentCl = getClass().getClassLoader();
            cl = new JarClassLoader2( 
                this.targetClass,
                this.urls, 
                parentCl, 
                aUrl, 
                memoryReleaseEnabled,
                fetcher, 
                fetchKey, 
                tracing);

            cl.setHandler(this);

            cl.setPreferParentJars(preferParentJars);
            cl.setParentJars(parentJars);

            synchronized (loaders)
            {   JarClassLoader2 existing = (JarClassLoader2) loaders.get(fetcher);
                if (existing != null)
                {   cl.shutdown();
                    cl = existing;
                }
                else
                {   loaders.put(fetcher, cl);
                }
            }
        }
        return cl;
    }

    /**
     * Stops the shared timer, then shuts down and removes every loader. A later acquire starts a
     * new timer because cancelTimer resets releaseTimer to null.
     */
    public void dispose()
    {   
        cancelTimer();
        releaseLoaders(this);
    }

    private static void releaseLoaders(JarClassLoaderPool owner)
    {   HashMap loaders = owner.getLoaders();

        synchronized (loaders)
        {   Iterator cls = loaders.keySet().iterator();
            JarClassLoader2 cl;
            JarFetcher fetcher;
            while (cls.hasNext())
            {   fetcher = (JarFetcher) cls.next();
                if (fetcher!=null)
                {   cl = (JarClassLoader2) loaders.get(fetcher);
                    if (cl!=null)
                    {   
                        if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
                        {   jiLogManager.logText("CL", "Releasing "+fetcher.getInstallPath());
                        }
                        cl.shutdown();
                    }
                    else
                    {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
                        {   jiLogManager.logText("CL", "Missing releasing "+fetcher.getInstallPath());
                        }
                    }
                }
            }
            // Clearing the map after shutdown means a later getOrCreateLoader builds fresh loaders
            // instead of returning ones that were shut down.
            loaders.clear();
        }
    }

    public boolean isLoaderInUse(JarFetcher jarFetcher)
    {
        if (loaders!=null)
        {
            JarClassLoader2 cl;
            synchronized (loaders)
            {   cl = (JarClassLoader2) loaders.get(jarFetcher);
            }
            if (cl!=null)
            {
                return cl.isCacheDisabled();
            }
        }
        return false;
    }


    public boolean isReleasable()
    {   
        return true;
    }

    /**
     * Every acquire also attempts to start the timers; startTimers does nothing while the static
     * timer exists.
     */
    public synchronized void acquire()
    {   refCount++;

        startTimers(this, memoryReleaseEnabled);
    }

    public synchronized void release()
    {   refCount--;
    }

    private boolean hasReferences()
    {   boolean hasRefs = (refCount>0);
        return hasRefs;
    }

    /** Start timers */
    private synchronized void startTimers(
        final JarClassLoaderPool owner,
        final boolean memoryReleaseEnabled)
    {   if (releaseTimer==null)
        {   ThreadGroup current = Thread.currentThread().getThreadGroup();
            ThreadGroup applet = null;
            ThreadGroup parent = null;

            // Walks up from the current thread's group to the root group. For example, main under
            // system gives system, so the scheduling thread and the Timer thread it creates do not
            // belong to the caller's group.
            if (current!=null)
            {
                applet = current;
                parent = applet.getParent();
                while (parent!=null)
                {   applet = parent;
                    parent = parent.getParent();
                }
            }
            
            if (applet!=null)
            {
                final ThreadGroup fApplet = applet;

                final IdleReleaseTask idle = new IdleReleaseTask(owner);
                final MemoryReleaseTask memory = new MemoryReleaseTask(owner);
                
                // initTimer rechecks releaseTimer under the class lock. If several acquires race
                // here, only one Timer is created, and the tasks from the other calls are never
                // scheduled.
                new Thread(fApplet, new Runnable()
                {   public void run()
                    {   scheduleTimers(idle, memory, memoryReleaseEnabled);
                    }
                }).start();
            }
        }
    }

    private static final synchronized void initTimer(
        IdleReleaseTask idle, 
        MemoryReleaseTask memory, 
        boolean memoryReleaseEnabled)
    {   if (releaseTimer==null)
        {   releaseTimer = new Timer();
            // The idle task runs at once and then every 5000 ms. The memory task starts after 5000
            // ms and runs at the same period.
            releaseTimer.scheduleAtFixedRate(idle, 0, 5000);
            if (memoryReleaseEnabled)
            {   releaseTimer.scheduleAtFixedRate(memory, 5000, 5000);
            }
        }
    }

    private static final synchronized void cancelTimer()
    {   if (releaseTimer!=null)
        {   releaseTimer.cancel();
        }
        releaseTimer = null;
    }




    public HashMap getLoaders()
    {
        return loaders;
    }

    private static class IdleReleaseTask
        extends TimerTask
    {
        JarClassLoaderPool owner;

        /**
         * Counts consecutive runs with no references; any run that finds references resets it to
         * 0.
         */
        private int idleRuns = 0;

        public IdleReleaseTask(JarClassLoaderPool owner)
        {   this.owner = owner;
        }

        public void run()
        {   if (hasActiveRefs(owner))
            {   idleRuns = 0;
            }
            else
            {   idleRuns++;
                
                if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
                {   jiLogManager.logText("CL", "Resources release no longer in use: "+idleRuns);
                }
            }

            //  Release everything after more than three idle runs
            if (idleRuns > 3)
            {   if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
                {   jiLogManager.logText("CL", "Releasing all resources");
                }
                // With the 5000 ms period, the first idle run sets the count to 1 and the fourth,
                // 15 s later, sets it to 4. That run releases every loader, calls disposeCurrent
                // and cancels the shared timer, which lets the next acquire start a new one.
                releaseAllLoaders(owner);
                JarClassLoader2.disposeCurrent();
                stopTimer();
            }
            return;
        }
    }

    static void scheduleTimers(IdleReleaseTask idle, MemoryReleaseTask memory, boolean memoryReleaseEnabled)
    {   initTimer(idle, memory, memoryReleaseEnabled);
    }

    /**
     * Static bridges like this let the nested tasks reach the pool's private members.
     */
    static boolean hasActiveRefs(JarClassLoaderPool owner)
    {   return owner.hasReferences();
    }

    static void releaseAllLoaders(JarClassLoaderPool owner)
    {   releaseLoaders(owner);
    }

    static void stopTimer()
    {   cancelTimer();
    }

    private static class MemoryReleaseTask
        extends TimerTask
    {
        JarClassLoaderPool owner;
        private int idleCount = 0;

        public MemoryReleaseTask(JarClassLoaderPool owner)
        {   this.owner = owner;
        }

        /**
         * Asks every loader to release idle jars. Any loader whose releaseIdleJars returns true
         * keeps this task scheduled; when none does, the task cancels itself while the idle task
         * keeps running.
         */
        public void run()
        {   HashMap loaders = owner.getLoaders();

            boolean allIdle = true;

            synchronized (loaders)
            {   Iterator cls = loaders.keySet().iterator();
                JarClassLoader2 cl;
                JarFetcher fetcher;

                while (cls.hasNext())
                {   fetcher = (JarFetcher) cls.next();
                    if (fetcher!=null)
                    {   cl = (JarClassLoader2) loaders.get(fetcher);
                        if (cl!=null)
                        {   if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
                            {   jiLogManager.logText("CL", "Releasing memory "+fetcher.getInstallPath());
                            }
                            if (cl.releaseIdleJars())
                            {   allIdle = false;
                            }
                        }
                        else
                        {   if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
                            {   jiLogManager.logText("CL", "Missing releasing memory "+fetcher.getInstallPath());
                            }
                        }
                    }
                }
            }
            if (allIdle)
            {   cancel();
            }
        }
    }
}

/*
 * Makes a thread that is not the Swing event dispatch thread wait until a runnable given to
 * Config.runTask has run, a timeout passes, or TextUtil.isSecondFlag reports true for the tag.
 * waitIfNotEventThread builds a fresh instance and calls waitForQueue. waitForQueue passes the
 * instance itself to Config.runTask, then waits on its own monitor. run sets runCalled and calls
 * notifyAll under the same lock, so a run that finishes before the wait begins is still seen by
 * the check inside the lock.
 */
package app.util;

import javax.swing.SwingUtilities;

import valritor.logging.jiLogManager;

/**
 * Waits, off the event dispatch thread, until a queued runnable has run
 * or the timeout has passed.
 */
public class QueueWaiter implements Runnable {
    
    long timeoutMillis;
    
    boolean runCalled;
    
    String tag;

    private QueueWaiter( long t ) {
        timeoutMillis = t;
        runCalled = false;
    }
    
    private void waitForQueue( String tag ) {
        this.tag = tag;
        long start = System.currentTimeMillis();
        
        long timeWaited = 0;
        long wait = 500;

        Config.runTask(this, false, tag);

        // timeWaited grows by 500 per pass instead of tracking clock time. A timeout of 1200
        // allows at most three waits, and an early wake-up still counts as a full 500.
        while (timeWaited < timeoutMillis
         && ! runCalled && ! TextUtil.isSecondFlag(tag)) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
                jiLogManager.logText(tag, getClass().getName() +
                 ".waitForQueue(): time waited so far is " +
                 timeWaited);
            }

            synchronized (this) {
                try {
                    if (runCalled) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
                            jiLogManager.logText(tag, getClass().getName()
                             + ".waitForQueue(): runCalled");
                        }
                        break;
                    }

                    this.wait(wait);
                    timeWaited += wait;
                }
                catch (InterruptedException ex) {
                    // Restores the interrupt flag for the caller and stops waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
            jiLogManager.logText(tag, getClass().getName()
             + ".waitForQueue(): waited "
             + (System.currentTimeMillis() - start) + "ms");
        }

    }

    public void run() {
        synchronized (this) {
            runCalled = true;
            this.notifyAll();
        }
    }

    /**
     * On the event dispatch thread this returns false at once without waiting. Otherwise it
     * returns true after the wait ends, whether or not the task ran.
     */
    public static boolean waitIfNotEventThread( long timeoutMillis,
      String tag ) {
        // never block the event dispatch thread itself
        boolean waiting = true;
        if (SwingUtilities.isEventDispatchThread()) {
            waiting = false;
        } else {
            new QueueWaiter(timeoutMillis).waitForQueue(tag);
        }

        return waiting;
    }
}

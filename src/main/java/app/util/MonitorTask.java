package app.util;

import valritor.logging.jiLogManager;

/**
 * Logs the memory in use every five seconds until its thread is interrupted.
 */
public class MonitorTask implements Runnable
{
    public void run()
    {
        Runtime rt = Runtime.getRuntime();
        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                jiLogManager.logText(null, "Memory in use: " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " KB of " + rt.maxMemory() / 1024 + " KB");
                Thread.sleep(5000);
            }
        }
        catch (InterruptedException ex)
        {
        }
    }
}

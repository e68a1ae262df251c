package app.io;

import java.io.File;

import app.util.Platform;

import valritor.logging.jiLogManager;

/**----------------------------------------------------------------------------
 * if we're in 1.4 or greater, then use NioLockFile locks, otherwise use SimpleLockFile
 * ------------------------------------------------------------------------------*/
public class LockFactory {

    /**-----------------------------------------------------------------------------
     * Obtain a lock in the given directory or file
     * @param path    Path to the file or directory in which we are locking
     * @param id      id to use for the lock
     * @return LockFile object or null
     *------------------------------------------------------------------------------*/
    private static LockFile obtainLock(String path, String id) throws Exception {
        // Returns null when the lock is held elsewhere, and throws when no LockFile object could
        // be built.
        try {
            LockFile lcf = createLock(path, id);

            if (lcf == null)                                        // no lock object
                throw new Exception("Unable to obtain lock object");

            if (!lcf.acquireLock())                    // lock acquisition failed
                return null;

            // we got the lock
            return lcf;
        } catch (Exception exc) {
            throw exc;
        }
    }

    /**----------------------------------------------------------------------------
     * Try and create a lock in the given file
     * @param path        Path to the file in which we are locking
     * @param id          id to use for the lock
     * @return LockFile object or null
     *----------------------------------------------------------------------------*/
    private static LockFile createLock(String path, String id) {
        try {
            LockFile lcf = null;
            try {
                // Errors thrown while choosing or building the nio lock fall back to
                // SimpleLockFile.
                if (Platform.isAtLeast(1, 4)) {
                    logTrace(id, "Using 1.4 locking");
                    lcf = new NioLockFile(path, id);
                } else {
                    logTrace(id, "Using simple locking");
                    lcf = new SimpleLockFile(path, id);
                }
            } catch (Error error) {
                // fall back to simple locking when the nio lock cannot be created
                logTrace(id, "Caught error, using simple locking");
                lcf = new SimpleLockFile(path, id);
            }
            return lcf;
        } catch (Exception exc) {
            // Returns null, which obtainLock turns into an exception and checkLocked into false.
            jiLogManager.handleException(id, exc);
            return null;
        } catch (Error error) {
            jiLogManager.handleException(id, error);
            return null;
        }
    }

    private static void logTrace(String logId, String msg) {
        if (jiLogManager.isTrace(jiLogManager.TRACE)) jiLogManager.logText(logId, msg);
    }

    /**
     * Checks "<dirPath>/<lockFilePrefix>.lock".
     */
    public static boolean isLocked(String dirPath, String lockFilePrefix, String logId) throws Exception {
        return checkLocked(lockFilePath(dirPath, lockFilePrefix), logId);
    }

    /***
     * Obtain a lock in a Directory
     * @param dirPath   path to directory
     * @param logId     id to use for lock
     * @return LockFile object
     */
    public static LockFile acquireLock(String dirPath, String logId) throws Exception {
        // The directory lock is "<dirPath>/.lock", e.g. "data" gives "data/.lock".
        return obtainLock(lockPathOf(dirPath), logId);
    }

    /***
     * Obtain a lock for a named file in a Directory
     * @param dirPath   directory path
     * @param name       name of file
     * @param logId     id to use for lock
     * @return LockFile object
     */
    public static LockFile acquireNamedLock(String dirPath, String name, String logId) throws Exception {
        // The name becomes the prefix, e.g. "logs" and "audit" give "logs/audit.lock".
        return obtainLock(lockFilePath(dirPath, name), logId);
    }

    private static final String lockPathOf(String dir_path) {
        StringBuffer sb = new StringBuffer();
        sb.append(dir_path).append(File.separator).append(".lock");
        return sb.toString();
    }

    private static final String lockFilePath(String dirPath, String prefix) {
        StringBuffer sb = new StringBuffer();
        sb.append(dirPath).append(File.separator).append(prefix).append(".lock");
        return sb.toString();
    }


    /**------------------------------------------------------------
     * Check if a path is locked
     * @param path        Path to the file in which we are locking
     * @param id          id to use for the lock
     * @return TRUE if file is locked or FALSE if it is not or the check failed
     *--------------------------------------------------------------*/
    private static boolean checkLocked(String path, String id)
            throws Exception {
        // Any exception, including failing to build the lock object, yields false, so "not locked"
        // and "check failed" look the same.
        try {
            logTrace(id, "Checking if " + path + " is locked.");
            LockFile lcf = createLock(path, id);
            if (lcf == null)                 // lock object failed to be created
                throw new Exception("Unable to obtain lock object");

            boolean b = lcf.isLocked();
            logTrace(id, "Locked = " + b);

            return b;

        } catch (Exception exc) {
            return false;
        }
    }
}

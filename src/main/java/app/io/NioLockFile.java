/*
 * Implements an inter-process lock using a NIO FileLock on a lock file, plus a companion file at
 * the lock path with "-id" appended that holds the machine id. acquireLock first asks isLocked,
 * creates the lock file if it is missing, takes a non-blocking lock on its channel, and writes a
 * "1.4|..." type marker and then the id file. The RandomAccessFile and FileLock stay open in
 * fields until release. isLocked reads the marker, so lock files marked "1.1" or with no marker
 * are judged by SimpleLockFile instead. release drops the lock and deletes both files.
 */
package app.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import app.util.AppUtil;

import valritor.logging.jiLogManager;

public class NioLockFile implements LockFile {
    private RandomAccessFile lockFile;
    private FileLock fileLock;
    private String logId;
    private String lockPath;
    private String idPath;

    public NioLockFile(String path, String id) throws Exception {
        logId = id;
        lockPath = path;
        idPath = path + "-id";
    }

    public boolean acquireLock() throws Exception {
        boolean cleanUp = false;
        try {
            log("lock()");
            if (isLocked())
                return false;
            //test file
            if (!DocumentSource.exists(lockPath, logId)) {
                log("Creating lock file " + lockPath + " as it doesn't exist");
                if (!(new File(lockPath)).createNewFile())
                    return false;
            } else {
                log("Lock file " + lockPath + " already exists");
            }

            // create file object
            log("Opening RAF");
            lockFile = new RandomAccessFile(lockPath, "rw");
            // From here any early exit must undo the open file and lock; the flag is cleared only
            // on full success, so finally releases them on every other path.
            cleanUp = true;

            // grab lock
            log("Trying to obtain lock");
            try {
                // tryLock returns null at once if another program holds the lock. An overlapping
                // lock inside this JVM throws instead; it is logged and leaves fileLock null, so
                // the attempt fails.
                fileLock = lockFile.getChannel().tryLock();
            } catch (OverlappingFileLockException exc) {
                jiLogManager.handleException(logId, exc);
            }

            if (fileLock != null) {
                // success
                log("Lock obtained");

                // add local lock info
                String info = buildLockContent(".lock");
                // The marker, for example "1.4|.lock", is what isLocked later parses; the text
                // before "|" selects the checking method.
                lockFile.write(info.getBytes("UTF8"));
                log("Wrote " + info + " to lock file");

                if (writeId(AppUtil.getMachineId(logId))) {
                    cleanUp = false;
                    return true;
                } else
                    return false;

            } else {
                // lock failed
                log("Lock failed");
                return false;
            }
        } catch (Error err) {
            // Errors and exceptions are printed, not thrown, so callers only ever see false.
            err.printStackTrace();
            return false;
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        } finally {
            if (cleanUp) {
                try {
                    if (fileLock != null)
                        fileLock.release();
                } catch (Exception exc) {}
                try {
                    if (lockFile != null)
                        lockFile.close();
                } catch (Exception exc) {}
                fileLock = null;
                lockFile = null;
            }
            log("lock() end");
        }
    }

    private String buildLockContent(String mid) {
        return "1.4|" + mid;
    }

    private void log(String s) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILE)) jiLogManager.logText(this.logId, s);
    }

    public boolean isLocked() throws Exception {
        log("isLocked()");
        // Starts as locked, so a null tryLock below returns true.
        boolean locked = true;
        RandomAccessFile raf = null;
        try {
            log("Checking for existence of " + lockPath);
            if (DocumentSource.exists(lockPath, logId)) {
                log("Opening RAF");
                raf = new RandomAccessFile(lockPath, "rw");

                try {
                    log("Trying to obtain lock");
                    // Getting the lock here shows no other program holds it; the lock is released
                    // again before this method returns.
                    FileLock lck = raf.getChannel().tryLock();
                    if (lck == null) {
                        log("Lock failed");
                        return locked;
                    }
                    log("Lock successful, checking version");
                    // Reads up to 256 bytes; only the text before the first "|" is used, so
                    // trailing zero bytes do not matter. For example, "1.4|.lock" gives sep 3 and
                    // type "1.4".
                    byte[] b = new byte[256];
                    raf.read(b);
                    String contents = new String(b, "UTF8");
                    int sep = contents.indexOf("|");             //  returns -1 if not found
                    if (sep == -1) {
                        log("No lock type found, assuming old method");
                        log("Checking lock with 1.1 method");
                        // The lock is released and the file closed first, and raf is nulled so
                        // finally skips it; the SimpleLockFile check then deletes the lock file if
                        // it can.
                        lck.release();
                        raf.close();
                        raf = null;
                        locked = new SimpleLockFile(lockPath, logId).isLocked();
                    } else {
                        String lockType = contents.substring(0, sep);
                        log("Found lock type: " + lockType);
                        if (lockType.equalsIgnoreCase("1.1")) {
                            log("Checking lock with 1.1 method");
                            lck.release();
                            raf.close();
                            raf = null;
                            locked = new SimpleLockFile(lockPath, logId).isLocked();
                        } else {
                            log("Lock successful, with matching version.");
                            lck.release();
                            locked = false;
                        }
                    }
                    log("Lock result: " + locked);
                } catch (OverlappingFileLockException exc) {
                    // Thrown when this JVM already holds an overlapping lock on the file, which
                    // counts as locked.
                    locked = true;
                    log("Overlapping file lock");
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            } else {
                locked = false;
                log("Lock file not found");
            }
        } finally {
            if (raf != null)
                raf.close();
            log("isLocked() end");
        }
        return locked;
    }

    /**
     * Overwrites the id file with the UTF-8 bytes of the id; any failure returns false.
     */
    public boolean writeId(String machine_id) {
        boolean ok;
        OutputStream out = null;
        try {
            out = new FileOutputStream(idPath);
            byte[] b = machine_id.getBytes("UTF8");
            out.write(b);
            out.flush();
            out.close();
            ok = true;
        } catch (Exception e) {
            ok = false;
        } finally {
            if (out != null)
                try { out.close(); } catch (Exception e) {}
        }
        return ok;
    }

    public boolean release() {
        // ok becomes true only when an open file existed and closing it succeeded.
        boolean ok = false;
        try {
            if (fileLock != null)
                fileLock.release();
            if (lockFile != null) {
                lockFile.close();
                ok = true;
            }
        }
        catch (Exception e) {
            ok = false;
        }
        finally
        {
            try {
                // Both files are deleted even when closing failed or nothing was held.
                File f = new File(lockPath);
                if (f.exists())
                    f.delete();

                File f1 = new File(idPath);
                if (f1.exists())
                    f1.delete();
            } catch (Exception exc) {}
        }

        fileLock = null;
        lockFile = null;
        return ok;
    }


}

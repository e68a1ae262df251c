/*
 * Implements the lock with plain file streams: holding the lock means keeping an output stream
 * open on the lock file, and a companion "-id" file records the machine id. acquireLock succeeds
 * only if isLocked finds no lock; it then writes the "1.1|..." marker through the stream it keeps
 * open. release closes the stream and deletes both files.
 */
package app.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.util.AppUtil;

import valritor.logging.jiLogManager;

public class SimpleLockFile implements LockFile {
    private FileOutputStream lockStream;
    private String logId;
    private String lockPath;
    private String idPath;

    public SimpleLockFile(String path, String id) throws Exception {
        logId = id;
        lockPath = path;
        this.idPath = path + "-id";
    }

    public boolean acquireLock() throws Exception {
        log("lock()");

        try {
            if (isLocked())
                return false;

            // Creates or truncates the lock file; the stream stays open in lockStream until
            // release, or until a failed id write closes it.
            lockStream = new FileOutputStream(lockPath);

            // success
            log("Lock obtained");


            // add local lock info to file
            String info = buildLockContent(".lock");
            lockStream.write(info.getBytes("UTF8"));
            lockStream.flush();
            log("Wrote " + info + " to lock file");

            if (writeId(AppUtil.getMachineId(logId)))
                return true;
            else {
                closeLockStream();
                return false;
            }
        } catch (Exception e) {
            closeLockStream();
            return false;
        } finally {
            log("lock() end");
        }
    }

    public boolean isLocked() throws Exception {
        this.log("isLocked() testing " + lockPath);

        boolean locked = false;

        File file = new File(lockPath);
        if (file.exists()) {

            // Deletion is the test: an existing file that cannot be deleted counts as locked,
            // while a deletable one is removed, so a check clears an unheld lock file.
            boolean delete = file.delete();
            if (!delete) {
                locked = true;
            } else {
                log("isLocked(): lock is deleted");
            }
        } else {
            log("isLocked(): lock does not exist");
        }

        log("isLocked(): " + locked);

        return locked;
    }

    public boolean release() {
        boolean ok = false;
        log("Releasing lock " + this);
        try {
            if (lockStream != null)
                lockStream.close();
            // ok is true even when no stream was open; only a failing close leaves it false.
            ok = true;
        }
        catch (Exception e) {
        }
        finally
        {
            try {
                File f = new File(lockPath);
                if (f.exists())
                    f.delete();
                File f2 = new File(idPath);
                if (f2.exists())
                    f2.delete();
            } catch (Exception exc) {}
        }
        lockStream = null;

        return ok;
    }


    public boolean writeId(String machine_id) {
        boolean ok = false;
        try {
            log("Creating lock id filename " + idPath);
            OutputStream out = new FileOutputStream(idPath);
            try {
                log("Writing lock id " + machine_id);
                byte[] b = machine_id.getBytes("UTF8");
                out.write(b);
                out.flush();
            } finally {
                // Closed in finally so the stream is not left open when write or flush throws.
                out.close();
            }
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    private void closeLockStream() {
        if (lockStream != null) {
            try {
                lockStream.close();
            } catch (Exception ce) {
            }
            lockStream = null;
        }
    }

    private String buildLockContent(String mid) {
        // The "1.1|" prefix tells NioLockFile.isLocked to judge this file with SimpleLockFile.
        return "1.1|" + mid;
    }

    private void log(String s) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILE)) jiLogManager.logText(this.logId, s);
    }
}

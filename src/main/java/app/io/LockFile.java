package app.io;

/** A lock on a cache directory, held through a lock file (NioLockFile, SimpleLockFile). */
public interface LockFile {

    boolean acquireLock() throws Exception;

    boolean isLocked() throws Exception;

    boolean writeId(String machineId);

    boolean release();
}

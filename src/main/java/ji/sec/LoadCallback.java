package ji.sec;

/**
 * Loads a native library for SecureLoader, in the class loader of the caller.
 */
public interface LoadCallback
{
    public void loadLibrary(String path);
}

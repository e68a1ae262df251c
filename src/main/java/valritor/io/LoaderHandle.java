package valritor.io;

/**
 * The owner of the installer's class loaders, counted while a viewer uses them.
 */
public interface LoaderHandle {
    public void acquire();

    public void release();

    public void dispose();
}

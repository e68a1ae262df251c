package ji.document.pool.core;

/**
 * The applet's link to a shared document pool; the applet only keeps a reference.
 */
public class PoolConnection
{
}

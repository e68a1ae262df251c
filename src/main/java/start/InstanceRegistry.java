package start;

import java.util.Hashtable;

/**
 * The cache folder and install name each installer applet instance (by its log prefix) was
 * given, from which ViewerRuntime derives its paths.
 */
public class InstanceRegistry {
	private static Hashtable instances = new Hashtable();

	private String logPrefix;
	private String cachePath;
	private String installName;

	private InstanceRegistry( String logPrefix, String cachePath, String installName ) {
		this.logPrefix = logPrefix;
		this.cachePath = cachePath;
		this.installName = installName;
	}

	public static InstanceRegistry register( String logPrefix, String cachePath, String installName ) {
		InstanceRegistry entry = new InstanceRegistry( logPrefix, cachePath, installName );
		instances.put( logPrefix, entry );
		return entry;
	}

	public static InstanceRegistry lookup( String logPrefix ) {
		return logPrefix == null ? null : (InstanceRegistry) instances.get( logPrefix );
	}

	public final String getCachePath() {
		return cachePath;
	}

	public final String getInstallName() {
		return installName;
	}

	/**
	 * Forgets the instance once its applet is destroyed.
	 */
	public void release() {
		instances.remove( logPrefix );
	}
}

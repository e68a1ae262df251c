package start;

import valritor.util.VersionInfo;

/**
 * Compares the version of the installer stub with the version of the viewer it downloaded. Both
 * are read (VersionInfo.readVersions) from the viewer's version class: once as the stub's own
 * class loader sees it, once as loaded from the download.
 */
public class VersionProbe {
	static final String VERSION_CLASS = "ji.res.jiv2";

	/**
	 * The version seen by the stub's class loader; null when it has none.
	 */
	public static int[] stubVersion( String logPrefix ) {
		try {
			return VersionInfo.readVersions( Class.forName( VERSION_CLASS ) );
		} catch ( Throwable t ) {
			return null;
		}
	}

	public static String format( int[] version ) {
		if ( version == null )
			return "unknown";
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < version.length; i++ ) {
			if ( i > 0 )
				sb.append( '.' );
			sb.append( version[i] );
		}
		return sb.toString();
	}

	/**
	 * True when both versions are known and equal.
	 */
	public static boolean matches( int[] stub, int[] applet ) {
		return stub != null && applet != null && java.util.Arrays.equals( stub, applet );
	}
}

package ji.upgrade;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarFile;

import cache.upgrade.CacheEntry;

/**
 * Forces an upgrade of the jiViewONE plugin archive by purging its entry
 * from the Java plugin deployment cache.
 */

public class jiUpgrader
{
	private PrintStream log;
	private URL codebase = null;
	private String jreVersion = null;
	private String archives = "viewone.jar";
	private Properties config = null;

	/**
	 * Saves the codebase, the comma separated archive list, the log stream and the configuration.
	 */
	public void init(URL url, String archive, PrintStream logFile, Properties axConfig)
	{
		codebase = url;
		log = logFile;
		// This replaces the default "viewone.jar" even when archive is null or empty, and go then
		// refuses to purge.
		archives = archive;
		config = axConfig;
	}

	/**
	 * Purge the deployment cache.
	 * Attempts to locate both the cache location and the version based on runtime parameters.
	 * Only returns true if the cache was actually purged.
	 */
	public boolean go()
	{
		boolean purged = false;

		if (codebase == null)
		{
			log("ACM unable to purge deployment cache, codebase is null");
			return false;
		}
		if (archives == null || archives.length() == 0)
		{
			log("ACM unable to purge deployment cache, archive is null");
			return false;
		}

		log("Attempting to purge plugin cache for codebase " + codebase + ", archive " + archives);

		try
		{
			System.getProperties();

			String deployLoc = System.getProperty("deployment.user.cachedir");
			if (deployLoc == null)
			{
				log("ACM unable to purge deployment cache, can't determine deployment location");
				return false;
			}

			log("Deployment cache: " + deployLoc);

			//Determine JRE version
			jreVersion = System.getProperty("java.version");
			if (jreVersion == null)
			{
				log("ACM unable to purge deployment cache, can't determine JRE version");
				return false;
			}

			log("Plugin version: " + jreVersion);

			//Choose the cache layout by JRE version: 1.4 and 1.5 use the jar cache, all others the numbered subdirectories
			if (isJre14() || isJre15())
			{
				purged = purgeJarCache(deployLoc);
			}
			else
			{
				purged = purgeSubdirCache(deployLoc);
			}
		}
		catch (Throwable t)
		{
			// Any failure, including an Error, is only logged. Purged is assigned only after a
			// purge method returns, so a throw yields false.
			log("ACM unable to purge Java plugin cache: " + t.getMessage());
		}

		return purged;
	}

	/**
	 * Handle 1.4 and 1.5 cache purge
	 */
	private boolean purgeJarCache(String deployLoc)
	{
		boolean purged = false;

		File cacheRoot = new File(deployLoc, "javapi/v1.0/jar");
		if (cacheRoot == null || !cacheRoot.isDirectory())
		{
			log("Cache directory not valid: " + cacheRoot);
		}
		else
		{
			log("Found deployment cache as " + cacheRoot);

			//Handle purging for each archive individually
			String[] names = archiveNames();
			for (int i=0; i<names.length; i++)
			{
				try
				{
					URL archiveUrl = new URL(codebase, names[i]);
					log("Archive URL " + archiveUrl);
					
					Enumeration e = listArchiveFiles(cacheRoot, archiveUrl);
					int deleted = 0;
					while (e.hasMoreElements())
					{
						File f = (File) e.nextElement();
						if (f.getName().endsWith(".idx"))
						{
							CacheEntry indexFile = new CacheEntry(f, log);

							// Entries with a nonzero incomplete count are left alone and are not
							// counted as purged.
							if (indexFile.getIncomplete() == 0)
							{
								if (containsPluginClass(indexFile, archiveUrl, true))
								{
									log("ACM attempting to force update of jar " + names[i]);

									indexFile.invalidate();
									deleted++;
								}
								else
								{
									log("ACM plugin cache entry for " + archiveUrl + " not found in " + indexFile.getPath());
								}
							}
							else
							{
								log("Ignoring " + names[i] + " - already incomplete");
							}
						}
					}
					if (deleted > 0)
					{
						log(deleted + " files purged");
						purged = true;
					}
				}
				catch (MalformedURLException mue)
				{
					log("ACM unable to purge Java plugin cache - for jar " + names[i] + ": " + mue.getMessage());
				}
				catch (Exception e)
				{
					log("ACM unable to purge Java plugin cache - for jar " + names[i] + ": " + e.getMessage());
					e.printStackTrace();
				}
			}
		}

		return purged;
	}

	private boolean purgeSubdirCache(String deployLoc)
	{
		boolean purged = false;

		File cacheRoot = new File(deployLoc, "6.0");
		log("Found deployment cache root as " + cacheRoot);
		if (cacheRoot == null || !cacheRoot.isDirectory())
		{
			log("Cache directory not valid" + cacheRoot);
		}
		else
		{
			//Cache directories are numeric, ignore all others
			String[] subDirs = cacheRoot.list(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					boolean numeric = true;

					try
					{
						// Only whether the name parses matters. Signed names such as "-1" parse
						// too and are accepted.
						Integer.parseInt(name);
						logVia(jiUpgrader.this, "Accepting dir as deployment cache dir: " + new File(dir, name).getAbsolutePath());
					}
					catch (NumberFormatException e)
					{
						numeric = false;
						logVia(jiUpgrader.this, "Not accepting dir as deployment cache dir: " + new File(dir, name).getAbsolutePath());
					}

					return numeric;
				}
			});

			//Handle purging for each archive individually
			if (subDirs != null)
			{
				String[] names = archiveNames();

				for (int i=0; i<names.length; i++)
				{
					try
					{
						URL archiveUrl = new URL(codebase, names[i]);
						log("Archive URL " + archiveUrl);
						
						//Locate the index file for this archive in the subdirectory cache
						CacheEntry indexFile = CacheEntry.lookup(archiveUrl, null, cacheRoot, subDirs.length, log);
						if (indexFile != null)
						{
							log("Found idx file: " + indexFile.getCacheFile());

							if (containsPluginClass(indexFile, archiveUrl, false))
							{
								log("ACM attempting to force update of jar " + names[i]);

								indexFile.invalidate();
								//Stop at the first archive updated
								purged = true;
								// Unlike the jar cache layout, this stops after the first archive
								// whose entry is forced. Later names in the list are not examined.
								break;
							}
							else
							{
								log("ACM plugin cache entry for " + archiveUrl + " not found in " + indexFile.getPath());
							}
						}
						else
						{
							log("ACM plugin cache entry for " + archiveUrl + " not found");
						}
					}
					catch (MalformedURLException mue)
					{
						log("ACM unable to purge Java plugin cache - for jar " + names[i] + ": " + mue.getMessage());
					}
					catch (Exception e)
					{
						log("ACM unable to purge Java plugin cache - for jar " + names[i] + ": " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
			else
			{
				log("ACM unable to purge Java plugin cache - can't determine subdir count");
			}
		}
		
		return purged;
	}

	/**
	 * Determine whether cache entry contains jiViewONE class or not
	 * Assumes its file has already been located, now just determine if it contains a jiViewONE start class
	 */
	private boolean containsPluginClass(CacheEntry indexFile, URL cacheURL, boolean lookInZip)
	{
		boolean contains = false;

		JarFile file = null;
		try
		{
			String jarFileName = indexFile.getPath();
			if (lookInZip)
			{
				// In the 1.4/1.5 jar cache, the archive content is read from the cached path plus
				// ".zip". The logged path leaves the suffix out.
				jarFileName = jarFileName + ".zip";
			}
			file = new JarFile(jarFileName);
			if (file.getEntry("start/jiViewONE.class") != null)
			{
				log("ACM plugin cache entry for " + cacheURL + " found in " + indexFile.getPath());
				contains = true;
			}
		}
		catch (IOException e)
		{
			// An archive that is missing or unreadable as a jar is treated as not containing the
			// class.
			e.printStackTrace();
		}
		finally
		{
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}

		return contains;
	}

	/**
	 * Generate a cache key consisting of a stem and the various
	 * hash codes computed.
	 */
	private String cacheKey(URL archiveUrl)
	{
		String cacheKey = null;
		// This depends on jreVersion set in go(). Any version not starting with "1.4" takes the
		// 1.5 scheme, which holds because only the 1.4/1.5 jar cache path reaches this.
		if (isJre14())
		{
			cacheKey = jre14CacheKey(archiveUrl);
		}
		else
		{
			cacheKey = jre15CacheKey(archiveUrl);
		}

		log("Key generated: " + cacheKey);

		return cacheKey;
	}


	/**
	 * Jre14 version of cache key generation
	 */
	private String jre14CacheKey(URL protectedJnlp)
	{
		//Get the file name from the specified URL
		String filename = protectedJnlp.getPath();
		int last = filename.lastIndexOf("/");
		if (last != -1) {
			filename = filename.substring(last+1);
		}

		int result = hashUrl(protectedJnlp);
		if (result < 0) {
			// Folds a negative hash into 0..Integer.MAX_VALUE, the same as clearing the sign bit,
			// so the hex text never has a minus sign. For example -1 becomes 2147483647
			// ("7fffffff") and Integer.MIN_VALUE becomes 0.
			result = Integer.MAX_VALUE + result + 1;
		}
		// generate the pseudo file name
		String hash = Integer.toString(result,16);
		filename = filename + "-" + hash  + "-";

		return filename;
	}

	/**
	 * Jre15 version of cache key generation
	 */
	private String jre15CacheKey(URL protectedJnlp)
	{
		//Get the file name from the specified URL
		String filename = protectedJnlp.getPath();
		int last = filename.lastIndexOf("/");
		if (last != -1) {
			filename = filename.substring(last+1);
		}

		// hashcode computed in different way for 1.5
		int result = hashUrlSimple(protectedJnlp);
		if (result < 0) {
			result = Integer.MAX_VALUE + result + 1;
		}
		// generate the pseudo file name
		String hash = Integer.toString(result,16);

		filename = filename + "-" + hash  + "-";

		return filename;
	}

	/**
	 * Listing of the jar cache files in the given directory.
	 * The file listing is for the specified archive.
	 */
	private Enumeration listArchiveFiles (File dir, URL archive)
	{
		final String key = cacheKey(archive);

		final File[] files = dir.listFiles(new FileFilter() 
		{
			public boolean accept (File f) 
			{
				// This is a prefix match on the key. Both .idx files and other files sharing the
				// prefix are returned, and the caller keeps only names ending in ".idx".
				return f.getName().startsWith(key);
			}
		});
 
		return new Enumeration() 
		{
			private int index = 0;
			public boolean hasMoreElements() 
			{
				return (index < files.length);
			}
			public Object nextElement() 
			{
				return files[index++];
			}
		};
	}

    // Sum of the hash codes of the URL parts
 
    private int hashUrl(URL toHash) {
        // The parts are summed with silent int overflow, and the caller handles the sign. With no
        // explicit port, the protocol's default port is added, for example 80 for http.
        int h = 0;

        String protocol = toHash.getProtocol();
        if (protocol != null)
            h += protocol.hashCode();
 
        String host = toHash.getHost();
        if (host != null)
            h += host.toLowerCase().hashCode();

        String file = toHash.getFile();
        if (file != null)
            h += file.hashCode();
 
        if (toHash.getPort() == -1)
            h += toHash.getDefaultPort();
        else
            h += toHash.getPort();
 
        String ref = toHash.getRef();
        if (ref != null)
            h += ref.hashCode();

        return h;
    }

    // Hash code computation in 1.5
 
    private int hashUrlSimple(URL toHash) {
        int h = 0;

        String protocol = toHash.getProtocol();
        // These are assignments, not additions. When a host is present, its hash replaces the
        // protocol hash, so the protocol counts only when getHost returns null. The key must match
        // file names already in the cache, so the operators and their order matter.
        if (protocol != null)
            h = protocol.hashCode();

        String host = toHash.getHost();
        if (host != null)
            h = host.toLowerCase().hashCode();

        String file = toHash.getFile();
        if (file != null)
            h += file.hashCode();
 
        if (toHash.getPort() == -1)
            h += toHash.getDefaultPort();
        else
            h += toHash.getPort();
 
        String ref = toHash.getRef();
        if (ref != null)
            h += ref.hashCode();

        return h;
    }
	private boolean isJre14()
	{
		boolean jre14 = false;
		if (jreVersion != null && jreVersion.startsWith("1.4"))
		{
	    	jre14 = true;
		}

		return jre14;
	}

	private boolean isJre15()
	{
		boolean jre15 = false;
		if (jreVersion != null && jreVersion.startsWith("1.5"))
		{
	    	jre15 = true;
		}

		return jre15;
	}

	private void log(String message)
	{
		// With no log stream, messages are dropped silently, since init may be given null.
		if (log != null)
		{
			log.println(message);
		}
	}


	private String[] archiveNames()
	{
		// String.split drops trailing empty items but keeps inner ones, so "a,,b" yields "a", ""
		// and "b". An empty name is kept once and still processed.
		String[] names = archives.split(",");

		ArrayList<String> unique = new ArrayList<String>();
		for (int i=0; i<names.length; i++)
		{
			boolean duplicate = false;
			String current = names[i].trim();
			for (String accepted : unique)
			{
				if (accepted.equals(current))
				{
					duplicate = true;
					break;
				}
			}

			if (duplicate)
			{
				log("Duplicate archive entry: " + current);
			}
			else
			{
				unique.add(current);
			}
		}

		return unique.toArray(new String[unique.size()]);
	}

    static void logVia(jiUpgrader instance, String debugMessage)
	{
		instance.log(debugMessage);
	}
}

package ji.streamer.cache;

import java.io.File;
import java.util.Hashtable;

/**
 * The cache entries of the documents a streamer servlet serves, one per cache key, each in a
 * directory of its own below the cache directory.
 */
public class CacheManager {
	private final File root;

	private final Hashtable caches = new Hashtable();

	public CacheManager(File root) {
		this.root = root;
	}

	public synchronized AnnotationLoader getCache(String key) {
		AnnotationLoader cache = (AnnotationLoader) caches.get(key);
		if (cache == null) {
			// The key becomes a directory name: characters a file name may not hold are replaced.
			cache = new AnnotationLoader(key, new File(root, key.replaceAll("[^A-Za-z0-9._-]", "_")));
			caches.put(key, cache);
		}
		return cache;
	}
}

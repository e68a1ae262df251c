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
			// The key becomes a directory name: characters a file name may not hold are written as
			// '%' and their four-digit hex code, so distinct keys get distinct directories.
			cache = new AnnotationLoader(key, new File(root, dirName(key)));
			caches.put(key, cache);
		}
		return cache;
	}

	private static String dirName(String key) {
		StringBuffer name = new StringBuffer();
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
				name.append(c);
			} else {
				String hex = Integer.toHexString(c);
				name.append('%');
				for (int j = hex.length(); j < 4; j++) {
					name.append('0');
				}
				name.append(hex);
			}
		}
		return name.toString();
	}
}

package storage;

import java.io.File;

/*
 * Prunes the download cache: MainActivity calls it before it writes each newly downloaded file.
 */
public class CacheCleaner {
	private static final long MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;

	// Deletes the plain files directly in folder that were last changed more than 24 hours ago
	public static void clean(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		long oldest = System.currentTimeMillis() - MAX_AGE_MILLIS;
		for (File file : files) {
			if (file.isFile() && file.lastModified() < oldest) {
				file.delete();
			}
		}
	}
}

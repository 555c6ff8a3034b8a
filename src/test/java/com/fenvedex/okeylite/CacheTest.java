/*
 * Checks downloadCache against the test web server. A file already fetched within its max age is
 * handed to the page from the cache folder without a new request. A max age of 0 fetches the file
 * again. Writing a new download deletes plain files older than a day but leaves newer files and
 * any folders.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class CacheTest extends Host {
	@Test
	public void downloadIsCachedWithinMaxAgeAndFetchedAgainOnceExpired() throws Exception {
		String url = serveWeb();
		answers.put("/a.txt", "one");
		answers.put("/b.txt", "bee");
		activity.jsBridge.downloadCache("a.txt", 3600, url + "/a.txt");
		awaitCall("javascript:onFileDownload('a.txt','one');");
		assertTrue(new File(app.getCacheDir(), "a.txt").exists());
		activity.jsBridge.downloadCache("b.txt", 3600, url + "/b.txt");
		awaitCall("javascript:onFileDownload('b.txt','bee');");

		answers.put("/a.txt", "two");
		// If the request count stays the same, the repeat made no request, and the page got the
		// cached "one" even though the server now answers "two".
		int seen = requests.size();
		activity.jsBridge.downloadCache("a.txt", 3600, url + "/a.txt");
		idle();
		assertEquals("javascript:onFileDownload('a.txt','one');", lastCall());
		assertEquals(seen, requests.size());

		// A max age of 0 makes the cached copy count as expired, so the server's new answer comes
		// through.
		activity.jsBridge.downloadCache("a.txt", 0, url + "/a.txt");
		awaitCall("javascript:onFileDownload('a.txt','two');");
	}

	@Test
	public void writingADownloadPrunesCacheFilesOlderThanADay() throws Exception {
		String url = serveWeb();
		answers.put("/new.txt", "new");
		long twoDaysAgo = System.currentTimeMillis() - 48L * 3600 * 1000;
		File old = new File(app.getCacheDir(), "old.txt");
		File fresh = new File(app.getCacheDir(), "fresh.txt");
		File folder = new File(app.getCacheDir(), "webview");
		assertTrue(old.createNewFile() && fresh.createNewFile() && folder.mkdir());
		old.setLastModified(twoDaysAgo);
		// The folder is also two days old; it is expected to survive because only plain files are
		// pruned.
		folder.setLastModified(twoDaysAgo);

		activity.jsBridge.downloadCache("new.txt", 3600, url + "/new.txt");
		awaitCall("javascript:onFileDownload('new.txt','new');");
		assertFalse(old.exists());
		assertTrue(fresh.exists() && folder.exists());
	}
}

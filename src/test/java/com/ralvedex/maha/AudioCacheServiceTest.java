/*
 * Robolectric tests that drive AudioCacheService against a local podcast server. Setup mounts
 * external storage, starts the server, listens for the cache's six broadcast actions, binds the
 * service and switches it to test_cache.dat, waiting for LOADED so each test begins with a loaded
 * cache. The tests cover download, already-cached and forced downloads, error reporting,
 * cancelling, deleting and switching cache files, and all services are stopped after each test.
 */
package com.ralvedex.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The tests compare the downloaded length with stubs/podcasts/podcast14392/episode1.wav.
	 */
	private static final String EPISODE = "http://localhost:8642/podcast14392/episode1.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	private Broadcasts received;
	private AudioCacheService cache;

	@Before
	public void bindTheCache() throws Exception {
		// Mounted external storage is set first because the cache keeps its files there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PodcastServer.start();
		String prefix = "com.ralvedex.maha.AudioCache.broadcast.";
		// The listener is registered before binding, so the LOADED answer to the switchCache call
		// below cannot be missed.
		received = Broadcasts.listen(app, prefix + "DOWNLOADED", prefix + "ALREADY_IN_CACHE", prefix + "DELETED",
				prefix + "SAVED", prefix + "LOADED", prefix + "ERROR");
		cache = Host.bind(app, AudioCacheService.class);
		cache.switchCache("test_cache.dat");
		awaitBroadcast("LOADED", "test_cache.dat");
	}

	@After
	public void stopTheServices() {
		Host.stopAll();
	}

	/**
	 * A key ending in .dat is a cache file name matched against the FILENAME extra, any other key
	 * a track uri matched against FROM_URI: ("LOADED", "test_cache.dat") waits for LOADED whose
	 * FILENAME is test_cache.dat.
	 */
	private Intent awaitBroadcast(String action, String key) {
		return received.await("com.ralvedex.maha.AudioCache.broadcast." + action,
				key.endsWith(".dat") ? "com.ralvedex.maha.extra.FILENAME" : "com.ralvedex.maha.extra.FROM_URI", key);
	}

	@Test
	public void downloadsATrackIntoTheCache() throws Exception {
		assertTrue(cache.downloadAudio(EPISODE, false, true));
		Intent done = awaitBroadcast("DOWNLOADED", EPISODE);
		// The true passed as downloadAudio's third argument comes back as the AUTOPLAY extra.
		assertTrue(done.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false));
		File file = new File(cache.getFilePath(EPISODE));
		// Equal lengths show that the whole file was copied.
		assertEquals(new File("stubs/podcasts/podcast14392/episode1.wav").length(), file.length());
		assertTrue(cache.isCached(EPISODE));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));

		// A second non-forced request for a cached uri is answered with ALREADY_IN_CACHE instead
		// of a new download.
		cache.downloadAudio(EPISODE, false, false);
		awaitBroadcast("ALREADY_IN_CACHE", EPISODE);

		// A forced download replaces the cached file.
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Cutting the file to one byte means the later length match proves the forced download
			// rewrote it.
			out.write(0);
		}
		// Clearing earlier broadcasts keeps the next await from matching the first DOWNLOADED.
		received.received.clear();
		cache.downloadAudio(EPISODE, true, false);
		awaitBroadcast("DOWNLOADED", EPISODE);
		assertEquals(new File("stubs/podcasts/podcast14392/episode1.wav").length(), file.length());
	}

	@Test
	public void aFailedDownloadReportsItsMessage() {
		String missing = "http://localhost:8642/podcast14392/missing.wav";
		cache.downloadAudio(missing, false, false);
		Intent error = awaitBroadcast("ERROR", missing);
		// The server answers 404 for this file, and the message must carry that code.
		assertTrue(error.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheStatus.ERROR, cache.getStatus(missing));
		assertFalse(cache.isCached(missing));
	}

	@Test
	public void cancelReachesARunningDownload() throws Exception {
		try (SlowServer slow = new SlowServer()) {
			String uri = slow.url("long.wav");
			cache.downloadAudio(uri, false, false);
			// Waiting for DOWNLOADING first makes the cancel reach a running transfer, not a
			// queued request.
			Host.await(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADING, 10000);
			cache.cancelDownload(uri);
			Host.await(() -> cache.getStatus(uri) == CacheStatus.CANCELLED, 10000);
			assertFalse(cache.isCached(uri));
			// A cancelled download must leave no partial file behind.
			assertFalse(new File(cache.getFilePath(uri)).exists());
		}
	}

	@Test
	public void deletesACachedFile() {
		cache.downloadAudio(EPISODE, false, false);
		String path = awaitBroadcast("DOWNLOADED", EPISODE).getStringExtra("com.ralvedex.maha.extra.TO_PATH");
		// Deletion is requested through a started-service intent with the DELETE action and the
		// uri in FROM_URI, not through the bound interface.
		app.startService(new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null, app, AudioCacheService.class)
				.putExtra("com.ralvedex.maha.extra.FROM_URI", EPISODE));
		Intent deleted = awaitBroadcast("DELETED", EPISODE);
		assertEquals(path, deleted.getStringExtra("com.ralvedex.maha.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(EPISODE));
		// Once deleted, the uri is back to READY.
		assertEquals(CacheStatus.READY, cache.getStatus(EPISODE));
	}

	@Test
	public void switchingCachesSavesTheCurrentOneFirst() {
		cache.setItemSize(EPISODE, 1234);
		cache.switchCache("other_cache.dat");
		// The current cache is saved before the new one is loaded, as the SAVED broadcast for the
		// old file shows.
		awaitBroadcast("SAVED", "test_cache.dat");
		awaitBroadcast("LOADED", "other_cache.dat");
		// The value 1234 belongs to test_cache.dat, so other_cache.dat gives -1 for the same uri.
		assertEquals(-1, cache.getItemCode(EPISODE));

		received.received.clear();
		cache.switchCache("test_cache.dat");
		awaitBroadcast("SAVED", "other_cache.dat");
		awaitBroadcast("LOADED", "test_cache.dat");
		// 1234 survived the save and reload of test_cache.dat.
		assertEquals(1234, cache.getItemCode(EPISODE));
	}
}

/*
 * Tests drive AudioCacheService under Robolectric in two ways: through command intents built from
 * the ACTION and EXTRA prefixes, and through the service object its binder hands back. Results are
 * checked against the broadcasts recorded in broadcasts, the service's items and the files on
 * disk. A local HttpServer serves the same 100000-byte song for every path. Paths starting with
 * /missing get 404, paths ending in .html get a text/html content type, and /slow paths stall
 * halfway until slowRelease is counted down. Each test starts a fresh service in start, and stop
 * restores connectivity and releases any stalled response before shutting down.
 */
package com.alnedor.marioowimbounanikosha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio cache service driven by intents and binding, downloading from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes that are joined with a name to form the service's action, broadcast and extra keys,
	 * as in ACTION + "DOWNLOAD".
	 */
	private static final String ACTION = "com.sampledev.songapp.AudioCache.action.";
	private static final String BROADCAST = "com.sampledev.songapp.AudioCache.broadcast.";
	private static final String EXTRA = "com.sampledev.songapp.extra.";
	/**
	 * The body that every path serves; start sets SONG[7] to 7 so the bytes are not all zero, and
	 * the byte-for-byte check would catch a file of the right length that was never filled.
	 */
	private static final byte[] SONG = new byte[100000];

	private final Host host = new Host();
	/**
	 * Holds /slow responses at their halfway point; a test counts it down to let them finish, and
	 * stop counts it down so no handler stays blocked.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;
	private List<Intent> broadcasts;

	@Before
	public void start() throws Exception {
		SONG[7] = 7;
		// Port 0 lets the system choose a free port, which url() reads back from
		// server.getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length is always the full song, so the 404 and html replies still carry
			// audio bytes; failedDownloadsAreErrors expects the service to turn both into ERROR.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(SONG, 0, SONG.length / 2);
				out.flush();
				// A /slow response waits only after the first half has been flushed, so the client
				// already has 50000 bytes while the download is held open.
				if (path.startsWith("/slow"))
					slowRelease.await();
				out.write(SONG, SONG.length / 2, SONG.length / 2);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		// Records every broadcast with these actions from here on; find and await search this list
		// in arrival order.
		broadcasts = host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
				BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
		service = startService();
	}

	@After
	public void stop() {
		// An intent without EXTRA_NO_CONNECTIVITY makes NetworkChecker record a connection as up,
		// so a test that went offline does not leave the static flag false for the next test.
		new NetworkChecker().onReceive(host.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		slowRelease.countDown();
		host.close();
		server.stop(0);
	}

	private AudioCacheService startService() throws Exception {
		// Delivers START through host, then binds by calling onBind directly; the cast is
		// unchecked because onBind returns a plain IBinder.
		Intent start = new Intent(ACTION + "START", null, host.app, AudioCacheService.class);
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) host.<AudioCacheService>start(start).onBind(start);
		return binder.getService();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Builds a command intent for AudioCacheService with one string extra, for example
	 * action("DOWNLOAD", "FROM_URI", key).
	 */
	private Intent action(String action, String extra, String value) {
		return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value);
	}

	/**
	 * Waits until a broadcast with that name and extra value has been recorded, then returns the
	 * first such intent.
	 */
	private Intent await(String broadcast, String extra, String value) throws Exception {
		host.until(() -> find(broadcast, extra, value) != null);
		return find(broadcast, extra, value);
	}

	/**
	 * Calling value.equals on the expected value means a broadcast lacking the extra never
	 * matches, and it needs no null check.
	 */
	private Intent find(String broadcast, String extra, String value) {
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(BROADCAST + broadcast) && value.equals(intent.getStringExtra(EXTRA + extra)))
				return intent;
		return null;
	}

	/**
	 * Sends the platform's no-connectivity broadcast and waits for NetworkChecker to register it,
	 * so later calls see the network as down.
	 */
	private void goOffline() throws Exception {
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		host.until(() -> !NetworkChecker.isAvailable());
	}

	/**
	 * Reads the saved cache file fresh from disk; a missing or unreadable file counts as not
	 * saved.
	 */
	private boolean saved(String file, String key) {
		try {
			return AudioCacheLoader.read(host.app, file).isTracked(key);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Starts a download of key and returns the local path from its DOWNLOADED broadcast.
	 */
	private String download(String key) throws Exception {
		host.start(action("DOWNLOAD", "FROM_URI", key));
		return await("DOWNLOADED", "FROM_URI", key).getStringExtra(EXTRA + "TO_PATH");
	}

	@Test
	public void downloadsIntoTheCacheOnce() throws Exception {
		String key = url("/song.mp3");
		host.start(action("DOWNLOAD", "FROM_URI", key));
		// Checked right after the start command, before the download has had time to finish.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		String path = await("DOWNLOADED", "FROM_URI", key).getStringExtra(EXTRA + "TO_PATH");
		assertNotNull(find("DOWNLOADING", "FROM_URI", key));
		assertEquals(service.getFilePath(key), path);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isDownloaded(key));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);

		// A second request for a cached key is answered at once: ALREADY_IN_CACHE is found without
		// waiting, foreground is stopped, and the item's status becomes READY.
		host.start(action("DOWNLOAD", "FROM_URI", key));
		assertNotNull(find("ALREADY_IN_CACHE", "FROM_URI", key));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(CacheItem.Status.READY, service.getItem(key).status);
	}

	@Test
	public void failedDownloadsAreErrors() throws Exception {
		// One key gets a 404 and the other an html content type; each must reach ERROR without
		// being marked downloaded.
		for (String key : new String[] { url("/missing.mp3"), url("/page.html") }) {
			host.start(action("DOWNLOAD", "FROM_URI", key));
			host.until(() -> service.getItem(key).status == CacheItem.Status.ERROR);
			assertFalse(service.isDownloaded(key));
		}
		// Exactly two ERROR broadcasts, one for each failed key.
		host.until(() -> broadcasts.stream().filter(b -> b.getAction().endsWith("ERROR")).count() == 2);

		try {
			// While offline, enqueueDownload refuses the request, returning false and leaving
			// foreground.
			goOffline();
			assertFalse(service.enqueueDownload(url("/song.mp3")));
			assertTrue(shadowOf(service).isForegroundStopped());
		}
		finally {
			// Connectivity is restored even when an assertion fails, because NetworkChecker keeps
			// its state in a static field.
			host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			host.until(NetworkChecker::isAvailable);
		}
	}

	@Test
	public void cancelStopsRunningAndQueuedDownloads() throws Exception {
		String running = url("/slow.mp3");
		String queued = url("/song.mp3");
		service.enqueueDownload(running);
		service.enqueueDownload(queued);
		// Once the slow download has started, the second download is still QUEUED behind it.
		await("DOWNLOADING", "FROM_URI", running);
		assertEquals(CacheItem.Status.QUEUED, service.getItem(queued).status);
		service.cancelDownload(running);
		service.cancelDownload(queued);
		// Waits until no started-service intent is pending, so both cancellations have been
		// handled before the stalled response is released.
		host.until(() -> shadowOf(host.app).peekNextStartedService() == null);
		slowRelease.countDown();
		host.until(() -> service.getItem(running).status == CacheItem.Status.CANCELLED && service.getItem(queued).status == CacheItem.Status.CANCELLED);
		// Cancellation leaves no file behind, whether the download was running or only queued.
		assertFalse(new File(service.getFilePath(running)).exists());
		assertFalse(new File(service.getFilePath(queued)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String key = url("/song.mp3");
		String path = download(key);
		// Deletion is checked while offline, so it must not depend on the network.
		goOffline();
		host.start(action("DELETE", "FROM_URI", key));
		await("DELETED", "FROM_URI", key);
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(key));
		assertEquals(CacheItem.Status.READY, service.getItem(key).status);
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception {
		service.switchToCache("c1");
		String key = url("/song.mp3");
		String path = download(key);
		await("SAVED", "FILENAME", "c1");
		broadcasts.clear();
		service.setItemStatus("k1", CacheItem.Status.READY);
		// An empty FILENAME saves the current cache, c1, as the SAVED awaited below for c1 shows.
		host.start(action("SAVE_CACHE", "FILENAME", ""));
		// The saver writes while its SAVED waits on the main looper; k2 changes after the write
		host.start(shadowOf(host.app).getNextStartedService());
		// Polls for up to about 10 seconds (2000 × 5 ms) until k1 is in the file, so k2 is set
		// only after that write.
		for (int i = 0; i < 2000 && !saved("c1", "k1"); i++)
			Thread.sleep(5);
		service.setItemStatus("k2", CacheItem.Status.READY);
		// This SAVED belongs to the write that ran before k2 changed, so k2 reaches the file only
		// through the save that happens on stop.
		await("SAVED", "FILENAME", "c1");

		// Stopping the service writes c1 once more, and this write includes k2.
		host.stop(AudioCacheService.class);
		host.until(() -> saved("c1", "k2"));
		// The new service must not already know key; it only becomes downloaded after
		// switchToCache loads c1 from its file.
		AudioCacheService.registerCache("c1", null);
		service = startService();
		assertFalse(service.isTracked(key));
		service.switchToCache("c1");
		await("LOADED", "FILENAME", "c1");
		assertTrue(service.isDownloaded(key));
		assertEquals(path, service.getFilePath(key));
	}

	@Test
	public void switchSavesAndMergeFoldsInAStoredCache() throws Exception {
		// The switch to s1, which was never saved, ends in an ERROR broadcast whose FILE extra is
		// empty.
		service.switchToCache("s1");
		await("ERROR", "FILE", "");
		service.setItemFlag("k1", true);
		service.setItemStatus("k1", CacheItem.Status.DOWNLOADED);
		// Switching away saves s1 with k1, and the new current cache s2 does not contain k1.
		service.switchToCache("s2");
		await("SAVED", "FILENAME", "s1");
		assertFalse(service.isTracked("k1"));

		// Merging folds s1's k1 into the current cache, after which the s1 file is removed.
		service.mergeCache("s1");
		await("LOADED", "FILENAME", "s1");
		assertTrue(service.isDownloaded("k1"));
		host.until(() -> !host.app.getFileStreamPath("s1").exists());
		// A second merge of the removed s1 and merges of a name that was never saved start no
		// pending work: after the first miss a notfound_ entry for the name is stored in the
		// AudioCacheService preferences, and the last assert finds no started intent.
		service.mergeCache("s1");
		service.mergeCache("never-saved");
		host.until(() -> host.app.getSharedPreferences("AudioCacheService", 0).contains("notfound_never-saved"));
		service.mergeCache("never-saved");
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheIsRecordedInIt() throws Exception {
		// The download is queued while a is current and finishes after the switch to b.
		service.switchToCache("a");
		await("ERROR", "FILE", "");
		String key = url("/song.mp3");
		service.enqueueDownload(key);
		service.switchToCache("b");
		// The result is recorded in a's saved file with the same path, and the now-current b does
		// not track the key.
		String path = await("DOWNLOADED", "FROM_URI", key).getStringExtra(EXTRA + "TO_PATH");
		AudioCacheMap other = AudioCacheLoader.read(host.app, "a");
		assertTrue(other.isDownloaded(key));
		assertEquals(path, other.getFilePath(key));
		assertFalse(service.isTracked(key));
	}

	@Test
	public void boundOperationsAnswerFromTheCurrentCache() throws Exception {
		// Bound setters act on the current cache and broadcast STATUS_CHANGE, carrying the status
		// name under STATUS.
		service.setItemStatus("k", CacheItem.Status.QUEUED);
		assertTrue(service.isTracked("k"));
		assertEquals("QUEUED", await("STATUS_CHANGE", "FILE", "k").getStringExtra(EXTRA + "STATUS"));
		// setItemInt takes the status as its ordinal.
		service.setItemInt("k", CacheItem.Status.DOWNLOADED.ordinal());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("k").status);
		// setItemStateAt sets both the item's index and its status.
		service.setItemStateAt("k", 5, CacheItem.Status.ERROR);
		assertEquals(5, service.getItem("k").index);
		assertEquals(CacheItem.Status.ERROR, service.getItem("k").status);
		// An untracked key still yields an item with READY status, and asking for it does not make
		// it tracked.
		assertSame(CacheItem.Status.READY, service.getItem("untracked").status);
		assertFalse(service.isTracked("untracked"));
	}

	@Test
	public void evictionDeletesTheEldestDownloadedFile() throws Exception {
		String key = url("/song.mp3");
		String path = download(key);
		// With a default size of N, adding N more items to the one downloaded song makes N + 1
		// entries, so the eldest entry, the song, is evicted: its file is deleted and its key is
		// dropped.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
			service.setItemStatus("k" + i, CacheItem.Status.READY);
		await("DELETED", "FROM_URI", key);
		assertFalse(new File(path).exists());
		assertFalse(service.isTracked(key));
	}
}

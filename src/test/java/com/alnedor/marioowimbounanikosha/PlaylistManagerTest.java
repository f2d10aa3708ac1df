/*
 * Runs the same scenarios against both playlist manager services, picking one per run from the
 * parameter name. Each request is an explicit intent that `Host` turns into a live service. `Host`
 * pumps the main looper and every service started along the way until the awaited local broadcast
 * arrives. Action and broadcast names come from the manager's prefix, and extras use a separate
 * extra prefix. Tests set and read the current playlist through the managers' static accessors,
 * read the stored status through `readStatus`, and close `Host` after each test so no service or
 * receiver carries over.
 */
package com.alnedor.marioowimbounanikosha;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** The jobs of both playlist managers, each started by its intents as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * `{0}` labels each run with the first value. The two prefixes come from getters whose names
	 * differ between the managers.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return asList(new Object[][] {
			{ "manager 42", Audioplayer_1588725642_a2b6f18087_PlaylistManager.getPrefix(), "com.example.player.PlaylistManager.extra." },
			{ "manager 40", Audioplayer_1588725640_a108167450_PlaylistManager.getActionPrefix(), "com.example.audioplayer.PlaylistManager.extra." } });
	}

	private final Host host = new Host();
	/**
	 * True when the run's name ends with "42". Every helper uses it to pick the class and method
	 * of the manager under test.
	 */
	private final boolean m42;
	private final String prefix;
	private final String extra;

	public PlaylistManagerTest(String name, String prefix, String extra) {
		this.m42 = name.endsWith("42");
		this.prefix = prefix;
		this.extra = extra;
	}

	@After
	public void close() {
		host.close();
	}

	private Intent intent(String action) {
		// The intent names its service class, so `Host.start` can look up or create the controller
		// for it.
		return new Intent(prefix + "action." + action, null, host.app,
				m42 ? Audioplayer_1588725642_a2b6f18087_PlaylistManager.class : Audioplayer_1588725640_a108167450_PlaylistManager.class);
	}

	private Intent send(Intent request, String... broadcasts) throws Exception {
		// Rewrites the varargs array in place, so "PLAYLIST_SAVED" becomes prefix +
		// "broadcast.PLAYLIST_SAVED".
		for (int i = 0; i < broadcasts.length; i++)
			broadcasts[i] = prefix + "broadcast." + broadcasts[i];
		return host.send(request, broadcasts);
	}

	private Playlist current() {
		return m42 ? Audioplayer_1588725642_a2b6f18087_PlaylistManager.getCurrentPlaylist() : Audioplayer_1588725640_a108167450_PlaylistManager.getLoadedPlaylist();
	}

	private void setCurrent(Playlist playlist) {
		// Sets both managers, so the manager not under test never keeps a playlist from an earlier
		// test.
		Audioplayer_1588725642_a2b6f18087_PlaylistManager.setCurrentPlaylist(playlist);
		Audioplayer_1588725640_a108167450_PlaylistManager.setLoadedPlaylist(playlist);
	}

	private PlaylistStatus status() {
		return m42 ? Audioplayer_1588725642_a2b6f18087_PlaylistManager.readStatus(host.app) : Audioplayer_1588725640_a108167450_PlaylistManager.readStatus(host.app);
	}

	private static Playlist playlist(String id, String... files) {
		// The same array fills all four `expand` arguments, which is why a file name such as
		// "Alpha" later shows up among the titles.
		return new Playlist.PlaylistExpander(id, "Mix").expand(files, files, files, files).build();
	}

	/**
	 * `SAVE_AFTER_EXPANDING` makes a successful expand end with a save, so callers wait for
	 * `PLAYLIST_SAVED`.
	 */
	private Intent expand(String filename) {
		return intent("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.audio_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.audio_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
				.putExtra(extra + "FILENAME", filename).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		setCurrent(playlist("p1", "a.mp3"));
		Intent saved = send(intent("SAVE").putExtra(extra + "FILENAME", "p1.list"), "PLAYLIST_SAVED");
		assertEquals("p1.list", saved.getStringExtra(extra + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(host.app.getFileStreamPath("p1.list").exists());
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		// The playlist is written straight to storage and the current one is cleared, so any
		// playlist present afterwards must have come from the file.
		new Playlist.PlaylistStore(playlist("p2", "b.mp3")).save(host.app, "p2.list");
		setCurrent(null);
		// Both managers offer a factory for the load intent, under different names.
		Intent load = m42 ? Audioplayer_1588725642_a2b6f18087_PlaylistManager.createLoadIntent(host.app, "p2.list")
				: Audioplayer_1588725640_a108167450_PlaylistManager.newLoadIntent(host.app, "p2.list");
		Intent loaded = send(load, "PLAYLIST_LOADED");
		assertEquals("p2", loaded.getStringExtra(extra + "PLAYLIST_ID"));
		assertEquals("p2.list", loaded.getStringExtra(extra + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(asList("b.mp3"), current().fileNames);
		// Loading also hands the playlist to `AudioService`; an equal playlist is enough here,
		// while the expand test below checks for the same instance.
		assertEquals(current(), AudioService.playlist);
	}

	@Test
	public void loadSaysWhyNothingWasLoaded() throws Exception {
		// A missing file gives `NOT_FOUND`.
		assertEquals("NOT_FOUND", send(intent("LOAD").putExtra(extra + "FILENAME", "none.list"), "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));

		new Playlist.PlaylistStore(playlist("p3")).save(host.app, "p3.list");
		// The 20 ms sleep makes the file older than the 10 ms `MAX_AGE_MILLISECS`, so the load
		// reports `STALE`.
		Thread.sleep(20);
		Intent old = intent("LOAD").putExtra(extra + "FILENAME", "p3.list").putExtra(extra + "MAX_AGE_MILLISECS", 10L);
		assertEquals("STALE", send(old, "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));

		// Mode 0 writes a private file whose content cannot be read as a playlist.
		try (FileOutputStream out = host.app.openFileOutput("bad.list", 0)) {
			out.write("not a playlist".getBytes());
		}
		assertEquals("ERROR_LOADING", send(intent("LOAD").putExtra(extra + "FILENAME", "bad.list"), "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
		// An empty file name gives an `ERROR` broadcast rather than `PLAYLIST_NOT_LOADED`.
		assertEquals("ERROR_LOADING", send(intent("LOAD").putExtra(extra + "FILENAME", ""), "ERROR").getStringExtra(extra + "STATUS"));
	}

	@Test
	public void expandsFromResourcesAndSaves() throws Exception {
		// Manager 42 expands the current playlist's tracks; manager 40 gives just the arrays' tracks
		setCurrent(playlist("p4", "Alpha"));
		// Listening starts before the request so that `PLAYLIST_EXPANDED`, which arrives before
		// `PLAYLIST_SAVED`, is captured.
		List<Intent> expanded = host.listen(prefix + "broadcast.PLAYLIST_EXPANDED");
		send(expand("p4.list"), "PLAYLIST_SAVED");
		assertEquals("p4", expanded.get(0).getStringExtra(extra + "PLAYLIST_ID"));
		// Manager 42 appends the resource tracks after the existing "Alpha"; manager 40 keeps only
		// "Track 1" and "Track 2".
		assertEquals(m42 ? asList("Alpha", "Track 1", "Track 2") : asList("Track 1", "Track 2"), current().titles);
		assertSame(current(), AudioService.playlist);
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		// Reading the saved file back shows that the save wrote the expanded playlist, not the
		// original one.
		store.load(host.app, "p4.list");
		assertEquals(current().fileNames, store.read(host.app).fileNames);
		assertEquals(current().titles, store.read(host.app).titles);
	}

	@Test
	public void expandAndSaveNeedACurrentPlaylist() throws Exception {
		setCurrent(null);
		// With no current playlist, both expand and save fail with their own status, and no file
		// is written.
		assertEquals("ERROR_EXPANDING", send(expand("p5.list"), "ERROR").getStringExtra(extra + "STATUS"));
		assertEquals("ERROR_SAVING", send(intent("SAVE").putExtra(extra + "FILENAME", "p5.list"), "ERROR").getStringExtra(extra + "STATUS"));
		assertFalse(host.app.getFileStreamPath("p5.list").exists());
	}

	@Test
	public void cancelReachesTheRunningAndTheQueuedRequest() throws Exception {
		// A load of a pipe blocks until something writes to it, so the expand waits behind it
		File pipe = host.app.getFileStreamPath("pipe.list");
		// The files directory may not exist yet, and `mkfifo` needs its parent directory.
		pipe.getParentFile().mkdirs();
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		setCurrent(playlist("p6"));
		List<Intent> errors = host.listen(prefix + "broadcast.ERROR");
		// `host.start` does not wait, so the load blocks on the pipe while the expand and the
		// cancel are queued behind it.
		host.start(intent("LOAD").putExtra(extra + "FILENAME", "pipe.list"));
		host.start(expand("p6.list"));
		host.start(intent("CANCEL"));
		// Opening the pipe for writing and closing it releases the blocked load.
		new FileOutputStream(pipe).close();
		host.until(() -> errors.size() >= 2);
		// After the two errors arrive, the services run for another 200 ms so that any third error
		// would also be counted.
		long settled = System.currentTimeMillis() + 200;
		host.until(() -> System.currentTimeMillis() > settled);
		assertEquals(2, errors.size());
		// The expand ran last, so its cancelled state is the stored one.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(extra + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(extra + "STATUS"));
	}

	@Test
	public void statusQueriesAnswerFromTheStoredStatus() {
		for (PlaylistStatus stored : PlaylistStatus.values()) {
			// The preference file is named after the prefix without its last character; `commit`
			// writes synchronously, so `readStatus` sees the value at once.
			host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", stored.name()).commit();
			assertEquals(stored, status());
			boolean expanding = stored == PlaylistStatus.EXPANDING;
			// Manager 42 has combined queries and manager 40 has separate ones, but in both,
			// `EXPANDING` also counts as loading and as saving.
			assertEquals(expanding, m42 ? Audioplayer_1588725642_a2b6f18087_PlaylistManager.isExpanding(host.app) : Audioplayer_1588725640_a108167450_PlaylistManager.isExpanding(host.app));
			assertEquals(expanding || stored == PlaylistStatus.LOADING, m42 ? Audioplayer_1588725642_a2b6f18087_PlaylistManager.isLoadingOrExpanding(host.app) : Audioplayer_1588725640_a108167450_PlaylistManager.isLoading(host.app));
			assertEquals(expanding || stored == PlaylistStatus.SAVING, m42 ? Audioplayer_1588725642_a2b6f18087_PlaylistManager.isSavingOrExpanding(host.app) : Audioplayer_1588725640_a108167450_PlaylistManager.isSaving(host.app));
		}
	}
}

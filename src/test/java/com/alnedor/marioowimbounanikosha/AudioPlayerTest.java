/*
 * Tests run the Audioplayer_1588725642_a2b6f18087 activity as Robolectric builds and sets it up,
 * covering its two-track playlist, the rows filled from track metadata, and the track info dialog.
 * Metadata is faked per URI through ShadowMediaMetadataRetriever, as tags or an exception, before
 * open() is called, because reading begins as the screen comes up. open() destroys any earlier
 * screen, so a second call shows how the saved playlist is used. A tap ends either in the info
 * editor, which is tracked through player.editingTrackInfo, or in a failure toast.
 */
package com.alnedor.marioowimbounanikosha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio player screen, started as Android starts it, with its playlist service. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	private static final String TRACK1 = "https://audio.example.com/tracks/track1.mp3";
	private static final String TRACK2 = "https://audio.example.com/tracks/track2.mp3";

	private final Host host = new Host();
	private ActivityController<Audioplayer_1588725642_a2b6f18087> screen;
	private Audioplayer_1588725642_a2b6f18087 player;

	/**
	 * Registers one fake tag value for uri with the shadow retriever.
	 */
	private void tag(String uri, int key, String value) {
		ShadowMediaMetadataRetriever.addMetadata(uri, key, value);
	}

	@After
	public void close() {
		screen.destroy();
		host.close();
	}

	/**
	 * Both playlist entries arrive after setup, so open waits for them.
	 */
	private void open() throws Exception {
		if (screen != null)
			screen.destroy();
		player = (screen = Robolectric.buildActivity(Audioplayer_1588725642_a2b6f18087.class).setup()).get();
		host.until(() -> player.items.size() == 2);
	}

	private ListView list() {
		// The track list is the first child of the activity's content view.
		return (ListView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
	}

	private String row(int position, int line) {
		return ((TextView) list().getChildAt(position).findViewById(line)).getText().toString();
	}

	/** Taps a track and waits until its info dialog or the toast of a failed read shows. */
	private void tap(int position) throws Exception {
		// The dialog shows at once; the wait then lasts until the tag read ends, either in the
		// editor or in a toast.
		list().performItemClick(list().getChildAt(position), position, position);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.until(() -> player.editingTrackInfo || ShadowToast.getTextOfLatestToast() != null);
	}

	private String field(int id) {
		return ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void listsThePlaylistExpandedOnceThenLoaded() throws Exception {
		open();
		assertEquals("Track 2", player.items.get(1).title);
		assertEquals("The second track", player.items.get(1).description);
		// The first open expands the playlist and saves it to PLAYLIST_FILE; the second open finds
		// that file, and its status is FRESH.
		host.until(() -> Audioplayer_1588725642_a2b6f18087_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
		assertTrue(host.app.getFileStreamPath(Audioplayer_1588725642_a2b6f18087.PLAYLIST_FILE).exists());

		open();
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1588725642_a2b6f18087_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void rowsShowMetadataAndSomeErrorTypesAreKept() throws Exception {
		tag(TRACK1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		tag(TRACK1, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
		// Reading TRACK2 throws IllegalArgumentException, which MetadataRetriever.retrieve reports
		// as ERROR_BAD_URI.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2), new IllegalArgumentException("bad uri"));
		open();
		// A duration of 61000 ms is shown as 01:01 after the artist on the row's second line.
		host.until(() -> player.metadataErrorCode != null && row(0, android.R.id.text2).startsWith("Singer - 01:01"));
		assertTrue(player.metadataErrorCode.contains("bad uri"));

		AudioItem item = player.items.get(1);
		// ERROR_NO_METADATA keeps the earlier error code, while ERROR_UNREADABLE replaces it.
		new Audioplayer_1588725642_a2b6f18087.MetadataListener(player, item).onError("none", MetadataRetriever.ERROR_NO_METADATA);
		assertTrue(player.metadataErrorCode.contains("bad uri"));
		new Audioplayer_1588725642_a2b6f18087.MetadataListener(player, item).onError("unreadable", MetadataRetriever.ERROR_UNREADABLE);
		assertEquals("unreadable", player.metadataErrorCode);
	}

	@Test
	public void trackInfoIsShownAndEditedOnTheRow() throws Exception {
		tag(TRACK1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		tag(TRACK1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		tag(TRACK1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		open();
		tap(0);
		assertTrue(player.editingTrackInfo);
		// The four fields are joined with | so that one assert checks them all.
		assertEquals("Song|Singer|Album|", field(R.id.track_info_title) + "|" + field(R.id.track_info_artist) + "|" + field(R.id.track_info_album) + "|" + field(R.id.track_info_description));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.track_info_title)).setText("Renamed");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog ends editing and shows the new title on the row's first line.
		host.until(() -> !player.editingTrackInfo && row(0, android.R.id.text1).equals("Renamed"));
	}

	@Test
	public void noTagsGiveEmptyFieldsAndAFailedReadOnlyAToast() throws Exception {
		// TRACK1 has no tags, while reading TRACK2 throws.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2), new RuntimeException("unreadable"));
		open();
		tap(0);
		assertTrue(player.editingTrackInfo);
		// A track without tags still opens the editor, with every field empty.
		assertEquals("|||", field(R.id.track_info_title) + "|" + field(R.id.track_info_artist) + "|" + field(R.id.track_info_album) + "|" + field(R.id.track_info_description));
		ShadowDialog.getLatestDialog().dismiss();
		host.until(() -> !player.editingTrackInfo);

		// A failed read only shows the unable_to_get_track_info toast and never opens the editor.
		tap(1);
		assertFalse(player.editingTrackInfo);
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}

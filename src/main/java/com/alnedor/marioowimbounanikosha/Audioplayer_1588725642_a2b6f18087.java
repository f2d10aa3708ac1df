/*
 * The screen asks its playlist manager service to load the saved playlist, and the local broadcast
 * that answers either shows that playlist or, when none was saved, starts a new one expanded from
 * resource arrays. Each shown track gets its metadata read in the background, and its row is
 * filled in when the result arrives. Tapping a track shows dialog 3 while its tags are read with a
 * time-out; one callback then removes dialog 3 and either fills the trackInfo fields and shows
 * dialog 2 for editing, or shows a failure toast. The trackInfo fields are state shared between
 * those callbacks and onCreateDialog, so they must be set before showDialog(2) builds the dialog.
 */
package com.alnedor.marioowimbounanikosha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The audio player screen: lists the tracks of its playlist with their metadata, and shows and
 * edits a track's info when the track is tapped.
 */
public class Audioplayer_1588725642_a2b6f18087 extends AppCompatActivity
{
	static final String PLAYLIST_FILE = "Audioplayer_1588725642_a2b6f18087.playlist";
	private static final String PLAYLIST_ID = "Audioplayer_1588725642_a2b6f18087";
	/**
	 * After 15000 ms (15 s) with no result, readTags runs TagsFailedRunnable instead.
	 */
	private static final long TAGS_TIMEOUT_MILLIS = 15000;

	// The last metadata error of a bad URI or an unreadable track
	String metadataErrorCode;

	// The track whose info dialog 2 shows and edits
	String trackInfoUri;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoDescription;
	String trackInfoType;
	boolean editingTrackInfo;

	/**
	 * The adapter's backing list; rows are indexed into it by position, so it changes only on the
	 * main thread and is followed by notifyDataSetChanged.
	 */
	final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	private ArrayAdapter<AudioItem> adapter;
	/**
	 * The listed item that dialog 2's OK writes into; when no listed track has trackInfoUri it is
	 * null, and OK then changes nothing.
	 */
	private AudioItem trackInfoItem;
	/**
	 * Kept so that onDestroy and the tag callbacks can cancel it; null when no read is pending.
	 */
	private MetadataRetriever.Request tagsRequest;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent)
		{
			// Any other action (LOADED or EXPANDED, the filter's other two) shows the manager's
			// current playlist.
			if( Audioplayer_1588725642_a2b6f18087_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals( intent.getAction()))
			{
				// No saved playlist yet: a new one is expanded from the arrays in res and saved
				Audioplayer_1588725642_a2b6f18087_PlaylistManager.setCurrentPlaylist( new Playlist.PlaylistExpander( PLAYLIST_ID, getTitle().toString()).build());
				// When the manager later broadcasts EXPANDED, the else branch below shows the
				// expanded playlist.
				Intent expand = new Intent( Audioplayer_1588725642_a2b6f18087_PlaylistManager.ACTION_EXPAND, null, context, Audioplayer_1588725642_a2b6f18087_PlaylistManager.class);
				expand.putExtra( Audioplayer_1588725642_a2b6f18087_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio_files);
				expand.putExtra( Audioplayer_1588725642_a2b6f18087_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio_titles);
				expand.putExtra( Audioplayer_1588725642_a2b6f18087_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio_descriptions);
				expand.putExtra( Audioplayer_1588725642_a2b6f18087_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio_track_types);
				expand.putExtra( Audioplayer_1588725642_a2b6f18087_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
				expand.putExtra( Audioplayer_1588725642_a2b6f18087_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService( expand);
			}
			else
				showPlaylist( Audioplayer_1588725642_a2b6f18087_PlaylistManager.getCurrentPlaylist());
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);
		ListView list = new ListView( this);
		// ArrayAdapter fills text1 with toString(); getView then overwrites text1 with the title
		// and fills text2, which ArrayAdapter leaves untouched.
		adapter = new ArrayAdapter<AudioItem>( this, android.R.layout.simple_list_item_2, android.R.id.text1, items)
		{
			@Override
			public View getView( int position, View convertView, ViewGroup parent)
			{
				View row = super.getView( position, convertView, parent);
				((TextView)row.findViewById( android.R.id.text1)).setText( items.get( position).title);
				((TextView)row.findViewById( android.R.id.text2)).setText( items.get( position).details());
				return row;
			}
		};
		list.setAdapter( adapter);
		list.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id)
			{
				requestTrackInfo( items.get( position));
			}
		});
		setContentView( list);

		IntentFilter filter = new IntentFilter( Audioplayer_1588725642_a2b6f18087_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction( Audioplayer_1588725642_a2b6f18087_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction( Audioplayer_1588725642_a2b6f18087_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory( Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load is started, so the LOADED or NOT_LOADED
		// answer cannot arrive unheard.
		LocalBroadcastManager.getInstance( this).registerReceiver( playlistReceiver, filter);
		startService( Audioplayer_1588725642_a2b6f18087_PlaylistManager.createLoadIntent( this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance( this).unregisterReceiver( playlistReceiver);
		// Cancelling the pending tag read keeps its result and time-out callbacks from running
		// against this finished activity.
		cancelTagsRequest( this);
		super.onDestroy();
	}

	private void showPlaylist( Playlist playlist)
	{
		items.clear();
		// The four playlist lists are read at the same index, so each must be at least as long as
		// fileNames or get() throws IndexOutOfBoundsException.
		for( int i = 0; i < playlist.fileNames.size(); i++)
		{
			AudioItem item = new AudioItem( playlist.fileNames.get( i), playlist.trackTypes.get( i), playlist.titles.get( i), playlist.descriptions.get( i));
			items.add( item);
			// The single worker thread reads these in list order; each result redraws the list
			// through applyMetadata.
			MetadataRetriever.retrieve( item.uri, new MetadataListener( this, item));
		}
		adapter.notifyDataSetChanged();
	}

	/** Shows dialog 3 while the track's tags are read, then dialog 2 with them. */
	void requestTrackInfo( AudioItem item)
	{
		// Dialog 3 stays up until one of the three callbacks removes it.
		showDialog( 3);
		tagsRequest = MetadataRetriever.readTags( item.uri,
				new TagsReadListener( this, item),
				new NoTagsRunnable( this, item),
				new TagsFailedRunnable( this), TAGS_TIMEOUT_MILLIS);
	}

	@Override
	protected Dialog onCreateDialog( int id)
	{
		if( id == 3)
			return new AlertDialog.Builder( this).setMessage( R.string.reading_track_info).create();
		// showDialog reuses a dialog built earlier, so removeTrackInfoDialog must run before each
		// showDialog(2) for the dialog to pick up new trackInfo values.
		if( id != 2)
			return super.onCreateDialog( id);

		View view = getLayoutInflater().inflate( R.layout.track_info, null);
		final EditText title = view.findViewById( R.id.track_info_title);
		final EditText artist = view.findViewById( R.id.track_info_artist);
		final EditText album = view.findViewById( R.id.track_info_album);
		final EditText description = view.findViewById( R.id.track_info_description);
		// These values are copied once, when the dialog is built; later changes to the trackInfo
		// fields do not reach a dialog that already exists.
		title.setText( trackInfoTitle);
		artist.setText( trackInfoArtist);
		album.setText( trackInfoAlbum);
		description.setText( trackInfoDescription);
		Dialog dialog = new AlertDialog.Builder( this)
				.setTitle( R.string.track_info)
				.setView( view)
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface d, int which)
					{
						// Cancel only dismisses; either way the dismiss listener below clears
						// editingTrackInfo.
						if( trackInfoItem != null)
						{
							trackInfoItem.title = title.getText().toString();
							trackInfoItem.artist = artist.getText().toString();
							trackInfoItem.album = album.getText().toString();
							trackInfoItem.description = description.getText().toString();
							adapter.notifyDataSetChanged();
						}
					}
				})
				.setNegativeButton( android.R.string.cancel, null)
				.create();
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss( DialogInterface d)
			{
				editingTrackInfo = false;
			}
		});
		return dialog;
	}

	/** Puts retrieved metadata on the item and its row. */
	static void applyMetadata( Audioplayer_1588725642_a2b6f18087 owner, AudioItem item, TrackMetadata metadata)
	{
		// A track with no title tag keeps its title from the playlist. Artist, album and duration
		// are overwritten even when null or 0, and details() then skips them.
		if( metadata.title != null)
			item.title = metadata.title;
		item.artist = metadata.artist;
		item.album = metadata.album;
		item.duration = metadata.duration;
		owner.adapter.notifyDataSetChanged();
	}

	/** Finds the listed track that dialog 2 edits, by trackInfoUri. */
	static void findTrackInfoItem( Audioplayer_1588725642_a2b6f18087 owner)
	{
		owner.trackInfoItem = null;
		for( AudioItem item : owner.items)
			if( item.uri.equals( owner.trackInfoUri) && owner.trackInfoItem == null)
				owner.trackInfoItem = item;
	}

	/** Ends the pending tag read, so that neither its failure nor its time-out fires. */
	static void cancelTagsRequest( Audioplayer_1588725642_a2b6f18087 owner)
	{
		if( owner.tagsRequest != null)
		{
			owner.tagsRequest.cancel();
			owner.tagsRequest = null;
		}
	}

	/** Drops dialog 2 as made before, so that showDialog makes it anew with the current values. */
	static void removeTrackInfoDialog( Audioplayer_1588725642_a2b6f18087 owner)
	{
		owner.removeDialog( 2);
	}

	static final class MetadataListener implements MetadataRetriever.Listener
	{
		final Audioplayer_1588725642_a2b6f18087 owner;
		final AudioItem item;
	
		MetadataListener( Audioplayer_1588725642_a2b6f18087 audioplayer, AudioItem ai)
		{
			owner = audioplayer;
			item = ai;
		}

		@Override
		public final void onMetadata( TrackMetadata metaData)
		{
			Audioplayer_1588725642_a2b6f18087.applyMetadata( owner, item, metaData);
		}
	
		@Override
		public final void onError( String errorCode, int errorType)
		{
			// Only a bad URI or an unreadable track records the code. Other types are ignored, and any
			// earlier code is kept.
			if( errorType == MetadataRetriever.ERROR_BAD_URI || errorType == MetadataRetriever.ERROR_UNREADABLE)
				owner.metadataErrorCode = errorCode;
		}
	}

	static final class TagsReadListener implements TagsListener
	{
		final Audioplayer_1588725642_a2b6f18087 owner;
		final AudioItem item;
	
		TagsReadListener( Audioplayer_1588725642_a2b6f18087 audioplayer, AudioItem ai)
		{
			owner = audioplayer;
			item = ai;
		}
	
		@Override
		public final void onTagsRead( TrackTags result)
		{
			// When this runs, the request has already ended itself, so cancelTagsRequest only
			// clears tagsRequest. The fields are set before dialog 2 is rebuilt and shown, so that
			// the dialog reads them; a null result gives blank fields.
			owner.removeDialog( 3);
			Audioplayer_1588725642_a2b6f18087.cancelTagsRequest( owner);
			owner.trackInfoUri = item.uri;
			if( result != null)
			{
				owner.trackInfoTitle = result.title;
				owner.trackInfoArtist = result.artist;
				owner.trackInfoAlbum = result.album;
			}
			else
			{
				owner.trackInfoTitle = "";
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
			}
			// The description is not taken from the tags or the item, so dialog 2 always opens
			// with it empty, and OK blanks the item's description unless one is typed.
			owner.trackInfoDescription = "";
			owner.trackInfoType = item.trackType;
			Audioplayer_1588725642_a2b6f18087.findTrackInfoItem( owner);
			owner.editingTrackInfo = true;
			Audioplayer_1588725642_a2b6f18087.removeTrackInfoDialog( owner);
		
			owner.showDialog( 2);
		}
	}

	static final class NoTagsRunnable implements Runnable
	{
		final Audioplayer_1588725642_a2b6f18087 owner;
		final AudioItem item;
	
		NoTagsRunnable( Audioplayer_1588725642_a2b6f18087 audioplayer, AudioItem ai)
		{
			owner = audioplayer;
			item = ai;
		}
	
		@Override
		public final void run()
		{
			owner.removeDialog( 3);
			Audioplayer_1588725642_a2b6f18087.cancelTagsRequest( owner);
			// Dialog 2 is removed before the fields are set; the order does not matter, as long as
			// both happen before showDialog(2).
			Audioplayer_1588725642_a2b6f18087.removeTrackInfoDialog( owner);
			owner.trackInfoUri = item.uri;
			owner.trackInfoTitle = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoDescription = "";
			owner.trackInfoType = item.trackType;
			Audioplayer_1588725642_a2b6f18087.findTrackInfoItem( owner);
			owner.editingTrackInfo = true;
		
			owner.showDialog( 2);
		}
	}

	static final class TagsFailedRunnable implements Runnable
	{
		final Audioplayer_1588725642_a2b6f18087 owner;
	
		TagsFailedRunnable( Audioplayer_1588725642_a2b6f18087 audioplayer)
		{
			owner = audioplayer;
		}

		@Override
		public final void run()
		{
			// Reached on an exception or the time-out; only dialog 3 goes, and the trackInfo
			// fields and dialog 2 are left as they were.
			owner.removeDialog( 3);
			Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so the static isLoading, isSaving and isExpanding helpers can query
 * progress from other components. The static loadedPlaylist links the actions: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out. Cancel requests arrive through
 * onStartCommand on the main thread, which sets a volatile flag and cancels the current store or
 * expander; the worker thread checks these after each step.
 */
package com.alnedor.marioowimbounanikosha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588725640_a108167450_PlaylistManager extends IntentService
{
	// Load an existing playlist from a file
	private static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1588725640_a108167450.PlaylistManager.action.LOAD";
	
	// Expand a playlist given resource string-arrays of files, titles, descriptions and track types
	private static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1588725640_a108167450.PlaylistManager.action.EXPAND";
	
	// Save a playlist to a file
	private static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1588725640_a108167450.PlaylistManager.action.SAVE";
	
	// Cancel any current actions
	private static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1588725640_a108167450.PlaylistManager.action.CANCEL";
	
	// Successfully expanded playlist
	private static final String ACTION_PLAYLIST_EXPANDED = "com.example.audioplayer.Audioplayer_1588725640_a108167450.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Successfully loaded playlist
	private static final String ACTION_PLAYLIST_LOADED = "com.example.audioplayer.Audioplayer_1588725640_a108167450.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// Unable to load playlist
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audioplayer_1588725640_a108167450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Successfully saved playlist
	private static final String ACTION_PLAYLIST_SAVED = "com.example.audioplayer.Audioplayer_1588725640_a108167450.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// An error occurred expanding /loading/saving/cancellation expansion or loading
	private static final String ACTION_ERROR = "com.example.audioplayer.Audioplayer_1588725640_a108167450.PlaylistManager.broadcast.ERROR";
	
	// Name of file in which playlist is saved
	private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
	
	// ID of a playlist
	private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
	
	// Current load/expand/save status name
	private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
	
	// Resource ID of a files array in an XML resource string-array
	private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	
	// Resource ID of a titles array in an XML resource string-array
	private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	
	// Resource ID of descriptions array in an XML resource string-array
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Resource ID of track types array in an XML resource string-array
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Flag to specify whether playlist should be saved to a file after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Age that a playlist file must be less than in order to be used
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Name of preferences file used to save settings
	private static final String PREFS_NAME = "com.example.audioplayer.Audioplayer_1588725640_a108167450.PlaylistManager";
	
	// Name of property in which playlist load/expand/save/cancel status is stored 
	private static final String PROPNAME_STATUS = "STATUS";

	// Playlist Store and Expander
	private volatile Playlist.PlaylistStore store;
	/**
	 * Both are volatile because the worker thread replaces them on each request, while
	 * onStartCommand and onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// Current loaded playlist
	private static Playlist loadedPlaylist = null;
	
	// Cancellation flag
	private volatile boolean cancelled;

	// Current load/expand/save status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// Creates an intent to load a saved playlist
	static Intent newLoadIntent( Context context, String filename)
	{
		// The intent class selects this service and the action selects the branch in
		// onHandleIntent.
		Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1588725640_a108167450_PlaylistManager.class);
		intent.putExtra( EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAgeMillisecs > 0. The one-day default in onHandleIntent is used only when this extra
		// is absent.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Acquire playlist and check whether still fresh, and load into memory 
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// A new store is made for each load, so a cancel from onStartCommand reaches the store now
		// in use.
		store = new Playlist.PlaylistStore();
		if( store != null)
			try
			{
				// The time is read before load(), so age is measured from when the request
				// started, not from when the file finished opening.
				long currentTimeMillis = System.currentTimeMillis();
				store.load( this, filename);
				// If the store reports cancelled or finished, nothing is read: the method returns
				// null and leaves the status as the caller set it.
				if( !store.isCancelled() && !store.isFinished())
				{
					long age = currentTimeMillis - store.timestamp;
					// Example: with a one-day limit of 86,400,000 ms and a file stamped 90,000,000
					// ms before now, age exceeds the limit, so the result is STALE and null. A
					// timestamp later than now gives a negative age, which also counts as stale.
					if( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs))
					{
						setStatus( PlaylistStatus.STALE);
					}
					else
					{
						playlist = store.read( this);
						setStatus( PlaylistStatus.FRESH);
						// AudioService is told here, before handleActionLoad checks for
						// cancellation, so it hears of the playlist even if the request is later
						// reported as CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch( FileNotFoundException fe)
			{
				setStatus( PlaylistStatus.NOT_FOUND);
			}
			catch( IOException ie)
			{
				ie.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING);
			}
		
		return playlist;
	}
	
	// Returns the current load/expand/save status for a playlist, from shared preferences
	static PlaylistStatus readStatus( ContextWrapper w)
	{
		// UNKNOWN is returned when nothing has been saved yet. Stored values come from saveStatus
		// using name(), so valueOf maps them back to the same constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = w.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null && prefs.contains( PROPNAME_STATUS))
			status = PlaylistStatus.valueOf( prefs.getString( PROPNAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	// Returns the prefix shared by this service's action and broadcast names
	public static String getActionPrefix()
	{
		// Gives the preferences name followed by a dot.
		return PREFS_NAME + ".";
	}
	
	// Sets the playlist used by the EXPAND and SAVE actions
	static void setLoadedPlaylist( Playlist playlist)
	{
		// Static, so it is shared by every instance of the service in the process and is kept
		// after this instance is destroyed.
		loadedPlaylist = playlist;
	}
	
	// Saves playlist to specified file
	private void savePlaylist( Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the write and ends at ERROR_SAVING
		// with an error broadcast.
		if( playlist != null && filename != null && !"".equals( filename))
		{
			setStatus( PlaylistStatus.SAVING);
			// A store wrapping the playlist replaces any earlier one. onDestroy does not cancel it
			// while the status is SAVING.
			store = new Playlist.PlaylistStore( playlist);
			if( store == null)
				return;
			try
			{
				store.save( this, filename);
				setStatus( PlaylistStatus.SAVED);
				broadcastSaved( filename);
				return;
			}
			catch( IOException ie)
			{
				ie.printStackTrace();
			}
		}
		// Reached for invalid arguments and when save throws an IOException. A successful save
		// returns earlier.
		setStatus( PlaylistStatus.ERROR_SAVING);
		broadcastError( filename, null);
	}
	
	/**
	 * The field feeds broadcastError and the NOT_LOADED broadcast; the preference feeds readStatus
	 * in other components. So each branch sets the status before it broadcasts.
	 */
	private void setStatus( PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus( PROPNAME_STATUS, newStatus);
	}
	
	private void saveStatus( String name, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor;
		if( prefs != null && ( prefsEditor = prefs.edit()) != null)
		{
			prefsEditor.putString( name, value.name());
			// commit writes synchronously, which is acceptable here because it runs on the worker
			// thread. When it returns, readStatus in the same process sees the new value.
			prefsEditor.commit();
		}
	}
	
	private void broadcastSaved( String filename)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast( broadcastIntent);
	}
	
	private void broadcastError( String filename, String playlistId)
	{
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( ACTION_ERROR);
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, which is why callers call setStatus before
        // broadcastError.
        broadcastIntent.putExtra( EXTRA_STATUS, status.name());
        if( filename != null)
        	broadcastIntent.putExtra( EXTRA_FILENAME, filename);
        if( playlistId != null)
        	broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast( broadcastIntent);
	}

	/**
	 * Null until a load, expand or setLoadedPlaylist has supplied a playlist.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	// Returns true if currently expanding a playlist
	static boolean isExpanding( ContextWrapper w)
	{
		return readStatus( w) == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if currently loading or expanding a playlist
	static boolean isLoading( ContextWrapper w)
	{
		PlaylistStatus stat = readStatus( w);
		// EXPANDING counts as loading because expansion builds a new playlist in memory.
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;		
	}
	
	// Returns true if currently saving or expanding a playlist
	static boolean isSaving( ContextWrapper w)
	{
		PlaylistStatus stat = readStatus( w);
		// EXPANDING also counts as saving because an expand request can end with a save.
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance( this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any file I/O that might be still going on
		if( status != PlaylistStatus.SAVING)
			if( store != null && ( store.isLoading() || store.isSaving()))
				store.cancelReason = Playlist.PlaylistStore.CancelReason.USER_CANCELLED;
		if( expander != null && ( expander.isLoading() || expander.isExpanding()))
			expander.cancel();
		super.onDestroy();
	}
	
	public Audioplayer_1588725640_a108167450_PlaylistManager()
	{
        // IntentService uses this name for its worker thread.
        super( "Audioplayer_1588725640_a108167450_PlaylistManager");
	}

	@Override
	protected void onHandleIntent( Intent intent)
	{
		// The framework may pass a null intent, for example on restart, and there is nothing to do
		// then.
		if( intent == null)
			return;
		final String action = intent.getAction();
        if( ACTION_LOAD.equals( action))
        {
        	setStatus( PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra( EXTRA_FILENAME);
        	// 1000 × 86400 = 86,400,000 ms.
        	final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000L * 86400L);   // 1 day
        	if( filename == null || "".equals( filename))
        	{
        		setStatus( PlaylistStatus.ERROR_LOADING);
        		broadcastError( filename, null);
        	}
        	else
	            handleActionLoad( filename, maxAgeMillisecs);
        }
        else if( ACTION_EXPAND.equals( action))
        {
        	setStatus( PlaylistStatus.EXPANDING);
        	// Copied to a local so that a setLoadedPlaylist call during expansion cannot change
        	// the playlist this request works on.
        	final Playlist copyOfLoadedPlaylist = loadedPlaylist;
        	if( copyOfLoadedPlaylist == null)
        	{
        		setStatus( PlaylistStatus.ERROR_EXPANDING);
        		broadcastError( null, null);
        		return;
        	}
        	final String id = copyOfLoadedPlaylist.playlistId;
            // A missing extra gives 0. Resources.getStringArray throws NotFoundException for an ID
            // that does not exist, so all four must name real string-array resources.
            final int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String filename = intent.getStringExtra( EXTRA_FILENAME);
        	// An empty filename turns off the save. A null filename passes this test, and
        	// savePlaylist then reports ERROR_SAVING.
        	final boolean saveAfterExpanding = !"".equals( filename) &&
        									   intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);
        	
        	final Playlist expandedPlaylist;
        	// Nothing in the class resets the flag, so after one cancel every later expand in this
        	// instance stops here.
        	if( cancelled)
        	{
        		setStatus( PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError( null, id);
        		expandedPlaylist = null;
        		return;
        	}
        	else
        		expandedPlaylist = handleActionExpand( copyOfLoadedPlaylist,
        											   filesResID, titlesResID,
        											   descriptionsResId, trackTypesResId);
        	// Cancellation is checked before the null result, so a cancelled expansion is reported
        	// as cancelled, not as an error.
        	if( expander != null && expander.isCancelled())
        	{
        		setStatus( PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError( null, id);
        	}
        	else if( expandedPlaylist == null)
        	{
        		setStatus( PlaylistStatus.ERROR_EXPANDING);
        		broadcastError( null, id);
        	}
        	else
        	{
        		setStatus( PlaylistStatus.EXPANDED);
        		AudioService.onPlaylistExpanded(expandedPlaylist);
            	if( expandedPlaylist != null)
            	{
            	    Intent broadcastIntent = new Intent();
            	    broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED);
            	    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
            	    // Replacing the shared playlist means a later SAVE writes the expanded
            	    // version.
            	    loadedPlaylist = expandedPlaylist;
            	    broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
            	    broadcastManager.sendBroadcast( broadcastIntent);
            	}
            	
	            // The save runs after the EXPANDED broadcast and moves the status on to SAVING,
	            // then SAVED or ERROR_SAVING.
	            if( saveAfterExpanding)
	            	savePlaylist( expandedPlaylist, filename);
        	}
        }
        else if( ACTION_SAVE.equals( action))
        {
        	setStatus( PlaylistStatus.SAVING);
        	savePlaylist( loadedPlaylist, intent.getStringExtra( EXTRA_FILENAME));
        }
        else if( ACTION_CANCEL.equals( action))
        {
            // Cancellation is handled in onStartCommand()
        }
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so it can stop a load or
		// expand that is already running. The cancel intent is still passed to super, and
		// onHandleIntent ignores it.
		if( intent != null && ACTION_CANCEL.equals( intent.getAction()))
		{
			cancelled = true;
			if( store != null)
				store.cancelReason = Playlist.PlaylistStore.CancelReason.USER_CANCELLED;
			if( expander != null)
				expander.cancel();
			// Asks the service to stop; onDestroy then cancels any store or expander work still
			// running.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId);
	}
	
	private void handleActionLoad( String filename, long maxAgeMillisecs)
	{
		Playlist playlist = loadPlaylist( filename, maxAgeMillisecs);

		// The expander may be one left from an earlier EXPAND in this instance, so its cancelled
		// state also counts here.
		if( cancelled || ( store != null && store.isCancelled()) || ( expander != null && expander.isCancelled()))
		{
			setStatus( PlaylistStatus.CANCELLED_LOADING);
			broadcastError( filename, null);
			return;
		}
		
        if( playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
            // Only a fresh, successfully read playlist replaces the shared one. Stale or failed
            // loads keep the previous value.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra( EXTRA_FILENAME, filename);
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast( broadcastIntent);
        }
        else
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
            // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            broadcastIntent.putExtra( EXTRA_STATUS, status.name());
            broadcastIntent.putExtra( EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast( broadcastIntent);
        }
	}
	
	private Playlist handleActionExpand( final Playlist playlist, int filesResID, int titlesResID, int descriptionsResId, int trackTypesResId)
	{
		Playlist expandedPlaylist = null;
		
		if( playlist == null)
			return null;
		Resources resources = getResources();
		if( resources == null)
			return null;
		// Assigned to the field before expanding, so onStartCommand and onDestroy can cancel this
		// expander.
		expander = new Playlist.PlaylistExpander( playlist.playlistId, playlist.title);
		if( expander != null)
		{
			String[] files = resources.getStringArray( filesResID);            		
			String[] titles = resources.getStringArray( titlesResID);
			String[] descriptions = resources.getStringArray( descriptionsResId);
			String[] trackTypes = resources.getStringArray( trackTypesResId);
			// Album-level details come from the source playlist; track details come from the four
			// resource arrays.
			expander.genre = playlist.genre;
			expander.album = playlist.album; 
			expander.artist = playlist.artist;
			expander.year = playlist.year;
			
			// The four arrays are passed in the order files, titles, descriptions, track types.
			// The result of build() becomes the new playlist, or null if the expander was never
			// created.
			expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes).build();
		}
		
		return expandedPlaylist;
	}
}

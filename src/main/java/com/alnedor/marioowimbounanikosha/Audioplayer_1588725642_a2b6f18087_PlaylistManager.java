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

/**
 * IntentService that loads, expands and saves the shared Playlist on its single worker thread.
 * Every outcome goes out as a local broadcast, and the status is also written to SharedPreferences
 * so readStatus can query it from any context.
 */
public class Audioplayer_1588725642_a2b6f18087_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * the same value.
     */
    public static final String PREFIX = "com.example.player.Audioplayer_1588725642_a2b6f18087.PlaylistManager.";

    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    
    // Extras use their own prefix
    private static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.extra.";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * setStatus stores the PlaylistStatus name under this key and readStatus parses it back with
     * valueOf, so renaming an enum constant breaks statuses that were already stored.
     */
    public static final String PREF_STATUS = "STATUS";

    private static final String PREFS_NAME = "com.example.player.Audioplayer_1588725642_a2b6f18087.PlaylistManager";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, which fits in int arithmetic. Used only when a LOAD
     * intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;  // 24 hours
    
    // The current playlist, shared with other components
    private static Playlist currentPlaylist;
    
    // Expands the current Playlist
    private volatile Playlist.PlaylistExpander expander;
    
    // True if the user cancelled
    private volatile boolean cancelled;
    
    // Status of playlist load, expand and save operations 
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loads and saves the playlist file
    private volatile Playlist.PlaylistStore store;

    // Sends local broadcasts
    private LocalBroadcastManager broadcastManager;
    
    
    /**
     * Create an intent to load a playlist file
     * @param context The current context
     * @param playlistFile The file to be loaded
     * @return The load intent
     */
    static Intent createLoadIntent(Context context, String playlistFile)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588725642_a2b6f18087_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // 0 switches off the age check in loadPlaylist, so a file loaded through this intent is
        // accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load an existing serialized Playlist file.
     * @param playlistFile The name of the playlist file
     * @param maxAge The maximum age of the file in milliseconds, 0 or less for no limit
     * @return The loaded Playlist object, null if no playlist
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge)
    {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Time is taken before load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                store.load(this, playlistFile);
                
                // If job was cancelled, don't read the object
                if (!store.isCancelled() && !store.isFinished()) {
                    // For example, now = 100,000 and timestamp = 40,000 gives an age of 60,000 ms.
                    long fileAge = now - store.timestamp;
                    // && binds tighter than ||. With maxAge <= 0 any age is accepted; otherwise an
                    // age over the limit, or a negative age (timestamp after now), counts as
                    // STALE.
                    if (maxAge <= 0 || fileAge >= 0 && fileAge <= maxAge) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is notified before the LOAD handler sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } 
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is stale, missing or unreadable, or when the store was cancelled or
        // finished. In the last two cases the status is left as it was.
        return playlist;
    }
    
    /**
     * Returns the current status of the PlaylistManager.  Status is stored in the app's Shared Preferences.
     * @param wrapper The current context
     * @return The current PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }
    
    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Set the current playlist
     * @param playlist The current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves a Playlist to a file
     * @param playlist The playlist to be saved
     * @param filename The name of the playlist file to save
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Fails without touching storage, and the error broadcast carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a CANCEL received in onStartCommand can reach it. onDestroy leaves
        // the store alone while the status is SAVING.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }
        
        try {
            store.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } 
        catch (IOException e) {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Set the current status and store it in the app's Shared Preferences
     * @param status The current PlaylistStatus
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field and the preference change together. Broadcasts read the field, and the static
        // is* helpers read the preference.
        this.status = status;
        saveStatus(PREF_STATUS, status);        
    }
    
    /**
     * Broadcast that the Playlist has been successfully saved to storage 
     * @param filename The filename that the Playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Save a status to the app's Shared Preferences
     * @param key The preference key
     * @param status The PlaylistStatus to save
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows. This runs on the worker thread.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcast an error with the current status
     * @param filename The playlist filename, may be null
     * @param playlistId The playlist ID, may be null
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so setStatus must be called before broadcastError, as
        // every caller does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns a reference to the current Playlist.
     * @return The current Playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns true if the PlaylistManager is currently expanding a Playlist
     * @return True if the PlaylistManager is currently expanding a Playlist
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        // Reflects the last stored status, not whether the service is actually running.
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING) ;
    }
    
    /**
     * Returns true if the PlaylistManager is currently loading or expanding a Playlist
     * @return True if the PlaylistManager is currently loading or expanding a Playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ;
    }
    
    /**
     * Returns true if the PlaylistManager is currently saving or expanding a Playlist
     * @return True if the PlaylistManager is currently saving or expanding a Playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ;
    }
    
    /**
     * Create an instance of PlaylistManager
     */
    public Audioplayer_1588725642_a2b6f18087_PlaylistManager()
    {
        // The IntentService constructor needs to be passed a worker thread name. 
        super("Audioplayer_1588725642_a2b6f18087_PlaylistManager");
    }
    
    /**
     * Called by the system when the service is first created, do not call this method directly.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy()
    {
        // Cancel store or expander, if running
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            // The condition skips this while the status is SAVING, so teardown does not cancel a
            // save in progress.
            store.cancelReason = Playlist.PlaylistStore.CancelReason.USER_CANCELLED;
        }
        if (expander != null && (expander.isLoading() || expander.isExpanding())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time.
     * @param intent The value passed to {@link Context#startService(Intent)}. This may be null if the service is being
     *        restarted after its process has gone away.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent is null when the system restarts the service after its process died, and
        // there is nothing to redo.
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        
        // Handle LOAD action
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the extras are validated, so isLoadingOrExpanding is true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to 24 hours.
            long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Get the Playlist file and deserialize it
            Playlist playlist = loadPlaylist(filename, maxFileAge);
            // Checked after loading because loadPlaylist does not report cancellation. This status
            // overrides whatever the load stored, and the volatile flags make main-thread writes
            // visible here.
            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast the filename and ID of the loaded playlist
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast, so receivers calling getCurrentPlaylist get
                    // the loaded playlist.
                    currentPlaylist = playlist;
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(intent1);
                }
            }
            else {
                Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells the receiver why the playlist was not loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING if the store finished without reading.
                intent1.putExtra(EXTRA_STATUS, status.name());
                intent1.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent1);
            }
        }
        
        // Handle EXPAND action
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so the whole expansion works on one playlist even if currentPlaylist is
            // replaced meanwhile.
            Playlist current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.playlistId;
            
            // Resource IDs of the string arrays used to expand the Playlist
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
            boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            // A cancel that arrived before expansion starts skips it.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.playlistId);
                return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    // Start expanding the current playlist
                    expander = new Playlist.PlaylistExpander(current.playlistId, current.title);
                    if (expander != null) {
                        // Configure expander
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander is seeded with the current playlist's fields before expand
                        // receives the resource arrays.
                        expander.fileNames = current.fileNames;
                        expander.titles = current.titles;
                        expander.trackTypes = current.trackTypes;
                        expander.descriptions = current.descriptions;
                        expander.extras = current.extras;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand discards the result even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            // Save the Playlist object, if expansion was successful
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers get the expanded playlist from
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(intent1);
                }
                // The save runs after the EXPANDED broadcast, so the stored status may then move
                // on to SAVING and SAVED.
                if(savePlaylist){
                    savePlaylist(playlist, playlistFilename);
                }
            }
            else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        // Handle SAVE action
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist makes savePlaylist report ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        
        // Handle CANCEL action
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Called by the system every time a client starts the service by calling {@link Context#startService}
     * or {@link Context#bindService}, providing the arguments it supplied and a unique integer token
     * representing the start request.
     * @param intent The Intent supplied to {@link Context#startService}, as given. This may be null if the service
     *        is being restarted after its process has gone away.
     * @param flags Additional data about this start request. Currently either 0, {@link #START_FLAG_REDELIVERY},
     *        or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to start
     * @return The value returned by the base class
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is busy. Handled only in onHandleIntent, it would wait behind the running
        // request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.cancelReason = Playlist.PlaylistStore.CancelReason.USER_CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // IntentService's onDestroy quits the worker queue; the request already running still
            // returns normally.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

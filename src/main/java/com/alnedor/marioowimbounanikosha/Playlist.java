package com.alnedor.marioowimbounanikosha;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A playlist: its tracks as parallel lists (one entry per track in fileNames, titles, descriptions
 * and trackTypes) and the fields that describe the whole list.
 */
public class Playlist implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String playlistId;
    public String title;
    public ArrayList<String> fileNames = new ArrayList<>();
    public ArrayList<String> titles = new ArrayList<>();
    public ArrayList<String> descriptions = new ArrayList<>();
    public ArrayList<String> trackTypes = new ArrayList<>();
    public HashMap<String, String> extras = new HashMap<>();
    public String genre;
    public String album;
    public String artist;
    public int year;

    /**
     * Loads a playlist file (new PlaylistStore()) or saves a playlist (new PlaylistStore(playlist))
     * in the app's private files. A file holds the time it was saved, then the serialized playlist.
     */
    public static class PlaylistStore
    {
        public enum CancelReason { USER_CANCELLED }

        /** Set from another thread to cancel; a load that sees it reads nothing. */
        public volatile CancelReason cancelReason;
        /** When the loaded or saved file was written, in milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean loaded;

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file can't be read as a playlist
         */
        public void load(Context context, String file) throws IOException
        {
            loading = true;
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(file)))) {
                timestamp = in.readLong();
                playlist = isCancelled() ? null : (Playlist) in.readObject();
            }
            catch (ClassNotFoundException | ClassCastException e) {
                throw new IOException(e);
            }
            finally {
                loading = false;
                loaded = true;
            }
        }

        public void save(Context context, String file) throws IOException
        {
            saving = true;
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
            }
            finally {
                saving = false;
            }
        }

        public Playlist read(Context context)
        {
            return playlist;
        }

        /** True only once a load has ended with nothing to read. */
        public boolean isFinished()
        {
            return loaded && playlist == null;
        }

        public boolean isCancelled()
        {
            return cancelReason != null;
        }

        public boolean isLoading()
        {
            return loading;
        }

        public boolean isSaving()
        {
            return saving;
        }
    }

    /**
     * Builds a playlist from the fields it is seeded with and the tracks that expand adds.
     */
    public static class PlaylistExpander
    {
        public ArrayList<String> fileNames = new ArrayList<>();
        public ArrayList<String> titles = new ArrayList<>();
        public ArrayList<String> descriptions = new ArrayList<>();
        public ArrayList<String> trackTypes = new ArrayList<>();
        public HashMap<String, String> extras = new HashMap<>();
        public String genre;
        public String album;
        public String artist;
        public int year;

        private final String playlistId;
        private final String title;
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean expanded;

        public PlaylistExpander(String playlistId, String title)
        {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Adds one track per entry of the arrays; stops early once cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            expanding = true;
            // Copies, so the playlist that seeded the lists is left as it was.
            fileNames = new ArrayList<>(fileNames);
            this.titles = new ArrayList<>(this.titles);
            this.descriptions = new ArrayList<>(this.descriptions);
            this.trackTypes = new ArrayList<>(this.trackTypes);
            extras = new HashMap<>(extras);
            for (int i = 0; i < files.length && !cancelled; i++) {
                fileNames.add(files[i]);
                this.titles.add(titles[i]);
                this.descriptions.add(descriptions[i]);
                this.trackTypes.add(trackTypes[i]);
            }
            expanding = false;
            expanded = true;
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.fileNames = fileNames;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.extras = extras;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artist = artist;
            playlist.year = year;
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** True until expand starts. */
        public boolean isLoading()
        {
            return !expanding && !expanded;
        }

        public boolean isExpanding()
        {
            return expanding;
        }
    }
}

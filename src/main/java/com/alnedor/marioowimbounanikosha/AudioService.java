package com.alnedor.marioowimbounanikosha;

/**
 * Told by the playlist managers about each playlist that they load or expand. Nothing here plays
 * audio: it keeps the playlist that it was last handed.
 */
public final class AudioService
{
    static volatile Playlist playlist;

    private AudioService()
    {
    }

    public static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}

/*
 * Hands out queued songs in order, and null once empty, which ends playback.
 */
package com.zenbedex.jau;

import java.util.Queue;

public class Playlist
{
    private final Queue<Song> playlist;

    public Playlist(Queue<Song> playlist)
    {
        this.playlist = playlist;
    }

    public Song getNextSong()
    {
        return playlist.poll();
    }
}

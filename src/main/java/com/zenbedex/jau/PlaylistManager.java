/*
 * Builds a random playlist whose total length reaches at least the requested number of seconds.
 * Songs are drawn without repeats until every available song is used, then at random with repeats.
 * The loop stops at the first song that brings the total to the target. For example, songs of 200
 * and 300 s and a 600 s target give both songs, then one more at random.
 */
package com.zenbedex.jau;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

public class PlaylistManager
{
    private final List<Song> availableSongs;

    public PlaylistManager(List<Song> availableSongs)
    {
        this.availableSongs = availableSongs;
    }

    public Playlist createPlaylist(int duration)
    {
        if (availableSongs.isEmpty())
        {
            // An empty list could never reach the target.
            throw new RuntimeException("No songs available");
        }

        final Queue<Song> playlist = new LinkedList<>();
        int cumulativeDuration = 0;
        final List<Song> unplayedSongs = new LinkedList<>(availableSongs);
        final Random random = new Random();

        // A target of 0 or less gives an empty playlist.
        while (cumulativeDuration < duration)
        {
            Song song;
            if (unplayedSongs.isEmpty())
            {
                song = availableSongs.get(random.nextInt(availableSongs.size()));
            }
            else
            {
                song = unplayedSongs.remove(random.nextInt(unplayedSongs.size()));
            }
            playlist.offer(song);
            cumulativeDuration += song.getDuration();
        }

        return new Playlist(playlist);
    }
}

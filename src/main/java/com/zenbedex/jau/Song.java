/*
 * Immutable description of one track: artist, title, length in whole seconds, and the content URI
 * it plays from.
 */
package com.zenbedex.jau;

import android.net.Uri;

public class Song
{
    private final String artist, title;
    private final int duration;
    private final Uri uri;

    public Song(String artist, String title, int duration, Uri uri)
    {
        this.artist = artist;
        this.title = title;
        this.duration = duration;
        this.uri = uri;
    }

    public String getArtist()
    {
        return artist;
    }

    public int getDuration()
    {
        return duration;
    }

    public String getTitle()
    {
        return title;
    }

    public Uri getUri()
    {
        return uri;
    }

    @Override
    public String toString()
    {
        // Whole minutes and zero-padded seconds, e.g. 185 s prints [3:05].
        return String.format("%s - %s [%d:%02d]", artist, title, duration / 60, duration % 60);
    }
}

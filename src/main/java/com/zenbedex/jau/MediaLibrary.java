/*
 * Lists the device's music tracks from the media store for playlists. Each store query keeps only
 * tracks flagged as music that last between one and ten minutes. It maps each row to a Song with a
 * content URI and a duration in seconds. The public method returns nothing without storage
 * permission; otherwise it joins the internal store's tracks and then the external store's.
 */
package com.zenbedex.jau;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaLibrary
{
    /**
     * Duration bounds in milliseconds, both inclusive: 60,000 to 600,000.
     */
    private static final long MAX_SONG_DURATION_MILLIS = 10 * DateUtils.MINUTE_IN_MILLIS;
    private static final long MIN_SONG_DURATION_MILLIS = DateUtils.MINUTE_IN_MILLIS;

    private List<Song> getAvailableSongs(Context context, Uri mediaStorageContentUri)
    {
        final List<Song> availableSongs = new ArrayList<>();
        // The values are written into the selection text, so no selection arguments are passed.
        final String selection = String.format("%s = %d AND %s >= %d AND %s <= %d",
                                                MediaStore.Audio.Media.IS_MUSIC, 1,
                                                MediaStore.Audio.Media.DURATION, MIN_SONG_DURATION_MILLIS,
                                                MediaStore.Audio.Media.DURATION, MAX_SONG_DURATION_MILLIS);
        final Cursor songs = context.getContentResolver().query(mediaStorageContentUri, new String[]{
                                                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
                                                    MediaStore.Audio.Media.TITLE,
                                                    MediaStore.Audio.Media.DURATION},
                                                selection, null, null);
        // A null cursor yields an empty list.
        if (songs == null)
        {
            return availableSongs;
        }

        while (songs.moveToNext())
        {
            // Columns are read by their place in the projection: 0 id, 1 artist, 2 title, 3
            // duration.
            final Uri songUri = ContentUris.withAppendedId(mediaStorageContentUri, songs.getLong(0));
            // Milliseconds to whole seconds by integer division, e.g. 185,700 ms gives 185.
            availableSongs.add(new Song(songs.getString(1), songs.getString(2), (int) (songs.getLong(3) / DateUtils.SECOND_IN_MILLIS), songUri));
        }
        songs.close();

        return availableSongs;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public List<Song> getAvailableSongs(Context context)
    {
        if (!PermissionUtils.isGranted(context, android.Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            // Collections.emptyList is immutable, unlike the list returned when the permission is
            // held.
            return Collections.emptyList();
        }

        final List<Song> availableSongs = getAvailableSongs(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
        // Internal tracks come first, then external ones.
        availableSongs.addAll(getAvailableSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));

        return availableSongs;
    }
}

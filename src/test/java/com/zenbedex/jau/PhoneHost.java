package com.zenbedex.jau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * What a phone would hold, for the tests and the README's start: a media store, the media files,
 * the audio hardware's capture ranges and the user's answers to permission requests.
 */
public class PhoneHost
{
    /**
     * A phone's screen, which the whole layout fits.
     */
    public static final String SCREEN = "w411dp-h891dp";

    /**
     * The media store: one SQLite table per volume (internal, external), queried with the app's
     * selection and projection.
     */
    public static class MediaStoreProvider extends ContentProvider
    {
        private SQLiteDatabase database;

        @Override
        public boolean onCreate()
        {
            database = SQLiteDatabase.create(null);
            for (String volume : new String[]{"internal", "external"})
            {
                database.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, artist TEXT, title TEXT, duration INTEGER, is_music INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return database.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return ContentUris.withAppendedId(uri, database.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    /**
     * The audio hardware: a device's capture sizes and rate, which Robolectric leaves native.
     */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer
    {
        @Implementation
        protected static int[] getCaptureSizeRange()
        {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate()
        {
            return 20000;
        }
    }

    private final MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

    /**
     * Adds a song to the volume's table and its file to the media player's world.
     */
    public void addSong(Uri volumeUri, String artist, String title, int durationMillis, boolean music)
    {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DURATION, durationMillis);
        values.put(MediaStore.Audio.Media.IS_MUSIC, music ? 1 : 0);
        final Uri songUri = mediaStore.insert(volumeUri, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), songUri),
                new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    public static void grant(String... permissions)
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Answers the activity's last permission request as the system delivers the answer.
     */
    public static String answerPermissionRequest(Activity activity, boolean granted)
    {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        final String permission = request.requestedPermissions[0];
        if (granted)
        {
            grant(permission);
        }
        final Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        return permission;
    }

    /**
     * The analytics hits that the tracker stand-in logged, in order.
     */
    public static List<String> hits()
    {
        final List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
        {
            hits.add(item.msg);
        }
        return hits;
    }
}

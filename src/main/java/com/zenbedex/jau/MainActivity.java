/*
 * Runs the app's single screen. A toggle starts a timed session: the clock runs toward a stop
 * time, and a playlist long enough to fill that time plays. The elapsed minute is spoken each
 * minute, and a visualizer draws the player's audio. onCreate builds the parts in a fixed order,
 * then asks for storage permission and after it audio-recording permission, one at a time. The
 * song list and the visualizer are built once each request is settled, either right away or in
 * onRequestPermissionsResult. Usage events and timings go to an analytics tracker.
 */
package com.zenbedex.jau;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity
{
    /**
     * Request codes tell the two permission results apart in onRequestPermissionsResult; they only
     * need to differ from each other.
     */
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION = 2;
    private static final int REQUEST_CODE_RECORD_AUDIO_PERMISSION = 3;

    private static final String ANALYTICS_CATEGORY_APPLICATION = "Application";
    private static final String ANALYTICS_CATEGORY_PERMISSIONS = "Permissions";
    private static final String ANALYTICS_CATEGORY_SESSION = "Session";
    private static final String ANALYTICS_CATEGORY_SONGS = "Songs";

    private Tracker analyticsTracker;
    /**
     * Set in onCreate; onDestroy reports the time since then as the run time.
     */
    private long applicationStartTime;
    /**
     * Set when a session with music starts; reportSessionDuration measures from it, so it only has
     * meaning while such a session runs.
     */
    private long sessionStartTime;

    private FloatingActionToggleButton playStopButton;
    private Clock clock;
    private TimeAnnouncer timeAnnouncer;
    private MusicPlayer musicPlayer;
    private Typeface ubuntuLight, ubuntuBold;
    /**
     * Stays null until initAvailableSongs runs, which waits for the storage permission request to
     * be settled.
     */
    private List<Song> availableSongs;
    private SongDescription songDescription;
    private Visualization visualization;

    private void initAvailableSongs()
    {
        // Without storage permission this is an empty list, so the reported count is 0.
        availableSongs = new MediaLibrary().getAvailableSongs(this);
        AnalyticsUtils.reportEvent(analyticsTracker, ANALYTICS_CATEGORY_SONGS, "Count", availableSongs.size());
    }

    private void initClock()
    {
        final View clockDial = findViewById(R.id.clock_dial);
        final View clockStopMark = findViewById(R.id.clock_stop_mark);
        final View clockMinutesHand = findViewById(R.id.clock_minutes_hand);
        final View clockSecondsHand = findViewById(R.id.clock_seconds_hand);
        final TextView digitalClock = findViewById(R.id.digital_clock);
        digitalClock.setTypeface(ubuntuBold);
        final TextView stopTime = findViewById(R.id.stop_time);
        stopTime.setTypeface(ubuntuLight);
        clock = new Clock(clockDial, clockStopMark, clockMinutesHand, clockSecondsHand, digitalClock, stopTime, new Clock.Listener()
        {
            @Override
            public void activityCompleted()
            {
                // post queues the change to run on the UI thread, whatever thread the clock calls
                // from.
                playStopButton.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        playStopButton.setChecked(false);
                    }
                });

                // The announcer is built after the clock, so both callbacks check it for null.
                if (timeAnnouncer != null)
                {
                    // The stop time is in seconds and integer division gives whole minutes, e.g.
                    // 1800 s announces 30 and 90 s announces 1.
                    timeAnnouncer.announceTime(clock.getStopTimeSeconds() / 60);
                }
            }

            @Override
            public void minuteElapsed(int minuteNumber)
            {
                if (timeAnnouncer != null)
                {
                    timeAnnouncer.announceTime(minuteNumber);
                }
            }
        });
    }

    private void initFonts()
    {
        // Must run before initClock and initSongDescription, which apply these typefaces to their
        // text views.
        final AssetManager assetManager = this.getAssets();
        ubuntuBold = Typeface.createFromAsset(assetManager, "fonts/Ubuntu-B.ttf");
        ubuntuLight = Typeface.createFromAsset(assetManager, "fonts/Ubuntu-L.ttf");
    }

    private void initLocale()
    {
        final Locale defaultLocale = Locale.getDefault();
        // Any language other than English switches the default to UK English; initTimeAnnouncer,
        // called later, reads this default, so announcements are spoken in English.
        if (!Locale.ENGLISH.getLanguage().equals(defaultLocale.getLanguage()))
        {
            Locale.setDefault(Locale.UK);
        }
    }

    private void initMusicPlayer()
    {
        // The listener fills the song labels for each new song and hides them on null when the
        // playlist ends; songDescription is set by initSongDescription right after, before any
        // song can play.
        musicPlayer = new MusicPlayer(this, new MusicPlayer.Listener()
        {
            @Override
            public void nowPlaying(Song song)
            {
                songDescription.setDescription(song);
            }
        });

        // This queries the media store a second time; without storage permission the query returns
        // an empty list, so the toast also shows before the permission is granted.
        if (new MediaLibrary().getAvailableSongs(this).isEmpty())
        {
            Toast.makeText(this, R.string.no_songs_available, Toast.LENGTH_LONG).show();
        }
    }

    private void initPlayStopButton()
    {
        playStopButton = findViewById(R.id.play_stop_button);
        playStopButton.setOnCheckedChangeListener(new FloatingActionToggleButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(FloatingActionToggleButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    // The clock starts even with no songs, giving a silent timed session.
                    clock.start();
                    if (!availableSongs.isEmpty())
                    {
                        // The playlist is built to last at least the clock's stop time, in
                        // seconds.
                        final PlaylistManager playlistManager = new PlaylistManager(availableSongs);
                        final Playlist playlist = playlistManager.createPlaylist(clock.getStopTimeSeconds());
                        musicPlayer.play(playlist);
                        // Seconds to milliseconds, e.g. 1800 s gives 1,800,000 ms.
                        final long sessionDurationMillis = clock.getStopTimeSeconds() * DateUtils.SECOND_IN_MILLIS;
                        AnalyticsUtils.reportTiming(analyticsTracker, ANALYTICS_CATEGORY_SESSION, "Set Duration", sessionDurationMillis);
                        sessionStartTime = System.currentTimeMillis();
                    }
                }
                else
                {
                    clock.stop();
                    musicPlayer.stop();
                    // Only a session that started music has a start time to report from.
                    if (!availableSongs.isEmpty())
                    {
                        reportSessionDuration();
                    }
                    // null hides the song labels.
                    songDescription.setDescription(null);
                }
            }
        });
    }

    private void initSongDescription()
    {
        final ViewGroup descriptionViewGroup = findViewById(R.id.song_description);
        final TextView artistTextView = findViewById(R.id.song_artist);
        artistTextView.setTypeface(ubuntuLight);
        final TextView titleTextView = findViewById(R.id.song_title);
        titleTextView.setTypeface(ubuntuBold);
        songDescription = new SongDescription(descriptionViewGroup, artistTextView, titleTextView);
    }

    private void initTimeAnnouncer()
    {
        timeAnnouncer = new TimeAnnouncer(this, Locale.getDefault());
    }

    private void initTracker()
    {
        analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        // Uncaught exceptions are reported through this tracker as well.
        analyticsTracker.enableExceptionReporting(true);
    }

    private void initVisualization()
    {
        final VisualizerView visualizerView = findViewById(R.id.visualizer);
        // Needs musicPlayer, so initMusicPlayer must have run; the visualizer listens to that
        // player's audio session.
        visualization = new Visualization(musicPlayer.getAudioSessionId(), visualizerView);
    }

    private void reportSessionDuration()
    {
        // Wall-clock time since the session started, e.g. a start 600,000 ms ago reports 600000.
        final long sessionDurationMillis = System.currentTimeMillis() - sessionStartTime;
        AnalyticsUtils.reportTiming(analyticsTracker, ANALYTICS_CATEGORY_SESSION, "Duration", sessionDurationMillis);
    }

    private boolean requestExternalStoragePermission()
    {
        // Below Jelly Bean the storage permission isn't requested and false is returned, so the
        // caller goes on at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            final String permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
            final String rationale = getResources().getString(R.string.external_storage_permission_request_message);
            // True means a request or rationale dialog is pending and the chain resumes in
            // onRequestPermissionsResult; false means the permission is already held.
            return PermissionUtils.request(this, permission, rationale, REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION);
        }

        return false;
    }

    private boolean requestRecordAudioPermission()
    {
        final String permission = android.Manifest.permission.RECORD_AUDIO;
        final String rationale = getResources().getString(R.string.record_audio_permission_request_message);
        return PermissionUtils.request(this, permission, rationale, REQUEST_CODE_RECORD_AUDIO_PERMISSION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        applicationStartTime = System.currentTimeMillis();
        setContentView(R.layout.main);
        // The tracker comes first because initAvailableSongs and the permission callbacks report
        // through it.
        initTracker();
        initLocale();
        initFonts();
        initClock();
        initTimeAnnouncer();
        initMusicPlayer();
        initSongDescription();
        // The button is wired before the song list exists; its handler reads availableSongs only
        // when pressed.
        initPlayStopButton();
        // Storage is asked first and audio only once storage is settled, so just one request is
        // open at a time; a pending request moves the rest into onRequestPermissionsResult.
        if (!requestExternalStoragePermission())
        {
            initAvailableSongs();
            if (!requestRecordAudioPermission())
            {
                initVisualization();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // isPlaying is true only while a session's music runs, so an open session's duration is
        // reported before teardown.
        if (musicPlayer.isPlaying())
        {
            reportSessionDuration();
        }
        // Releases the player; it can't be used after this.
        musicPlayer.destroy();
        clock.stop();
        if (timeAnnouncer != null)
        {
            timeAnnouncer.shutdown();
        }
        if (visualization != null)
        {
            visualization.destroy();
        }
        final long applicationRunTime = System.currentTimeMillis() - applicationStartTime;
        AnalyticsUtils.reportTiming(analyticsTracker, ANALYTICS_CATEGORY_APPLICATION, "Run Time", applicationRunTime);
    }

    /**
     * Each request carries a single permission, so grantResults[0] is its result; an interrupted
     * request delivers no results and counts as denied. The chain continues on grant or deny:
     * songs stay empty when storage is denied, and Visualization hides its view when audio
     * recording is denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        final String result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "Grant" : "Deny";
        switch (requestCode)
        {
            case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION:
                AnalyticsUtils.reportEvent(analyticsTracker, ANALYTICS_CATEGORY_PERMISSIONS, result, "External Storage");
                initAvailableSongs();
                // Same chain as onCreate: ask for audio next, or build the visualizer now if
                // nothing is pending.
                if (!requestRecordAudioPermission())
                {
                    initVisualization();
                }
                break;
            case REQUEST_CODE_RECORD_AUDIO_PERMISSION:
                AnalyticsUtils.reportEvent(analyticsTracker, ANALYTICS_CATEGORY_PERMISSIONS, result, "Record Audio");
                initVisualization();
                break;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The clock is told whether the screen is visible, and the visualizer captures only while
        // it is; onStop reverses both.
        clock.setRunningInBackground(false);
        if (visualization != null)
        {
            visualization.start();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        clock.setRunningInBackground(true);
        if (visualization != null)
        {
            visualization.stop();
        }
    }
}

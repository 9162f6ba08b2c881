/*
 * Plays a Playlist through one MediaPlayer song after song, and fades it out on stop. play starts
 * the first song, and each completion starts the next until the playlist returns null. stop clears
 * the playing flag at once, then a single-thread scheduler lowers the volume every 25 ms and stops
 * the player after 500 ms. The playing flag and the player are shared between the caller's thread
 * and the scheduler thread under lock. A play call during a fade makes both fade tasks do nothing.
 */
package com.zenbedex.jau;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MusicPlayer
{
    /**
     * Fade length and step interval in ms, giving about 20 volume steps per fade.
     */
    private static final int LOWER_VOLUME_DURATION = 500;
    private static final int LOWER_VOLUME_RATE = 25;

    private final Context context;
    private final Listener listener;
    private final Object lock = new Object();
    /**
     * Created once in the constructor and reused for every song through reset; released only by
     * destroy.
     */
    private MediaPlayer mediaPlayer;

    private Playlist playlist;
    /**
     * True from play until stop or the end of the playlist; this is not the MediaPlayer's own
     * state.
     */
    private boolean playing;

    public MusicPlayer(Context context, Listener listener)
    {
        this.context = context;
        this.listener = listener;
        initMediaPlayer();
    }

    private void initMediaPlayer()
    {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The music stream and a partial wake lock keep playback going with the screen off.
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                playNextSong();
            }
        });
    }

    /**
     * Runs on start and after each completion. The listener hears about the song before preparing
     * it, and hears null when the playlist has run out, which ends playing. On IOException the
     * error is logged and no further song is started here.
     */
    private void playNextSong()
    {
        try
        {
            // reset returns the player to idle so a new data source can be set.
            mediaPlayer.reset();
            final Song song = playlist.getNextSong();
            listener.nowPlaying(song);
            if (song == null)
            {
                playing = false;
                return;
            }
            mediaPlayer.setDataSource(context, song.getUri());
            // prepare is synchronous and blocks the calling thread until the song is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Set volume in case the player has lowered the volume before stopping
            mediaPlayer.setVolume(1, 1);
        }
        catch (IOException e)
        {
            Log.e(getClass().getSimpleName(), Log.getStackTraceString(e));
        }
    }

    public void destroy()
    {
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
    }

    public int getAudioSessionId()
    {
        // Visualization attaches to this id to capture the player's output.
        return mediaPlayer.getAudioSessionId();
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void play(Playlist playlist)
    {
        // A second play without a stop in between throws.
        if (playing)
        {
            throw new RuntimeException("Already playing");
        }
        synchronized (lock)
        {
            playing = true;
            // During a fade the player may still be sounding, so it is stopped before the new
            // playlist starts.
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            this.playlist = playlist;
            playNextSong();
        }
    }

    public void stop()
    {
        synchronized (lock)
        {
            if (!playing)
            {
                return;
            }
            // Cleared under the lock so the fade tasks and play see the change.
            playing = false;
        }
        final long startTime = System.currentTimeMillis();
        final ScheduledExecutorService lowerVolumeScheduler = Executors.newSingleThreadScheduledExecutor();
        lowerVolumeScheduler.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (playing)
                    {
                        return;
                    }
                    final long deltaT = System.currentTimeMillis() - startTime;
                    // Volume falls linearly, e.g. 250 ms into the fade gives 1 - 250/500 = 0.5.
                    final float volume = 1f - deltaT / (float) LOWER_VOLUME_DURATION;
                    mediaPlayer.setVolume(volume, volume);
                }
            }
        }, 0, LOWER_VOLUME_RATE, TimeUnit.MILLISECONDS);
        // After 500 ms this ends the fade, and with it the fade's thread, and stops the player,
        // unless play() was called in the meantime.
        lowerVolumeScheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                lowerVolumeScheduler.shutdownNow();
                synchronized (lock)
                {
                    if (playing)
                    {
                        return;
                    }
                    mediaPlayer.stop();
                }
            }
        }, LOWER_VOLUME_DURATION, TimeUnit.MILLISECONDS);
    }

    /**
     * Told of each song as it starts, and of null when the playlist is used up.
     */
    public interface Listener
    {
        void nowPlaying(Song song);
    }
}

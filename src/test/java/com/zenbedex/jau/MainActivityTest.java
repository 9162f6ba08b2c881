/*
 * Runs the main activity under Robolectric against a simulated phone: a media store holding songs,
 * granted or answered permissions, a simulated visualizer, and analytics hits read back from the
 * log. The tests cover the launch, the chain of storage and audio permission requests with its
 * rationale dialog and interrupted answers, the song filter, playlist filling, and playback with
 * its fade-out. They also cover visualizer drawing across the lifecycle and the release of
 * everything on destroy. Private fields of the activity are reached by reflection to inspect the
 * media player, the clock scheduler and the visualizer.
 */
package com.zenbedex.jau;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.DeviceVisualizer.class, qualifiers = PhoneHost.SCREEN)
public class MainActivityTest
{
    /**
     * Each test gets its own store registered under the "media" authority, so songs do not carry
     * over between tests.
     */
    private final PhoneHost host = new PhoneHost();

    private ActivityController<MainActivity> launchWithSongs(String... grantedPermissions)
    {
        // A one-minute internal song and a ten-minute external one, both exactly at the library's
        // limits.
        host.addSong(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Internal Artist", "Short", 60000, true);
        host.addSong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "External Artist", "Long", 600000, true);
        PhoneHost.grant(grantedPermissions);
        // setup takes the activity through create, start and resume. The idle call then runs what
        // the launch posted to the main looper.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Reads a private field by name, with its type taken from the assignment; a wrong name or type
     * fails only at run time.
     */
    private static <T> T field(Object object, String name)
    {
        return ReflectionHelpers.getField(object, name);
    }

    /**
     * Presses play and returns the music player's media player.
     */
    private static MediaPlayer play(MainActivity activity)
    {
        activity.findViewById(R.id.play_stop_button).performClick();
        return field(field(activity, "musicPlayer"), "mediaPlayer");
    }

    private static String text(MainActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The README's start: songs in the media store and both permissions granted.
     */
    @Test
    public void launch()
    {
        // The default is set to something other than UK before the launch, so the check after it
        // shows that the launch sets the UK locale.
        Locale.setDefault(Locale.GERMANY);
        final MainActivity activity = launchWithSongs(permission.READ_EXTERNAL_STORAGE, permission.RECORD_AUDIO).get();

        assertEquals(Locale.UK, Locale.getDefault());
        assertEquals("0:00", text(activity, R.id.digital_clock));
        assertEquals("30:00", text(activity, R.id.stop_time));
        // A font other than the default is expected on the song title.
        assertNotEquals(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.song_title)).getTypeface());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.visualizer).getVisibility());
        // Both permissions are already granted, so nothing is asked.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowToast.getLatestToast());
        // Two songs pass the filter, so the only hit is their count.
        assertEquals(Arrays.asList("{action=Count, category=Songs, type=event, value=2}"), PhoneHost.hits());
    }

    @Test
    public void permissionChainAsksStorageThenAudioAndGoesOnAfterEachAnswer()
    {
        // No permission is granted. The storage request is outstanding, and the launch has already
        // shown the no-songs toast.
        final MainActivity activity = launchWithSongs().get();
        // The songs wait for the storage answer; without that permission the toast shows.
        assertEquals(activity.getString(R.string.no_songs_available), ShadowToast.getTextOfLatestToast());

        // Each answer returns the permission that was asked, so these two lines also check the
        // order: storage first, then audio once storage has its answer.
        assertEquals(permission.READ_EXTERNAL_STORAGE, PhoneHost.answerPermissionRequest(activity, true));
        assertEquals(permission.RECORD_AUDIO, PhoneHost.answerPermissionRequest(activity, false));

        // Without audio capture the visualizer is removed from the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.visualizer).getVisibility());
        // The grant is logged before the songs are counted, and the count comes before the audio
        // denial.
        assertEquals(Arrays.asList(
                "{action=Grant, category=Permissions, label=External Storage, type=event}",
                "{action=Count, category=Songs, type=event, value=2}",
                "{action=Deny, category=Permissions, label=Record Audio, type=event}"), PhoneHost.hits());
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsDeniedAndTheChainGoesOn()
    {
        final MainActivity activity = launchWithSongs().get();
        // Empty arrays are what Android delivers when a permission request is interrupted.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals(permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("{action=Deny, category=Permissions, label=External Storage, type=event}", PhoneHost.hits().get(0));
    }

    @Test
    public void rationaleDialogRequestsThePermissionFromItsButton()
    {
        // With a rationale wanted, the app shows its explanation dialog instead of asking at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(permission.READ_EXTERNAL_STORAGE, true);
        final MainActivity activity = launchWithSongs().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.external_storage_permission_request_message),
                shadowOf(dialog).getMessage().toString());
        // The positive button sends the request. Idling runs anything posted by the click before
        // the request is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(permission.READ_EXTERNAL_STORAGE, PhoneHost.answerPermissionRequest(activity, true));
        assertEquals(permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void songLibraryListsMusicOfOneToTenMinutesInternalThenExternal()
    {
        // Boundary cases: 1 ms under a minute, 1 ms over ten minutes, a file not marked as music,
        // and a valid 245900 ms song.
        host.addSong(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "A", "Too short", 59999, true);
        host.addSong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "A", "Too long", 600001, true);
        host.addSong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "A", "Not music", 240000, false);
        host.addSong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "A", "Third", 245900, true);
        final MainActivity activity = launchWithSongs(permission.READ_EXTERNAL_STORAGE).get();

        final List<Song> songs = new MediaLibrary().getAvailableSongs(activity);
        // 245900 ms is 245 whole seconds, shown as 4:05, so the fraction is dropped rather than
        // rounded.
        assertEquals("[Internal Artist - Short [1:00], A - Third [4:05], External Artist - Long [10:00]]", songs.toString());
        // Third was the third row inserted into the external table, so its id is 3.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/3", songs.get(1).getUri().toString());
    }

    @Test
    public void playlistUsesEverySongBeforeRepeatingUntilItFillsTheDuration()
    {
        // Durations here are plain numbers in the same unit as the playlist length: 240 + 180 +
        // 300 = 720, short of 1000, so songs must repeat.
        final Song a = new Song("A", "a", 240, null), b = new Song("B", "b", 180, null), c = new Song("C", "c", 300, null);
        final Playlist playlist = new PlaylistManager(Arrays.asList(a, b, c)).createPlaylist(1000);
        final List<Song> songs = new ArrayList<>();
        for (Song song = playlist.getNextSong(); song != null; song = playlist.getNextSong())
        {
            songs.add(song);
        }
        assertTrue(songs.subList(0, 3).containsAll(Arrays.asList(a, b, c)));
        int total = 0;
        for (Song song : songs)
        {
            total += song.getDuration();
        }
        // The playlist stops with the first song that reaches the length: the total is at least
        // 1000, yet it was under 1000 before the last song.
        assertTrue(total >= 1000 && total - songs.get(songs.size() - 1).getDuration() < 1000);
        // A length of zero gives a playlist with no songs.
        assertNull(new PlaylistManager(Arrays.asList(a)).createPlaylist(0).getNextSong());
    }

    @Test
    public void playStartsAPlaylistAndShowsEachSongInTurn()
    {
        final ActivityController<MainActivity> controller = launchWithSongs(permission.READ_EXTERNAL_STORAGE, permission.RECORD_AUDIO);
        final MainActivity activity = controller.get();
        final MediaPlayer mediaPlayer = play(activity);
        final String first = text(activity, R.id.song_title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.song_description).getVisibility());
        assertTrue(mediaPlayer.isPlaying());
        // The default 30-minute stop time is reported in milliseconds.
        assertTrue(PhoneHost.hits().contains("{category=Session, type=timing, value=1800000, variable=Set Duration}"));

        // Both songs play, each once, before either repeats: 11 minutes of a 30-minute playlist.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(mediaPlayer.getDuration()));
        // Advancing the looper by the first song's duration lets the simulated player finish it
        // and move to the next.
        final String second = text(activity, R.id.song_title);
        assertEquals(new HashSet<>(Arrays.asList("Long", "Short")), new HashSet<>(Arrays.asList(first, second)));
        assertEquals(second.equals("Long") ? "External Artist" : "Internal Artist", text(activity, R.id.song_artist));
        assertTrue(mediaPlayer.isPlaying());

        // When the playlist runs out before the clock ends, the player stops and the song hides.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofHours(1));
        assertFalse(((MusicPlayer) field(activity, "musicPlayer")).isPlaying());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.song_description).getVisibility());
        // Teardown releases the player and the other resources before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void stopFadesTheMusicOutThenStopsThePlayerAndHidesTheSong() throws InterruptedException
    {
        final MainActivity activity = launchWithSongs(permission.READ_EXTERNAL_STORAGE).get();
        final MediaPlayer mediaPlayer = play(activity);
        final FloatingActionToggleButton button = activity.findViewById(R.id.play_stop_button);

        // The second click unchecks the button and stops the session. The song text hides at once
        // while the sound fades.
        button.performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.song_description).getVisibility());
        // The fade runs in real time off the main thread. After 250 ms the volume should be
        // partway down, and after 750 ms in all the player should be stopped.
        Thread.sleep(250);
        final float volume = shadowOf(mediaPlayer).getLeftVolume();
        assertTrue(String.valueOf(volume), volume > 0 && volume < 1 && mediaPlayer.isPlaying());
        Thread.sleep(500);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(mediaPlayer).getState());

        // The end of a session unchecks a button that may be unchecked already: nothing more happens.
        button.setChecked(false);
        // Setting the state the button already has calls no listener, so the session's duration is
        // reported only once.
        assertEquals(1, PhoneHost.hits().stream().filter(hit -> hit.contains("variable=Duration")).count());
    }

    @Test
    public void visualizerDrawsFftBarsWhileTheActivityIsVisible()
    {
        final ActivityController<MainActivity> controller = launchWithSongs(permission.READ_EXTERNAL_STORAGE, permission.RECORD_AUDIO);
        final Visualizer visualizer = field(field(controller.get(), "visualization"), "visualizer");
        // Capture follows visibility: enabled after resume, disabled after stop, and enabled again
        // on the return.
        assertTrue(visualizer.getEnabled());
        controller.pause().stop();
        assertFalse(visualizer.getEnabled());
        controller.start().resume();
        assertTrue(visualizer.getEnabled());

        // The first bar at full height, the others at none.
        ShadowVisualizer shadowVisualizer = shadowOf(visualizer);
        shadowVisualizer.setSource(new ShadowVisualizer.VisualizerSource()
        {
            @Override
            public int getFft(byte[] fft)
            {
                // In Android's FFT layout, bytes 2 and 3 are the real and imaginary parts of the
                // first bin after the DC term; -128 in both gives that bin the largest magnitude.
                fft[2] = fft[3] = -128;
                return Visualizer.SUCCESS;
            }
        });
        shadowVisualizer.triggerDataCapture();
        final VisualizerView view = controller.get().findViewById(R.id.visualizer);
        final Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        final ShadowCanvas shadowCanvas = Shadow.extract(canvas);
        // Robolectric records each drawLine call; the test expects 24 bars.
        assertEquals(24, shadowCanvas.getLinePaintHistoryCount());
        final ShadowCanvas.LinePaintHistoryEvent first = shadowCanvas.getDrawnLine(0), second = shadowCanvas.getDrawnLine(1);
        assertEquals(controller.get().getColor(R.color.foreground), first.paint.getColor());
        // A stop at y = 0 reaches the top of the view, a full bar. A stop at the view's height has
        // no length.
        assertEquals(Arrays.asList(0f, (float) view.getHeight()), Arrays.asList(first.stopY, second.stopY));
    }

    @Test
    public void shutdownReportsTheRunningSessionAndReleasesEverything()
    {
        final ActivityController<MainActivity> controller = launchWithSongs(permission.READ_EXTERNAL_STORAGE, permission.RECORD_AUDIO);
        final MainActivity activity = controller.get();
        final MediaPlayer mediaPlayer = play(activity);
        // The scheduler is read while the clock is running, because Clock clears the field when it
        // stops.
        final ExecutorService clockScheduler = field(field(activity, "clock"), "scheduler");
        final Visualizer visualizer = field(field(activity, "visualization"), "visualizer");

        controller.pause().stop().destroy();
        final List<String> hits = PhoneHost.hits();
        // Destroy reports the running session's duration first and the application's run time
        // last.
        assertTrue(hits.get(hits.size() - 2).endsWith("variable=Duration}"));
        assertTrue(hits.get(hits.size() - 1).matches("\\{category=Application, type=timing, value=\\d+, variable=Run Time}"));
        // END is the state of a media player that has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertTrue(clockScheduler.isTerminated());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        // A released Visualizer throws IllegalStateException when asked whether it is enabled.
        assertThrows(IllegalStateException.class, visualizer::getEnabled);
    }
}

/*
 * Drives the clock through the real activity, with only storage granted and no songs added, so the
 * clock's views and the spoken minutes are all there is to check. One test touches the dial at
 * chosen angles and reads back the stop time. The other runs a two-minute session in real seconds,
 * sends the activity to the background and back, and lets the clock thread keep counting and
 * speaking.
 */
package com.zenbedex.jau;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PhoneHost.SCREEN)
public class ClockTest
{
    /**
     * JUnit makes a new instance for each test, so these initialisers launch a fresh activity
     * every time.
     */
    private final ActivityController<MainActivity> controller = launchWithStorage();
    private final MainActivity activity = controller.get();
    private final View dial = activity.findViewById(R.id.clock_dial);

    /**
     * No songs, so a session runs the clock alone.
     */
    private static ActivityController<MainActivity> launchWithStorage()
    {
        PhoneHost.grant(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Touches the dial at the given angle, clockwise from the top, halfway to its rim.
     */
    private void touchDial(int action, double degrees)
    {
        // The radius is a quarter of the width, halfway to the rim. Taking x from the sine and y
        // from minus the cosine puts 0 degrees at the top and 90 at the right, as Clock's
        // atan2(dx, -dy) reads them.
        final double radians = Math.toRadians(degrees), radius = dial.getWidth() / 4.0;
        dial.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                (float) (dial.getWidth() / 2.0 + radius * Math.sin(radians)),
                (float) (dial.getHeight() / 2.0 - radius * Math.cos(radians)), 0));
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> spoken()
    {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Waits in real time, as the clock ticks in real seconds, running what is posted meanwhile.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Each wait gets 70 s, just over the minute the longest single wait needs.
        final long deadline = System.currentTimeMillis() + 70_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(50);
            // Runs the views' updates that the clock thread posted to the main looper; without
            // this the texts would never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop, so a timeout fails the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aTouchOrDragOnTheDialPicksTheStopTimeWhileTheClockIsNotRunning()
    {
        // 90 degrees over 6 degrees a minute is 15 minutes, and the stop mark turns the same 90
        // degrees.
        touchDial(MotionEvent.ACTION_DOWN, 90);
        assertEquals("15:00", text(R.id.stop_time));
        assertEquals(90f, activity.findViewById(R.id.clock_stop_mark).getRotation(), 0.01f);
        // 2 degrees rounds to minute 0, which Clock turns into 60.
        touchDial(MotionEvent.ACTION_MOVE, 2);
        assertEquals("60:00", text(R.id.stop_time));
        // 200 / 6 = 33.3, which rounds to 33 minutes.
        touchDial(MotionEvent.ACTION_MOVE, 200);
        assertEquals("33:00", text(R.id.stop_time));

        // Starting the clock creates its scheduler, so the next touch is refused and the stop time
        // stays at 33:00.
        activity.findViewById(R.id.play_stop_button).performClick();
        touchDial(MotionEvent.ACTION_DOWN, 270);
        assertEquals("33:00", text(R.id.stop_time));
    }

    /**
     * Two minutes in real time: the shortest session with a minute spoken before its end.
     */
    @Test
    public void aSessionSpeaksEachMinuteAndEndsAtTheStopTimeAlsoInTheBackground() throws InterruptedException
    {
        // 12 degrees picks 2 minutes, the stop time.
        touchDial(MotionEvent.ACTION_DOWN, 12);
        final FloatingActionToggleButton button = activity.findViewById(R.id.play_stop_button);
        button.performClick();
        await(() -> text(R.id.digital_clock).equals("0:01"));
        // One second turns the seconds hand 6 degrees.
        assertEquals(6f, activity.findViewById(R.id.clock_seconds_hand).getRotation(), 0.01f);

        // In the background, the test expects the digital clock to stay at 0:01 while minute 1 is
        // still spoken at 60 s.
        controller.pause().stop();
        await(() -> spoken().size() == 1);
        assertEquals("1", spoken().get(0));
        assertEquals("0:01", text(R.id.digital_clock));
        // Coming back to the front redraws the views at once. A few seconds past the minute reads
        // "1:0x", and the minutes hand sits at about 6 degrees, moving 0.1 degree a second.
        controller.start();
        assertTrue(text(R.id.digital_clock).startsWith("1:0"));
        assertEquals(6f, activity.findViewById(R.id.clock_minutes_hand).getRotation(), 0.5f);

        controller.resume();
        // At 120 s the clock calls activityCompleted instead of minuteElapsed; the test expects
        // that end to uncheck the button and to leave "2" as the second spoken text.
        await(() -> !button.isChecked());
        assertEquals(Arrays.asList("1", "2"), spoken());
        assertEquals("2:00", text(R.id.digital_clock));
    }
}

package com.zenbedex.jau;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Counts a session up to a stop time picked on a 60-minute dial. A touch or drag on the dial sets
 * the stop time in whole minutes, clockwise from the top, while the clock is not running. Once
 * started, the clock ticks every second on its own thread, which also calls the listener; view
 * changes are posted to the views, and skipped while running in the background.
 */
public class Clock
{
    private static final int DEFAULT_STOP_TIME_SECONDS = 30 * 60;
    private static final float DEGREES_PER_MINUTE = 360f / 60;
    private static final float DEGREES_PER_SECOND = 360f / 60;

    private final View clockStopMark, clockMinutesHand, clockSecondsHand;
    private final TextView digitalClock, stopTime;
    private final Listener listener;

    private ScheduledExecutorService scheduler;
    private volatile int elapsedSeconds;
    private volatile int stopTimeSeconds = DEFAULT_STOP_TIME_SECONDS;
    private volatile boolean runningInBackground;

    public Clock(final View clockDial, View clockStopMark, View clockMinutesHand, View clockSecondsHand,
                 TextView digitalClock, TextView stopTime, Listener listener)
    {
        this.clockStopMark = clockStopMark;
        this.clockMinutesHand = clockMinutesHand;
        this.clockSecondsHand = clockSecondsHand;
        this.digitalClock = digitalClock;
        this.stopTime = stopTime;
        this.listener = listener;

        clockDial.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (scheduler != null)
                {
                    return false;
                }
                setStopTime(view, event.getX(), event.getY());
                return true;
            }
        });
        showStopTime();
        showElapsedTime(0);
    }

    /**
     * For example, a touch right of the centre is at 90 degrees, which picks 15 minutes; a touch
     * near the top picks 60.
     */
    private void setStopTime(View clockDial, float x, float y)
    {
        final double dx = x - clockDial.getWidth() / 2f;
        final double dy = y - clockDial.getHeight() / 2f;
        final double degrees = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
        final int minutes = (int) Math.round(degrees / DEGREES_PER_MINUTE);
        stopTimeSeconds = (minutes == 0 ? 60 : minutes) * 60;
        showStopTime();
    }

    private static String formatTime(int seconds)
    {
        // For example, 1530 s prints as "25:30".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private void showStopTime()
    {
        clockStopMark.setRotation(stopTimeSeconds / 60 * DEGREES_PER_MINUTE);
        stopTime.setText(formatTime(stopTimeSeconds));
    }

    private void showElapsedTime(int seconds)
    {
        digitalClock.setText(formatTime(seconds));
        clockMinutesHand.setRotation(seconds / 60f * DEGREES_PER_MINUTE);
        clockSecondsHand.setRotation(seconds % 60 * DEGREES_PER_SECOND);
    }

    /**
     * Runs on the clock's thread. Once the stop time is reached the ticks that follow do nothing.
     */
    private void tick()
    {
        if (elapsedSeconds >= stopTimeSeconds)
        {
            return;
        }
        final int seconds = ++elapsedSeconds;
        if (!runningInBackground)
        {
            digitalClock.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showElapsedTime(seconds);
                }
            });
        }

        if (seconds == stopTimeSeconds)
        {
            listener.activityCompleted();
        }
        else if (seconds % 60 == 0)
        {
            listener.minuteElapsed(seconds / 60);
        }
    }

    public int getStopTimeSeconds()
    {
        return stopTimeSeconds;
    }

    /**
     * In the background the views are left alone while counting and listener calls go on; coming
     * back brings them up to date at once.
     */
    public void setRunningInBackground(boolean runningInBackground)
    {
        this.runningInBackground = runningInBackground;
        if (!runningInBackground)
        {
            showElapsedTime(elapsedSeconds);
        }
    }

    public void start()
    {
        elapsedSeconds = 0;
        showElapsedTime(0);
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                tick();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Does nothing when the clock is not running. Never called from the clock's own thread, as
     * shutting the scheduler down waits for that thread.
     */
    public void stop()
    {
        if (scheduler != null)
        {
            Utils.shutdownScheduler(scheduler);
            scheduler = null;
        }
    }

    public interface Listener
    {
        void activityCompleted();

        void minuteElapsed(int minuteNumber);
    }
}

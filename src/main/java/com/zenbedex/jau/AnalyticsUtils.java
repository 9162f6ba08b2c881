/*
 * Builds the app's three kinds of analytics hit and sends each at once to the given tracker: an
 * event with a number, an event with a text label, and a timing.
 */
package com.zenbedex.jau;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Builds analytics hits and sends them to the tracker.
 */
public class AnalyticsUtils
{
    public static void reportEvent(Tracker tracker, String category, String action, long value)
    {
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(value).build());
    }

    public static void reportEvent(Tracker tracker, String category, String action, String label)
    {
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * The milliseconds become the timing's value, so a 30-minute session set is reported as
     * 1800000.
     */
    public static void reportTiming(Tracker tracker, String category, String variable, long millis)
    {
        tracker.send(new HitBuilders.TimingBuilder().setCategory(category).setVariable(variable).setValue(millis).build());
    }
}

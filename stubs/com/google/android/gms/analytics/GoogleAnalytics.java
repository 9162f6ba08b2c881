// Stand-in for Google Play services analytics, which no registry here serves: it hands out
// trackers that write each hit to the Android log; nothing leaves the machine.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context)
    {
        return INSTANCE;
    }

    /**
     * The configuration resource names no tracking id here, as there is no server to send to.
     */
    public Tracker newTracker(int configResId)
    {
        return new Tracker();
    }
}

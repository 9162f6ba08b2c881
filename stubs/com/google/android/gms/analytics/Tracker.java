// Stand-in for Google Play services analytics, which no registry here serves: each hit sent is
// written to the Android log under the tag "Tracker"; nothing leaves the machine.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
    private static final String TAG = "Tracker";

    /**
     * Uncaught exceptions are left to the default handler: there is no server to report them to.
     */
    public void enableExceptionReporting(boolean enable)
    {
    }

    public void send(Map<String, String> hit)
    {
        Log.i(TAG, new TreeMap<>(hit).toString());
    }
}

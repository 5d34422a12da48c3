/*
 * Reads the stream mode from the audio screens' private preferences, defaulting to STREAM when
 * nothing is stored.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Context;

/**
 * Audio preferences shared by the screens.
 */
public final class PodcastPreferences
{
    private static final String PREFS = "com.mivorio.dev889531.app1024753.AudioActivity";

    private PodcastPreferences()
    {
    }

    public static StreamMode getStreamMode(Context c)
    {
        // A stored name that is not a StreamMode constant makes valueOf throw
        // IllegalArgumentException.
        return StreamMode.valueOf(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("STREAM_MODE", StreamMode.STREAM.name()));
    }
}

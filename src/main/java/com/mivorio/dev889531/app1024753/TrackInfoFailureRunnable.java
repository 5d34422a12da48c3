/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev889531.app1024753;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
    private final Radio262728 radio;

    TrackInfoFailureRunnable(final Radio262728 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);

        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}

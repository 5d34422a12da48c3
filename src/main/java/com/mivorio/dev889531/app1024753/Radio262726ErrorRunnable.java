/*
 * Runnable bound to one Radio262726, reporting a failed track-info lookup; the toast uses that
 * activity as its context.
 */
package com.mivorio.dev889531.app1024753;

import android.widget.Toast;

final class Radio262726ErrorRunnable implements Runnable
{

        final Radio262726 radio;

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            // Dialog 3 is dropped and a long toast is shown instead.
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Radio262726ErrorRunnable(Radio262726 radio)
        {
            this.radio = radio;
        }
}

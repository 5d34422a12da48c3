/*
 * Closes dialog 3 and shows the unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev889531.app1024753;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Radio262727 radio;
	
	TrackInfoErrorRunnable(Radio262727 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

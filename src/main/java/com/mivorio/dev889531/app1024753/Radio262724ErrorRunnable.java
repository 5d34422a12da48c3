/*
 * Runnable that closes dialog 3 on its Radio262724 and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev889531.app1024753;

import android.widget.Toast;

final class Radio262724ErrorRunnable implements java.lang.Runnable {
	final Radio262724 radio;

	Radio262724ErrorRunnable(Radio262724 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

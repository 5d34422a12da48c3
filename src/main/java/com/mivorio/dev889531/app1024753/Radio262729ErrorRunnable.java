/*
 * Runnable that removes dialog 3 and shows a long toast about the failed track-info lookup, using
 * the radio screen as the Context.
 */
package com.mivorio.dev889531.app1024753;

import android.widget.Toast;

final class Radio262729ErrorRunnable implements Runnable {
  Radio262729ErrorRunnable(Radio262729 radio) {
		this.radio = radio;
	}

	final Radio262729 radio;

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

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
    // Dialog 3 is removed first; the duration value 1 equals Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}

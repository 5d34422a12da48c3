/*
 * Removes the activity's dialog with id 3, then shows a long toast reporting that track info is
 * unavailable.
 */
package com.mivorio.dev889531.app1024753;

import android.widget.Toast;

final class Radio262725ErrorRunnable implements Runnable {
  final Radio262725 activity;

  Radio262725ErrorRunnable(Radio262725 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

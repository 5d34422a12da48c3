/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast blanked. It clears the pending task and item, resets the scroll, removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev889531.app1024753;

final class Radio262725ShowInfoRunnable implements Runnable {
  final Radio262725 activity;
  final AudioItem item;

  Radio262725ShowInfoRunnable(Radio262725 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.pendingInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}

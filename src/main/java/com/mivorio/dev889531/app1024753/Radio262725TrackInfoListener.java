/*
 * Receives looked-up track info and shows it through the activity: it closes dialog 3, clears the
 * pending task and item, fills the info fields, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev889531.app1024753;

final class Radio262725TrackInfoListener implements InfoListener {
  final Radio262725 activity;
  final AudioItem item;

  Radio262725TrackInfoListener(Radio262725 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    activity.pendingInfoTask = null;
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than left null.
    if (trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrackItem = null;
    activity.showDialog(2);
  }
}

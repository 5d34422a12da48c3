package com.mivorio.dev889531.app1024753;

/**
 * Closes dialog 3, fills the activity's track-info fields from item and trackinfo, then shows
 * dialog 2.
 */
final class Radio262725TrackInfoListener implements InfoListener {
  final Radio262725 activity;
  final AudioItem item;

  Radio262725TrackInfoListener(Radio262725 radio262725, AudioItem audioitem)
  {
    activity = radio262725;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    Radio262725.access$5200(activity);
    activity.trackInfoTitle = item.title;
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
    Radio262725.access$5000(activity);
    activity.showingTrackInfo = true;
    Radio262725.access$5400(activity);
    activity.showDialog(2);
  }
}

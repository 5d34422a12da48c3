/*
 * Handles the lookup result for one item and fills the Radio262729 screen's trackInfo fields from
 * it, then swaps dialog 3 for dialog 2. Unlike the runnable fallback, it takes artist, album and
 * year from the TrackInfo when one is given.
 */
package com.mivorio.dev889531.app1024753;

final class Radio262729TrackInfoListener implements InfoListener {
  Radio262729TrackInfoListener(Radio262729 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio262729 radio;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
    // item.
    radio.removeDialog(3);
    radio.metadataTask = null;
    radio.trackInfoTitle = item.title;
    // A null info leaves artist, album and year as empty strings rather than null.
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    // The pending item is cleared only after every field is written, just before the dialog is
    // shown.
    radio.pendingTrackItem = null;
    radio.showDialog(2);
  }
}

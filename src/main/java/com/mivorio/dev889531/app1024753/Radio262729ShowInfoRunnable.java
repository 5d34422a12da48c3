/*
 * Runnable that ends a track-info lookup for one item with no tag data. It clears the screen's
 * metadata task and pending item, fills the trackInfo fields from the item alone, and shows dialog
 * 2.
 */
package com.mivorio.dev889531.app1024753;

final class Radio262729ShowInfoRunnable implements Runnable {
  Radio262729ShowInfoRunnable(Radio262729 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio262729 radio;
  final AudioItem item;

  @Override
  public final void run() {
    // Fallback that shows only the item's title and description; every other track field is
    // blanked.
    radio.removeDialog(3);
    radio.metadataTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Resetting to 0 opens the details at their top rather than at the previous item's offset.
    radio.trackInfoScrollY = 0;
    // showingTrackInfo is set before dialog 2 is shown.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

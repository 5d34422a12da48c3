/*
 * Closes dialog 3, clears the pending lookup, fills the track-info fields from the item's own
 * title and description with artist, album, year and shoutcast text left empty, and opens dialog
 * 2.
 */
package com.mivorio.dev889531.app1024753;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio262727 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio262727 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}

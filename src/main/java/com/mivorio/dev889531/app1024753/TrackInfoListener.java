/*
 * Takes the looked-up info for one item, closes dialog 3, clears the pending task and item, fills
 * the activity's track-info fields and opens dialog 2.
 */
package com.mivorio.dev889531.app1024753;

final class TrackInfoListener implements InfoListener {
	
	final Radio262727 radio;
	final AudioItem item;
	
	TrackInfoListener(Radio262727 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}

}

/*
 * Receives a TrackInfo for one captured item and fills the activity's track-info fields from it
 * before opening dialog 2. The title and description always come from the item itself, only
 * artist, album and year come from the info, and the shoutcast field is always blank.
 */
package com.mivorio.dev889531.app1024753;

final class Radio262724TrackInfoListener 
	implements InfoListener {
	final Radio262724 radio;
	final AudioItem item;

	Radio262724TrackInfoListener(Radio262724 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3); // if dialog exists
		// Dropping infoTask marks the lookup as finished on the activity.
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with the item's title and description and empty artist,
		// album and year.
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
		// Marked showing only after the scroll reset, before the pending item is cleared.
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}

}

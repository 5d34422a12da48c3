package com.mivorio.dev889531.app1024753;

final class Radio262724$16 
	implements com.mivorio.dev889531.app1024753.LastFmHelper.InfoListener {
	final Radio262724 radio;
	final AudioItem item;

	Radio262724$16(Radio262724 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		this.radio.removeDialog(3); // if dialog exists
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with the item's title and url and empty artist,
		// album and summary.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoSummary = info.summary;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoSummary = "";
		}
		radio.trackInfoNotes = "";
		radio.trackInfoUrl = item.url;
		radio.updateTrackInfo();
		// Marked ready only after updateTrackInfo, before the views are invalidated.
		radio.trackInfoReady = true;
		radio.invalidateTrackInfoViews();
		radio.showDialog(2);
	}

}

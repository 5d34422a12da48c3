package com.mivorio.dev889531.app1024753;

final class TrackInfoListener implements InfoListener {
	
	final Radio262727 outer;
	final AudioItem item;
	
	TrackInfoListener(Radio262727 $outer, AudioItem $item) {
		outer = $outer;
		item = $item;
	}

	/**
	 * A null info blanks artist, album and year, and the Shoutcast field is always cleared. Dialog
	 * 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		Radio262727.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio262727.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Radio262727.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}

}

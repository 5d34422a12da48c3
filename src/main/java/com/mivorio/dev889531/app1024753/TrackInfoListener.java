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
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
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
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}

}
